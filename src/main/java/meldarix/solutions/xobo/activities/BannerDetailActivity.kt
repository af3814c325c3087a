/*
 * Shows one banner's details, comments and poster, and lets the viewer call or message the poster,
 * report the banner, or unpublish it. The banner arrives either as a Parcelable extra or as a
 * banner_id that is read once from /banners/ in Firebase Realtime Database. Either way, the same
 * chain of init steps then runs on the inflated activity_banner_detail layout; every step looks up
 * views, so setContentView must run first. Comments come from a persistent listener on
 * /banners-comments/<id> that is attached in onResume and removed in onPause. The current user's
 * listener lasts until onDestroy, and the report and delete dialog buttons all meet in onClick.
 */
package meldarix.solutions.xobo.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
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
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.text.HtmlCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mapbox.api.staticmap.v1.MapboxStaticMap
import com.mapbox.api.staticmap.v1.models.StaticMarkerAnnotation
import com.mapbox.geojson.Point
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Date
import java.util.TimeZone
import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.ViewIds
import meldarix.solutions.xobo.adapters.CommentAdapter
import meldarix.solutions.xobo.models.Banner
import meldarix.solutions.xobo.models.Comment
import meldarix.solutions.xobo.models.Report
import meldarix.solutions.xobo.models.User
import meldarix.solutions.xobo.utils.DataType
import meldarix.solutions.xobo.utils.HelperTools
import meldarix.solutions.xobo.utils.NetworkUtils
import meldarix.solutions.xobo.utils.ToastType
import meldarix.solutions.xobo.views.Slider
import timber.log.Timber

/**
 * Acts as its own View.OnClickListener so the report and confirm dialog buttons share one onClick.
 * The dialogs, pendingBundle, alertDialog and startTime are not declared here and are inherited.
 */
class BannerDetailActivity : DialogActivity(), View.OnClickListener {
    /**
     * Dispatches on the clicked view id. A report is sent only when fillReport accepts it;
     * otherwise the report dialog stays open for correction. A delete first checks the network and
     * returns early when there is none, so no progress dialog is left up with nothing to dismiss
     * it.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_report_send -> {
                // A new Report for each attempt keeps fields from an earlier send from leaking
                // into this one. sendReport reads this same field.
                report = Report()
                val fill = fillReport(report)
                if (fill) {
                    reportDialog.dismiss()

                    // show progress dialog while sending the report
                    reportProgressDialog.show()

                    // sendReport dismisses reportProgressDialog on both success and failure.
                    sendReport()
                }
            }
            R.id.btn_report_cancel -> reportDialog.dismiss()
            R.id.buttonCancel -> confirmDialog.dismiss()
            R.id.buttonConfirm -> {
                confirmDialog.dismiss()

                // check if we have an internet connection
                if (!NetworkUtils.isNetworkAvailable(applicationContext)) {
                    runOnUiThread {
                        val helperTools = HelperTools(this)
                        val message = getString(R.string.no_internet)
                        helperTools.toastStatus(message, Toast.LENGTH_LONG, ToastType.NO_INTERNET)
                    }
                    // Returning here skips both the progress dialog and deleteBanner.
                    return
                }

                // show progress dialog while deleting the banner
                reportProgressDialog.show()

                // deleteBanner dismisses the progress dialog in both of its listeners.
                deleteBanner()
            }
        }
    }

    private var adView: AdView? = null
    private var toolbar: Toolbar? = null
    private var banner: Banner? = null
    private var poster: User? = null
    private var callButton: Button? = null
    private var messageButton: Button? = null
    private var commentsList: RecyclerView? = null
    /**
     * CommentAdapter gets this very list instance, so loadComments must clear and refill it in
     * place, never replace it, or the adapter would keep showing a stale list.
     */
    val comments = ArrayList<Comment>()
    private var commentAdapter: CommentAdapter? = null
    /**
     * Overwritten on each send click before sendReport fills in the id, reporter and date.
     */
    private var report: Report = Report()
    /**
     * Null until the first snapshot of the user listener arrives. openAddComment passes on
     * whatever is held at that moment.
     */
    private var currentUser: User? = null

    private var remoteConfig: FirebaseRemoteConfig? = null

    /**
     * Holds the banner's image URLs for the full-screen Slider. initImageSlider only appends to
     * it.
     */
    private val imageUrls = ArrayList<String>()

    // The comments listener that loadComments added last, removed when the screen pauses, and the
    // current user's listener, removed when it is destroyed.
    private var commentsQuery: Query? = null
    /**
     * Kept with its query because removeEventListener has to be called on the same query the
     * listener was added to.
     */
    private var commentsListener: ValueEventListener? = null
    private var userQuery: Query? = null
    private var userListener: ValueEventListener? = null

