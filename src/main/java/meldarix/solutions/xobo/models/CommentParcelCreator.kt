/*
 * Rebuilds a Comment from a Parcel in the exact order Comment.writeToParcel wrote its fields.
 */
package meldarix.solutions.xobo.models

import android.os.Parcel
import android.os.Parcelable

class CommentParcelCreator : Parcelable.Creator<Comment> {
    /**
     * Reads eight strings, then the published int (any non-zero value is true), then commentMsg,
     * and a null string throws at its assertion.
     */
    override fun createFromParcel(parcel: Parcel): Comment {
        return Comment(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt() != 0,
            parcel.readString()!!
        )
    }
    override fun newArray(size: Int): Array<Comment?> = arrayOfNulls(size)
}
