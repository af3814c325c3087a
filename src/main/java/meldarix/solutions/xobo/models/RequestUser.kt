/*
 * Pairs an optional Request and User with dates and ids and makes the whole pair Parcelable. Each
 * nested object is written inline in the same parcel after an int flag: 1 when it is present and 0
 * when it is null. The reader checks that flag before handing the parcel to the nested type's
 * CREATOR. Reads in the private constructor must follow the same order as the writes in
 * writeToParcel.
 */
package meldarix.solutions.xobo.models

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class RequestUser(
    var request: Request? = null,
    var user: User? = null,
    var dateCreated: String = "",
    var dateUpdated: String = "",
    var dateExpired: String = "",
    var userId: String = "",
    var requestId: String = ""


) : Parcelable {
    private constructor(parcel: Parcel) : this(
        request = if (parcel.readInt() != 0) Request.CREATOR.createFromParcel(parcel) else null  ,
        user = if (parcel.readInt() != 0) User.CREATOR.createFromParcel(parcel) else null,
        dateCreated = parcel.readString()!!,
        dateUpdated = parcel.readString()!!,
        dateExpired = parcel.readString()!!,
        userId = parcel.readString()!!,
        requestId = parcel.readString()!!
    ) {

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            if(request!= null)
            {
                writeInt(1)
                // The nested object writes its fields directly into this parcel, and
                // Request.CREATOR reads them back from the same position.
                request!!.writeToParcel(this, 0)
            }else
                writeInt(0)

            if(user!= null)
            {
                writeInt(1)
                user!!.writeToParcel(this, 0)
            }else
                writeInt(0)

            writeString(dateCreated)
            writeString(dateUpdated)
            writeString(dateExpired)

            writeString(userId)
            writeString(requestId)
        }
    }

    companion object CREATOR : Parcelable.Creator<RequestUser> {
        override fun createFromParcel(source: Parcel): RequestUser = RequestUser(source)
        override fun newArray(size: Int): Array<RequestUser?>? = arrayOfNulls(size)
    }
}