    /**
     * savedInstanceState is passed through so that loadBannerImage postpones the shared-element
     * enter transition only on a fresh start, not on recreation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // pan the layout when the keyboard is shown so we can see edit texts
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        val intent = intent
        pendingBundle = intent.extras

        // Get remote config instance
        remoteConfig = FirebaseRemoteConfig.getInstance()
        // Set default values from xml
        remoteConfig?.setDefaults(R.xml.remote_config_defaults)

        handleIntent(savedInstanceState, intent)
    }

    /**
     * Reruns the whole setup for the new intent. The null bundle makes loadBannerImage postpone
     * the enter transition again.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(null, intent)
    }

    /**
     * Needs setContentView to have run. The !! calls rely on setSupportActionBar having just
     * installed this toolbar.
     */
    private fun setupToolbar() {
        toolbar = findViewById<Toolbar>(R.id.banner_detail_toolbar)
        setSupportActionBar(toolbar)

        // show back button
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // hide title text
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        // set toolbar icon
        supportActionBar!!.setIcon(R.drawable.ic_space)
    }

    /**
     * Copies the banner's URLs into imageUrls and makes a tap on the header image open them full
     * screen.
     */
    private fun initImageSlider() {

        // add url to the image slider array list
        banner?.imageUrls?.let {
            for (url in it) {
                imageUrls.add(url)
            }
        }

        // handle image click to show slide on full screen
        findViewById<ImageView>(ViewIds.bannerDetailImageview).setOnClickListener {
            // The Slider receives the imageUrls list itself, with theme 0.
            val slider = Slider(this)
            slider.setImagePath(imageUrls)
            slider.setTheme(0)
            slider.show()
        }
    }

    /**
     * Prepares the report progress and report dialogs before the user can open them from the menu.
     */
    private fun showPostingReportDialog() {
        // progress dialog for posting a report
        val title = getString(R.string.posting_report)
        val message = getString(R.string.please_wait_while_posting_report)
        showProgressDialog(title, message)

        // reporting post dialog
        val reportMessage = resources.getString(R.string.report_post)
        // Passes this activity as the click listener, which is how btn_report_send and
        // btn_report_cancel reach onClick.
        showReportDialog(reportMessage, this)
    }

