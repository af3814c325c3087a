/*
 * Lets a user edit an existing request passed in the launching intent, then writes the changes
 * back to Firebase. onCreate loads the department and commune lists from a bundled JSON asset,
 * wires the buttons and spinners, and fillForm copies the request into the form. fillForm picks
 * the department first; the city is then chosen through the shared departmentName and cityName
 * fields. Submit validates the form and calls saveRequest, which either saves at once or first
 * uploads newly picked images and, for category 10, an attached document to Firebase Storage; the
 * upload callbacks collect download URLs and end in saveToDatabase. One progressDialog field is
 * reused throughout: it first holds a loading dialog, is replaced by a posting dialog once the
 * form is filled, and is dismissed when a save or an upload ends.
 */
package meldarix.solutions.xobo.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSpinner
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
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.google.gson.Gson

import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.UUID

import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.ViewIds
import meldarix.solutions.xobo.adapters.ImagePagerAdapter
import meldarix.solutions.xobo.adapters.ImageUrlPagerAdapter
import meldarix.solutions.xobo.models.Departement
import meldarix.solutions.xobo.models.Request
import meldarix.solutions.xobo.models.User
import meldarix.solutions.xobo.utils.Constants
import meldarix.solutions.xobo.utils.FileUtils
import meldarix.solutions.xobo.utils.HelperTools
import meldarix.solutions.xobo.utils.NetworkUtils
import meldarix.solutions.xobo.utils.ToastType
import timber.log.Timber
import id.zelory.compressor.Compressor
import ir.sohreco.androidfilechooser.FileChooser

/**
 * Implements FileChooser.ChooserListener, but chosen documents arrive through onActivityResult
 * from ChooseFileActivity rather than through onSelect.
 */
class EditRequestActivity : AppCompatActivity(), FileChooser.ChooserListener {

    /**
     * Read from the EXTRA_CURRENT_USER extra and only checked for null in onCreate, where a
     * missing user closes the screen.
     */
    private var currentUser: User? = null
    /**
     * Holds the loading dialog first, then the posting dialog created by showPostingDialog; every
     * show and dismiss acts on whichever dialog is assigned at that moment.
     */
    private var progressDialog: AlertDialog? = null
    /**
     * The request being edited; saveRequest overwrites its fields in place, and this same object
     * is what gets written to the database.
     */
    private var request: Request? = null
    private var viewPager: ViewPager? = null
    private var imagesAdapter: ImagePagerAdapter? = null
    private var photoUrlAdapter: ImageUrlPagerAdapter? = null
    /**
     * Images picked in this session. An empty list means the stored imageUrls are kept; a
     * non-empty list means they are replaced by fresh uploads.
     */
    private var selectedImages: List<Image>? = ArrayList()
    /**
     * Spinner position of the category. validateForm rejects 13, the starting value, so a category
     * other than 13 must be chosen before submitting. Position 10 enables the document attachment.
     */
    private var selectedCategory = 13
    /**
     * Filled from the assets JSON; its indices line up with the department spinner positions.
     */
    private var departments = ArrayList<Departement>()
    /**
     * Stays -1 until a department is picked, and loadCities does nothing for -1.
     */
    private var selectedDepartmentIndex = -1
    private var departmentAdapter: ArrayAdapter<String>? = null
    private var cityAdapter: ArrayAdapter<String>? = null
    /**
     * Department and city labels as they are written to the request. fillForm sets them
     * upper-cased, and the spinners' listeners overwrite them with the selected labels.
     */
    private var departmentName: String = ""
    private var cityName: String = ""
    /**
     * Null until a location fetch succeeds; only a non-null location gets its latitude and
     * longitude written on save.
     */
    private var location: Location? = null
    private var locationClient: FusedLocationProviderClient? = null
    private var fileUri: Uri? = null
    private var cvFile: File? = null
    /**
     * True only while the last chosen file is at most 1.5 MB. Together with a non-null cvFile and
     * category 10, it triggers the document upload.
     */
    private var cvAttached: Boolean = false
    private var documentContainer: LinearLayout? = null
    /**
     * Reused for every image in saveRequest's loop, so each upload reads the value set in the same
     * iteration.
     */
    private var tempImageFile: File? = null
    private var compressedFile: File? = null
    lateinit var toolbar: Toolbar


