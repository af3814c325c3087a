/*
 * Collects a new request from a form and writes it to Firebase. The form holds a title, category,
 * description, department and city, optional photos, an optional device location and, for category
 * 10, an attached document. onCreate reads departments from a bundled JSON asset, wires the
 * spinners and text watchers, and builds the progress dialog ahead of time. On submit,
 * validateForm gates submitRequest, which fills the shared request object. It then uploads each
 * compressed image and gathers the download URLs in a map; once the map holds one URL per image,
 * the optional document upload and then saveRequestToDatabase run in turn.
 */
package meldarix.solutions.xobo.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.viewpager.widget.ViewPager

import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.features.ReturnMode
import com.esafirm.imagepicker.model.Image
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.google.gson.Gson

import id.zelory.compressor.Compressor

import timber.log.Timber

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.adapters.ImagePagerAdapter
import meldarix.solutions.xobo.models.Departement
import meldarix.solutions.xobo.models.Request
import meldarix.solutions.xobo.models.RequestUser
import meldarix.solutions.xobo.utils.FileUtils
import meldarix.solutions.xobo.utils.HelperTools
import meldarix.solutions.xobo.utils.NetworkUtils
import meldarix.solutions.xobo.utils.Repository
import meldarix.solutions.xobo.utils.ToastType
import meldarix.solutions.xobo.views.DelayedTextWatcher
import ir.sohreco.androidfilechooser.FileChooser

/**
 * Activity whose fields are the form's shared state. The nested upload listeners read images,
 * categoryIndex, cvFile, cvAttached and request straight from the activity, so these fields must
 * keep their values until the last upload callback has run.
 */
@Suppress("DEPRECATION")
class NewRequestActivity : BaseActivity(), FileChooser.ChooserListener {
    private var containerLayout: LinearLayout? = null

    private var toolbar: Toolbar? = null

    private var decritionView: AppCompatEditText? = null

    /**
     * Memo of findViewById results keyed by view id. A null result is stored too, but the null
     * check in findCachedView treats it as a miss and looks the view up again.
     */
    private var viewCache = HashMap<Int, View?>()

