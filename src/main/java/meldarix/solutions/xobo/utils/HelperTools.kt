/*
 * Holds helper logic that needs a Context: it stores favourites through TinyDB, looks up category
 * icons and names, builds relative-time text, runs date-window checks, handles files and bitmaps,
 * and shows toasts. It also formats prices and deletes the cache. The companion object keeps
 * mutable state for the whole process, shared by every instance: filter selections for three
 * lists, category lookup tables and the context used for the launcher badge. Each construction
 * clears and refills the category tables and replaces the badge context, so the category getters
 * and updateBadge only work after at least one HelperTools has been built. Favourite lists are
 * read, changed and written back whole on every call.
 */
package meldarix.solutions.xobo.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.util.SparseIntArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.Keep

import com.google.android.gms.common.util.IOUtils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Currency
import java.util.Date
import java.util.Locale

import kotlin.math.abs
import kotlin.math.roundToInt
import me.leolin.shortcutbadger.ShortcutBadger

import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.models.Category
import meldarix.solutions.xobo.models.Offer
import meldarix.solutions.xobo.models.OfferRealEstate
import meldarix.solutions.xobo.models.OfferUser
import meldarix.solutions.xobo.models.RealEstateOfferUser
import meldarix.solutions.xobo.models.Request
import meldarix.solutions.xobo.models.RequestUser
import timber.log.Timber
import org.jetbrains.anko.runOnUiThread

@Keep
class HelperTools(private val mContext: Context) {

    /**
     * Companion fields act as process-wide singletons: a value set by one screen stays visible to
     * every other screen until a clear method or a new assignment changes it.
     */
    companion object {

        /**
         * The pattern is year-month-day, a literal T, then 24-hour time with seconds and no zone,
         * so text is read in the device's default time zone; the isPublished methods build their
         * own formatter with the same pattern.
         */
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)

        // offers

        const val FAVORITE_OFFERS = "FAVORITE_OFFERS"
        /**
         * Favourites of Offer and of OfferUser are kept under these two separate TinyDB keys, so
         * each stored list holds only one type.
         */
        const val FAVORITE_OFFERS_USERS = "FAVORITE_OFFERS_USERS"

        var countOffersRealEstate = 0

        /**
         * Category id to drawable resource tables, filled in init; SparseIntArray.get returns 0
         * for an id that was never put, so callers get 0 rather than an exception for unknown ids.
         */
        private val offersCategoryDrawableMap = SparseIntArray()
        /**
         * Holds the same icons as the plain map plus id 12, which only this table has and only
         * getCategoryDrawableRequests reads.
         */
        private val offersCategoryDrawableCategoryMap = SparseIntArray()
        private val offersCategoryDrawableMapWhite = SparseIntArray()
        /**
         * Category objects for ids 0 to 11, rebuilt from the string array resource on every
         * construction.
         */
        private val offersCategories: ArrayList<Category> = ArrayList()

        // offers

        var filteredDates: ArrayList<String> = ArrayList<String>()
        /**
         * Offer-list filter state, reset as a group by clearOffersFilters.
         */
        var filteredCategories: ArrayList<Int> = ArrayList()
        var filteredDatesFull = ArrayList<String>()
        /**
         * The BooleanArray is sized from an empty list, so it starts with length 0; any index into
         * it throws until it is replaced with a sized array.
         */
        var checkedCategories = BooleanArray(ArrayList<Int>().size)
        var offersFilteredCities: ArrayList<String> = ArrayList<String>()
        var offersCheckedCities = BooleanArray(ArrayList<String>().size)
        /**
         * Starts at -42, the same value clearOffersFilters restores; the department string beside
         * it starts empty.
         */
        var offersCurrentDept = -42
        var offersCurrentSelectedDept = ""


        /**
         * Real-estate filter state; clearRealEstateFilters restores these starting values,
         * including 2 for the transaction type and -42 for the department.
         */
        var filteredTypeOfGoods = ArrayList<Int>()
        var filteredCities = ArrayList<String>()
        var checkedCities = BooleanArray(ArrayList<String>().size)
        var defaultTypeOfTransaction = 2
        var currentDept = -42
        var currentSelectedDept = ""

