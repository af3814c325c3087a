/*
 * Shows one request in full and lets the viewer act on it: call or message its author, open its
 * attached document, view its photos and map, report it, or, for the author, edit or delete it.
 * The request arrives as a parcel in the launching intent, or only as an id that is read from
 * /requests before binding. Binding fills the views, starts a live listener on the author's /users
 * node (which also decides the menu), and counts one view per request on this device. Document
 * downloads run through a single-use AsyncTask whose listener, on the main thread, shows the
 * loading dialog, copies the stream to a file and offers an app to open it. Deleting, reporting
 * and the phone call each pass through a dialog whose buttons come back to onClick or to a lambda.
 */
package meldarix.solutions.xobo.activities

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.net.toUri
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.mapbox.api.staticmap.v1.MapboxStaticMap
import com.mapbox.api.staticmap.v1.models.StaticMarkerAnnotation
import com.mapbox.geojson.Point

import de.hdodenhof.circleimageview.CircleImageView

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.models.Report
import meldarix.solutions.xobo.models.Request
import meldarix.solutions.xobo.models.User
import meldarix.solutions.xobo.utils.HelperTools
import meldarix.solutions.xobo.utils.NetworkUtils
import meldarix.solutions.xobo.utils.ToastType
import meldarix.solutions.xobo.views.Slider

import org.jetbrains.anko.doAsync

import pub.devrel.easypermissions.EasyPermissions
import timber.log.Timber

