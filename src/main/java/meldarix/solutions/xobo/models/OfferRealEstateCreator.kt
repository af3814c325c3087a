/*
 * Rebuilds an OfferRealEstate by reading each field in the order writeToParcel wrote it and
 * passing the values by position to the primary constructor. Strings are asserted non-null,
 * booleans come from non-zero ints, and each list is rebuilt only when its leading flag is
 * non-zero.
 */
package meldarix.solutions.xobo.models

import android.os.Parcel
import android.os.Parcelable

class OfferRealEstateCreator : Parcelable.Creator<OfferRealEstate> {

    /**
     * The suppression covers the cast of the ArrayList<String?> built below to ArrayList<String>.
     */
    @Suppress("UNCHECKED_CAST")
    override fun createFromParcel(parcel: Parcel): OfferRealEstate {
        return OfferRealEstate(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                // a zero flag marks a null list
                if (parcel.readInt() != 0) {
                    // The size follows the flag, so a size of 3 makes the next three reads the
                    // URLs. The 1..size loop runs zero times when the size is 0.
                    val size=parcel.readInt()
                    ArrayList<String?>(size).apply {
                        for (i in 1..size) {
                            add(parcel.readString())
                        }
                    } as ArrayList<String>
                } else {
                    null
                },
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                if (parcel.readInt() != 0) {
                    val size=parcel.readInt()
                    ArrayList<Int>(size).apply {
                        for (i in 1..size) {
                            add(parcel.readInt())
                        }
                    }
                } else {
                    null
                },
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0)
    }

    /**
     * Returns an array of nulls for the framework to fill.
     */
    override fun newArray(size: Int): Array<OfferRealEstate?> = arrayOfNulls(size)
}