        /**
         * A second copy of the offer filter fields, reset by clearRequestsFilters, so request
         * filters and offer filters change independently.
         */
        var filteredDates2: ArrayList<String> = ArrayList<String>()
        var filteredCategories2: ArrayList<Int> = ArrayList()
        var filteredDatesFull2 = ArrayList<String>()
        var checkedCategories2 = BooleanArray(ArrayList<Int>().size)
        var offersFilteredCities2: ArrayList<String> = ArrayList<String>()
        var offersCheckedCities2 = BooleanArray(ArrayList<String>().size)
        var offersCurrentDept2 = -42
        var offersCurrentSelectedDept2 = ""

        /** The app context of the latest HelperTools, for the launcher badge. */
        private var badgeContext: Context? = null

        /** Shows the count on the launcher icon's badge (0 removes it). */
        @JvmStatic
        fun updateBadge(count: Int) {
            // Does nothing until some HelperTools has been constructed, because badgeContext stays
            // null before init runs.
            badgeContext?.let { ShortcutBadger.applyCount(it, count) }
        }
    }

    /**
     * Adds an Offer to the stored favourites by rewriting the whole list: load, keep only Offer
     * elements, append, drop duplicates, save.
     */
    fun addFavoriteOffer(offer: Offer) {
        val tinyDB = TinyDB(mContext.applicationContext)

        val favoriteOffers = tinyDB.getListObject(FAVORITE_OFFERS, Offer::class.java)
        val temp = arrayListOf<Any>()

        for (i in favoriteOffers.indices) {
            // Elements of any other type are dropped here, so the saved list contains only Offer
            // objects.
            if (favoriteOffers[i] is Offer) {
                temp.add(favoriteOffers[i])
            }
        }
        temp.add(offer)
        // Duplicates are removed through a HashSet, which relies on Offer's equals and hashCode;
        // adding an offer that is already present leaves one copy, and the HashSet doesn't keep
        // the list's earlier order.
        val hashSet = HashSet(temp)
        temp.clear()
        temp.addAll(hashSet)
        tinyDB.putListObject(FAVORITE_OFFERS, ArrayList(temp))
    }

    /**
     * Follows the same read, filter, append, dedup and write steps as the Offer overload, applied
     * to OfferUser entries under FAVORITE_OFFERS_USERS.
     */
    fun addFavoriteOffer(offer: OfferUser) {
        val tinyDB = TinyDB(mContext.applicationContext)

        val favoriteOffers = tinyDB.getListObject(FAVORITE_OFFERS_USERS, OfferUser::class.java)
        val temp = arrayListOf<Any>()

        for (i in favoriteOffers.indices) {
            if (favoriteOffers[i] is OfferUser) {
                temp.add(favoriteOffers[i])
            }
        }
        temp.add(offer)
        val hashSet = HashSet(temp)
        temp.clear()
        temp.addAll(hashSet)
        tinyDB.putListObject(FAVORITE_OFFERS_USERS, ArrayList(temp))
    }



    /**
     * Runs on every construction: it replaces the badge context and rebuilds the shared tables
     * from scratch, so building many instances never piles up duplicate entries.
     */
    init {
        // The application context is stored rather than mContext itself, so an Activity passed in
        // isn't held by the companion after it ends.
        badgeContext = mContext.applicationContext

        offersCategoryDrawableMap.clear()
        offersCategories.clear()
        offersCategoryDrawableMapWhite.clear()
        offersCategoryDrawableCategoryMap.clear()

        // Ids 0 to 11 here match the indexes used for offersCategories below, so one id maps to
        // both its icon and its name.
        offersCategoryDrawableMap.put(0, R.drawable.category_mobile_tablets)
        offersCategoryDrawableMap.put(1, R.drawable.category_computers)
        offersCategoryDrawableMap.put(2, R.drawable.category_vehicles)
        offersCategoryDrawableMap.put(3, R.drawable.category_electronics)
        offersCategoryDrawableMap.put(4, R.drawable.category_fashion)
        offersCategoryDrawableMap.put(5, R.drawable.category_food_and_drink)
        offersCategoryDrawableMap.put(6, R.drawable.category_books)
        offersCategoryDrawableMap.put(7, R.drawable.category_toys_gifts)
        offersCategoryDrawableMap.put(8, R.drawable.category_furnitures)
        offersCategoryDrawableMap.put(9, R.drawable.category_pets)
        offersCategoryDrawableMap.put(10, R.drawable.category_jobs)
        offersCategoryDrawableMap.put(11, R.drawable.category_art)

        offersCategoryDrawableMapWhite.put(0, R.drawable.ic_category_wite_mobile_tablets)
        offersCategoryDrawableMapWhite.put(1, R.drawable.ic_category_white_computers)
        offersCategoryDrawableMapWhite.put(2, R.drawable.ic_category_white_vehicles)
        offersCategoryDrawableMapWhite.put(3, R.drawable.ic_category_white_electronics)
        offersCategoryDrawableMapWhite.put(4, R.drawable.ic_category_white_fashion)
        offersCategoryDrawableMapWhite.put(5, R.drawable.ic_category_white_food_and_drink)
        offersCategoryDrawableMapWhite.put(6, R.drawable.ic_category_white_books)
        offersCategoryDrawableMapWhite.put(7, R.drawable.ic_category_white_toys_gifts)
        offersCategoryDrawableMapWhite.put(8, R.drawable.ic_category_white_furnitures)
        offersCategoryDrawableMapWhite.put(9, R.drawable.ic_category_white_pets)
        offersCategoryDrawableMapWhite.put(10, R.drawable.ic_category_white_jobs)
        offersCategoryDrawableMapWhite.put(11, R.drawable.ic_category_white_art)

        offersCategoryDrawableCategoryMap.put(0, R.drawable.category_mobile_tablets)
        offersCategoryDrawableCategoryMap.put(1, R.drawable.category_computers)
        offersCategoryDrawableCategoryMap.put(2, R.drawable.category_vehicles)
        offersCategoryDrawableCategoryMap.put(3, R.drawable.category_electronics)
        offersCategoryDrawableCategoryMap.put(4, R.drawable.category_fashion)
        offersCategoryDrawableCategoryMap.put(5, R.drawable.category_food_and_drink)
        offersCategoryDrawableCategoryMap.put(6, R.drawable.category_books)
        offersCategoryDrawableCategoryMap.put(7, R.drawable.category_toys_gifts)
        offersCategoryDrawableCategoryMap.put(8, R.drawable.category_furnitures)
        offersCategoryDrawableCategoryMap.put(9, R.drawable.category_pets)
        offersCategoryDrawableCategoryMap.put(10, R.drawable.category_jobs)
        offersCategoryDrawableCategoryMap.put(11, R.drawable.category_art)
        // Id 12 exists only in this table; getCategoryDrawable and getCategoryDrawableWhite return
        // 0 for it.
        offersCategoryDrawableCategoryMap.put(12, R.drawable.category_real_estate)

        // Each name is read from the same string array by index, so the array resource needs at
        // least 12 entries or construction throws ArrayIndexOutOfBoundsException; the array is
        // fetched again for each entry.
        val catName0 = mContext.resources.getStringArray(R.array.array_offer_categories_entries)[0]
        offersCategories.add(Category(0, catName0))

        val catName1 = mContext.resources.getStringArray(R.array.array_offer_categories_entries)[1]
        offersCategories.add(Category(1, catName1))

        val catName2 = mContext.resources.getStringArray(R.array.array_offer_categories_entries)[2]
        offersCategories.add(Category(2, catName2))

        val catName3 = mContext.resources.getStringArray(R.array.array_offer_categories_entries)[3]
        offersCategories.add(Category(3, catName3))

        val catName4 = mContext.resources.getStringArray(R.array.array_offer_categories_entries)[4]
        offersCategories.add(Category(4, catName4))

        val catName5 = mContext.resources.getStringArray(R.array.array_offer_categories_entries)[5]
        offersCategories.add(Category(5, catName5))

        val catName6 = mContext.resources.getStringArray(R.array.array_offer_categories_entries)[6]
        offersCategories.add(Category(6, catName6))

        val catName7 = mContext.resources.getStringArray(R.array.array_offer_categories_entries)[7]
        offersCategories.add(Category(7, catName7))

        val catName8 = mContext.resources.getStringArray(R.array.array_offer_categories_entries)[8]
        offersCategories.add(Category(8, catName8))

        val catName9 = mContext.resources.getStringArray(R.array.array_offer_categories_entries)[9]
        offersCategories.add(Category(9, catName9))

        val catName10 = mContext.resources.getStringArray(R.array.array_offer_categories_entries)[10]
        offersCategories.add(Category(10, catName10))

        val catName11 = mContext.resources.getStringArray(R.array.array_offer_categories_entries)[11]
        offersCategories.add(Category(11, catName11))
    }

    /**
     * Make a current Date
     *
     * @return current Date
     */
    private fun currentDate(): Date {
        // The locale only affects calendar fields, not the instant, so this is simply the current
        // time.
        val calendar = Calendar.getInstance(Locale.getDefault())
        return calendar.time
    }


    /**
     * Resets offer filters to the companion's starting values. Lists are cleared in place, so any
     * reference a screen holds to them sees the empty list too, while the two boolean arrays are
     * replaced with new length-0 arrays.
     */
    fun clearOffersFilters() {
        filteredDates.clear()
        filteredCategories.clear()
        filteredDatesFull.clear()
        checkedCategories = BooleanArray(ArrayList<Int>().size)
        offersFilteredCities.clear()
        offersCheckedCities = BooleanArray(ArrayList<String>().size)
        offersCurrentDept = -42
        offersCurrentSelectedDept = ""
    }

    /**
     * Same reset for the real-estate group; the cities list is cleared in place and checkedCities
     * is replaced.
     */
    fun clearRealEstateFilters() {
        filteredTypeOfGoods.clear()
        filteredCities.clear()
        checkedCities = BooleanArray(ArrayList<String>().size)
        defaultTypeOfTransaction = 2
        currentDept = -42
        currentSelectedDept = ""
    }

    /**
     * Same reset as clearOffersFilters, applied to the fields ending in 2.
     */
    fun clearRequestsFilters() {
        filteredDates2.clear()
        filteredCategories2.clear()
        filteredDatesFull2.clear()
        checkedCategories2 = BooleanArray(ArrayList<Int>().size)
        offersFilteredCities2.clear()
        offersCheckedCities2 = BooleanArray(ArrayList<String>().size)
        offersCurrentDept2 = -42
        offersCurrentSelectedDept2 = ""
    }

    fun getCategoriesOffersArray() : ArrayList<Category> {
        // Returns the shared list itself, not a copy: a caller's changes affect every user and are
        // discarded by the next construction.
        return offersCategories
    }

    fun getCategoryDrawableWhite(id: Int): Int {
        // Returns 0 for an id outside 0 to 11.
        return offersCategoryDrawableMapWhite.get(id)
    }

    fun getCategoryDrawable(id: Int): Int {
        return offersCategoryDrawableMap.get(id)
    }

    fun getCategoryDrawableRequests(id: Int): Int {
        return offersCategoryDrawableCategoryMap.get(id)
    }

    /**
     * Uses the absolute difference, so past and future times give the same value. Integer division
     * floors before toFloat, so roundToInt changes nothing: 119 seconds gives 1 minute and 59
     * seconds gives 0.
     */
    private fun getTimeDistanceInMinutes(time: Long): Int {
        val timeDistance = currentDate().time - time
        return (abs(timeDistance) / 1000 / 60).toFloat().roundToInt()
    }

    /**
     * Turns elapsed time into a phrase built from string resources; it returns null for a null
     * date, a date in the future, or a time at or before the epoch.
     */
    fun getTimeAgo(date: Date?): String? {
        if (date == null) {
            return null
        }

        val time = date.time

        val curDate = currentDate().time
        // Because future times return here, the abs in getTimeDistanceInMinutes has no effect for
        // this caller.
        if (time > curDate || time <= 0) {
            return null
        }

        val timeDistance = getTimeDistanceInMinutes(time)

        // The minute ranges pick the wording: under 45 counts minutes, 45 to 89 is about an hour,
        // under 1440 counts hours, then days below 43200, months below 525600 and years after
        // that; past 1051199 the year count is the minutes divided by 525600. Integer division
        // does the rounding: 150 minutes gives 150 / 60 = 2, so about 2 hours.
        return when (timeDistance) {
            0 ->  mContext.resources.getString(R.string.date_util_term_less) + " " +
                    mContext.resources.getString(R.string.date_util_term_a) + " " +
                    mContext.resources.getString(R.string.date_util_unit_minute)
            1 -> "1 " + mContext.resources.getString(R.string.date_util_unit_minute)
            in 2 .. 44 -> "$timeDistance " + mContext.resources.getString(R.string.date_util_unit_minutes)
            in 45 .. 89 -> mContext.resources.getString(R.string.date_util_prefix_about) + " " +
                    mContext.resources.getString(R.string.date_util_term_an) + " " +
                    mContext.resources.getString(R.string.date_util_unit_hour)
            in 90 .. 1439 -> {
                val hours = (timeDistance / 60).toFloat()
                // Values 90 to 119 divide to 1, so they fall back to the about-an-hour wording.
                if (hours.roundToInt() >= 2) {
                    mContext.resources.getString(R.string.date_util_prefix_about) + " " + hours.roundToInt() + " " + mContext.resources.getString(
                        R.string.date_util_unit_hours)
                } else {
                    mContext.resources.getString(R.string.date_util_prefix_about) + " " +
                            mContext.resources.getString(R.string.date_util_term_an) + " " +
                            mContext.resources.getString(R.string.date_util_unit_hour)
                }
            }
            in 1440 .. 2519 -> "1 " + mContext.resources.getString(R.string.date_util_unit_day)
            in 2520 .. 43199 -> {
                val days = ((timeDistance / 1440)).toFloat().roundToInt()
                // 2520 to 2879 minutes divide to 1, which lands here and reads as 1 day; 3000
                // minutes gives 3000 / 1440 = 2 days.
                if (days >= 2) {
                    "$days " + mContext.resources.getString(R.string.date_util_unit_days)
                } else {
                    "1 " + mContext.resources.getString(R.string.date_util_unit_day)
                }
            }
            in 43200 .. 86399 -> mContext.resources.getString(R.string.date_util_prefix_about) + " " +
                    mContext.resources.getString(R.string.date_util_term_a) + " " +
                    mContext.resources.getString(R.string.date_util_unit_month)
            in 86400 .. 525599 -> {
                // Integer division: 100000 / 43200 = 2, so 2 months; the range starts at 86400, so
                // the count is at least 2.
                val months = (timeDistance / 43200).toFloat().roundToInt()
                "$months " + mContext.resources.getString(R.string.date_util_unit_months)
            }
            in 525600 .. 655199 -> mContext.resources.getString(R.string.date_util_prefix_about) + " " +
                    mContext.resources.getString(R.string.date_util_term_a) + " " +
                    mContext.resources.getString(R.string.date_util_unit_year)
            in 655200 .. 914399 -> mContext.resources.getString(R.string.date_util_prefix_over) + " " +
                    mContext.resources.getString(R.string.date_util_term_a) + " " +
                    mContext.resources.getString(R.string.date_util_unit_year)
            in 914400 .. 1051199 -> mContext.resources.getString(R.string.date_util_prefix_almost) +
                    " 2 " + mContext.resources.getString(R.string.date_util_unit_years)
            else -> mContext.resources.getString(R.string.date_util_prefix_about) + " " +
                    (timeDistance / 525600).toFloat().roundToInt() + " " +
                    mContext.resources.getString(R.string.date_util_unit_years)
        }
    }

    /**
     * True when the offer is published and its creation date is at most 10 whole days old. The day
     * count is floored, so an age of 10 days and 23 hours still passes, and a future creation date
     * gives a negative count that also passes.
     */
    @Throws(ParseException::class)
    fun isPublishedWithinTheDay(offer: Offer): Boolean {
        val dateCreatedAsString = offer.dateCreated
        // Malformed text throws ParseException to the caller; the !! throws NullPointerException
        // if parse returns null.
        val dateCreated = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(dateCreatedAsString)?.time!!
        return ((Calendar.getInstance().time.time - dateCreated) / 1000 / 60/ 60/ 24) <= 10 && offer.published
    }

    fun isPublishedWithinTheDay(offerUser: OfferUser): Boolean {
        val offer = offerUser.offer ?: return false
        val dateCreatedAsString = offer.dateCreated
        val dateCreated = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(dateCreatedAsString)?.time!!
        return ((Calendar.getInstance().time.time - dateCreated) / 1000 / 60/ 60/ 24) <= 10 && offer.published
    }

    /**
     * Runs the same kind of test with a 14-day window. A null parse result becomes time 0, an age
     * of decades, so the result is false, while unparsable text still throws ParseException.
     */
    fun isPublishedWithinTheWeek(realEstateOfferUser: RealEstateOfferUser) : Boolean {
        val offer: OfferRealEstate = realEstateOfferUser.offer ?: return false
        val dateCreated = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(offer.dateCreated)?.time ?: 0
        return ((Calendar.getInstance().time.time - dateCreated) / 1000 / 60/ 60/ 24) <= 14 && offer.published
    }

    /**
     * Applies the same 10-day rule as the Offer overload to a Request.
     */
    @Throws(ParseException::class)
    fun isPublishedWithinTheDay(request: Request): Boolean {
        val dateCreatedAsString = request.dateCreated
        val dateCreated = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(dateCreatedAsString)?.time!!
        return ((Calendar.getInstance().time.time - dateCreated) / 1000 / 60/ 60/ 24) <= 10 && request.published
    }

    /**
     * Runs the Request test on the wrapped request; a missing request returns false.
     */
    fun isPublishedWithinTheDay(requestUser: RequestUser): Boolean {
        val request = requestUser.request ?: return false
        val dateCreatedAsString = request.dateCreated
        val dateCreated = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(dateCreatedAsString)?.time!!
        return ((Calendar.getInstance().time.time - dateCreated) / 1000 / 60/ 60/ 24) <= 10 && request.published
    }

    fun isSDCardPresent(): Boolean {
        // True only when external storage is mounted for reading and writing;
        // MEDIA_MOUNTED_READ_ONLY and every other state return false.
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }

    /**
     * Writes the whole stream to Download/documents under the app's external files directory and
     * returns the file; an existing file with the same name is overwritten. Only the output stream
     * is closed here, so the caller still owns and closes inputStream.
     */
    fun copyToFile(inputStream: InputStream, name : String): File {
        val downloadDir = mContext.getExternalFilesDir(null)?.absolutePath

        val docs = File("$downloadDir/Download/documents")
        // mkdirs returns false when the folders already exist, and its result is ignored; if the
        // folders can't be created, opening the output stream throws.
        docs.mkdirs()

        val file = File(docs, name)
        FileOutputStream(file).use { output ->
            IOUtils.copyStream(inputStream, output)
        }
        return file
    }

    /**
     * Reads the file twice: the first pass gets only the dimensions, and the second decodes pixels
     * downsampled by a power of two. Any exception is logged and yields null, and decodeStream
     * also returns null for data it can't decode.
     */
    fun decodeFile(f: File): Bitmap? {
        var b: Bitmap? = null
        try {
            //Decode image size
            val o = BitmapFactory.Options()
            o.inJustDecodeBounds = true

            var fis = FileInputStream(f)
            BitmapFactory.decodeStream(fis, null, o)
            fis.close()

            // Halve the sample size while both dimensions stay at least 512 px
            var scale = 1
            // Example: 3000 x 2000 gives scale 2, because 1500 and 1000 halve again to 750 and
            // 500, and 500 is below 512; the bitmap then decodes at 1500 x 1000. If the bounds
            // pass fails, outWidth and outHeight are -1 and scale stays 1.
            while (o.outWidth / scale / 2 >= 512 && o.outHeight / scale / 2 >= 512) {
                scale *= 2
            }

            //Decode with inSampleSize
            val o2 = BitmapFactory.Options()
            o2.inSampleSize = scale
            fis = FileInputStream(f)
            b = BitmapFactory.decodeStream(fis, null, o2)
            fis.close()

        } catch (e: Exception) {
            Timber.e("decodeFile $e")
            }

        return b
    }

    /**
     * Deletes a file or a directory tree depth first, because File.delete only removes empty
     * directories. It stops at the first failure and returns false, with earlier deletions already
     * done, and returns false for null or a path that doesn't exist.
     */
    private fun deleteDir(dir: File?): Boolean {
        return if (dir != null && dir.isDirectory) {
            // list() returns null on an I/O error, and the !! then throws; deleteCache catches
            // that.
            val children = dir.list()!!
            for (i in children.indices) {
                val success = deleteDir(File(dir, children[i]))
                if (!success) {
                    return false
                }
            }
            dir.delete()
        } else if (dir != null && dir.isFile) {
            dir.delete()
        } else {
            false
        }
    }

    /**
     * Shows a centred custom toast whose layout depends on type, so every chosen layout must
     * contain a TextView with id toast_msg. SuppressLint covers inflating with a null parent,
     * since a toast view has no parent to attach to.
     */
    @SuppressLint("InflateParams")
    fun toastStatus(msg: String, toastLength: Int, type: ToastType) {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val toast = Toast(mContext)

        // Depending on the type, we set the correct layout
        val layoutId = when (type) {
            ToastType.INFO -> R.layout.toast_info
            ToastType.WARNING -> R.layout.toast_warning
            ToastType.FAILURE  -> R.layout.toast_failure
            ToastType.SUCCESS -> R.layout.toast_success
            ToastType.NO_INTERNET -> R.layout.toast_no_internet
        }

        val layout: View = inflater.inflate(layoutId, null)
        val toastLabel = layout.findViewById<TextView>(R.id.toast_msg)

        // Apply the message
        toastLabel.text = msg
        toast.view = layout
        toast.setGravity(Gravity.CENTER, 0, 0)
        // toastLength becomes the toast duration, so it takes Toast.LENGTH_SHORT or
        // Toast.LENGTH_LONG.
        toast.duration = toastLength

        // Show the toast
        mContext.runOnUiThread {
            // Only show is posted to the main thread; the inflation and setup above run on
            // whichever thread called this method.
            toast.show()
        }
    }

    /**
     * Formats a whole amount with the device locale's currency layout and the given currency's
     * symbol; Currency.getInstance throws IllegalArgumentException for a code that isn't a valid
     * ISO 4217 code. Because price is an Int and the minimum fraction digits are 0, no decimals
     * are printed.
     */
    fun displayPrice(price: Int, currencyCode: String): String {
        val format = NumberFormat.getCurrencyInstance(Locale.getDefault())
        format.currency = Currency.getInstance(currencyCode)
        format.minimumFractionDigits = 0
        return format.format(price)
    }

    /**
     * Deletes the app's cache directory, including the directory itself. Errors are printed and
     * swallowed, and a partial failure goes unreported because deleteDir's result is ignored.
     */
    fun deleteCache(context: Context) {
        try {
            val dir = context.cacheDir
            deleteDir(dir)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getOffersCategoryName(categoryId: Int): String {
        // Reads the name straight from the string array resource, so an id outside its range
        // throws ArrayIndexOutOfBoundsException.
        return mContext.resources.getStringArray(R.array.array_offer_categories_entries)[categoryId]
    }

    /**
     * Removes an Offer from the stored favourites using the same load, filter and save steps as
     * addFavoriteOffer.
     */
    fun removeFavoriteOffer(offer: Offer) {
        val tinyDB = TinyDB(mContext.applicationContext)

        val favoriteOffers = tinyDB.getListObject(FAVORITE_OFFERS, Offer::class.java)
        val temp = arrayListOf<Any>()

        for (i in favoriteOffers.indices) {
            if (favoriteOffers[i] is Offer) {
                temp.add(favoriteOffers[i])
            }
        }
        // remove deletes only the first element equal to offer; when the offer isn't stored, the
        // list only goes through the filtering and reordering.
        temp.remove(offer)

        val hashSet = HashSet(temp)
        temp.clear()
        temp.addAll(hashSet)
        tinyDB.putListObject(FAVORITE_OFFERS, ArrayList(temp))
    }

    /**
     * OfferUser version of the removal, working on FAVORITE_OFFERS_USERS with the same steps.
     */
    fun removeFavoriteOffer(offer: OfferUser) {
        val tinyDB = TinyDB(mContext.applicationContext)

        val favoriteOffers = tinyDB.getListObject(FAVORITE_OFFERS_USERS, OfferUser::class.java)
        val temp = arrayListOf<Any>()

        for (i in favoriteOffers.indices) {
            if (favoriteOffers[i] is OfferUser) {
                temp.add(favoriteOffers[i])
            }
        }
        temp.remove(offer)

        val hashSet = HashSet(temp)
        temp.clear()
        temp.addAll(hashSet)
        tinyDB.putListObject(FAVORITE_OFFERS_USERS, ArrayList(temp))
    }
}
