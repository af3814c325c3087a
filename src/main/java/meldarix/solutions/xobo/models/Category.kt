/*
 * A category id and name that can travel in a Parcel and be rebuilt by CategoryParcelCreator.
 */
package meldarix.solutions.xobo.models

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class Category(
    var id:Int = -42,
    var name:String =""
): Parcelable{
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes id before name, and the creator must read them in this same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
    }
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Category> = CategoryParcelCreator()
    }
}
