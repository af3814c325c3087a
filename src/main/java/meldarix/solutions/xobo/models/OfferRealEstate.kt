/*
 * Flattens a real-estate offer into an Android Parcel, and its CREATOR hands reading back to a
 * separate creator class. That class must read the fields in exactly the order writeToParcel
 * writes them. Each nullable list goes out as a presence flag, then a size, then its elements, and
 * booleans go out as 1 or 0 ints.
 */
package meldarix.solutions.xobo.models

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class OfferRealEstate (

    var userId:String="",
    var dateCreated:String="",
    var dateExpired:String="",
    var dateScheduled:String="",
    var dateUpdated:String="",
    var description:String="",
    var imageUrls:ArrayList<String>?=ArrayList(),
    var published:Boolean=true,
    var latitude:String="",
    var longitude:String="",
    var price:Int=0,
    var typeOfGood:Int=0,
    var features:ArrayList<Int>?=ArrayList(),
    var offerId:String="",
    var title:String="",
    var typeOfTransaction:Int=0,
    var typeOfDuration:Int=0,
    var department:String="",
    var city:String="",
    var sponsored:Boolean=false

):Parcelable{

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
        parcel.writeString(dateCreated)
        parcel.writeString(dateExpired)
        parcel.writeString(dateScheduled)
        parcel.writeString(dateUpdated)
        parcel.writeString(description)
        // For the list ["a","b"] the stream gets 1, 2, "a", "b". A null list gets only a single 0,
        // so the reader must check the flag before it reads a size.
        if (imageUrls!=null) {
            parcel.writeInt(1)
            parcel.writeInt(imageUrls!!.size)
            for(imageUrl in imageUrls!!) {
                parcel.writeString(imageUrl)
            }
        } else {
            parcel.writeInt(0)
        }
        // Booleans travel as ints because the reader rebuilds them with readInt() != 0.
        parcel.writeInt(if (published) 1 else 0)
        parcel.writeString(latitude)
        parcel.writeString(longitude)
        parcel.writeInt(price)
        parcel.writeInt(typeOfGood)
        // Uses the same flag, size and elements layout as imageUrls, with each feature written as
        // an int.
        if (features!=null) {
            parcel.writeInt(1)
            parcel.writeInt(features!!.size)
            for(feature in features!!) {
                parcel.writeInt(feature)
            }
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(offerId)
        parcel.writeString(title)
        parcel.writeInt(typeOfTransaction)
        parcel.writeInt(typeOfDuration)
        parcel.writeString(department)
        parcel.writeString(city)
        parcel.writeInt(if (sponsored) 1 else 0)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is the form the Android framework
         * looks up when unparcelling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<OfferRealEstate> = OfferRealEstateCreator()
    }

}