    /**
     * Takes one of two paths. With a Parcelable banner the UI is built at once, and comments wait
     * for onResume. Without one, the id from "banner_id" is fetched and loadBanner builds the UI
     * when the data arrives. An intent with no extras changes nothing on screen.
     */
    private fun handleIntent(bundle: Bundle?, intent: Intent?) {
        // Kept so that loadComments can later read "comment_id" and scroll to that comment.
        pendingBundle = intent?.extras
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                banner = intent.getParcelableExtra("EXTRA_BANNER_ITEM")
                if (banner != null) {
                    // Has to come first, because every step below finds its views in this layout.
                    setContentView(R.layout.activity_banner_detail)
                    // Reads banner.payable with !!, which is safe here only because banner was
                    // just checked as non-null.
                    checkPayable()
                    setupToolbar()
                    showPostingReportDialog()
                    initCollapsingToolbar()
                    initButtons()
                    initCommentsList()
                    loadCurrentUser()
                    initAds()
                    initImageSlider()
                    // A null bundle means a fresh start, and only then is the enter transition
                    // postponed.
                    loadBannerImage(bundle)
                    loadPosterUser(banner)
                    showBannerDetails(banner)
                } else {

                    // load the banner by its id
                    val bannerId = pendingBundle!!.getString("banner_id", "N/A")
                    // Has to come before loadBanner, which shows alertDialog, the dialog this call
                    // builds.
                    showLoadingDialog()
                    loadBanner(bannerId!!)
                }
            }
        }
    }

    /**
     * On Lollipop and later, copies the transition names from the launching extras onto the banner
     * and poster image views so the shared elements line up. It then starts the postponed
     * transition right after queuing the Glide load, without waiting for the image.
     */
    private fun loadBannerImage(bundle: Bundle?) {
        if (banner != null) {
            if (bundle == null) {
                supportPostponeEnterTransition()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val intent = intent
                if (intent != null) {
                    val extras = intent.extras
                    if (extras != null) {
                        val bannerImageTransitionName = extras.getString("EXTRA_BANNER_IMAGE_TRANSITION_NAME")
                        val ivBanner = findViewById<ImageView>(ViewIds.bannerDetailImageview)
                        ivBanner.transitionName = bannerImageTransitionName
                        val userImageTransitionName = extras.getString("EXTRA_USER_IMAGE_TRANSITION_NAME")
                        val ivPosterPhoto = findViewById<CircleImageView>(ViewIds.bannerDetailUserImageview)
                        ivPosterPhoto.transitionName = userImageTransitionName
                    }
                }
            }
            val options = RequestOptions()
            // Only the first URL is shown in the header. With an empty list the image view is left
            // as it is.
            if (banner?.imageUrls?.size!! > 0) {
                Glide
                        .with(applicationContext)
                        .load(banner?.imageUrls?.get(0))
                        .apply(options.diskCacheStrategy(DiskCacheStrategy.DATA))
                        .into(findViewById<View>(ViewIds.bannerDetailImageview) as ImageView)
            }
            // Paired with the postpone above; on recreation there is nothing postponed, and the
            // call has no effect.
            supportStartPostponedEnterTransition()
        }
    }

    /**
     * Checks if the current banner is payable
     */
    private fun checkPayable() {
        val separatorDescriptionView = findViewById<TextView>(R.id.banner_detail_description)
        if (banner?.payable!!) {
            onPayableBanner()
        }
    }

    /**
     * Asks the user to confirm before placing a call. The Call button dismisses the dialog and
     * then runs makeCall, and Cancel only dismisses it.
     */
    private fun showCallDialog() {
        val viewGroup = findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_outgoingcall, viewGroup, false)
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        val dialog = builder.create()
        // A transparent window background lets the dialog layout's own shape show at the corners.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The string resource is a format filled with the poster's username and rendered as HTML;
        // Html.fromHtml with flags exists only from API 24, hence the HtmlCompat branch.
        dialogView.findViewById<TextView>(R.id.dialog_outgoingcall_info).text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Html.fromHtml(String.format(resources.getString(R.string.you_are_about_to_make_an_outgoing_call_to), poster?.username), Html.FROM_HTML_MODE_LEGACY) else HtmlCompat.fromHtml(String.format(resources.getString(R.string.you_are_about_to_make_an_outgoing_call_to), poster?.username), HtmlCompat.FROM_HTML_MODE_LEGACY)
        dialogView.findViewById<Button>(R.id.buttonCall).setOnClickListener {
            dialog.dismiss()
            makeCall()
        }
        // DismissClickListener closes this dialog without any other action.
        dialogView.findViewById<Button>(R.id.buttonCancel).setOnClickListener(DismissClickListener(dialog))
        dialog.show()
    }

    /**
     * Shows either the list or the empty-state text, never both. With 3 comments the list is
     * visible and the empty view is gone; with 0 it is the reverse.
     */
    private fun updateCommentsVisibility() {
        // Before initCommentsList has run there is no adapter and no list to show.
        if (commentAdapter == null) return
        if (commentAdapter?.itemCount!! > 0) {
            commentsList?.visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.bannerDetailEmptyCommentsView).visibility = View.GONE
        } else {
            commentsList?.visibility = View.GONE

            // show the empty comment view
            findViewById<TextView>(ViewIds.bannerDetailEmptyCommentsView).visibility = View.VISIBLE
        }
    }

    /**
     * Unpublishes rather than removes: it only sets /banners/<id>/published to false, so the node
     * and its data remain.
     */
    private fun deleteBanner() {
        val databaseReference = FirebaseDatabase.getInstance().getReference("/banners/")
        // banner!! assumes the banner has been loaded, which holds because the delete button
        // belongs to the layout that only gets inflated after banner is set.
        databaseReference.child(banner?.bannerId!!).child("published")
                .setValue(false).addOnSuccessListener {
                    reportProgressDialog.dismiss()

                    runOnUiThread {
                        val helperTools = HelperTools(this@BannerDetailActivity)
                        val message = getString(R.string.offer_deleted_successfully)
                        helperTools.toastStatus(message, Toast.LENGTH_SHORT, ToastType.SUCCESS)
                    }
                    // Leaves the screen once the banner is unpublished.
                    onBackPressed()
                }.addOnFailureListener { exception ->
                    reportProgressDialog.dismiss()

                    val helperTools = HelperTools(this@BannerDetailActivity)
                    val defaultMessage = getString(R.string.couldnt_delete_offer)
                    // The exception text is appended directly to the default failure message.
                    val message = defaultMessage + exception.localizedMessage
                    helperTools.toastStatus(message, Toast.LENGTH_SHORT, ToastType.FAILURE)
                }
    }

    /**
     * Builds alertDialog but does not show it; loadBanner shows it and dismisses it when the data
     * arrives or the read fails.
     */
    override fun showLoadingDialog() {
        val viewGroup = findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_posting_progress, viewGroup, false)
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.dialog_progress_progressbar)
        val imageView = dialogView.findViewById<ImageView>(R.id.dialog_progress_imageview)
        val textTitle = dialogView.findViewById<TextView>(R.id.dialog_progress_title)
        val textMessage = dialogView.findViewById<TextView>(R.id.dialog_progress_message)
        textTitle.text = getString(R.string.loading_banner)
        textMessage.text = getString(R.string.please_wait_while_loading_banner)
        imageView.setImageResource(R.drawable.ic_open_in_new_grey)

        // indeterminate progress bar tint
        val progressDrawable = progressBar.indeterminateDrawable.mutate()
        // The drawable was mutated just above so that this SRC_IN tint changes this bar only, not
        // other bars that share the drawable's state.
        val mColorFilter = BlendModeColorFilterCompat
                .createBlendModeColorFilterCompat(ContextCompat.getColor(applicationContext,
                        R.color.colorPrimary), BlendModeCompat.SRC_IN)
        progressDrawable.colorFilter = mColorFilter
        progressBar.indeterminateDrawable = progressDrawable
        alertDialog = builder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Reads one banner once. On success it runs the same init chain as handleIntent, with
     * loadBannerImage(null), then calls loadComments itself. That replaces any comments listener
     * attached earlier (for example by onResume while banner was still null) with one on this
     * banner's path.
     */
    private fun loadBanner(s: String) {
        runOnUiThread { alertDialog.show() }
        // The id goes straight into the path, so the snapshot is that banner's node.
        val databaseReference = FirebaseDatabase.getInstance().getReference("/banners/$s").orderByChild("dateCreated")
        databaseReference
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val banner = dataSnapshot.getValue(Banner::class.java)
                        if (banner != null) {
                            this@BannerDetailActivity.banner = banner
                            // Every init step below looks up its views with findViewById.
                            setContentView(R.layout.activity_banner_detail)
                            // Same order as in handleIntent, but checkPayable does not run on this
                            // path.
                            setupToolbar()
                            showPostingReportDialog()
                            initCollapsingToolbar()
                            initButtons()
                            initCommentsList()
                            loadCurrentUser()
                            initAds()
                            initImageSlider()
                            loadBannerImage(null)
                            loadPosterUser(this@BannerDetailActivity.banner)
                            showBannerDetails(this@BannerDetailActivity.banner)
                            // loadComments removes the previous comments listener before it adds
                            // the new one.
                            loadComments()
                            // Dismissed only after every view has been filled in.
                            runOnUiThread { alertDialog.dismiss() }
                        }
                    }

                    // A failed read leaves nothing to show, so the error is toasted and the screen
                    // closes.
                    override fun onCancelled(databaseError: DatabaseError) {
                        runOnUiThread {
                            alertDialog.dismiss()
                            val helperTools = HelperTools(this@BannerDetailActivity)
                            val message = databaseError.message
                            helperTools.toastStatus(message, Toast.LENGTH_LONG, ToastType.FAILURE)
                            finish()
                        }
                    }
                })
        // keepSynced keeps this location synced locally even while no listener is attached.
        databaseReference.keepSynced(true)
    }

    /**
     * First refreshes the separator and list from whatever comments are held, then attaches a
     * persistent listener in place of the last one. It is called from onResume, and onPause
     * removes the listener.
     */
    private fun loadComments() {
        // The first block refreshes the separator count and the list from what is already held, so
        // after a pause the screen shows the last known comments at once. With 5 held comments the
        // separator shows 5 before any new data arrives.
        runOnUiThread {

            // update the visibility of the separator comments view
            val separatorCommentsView = findViewById<TextView>(ViewIds.bannerDetailCommentsSeparator)
            if (separatorCommentsView != null) {
                // view_separator_comments_title is a format that takes the comment count.
                separatorCommentsView.text = String.format(resources.getString(R.string.view_separator_comments_title), comments.size)
            }
            commentAdapter?.notifyDataSetChanged()
            updateCommentsVisibility()
        }

        // query and retrieve comments from firebase
        val databaseReference = FirebaseDatabase.getInstance().getReference("/banners-comments/${banner?.bannerId}")
        // Ordered by dateAdded so that the reversal in the callback gives newest first.
        val query = databaseReference.orderByChild("dateAdded")

        // add value event listener to be called when data is changed, in place of the last one
        commentsListener?.let { commentsQuery?.removeEventListener(it) }
        // Removing the old listener first means repeated onResume calls never stack listeners on
        // the same comments.
        commentsQuery = query
        // addValueEventListener returns the listener it was given, and that is kept for removal in
        // onPause.
        commentsListener = query.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {}
            // Every snapshot carries the full set of comments, so the list is rebuilt from
            // scratch: cleared, filled with published comments only, then reversed. Ascending
            // dateAdded A<B<C becomes C, B, A. The UI update is then posted to the main thread.
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // clear the list first
                comments.clear()

                // fetch comments from firebase
                for (snapshot in dataSnapshot.children) {
                    // fetch and map single comment object
                    val comment = snapshot.getValue(Comment::class.java) ?: return

                    // get only published items
                    if (comment.published) {
                        // Unpublished comments never enter the list, so they do not count toward
                        // the separator number.
                        comments.add(comment)
                    }
                }

                // reverse the order of the comments list
                comments.reverse()

                // Uses the same separator format as the refresh above, now with the new count.
                runOnUiThread {
                    // update the visibility of the separator comments view
                    val separatorCommentsView = findViewById<TextView>(ViewIds.bannerDetailCommentsSeparator)
                    if (separatorCommentsView != null) {
                        separatorCommentsView.text = String.format(resources.getString(R.string.view_separator_comments_title), comments.size)
                    }

                    // notify the adapter
                    commentAdapter?.notifyDataSetChanged()
                    updateCommentsVisibility()
                }

                // check in case we are supposed to scroll to some position in the list
                val commentId = pendingBundle?.getString("comment_id", "")
                // An empty default means no scroll. Indexes are taken after the reversal, so a
                // target that ends up third is scrolled to position 2. The loop runs on every data
                // change, and if several comments match, the last match wins.
                if (commentId != null && commentId.isNotEmpty()) {
                    for ((index, comment) in comments.withIndex()) {
                        if (comment.commentId == commentId) {
                            // scroll to our index
                            commentsList?.scrollToPosition(index)
                        }
                    }
                }
            }
        })
        // Keeps the comments location synced locally even between listeners.
        query.keepSynced(true)
    }

    /**
     * Requires a signed-in Firebase user, because firebaseUser!! throws otherwise.
     */
    private fun loadCurrentUser() {
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        val userId = firebaseUser!!.uid
        val userRef = FirebaseDatabase.getInstance().getReference("/users/${userId}")
        // This is a persistent listener, so currentUser stays current for openAddComment, which
        // passes it on as EXTRA_CURRENT_USER. It replaces the last one and goes at onDestroy.
        userListener?.let { userQuery?.removeEventListener(it) }
        userQuery = userRef
        // A persistent listener: every change to the user node calls setCurrentUser again, with
        // null if the node is missing.
        userListener = userRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                setCurrentUser(dataSnapshot.getValue(User::class.java))
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }

    /**
     * Reads the poster's user node once. On success it sets poster, the photo, the transition
     * name, the profile click, the verified styling and the "posted by" text. On cancel only the
     * default icon is set, and a node that maps to null changes nothing.
     */
    private fun loadPosterUser(banner: Banner?) {
        if (banner != null) {

            // get user id
            val postUserId = banner.userId

            // use post user id to get post user
            val userRef = FirebaseDatabase.getInstance().getReference("/users/$postUserId")
            userRef.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // get post mUser object
                    val user = dataSnapshot.getValue(User::class.java)
                    // poster is set only here, so the call dialog, openWhatsApp and openAddComment
                    // see null until this read succeeds.
                    if (user != null) {
                        poster = user

                        // initialize image options
                        val options = RequestOptions()
                        // An empty imageUrl falls back to the bundled default picture instead of a
                        // Glide load.
                        if (poster?.imageUrl!!.isNotEmpty()) {
                            Glide
                                    .with(applicationContext)
                                    .asBitmap()
                                    .load(poster?.imageUrl)
                                    .apply(options.diskCacheStrategy(DiskCacheStrategy.DATA))
                                    .into(findViewById<View>(ViewIds.bannerDetailUserImageview) as CircleImageView)
                        } else {
                            // set default user icon
                            val userImageView = findViewById<CircleImageView>(ViewIds.bannerDetailUserImageview)
                            userImageView.setImageResource(R.drawable.user_empty_profile_picture)
                        }
                        val imageView = findViewById<CircleImageView>(ViewIds.bannerDetailUserImageview)
                        // The userId serves as the transition name; bindPosterClick passes the
                        // same value to ProfileActivity and uses it in the shared-element pair.
                        ViewCompat.setTransitionName(imageView, poster?.userId)
                        bindPosterClick(user)

                        // update if user is a verified professional
                        val isVerifiedUser = isVerifiedUser(poster?.userId)
                        // Verified posters get the verify_circled icon after their name and a
                        // colorPrimary border; others get no icon and a textColorF2 border.
                        val colorResource: Int
                        if (isVerifiedUser) {
                            val tvUsername = findViewById<TextView>(ViewIds.bannerDetailUsername)
                            tvUsername.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.verify_circled, 0)
                            colorResource = R.color.colorPrimary
                        } else {
                            val tvUsername = findViewById<TextView>(ViewIds.bannerDetailUsername)
                            tvUsername.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                            colorResource = R.color.textColorF2
                        }
                        val userImageView = findViewById<CircleImageView>(ViewIds.bannerDetailUserImageview)
                        // The border color follows whichever branch was taken above.
                        userImageView.borderColor = ContextCompat.getColor(this@BannerDetailActivity, colorResource)

                        // update post username
                        val tvPosterName = findViewById<TextView>(ViewIds.bannerDetailUsername)
                        val postedBy = String.format(resources.getString(R.string.offer_detail_posted_by), poster?.username)
                        tvPosterName.text = postedBy
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    // set default user icon
                    findViewById<CircleImageView>(ViewIds.bannerDetailUserImageview)
                            .setImageResource(R.drawable.user_empty_profile_picture)
                }
            })
        }
    }

    /**
     * Opens NewCommentActivity with the banner id, the poster's name, photo and id,
     * DataType.BANNER and the current user, sliding it up over this screen.
     */
    private fun openAddComment() {
        Timber.d("Handling Add Comment")
        val addComment = Intent(this, NewCommentActivity::class.java)
        addComment.putExtra("EXTRA_DATA_ID_KEY", banner?.bannerId)
        addComment.putExtra("EXTRA_OTHER_USERNAME", poster?.username)
        addComment.putExtra("EXTRA_OTHER_IMAGE_URL", poster?.imageUrl)
        addComment.putExtra("EXTRA_OTHER_USER_ID", poster?.userId)
        addComment.putExtra("EXTRA_DATA_TYPE", DataType.BANNER)
        // currentUser may still be null if the user listener has not delivered yet.
        addComment.putExtra("EXTRA_CURRENT_USER", currentUser)
        startActivityForResult(addComment, 8864)
        overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
    }

    private fun openReportDialog() {
        reportDialog.show()
    }

    /**
     * The ad starts INVISIBLE so it keeps its space while loading, becomes VISIBLE on load, and
     * becomes GONE on failure so its space collapses.
     */
    private fun initAds() {
        adView = findViewById<AdView>(R.id.ad_view_banner_detail)
        adView?.visibility = View.INVISIBLE

        val builder = AdRequest.Builder()
        val adRequest = builder.build()
        adView?.loadAd(adRequest)
        adView?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Timber.i("Ad Loaded")
                adView?.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                // Code to be executed when an ad request fails.
                adView?.visibility = View.GONE
                // Only these four error codes are logged, and any other code is ignored after
                // hiding the view.
                when (errorCode) {
                    AdRequest.ERROR_CODE_INTERNAL_ERROR -> Timber.e("Something happened internally; for instance, an invalid response was received from the ad server.")
                    AdRequest.ERROR_CODE_INVALID_REQUEST -> Timber.e("The ad request was invalid; for instance, the ad unit ID was incorrect.")
                    AdRequest.ERROR_CODE_NETWORK_ERROR -> Timber.e("The ad request was unsuccessful due to network connectivity.")
                    AdRequest.ERROR_CODE_NO_FILL -> Timber.e("The ad request was successful, but no ad was returned due to lack of ad inventory.")
                }
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                Timber.i("Ad Opened")

            }

            override fun onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                Timber.i("Ad Left Application")

            }

            override fun onAdClosed() {
                // Code to be executed when when the user is about to return
                // to the app after tapping on an ad.
                Timber.i("Ad Closed")

            }
        }
    }

    /**
     * The call button goes through the confirmation dialog before makeCall, while the message
     * button opens WhatsApp directly.
     */
    private fun initButtons() {
        callButton = findViewById<Button>(R.id.banner_detail_btn_call)
        messageButton = findViewById<Button>(R.id.banner_detail_btn_message)
        callButton?.setOnClickListener { showCallDialog() }
        messageButton?.setOnClickListener { openWhatsApp() }
    }

    private fun initCollapsingToolbar() {
        val collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.banner_detail_collapsing_toolbar)
    }

    /**
     * Binds the shared comments list to a vertical RecyclerView with dividers. It must run before
     * loadComments can show anything, since updateCommentsVisibility returns early without an
     * adapter.
     */
    private fun initCommentsList() {
        commentsList = findViewById<RecyclerView>(R.id.banner_detail_list_comments)
        commentAdapter = CommentAdapter(comments, applicationContext)
        // Stable ids let the RecyclerView keep item identity across the notifyDataSetChanged calls
        // in loadComments.
        commentAdapter?.setHasStableIds(true)
        val layoutManager = LinearLayoutManager(this)
        commentsList?.layoutManager = layoutManager
        commentsList?.adapter = commentAdapter

        // divider between the comments
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.list_divider)!!)
        commentsList?.addItemDecoration(dividerItemDecoration)
    }

    /**
     * ACTION_CALL dials at once and needs CALL_PHONE. Without it the permission is requested, and
     * onRequestPermissionsResult calls this again once it is granted.
     */
    private fun makeCall() {
        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse("tel:" + poster?.mobileNumber)
        // Checked on each call, so a permission revoked after a grant leads back to the request.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(intent)
        } else {
            requestCallPermission()
        }
    }

    /**
     * Fills in the title, price, HTML description, category, city, map and age. Does nothing for a
     * null banner.
     */
    private fun showBannerDetails(banner: Banner?) {
        if (banner != null) {
            val tvTitle = findViewById<TextView>(ViewIds.bannerDetailTitle)
            tvTitle.text = banner.title

            // update banner price
            updatePriceDisplay(banner.pricingType)
            val tvDescription = findViewById<TextView>(ViewIds.bannerDetailDescription)
            tvDescription.text = HtmlCompat.fromHtml(banner.description, HtmlCompat.FROM_HTML_MODE_LEGACY)
            val publicationTypes = resources.getStringArray(R.array.array_banner_types)
            val tvCategory = findViewById<TextView>(ViewIds.bannerDetailCategory)
            // typeId is a numeric string used as an index into array_banner_types, so "2" shows
            // the third entry.
            tvCategory.text = publicationTypes[banner.typeId.toInt()]
            val tvCity = findViewById<TextView>(ViewIds.bannerDetailCity)
            tvCity.text = banner.city

            // check if we have coordinates
            if (banner.latitude.isNotEmpty() && banner.longitude.isNotEmpty()) {
                // show map image
                val lat = banner.latitude
                val lng = banner.longitude
                val markerList = ArrayList<StaticMarkerAnnotation>()
                val markerBuilder = StaticMarkerAnnotation.builder()
                // The marker color is given as red, green and blue components.
                markerBuilder.color(56, 142, 60)
                // Point.fromLngLat takes longitude first, so latitude "5.3" with longitude "-4.0"
                // becomes fromLngLat(-4.0, 5.3).
                markerBuilder.lnglat(Point.fromLngLat(lng.toDouble(), lat.toDouble()))
                val marker = markerBuilder.build()
                markerList.add(marker)
                val staticMapBuilder = MapboxStaticMap.builder()
                staticMapBuilder.accessToken(getString(R.string.mapbox_access_token))
                staticMapBuilder.styleId("streets-v10")
                staticMapBuilder.cameraPoint(Point.fromLngLat(lng.toDouble(), lat.toDouble()))
                staticMapBuilder.cameraZoom(14.0)
                staticMapBuilder.width(600)
                // A 600 by 300 image at zoom 14 with retina on requests double resolution for
                // sharper display.
                staticMapBuilder.height(300)
                staticMapBuilder.retina(true)
                staticMapBuilder.logo(true)
                staticMapBuilder.attribution(true)
                staticMapBuilder.staticMarkerAnnotations(markerList)
                val staticMap = staticMapBuilder.build()
                val url = staticMap.url().toString()
                val options = RequestOptions()
                Glide
                        .with(applicationContext)
                        .load(url)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(options.diskCacheStrategy(DiskCacheStrategy.DATA))
                        .into(findViewById<View>(ViewIds.bannerDetailMapImageview) as ImageView)
                // Tapping the map opens MapActivity with the whole banner.
                findViewById<ImageView>(ViewIds.bannerDetailMapImageview).setOnClickListener {
                    val map = Intent(this@BannerDetailActivity, MapActivity::class.java)
                    map.putExtra("banner", banner)
                    startActivity(map)
                    overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
                }
            } else {
                // Without both coordinates the map image is hidden entirely.
                val ivMap = findViewById<ImageView>(ViewIds.bannerDetailMapImageview)
                ivMap.visibility = View.GONE
            }

            // format date output string
            if (banner.dateCreated != "") {
                val dateString = banner.dateCreated
                // HelperTools.simpleDateFormat is shared: sendReport sets its time zone to UTC,
                // and that setting stays in place for this parse.
                val postedOn = HelperTools.simpleDateFormat.parse(dateString)
                val tvDatePosted = findViewById<TextView>(ViewIds.bannerDetailDateSince)
                // date_util_output is a format filled with the relative time that getTimeAgo
                // returns.
                tvDatePosted.setText(String.format(resources.getString(R.string.date_util_output), HelperTools(this).getTimeAgo(postedOn)))
            }
        }
    }

    private fun requestCallPermission() {
        // 9000 is the request code that onRequestPermissionsResult matches.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 9000)
    }

    /**
     * Writes the report under /reports/banners/<id>. The push key becomes reportId, and the
     * reporter's uid and a UTC timestamp are added before the single setValue.
     */
    private fun sendReport() {
        // Write new report
        val mReport = FirebaseDatabase.getInstance().getReference("/reports/banners/${banner?.bannerId}").push()
        report.dataId = banner?.bannerId!!
        val firebaseAuth = FirebaseAuth.getInstance()
        // Requires a signed-in user, because uid!! throws otherwise.
        report.reporterUserId = firebaseAuth.uid!!
        val newUserKey = mReport.key
        // Changes the time zone of the shared formatter for every later user of it as well.
        HelperTools.simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val currentDateAndTime = HelperTools.simpleDateFormat.format(Date())
        report.reportId = newUserKey!!
        report.dateReported = currentDateAndTime
        // Both listeners dismiss the progress dialog shown in onClick before toasting.
        mReport.setValue(report)
                .addOnSuccessListener {
                    // end loading
                    reportProgressDialog.dismiss()
                    val helperTools = HelperTools(this@BannerDetailActivity)
                    val message = getString(R.string.thanks_for_your_report)
                    helperTools.toastStatus(message, Toast.LENGTH_SHORT, ToastType.SUCCESS)
                    Timber.i("Successfully saved report to Firebase Database")
                }
                .addOnFailureListener { exception ->
                    // end loading
                    reportProgressDialog.dismiss()
                    val helperTools = HelperTools(this@BannerDetailActivity)
                    val defaultMessage = getString(R.string.failed_to_send_your_report)
                    val message = defaultMessage + exception.localizedMessage
                    helperTools.toastStatus(message, Toast.LENGTH_SHORT, ToastType.FAILURE)
                    Timber.e("Failed to save user to Firebase Database: " + exception.localizedMessage)
                }
    }

    /**
     * Returning true makes the banner detail menu visible.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.nav_menu_banner_detail, menu)
        return true
    }

    /**
     * Report and add-comment consume the event. Home triggers back navigation and then still falls
     * through to super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Handle menu action
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.menu_report -> {
                openReportDialog()
                return true
            }
            R.id.menu_add_comment -> {
                // Add comment
                openAddComment()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Opens the poster's profile, with a shared-element transition on the photo on Lollipop and
     * later.
     */
    private fun bindPosterClick(user: User?) {
        // handle profile image click event
        findViewById<CircleImageView>(ViewIds.bannerDetailUserImageview).setOnClickListener(View.OnClickListener {
            // To prevent action being performed twice when button is clicked on
            val now = System.currentTimeMillis()
            // Ignores taps within 1000 ms of the last accepted one: with taps at 0 and 400 ms the
            // second is dropped, while a tap at 1200 ms goes through. startTime is updated only on
            // accepted taps.
            if (now - startTime < 1000) {
                return@OnClickListener
            }
            startTime = now
            val profile = Intent(this@BannerDetailActivity, ProfileActivity::class.java)
            // loadPosterUser binds this only with a non-null user, so the !! holds.
            profile.putExtra("user", user!!)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                profile.putExtra("EXTRA_USER_IMAGE_TRANSITION_NAME",
                        user.userId)
                val imageView = findViewById<CircleImageView>(ViewIds.bannerDetailUserImageview)
                // The pair name matches the transition name that loadPosterUser set on this view.
                val p1 = Pair.create<View, String>(imageView, user.userId)
                val options = ActivityOptionsCompat
                        .makeSceneTransitionAnimation(this@BannerDetailActivity, p1)
                startActivity(profile, options.toBundle())
            } else {
                startActivity(profile)
            }
        })
    }

    private fun onPayableBanner() {
    }

    /**
     * Handles only request code 9000. An empty grantResults array, as when the request is
     * interrupted, counts as a denial and shows the warning with the poster's number.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 9000) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                makeCall()
            } else {
                val helperTools = HelperTools(this)
                val message = String.format(resources.getString(R.string.permission_denied_for_making_call_to), poster?.mobileNumber)
                helperTools.toastStatus(message, Toast.LENGTH_LONG, ToastType.WARNING)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Attaches the comments listener each time the screen comes to the front; onPause removes
        // it.
        loadComments()
    }

    override fun onPause() {
        // Stops comment updates while the screen is not in the foreground.
        commentsListener?.let { commentsQuery?.removeEventListener(it) }
        super.onPause()
    }

    override fun onDestroy() {
        // The user listener outlives pauses, so currentUser stays up to date until the activity is
        // destroyed.
        userListener?.let { userQuery?.removeEventListener(it) }
        super.onDestroy()
    }

    /**
     * Builds a WhatsApp send link with the poster's trimmed number and a prefilled message naming
     * the banner, and hands it to whatever app handles ACTION_VIEW.
     */
    private fun openWhatsApp() {
        val message = String.format(getString(R.string.whatsapp_intent), banner?.title?.trim())
        val url = String.format("https://api.whatsapp.com/send?phone=%s&text=%s", poster?.mobileNumber?.trim(), message)
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(browserIntent)
    }

    /**
     * Updates the display label of the banner price
     *
     * @param pricingType pricing type of banner price
     */
    private fun updatePriceDisplay(pricingType: Int) {
        // Type 0 shows the numeric price with the currency code XOF, and types 1 to 3 show the
        // fixed label at that index with a matching color. Any other value keeps the type 0 color
        // and leaves the text unchanged. For example, type 2 shows priceArray[2] on
        // banner_price_type_2.
        var colorView = R.color.banner_price_type_0
        val tvPrice = findViewById<TextView>(ViewIds.bannerDetailPrice)

        // update the price display value
        if (pricingType == 0) {
            // update pricing display symbol and value
            tvPrice.text = HelperTools(this).displayPrice(banner?.price!!, "XOF")
        } else if (pricingType in 1..3) {
            // update pricing display symbol and value
            val priceArray = resources.getStringArray(R.array.array_new_banner_price_values)
            // Indexes by banner.pricingType, which showBannerDetails passes in as the same value
            // as pricingType.
            tvPrice.text = priceArray[banner?.pricingType!!]
            when (pricingType) {
                1 -> colorView = R.color.banner_price_type_1
                2 -> colorView = R.color.banner_price_type_2
                else -> colorView = R.color.banner_price_type_3
            }
        }
        // Requires the price view's background to resolve to a GradientDrawable; setColor then
        // recolors it in place.
        val bgShape = tvPrice.background.current as GradientDrawable
        // set the correct color
        bgShape.setColor(ContextCompat.getColor(this, colorView))
    }

    /**
     * Called by the user listener on every change to the current user's node.
     */
    fun setCurrentUser(currentUser: User?) {
        this.currentUser = currentUser
    }

}
