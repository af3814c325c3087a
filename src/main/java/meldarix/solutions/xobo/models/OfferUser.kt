/*
 * Pairs an offer with a user plus date and id strings, and writes them to a Parcel that
 * OfferUserCreator reads back. Each nested object is written as a 1 flag followed by its own
 * parcel data, or as a lone 0 when it is null.
 */
package meldarix.solutions.xobo.models

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class OfferUser (
    var offer:Offer?,
    var user:User?,
    var dateCreated:String="",
    var dateUpdated:String="",
    var dateExpired:String="",
    var userId:String="",
    var offerId:String=""
) : Parcelable {

    /**
     * Starts both nested objects as null and every string as empty.
     */
    constructor() : this(
        null,
        null,
        "",
        "",
        "",
        "",
        ""
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Without the flag, the creator could not know whether to call Offer.CREATOR, and every
        // later read would be misaligned.
        if (offer!=null) {
            parcel.writeInt(1)
            offer?.writeToParcel(parcel,0)
        } else {
            parcel.writeInt(0)
        }
        if (user!=null) {
            parcel.writeInt(1)
            user?.writeToParcel(parcel,0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(dateCreated)
        parcel.writeString(dateUpdated)
        parcel.writeString(dateExpired)
        parcel.writeString(userId)
        parcel.writeString(offerId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OfferUser> = OfferUserCreator()
    }

}
