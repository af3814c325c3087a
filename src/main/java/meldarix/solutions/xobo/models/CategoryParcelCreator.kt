/*
 * Rebuilds a Category from a Parcel written by Category.writeToParcel.
 */
package meldarix.solutions.xobo.models

import android.os.Parcel
import android.os.Parcelable

class CategoryParcelCreator : Parcelable.Creator<Category> {
    /**
     * Reads id then name in write order, and a null name throws at the non-null assertion.
     */
    override fun createFromParcel(parcel: Parcel): Category {
        return Category(
            parcel.readInt(),
            parcel.readString()!!
        )
    }
    override fun newArray(size: Int): Array<Category?> = arrayOfNulls(size)
}
