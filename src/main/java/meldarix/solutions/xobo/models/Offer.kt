package meldarix.solutions.xobo.models

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

/**
 * Keeps the class and its members from being removed or renamed when code is shrunk.
 */
@Keep
data class Offer(
    var offerId: String = "",          // Unique identifier for the offer
    var userId: String = "",           // ID of the user who created the offer
    var category: String = "",          // Category of the offer
    var title: String = "",              // Title of the offer
    var description: String = "",        // Description of the offer
    var latitude: String = "",           // Latitude of the offer's location
    var longitude: String = "",          // Longitude of the offer's location
    var imageUrls: ArrayList<String>? = ArrayList(),          // Links to associated images
    var price: Int = 0,                 // Price of the offer
    var pricingType: Int = 0,           // Type of pricing
    var dateCreated: String = "",        // Date the offer was created
    var dateUpdated: String = "",        // Date the offer was last updated
    var dateExpired: String = "",        // Expiration date of the offer
    var published: Boolean = true,      // Whether the offer is published
    var sponsored: Boolean = false,     // Whether the offer is sponsored
    var department: String = "",        // Department associated with the offer
    var city: String = "",               // City associated with the offer
    var payable: Boolean = false,         // Whether the offer is payable
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(offerId)
        dest.writeString(userId)
        dest.writeString(category)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(latitude)
        dest.writeString(longitude)
        // A leading 1 or 0 flag keeps a null list apart from an empty one. Null writes just 0,
        // while an empty list writes 1 and then a size of 0.
        if (imageUrls != null) {
            dest.writeInt(1) // Indicate that a list is present
            dest.writeInt(imageUrls!!.size) // Write the size of the list
            for (photoLink in imageUrls!!) {
                dest.writeString(photoLink) // Write each photo link
            }
        } else {
            dest.writeInt(0) // Indicate that no list is present
        }
        dest.writeInt(price)
        dest.writeInt(pricingType)
        dest.writeString(dateCreated)
        dest.writeString(dateUpdated)
        dest.writeString(dateExpired)
        // Booleans are written as 1 or 0 and read back as "not zero".
        dest.writeInt(if (published) 1 else 0)
        dest.writeInt(if (sponsored) 1 else 0)
        dest.writeString(department)
        dest.writeString(city)
        dest.writeInt(if (payable) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this Creator through a static field named CREATOR, which is why the companion
     * object carries that name.
     */
    companion object CREATOR : Parcelable.Creator<Offer> {
        override fun createFromParcel(parcel: Parcel): Offer {
            // Fields are read in exactly the order writeToParcel writes them, so adding, removing
            // or reordering a field on one side only shifts every later read. The writer only
            // passes non-null Strings, so a null from readString() means the parcel is out of
            // step, and the !! then throws.
            return Offer(
                offerId = parcel.readString()!!,
                userId = parcel.readString()!!,
                category = parcel.readString()!!,
                title = parcel.readString()!!,
                description = parcel.readString()!!,
                latitude = parcel.readString()!!,
                longitude = parcel.readString()!!,
                imageUrls = if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    // Elements are stored as read, null entries included
                    ArrayList<String?>(size).also {
                        for (i in 0 until size) {
                            it.add(parcel.readString())
                        }
                    } as ArrayList<String>
                } else {
                    null
                },
                price = parcel.readInt(),
                pricingType = parcel.readInt(),
                dateCreated = parcel.readString()!!,
                dateUpdated = parcel.readString()!!,
                dateExpired = parcel.readString()!!,
                published = parcel.readInt() != 0,
                sponsored = parcel.readInt() != 0,
                department = parcel.readString()!!,
                city = parcel.readString()!!,
                payable = parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<Offer?> {
            return arrayOfNulls(size)
        }
    }
}
