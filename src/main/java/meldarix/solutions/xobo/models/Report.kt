/*
 * Records one report as six strings: the reported item id, reporter id, category, comment, date
 * and report id. It can be written to and read from an Android Parcel.
 */
package meldarix.solutions.xobo.models

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class Report(var dataId: String = "", var reporterUserId: String = "",var reportCategory: String = "", var comment: String =  "", var dateReported: String = "", var reportId: String =  "") : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(dataId)
        writeString(reporterUserId)
        writeString(reportCategory)
        writeString(comment)
        writeString(dateReported)
        writeString(reportId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Report> = object : Parcelable.Creator<Report> {
            // Reads the six strings back in the order writeToParcel wrote them. Because all six
            // share one type, swapping two writes would swap those fields without any error.
            override fun createFromParcel(source: Parcel): Report = Report(
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!
            )
            override fun newArray(size: Int): Array<Report?> = arrayOfNulls(size)
        }
    }
}