class RequestDetailActivity : DialogActivity(), View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Holds the current download task. An AsyncTask can execute only once, so startDocumentTask
     * replaces it before each download and onPermissionsGranted cancels the old one first.
     */
    private var requestsTask: RequestDetailActivity.DocumentDownloadTask? = null
    private var request: Request? = null
    /**
     * The request's author as last delivered by the listener in bindRequestUser; null until then.
     * The call, WhatsApp and edit actions read the phone number and user from it.
     */
    private var user: User? = null
    private var contactBtn: Button? = null
    private var messageBtn: Button? = null
    /**
     * A new Report is built for each press of the send button, filled by fillReport and then
     * completed and written by sendReport.
     */
    private var report: Report? = null
    private var toolbar: Toolbar? = null

    /**
     * Receives the download task's callbacks on the main thread. A null stream means the HTTP
     * status was not 200 or the connection threw, and only a failure toast is shown; otherwise the
     * stream is written to a file on a background thread and offered to a viewer app.
     */
    private val listener = object : RequestDetailActivity.DocumentLoadListener {
        override fun onLoadStarted() {
            alertDialog.show()
        }

        override fun onDocumentLoaded(stream: InputStream?) {
            alertDialog.dismiss()

            if (stream == null) {
                HelperTools(this@RequestDetailActivity).toastStatus(getString(R.string.error_while_loading_doc), Toast.LENGTH_SHORT, ToastType.FAILURE)
                return
            }

            doAsync {
                // Copy the stream to a file
                val helper = HelperTools((this@RequestDetailActivity))
                // The file name comes from request.documentName; the returned file is what
                // FileProvider turns into a content URI below.
                val file = helper.copyToFile(stream, request?.documentName!!)

                // Open the file using the appropriate application
                val extIndex = request?.documentName!!.indexOf(".", 0, false)
                // The extension is taken from the first dot, not the last: for "report.v2.pdf" the
                // index is 6, fileExt is ".v2.pdf", and the endsWith checks still pick
                // application/pdf because only the ending is tested.
                val fileExt = request?.documentName!!.substring(extIndex)

                val intent = Intent(Intent.ACTION_VIEW)
                // The authority string has to match a FileProvider declared for this app; the
                // resulting content URI lets another app read the file without file-system access.
                val path = FileProvider.getUriForFile(this@RequestDetailActivity, "meldarix.solutions.xobo.provider", file)

                // A name that ends in none of .doc, .docx or .pdf leaves the intent with no data
                // or type set.
                if (fileExt.endsWith(".doc")) {

                    intent.setDataAndType(path, "application/msword")

                } else if (fileExt.endsWith(".docx")) {

                    intent.setDataAndType(path, "application/vnd.openxmlformats-officedocument.wordprocessingml.document")

                } else if (fileExt.endsWith(".pdf")) {

                    intent.setDataAndType(path, "application/pdf")

                }
                // Lets whichever app the user picks read the content URI for as long as its
                // activity runs.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The viewer is kept out of the back stack, so leaving it returns straight to this
                // screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

                // The chooser always asks which app to use, even if one is set as the default for
                // the type.
                val iChooser = Intent.createChooser(intent, getString(R.string.open_attached_document))
                try {
                    runOnUiThread {
                        startActivity(iChooser)
                    }
                } catch (e: ActivityNotFoundException) {
                    runOnUiThread {
                        HelperTools(this@RequestDetailActivity).toastStatus(getString(R.string.error_while_loading_doc) + ": " + e.toString(), Toast.LENGTH_SHORT, ToastType.FAILURE)
                    }
                }
            }
        }
    }

    /**
     * Full-size image URLs handed to the Slider. bindImages appends to this list on each call.
     */
    private val imageUrls = ArrayList<String>()

    /**
     * Callbacks from DocumentDownloadTask; both are called from the task's main-thread hooks,
     * onLoadStarted before the download and onDocumentLoaded after it.
     */
    interface DocumentLoadListener {
        fun onDocumentLoaded(stream: InputStream?)
        fun onLoadStarted()
    }

    /**
     * Downloads the URL given as the first execute argument and returns the open response stream
     * rather than its bytes, so reading the body happens later in the listener's background copy.
     */
    class DocumentDownloadTask : AsyncTask<String, Void, InputStream>() {
        private var listener: RequestDetailActivity.DocumentLoadListener? = null

        /**
         * Only params[0] is used. Any non-200 response or IOException yields null, which the
         * listener treats as a load error; the connection is not closed here because the returned
         * stream still reads from it.
         */
        override fun doInBackground(vararg params: String): InputStream? {
            val url = params[0]

            try {
                val path = URL(url)
                val conn: HttpURLConnection = path.openConnection() as HttpURLConnection
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    // A 10000-byte buffer wraps the connection stream, so the later copy reads in
                    // large blocks.
                    return BufferedInputStream(conn.inputStream, 10000)
                }
            } catch (e: IOException) {
                return null
            }

            return null
        }

        /**
         * Runs on the main thread after doInBackground, passing its stream (or null) on to the
         * listener.
         */
        override fun onPostExecute(stream: InputStream?) {
            super.onPostExecute(stream)
            listener?.onDocumentLoaded(stream)
        }

        /**
         * Runs on the main thread before the background work starts, so the listener can show its
         * dialog.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            listener?.onLoadStarted()
        }

        /**
         * Must be called before execute, otherwise neither callback fires.
         */
        fun setListener(listener: RequestDetailActivity.DocumentLoadListener?) {
            this.listener = listener
        }
    }

    /**
     * One handler for the buttons of the report and confirm dialogs, because this activity is
     * passed as their click listener in bindReportButton and confirmDelete.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btn_report_cancel -> {
                reportDialog.dismiss()
            }
            R.id.btn_report_send -> {
                report = Report()
                // fillReport decides whether the form is complete; on false both dialogs stay as
                // they are, so the user can correct the input.
                if (fillReport(report!!)) {
                    reportDialog.dismiss()
                    reportProgressDialog.show()
                    val handler = Handler()
                    // The report is written 2.5 seconds after the progress dialog appears, so the
                    // dialog stays visible for at least that long.
                    handler.postDelayed({
                        sendReport()
                    }, 2500)
                }
            }
            R.id.buttonConfirm -> {
                confirmDialog.dismiss()
                // Deletion is only attempted with a network; offline, the confirm dialog is closed
                // and a toast is shown instead.
                if (NetworkUtils.isNetworkAvailable(applicationContext)) {
                    reportProgressDialog.show()
                    deleteRequest()
                    return
                }
                runOnUiThread {
                    HelperTools(this).toastStatus(getString(R.string.no_internet), Toast.LENGTH_LONG, ToastType.NO_INTERNET)
                }
            }
            R.id.buttonCancel -> {
                confirmDialog.dismiss()
            }
            else -> {
            }
        }
    }

    /**
     * Request code 9460 is the one used to start EditRequestActivity; a RESULT_OK from it closes
     * this screen, so the edited request is not shown here with stale data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 9460) {
            if (requestCode == 9460) {
                if (resultCode == Activity.RESULT_OK) {
                    onBackPressed()
                }
            }
        }
    }

    /**
     * The layout is set before any findViewById in the bind methods, and startDocumentTask runs
     * before binding, so a task exists even before the first document click.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_detail)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        val intent = getIntent()
        // The launching intent's extras are handed to the superclass before anything is bound.
        setPendingBundle(intent.extras)

        setupPlaceholder()
        startDocumentTask()

        val extras = intent?.extras
        if (extras != null) {
            // With a parcelled request everything binds at once; without one, the else branch
            // loads the request by id and then goes through onNewIntent.
            request = extras.getParcelable<Request>("EXTRA_REQUEST_ITEM")

            if (request != null) {
                // The binding order matters in places: bindRequest calls showLoadingDialog, which
                // the download listener's alertDialog relies on, and setupToolbar must come before
                // the menu is built.
                bindDescription()
                bindImages()
                bindHeaderImage(savedInstanceState)
                bindRequest(request)
                bindRequestUser(request)
                setupToolbar()
                bindCollapsingToolbar()
                bindButtons()
                bindReportButton()
                loadAsker()

                // The shared preferences map each viewed request id to a user id. The "N/A"
                // default marks a request not yet counted on this device, and the author's own
                // views are never counted.
                val viewIdentifiers = getSharedPreferences("meldarix.solutions.xobo.prefs", Context.MODE_PRIVATE)
                val lastView = viewIdentifiers.getString(request!!.requestId, "N/A")
                if (lastView == "N/A") {
                    if (request!!.userId != FirebaseAuth.getInstance().currentUser?.uid) {
                        Timber.i("Notify request viewed")
                        recordView()
                    }
                }
            } else {
                // A comment notification carries only the request's id: the request is read from
                // /requests/<data_id>, then bound as a new intent would be.
                FirebaseDatabase.getInstance().getReference("/requests/" + extras.getString("data_id", "N/A")).addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(datab: DatabaseError) {}
                    override fun onDataChange(dataSn: DataSnapshot) {
                        // A missing or unreadable node gives null from getValue and nothing is
                        // bound; otherwise the loaded request is put into the same intent and
                        // bound by onNewIntent.
                        dataSn.getValue(Request::class.java)?.let { onNewIntent(intent.putExtra("EXTRA_REQUEST_ITEM", it)) }
                    }
                })
            }
        }

    }

    /**
     * Rebinds the screen for a request delivered in a new intent, or loaded by id from onCreate.
     * It follows the same steps as onCreate except bindDescription, and passes null to
     * bindHeaderImage so the enter transition is postponed and then restarted.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setPendingBundle(intent?.extras)

        if (getPendingBundle() != null) {

            // A missing or wrongly typed extra leaves request null and nothing below runs.
            request = intent?.getParcelableExtra<Request>("EXTRA_REQUEST_ITEM") as? Request
            request?.let {
                bindImages()
                bindHeaderImage(null)
                bindRequest(request)
                bindRequestUser(request)
                setupToolbar()
                bindCollapsingToolbar()
                bindButtons()
                bindReportButton()
                loadAsker()

                val viewIdentifiers = getSharedPreferences("meldarix.solutions.xobo.prefs", Context.MODE_PRIVATE)
                val lastView = viewIdentifiers.getString(request!!.requestId, "N/A")
                if (lastView == "N/A") {
                    if (request!!.userId != FirebaseAuth.getInstance().currentUser?.uid) {
                        Timber.i("Notify request viewed")
                        recordView()
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // user is filled in by the listener in bindRequestUser. Until it arrives, user?.userId is
        // null and the non-owner menu is inflated; its arrival rebuilds the menu.
        if (FirebaseAuth.getInstance().currentUser?.uid!! == user?.userId) {
            menuInflater.inflate(R.menu.nav_menu_post_edit, menu)
        } else {
            menuInflater.inflate(R.menu.nav_menu_request_detail, menu)
        }
        return true
    }

    /**
     * menu_delete and menu_report are answered here; menu_edit opens the editor with request code
     * 9460, whose result onActivityResult handles.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_delete -> {
                confirmDelete()
                return true
            }
            R.id.menu_report -> {
                showReportDialog()
                return true
            }
            R.id.menu_edit -> {
                startActivityForResult(Intent(this, EditRequestActivity::class.java)
                        .putExtra("EXTRA_CURRENT_USER", user).putExtra("EXTRA_REQUEST", request), 9460)
                return true
            }
            android.R.id.home -> {
                // The home arrow set in setupToolbar acts like the back button; the call still
                // falls through to the superclass.
                onBackPressed()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Called by EasyPermissions after the storage request made in the document click. The current
     * task is cancelled and replaced, because a task that has run cannot be executed again.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        requestsTask?.cancel(true)
        startDocumentTask()
        requestsTask?.execute(request?.documentUrl)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        Timber.tag("RequestDetailActivity")
        Timber.e("Permission READ EXTERNAL STORAGE has been denied")
    }

    /**
     * Results are forwarded to EasyPermissions, which turns the storage request into
     * onPermissionsGranted or onPermissionsDenied. Code 9400 is the phone request from
     * requestCallPermission: when granted the call is retried, when denied the author's number is
     * shown in a toast instead.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        when (requestCode) {
            9400 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPhone()
                } else {
                    //deny
                    HelperTools(this).toastStatus(user?.mobileNumber.toString(), Toast.LENGTH_LONG, ToastType.WARNING)
                }
                return
            }
        }

    }

    /**
     * ACTION_CALL dials at once, so it needs CALL_PHONE. Without it the permission is requested,
     * and a grant comes back through onRequestPermissionsResult, which calls this method again.
     */
    private fun callPhone() {
        val intent = Intent(Intent.ACTION_CALL);
        intent.data = Uri.parse("tel:" + user?.mobileNumber)

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(intent)
        } else {
            requestCallPermission()
        }
    }

    /**
     * Builds alertDialog, the download dialog that the document listener shows and dismisses;
     * bindRequest calls this only when the request has a document.
     */
    override fun showLoadingDialog() {
        val viewGroup = findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_posting_progress, viewGroup, false)
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)

        val progressBar: ProgressBar = dialogView.findViewById(R.id.dialog_progress_progressbar)
        val progressImageView: ImageView = dialogView.findViewById(R.id.dialog_progress_imageview)
        val progressTextTitle: TextView = dialogView.findViewById(R.id.dialog_progress_title)
        val progressTextMessage: TextView = dialogView.findViewById(R.id.dialog_progress_message)


        progressTextTitle.text = getString(R.string.view_cv_loading)
        progressTextMessage.text = getString(R.string.view_cv_loading_msg)
        progressImageView.setImageResource(R.drawable.avd_download)

        // mutate gives this bar its own copy of the drawable, so the colour filter does not tint
        // other progress bars that share the same drawable state.
        val progressDrawable = progressBar.indeterminateDrawable.mutate()
        progressDrawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(applicationContext, R.color.colorPrimary), BlendModeCompat.SRC_IN))
        progressBar.indeterminateDrawable = progressDrawable

        alertDialog = builder.create()
        // The transparent window background lets the layout's own background shape show instead of
        // the default dialog frame.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun onUserLoaded(user: User?) {

    }

    private fun setupPlaceholder() {
    }

    /**
     * Uses a single multi-path updateChildren, where a null value deletes the node, so the request
     * and both of its index entries are removed together or not at all.
     */
    private fun deleteRequest() {
        // We use the request id to remove it from the server
        val firebaseDatabase = FirebaseDatabase.getInstance()
        // Removes the whole node under /requests/<requestId> and the lists' copies of it. On
        // success the screen closes, because the request no longer exists.
        val requestId = request?.requestId!!
        firebaseDatabase.reference.updateChildren(hashMapOf<String, Any?>("/requests/$requestId" to null,
                "/v1/data/requests/users-requests/${request?.userId}/$requestId" to null,
                "/v1/data/requests/requests-users/$requestId" to null))
                .addOnSuccessListener {
                    reportProgressDialog.dismiss()
                    runOnUiThread {
                        HelperTools(applicationContext).toastStatus(getString(R.string.request_deleted_successfully), Toast.LENGTH_SHORT, ToastType.SUCCESS)
                    }
                    onBackPressed()
                }.addOnFailureListener { e ->
                    reportProgressDialog.dismiss()
                    HelperTools(this).toastStatus(getString(R.string.couldnt_delete_request) + e.localizedMessage, Toast.LENGTH_SHORT, ToastType.FAILURE)
                }
    }

    /**
     * Sets the progress texts to the deleting messages, then asks for confirmation; the confirm
     * dialog's buttons come back to onClick as buttonConfirm and buttonCancel.
     */
    private fun confirmDelete() {
        val title = getString(R.string.deleting)
        val message = getString(R.string.please_wait_while_deleting_request)
        showProgressDialog(title, message)


        val deleteTitle = getString(R.string.delete)
        val deleteMessage = getString(R.string.are_you_sure_you_want_delete_request)
        val positive = getString(R.string.delete)
        showConfirmDialog(R.drawable.avd_delete, deleteTitle, deleteMessage, positive, this)
    }


    private fun showReportDialog() {
        reportDialog.show()
    }

    /**
     * Asks before dialling. The template receives the author's username through String.format and
     * is then parsed as HTML, so markup in the string resource is rendered; API 24 and up use the
     * framework parser, older versions HtmlCompat.
     */
    private fun showCallDialog() {
        val viewGroup = findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_outgoingcall, viewGroup, false)
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)

        val alertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val callingInfo: TextView = dialogView.findViewById(R.id.dialog_outgoingcall_info)
        val template = resources.getString(R.string.you_are_about_to_make_an_outgoing_call_to)
        val unspanned = String.format(template, user?.username)
        val spanned: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(unspanned, Html.FROM_HTML_MODE_LEGACY)
        } else {
            HtmlCompat.fromHtml(unspanned, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
        callingInfo.text = spanned

        val callButton = dialogView.findViewById<Button>(R.id.buttonCall)
        // The dialog closes before callPhone, which may start the dialer or a permission prompt.
        callButton.setOnClickListener {
            alertDialog.dismiss()
            callPhone()
        }

        dialogView.findViewById<Button>(R.id.buttonCancel).setOnClickListener(DismissOnClickListener(alertDialog))

        alertDialog.show()
    }

    /**
     * A small listener that only closes the dialog it was built with; the Cancel button of the
     * call dialog uses it.
     */
    private class DismissOnClickListener(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(view: View) {
            dialog.dismiss()
        }
    }


    /**
     * Writes the report under /reports/requests/<requestId>/<push key>. The push key is generated
     * on the device, so it is known before the write and is stored inside the report as reportId.
     */
    private fun sendReport() {
        val ref = FirebaseDatabase.getInstance().getReference("/reports/requests/" + request?.requestId).push()

        // We insert the uid to the object
        report?.dataId = request?.requestId!!
        report?.reporterUserId = FirebaseAuth.getInstance().uid!!

        // We generate unique id
        val generatedReportId = ref.key
        // The timestamp uses the pattern yyyy-MM-dd'T'HH:mm:ss in UTC with no zone suffix, so all
        // reports share one clock regardless of the device's zone.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val currentDate = simpleDateFormat.format(Date())

        report?.reportId = generatedReportId!!
        report?.dateReported = currentDate

        ref.setValue(report)
                .addOnSuccessListener {
                    reportProgressDialog.dismiss()
                    HelperTools(this@RequestDetailActivity).toastStatus(getString(R.string.thanks_for_your_report), Toast.LENGTH_SHORT, ToastType.SUCCESS)
                    Timber.i("Successfully saved report to Firebase Database")
                }.addOnFailureListener { e ->
                    reportProgressDialog.dismiss()
                    HelperTools(this@RequestDetailActivity).toastStatus(getString(R.string.failed_to_send_your_report) + e.localizedMessage, Toast.LENGTH_SHORT, ToastType.FAILURE)
                    Timber.e("Failed to save user to Firebase Database: ${e.localizedMessage}")
                }
    }

    /**
     * Opens a WhatsApp link with the author's number and a message built from the template and the
     * trimmed title. Uri.encode escapes the text, so spaces and ampersands in the title cannot
     * break the query string.
     */
    private fun shareWhatsApp() {
        val template = getString(R.string.whatsapp_intent_request)
        val msg = template.format(request?.title?.trim())
        val phoneNumber = user?.mobileNumber?.trim()
        val uri = String.format("https://api.whatsapp.com/send?phone=%s&text=%s", phoneNumber, Uri.encode(msg)).toUri()

        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * The contact button goes through the confirmation dialog before any call; the message button
     * opens WhatsApp directly.
     */
    private fun bindButtons() {
        contactBtn = findViewById(R.id.request_detail_btn_contact)
        messageBtn = findViewById(R.id.request_detail_btn_contact_message)

        contactBtn?.setOnClickListener {
            showCallDialog()
        }

        messageBtn?.setOnClickListener {
            shareWhatsApp()
        }
    }

    private fun bindDescription() {
        val descriptionTv = findViewById<TextView>(R.id.request_detail_description)
    }

    /**
     * When there is no saved state the enter transition is postponed, and it is always restarted
     * at the end; restarting it here, before Glide finishes, keeps a failed or slow image from
     * holding the transition back.
     */
    private fun bindHeaderImage(savedInstanceState: Bundle?) {
        if (request != null) {
            if (savedInstanceState == null) {
                supportPostponeEnterTransition()
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val extras = intent?.extras
                if (extras != null) {
                    // The avatar gets the transition name sent by the launching screen, so the
                    // shared-element animation can match the two views.
                    val userImageTransitionName = extras.getString("EXTRA_USER_IMAGE_TRANSITION_NAME")
                    val userImageView = findViewById<CircleImageView>(R.id.request_detail_user_imageview)
                    userImageView.transitionName = userImageTransitionName
                }
            }

            val requestOptions = RequestOptions()

            // Only the first URL is shown as the header; the full list goes to the Slider in
            // bindImages.
            if (request?.imageUrls?.size!! > 0) {
                val imgUrl = request?.imageUrls?.get(0)

                // The application context is used, so the load is not tied to this activity's
                // lifecycle; DATA caching keeps the original bytes on disk.
                Glide.with(applicationContext)
                        .load(imgUrl)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA).centerCrop().dontAnimate())
                        .into(findViewById<ImageView>(R.id.request_detail_images_btn))
            }

            supportStartPostponedEnterTransition()
        }
    }

    private fun bindCollapsingToolbar() {
        val collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.request_detail_collapsing_toolbar)
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.request_detail_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp)
    }

    /**
     * Sets the posting texts for the progress dialog and builds the report dialog with this
     * activity as its click listener, so its send and cancel buttons reach onClick.
     */
    private fun bindReportButton() {
        showProgressDialog(getString(R.string.posting_report), getString(R.string.please_wait_while_posting_report))
        val reportText = resources.getString(R.string.report_request)
        showReportDialog(reportText, this)
    }

    /**
     * Creates a fresh task and attaches the shared listener; it does not execute anything, and
     * callers run execute on the returned task.
     */
    private fun startDocumentTask() {
        requestsTask = RequestDetailActivity.DocumentDownloadTask()
        requestsTask?.setListener(listener)
    }

    /**
     * With at least one URL, the header image opens a Slider over imageUrls; with none, a
     * placeholder is shown, the French one when the device language is "fr".
     */
    private fun bindImages() {
        val numImg = request?.imageUrls?.isNotEmpty()

        // at least one image
        if (numImg!!) {
            if (request?.imageUrls != null) {
                for (img in request?.imageUrls!!) {
                    imageUrls.add(img)
                }
            }
            val imagesBtn = findViewById<ImageView>(R.id.request_detail_images_btn)
            imagesBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val ss = Slider(this@RequestDetailActivity)
                    ss.setImagePath(imageUrls)
                    ss.setTheme(0)
                    ss.show()
                }

            }
            )
        } else {
            // no images, load placeholder
            if (Locale.getDefault().language == "fr") {
                findViewById<ImageView>(R.id.request_detail_images_btn).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.offer_placeholder_fr))
            } else {
                findViewById<ImageView>(R.id.request_detail_images_btn).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.offer_placeholder))
            }

        }

        // The counter is hidden for zero photos and otherwise shows the count, for example "4" for
        // four URLs.
        when (request?.imageUrls?.size) {
            0 -> {
                val detailImageNumTv = findViewById<TextView>(R.id.request_detail_photos_count)
                detailImageNumTv.visibility = View.GONE
            }
            1 -> {
                val detailImageNumTv = findViewById<TextView>(R.id.request_detail_photos_count)
                detailImageNumTv.text = "1"
            }
            else -> {
                val detailImageNumTv = findViewById<TextView>(R.id.request_detail_photos_count)
                detailImageNumTv.text = request?.imageUrls?.size?.toString()
            }
        }

    }

    /**
     * Fills the text fields, document row, map and counters from the request. The category string
     * is used as an index into the category array, so "3" selects element 3 for both the label and
     * its drawable.
     */
    private fun  bindRequest(item: Request?) {
        if(item != null) {
            val title = findViewById<TextView>(R.id.request_detail_title)
            title.text = item.title

            val description = findViewById<TextView>(R.id.request_detail_description)
            description.text = item.description

            val categoriesTitle = resources.getStringArray(R.array.array_offer_categories_requests)[Integer.parseInt(item.category)]

            val category = findViewById<TextView>(R.id.request_detail_category)
            category.text = categoriesTitle

            val cityTv = findViewById<TextView>(R.id.request_detail_city)
            cityTv.text = item.city

            // if the request contains a document to download
            if (item.documentUrl.isNotEmpty()) {
                showLoadingDialog()

                // Pick the icon matching the document type
                val extIndex = item.documentUrl.indexOf(".", 0, false)
                val fileExt = item.documentUrl.substring(extIndex)

                if (fileExt.endsWith("doc") || fileExt.endsWith("docx")) {
                    val document_icon_id = findViewById<ImageView>(R.id.documentIconId)
                    document_icon_id.setImageResource(R.drawable.ic_file_doc)
                } else if (fileExt.endsWith("pdf")) {
                    val document_icon_id = findViewById<ImageView>(R.id.documentIconId)
                    document_icon_id.setImageResource(R.drawable.ic_file_pdf)
                }

                val titleDocument = findViewById<ConstraintLayout>(R.id.linearLayout_cv)
                titleDocument.visibility = View.VISIBLE
                val tv = findViewById<ConstraintLayout>(R.id.linearLayout_cv)
                // Each tap checks the network, then storage, then the permission, and only then
                // starts a new download; any failed check shows a toast or a permission prompt
                // instead.
                tv.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View) {
                        if (NetworkUtils.isNetworkAvailable(applicationContext)) {
                            val helper = HelperTools(applicationContext);
                            if (helper.isSDCardPresent()) {
                                if (!EasyPermissions.hasPermissions(this@RequestDetailActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    EasyPermissions.requestPermissions(this@RequestDetailActivity,
                                            getString(R.string.external_storage_required), 9456, Manifest.permission.READ_EXTERNAL_STORAGE)
                                } else {
                                    // A task can run only once, so every download gets a new one
                                    startDocumentTask()
                                    requestsTask?.execute(item.documentUrl)
                                }
                            } else {
                                HelperTools(applicationContext).toastStatus(getString(R.string.no_sd_card), Toast.LENGTH_LONG, ToastType.FAILURE)
                            }
                        } else {
                            runOnUiThread {
                                HelperTools(applicationContext).toastStatus(getString(R.string.no_internet), Toast.LENGTH_LONG, ToastType.NO_INTERNET)
                            }
                        }
                    }

                })
            } else {
                val titleDocument = findViewById<ConstraintLayout>(R.id.linearLayout_cv)
                titleDocument.visibility = View.GONE
            }

            category.setCompoundDrawablesWithIntrinsicBounds(HelperTools(this).getCategoryDrawable(Integer.parseInt(item.category)), 0, 0, 0)

            val latitude = item.latitude
            val longitude = item.longitude

            val features = ArrayList<StaticMarkerAnnotation>()
            if (latitude.isNotEmpty() && longitude.isNotEmpty()) {
                // Point.fromLngLat takes longitude first; the marker colour is given as RGB
                // components.
                val point = StaticMarkerAnnotation.builder()
                    .color(56, 142, 60)
                    .lnglat(Point.fromLngLat(longitude.toDouble(), latitude.toDouble()))
                    .build()!!
                features.add(point)

                // Builds a static image URL at zoom 12, 600 by 300, with retina on for double
                // pixel density; the token comes from string resources.
                val url = MapboxStaticMap.builder()
                    .accessToken(getString(R.string.mapbox_access_token))
                    .styleId("streets-v10")
                    .cameraPoint(Point.fromLngLat(longitude.toDouble(), latitude.toDouble()))
                    .cameraZoom(12.0)
                    .width(600)
                    .height(300)
                    .retina(true)
                    .logo(true)
                    .attribution(true)
                    .staticMarkerAnnotations(features)
                    .build()
                    .url().toString()

                val requestOptions = RequestOptions()

                Glide.with(applicationContext)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA))
                    .into(findViewById<ImageView>(R.id.request_detail_map_imageview))

                val img = findViewById<ImageView>(R.id.request_detail_map_imageview)
                // Tapping the map opens MapActivity with the whole request and slides it up over
                // this screen.
                img?.setOnClickListener {
                    val intent = Intent(this, MapActivity::class.java)
                    intent.putExtra("request", item)
                    startActivity(intent)
                    overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
                }
            } else {
                val mapBox = findViewById<ImageView>(R.id.request_detail_map_imageview)
                mapBox.visibility = View.GONE
            }


            // The creation date is parsed with the same pattern sendReport writes, and shown as a
            // relative time such as the output of getTimeAgo.
            if (item.dateCreated != "") {
                val dateCreated = item.dateCreated
                val simpleDateParse = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
                val datePosted = simpleDateParse.parse(dateCreated)

                val detailDateTv = findViewById<TextView>(R.id.request_detail_date_since)
                detailDateTv.text = String.format(resources!!.getString(R.string.date_util_output),
                    HelperTools(this).getTimeAgo(datePosted!!))
            }

            // A count of 0 leaves the view as it is; exactly 1 uses the singular string and any
            // other positive count the plural one.
            if (item.viewsCount > 0) {
                var viewsCount: String
                if (item.viewsCount == 1) {
                    viewsCount = String.format(getString(R.string.views_count_one), item.viewsCount)
                    findViewById<TextView>(R.id.request_detail_views_count).text = viewsCount
                } else {
                    viewsCount = String.format(getString(R.string.views_count), item.viewsCount)
                    findViewById<TextView>(R.id.request_detail_views_count).text = viewsCount
                }
            }


        }

    }

    /**
     * Request code 9400 ties the result back to the phone branch of onRequestPermissionsResult.
     */
    private fun requestCallPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 9400)
    }

    /**
     * Reads the signed-in user's own node once and hands the result to onUserLoaded.
     */
    private fun loadAsker() {
        val userId = FirebaseAuth.getInstance().uid
        val userRef: Query = FirebaseDatabase.getInstance().getReference("/users/$userId")

        userRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(datab: DatabaseError) {

            }

            override fun onDataChange(dataSn: DataSnapshot) {
                val user = dataSn.getValue(User::class.java)
                onUserLoaded(user)
            }

        })
    }

    /**
     * Reads the current count, writes it back plus one, and then records the request id with the
     * viewer's uid, so the checks in onCreate and onNewIntent skip counting it again on this
     * device.
     */
    private fun recordView() {
        val db = FirebaseDatabase.getInstance()
        val offerRef = db.getReference("/requests/${request?.requestId}")

        offerRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(datab: DatabaseError) {}
            override fun onDataChange(dataSn: DataSnapshot) {
                // The cast expects the database to return the number as a Long; an absent or
                // non-numeric viewsCount makes the cast throw.
                val oldViewsCount = dataSn.child("viewsCount").value as Long
                offerRef.child("viewsCount").setValue(oldViewsCount + 1L)

                // Remember that the current user has viewed this request
                getSharedPreferences("meldarix.solutions.xobo.prefs", Context.MODE_PRIVATE).edit()
                    .putString(request?.requestId, FirebaseAuth.getInstance().currentUser?.uid)
                    .apply()
            }

        })
    }

    /**
     * A persistent listener, not a single read: each change to the author's node re-applies the
     * name, badge, avatar and profile click and rebuilds the menu. A cancelled read only falls
     * back to the empty avatar.
     */
    private fun bindRequestUser(item: Request?) {
        val userRef: Query = FirebaseDatabase.getInstance().getReference("/users/${item?.userId}")
        userRef.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(datab: DatabaseError) {
                findViewById<CircleImageView>(R.id.request_detail_user_imageview).setImageResource(R.drawable.user_empty_profile_picture)
            }

            override fun onDataChange(dataSn: DataSnapshot) {
                val loadedUser = dataSn.getValue(User::class.java)
                if(loadedUser != null) {
                    user = loadedUser
                    // The menu depends on whether this user owns the request.
                    invalidateOptionsMenu()
                    val userTv = findViewById<TextView>(R.id.request_detail_username)
                    userTv.text = String.format(resources!!.getString(R.string.offer_detail_posted_by),  user?.username)

                    // Verify user
                    if (isVerifiedUser(user?.userId)) {
                        val userTitleTextView = findViewById<TextView>(R.id.request_detail_username)
                        userTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.verify_circled, 0)
                        val userImageView = findViewById<CircleImageView>(R.id.request_detail_user_imageview)
                        userImageView.setBorderColor(ContextCompat.getColor(this@RequestDetailActivity, R.color.colorPrimary))
                    } else {
                        val userTitleTextView = findViewById<TextView>(R.id.request_detail_username)
                        userTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                        val userImageView = findViewById<CircleImageView>(R.id.request_detail_user_imageview)
                        userImageView.setBorderColor(ContextCompat.getColor(this@RequestDetailActivity, R.color.textColorF2))
                    }

                    // The !! fails if the author's imageUrl is null; an empty string shows the
                    // default picture.
                    if (user?.imageUrl!!.isNotEmpty()) {
                        val requestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)

                        Glide.with(applicationContext)
                                .load(user?.imageUrl)
                                .apply(requestOptions)
                                .into(findViewById<CircleImageView>(R.id.request_detail_user_imageview))
                    } else {
                        findViewById<CircleImageView>(R.id.request_detail_user_imageview).setImageResource(R.drawable.user_empty_profile_picture)
                    }

                    // The avatar's transition name is the author's userId, the same name
                    // bindProfileClick passes to ProfileActivity, so the image animates between
                    // the two screens.
                    ViewCompat.setTransitionName(findViewById<CircleImageView>(R.id.request_detail_user_imageview), user?.userId)

                    bindProfileClick(user!!)
                }

            }

        })
    }

    /**
     * Opens the author's profile with a shared-element transition from the avatar on Lollipop and
     * later.
     */
    private fun bindProfileClick(user: User?) {
        findViewById<CircleImageView>(R.id.request_detail_user_imageview).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
               val currentTime = System.currentTimeMillis()
               // Taps within 1000 ms of the last accepted tap are ignored: with startTime at 4500,
               // a tap at 5000 gives 500 and returns, while a tap at 5600 gives 1100 and opens the
               // profile.
               if (currentTime - startTime < 1000) {
                    return
                }
                startTime = currentTime

                val intent = Intent(this@RequestDetailActivity, ProfileActivity::class.java)
                intent.putExtra("user", user!!)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    intent.putExtra("EXTRA_USER_IMAGE_TRANSITION_NAME", user.userId)
                    val profileImageView = findViewById<CircleImageView>(R.id.request_detail_user_imageview)
                    val userImage = androidx.core.util.Pair.create<View, String>(profileImageView, user.userId)
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this@RequestDetailActivity, userImage)
                    startActivity(intent, options.toBundle())
                } else {
                    startActivity(intent)
                }
            }
        })
    }

}
