/*
 * Carries one payment's price, reason, seller, buyer, offer, status, transaction and payment ids
 * and date, and converts it to an Android Parcel and back. writeToParcel and
 * CREATOR.createFromParcel must handle the fields in the same order, because a Parcel stores no
 * field names. Each nullable nested object is preceded by an int flag.
 */
package meldarix.solutions.xobo.models

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class Payment(var price: String= "", var reason : String= "", var seller : User?= null, var buyer : User?= null, var offer : Offer?= null, var status : String= "", var transactionId: String="", var paymentId: String="", var date: String="") : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(price)
        writeString(reason)
        // Flag 1 means the seller's own fields follow, and 0 means nothing follows. With no buyer,
        // the stream after the seller holds just 0, then the offer's flag.
        if (seller != null) {
            writeInt(1)
            seller?.writeToParcel(this, 0)
        } else {
            writeInt(0)
        }
        if (buyer != null) {
            writeInt(1)
            buyer?.writeToParcel(this, 0)
        } else {
            writeInt(0)
        }
        if (offer != null) {
            writeInt(1)
            offer?.writeToParcel(this, 0)
        } else {
            writeInt(0)
        }
        writeString(status)
        writeString(transactionId)
        writeString(paymentId)
        writeString(date)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Payment> = object : Parcelable.Creator<Payment> {
            // Mirrors writeToParcel step by step. The !! calls hold because every String field is
            // non-null when written.
            override fun createFromParcel(source: Parcel): Payment = Payment(
                source.readString()!!,
                source.readString()!!,
                if (source.readInt() != 0) User.CREATOR.createFromParcel(source) else null,
                if (source.readInt() != 0) User.CREATOR.createFromParcel(source) else null,
                if (source.readInt() != 0) Offer.CREATOR.createFromParcel(source) else null,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!
            )
            override fun newArray(size: Int): Array<Payment?> = arrayOfNulls(size)
        }
    }
}
