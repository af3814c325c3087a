/*
 * Links an optional Banner and an optional User with dates and both ids, and parcels them in one
 * flat stream. Each nested object goes behind a 1/0 presence int and is written by its own
 * writeToParcel. It is read back by that type's CREATOR at the same position.
 */
package meldarix.solutions.xobo.models

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
data class BannerUser(
    var banner: Banner? = null,
    var user: User? = null,
    var dateCreated:String = "",
    var dateUpdated: String ="",
    var dateExpired: String = "",
    var userId: String = "",
    var bannerId: String =""
):Parcelable{
    /**
     * dest is nullable here, so the first !! throws on null. Later calls rely on the smart cast
     * that this produces.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        if(banner==null)
            dest!!.writeInt(0)
        else {
            dest!!.writeInt(1)
            // Nothing marks where the banner's bytes end. The reader must call Banner.CREATOR
            // immediately after the flag, and that reader must consume exactly what this writer
            // wrote.
            banner!!.writeToParcel(dest, 0)
        }
        if(user==null)
            dest.writeInt(0)
        else{
            dest.writeInt(1)
            user!!.writeToParcel(dest, 0)
        }
        dest.writeString(dateCreated)
        dest.writeString(dateUpdated)
        dest.writeString(dateExpired)
        dest.writeString(userId)
        dest.writeString(bannerId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BannerUser> {
        override fun createFromParcel(parcel: Parcel): BannerUser {
            // Each flag is read just before its object, so the nested reads stay aligned with the
            // writer's flag-then-object order.
            return BannerUser(
                if (parcel.readInt() == 0) null
                else Banner.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null
                else User.CREATOR.createFromParcel(parcel),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<BannerUser?> {
            return arrayOfNulls(size)
        }
    }

}
