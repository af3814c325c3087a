/*
 * Wraps a single nullable user ID so it can be passed as a Parcelable, with writeToParcel and the
 * Parcel constructor moving that one string.
 */
package meldarix.solutions.xobo.models

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class VerifiedUserID(
    var userId:String?=""
): Parcelable {
    /**
     * This constructor has no !!, so a null userId comes back out of the parcel as null instead of
     * throwing.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VerifiedUserID> {
        override fun createFromParcel(parcel: Parcel): VerifiedUserID {
            return VerifiedUserID(parcel)
        }

        override fun newArray(size: Int): Array<VerifiedUserID?> {
            return arrayOfNulls(size)
        }
    }
}
