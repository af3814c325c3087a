/*
 * Links an OfferRealEstate to a User, with created, updated and expiry dates and the user and
 * offer ids, and lets the pair be passed in an Android Parcel. The writer and CREATOR must stay in
 * step: two flagged nested objects first, then five strings in declaration order.
 */
package meldarix.solutions.xobo.models

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class RealEstateOfferUser(var offer: OfferRealEstate?=null, var user: User?=null, var dateCreated: String="",
                               var dateUpdated: String="", var dateExpired: String="", var userId: String="", var offerId: String="") : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        // A 0 flag stands for a null offer, so the reader skips OfferRealEstate.CREATOR. A new
        // field must be added at the same place in both methods.
        if (offer != null) {
            writeInt(1)
            offer?.writeToParcel(this, 0)
        } else {
            writeInt(0)
        }
        if (user != null) {
            writeInt(1)
            user?.writeToParcel(this, 0)
        } else {
            writeInt(0)
        }
        writeString(dateCreated)
        writeString(dateUpdated)
        writeString(dateExpired)
        writeString(userId)
        writeString(offerId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RealEstateOfferUser> = object : Parcelable.Creator<RealEstateOfferUser> {
            // Each readInt takes one presence flag before deciding whether to read the nested
            // object.
            override fun createFromParcel(source: Parcel): RealEstateOfferUser = RealEstateOfferUser(
                if (source.readInt() != 0) OfferRealEstate.CREATOR.createFromParcel(source) else null,
                if (source.readInt() != 0) User.CREATOR.createFromParcel(source) else null,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!
            )
            override fun newArray(size: Int): Array<RealEstateOfferUser?> = arrayOfNulls(size)
        }
    }


}
