/*
 * Holds one banner listing and copies it to and from an Android Parcel so it can be passed between
 * components. The Parcel has no field names, so writeToParcel and CREATOR.createFromParcel must
 * handle the same fields in the same order. The nullable image list is preceded by an int presence
 * flag, and each Boolean travels as an Int of 1 or 0. Adding a property means adding it at the
 * same position on both sides.
 */
package meldarix.solutions.xobo.models

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class Banner (
    var bannerId:String = "",
    var userId:String = "",  //references the user id
    var typeId:String = "",
    var title:String = "",
    var description:String = "",
    var latitude:String = "",
    var longitude:String = "",
    var imageUrls:ArrayList<String>? = ArrayList<String>(),
    var price:Int = 0,
    var pricingType : Int = 0,
    var dateCreated:String = "",
    var dateUpdated : String = "",
    var dateExpired : String = "",
    var published:Boolean = false,
    var sponsored:Boolean = true,
    var department:String = "",
    var city:String = "",
    var coverImageUrl:String = "",
    val payable:Boolean = false

): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(bannerId)
        parcel.writeString(userId)
        parcel.writeString(typeId)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(latitude)
        parcel.writeString(longitude)
        // presence flag first, then the size and the entries
        val imageUrls = imageUrls
        // The local copy above is what gets checked, because a mutable property could not be smart
        // cast to non-null here.
        if (imageUrls != null) {
            parcel.writeInt(1)
            parcel.writeStringList(imageUrls)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(price)
        parcel.writeInt(pricingType)
        parcel.writeString(dateCreated)
        parcel.writeString(dateUpdated)
        parcel.writeString(dateExpired)
        // Booleans are written as 1 or 0, and the reader treats any non-zero value as true.
        parcel.writeInt(if (published) 1 else 0)
        parcel.writeInt(if (sponsored) 1 else 0)
        parcel.writeString(department)
        parcel.writeString(city)
        parcel.writeString(coverImageUrl)
        parcel.writeInt(if (payable) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Banner> {
        /**
         * Arguments are positional and Kotlin evaluates them left to right, so they must follow
         * both the write order and the constructor's parameter order. Each !! throws
         * NullPointerException if a string slot reads back as null.
         */
        override fun createFromParcel(parcel: Parcel): Banner {
            return Banner(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                if (parcel.readInt() == 0) null
                else parcel.createStringArrayList(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0
            )
        }

        /**
         * Gives the platform a typed array of the requested size, with every slot null.
         */
        override fun newArray(size: Int): Array<Banner?> {
            return arrayOfNulls(size)
        }
    }


}