    /**
     * Returns the cached view for the id, looking it up and storing it on first use. Callers cast
     * the result to a non-null view type, so an id absent from the layout makes that cast throw.
     */
    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            viewCache[id] = view
        }
        return view
    }
    /**
     * The single Request that submitRequest fills. ImageUrlListener reads it back through the
     * activity, so a second submit reuses and overwrites this same object.
     */
    val request = Request()
    /**
     * Picked images. onCreate sets an empty list, and each picker result replaces it. Its size is
     * the count ImageUrlListener waits for before saving.
     */
    private var images: MutableList<Image>? = null
    private var viewPager: ViewPager? = null
    private var imageAdapter: ImagePagerAdapter? = null
    /**
     * Spinner position of the chosen category. It starts at 13, the position setupSpinners first
     * selects, and validateForm refuses 13, so the user must pick another entry. Position 10 shows
     * the document section and enables the document upload.
     */
    private var categoryIndex = 13
    private var documentLayout: LinearLayout? = null
    private var locationClient: FusedLocationProviderClient? = null
    /**
     * Last known device location. fetchLastLocation or the permission callback sets it
     * asynchronously, and unticking the checkbox clears it. It is copied into the request only if
     * it is non-null at submit.
     */
    private var location: Location? = null
    private var departments = ArrayList<Departement>()
    /**
     * Stays -1 until the departments spinner reports a selection; loadCities does nothing for -1.
     * department and city hold the selected names that submitRequest copies into the request.
     */
    var selectedDepartmentIndex = -1
    var department = ""
    var city = ""

    /**
     * fileUri and cvFile describe the document returned by ChooseFileActivity. cvAttached is true
     * only when that file passed the size limit in onActivityResult. The document is uploaded only
     * when cvAttached is true and the category is 10.
     */
    private var fileUri: Uri? = null
    private var cvFile: File? = null
    private var cvAttached: Boolean = false
    /**
     * Per-image scratch files for submitRequest; each loop iteration overwrites them before its
     * upload starts.
     */
    private var convertedImage: File? = null
    private var compressedImage: File? = null

    /**
     * Checks the fields in a fixed order, toasts only the first failure and returns false; it
     * returns true only when every check passes. The title must be 5 to max_length_title
     * characters, the category must not be 13, and the description must be 10 to
     * max_length_description characters. Example: a 3-character title fails the first check, even
     * if the category is still 13.
     */
    private fun validateForm() : Boolean {
        // The !! after text?.length throws if the edit text has no Editable.
        if ((findCachedView(R.id.new_request_title) as AppCompatEditText).text?.length!! < 5) {
            HelperTools(this@NewRequestActivity).toastStatus(resources.getString(R.string.new_request_title_empty),
                    Toast.LENGTH_SHORT, ToastType.FAILURE)
        } else if ((findCachedView(R.id.new_request_title) as AppCompatEditText).text?.length!!
                > resources.getInteger(R.integer.max_length_title)) {
            HelperTools(this@NewRequestActivity).toastStatus(resources.getString(R.string.max_char_length_title),
                    Toast.LENGTH_SHORT, ToastType.FAILURE)
        } else if (categoryIndex == 13) {
            HelperTools(this@NewRequestActivity).toastStatus(resources.getString(R.string.new_request_category_empty),
                    Toast.LENGTH_SHORT, ToastType.FAILURE)
        } else if ((findCachedView(R.id.new_request_description) as AppCompatEditText).text?.toString()?.isEmpty()!! ||
                (findCachedView(R.id.new_request_description) as AppCompatEditText).text?.length!! < 10) {
            HelperTools(this@NewRequestActivity).toastStatus(resources.getString(R.string.new_request_description_empty),
                    Toast.LENGTH_SHORT, ToastType.FAILURE)
        } else if (decritionView?.text?.length!! > resources.getInteger(R.integer.max_length_description)) {
            HelperTools(this@NewRequestActivity).toastStatus(resources.getString(R.string.max_char_length_description),
                    Toast.LENGTH_SHORT, ToastType.FAILURE)
        } else {
            return true
        }
        return false
    }

    /**
     * Makes a File from the URI's path component alone, without resolving content URIs. A URI with
     * no path gives File("").
     */
    private fun uriToFile(uri: Uri): File {
        return File(uri.path ?: "")
    }

    /**
     * Opens the multi-select picker: up to 4 images, camera allowed, no video. The chosen images
     * come back in onActivityResult through ImagePicker.shouldHandle.
     */
    private fun openImagePicker() {
        ImagePicker.create(this)
            .returnMode(ReturnMode.NONE)
            .folderMode(true)
            .toolbarFolderTitle(resources.getString(R.string.new_offer_img_picker_folder))
            .toolbarImageTitle(resources.getString(R.string.new_offer_img_picker_toolbar_title))
            .toolbarArrowColor(Color.BLACK)
            .multi()
            .includeVideo(false)
            .limit(4)
            .showCamera(true)
            .imageDirectory(resources.getString(R.string.new_offer_img_picker_img_directory))
            .enableLog(true)
            .start()
    }

    /**
     * Posting to the main looper defers the fade until the current main-thread work, here
     * onCreate, has finished. The container then fades in over 100 ms and is made visible.
     */
    private fun fadeInContainer() {
        Handler(Looper.getMainLooper()).post {
            val fadeInAnim = AnimationUtils.loadAnimation(
                    this@NewRequestActivity,
                    android.R.anim.fade_in
            )
            fadeInAnim.duration = 100
            containerLayout?.startAnimation(fadeInAnim)
            containerLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * Handles two separate results. A picker result replaces images and refreshes the count and
     * the pager. Request code 4000, started by openFileChooser, reads the "path" extra, but only
     * for RESULT_OK; any other result code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            images = ImagePicker.getImages(data)
            updatePhotoCount(images)
        }
        if (requestCode == 4000) {
            when (resultCode) {
                RESULT_OK -> {
                    if (data != null && data.extras != null) {
                        if (data.extras?.get("path") != null) {
                            // The chooser hands back the chosen file's path as a string extra
                            // named "path".
                            fileUri = Uri.parse(data.extras?.get("path") as String)!!
                            if (fileUri != null) {
                                cvFile = uriToFile(fileUri!!)
                                // Converts bytes to MB by dividing by 1024 twice. Example:
                                // 2,000,000 bytes is about 1.91 and is rejected, while 1,500,000
                                // bytes is about 1.43 and is accepted. When the file is rejected,
                                // cvFile stays set, but cvAttached = false keeps it from being
                                // uploaded.
                                if (cvFile!!.length() / 1024.0 / 1024.0 > 1.5) {
                                    cvAttached = false
                                    HelperTools(this@NewRequestActivity).toastStatus(
                                            getString(R.string.max_file_size), Toast.LENGTH_SHORT,
                                            ToastType.FAILURE
                                    )
                                } else {
                                    cvAttached = true
                                    (findCachedView(R.id.new_request_button_load_cv) as Button).text = cvFile!!.name
                                    HelperTools(this@NewRequestActivity).toastStatus(
                                            getString(R.string.file_attached), Toast.LENGTH_SHORT,
                                            ToastType.INFO
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Left empty: the document path arrives through onActivityResult with request code 4000
     * instead.
     */
    override fun onSelect(s: String?) { }

    /**
     * Finishes with a slide-down exit transition. saveRequestToDatabase also calls it to close the
     * screen after a successful save.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
    }

    /**
     * The order matters. locationClient must exist before any location fetch, and images must be
     * non-null before submit reads it. loadDepartments must run before setupSpinners, which builds
     * the department names from departments. setupViews finds containerLayout and builds the
     * dialog before fadeInContainer and any submit use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_request)
        locationClient = LocationServices.getFusedLocationProviderClient(this)
        setupToolbar()
        images = ArrayList()
        loadDepartments()
        setupViews()
        setupSpinners()
        setPlaceholderBackground()
        fadeInContainer()
    }

    /**
     * The toolbar's up arrow is treated the same as the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds the progress dialog without showing it and stores it in alertDialog, which
     * submitRequest shows and the save and failure paths dismiss. mutate() gives this progress bar
     * its own drawable state, so the tint does not carry over to other users of that drawable. The
     * transparent window background leaves the inflated layout to draw its own frame.
     */
    override fun showLoadingDialog() {
        val viewGroup: ViewGroup = findViewById(android.R.id.content)
        val dialogView: View = LayoutInflater.from(this).inflate(
                R.layout.dialog_posting_progress,
                viewGroup, false
        )
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        val titleTextView: TextView = dialogView.findViewById(R.id.dialog_progress_title)
        val messageTextView: TextView = dialogView.findViewById(R.id.dialog_progress_message)
        val progressBar: ProgressBar = dialogView.findViewById(R.id.dialog_progress_progressbar)
        val imageView: ImageView = dialogView.findViewById(R.id.dialog_progress_imageview)
        titleTextView.text = getString(R.string.new_request_dialog_title)
        messageTextView.text = getString(R.string.new_request_dialog_message)
        imageView.setImageResource(R.drawable.fab_icon_new_request)
        val progressDrawable: Drawable =
                progressBar.indeterminateDrawable.mutate()
        progressDrawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ContextCompat.getColor(applicationContext, R.color.colorPrimary),
                BlendModeCompat.SRC_IN
        )
        progressBar.indeterminateDrawable = progressDrawable
        alertDialog = builder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Fills the request and takes one of three paths. With images, it uploads each one and leaves
     * saving to ImageUrlListener. With no images but category 10 and an attached document, it
     * uploads the document and saves afterwards. Otherwise it saves at once. The dialog is shown
     * first and stays up until a save finishes or a callback reports an error.
     */
    private fun submitRequest() {
        runOnUiThread {
            alertDialog.show()
        }
        // push() makes a new child of /requests/ with a generated unique key but writes nothing
        // yet. The key serves as the request id and as the storage folder name for this request's
        // files.
        val dbRef: DatabaseReference = FirebaseDatabase.getInstance().getReference("/requests/").push()
        val key = dbRef.key

        // Device local time with no zone offset, in the pattern yyyy-MM-ddTHH:mm:ss; the same
        // value goes into both dateCreated and dateUpdated.
        @SuppressLint("SimpleDateFormat")
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
        val currentDateAndTime = dateFormat.format(Date())
        request.requestId = key!!
        // Throws if no user is signed in, before any upload starts.
        request.userId = FirebaseAuth.getInstance().currentUser?.uid!!
        request.category = categoryIndex.toString()
        request.title = (findCachedView(R.id.new_request_title) as AppCompatEditText).text?.toString()!!
        request.description = (findCachedView(R.id.new_request_description) as AppCompatEditText).text?.toString()!!
        request.department = department
        request.city = city
        // Coordinates are copied only when a location is held. Otherwise the fields keep their
        // earlier values, which unticking the location box sets to "".
        if (location!= null) {
            request.latitude = location?.latitude.toString()
            request.longitude = location?.longitude.toString()
        }
        request.dateCreated = currentDateAndTime
        request.dateUpdated = currentDateAndTime
        // Download URLs keyed by image index as a string. All upload listeners of this submit
        // share this map.
        val urls = HashMap<String, String>()
        if (images?.isNotEmpty()!!) {
            for (i in images?.indices!!) {
                // Images without a path are skipped and start no upload.
                if (images?.get(i)?.path != null) {
                    // Each image gets a random UUID name inside the request key's folder, so names
                    // within one request do not collide.
                    val uuid: String = UUID.randomUUID().toString()
                    val storageReference: StorageReference = FirebaseStorage.getInstance()
                            .getReference("/images/requests/public/" + key + "/" + uuid)
                    val oldImage = File(images!![i].path)
                    // compressedImage is produced only when FileUtils.getFile returns a file.
                    // Compression limits the width to 640 and uses quality 80.
                    convertedImage = FileUtils.getFile(this, Uri.fromFile(oldImage))
                    if (convertedImage != null) {
                        compressedImage = Compressor(this)
                                .setMaxWidth(640)
                                .setQuality(80)
                                .compressToFile(convertedImage)
                    }
                    val fileUri = Uri.fromFile(compressedImage)
                    // Uploads start at once and run concurrently; the loop does not wait for any
                    // of them, and each success continues in ImageUploadListener.
                    storageReference.putFile(fileUri)
                            .addOnSuccessListener(
                                    ImageUploadListener(
                                            this,
                                            storageReference,
                                            urls,
                                            i,
                                            dbRef,
                                            key
                                    )
                            ).addOnFailureListener { onUploadFailed(it) }
                }
            }
        } else if (categoryIndex == 10 && cvFile != null && cvAttached) {
            // This branch runs only when no images were picked. With images, ImageUrlListener
            // makes the same category and attachment check after the last URL arrives.
            uploadDocument(dbRef, request, urls, key)
        } else {
            saveRequestToDatabase(dbRef, request, urls)
        }
    }

    /**
     * Makes three writes in sequence. First the request goes to its pushed /requests/ key, then to
     * /v1/data/requests/users-requests/<uid>/<requestId>, then a RequestUser goes to
     * /v1/data/requests/requests-users/<requestId>. Each step starts only after the one before
     * succeeds. A failure dismisses the dialog, toasts and logs, and leaves the earlier writes in
     * place. Only full success closes the screen.
     */
    private fun saveRequestToDatabase(
            dbRef: DatabaseReference,
            request: Request,
            urls: HashMap<String, String>
    ) {
        // HashMap does not guarantee iteration order, so the imageUrls list need not follow the
        // order in which images were picked.
        if (urls.size > 0) {
            request.imageUrls = ArrayList(urls.values)
        }
        dbRef.setValue(request)
                .addOnSuccessListener {
                    // The per-user copy is written only after the main /requests/ write has
                    // succeeded.
                    FirebaseDatabase.getInstance()
                            .getReference("/v1/data/requests/users-requests/")
                            .child(FirebaseAuth.getInstance().currentUser?.uid!!)
                            .child(request.requestId)
                            .setValue(request) { dbError, _ ->
                                if (dbError != null) {
                                    // On this error, the /requests/ write has already succeeded.
                                    runOnUiThread { alertDialog.dismiss() }
                                    HelperTools(this@NewRequestActivity).toastStatus(
                                            resources.getString(
                                                    R.string.new_offer_failure_msg,
                                                    dbError.getMessage()
                                            ), Toast.LENGTH_SHORT,
                                            ToastType.FAILURE
                                    )
                                    Timber.e(
                                            "Failed to save offer to Firebase Database: "
                                                    + dbError.getDetails()
                                    )
                                } else {
                                    // Link the request to the current user
                                    val user = RequestUser()
                                    user.request = request
                                    user.user = Repository.getInstance().getCurrentUser()
                                    user.dateCreated = request.dateCreated
                                    user.dateUpdated = request.dateUpdated
                                    user.dateExpired = request.dateExpired
                                    user.requestId = request.requestId
                                    user.userId = Repository.getInstance().getCurrentUser()?.userId!!

                                    FirebaseDatabase.getInstance()
                                            .getReference("/v1/data/requests/requests-users/")
                                            .child(request.requestId)
                                            .setValue(user) { updateError, _ ->
                                                if (updateError != null) {
                                                    runOnUiThread { alertDialog.dismiss() }
                                                    HelperTools(this@NewRequestActivity).toastStatus(
                                                            resources.getString(R.string.new_offer_failure_msg,
                                                                    updateError.getMessage()), Toast.LENGTH_SHORT,
                                                            ToastType.FAILURE)
                                                    Timber.e("Failed to save offer to Firebase Database: " + updateError.getDetails())
                                                } else {
                                                    runOnUiThread { alertDialog.dismiss() }
                                                    HelperTools(this@NewRequestActivity).toastStatus(
                                                            resources.getString(R.string.new_request_success_msg),
                                                            Toast.LENGTH_SHORT,
                                                            ToastType.SUCCESS)
                                                    Timber.i("Successfully saved offer to Firebase Database")
                                                    // Reached only after all three writes succeed;
                                                    // onBackPressed finishes the activity with the
                                                    // slide-down transition.
                                                    this@NewRequestActivity.onBackPressed()
                                                }
                                            }
                                }
                            }
                }.addOnFailureListener { exception: Exception ->
                    runOnUiThread { alertDialog.dismiss() }
                    HelperTools(this@NewRequestActivity).toastStatus(
                            String.format(resources.getString(
                                    R.string.new_offer_failure_msg,
                                    exception.localizedMessage)),
                            Toast.LENGTH_SHORT,
                            ToastType.FAILURE)
                    Timber.e("Failed to save offer to Firebase Database: " + exception.localizedMessage)
                }
    }

    /**
     * A null list hides the count label. Otherwise it clears the pager's background to transparent
     * and rebuilds the pager adapter. The label text depends on the size: 0 uses the empty-count
     * string, and 1 formats the count string with 1 and "photo". Larger sizes pass the size with
     * "photos"; for example, 3 images gives format(count string, 3, "photos").
     */
    private fun updatePhotoCount(images: MutableList<Image>?) {
        if (images != null) {
            (findCachedView(R.id.new_request_button_photos_count) as TextView).visibility = View.VISIBLE
            viewPager?.setBackgroundColor(
                    ContextCompat.getColor(applicationContext, R.color.colorTransparent)
            )
            (findCachedView(R.id.new_request_button_photos_count) as TextView).text =
                    when (images.size) {
                        0 -> {
                            String.format(
                                    applicationContext.getString(R.string.activity_default_post_photos_count_empty)
                            )
                        }
                        1 -> {
                            String.format(
                                    applicationContext.getString(R.string.activity_default_post_photos_count),
                                    1, "photo"
                            )
                        }
                        else -> {
                            String.format(
                                    applicationContext.getString(R.string.activity_default_post_photos_count),
                                    images.size, "photos"
                            )
                        }
                    }
            setImageAdapter(images)
        } else {
            (findCachedView(R.id.new_request_button_photos_count) as TextView).visibility = View.INVISIBLE
        }
    }

    /**
     * Chooses the placeholder by device language: "fr" gets the French drawable, and every other
     * language gets the default.
     */
    private fun setPlaceholderBackground(){
        if(Locale.getDefault().language == "fr")
            (findCachedView(R.id.new_request_pager) as ViewPager).setBackgroundResource(R.drawable.offer_placeholder_fr)
        else
            (findCachedView(R.id.new_request_pager) as ViewPager).setBackgroundResource(R.drawable.offer_placeholder)
    }
    /**
     * Builds a new adapter on each call, replacing the previous one, so the pager always shows the
     * latest picker result.
     */
    private fun setImageAdapter(images: List<Image>) {
        imageAdapter = ImagePagerAdapter(this, images)
        viewPager?.adapter = imageAdapter
    }

    /**
     * The category entries come from a string-array resource. The department entries come from
     * departments, so a failed asset load leaves that spinner empty. All three spinner backgrounds
     * are tinted with colorPrimary.
     */
    private fun setupSpinners() {
        val categoriesAdapter = ArrayAdapter.createFromResource(this,
            R.array.array_offer_categories_requests, R.layout.spinner_item)
        categoriesAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        // Names keep the JSON order, so a spinner position equals the index into departments,
        // which loadCities relies on.
        val departmentNames: Array<String?> = Array(departments.size) { i -> departments[i].lib_dep }
        val departmentsAdapter: ArrayAdapter<*> = ArrayAdapter<Any?>(
                this,
                R.layout.spinner_item,
                departmentNames
        )

        departmentsAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        (findCachedView(R.id.new_request_spinner_categories) as Spinner).background.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(applicationContext, R.color.colorPrimary), BlendModeCompat.SRC_ATOP)
        (findCachedView(R.id.activity_new_offer_spinner_departments) as Spinner).background.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(applicationContext, R.color.colorPrimary), BlendModeCompat.SRC_ATOP)
        (findCachedView(R.id.activity_new_offer_spinner_cities) as Spinner).background.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(applicationContext, R.color.colorPrimary), BlendModeCompat.SRC_ATOP)

        (findCachedView(R.id.new_request_spinner_categories) as Spinner).adapter = categoriesAdapter
        (findCachedView(R.id.activity_new_offer_spinner_departments) as Spinner).adapter = departmentsAdapter
        (findCachedView(R.id.new_request_spinner_categories) as Spinner).setSelection(categoryIndex)
        (findCachedView(R.id.new_request_spinner_categories) as Spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Saves the position for validateForm and submitRequest, and shows the document
            // section only for position 10.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Category 10 takes an attached document
                if (position == 10){
                    documentLayout?.visibility = View.VISIBLE
                }
                else
                    documentLayout?.visibility = View.GONE
                categoryIndex = position
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        (findCachedView(R.id.activity_new_offer_spinner_departments) as Spinner?)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Stores the department's index and name, then rebuilds the city spinner for that
            // department.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, i: Int, l: Long) {
                selectedDepartmentIndex = i
                // Throws if the chosen department's lib_dep is null.
                department = departmentNames[i]!!
                loadCities(selectedDepartmentIndex)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
    }

    /**
     * For a valid index, lists that department's communes by lib_com in order, installs them in
     * the city spinner and sets a listener that copies the chosen name into city. The listener
     * reads this call's commune array, so each department change binds a fresh one. The !! on
     * communes throws if the list is null.
     */
    private fun loadCities(i: Int){
        if (i != -1)
        {
            val commune = arrayOfNulls<String>(departments[i].communes?.size!!)
            for (j in 0 until departments[i].communes?.size!!)
                commune[j] = departments[i].communes?.get(j)?.lib_com
            val communes: ArrayAdapter<*> = ArrayAdapter<Any?>(
                    this,
                    R.layout.spinner_item,
                    commune
            )
            (findCachedView(R.id.activity_new_offer_spinner_cities) as Spinner).adapter = communes
            (findCachedView(R.id.activity_new_offer_spinner_cities) as Spinner).background.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(applicationContext, R.color.colorPrimary), BlendModeCompat.SRC_ATOP)
            communes.setDropDownViewResource(R.layout.spinner_dropdown_item)
            (findCachedView(R.id.activity_new_offer_spinner_cities) as Spinner?)?.onItemSelectedListener = object :
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, j: Int, l: Long) {
                    city = commune[j]!!
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
        }
    }

    /**
     * Needs R.id.toolbar in the layout; supportActionBar is non-null once setSupportActionBar has
     * been given that toolbar.
     */
    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.toolbar_back_arrow)
    }

    /**
     * Wires the text watchers, the submit, location, document and image buttons, and builds the
     * progress dialog before any submit can use it.
     */
    private fun setupViews() {
        viewPager = findViewById(R.id.new_request_viewpager)
        documentLayout = findViewById(R.id.linearLayout_lllll)
        documentLayout?.visibility = View.GONE
        decritionView = findViewById(R.id.new_request_description)
        // After the delay passed to DelayedTextWatcher, it shows an inline error while the
        // description is over max_length_description. This only warns; validateForm enforces the
        // limit again at submit.
        decritionView?.addTextChangedListener(object : DelayedTextWatcher(
                resources.getInteger(R.integer.delay_edit_text_watcher)
        ) {
            override fun afterTextChangedDelayed(editable: Editable?) {
                if (editable.toString().length > resources.getInteger(R.integer.max_length_description)) {
                    decritionView?.error = getString(R.string.max_char_length_description)
                } else {
                    decritionView?.error = null
                }
            }
        })
        (findCachedView(R.id.new_request_title) as AppCompatEditText).addTextChangedListener(object : DelayedTextWatcher(
                resources.getInteger(R.integer.delay_edit_text_watcher)
        ) {
            override fun afterTextChangedDelayed(editable: Editable?) {
                if (editable.toString().length > resources.getInteger(R.integer.max_length_title)) {
                    (findCachedView(R.id.new_request_title) as AppCompatEditText).error =
                            getString(R.string.max_char_length_title)
                } else {
                    (findCachedView(R.id.new_request_title) as AppCompatEditText).error = null
                }
            }
        })
        findViewById<RelativeLayout>(R.id.root_layout)
        containerLayout = findViewById(R.id.new_request_ll_container)
        // Must run before any submit, since submitRequest and every failure path use alertDialog.
        showLoadingDialog()
        (findCachedView(R.id.new_request_submit_button) as Button).setOnClickListener{
            // The order is validation, then the network check, then submitRequest. A failed
            // validation has already shown its own toast.
            if (validateForm())
            {
                if (!NetworkUtils.isNetworkAvailable(applicationContext)) {
                    runOnUiThread {
                        HelperTools(applicationContext).toastStatus(getString(R.string.no_internet),
                                Toast.LENGTH_LONG, ToastType.NO_INTERNET
                        )
                    }
                } else {
                    submitRequest()
                }
            }
        }
        (findCachedView(R.id.new_request_checkbox_localisation) as CheckBox).typeface =
                ResourcesCompat.getFont(this, R.font.open_sans_bold)
        (findCachedView(R.id.new_request_checkbox_localisation) as CheckBox)
                .setOnCheckedChangeListener { _: CompoundButton?, checked: Boolean ->
                    if (checked) {
                        // Without location permission, this only requests it, and
                        // onRequestPermissionsResult then fetches the location.
                        fetchLastLocation()
                        // fetchLastLocation stores the location in a later callback, so this check
                        // sees only a location already held when the box is ticked.
                        if (location != null) {
                            HelperTools(this@NewRequestActivity).toastStatus(
                                    resources.getString(R.string.new_request_location_added), Toast.LENGTH_SHORT,
                                    ToastType.INFO)
                            Timber.d("Location.Lat = " + location?.latitude + ", Location.Lng = " + location?.longitude)
                        }
                    } else {
                        // Unticking clears both the held location and any coordinates already
                        // copied into the request.
                        location = null
                        request.latitude = ""
                        request.longitude = ""
                        HelperTools(this@NewRequestActivity).toastStatus(
                                resources.getString(R.string.new_request_location_removed), Toast.LENGTH_SHORT,
                                ToastType.INFO)
                        Timber.d("Location.Lat = NULL, Location.Lng = NULL")
                    }
                }
        (findCachedView(R.id.new_request_button_load_cv) as Button).setOnClickListener {
            // Without read-storage permission, it requests it with code 9800;
            // onRequestPermissionsResult opens the chooser once that is granted.
            if (ContextCompat.checkSelfPermission(this@NewRequestActivity,
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this@NewRequestActivity,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 9800)
            } else {
                openFileChooser()
            }
        }
        (findCachedView(R.id.new_request_button_pick_images) as ImageButton).setOnClickListener {
            openImagePicker()
        }
    }

    /**
     * Uses request code 4000, the code onActivityResult matches to read the chosen path.
     */
    private fun openFileChooser() {
        val intent = Intent(this, ChooseFileActivity::class.java)
        startActivityForResult(intent, 4000)
    }

    /**
     * Parses the locations/location_bj.json asset into an array of Departement with Gson. On an
     * IOException, departments stays the empty list it started as.
     */
    private fun loadDepartments() {
        try {
            val open: InputStream? = this.assets?.open("locations/location_bj.json")
            if (open != null) {
                val departs = Gson().fromJson(InputStreamReader(open), Array<Departement>::class.java)
                this.departments = ArrayList(departs.asList())
            }
        } catch (e : IOException) {
            Timber.e(e.printStackTrace().toString())
        }
    }
    /**
     * With permission, it asks the fused client for the last known location; the callback stores
     * it, possibly null, and toasts. Without permission, it requests the permission instead.
     */
    private fun fetchLastLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationClient?.lastLocation?.addOnSuccessListener { location ->
                this.location = location
                HelperTools(this@NewRequestActivity).toastStatus(
                        resources.getString(R.string.new_request_location_added), Toast.LENGTH_SHORT,
                        ToastType.INFO)
                Timber.d("Location.Lat = " + location?.latitude + ", Location.Lng = " + location?.longitude)
            }
        } else {
            requestLocationPermission()
        }
    }

    private fun requestLocationPermission() {
        // Uses LOCATION_PERMISSION_REQUEST_CODE, which onRequestPermissionsResult matches to fetch
        // the location once granted.
        ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE
        )
    }

    /**
     * For 9800, a grant opens the file chooser. For the location code, a grant fetches the last
     * location directly, without a fresh permission check, hence the lint suppression. A refusal
     * under either code does nothing. Any other request code shows the location-denied warning.
     */
    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            9800 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openFileChooser()
                }
            }
            LOCATION_PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationClient?.lastLocation?.addOnSuccessListener { location ->
                        this.location = location
                        Timber.d("Location.Lat = " + location?.latitude + ", Location.Lng = " + location?.longitude)
                        HelperTools(this@NewRequestActivity).toastStatus(
                                resources.getString(R.string.new_request_location_added), Toast.LENGTH_SHORT,
                                ToastType.INFO)
                    }
                }
            }
            else -> {
                HelperTools(this@NewRequestActivity).toastStatus(
                        resources.getString(R.string.new_request_location_denied), Toast.LENGTH_LONG,
                        ToastType.WARNING)
            }
        }
    }

    /**
     * Names the file document_<requestId>.<extension>; for example, requestId ABC and cv.pdf give
     * document_ABC.pdf under /requests/documents/public/<key>/. key is the same pushed key as
     * requestId. On success it fetches the download URL, then saves; any failure goes to
     * onUploadFailed.
     */
    private fun uploadDocument(dbRef: DatabaseReference, request: Request, urls: HashMap<String, String>, key: String?) {
        val fileName = "document_" + request.requestId + "." + cvFile?.extension
        val documentReference = FirebaseStorage.getInstance()
                .getReference("/requests/documents/public/" + key + "/" + fileName)
        documentReference.putFile(Uri.fromFile(cvFile))
                .addOnSuccessListener(
                        DocumentUploadListener(this, documentReference, request, dbRef, urls))
                .addOnFailureListener { onUploadFailed(it) }
    }

    // An upload that fails stops the save: the dialog closes and the error shows.
    fun onUploadFailed(e: Exception) {
        runOnUiThread { alertDialog.dismiss() }
        HelperTools(this).toastStatus(resources.getString(R.string.new_offer_failure_msg, e.localizedMessage), Toast.LENGTH_SHORT, ToastType.FAILURE)
    }

    /**
     * Carries everything the save needs across the async steps. onSuccess logs the upload metadata
     * and asks for the download URL.
     */
    class DocumentUploadListener(
            private val activity: NewRequestActivity,
            private val reference: StorageReference,
            private val request: Request,
            private val dbRef: DatabaseReference,
            private val urls: HashMap<String, String>
    ) : OnSuccessListener<UploadTask.TaskSnapshot> {
        override fun onSuccess(snapshot: UploadTask.TaskSnapshot) {
            Timber.i("File path: ${snapshot.metadata?.path}")
            Timber.i("File name: ${snapshot.metadata?.name}")
            reference.downloadUrl.addOnSuccessListener(DocumentUrlListener(this, snapshot)).addOnFailureListener { activity.onUploadFailed(it) }
        }
        /**
         * Writes the document URL and name into the request, then saves with the image URL map
         * passed through. The !! throws if the upload snapshot has no metadata.
         */
        class DocumentUrlListener(
                private val listener: DocumentUploadListener,
                private val taskSnapshot: UploadTask.TaskSnapshot
        ) : OnSuccessListener<Uri> {
            override fun onSuccess(uri: Uri) {
                listener.request.documentUrl = uri.toString()
                listener.request.documentName = taskSnapshot.metadata?.name!!
                listener.activity.saveRequestToDatabase(listener.dbRef, listener.request, listener.urls)
            }
        }
    }

    /**
     * One listener per image; index is the key its URL gets in the shared map, and key is the
     * request's pushed key, passed on to uploadDocument.
     */
    class ImageUploadListener(
            private val activity: NewRequestActivity,
            private val reference: StorageReference,
            private val urls: HashMap<String, String>,
            private val index: Int,
            private val dbRef: DatabaseReference,
            private val key: String
    ) : OnSuccessListener<UploadTask.TaskSnapshot> {
        override fun onSuccess(snapshot: UploadTask.TaskSnapshot) {
            Timber.i("Successfully uploaded image: ${snapshot.metadata?.path}")
            reference.downloadUrl.addOnSuccessListener(ImageUrlListener(this)).addOnFailureListener { activity.onUploadFailed(it) }
        }
        class ImageUrlListener(private val listener: ImageUploadListener) : OnSuccessListener<Uri> {
            override fun onSuccess(uri: Uri) {
                Timber.d("File Location: $uri")
                // Keying by index gives each image exactly one entry. Example: with 3 images whose
                // URLs arrive in the order 2, 0, 1, the map reaches size 3 on the third arrival.
                listener.urls[listener.index.toString()] = uri.toString()
                // The request is saved once every image has its URL, in whatever order they come
                if (listener.urls.size == listener.activity.images?.size!!)
                {
                    // The document check reads the activity's current category and attachment
                    // state at the moment the last URL arrives.
                    if (listener.activity.categoryIndex == 10 && listener.activity.cvFile != null &&
                        listener.activity.cvAttached) {
                        listener.activity.uploadDocument(listener.dbRef, listener.activity.request, listener.urls, listener.key)
                    }
                    else{
                        listener.activity.saveRequestToDatabase(listener.dbRef, listener.activity.request, listener.urls)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Request code for the location permission, matched in onRequestPermissionsResult and
         * distinct from the 9800 and 4000 codes used for the document flow.
         */
        const val LOCATION_PERMISSION_REQUEST_CODE = 8790
    }
}
