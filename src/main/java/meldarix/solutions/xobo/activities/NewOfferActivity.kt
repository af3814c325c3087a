/*
 * Collects a new offer's fields, checks them, then uploads the chosen photos and writes the offer.
 * Spinner callbacks keep categoryIndex, pricingType, department and city current, the picker
 * result fills selectedImages, and the location checkbox fills location, asking for permission
 * first when needed. Posting passes validateForm and a network check, then saveOffer uploads
 * compressed photos one at a time and hands the finished Offer to writeOffer, which closes the
 * screen once the writes succeed.
 */
package meldarix.solutions.xobo.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.features.ReturnMode
import com.esafirm.imagepicker.model.Image
import com.google.android.gms.location.LocationServices
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.gson.Gson
import id.zelory.compressor.Compressor
import java.io.File
import java.io.InputStreamReader
import java.util.Date
import java.util.UUID
import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.adapters.ImagePagerAdapter
import meldarix.solutions.xobo.models.Departement
import meldarix.solutions.xobo.models.Offer
import meldarix.solutions.xobo.models.OfferUser
import meldarix.solutions.xobo.utils.Constants
import meldarix.solutions.xobo.utils.FileUtils
import meldarix.solutions.xobo.utils.HelperTools
import meldarix.solutions.xobo.utils.NetworkUtils
import meldarix.solutions.xobo.utils.Repository
import meldarix.solutions.xobo.utils.ToastType

/**
 * Posting an offer: up to 8 photos, title, category, description, price type (a price only for the first
 * type), department and city, and an optional location, laid out and checked as EditOfferActivity does.
 * The offer goes to /offers/<key>, /v1/data/offers/users-offers/<uid>/<key> and, as an OfferUser,
 * /v1/data/offers/offers-users/<key>.
 */
class NewOfferActivity : AppCompatActivity() {

