/*
 * Holds a user's profile text, counters and settings, and lets Android pass it between components
 * as a Parcelable. writeToParcel writes six strings and then six ints. The Parcel constructor,
 * reached through CREATOR, reads them back in the same order, and booleans travel as 1 or 0.
 */
package meldarix.solutions.xobo.models

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class User(
    var userId: String = "",
    var username: String = "",
    var bio: String = "",
    var mobileNumber: String = "",
    var imageUrl: String = "",
    var registrationToken: String = "",
    var verified: Boolean = false,
    var offersCount: Int = 0,
    var requestsCount: Int = 0,
    var notify: Boolean = true,
    var colorTheme: Int = 0,
    var payment: Boolean = false
) : Parcelable {
    /**
     * Reads must follow the exact order of writeToParcel. The !! makes a null string in the parcel
     * throw rather than become empty.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
        parcel.writeString(username)
        parcel.writeString(bio)
        parcel.writeString(mobileNumber)
        parcel.writeString(imageUrl)
        parcel.writeString(registrationToken)
        // Writes 1 for true, and the constructor turns any nonzero int back into true.
        parcel.writeInt(if (verified) 1 else 0)
        parcel.writeInt(offersCount)
        parcel.writeInt(requestsCount)
        parcel.writeInt(if (notify) 1 else 0)
        parcel.writeInt(colorTheme)
        parcel.writeInt(if (payment) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User {
            return User(parcel)
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }
}