    /**
     * Checks run in order and stop at the first failure with a toast. The title needs at least 5
     * characters, so a 4-letter title such as Help fails. The category must be other than 13. The
     * description needs at least 10 characters.
     */
    private fun validateForm(): Boolean {
        if (findViewById<AppCompatEditText>(ViewIds.newRequestTitle).text?.length!! < 5) {
            HelperTools(this).toastStatus(this.resources.getString(R.string.new_request_title_empty), Toast.LENGTH_SHORT, ToastType.FAILURE)
            return false
        } else if (selectedCategory == 13) {
            HelperTools(this).toastStatus(this.resources.getString(R.string.new_request_category_empty), Toast.LENGTH_SHORT, ToastType.FAILURE)
            return false
        } else if (findViewById<AppCompatEditText>(ViewIds.newRequestDescription).text?.toString()?.isEmpty()!! || findViewById<AppCompatEditText>(ViewIds.newRequestDescription).text?.length!! < 10) {
            HelperTools(this).toastStatus(this.resources.getString(R.string.new_request_description_empty), Toast.LENGTH_SHORT, ToastType.FAILURE)
            return false
        }
        return true
    }


    /**
     * Takes only the path part of the URI, so a parsed plain path such as /sdcard/cv.pdf maps
     * straight to that File; a URI without a path gives null.
     */
    private fun uriToFile(uri: Uri): File? {
        val path = uri.path
        if (path != null) return File(path)
        return null
    }

    /**
     * Allows multiple selection, capped at 4 images, with the camera and without video. Results
     * return to onActivityResult, where ImagePicker.shouldHandle recognises them.
     */
    private fun openImagePicker() {
        ImagePicker.create(this)
                .returnMode(ReturnMode.NONE)
                .folderMode(true)
                .toolbarFolderTitle(this.resources.getString(R.string.new_offer_img_picker_folder)) // folder selection title
                .toolbarImageTitle(this.resources.getString(R.string.new_offer_img_picker_toolbar_title)) // image selection title
                .toolbarArrowColor(Color.BLACK)
                .multi()
                .includeVideo(false)
                .limit(4)
                .showCamera(true)
                .imageDirectory(this.resources.getString(R.string.new_offer_img_picker_img_directory))
                .enableLog(true)
                .start()
    }

    /**
     * Needs showLoadingDialog and setupSpinners to have run first, because it shows the dialog and
     * sets spinner positions. The stored category must be a numeric string, since it is parsed
     * with toInt.
     */
    private fun fillForm() {
        runOnUiThread { progressDialog?.show() }
        findViewById<EditText>(ViewIds.newRequestTitle).setText(request?.title)
        // selectedCategory is also assigned directly below, so validation sees the stored category
        // even before the spinner's listener runs.
        findViewById<AppCompatSpinner>(ViewIds.newRequestSpinnerCategories).setSelection(request?.category?.toInt()!!)
        selectedCategory = request?.category?.toInt()!!
        findViewById<EditText>(ViewIds.newRequestDescription).setText(request?.description)
        // Ends the loading phase: both branches of updatePhotoUrlsCount dismiss the loading dialog
        // and replace it with the posting dialog.
        updatePhotoUrlsCount(request?.imageUrls)
        // Upper-cased with a fixed English locale so the result doesn't depend on the device
        // language. The department spinner is matched against this text with equals.
        departmentName = request?.department!!.toUpperCase(Locale.ENGLISH)
        cityName = request?.city!!.toUpperCase(Locale.ENGLISH)
        selectLocation(departmentName, cityName)
    }