    /**
     * Replaced, never added to, by onActivityResult; validateForm needs it non-empty, and
     * saveOffer uploads it in this order.
     */
    private var selectedImages: List<Image> = ArrayList()
    private var departments = ArrayList<Departement>()
    /**
     * 12 is the starting spinner position and validateForm rejects it, so the user has to choose
     * another category.
     */
    private var categoryIndex = 12
    /**
     * Starts at 4; only 0 shows the price field, requires a price and stores a parsed price, and
     * every other type stores 0.
     */
    private var pricingType = 4
    private var department = ""
    private var city = ""
    /**
     * Null unless the checkbox fetched a last known location; saveOffer then writes empty latitude
     * and longitude strings.
     */
    private var location: Location? = null
    private var progressDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_offer)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close)
        // This must be loaded before setupSpinners, which builds the department spinner from
        // lib_dep and each city list from communes.
        departments = ArrayList(Gson().fromJson(InputStreamReader(assets.open("locations/location_bj.json")), Array<Departement>::class.java).toList())
        // It cannot be cancelled, so it stays up through saveOffer until writeOffer dismisses it
        // on success or on failure of the first write.
        progressDialog = AlertDialog.Builder(this).setTitle(R.string.new_offer_dialog_title)
            .setMessage(R.string.new_offer_dialog_message).setCancelable(false).create()
        setupSpinners()
        updatePhotoCount()
        findViewById<ImageButton>(R.id.activity_new_offer_button_photos).setOnClickListener {
            ImagePicker.create(this).returnMode(ReturnMode.NONE).folderMode(true).multi().includeVideo(false).limit(8).start()
        }
        // Only checking fetches; unchecking keeps any location already stored.
        findViewById<CheckBox>(R.id.post_offer_checkbox_localisation).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) fetchLocation()
        }
        // A form that fails validation shows its message and makes no network check; saving starts
        // only when both checks pass.
        findViewById<View>(R.id.post_offer_button).setOnClickListener {
            if (validateForm()) {
                if (NetworkUtils.isNetworkAvailable(applicationContext)) saveOffer()
                else HelperTools(this).toastStatus(getString(R.string.no_internet), Toast.LENGTH_LONG, ToastType.NO_INTERNET)
            }
        }
    }

    private fun setupSpinners() {
        spinner(R.id.activity_new_offer_spinner_categories, resources.getStringArray(R.array.array_offer_categories), categoryIndex) { categoryIndex = it }
        spinner(R.id.activity_new_offer_spinner_price_type, resources.getStringArray(R.array.array_new_offer_price), pricingType) {
            pricingType = it
            // Only the first price type takes a typed price.
            findViewById<View>(R.id.activity_new_offer_price).visibility = if (it == 0) View.VISIBLE else View.INVISIBLE
        }
        // Each department selection rebuilds the city spinner from that department's communes,
        // starting at index 0. The !! throws for a department whose communes is null.
        spinner(R.id.activity_new_offer_spinner_departments, departments.map { it.lib_dep }.toTypedArray(), 0) { index ->
            department = departments[index].lib_dep
            val cities = departments[index].communes!!.map { it.lib_com }.toTypedArray()
            spinner(R.id.activity_new_offer_spinner_cities, cities, 0) { city = cities[it] }
        }
    }

    /**
     * Builds an adapter over items, preselects selection when it is a valid index, and reports
     * each chosen position to onSelected. A Spinner also reports its initial selection once laid
     * out, which gives department and city their first values.
     */
    private fun spinner(id: Int, items: Array<String>, selection: Int, onSelected: (Int) -> Unit) {
        val adapter = ArrayAdapter(this, R.layout.spinner_item, items)
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        findViewById<Spinner>(id).apply {
            this.adapter = adapter
            if (selection < items.size) setSelection(selection)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, rowId: Long) = onSelected(position)
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
    }

    private fun text(id: Int) = findViewById<EditText>(id).text.toString()

    /** As EditOfferActivity checks, in order, with only the first failure shown. */
    private fun validateForm(): Boolean {
        // Thresholds are at least 5 characters for the title and 10 for the description. A
        // 4-character title reports the title message even when every other field is missing too.
        val message = when {
            text(R.id.activity_new_offer_title).length < 5 -> R.string.new_offer_title_empty
            categoryIndex == 12 -> R.string.new_offer_category_empty
            text(R.id.activity_new_offer_description).length < 10 -> R.string.new_offer_description_empty
            // Only emptiness is checked here; saveOffer turns this text into the price with toInt.
            pricingType == 0 && text(R.id.activity_new_offer_price).isEmpty() -> R.string.new_offer_price_empty
            selectedImages.isEmpty() -> R.string.new_offer_image_empty
            else -> return true
        }
        HelperTools(this).toastStatus(getString(message), Toast.LENGTH_SHORT, ToastType.FAILURE)
        return false
    }

    private fun fetchLocation() {
        // Without the permission, this asks for it and returns; onRequestPermissionsResult calls
        // back here once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), Constants.REQUEST_CODE_FINE_LOCATION_PERMISSION)
            return
        }
        // lastLocation can complete with null, which clears location and shows no toast.
        LocationServices.getFusedLocationProviderClient(this).lastLocation.addOnSuccessListener {
            location = it
            if (it != null) HelperTools(this).toastStatus(getString(R.string.new_offer_location_added), Toast.LENGTH_SHORT, ToastType.INFO)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A cancelled request has empty grantResults and falls through to the denial toast.
        if (requestCode == 8790 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) fetchLocation()
        else if (requestCode == 8790) HelperTools(this).toastStatus(getString(R.string.new_offer_location_denied), Toast.LENGTH_SHORT, ToastType.WARNING)
    }

    private fun saveOffer() {
        progressDialog?.show()
        // push() makes a new unique key locally, and that key serves as the offer id, the Storage
        // folder for its photos and the child name in the other two nodes.
        val ref = FirebaseDatabase.getInstance().getReference("/offers/").push()
        val uid = FirebaseAuth.getInstance().uid ?: ""
        val now = HelperTools.simpleDateFormat.format(Date())
        // The category is stored as the spinner index in text form, and with no location both
        // coordinates are empty strings.
        val offer = Offer(offerId = ref.key!!, userId = uid, category = categoryIndex.toString(), title = text(R.id.activity_new_offer_title),
            description = text(R.id.activity_new_offer_description), latitude = location?.latitude?.toString() ?: "",
            longitude = location?.longitude?.toString() ?: "", price = if (pricingType == 0) text(R.id.activity_new_offer_price).toInt() else 0,
            pricingType = pricingType, dateCreated = now, dateUpdated = now, department = department, city = city)
        // Photos upload one after another; the offer is written once the last download URL is known.
        val urls = ArrayList<String>()
        // Each step compresses one photo, uploads it, fetches its download URL and then calls the
        // next index, so urls keeps the selection order. With 3 photos the calls run upload(0),
        // upload(1) and upload(2), and upload(3) writes the offer.
        fun upload(index: Int) {
            if (index == selectedImages.size) {
                offer.imageUrls = urls
                return writeOffer(ref, offer)
            }
            // Each photo is compressed to at most 640 pixels wide at quality 80 before upload.
            val file = Compressor(this).setMaxWidth(640).setQuality(80)
                .compressToFile(FileUtils.getFile(this, Uri.fromFile(File(selectedImages[index].path))))
            // A random UUID names each file, so the photos of one offer do not share a Storage
            // path.
            val storage = FirebaseStorage.getInstance().getReference("/images/offers/public/${offer.offerId}/${UUID.randomUUID()}")
            storage.putFile(Uri.fromFile(file)).addOnSuccessListener {
                storage.downloadUrl.addOnSuccessListener { uri ->
                    urls.add(uri.toString())
                    upload(index + 1)
                }
            }
        }
        upload(0)
    }

    private fun writeOffer(ref: DatabaseReference, offer: Offer) {
        val database = FirebaseDatabase.getInstance()
        // The two copies under /v1/data are written only after /offers/<key> succeeds, and the
        // failure listener covers this first write alone.
        ref.setValue(offer).addOnSuccessListener {
            database.getReference("/v1/data/offers/users-offers/").child(offer.userId).child(offer.offerId).setValue(offer)
            // The poster comes from Repository's currentUser, not from the offer.
            val offerUser = OfferUser(offer, Repository.getInstance().currentUser, offer.dateCreated, offer.dateUpdated,
                offer.dateExpired, offer.userId, offer.offerId)
            // The screen closes only when the offers-users write succeeds; the users-offers write
            // is not waited for.
            database.getReference("/v1/data/offers/offers-users/").child(offer.offerId).setValue(offerUser).addOnSuccessListener {
                progressDialog?.dismiss()
                HelperTools(this).toastStatus(getString(R.string.new_offer_success_msg), Toast.LENGTH_SHORT, ToastType.SUCCESS)
                setResult(RESULT_OK)
                finish()
            }
        }.addOnFailureListener {
            progressDialog?.dismiss()
            HelperTools(this).toastStatus(getString(R.string.new_offer_failure_msg, it.localizedMessage), Toast.LENGTH_SHORT, ToastType.FAILURE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            // A new pick replaces the previous photos, and the pager is rebuilt on a copy of the
            // capped list.
            selectedImages = ImagePicker.getImages(data).take(8)
            findViewById<ViewPager>(R.id.activity_new_offer_viewpager).adapter = ImagePagerAdapter(this, ArrayList(selectedImages))
            updatePhotoCount()
        }
    }

    private fun updatePhotoCount() {
        // A count of 0 shows the empty text; otherwise the count goes in with the word, so 1 gives
        // (1, "photo") and 3 gives (3, "photos").
        findViewById<TextView>(R.id.activity_new_offer_button_photos_count).text = when (selectedImages.size) {
            0 -> getString(R.string.activity_default_post_photos_count_empty)
            1 -> getString(R.string.activity_default_post_photos_count, 1, "photo")
            else -> getString(R.string.activity_default_post_photos_count, selectedImages.size, "photos")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }
}
