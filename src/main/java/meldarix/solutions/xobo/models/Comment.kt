/*
 * Holds a comment record that Gson fills from JSON keys through @SerializedName and that can be
 * passed as a Parcel. writeToParcel emits the fields in a fixed order that CommentParcelCreator
 * reads back by position, so the two must change together.
 */
package meldarix.solutions.xobo.models

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class Comment(
        @SerializedName("commentId")
        var commentId:String= "",
        @SerializedName("fromUserId")
        var fromUserId:String= "",
        @SerializedName("offerId")
        var offerId:String="",
        @SerializedName("fromUsername")
        var fromUsername: String="",
        @SerializedName("message")
        var message:String="",
        @SerializedName("dateAdded")
        var dateAdded:String="",
        @SerializedName("fromUserImageUrl")
        var fromUserImageUrl:String="",
        @SerializedName("toUserId")
        var toUserId:String="",
        @SerializedName("published")
        var published:Boolean=true,
        @SerializedName("commentMsg")
        var commentMsg:String="") : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here is the Parcel layout, so a new field needs its read at the same
     * position in CommentParcelCreator.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(commentId)
        parcel.writeString(fromUserId)
        parcel.writeString(offerId)
        parcel.writeString(fromUsername)
        parcel.writeString(message)
        parcel.writeString(dateAdded)
        parcel.writeString(fromUserImageUrl)
        parcel.writeString(toUserId)
        // Stores published as an int, 1 for true and 0 for false, which the creator turns back
        // into a boolean with != 0.
        parcel.writeInt(if(published) 1 else 0)
        parcel.writeString(commentMsg)
    }
    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Comment> = CommentParcelCreator()
    }
}