    /**
     * The answer arrives in onRequestPermissionsResult under this same request code.
     */
    private fun requestLocationPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), Constants.REQUEST_CODE_FINE_LOCATION_PERMISSION)
    }


    /**
     * Merges uploaded URLs into the request before writing. A non-empty map replaces imageUrls
     * with its values, while an empty map leaves the stored URLs untouched.
     */
    private fun saveToDatabase(dbRef: DatabaseReference, request: Request, map: HashMap<String, String>) {
        if (map.size > 0) {
            request.imageUrls = ArrayList(map.values)
        }
        // On success the screen reports RESULT_OK and closes; on failure it stays open so the user
        // can retry.
        // The request and the lists' copies under /v1/data/requests/ are written in one update.
        FirebaseDatabase.getInstance().reference.updateChildren(hashMapOf<String, Any>("/requests/${dbRef.key}" to request,
                "/v1/data/requests/users-requests/${request.userId}/${dbRef.key}" to request,
                "/v1/data/requests/requests-users/${dbRef.key}/request" to request,
                "/v1/data/requests/requests-users/${dbRef.key}/dateUpdated" to request.dateUpdated)).addOnSuccessListener(object : OnSuccessListener<Void> {
            override fun onSuccess(task: Void?) {
                runOnUiThread { progressDialog?.dismiss() }
                HelperTools(this@EditRequestActivity).toastStatus(this@EditRequestActivity.resources.getString(R.string.update_request_success_msg), Toast.LENGTH_SHORT, ToastType.SUCCESS)
                Timber.i("Successfully saved request to Firebase Database")
                val myIntent = Intent()
                // setResult comes before onBackPressed, which finishes the activity, so the caller
                // receives RESULT_OK.
                setResult(RESULT_OK, myIntent)
                onBackPressed()
            }
        }).addOnFailureListener(object : OnFailureListener {
            override fun onFailure(it: Exception) {
                runOnUiThread { progressDialog?.dismiss() }
                HelperTools(this@EditRequestActivity).toastStatus(this@EditRequestActivity.resources.getString(R.string.update_request_failure_msg, it.localizedMessage), Toast.LENGTH_SHORT, ToastType.FAILURE)
                Timber.e("Failed to save offer to Firebase Database: ${it.localizedMessage}")

            }
        })
    }


    /**
     * Sets only one spinner per call, and a non-null department key wins. fillForm always passes a
     * department, so the city is chosen later by loadCities through cityName once the department
     * listener fires.
     */
    private fun selectLocation(departmentKey: String?, cityKey: String?) {

        if (departmentKey != null)
            findViewById<AppCompatSpinner>(ViewIds.activityNewOfferSpinnerDepartments)?.setSelection(departmentAdapter?.getPosition(departmentKey)!!)
        else if (cityKey != null)
            findViewById<AppCompatSpinner>(ViewIds.activityNewOfferSpinnerCities)?.setSelection(cityAdapter?.getPosition(cityKey)!!)
    }

    /**
     * Shows the request's stored photo URLs in the pager. The count label picks its form by size:
     * 0 uses the empty-text resource, 1 gives the singular photo, and 3 gives 3 with photos.
     */
    private fun updatePhotoUrlsCount(photoUrlsStrings: ArrayList<String>?) {
        if (photoUrlsStrings != null) {
            findViewById<TextView>(ViewIds.newRequestButtonPhotosCount).visibility = View.VISIBLE
            viewPager?.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorTransparent))
            val imgCount = photoUrlsStrings.size
            findViewById<TextView>(ViewIds.newRequestButtonPhotosCount).text = if (imgCount != 0) if (imgCount != 1) String.format(applicationContext.getString(R.string.activity_default_post_photos_count), photoUrlsStrings.size, "photos") else String.format(applicationContext.getString(R.string.activity_default_post_photos_count), 1, "photo") else String.format(applicationContext.getString(R.string.activity_default_post_photos_count_empty))
            setPhotoUrlsAdapter(photoUrlsStrings)
        } else {
            findViewById<TextView>(ViewIds.newRequestButtonPhotosCount).visibility = View.INVISIBLE
            // No photos to show: the loading dialog closes here, as setPhotoUrlsAdapter does.
            runOnUiThread { progressDialog?.dismiss() }
            showPostingDialog()
        }
    }

    /**
     * Uses the same count-label logic as updatePhotoUrlsCount, but for freshly picked images. It
     * switches the pager to the local-image adapter without touching the dialog.
     */
    private fun onImagesSelected(images: List<Image>?) {
        if (images != null) {
            findViewById<TextView>(ViewIds.newRequestButtonPhotosCount).visibility = View.VISIBLE
            viewPager?.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorTransparent))
            val imgCount = images.size
            findViewById<TextView>(ViewIds.newRequestButtonPhotosCount).text = if (imgCount != 0) if (imgCount != 1) String.format(applicationContext.getString(R.string.activity_default_post_photos_count), images.size, "photos") else String.format(applicationContext.getString(R.string.activity_default_post_photos_count), 1, "photo") else String.format(applicationContext.getString(R.string.activity_default_post_photos_count_empty))
            setImagesAdapter(images)
        } else findViewById<TextView>(ViewIds.newRequestButtonPhotosCount).visibility = View.INVISIBLE
    }

    /**
     * Chooses the French placeholder only when the device language code is fr.
     */
    private fun setPlaceholderBackground() {
        if (Locale.getDefault().language == "fr")
            findViewById<ViewPager>(ViewIds.newRequestViewpagerBackground).setBackgroundResource(R.drawable.offer_placeholder_fr)
        else
            findViewById<ViewPager>(ViewIds.newRequestViewpagerBackground).setBackgroundResource(R.drawable.offer_placeholder)

    }

    /**
     * Besides binding the URL adapter, it closes the loading dialog and prepares the posting
     * dialog, so it has to stay the last step of form filling.
     */
    private fun setPhotoUrlsAdapter(options: ArrayList<String>) {
        photoUrlAdapter = ImageUrlPagerAdapter(this, options)
        viewPager?.adapter = photoUrlAdapter
        runOnUiThread { progressDialog?.dismiss() }
        showPostingDialog()
    }

    /**
     * Replaces whatever adapter the pager had, so after picking images the stored URL photos are
     * no longer shown.
     */
    private fun setImagesAdapter(options: List<Image>) {
        imagesAdapter = ImagePagerAdapter(this, options)
        viewPager?.adapter = imagesAdapter
    }


    /**
     * Builds the dialog but doesn't show it; fillForm does that. Mutating the indeterminate
     * drawable keeps the tint from spreading to other users of the same drawable state.
     */
    private fun showLoadingDialog() {

        val viewGroup = findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_posting_progress, viewGroup, false)
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        val progressBar: ProgressBar = dialogView.findViewById<View>(R.id.dialog_progress_progressbar) as ProgressBar
        val imageView: ImageView = dialogView.findViewById<View>(R.id.dialog_progress_imageview) as ImageView
        val postingTitle: TextView = dialogView.findViewById<View>(R.id.dialog_progress_title) as TextView
        val postingMessage: TextView = dialogView.findViewById<View>(R.id.dialog_progress_message) as TextView
        postingTitle.text = this.getString(R.string.loading)
        postingMessage.text = this.getString(R.string.please_wait_while_loading)
        imageView.setImageResource(R.drawable.fab_icon_new_request)


        // Set the ProgressBar indeterminate color
        val drawable = progressBar.indeterminateDrawable.mutate()
        drawable.setColorFilter(BlendModeColorFilterCompat
                .createBlendModeColorFilterCompat(ContextCompat.getColor(applicationContext, R.color.colorPrimary), BlendModeCompat.SRC_IN))
        progressBar.indeterminateDrawable = drawable
        progressDialog = builder.create()
        // Clears the default dialog background so only the inflated layout is visible.
        progressDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }


    /**
     * Uses the same layout as the loading dialog but with posting texts. It overwrites
     * progressDialog, so the dialog that saveRequest shows and the save callbacks dismiss is this
     * one.
     */
    private fun showPostingDialog() {

        val viewGroup = findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_posting_progress, viewGroup, false)
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        val progressBar: ProgressBar = dialogView.findViewById<View>(R.id.dialog_progress_progressbar) as ProgressBar
        val imageView: ImageView = dialogView.findViewById<View>(R.id.dialog_progress_imageview) as ImageView
        val postingTitle: TextView = dialogView.findViewById<View>(R.id.dialog_progress_title) as TextView
        val postingMessage: TextView = dialogView.findViewById<View>(R.id.dialog_progress_message) as TextView
        postingTitle.text = this.getString(R.string.new_request_dialog_title)
        postingMessage.text = this.getString(R.string.new_request_dialog_message)
        imageView.setImageResource(R.drawable.fab_icon_new_request)

        // Set the ProgressBar indeterminate color
        val drawable = progressBar.indeterminateDrawable.mutate()
        drawable.setColorFilter(BlendModeColorFilterCompat
                .createBlendModeColorFilterCompat(ContextCompat.getColor(applicationContext, R.color.colorPrimary), BlendModeCompat.SRC_IN))
        progressBar.indeterminateDrawable = drawable

        progressDialog = builder.create()
        progressDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }


    /**
     * Must run after loadDepartments, because the names come from departments, and after
     * setupListeners, because the category listener uses documentContainer.
     */
    private fun setupSpinners() {
        val adapterCategories = ArrayAdapter.createFromResource(this, R.array.array_offer_categories_requests, R.layout.spinner_item)
        adapterCategories.setDropDownViewResource(R.layout.spinner_dropdown_item)

        // departmentNames[i] is departments[i].lib_dep, so a spinner position is also an index
        // into departments.
        val departmentNames = arrayOfNulls<String>(departments.size)
        run { for (department in departments.indices) departmentNames[department] = departments[department].lib_dep }

        departmentAdapter = ArrayAdapter<String>(this, R.layout.spinner_item, departmentNames)
        departmentAdapter?.setDropDownViewResource(R.layout.spinner_dropdown_item)

        findViewById<AppCompatSpinner>(ViewIds.newRequestSpinnerCategories).background.setColorFilter(BlendModeColorFilterCompat
                .createBlendModeColorFilterCompat(ContextCompat.getColor(applicationContext, R.color.colorPrimary), BlendModeCompat.SRC_ATOP))

        findViewById<AppCompatSpinner>(ViewIds.activityNewOfferSpinnerDepartments)!!.background.setColorFilter(BlendModeColorFilterCompat
                .createBlendModeColorFilterCompat(ContextCompat.getColor(applicationContext, R.color.colorPrimary), BlendModeCompat.SRC_ATOP))
        findViewById<AppCompatSpinner>(ViewIds.activityNewOfferSpinnerCities).background.setColorFilter(BlendModeColorFilterCompat
                .createBlendModeColorFilterCompat(ContextCompat.getColor(applicationContext, R.color.colorPrimary), BlendModeCompat.SRC_ATOP))

        findViewById<AppCompatSpinner>(ViewIds.newRequestSpinnerCategories).adapter = adapterCategories
        // At this point selectedCategory is still 13; fillForm then replaces it with the request's
        // category.
        findViewById<AppCompatSpinner>(ViewIds.newRequestSpinnerCategories).setSelection(selectedCategory)


        findViewById<AppCompatSpinner>(ViewIds.activityNewOfferSpinnerDepartments).adapter = departmentAdapter
        findViewById<Spinner>(ViewIds.newRequestSpinnerCategories)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Only category position 10 shows the document attachment section; any other
                // position hides it.
                if (position == 10)
                    documentContainer?.visibility = View.VISIBLE
                else
                    documentContainer?.visibility = View.GONE
                selectedCategory = position
            }
        }

        findViewById<Spinner>(ViewIds.activityNewOfferSpinnerDepartments)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The index is stored first because loadCities reads it back through
                // getSelectedDepartmentIndex.
                setSelectedDepartmentIndex(position)
                setDepartmentName(departmentNames[position]!!)
                loadCities(getSelectedDepartmentIndex())
            }
        }
    }

    /**
     * Rebuilds the city spinner from the chosen department's communes each time the department
     * changes; cities[i] is the lib_com of commune i. The department's communes list must be
     * non-null.
     */
    private fun loadCities(selectedDepartmentIndex: Int) {
        if (selectedDepartmentIndex == -1) return
        val cities = arrayOfNulls<String>(departments[selectedDepartmentIndex].communes?.size!!)
        run { for (city in 0 until departments[selectedDepartmentIndex].communes?.size!!) cities[city] = departments[selectedDepartmentIndex].communes?.get(city)?.lib_com }
        cityAdapter = ArrayAdapter<String>(this, R.layout.spinner_item, cities)
        findViewById<AppCompatSpinner>(ViewIds.activityNewOfferSpinnerCities).adapter = cityAdapter
        findViewById<Spinner>(ViewIds.activityNewOfferSpinnerCities).background.setColorFilter(BlendModeColorFilterCompat
                .createBlendModeColorFilterCompat(ContextCompat.getColor(applicationContext, R.color.colorPrimary), BlendModeCompat.SRC_ATOP))
        cityAdapter?.setDropDownViewResource(R.layout.spinner_dropdown_item)
        // The stored city stays chosen when it belongs to this department, else the first one.
        findViewById<AppCompatSpinner>(ViewIds.activityNewOfferSpinnerCities).setSelection(maxOf(cityAdapter?.getPosition(cityName)!!, 0))

        // The listener is replaced along with each new city array, so the position always indexes
        // the current department's list.
        findViewById<Spinner>(ViewIds.activityNewOfferSpinnerCities)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                setCityName(cities[position]!!)
            }
        }

    }

    /**
     * Also binds viewPager and documentContainer, which later methods use. The document section
     * starts hidden until category 10 is picked.
     */
    private fun setupListeners() {
        viewPager = findViewById(R.id.new_request_viewpager)

        documentContainer = findViewById(R.id.linearLayout_lllll)
        documentContainer?.setVisibility(View.GONE)
        val description = findViewById<AppCompatEditText>(R.id.new_request_description)
        val rootLayout = findViewById<RelativeLayout>(R.id.root_layout)
        val mainLayout = findViewById<LinearLayout>(R.id.new_request_ll_container)

        // Submit runs validation first, then a network check. Only with a connection does
        // saveRequest start uploading and writing.
        findViewById<AppCompatButton>(ViewIds.newRequestButtonSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (validateForm()) {
                    if (!NetworkUtils.isNetworkAvailable(applicationContext))
                        runOnUiThread { HelperTools(applicationContext).toastStatus(this@EditRequestActivity.getString(R.string.no_internet), Toast.LENGTH_LONG, ToastType.NO_INTERNET) }
                    else
                        saveRequest()
                }
            }
        })

        findViewById<CheckBox>(ViewIds.newRequestCheckboxLocalisation)?.apply {
            typeface = ResourcesCompat.getFont(this@EditRequestActivity, R.font.open_sans_bold)
            // Only checking the box asks for a location. Unchecking keeps any location already
            // fetched, and that location is still written on save.
            setOnCheckedChangeListener { _, isChecked -> if (isChecked) fetchLocation() }
        }
        findViewById<AppCompatButton>(ViewIds.newRequestButtonLoadCv).setOnClickListener {
            // 9800 is the storage permission code handled in onRequestPermissionsResult, which
            // opens the chooser once permission is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 9800)
            else openFileChooser()
        }

        findViewById<View>(ViewIds.newRequestButtonPhotos).setOnClickListener {
            openImagePicker()
        }
    }

    /**
     * Request code 4000 ties the result to the attachment branch in onActivityResult.
     */
    private fun openFileChooser() {
        val intent = Intent(this, ChooseFileActivity::class.java)
        startActivityForResult(intent, 4000)
    }


    //Read JsonLocation From Assets
    private fun loadDepartments() {
        // Parses locations/location_bj.json from the assets as an array of Departement. If opening
        // fails, departments stays empty and the department spinner has no entries.
        try {
            val assetManager = assets
            val inputStream = assetManager?.open("locations/location_bj.json")
            if (inputStream != null) {
                val reader = InputStreamReader(inputStream)
                val jsonArray = Gson()
                val response = jsonArray.fromJson(reader, Array<Departement>::class.java)
                departments = ArrayList(response.toList())
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
            Timber.e(Unit.toString())
        }
    }


    /**
     * lastLocation can deliver null when no cached fix exists, and the toast appears only for a
     * non-null location. Without permission it asks instead, and onRequestPermissionsResult
     * repeats the fetch after a grant.
     */
    @SuppressLint("MissingPermission")
    private fun fetchLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationClient?.lastLocation?.addOnSuccessListener(object : OnSuccessListener<Location> {
                override fun onSuccess(loc: Location?) {
                    location = loc
                    if (location != null && location?.latitude != null && location?.longitude != null) {
                        HelperTools(this@EditRequestActivity).toastStatus(this@EditRequestActivity.resources.getString(R.string.new_request_location_added), Toast.LENGTH_SHORT, ToastType.INFO)
                        Timber.d("Location.Lat = ${location?.latitude}, Location.Lng = ${location?.longitude}")
                    }

                }
            })

        } else requestLocationPermission()
    }

    /**
     * Serves as the common exit path: after a successful save, on a missing extra, and from the
     * toolbar up button. finish and the slide animation run after the default back handling.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit)
    }


    /**
     * The order matters. setupListeners binds views, setupSpinners needs the departments from
     * loadDepartments, and showLoadingDialog must create progressDialog before fillForm shows it.
     * Without both extras the screen closes immediately.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_request)
        currentUser = intent.getParcelableExtra("EXTRA_CURRENT_USER")
        request = intent.getParcelableExtra("EXTRA_REQUEST")
        locationClient = LocationServices.getFusedLocationProviderClient(this)
        setupToolbar()
        selectedImages = ArrayList()
        loadDepartments()
        setupListeners()
        setupSpinners()
        setPlaceholderBackground()
        showLoadingDialog()
        if (currentUser != null && request != null)
            fillForm()
        else
            onBackPressed()
    }

    /**
     * Hides the title and uses a custom up arrow; taps on the arrow arrive in
     * onOptionsItemSelected as android.R.id.home.
     */
    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_up_arrow)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Any other request code falls to the else branch and shows the location-denied warning. A
     * refused location or storage request stays in its own branch and does nothing.
     */
    @SuppressLint("MissingPermission")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // These codes must match the codes used in requestLocationPermission and the storage
            // request; grantResults may be empty when the request is interrupted.
            Constants.REQUEST_CODE_FINE_LOCATION_PERMISSION -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationClient?.lastLocation?.addOnSuccessListener(object : OnSuccessListener<Location> {
                    override fun onSuccess(loc: Location?) {
                        location = loc
                        Timber.d("Location.Lat = ${location?.latitude}, Location.Lng = ${location?.longitude}")
                        HelperTools(this@EditRequestActivity).toastStatus(this@EditRequestActivity.resources.getString(R.string.new_request_location_added), Toast.LENGTH_SHORT, ToastType.INFO)
                    }
                })
            }
            9800 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openFileChooser()
            }
            else -> HelperTools(this).toastStatus(resources.getString(R.string.new_request_location_denied), Toast.LENGTH_LONG, ToastType.WARNING)
        }
    }


    /**
     * Returns whichever dialog is current, either the loading one or the posting one.
     */
    fun getProgressDialog(): AlertDialog? {
        return progressDialog
    }

    fun getSelectedDepartmentIndex(): Int {
        return selectedDepartmentIndex
    }

    fun setSelectedDepartmentIndex(selectedDepartmentIndex: Int) {
        this.selectedDepartmentIndex = selectedDepartmentIndex
    }

    fun setCityName(cityName: String) {
        this.cityName = cityName
    }

    fun setDepartmentName(departmentName: String) {
        this.departmentName = departmentName
    }


    /**
     * Left empty: the chosen file comes back through onActivityResult with request code 4000.
     */
    override fun onSelect(value: String?) {

    }


    /**
     * Copies the form state into request and stamps dateUpdated, then takes one of three paths. It
     * uploads new images, whose callback chains end in saving; or, for category 10 with a valid
     * attachment, it uploads only the document; or it writes immediately.
     */
    private fun saveRequest() {
        runOnUiThread { progressDialog?.show() }
        val databaseReference = FirebaseDatabase.getInstance().getReference("/requests/")
        val urlMap = HashMap<String, String>()
        // The request's requestId must be set, because it names both the database node and the
        // storage folders.
        val requestReference = databaseReference.child(request?.requestId!!)
        // Local time formatted as year-month-day, a literal T, then hours-minutes-seconds, with no
        // zone.
        val currentDateAndTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(Date())
        request?.category = selectedCategory.toString()
        request?.title = findViewById<AppCompatEditText>(ViewIds.newRequestTitle).text?.toString()!!
        request?.description = findViewById<AppCompatEditText>(ViewIds.newRequestDescription).text?.toString()!!
        request?.department = departmentName
        request?.city = cityName
        // Latitude and longitude are stored as strings and only replaced when a location was
        // fetched in this session.
        location?.let {
            request?.latitude = location?.latitude.toString()
            request?.longitude = location?.longitude.toString()
        }
        request?.dateUpdated = currentDateAndTime

        // With new images the save is deferred: nothing is written until every image URL has
        // arrived through ImageUploadCallback.
        if (selectedImages?.isNotEmpty()!!) {

            run { for (imageIndex in selectedImages?.indices!!) {
                selectedImages?.get(imageIndex)?.path?.let {
                    // A random name per image keeps several uploads in the same request folder
                    // from overwriting each other.
                    val imgRandomUUID = UUID.randomUUID().toString()
                    val imagesFirebaseReference = FirebaseStorage.getInstance().getReference("/images/requests/public/" + request?.requestId!! + "/$imgRandomUUID")

                    val uri = selectedImages?.get(imageIndex)?.path
                    tempImageFile = FileUtils.getFile(this, Uri.fromFile(File(uri!!)))
                    tempImageFile?.let {
                        // Each image is scaled to at most 640 px wide at quality 80 before upload.
                        val compressBuilder = Compressor(this)
                        compressBuilder.setMaxWidth(640)
                        compressBuilder.setQuality(80)
                        compressedFile = compressBuilder.compressToFile(it)
                    }

                    val uploadTask = imagesFirebaseReference.putFile(Uri.fromFile(compressedFile))
                    // imageIndex is passed so the URL callback can store under that index and
                    // count the completed images.
                    uploadTask.addOnSuccessListener(object : ImageUploadCallback(this, imagesFirebaseReference, urlMap, imageIndex, requestReference) {})
                            .addOnFailureListener { onUploadFailed(it) }
                }
            } }
        } else if (selectedCategory == 10) {
            if (cvFile != null && cvAttached) {
                saveWithDocument(requestReference, request!!, urlMap, request?.requestId!!)
            } else {
                saveToDatabase(requestReference, request!!, urlMap)
            }
        } else saveToDatabase(requestReference, request!!, urlMap)
    }

    /**
     * Both callers pass the requestId as userRandomUUID. For a requestId r1 and a pdf file, the
     * upload goes to /requests/documents/public/r1/document_r1.pdf.
     */
    private fun saveWithDocument(dbReference: DatabaseReference, request: Request, map: HashMap<String, String>, userRandomUUID: String) {
        val filename = "document_${request.requestId}.${cvFile?.extension}"
        val imagesFirebaseReference = FirebaseStorage.getInstance().getReference("/requests/documents/public/$userRandomUUID/$filename")
        val uploadTask = imagesFirebaseReference.putFile(Uri.fromFile(cvFile))
        uploadTask.addOnSuccessListener(object : DocumentUploadCallback(this, imagesFirebaseReference, request, dbReference, map) {})
                .addOnFailureListener { onUploadFailed(it) }
    }

    // An upload that fails stops the save: the dialog closes and the error shows.
    private fun onUploadFailed(e: Exception) {
        runOnUiThread { progressDialog?.dismiss() }
        HelperTools(this).toastStatus(resources.getString(R.string.update_request_failure_msg, e.localizedMessage), Toast.LENGTH_SHORT, ToastType.FAILURE)
    }

    /**
     * Handles two results. Image picker output replaces selectedImages, and request code 4000 with
     * a path extra attaches a document.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            selectedImages = ImagePicker.getImages(data)
            onImagesSelected(selectedImages)
        }
        if (requestCode == 4000 && resultCode == RESULT_OK && data != null && data.extras != null && data.extras?.get("path") != null) {
            fileUri = Uri.parse(data.extras?.get("path") as String)
            cvFile = uriToFile(fileUri!!)
            // Size in MB: the bytes are integer-divided by 1024, then divided by 1024.0. For
            // 2,000,000 bytes that gives 1953 / 1024.0, about 1.91, which is over 1.5 and is
            // rejected.
            val filesize = cvFile!!.length() / 1024 / 1024.toDouble()
            if (filesize <= 1.5) {
                cvAttached = true
                findViewById<Button>(ViewIds.newRequestButtonLoadCv).text = cvFile!!.name
                HelperTools(this).toastStatus(getString(R.string.file_attached), Toast.LENGTH_SHORT, ToastType.INFO)
            } else {
                // cvFile still holds the rejected file, but with cvAttached false saveRequest
                // won't upload it.
                cvAttached = false
                HelperTools(this).toastStatus(getString(R.string.max_file_size), Toast.LENGTH_SHORT, ToastType.FAILURE)

            }
        }
    }

    /**
     * Each image runs this chain: upload success, then a download URL lookup, then the URL is
     * recorded in photosUrlsMaps. The map is the single urlMap created in saveRequest and shared
     * by the callbacks of all images.
     */
    private abstract inner class ImageUploadCallback(private val activity: EditRequestActivity, private val filePath: StorageReference,
                                                     private val photosUrlsMaps: HashMap<String, String>, private val imageIndex: Int,
                                                     private val requestReference: DatabaseReference) : OnSuccessListener<UploadTask.TaskSnapshot> {

        override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot?) {
            // Image upload success
            Timber.i("Successfully uploaded image: ${taskSnapshot?.metadata?.path}")
            // A failing URL lookup ends the save the same way as a failed upload.
            filePath.downloadUrl.addOnSuccessListener(ImageUrlCallback()).addOnFailureListener { onUploadFailed(it) }
        }

        private inner class ImageUrlCallback : OnSuccessListener<Uri> {
            override fun onSuccess(absoluteLocation: Uri?) {
                Timber.d("File Location: $absoluteLocation")
                // Keyed by the image's index as text, for example 0 to 3 for four images, so each
                // image adds exactly one entry.
                photosUrlsMaps[imageIndex.toString()] = absoluteLocation.toString()

                // Save the request once every image has its URL, whatever order they finish in
                if (photosUrlsMaps.size == selectedImages?.size!!) {
                    // When category 10 has a valid attachment, the document upload runs after the
                    // images and carries the same URL map into the final save.
                    if (selectedCategory == 10 && cvFile != null && cvAttached)
                        saveWithDocument(requestReference, request!!, photosUrlsMaps, request?.requestId!!)
                    else saveToDatabase(requestReference, request!!, photosUrlsMaps)

                }
            }
        }
    }

    /**
     * Second stage for the attachment: after the file uploads, its download URL and stored name
     * are copied into the request. The request is then written with the image URLs collected so
     * far, which is an empty map when no new images were picked.
     */
    private abstract inner class DocumentUploadCallback(private val activity: EditRequestActivity, private val filePath: StorageReference, private val document: Request, private val reqReference: DatabaseReference, private val photosUrlsMaps: HashMap<String, String>) : OnSuccessListener<UploadTask.TaskSnapshot> {
        override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot?) {
            // Document upload success
            Timber.i("Successfully uploaded CV: ${taskSnapshot?.metadata?.path}")
            // The snapshot is passed on so the URL callback can read the stored file name from its
            // metadata.
            filePath.downloadUrl.addOnSuccessListener(DocumentUrlCallback(taskSnapshot!!)).addOnFailureListener { onUploadFailed(it) }
        }

        private inner class DocumentUrlCallback(private val snapshot: UploadTask.TaskSnapshot) : OnSuccessListener<Uri> {
            override fun onSuccess(absoluteLocation: Uri?) {
                Timber.d("CV file Location: $absoluteLocation")
                document.documentUrl = absoluteLocation.toString()
                document.documentName = snapshot.metadata?.name!!

                saveToDatabase(reqReference, document, photosUrlsMaps)
            }
        }
    }
}
