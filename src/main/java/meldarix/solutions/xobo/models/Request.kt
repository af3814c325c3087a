/*
 * Holds one request record in mutable fields and lets Android pass it between components through a
 * Parcel. The private Parcel constructor reads values in the exact order writeToParcel writes
 * them, so adding, removing or reordering a field means changing both together. CREATOR connects
 * that constructor to the Parcelable framework. Strings are read back with !!, so reading a string
 * that was written as null throws.
 */
package meldarix.solutions.xobo.models

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class Request(
    var requestId: String = "",
    var userId: String = "",
    var category: String = "",
    var title: String = "",
    var description: String = "",
    var latitude: String = "",
    var longitude: String = "",
    var imageUrls: ArrayList<String>? = ArrayList(),
    var viewsCount: Int = 0,
    var dateCreated: String = "",
    var dateUpdated: String = "",
    var dateExpired: String = "",
    var published: Boolean = true,
    var sponsored: Boolean = false,
    var department: String = "",
    var city: String = "",
    var documentUrl: String = "",
    var documentName: String = ""
) : Parcelable {
    /**
     * Each argument consumes the next value in the parcel, so one extra or missing read shifts
     * every later field onto the wrong data.
     */
    private constructor(parcel: Parcel) : this(
        requestId = parcel.readString()!!,
        userId = parcel.readString()!!,
        category = parcel.readString()!!,
        title = parcel.readString()!!,
        description = parcel.readString()!!,
        latitude = parcel.readString()!!,
        longitude = parcel.readString()!!,
        imageUrls = parcel.run {
            // A non-zero flag is followed by the list size and its elements
            val check = readInt()
            // A flag of 0 means the list was null when written, so null is restored rather than an
            // empty list. An empty list is written as 1 followed by a size of 0.
            if (check != 0) {
                val size = readInt()
                val imageUrls: ArrayList<String> = ArrayList(size)
                for (i in 0 until size) {
                    // readString()!! throws if a null element was written into the list.
                    imageUrls.add(readString()!!)
                }
                imageUrls
            } else {
                null
            }
        },
        viewsCount = parcel.readInt(),
        dateCreated = parcel.readString()!!,
        dateUpdated = parcel.readString()!!,
        dateExpired = parcel.readString()!!,
        published = parcel.readInt() != 0,
        sponsored = parcel.readInt() != 0,
        department = parcel.readString()!!,
        city = parcel.readString()!!,
        documentUrl = parcel.readString()!!,
        documentName = parcel.readString()!!

    ) {

    }

    override fun describeContents(): Int {
       return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeString(requestId)
            writeString(userId)
            writeString(category)
            writeString(title)
            writeString(description)
            writeString(latitude)
            writeString(longitude)
            // apply returns the non-null list, so writeInt(0) runs only when imageUrls is null.
            // For example, ["a","b"] is written as 1, 2, "a", "b".
            imageUrls?.apply {
                writeInt(1)
                writeInt(this.size)
                this.forEach { writeString(it) }
            } ?: writeInt(0)
            writeInt(viewsCount)
            writeString(dateCreated)
            writeString(dateUpdated)
            writeString(dateExpired)
            // Booleans are stored as the ints 1 and 0 and read back as != 0.
            writeInt(if (published) 1 else 0)
            writeInt(if (sponsored) 1 else 0)
            writeString(department)
            writeString(city)

            writeString(documentUrl)
            writeString(documentName)
        }
    }

    /**
     * The Parcelable framework looks up this CREATOR to rebuild Request objects and arrays from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Request> {
        override fun createFromParcel(source: Parcel): Request = Request(source)
        override fun newArray(size: Int): Array<Request?>? = arrayOfNulls(size)
    }
}
