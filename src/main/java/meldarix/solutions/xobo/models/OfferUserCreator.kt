/*
 * Reads an OfferUser back in the same order OfferUser.writeToParcel wrote it: two flag-guarded
 * nested objects, then five strings.
 */
package meldarix.solutions.xobo.models

import android.os.Parcel
import android.os.Parcelable

class OfferUserCreator : Parcelable.Creator<OfferUser> {

    override fun createFromParcel(parcel: Parcel): OfferUser {
        // The offer's flag and data must be fully read before the user's flag, because all the
        // reads share one stream position.
        val offer: Offer? = if (parcel.readInt() != 0) {
            Offer.CREATOR.createFromParcel(parcel)
        } else {
            null
        }
        val user: User? = if (parcel.readInt() != 0) {
            User.CREATOR.createFromParcel(parcel)
        } else {
            null
        }
        return OfferUser(
                offer,
                user,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!)
    }

    override fun newArray(size: Int): Array<OfferUser?> = arrayOfNulls(size)
}
