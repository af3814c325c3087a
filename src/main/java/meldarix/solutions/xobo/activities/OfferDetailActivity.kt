/*
 * Shows one offer with its images, price, description, category, city, map preview, posting age,
 * seller and comments, and lets the viewer call the seller, message them on WhatsApp, comment,
 * report or favorite the offer, while the seller can edit or delete it. The offer comes either as
 * a parcelable intent extra or, given only an id, from a live Realtime Database read of
 * /offers/<id>; either way the same chain runs: setupButtons, setupImageSlider, showFirstImage,
 * loadOfferSeller and populateOffer. The seller record arrives on its own listener and fills the
 * seller field, which the call, WhatsApp, comment and menu code then read. The comments list and
 * its adapter share one ArrayList that loadComments refills in place, so setupComments must run
 * before any load. The activity is the click listener for its report and confirm dialogs, whose
 * buttons all arrive in onClick.
 */
package meldarix.solutions.xobo.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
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
import androidx.core.text.HtmlCompat
import androidx.core.util.Pair
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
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
import com.like.LikeButton
import com.like.OnLikeListener
import com.mapbox.api.staticmap.v1.MapboxStaticMap
import com.mapbox.api.staticmap.v1.models.StaticMarkerAnnotation
import com.mapbox.geojson.Point

import de.hdodenhof.circleimageview.CircleImageView

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone


import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.ViewIds
import meldarix.solutions.xobo.adapters.CommentAdapter
import meldarix.solutions.xobo.models.Comment
import meldarix.solutions.xobo.models.Offer
import meldarix.solutions.xobo.models.Report
import meldarix.solutions.xobo.models.User
import meldarix.solutions.xobo.utils.DataType
import meldarix.solutions.xobo.utils.HelperTools
import meldarix.solutions.xobo.utils.NetworkUtils
import meldarix.solutions.xobo.utils.TinyDB
import meldarix.solutions.xobo.utils.ToastType
import meldarix.solutions.xobo.views.Slider
import timber.log.Timber
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import androidx.core.view.ViewCompat

/**
 * Implements View.OnClickListener so that it can be handed to the inherited report and confirm
 * dialogs; onClick then routes by view id.
 */
@Suppress("PrivatePropertyName", "ConstantConditionIf")
class OfferDetailActivity : DialogActivity(), View.OnClickListener {

    private var toolbar: Toolbar? = null

    /**
     * Set from the intent extra or by fetchOffer; many steps use it with !!, so they may run only
     * once it is non-null.
     */
    private var offer: Offer? = null

    /**
     * Null until the seller listener in loadOfferSeller delivers a User; call, WhatsApp, comment
     * extras and the owner check in the menus all read it.
     */
    private var seller: User? = null

    private var callButton: Button? = null
    private var payButton: Button? = null

    private var messageButton: Button? = null

    private var commentsList: RecyclerView? = null
    private var commentAdapter: CommentAdapter? = null

    /**
     * The same instance is handed to CommentAdapter, so it must be mutated in place and never
     * reassigned, or the adapter would keep showing the old list.
     */
    private val comments = arrayListOf<Comment>()
    /**
     * Filled asynchronously by loadCurrentUser; while it is null, addComment starts nothing.
     */
    private var currentUser: User? = null
    private var adView: AdView? = null

    private var remoteConfig: FirebaseRemoteConfig? = null

    /**
     * Replaced with a fresh Report on every send tap, so fields from an earlier report never carry
     * over.
     */
    private var report = Report()
    /**
     * Snapshot of the offer's image URLs that the full-screen slider receives; rebuilt each time
     * setupImageSlider runs.
     */
    private val imageUrls: ArrayList<String> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Pans the window instead of resizing it when the keyboard opens, so the collapsing layout
        // keeps its size.
        @Suppress("DEPRECATION")
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        setContentView(R.layout.activity_offer_detail_payment)

        setupToolbar()

        // Builds the report and progress dialogs up front so the report menu item can show them at
        // any later time.
        promptReport()

        loadCurrentUser()

        setupAd()

        setupComments()

        setupPlaceholder()

        // Kept before any fetch so loadComments can later read a comment_id from it and scroll to
        // that comment.
        pendingBundle = intent.extras

        setupRemoteConfig()

        // With no extras nothing is loaded and the screen keeps its empty layout.
        if (intent.extras != null) {
            offer = intent.getParcelableExtra("EXTRA_OFFER_ITEM")
            if (offer != null) {
                setupButtons()

                setupImageSlider()

                showFirstImage(savedInstanceState)

                loadOfferSeller(offer)

                populateOffer(offer)
            } else {
                // Without the offer itself, only an id is available; when the data_id extra is
                // absent, the literal default is used as the id.
                val postId = pendingBundle!!.getString("data_id", "N/A")
                // Must come before fetchOffer, because it is what creates alertDialog, which
                // fetchOffer shows and dismisses.
                showLoadingDialog()
                fetchOffer(postId)
            }
        }
    }

    /**
     * Builds a confirmation dialog whose text is an HTML string resource with the seller's
     * username formatted in; Call dismisses it and goes on to placeCall, Cancel only dismisses it.
     */
    private fun showCallDialog() {
        val callDialog: AlertDialog
        val viewGroup = findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_outgoingcall, viewGroup, false)
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)
        callDialog = builder.create()
        callDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val textInfo = dialogView.findViewById<TextView>(R.id.dialog_outgoingcall_info)

        var loadMsg = resources.getString(R.string.you_are_about_to_make_an_outgoing_call_to)

        loadMsg = String.format(loadMsg, seller?.username)
        // The framework Html.fromHtml with flags exists from API 24; older devices use the
        // HtmlCompat equivalent.
        val text = if (Build.VERSION.SDK_INT >= 24) {
            Html.fromHtml(loadMsg, 0)
        } else {
            HtmlCompat.fromHtml(loadMsg, 0)
        }
        textInfo.text = text
        val buttonCall = dialogView.findViewById<Button>(R.id.buttonCall)
        buttonCall.setOnClickListener(object : View.OnClickListener {

            override fun onClick(p0: View?) {
                callDialog.dismiss()

                placeCall()
            }
        })

        val buttonCancel = dialogView.findViewById<Button>(R.id.buttonCancel)
        buttonCancel.setOnClickListener(DismissOnClickListener(callDialog))
        callDialog.show()
    }

    /**
     * Shows the list when the adapter has rows and the empty-comments text otherwise; the !! needs
     * setupComments to have run first.
     */
    private fun updateCommentsVisibility() {
        if (commentAdapter?.itemCount!! > 0) {
            commentsList?.visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.offerDetailEmptyCommentsView).visibility = View.GONE
        } else {
            commentsList?.visibility = View.GONE
            findViewById<TextView>(ViewIds.offerDetailEmptyCommentsView).visibility = View.VISIBLE
        }
    }
    /**
     * Requires a loaded offer, because the id is taken with !!; the progress dialog was shown by
     * onClick before this runs.
     */
    private fun deleteOffer() {
        val offerId = offer?.offerId!!
        val postsReference = FirebaseDatabase.getInstance().reference
        // The offer is unpublished rather than removed from the database, in /offers/ and in the
        // lists' copies that posting it made.
        postsReference
                .updateChildren(hashMapOf<String, Any>("/offers/$offerId/published" to false,
                        "/v1/data/offers/users-offers/${offer?.userId}/$offerId/published" to false,
                        "/v1/data/offers/offers-users/$offerId/offer/published" to false))
                .addOnSuccessListener(object : OnSuccessListener<Void> {
                    // On success the progress dialog closes, a toast confirms and the screen goes
                    // back.
                    override fun onSuccess(v: Void?) {
                        reportProgressDialog.dismiss()

                        runOnUiThread { HelperTools(this@OfferDetailActivity).toastStatus(getString(R.string.offer_deleted_successfully), Toast.LENGTH_SHORT, ToastType.SUCCESS) }

                        this@OfferDetailActivity.onBackPressed()
                    }
                })
                .addOnFailureListener(object : OnFailureListener {
                    // On failure the screen stays open and the toast appends the exception's
                    // localized message to the error text.
                    override fun onFailure(p0: Exception) {
                        reportProgressDialog.dismiss()
                        HelperTools(this@OfferDetailActivity).toastStatus(getString(R.string.couldnt_delete_offer) + p0.localizedMessage, Toast.LENGTH_SHORT, ToastType.FAILURE)
                    }
                })
    }
    /**
     * Reads the offer's comments once, ordered by dateAdded ascending, keeps only published ones
     * and reverses them so the newest comes first; for example, A, B, C by date becomes C, B, A.
     */
    private fun loadComments() {
        val commentsReference: Query = FirebaseDatabase.getInstance()
                .getReference("/offers-comments/${offer?.offerId}").orderByChild("dateAdded")
        commentsReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
            }

            override fun onDataChange(p0: DataSnapshot) {
                comments.clear()
                for (snapshot in p0.children) {
                    // A child that does not map to a Comment ends the handler here, so the cleared
                    // list is neither counted nor redrawn in that pass.
                    val comment: Comment = snapshot.getValue(Comment::class.java) ?: return
                    if (comment.published) {
                        comments.add(comment)
                    }
                }
                comments.reverse()

                runOnUiThread {
                    // The separator title is formatted with the published count, so three
                    // published comments give a title built from the number 3.
                    findViewById<TextView>(ViewIds.commentsSeparatorView)?.text = String.format(resources.getString(R.string.view_separator_comments_title), comments.size)

                    commentAdapter?.notifyDataSetChanged()

                    updateCommentsVisibility()
                }

                // When the screen was opened for a specific comment, the list scrolls to that
                // comment's index; the scan does not stop at a match, so with duplicate ids the
                // last one wins.
                val pendingNavigationCommentId = pendingBundle?.getString("comment_id", "")
                if (pendingNavigationCommentId?.isNotEmpty() == true) {
                    for ((index, comment) in comments.withIndex()) {
                        if (comment.commentId == pendingNavigationCommentId) {
                            commentsList?.scrollToPosition(index)
                        }
                    }
                }
            }
        })
        // Asks the database client to keep this path's local copy current, so later single reads
        // can be served from cache.
        commentsReference.keepSynced(true)

    }
    /**
     * Reads the signed-in user's record once and stores it through setCurrentUser; a cancelled
     * read leaves currentUser null.
     */
    private fun loadCurrentUser() {
        val userId = FirebaseAuth.getInstance().getUid()
        val detailReference = FirebaseDatabase.getInstance().getReference("/users/$userId")
        detailReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
            }

            override fun onDataChange(p0: DataSnapshot) {
                setCurrentUser(p0.getValue(User::class.java))
            }
        })
    }
    /**
     * Loads the offer by id on a persistent listener, so every later change to the offer record
     * reruns the whole view setup.
     */
    private fun fetchOffer(offerId: String) {
        runOnUiThread {
            Timber.e("fetchOffer Show Dialog : offerId = $offerId")
            alertDialog.show()
        }
        val postReference: Query = FirebaseDatabase.getInstance()
                .getReference("/offers/$offerId").orderByChild("dateCreated")
        postReference.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(p0: DatabaseError) {
                runOnUiThread {
                    alertDialog.dismiss()
                    HelperTools(this@OfferDetailActivity).toastStatus(p0.message, Toast.LENGTH_LONG, ToastType.FAILURE)
                    this@OfferDetailActivity.finish()
                }
            }

            // A snapshot that maps to no Offer closes the dialog and the screen; otherwise the
            // same setup chain as onCreate runs, plus loadComments.
            override fun onDataChange(p0: DataSnapshot) {
                offer = p0.getValue(Offer::class.java)

                // No offer at this id: the loading dialog closes with the screen, before any view setup.
                if(offer == null) {
                    Timber.e("OFFER IS NULL !!!")
                    runOnUiThread { alertDialog.dismiss(); finish() }
                    return
                }

                Timber.e("Fetch Offer onDataChange : OfferId = ${offer!!.offerId}")
                Timber.e("Fetch Offer onDataChange : OfferId = ${offer!!.title}")
                Timber.e("Fetch Offer onDataChange : OfferId = ${offer!!.offerId}")
                Timber.e("Fetch Offer onDataChange : OfferId = ${offer!!.title}")

                // Kept in the same order as onCreate so the buttons exist before
                // populateOfferSellerDetails changes the pay button.
                setupButtons()
                setupImageSlider()
                showFirstImage(null)
                loadOfferSeller(offer)

                populateOffer(offer)

                loadComments()

                runOnUiThread { alertDialog.dismiss() }
            }
        })
        // Keeps the local cache of this offer path up to date between reads.
        postReference.keepSynced(true)
    }
    /**
     * A null offer does nothing; otherwise the seller record is watched on a persistent listener,
     * so profile changes refresh the seller block.
     */
    private fun loadOfferSeller(offer: Offer?) {
        offer?.let { sellerOffer ->
            val detailReference = FirebaseDatabase.getInstance()
                    .getReference("/users/${sellerOffer.userId}")
            detailReference.addValueEventListener(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {
                    // If the read is cancelled only the avatar falls back to the empty-profile
                    // drawable; name, badge and click stay as they were.
                    findViewById<CircleImageView>(ViewIds.offerDetailUserImageview).setImageResource(R.drawable.user_empty_profile_picture)
                }

                override fun onDataChange(data: DataSnapshot) {
                    // A snapshot that maps to no User leaves the previous seller details on
                    // screen.
                    val user: User? = data.getValue(User::class.java)

                    user?.let {
                        populateOfferSellerDetails(it, sellerOffer)
                    }
                }
            })
        }
    }

    /**
     * Stores the seller first, since every later step reads it back through currentSeller(), then
     * sets pay button, avatar, transition name, profile click, verified badge and the "posted by"
     * text.
     */
    private fun populateOfferSellerDetails(user: User, offer: Offer) {
        seller = user

        // Pay shows only when the seller has payment enabled, the offer is payable and its pricing
        // type is 0 or 2; for example, payment true, payable true and type 1 hides it.
        if (currentSeller()?.payment!! && offer.payable && (offer.pricingType == 0 || offer.pricingType == 2)) {
            payButton?.visibility = View.VISIBLE
        } else {
            payButton?.visibility = View.GONE
        }

        val options = RequestOptions()

        // An empty image URL gets the placeholder drawable; a non-empty one is loaded as a bitmap
        // with the original data cached on disk.
        if (currentSeller()?.imageUrl!!.isNotEmpty()) {
            Glide.with(applicationContext)
                    .asBitmap()
                    .load(currentSeller()?.imageUrl)
                    .apply(options.diskCacheStrategy(DiskCacheStrategy.DATA))
                    .into(findViewById<CircleImageView>(ViewIds.offerDetailUserImageview))
        } else {
            findViewById<CircleImageView>(ViewIds.offerDetailUserImageview)
                    .setImageResource(R.drawable.user_empty_profile_picture)
        }

        // Uses the seller's userId as the avatar's transition name, the same string
        // setupProfileClick pairs with the avatar for the shared-element transition.
        ViewCompat.setTransitionName(
                findViewById<CircleImageView>(ViewIds.offerDetailUserImageview),
                currentSeller()?.userId
        )

        setupProfileClick(currentSeller()!!)

        val userImageView = findViewById<CircleImageView>(ViewIds.offerDetailUserImageview)

        // Verified sellers get a badge at the end of the username and a primary-colored avatar
        // border; others have both reset, so a reused view drops an older badge.
        if (isVerifiedUser(currentSeller()?.userId)) {
            findViewById<TextView>(ViewIds.offerDetailUsername)
                    .setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            0,
                            R.drawable.verify_circled,
                            0
                    )
            userImageView.borderColor = ContextCompat.getColor(this, R.color.colorPrimary)
        } else {
            findViewById<TextView>(ViewIds.offerDetailUsername)
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            userImageView.borderColor = ContextCompat.getColor(this, R.color.textColorF2)
        }

        findViewById<TextView>(ViewIds.offerDetailUsername).text = String.format(resources.getString(R.string.offer_detail_posted_by), currentSeller()?.username)
    }

    /**
     * Passes the offer id, the seller's name, image and id, and the data type to the comment
     * screen; it starts only when both currentUser and offer are loaded.
     */
    private fun addComment() {
        Timber.d("Handling Add Comment")

        val intent = Intent(this, NewCommentActivity::class.java)
        intent.putExtra("EXTRA_DATA_ID_KEY", offer?.offerId)
        intent.putExtra("EXTRA_OTHER_USERNAME", seller?.username)
        intent.putExtra("EXTRA_OTHER_IMAGE_URL", seller?.imageUrl)
        intent.putExtra("EXTRA_OTHER_USER_ID", seller?.userId)
        intent.putExtra("EXTRA_DATA_TYPE", DataType.OFFER)

        if (currentUser != null) {
            intent.putExtra("EXTRA_CURRENT_USER", currentUser)
            if (offer != null) {
                intent.putExtra("EXTRA_COMMENT_OFFER", offer)

                // No result handler matches this request code; new comments show up because
                // onResume reloads the list on return.
                startActivityForResult(intent, 8864)

                overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
            }
        }
    }

    /**
     * Prepares the deletion progress dialog and shows the confirm dialog with this activity as
     * listener; deletion itself starts from the buttonConfirm branch of onClick.
     */
    private fun confirmDelete() {
        showProgressDialog(
                getString(R.string.deleting),
                getString(R.string.please_wait_while_deleting_offer)
        )

        showConfirmDialog(
                R.drawable.avd_delete,
                getString(R.string.delete),
                getString(R.string.are_you_sure_you_want_delete_offer),
                getString(R.string.delete),
                this
        )
    }

    private fun handleFavorite() {
        Timber.d("Handling Favorite")
    }

    private fun showReportDialog() {
        reportDialog.show()
    }

    /**
     * ACTION_CALL dials directly and needs CALL_PHONE; without the grant, permission is requested
     * and onRequestPermissionsResult calls this method again once it is granted.
     */
    private fun placeCall() {
        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse("tel:${seller?.mobileNumber}")

        if (ContextCompat.checkSelfPermission(this@OfferDetailActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            startActivity(intent)
        } else {
            requestCallPermission()
        }
    }

    /**
     * Fills title, price badge, HTML description, category name and icon, city, map preview and
     * age from the offer; a null offer changes nothing.
     */
    private fun populateOffer(offer: Offer?) {
        offer?.let {
            findViewById<TextView>(ViewIds.offerDetailTitle).text = it.title

            updatePriceType(it.pricingType)

            findViewById<TextView>(ViewIds.offerDetailDescription).text = HtmlCompat.fromHtml(it.description, HtmlCompat.FROM_HTML_MODE_LEGACY)

            val categories = resources.getStringArray(R.array.array_offer_categories)

            // The category is converted to an Int and used as an index into the category array and
            // the icon lookup, so it must fall within that array's range.
            findViewById<TextView>(ViewIds.offerDetailCategory).text = categories[it.category.toInt()]

            findViewById<TextView>(ViewIds.offerDetailCity).text = it.city

            findViewById<TextView>(ViewIds.offerDetailCategory).setCompoundDrawablesWithIntrinsicBounds(HelperTools(this).getCategoryDrawable(it.category.toInt()), 0, 0, 0)

            // The map preview needs both coordinates; if either string is empty the map image is
            // hidden instead.
            if (it.latitude.isNotEmpty() && it.longitude.isNotEmpty()) {
                val latitude = it.latitude
                val longitude = it.longitude

                val markersList = arrayListOf<StaticMarkerAnnotation>()
                val postLocationMarker = StaticMarkerAnnotation.builder().apply {
                    this.color(56, 142, 60)
                    // Point.fromLngLat takes longitude first, so the strings are parsed in that
                    // order.
                    this.lnglat(Point.fromLngLat(longitude.toDouble(), latitude.toDouble()))
                }.build()

                markersList.add(postLocationMarker)

                // Static map preview centered on the offer location
                val previewImageUrl = MapboxStaticMap.builder().apply {
                    this.accessToken(getString(R.string.mapbox_access_token))
                    this.styleId("streets-v10")
                    // The camera is centered on the same point as the single marker, at zoom 14,
                    // for a 600 by 300 image requested at retina density.
                    this.cameraPoint(Point.fromLngLat(longitude.toDouble(), latitude.toDouble()))
                    this.cameraZoom(14.0)
                    this.width(600)
                    this.height(300)
                    this.retina(true)
                    this.logo(true)
                    this.attribution(true)
                    this.staticMarkerAnnotations(markersList)
                }.build().url().toString()

                val options = RequestOptions()

                Glide.with(applicationContext)
                        .load(previewImageUrl)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(options.diskCacheStrategy(DiskCacheStrategy.DATA))
                        .into(findViewById<ImageView>(ViewIds.offerDetailMapImageview))

                // Tapping the preview opens MapActivity with the whole offer and slides it up over
                // this screen.
                findViewById<ImageView>(ViewIds.offerDetailMapImageview).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        startActivity(Intent(this@OfferDetailActivity, MapActivity::class.java).apply {
                            putExtra("offer", offer)
                        })

                        overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
                    }
                })
            } else {
                findViewById<ImageView>(ViewIds.offerDetailMapImageview).visibility = View.GONE
            }

            // An empty dateCreated leaves the age text as laid out.
            if (it.dateCreated != "") {
                val date = it.dateCreated
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
                // The formatter has no time zone set, so the timestamp is read in the device's
                // default zone before HelperTools turns it into a relative age.
                val newDate = format.parse(date)

                findViewById<TextView>(ViewIds.offerDetailDateSince)
                        .text = String.format(resources.getString(R.string.date_util_output), HelperTools(this).getTimeAgo(newDate))
            }
        }
    }
    /**
     * The request code 9000 is the one onRequestPermissionsResult matches to call placeCall again.
     */
    private fun requestCallPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 9000)
    }
    /**
     * Writes the filled report under /reports/offers/<offerId> with a fresh key; needs a loaded
     * offer and a signed-in user, because both ids are taken with !!.
     */
    private fun sendReport() {
        // push() creates the unique child key on the client, so the report id is known before
        // anything is written.
        val postsReference = FirebaseDatabase.getInstance().getReference("/reports/offers/" + offer?.offerId).push()
        report.dataId = offer?.offerId!!
        report.reporterUserId = FirebaseAuth.getInstance().getUid()!!
        val reportId = postsReference.key
        val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
        // The report time is written in UTC in the same pattern populateOffer parses.
        timestamp.timeZone = TimeZone.getTimeZone("UTC")
        val now = timestamp.format(Date())
        report.reportId = reportId!!
        report.dateReported = now

        postsReference
                .setValue(report)
                .addOnSuccessListener(object : OnSuccessListener<Void> {
                    // Both outcomes close the progress dialog that onClick opened before the
                    // delayed send.
                    override fun onSuccess(v: Void?) {
                        reportProgressDialog.dismiss()

                        HelperTools(this@OfferDetailActivity).toastStatus(getString(R.string.thanks_for_your_report), Toast.LENGTH_SHORT, ToastType.SUCCESS)

                        Timber.i("Successfully saved report to Firebase Database")
                    }
                })
                .addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(it: Exception) {
                        reportProgressDialog.dismiss()

                        HelperTools(this@OfferDetailActivity).toastStatus(getString(R.string.failed_to_send_your_report) + it.localizedMessage, Toast.LENGTH_SHORT, ToastType.FAILURE)

                        Timber.e("Failed to save user to Firebase Database: " + it.localizedMessage)
                    }
                })
    }

    /**
     * Formats a message with the trimmed offer title and opens the WhatsApp send endpoint with the
     * seller's trimmed number through a view intent.
     */
    private fun shareOnWhatsApp() {
        val message: String = java.lang.String.format(getString(R.string.whatsapp_intent), offer?.title?.trim())
        val phone: String = java.lang.String.format("https://api.whatsapp.com/send?phone=%s&text=%s",
                seller?.mobileNumber?.trim(),
                message
        )
        val uri: Uri = Uri.parse(phone)
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * Sets the price badge text and fill color by pricing type: 0 shows the price formatted as
     * XOF, 1 to 4 show the label at that index of the price-type array, and any other value keeps
     * the text and uses the type-0 color.
     */
    private fun updatePriceType(pricingType: Int) {
        when (pricingType) {
            0 -> {
                findViewById<TextView>(ViewIds.offerDetailPrice).text = HelperTools(this).displayPrice(offer!!.price, "XOF")
                // The background must be a GradientDrawable, or this cast throws; setColor changes
                // that drawable directly.
                val drawable = findViewById<TextView>(ViewIds.offerDetailPrice).background.current as GradientDrawable
                drawable.setColor(ContextCompat.getColor(this, R.color.offer_price_type_0))
            }
            1 -> {
                findViewById<TextView>(ViewIds.offerDetailPrice).text = resources.getStringArray(R.array.array_new_offer_price)[offer!!.pricingType]
                val drawable = findViewById<TextView>(ViewIds.offerDetailPrice).background.current as GradientDrawable
                drawable.setColor(ContextCompat.getColor(this, R.color.offer_price_type_1))
            }
            2 -> {
                findViewById<TextView>(ViewIds.offerDetailPrice).text = resources.getStringArray(R.array.array_new_offer_price)[offer!!.pricingType]
                val drawable = findViewById<TextView>(ViewIds.offerDetailPrice).background.current as GradientDrawable
                drawable.setColor(ContextCompat.getColor(this, R.color.offer_price_type_2))
            }
            3 -> {
                findViewById<TextView>(ViewIds.offerDetailPrice).text = resources.getStringArray(R.array.array_new_offer_price)[offer!!.pricingType]
                val drawable = findViewById<TextView>(ViewIds.offerDetailPrice).background.current as GradientDrawable
                drawable.setColor(ContextCompat.getColor(this, R.color.offer_price_type_3))
            }
            4 -> {
                findViewById<TextView>(ViewIds.offerDetailPrice).text = resources.getStringArray(R.array.array_new_offer_price)[offer!!.pricingType]
                val drawable = findViewById<TextView>(ViewIds.offerDetailPrice).background.current as GradientDrawable
                drawable.setColor(ContextCompat.getColor(this, R.color.offer_price_type_4))
            }
            else -> {
                // No text is set for unknown types, so the layout's text stays.
                val drawable = findViewById<TextView>(ViewIds.offerDetailPrice).background.current as GradientDrawable
                drawable.setColor(ContextCompat.getColor(this, R.color.offer_price_type_0))
            }
        }
    }

    /**
     * The ad stays INVISIBLE, keeping its space, until it loads; a failed load sets it to GONE so
     * the space collapses.
     */
    private fun setupAd() {
        findViewById<AdView>(R.id.ad_view_offer_detail)?.apply {
            adView = this
            visibility = View.INVISIBLE
        }

        val adRequest = AdRequest.Builder().build()

        adView?.loadAd(adRequest)

        adView?.adListener = object : AdListener() {

            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Timber.i("Ad Loaded")
                adView?.visibility = View.VISIBLE
            }

            // The integer codes are matched only to pick a log message; any other code is just
            // hidden without a log.
            override fun onAdFailedToLoad(errorCode: Int) {
                // Code to be executed when an ad request fails.
                adView?.visibility = View.GONE
                when (errorCode) {
                    1 -> Timber.e("The ad request was invalid; for instance, the ad unit ID was incorrect.")
                    0 -> Timber.e("Something happened internally; for instance, an invalid response was received from the ad server.")
                    3 -> Timber.e("The ad request was successful, but no ad was returned due to lack of ad inventory.")
                    2 -> Timber.e("The ad request was unsuccessful due to network connectivity.")
                }
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                Timber.i("Ad Opened")
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                Timber.i("Ad Closed")
            }

            override fun onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                Timber.i("Ad Left Application")
            }
        }
    }

    /**
     * Links the shared comments list to the adapter, a vertical linear layout and a custom
     * divider; it must run before the first loadComments.
     */
    private fun setupComments() {
        commentsList = findViewById(R.id.offer_detail_list_comments)
        commentAdapter = CommentAdapter(comments, applicationContext)
        commentAdapter?.notifyDataSetChanged()
        val commentsLayoutManager = LinearLayoutManager(this)
        commentsList?.layoutManager = commentsLayoutManager
        commentsList?.adapter = commentAdapter
        val commentsDivider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        commentsDivider.setDrawable(ContextCompat.getDrawable(this, R.drawable.list_divider)!!)
        commentsList?.addItemDecoration(commentsDivider)
    }

    private fun setupPlaceholder() {
    }

    /**
     * Opens the seller's profile, ignoring taps less than 1000 ms after the last accepted one; for
     * example, taps at 0 ms and 400 ms open one screen, and a third at 1200 ms opens another.
     */
    private fun setupProfileClick(user: User) {
        findViewById<CircleImageView>(ViewIds.offerDetailUserImageview)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val currentTime = System.currentTimeMillis()

                    if (currentTime - startTime < 1000) {
                        return
                    }

                    startTime = currentTime

                    val intent = Intent(
                        this@OfferDetailActivity,
                        ProfileActivity::class.java
                    )

                    intent.putExtra("user", user)

                    // From API 21 the avatar is shared into the profile screen under the seller's
                    // userId, which is also sent as an extra so the next screen can use the same
                    // name.
                    if (Build.VERSION.SDK_INT >= 21) {
                        intent.putExtra(
                            "EXTRA_USER_IMAGE_TRANSITION_NAME",
                            user.userId
                        )

                        val pair = Pair.create<View, String>(
                            findViewById<CircleImageView>(ViewIds.offerDetailUserImageview),
                            user.userId
                        )
                        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                            this@OfferDetailActivity,
                            pair
                        )

                        startActivity(intent, options.toBundle())
                    } else {
                        startActivity(intent)
                    }
                }
            })
    }

    /**
     * Copies the offer's URLs into imageUrls, hooks the main image to a full-screen Slider over
     * them and fills the photo-count label.
     */
    private fun setupImageSlider() {
        // The slider holds this offer's images only; a null image list adds nothing.
        imageUrls.clear()
        offer?.imageUrls.let { imgUrls ->
            imgUrls?.let {
                for (imgUrl in it) {
                    imageUrls.add(imgUrl)
                }
            }
        }
        findViewById<ImageView>(ViewIds.offerDetailImageview)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val slider = Slider(this@OfferDetailActivity)
                    slider.setImagePath(imageUrls)
                    slider.setTheme(0)
                    slider.show()
                }
            })

        // One image shows "1", none shows the empty-count string, and any other size shows that
        // number, such as "3" for three images.
        findViewById<TextView>(ViewIds.postDetailButtonPhotosCount).text = if (offer?.imageUrls?.size != null && offer?.imageUrls?.size!! == 1) {
            "1"
        } else if (offer?.imageUrls?.size != null && offer?.imageUrls?.size!! == 0) {
            String.format(applicationContext.getString(R.string.activity_default_post_photos_count_empty))
        } else {
            offer?.imageUrls?.size?.toString()
        }
    }

    /**
     * Only registers in-app defaults from XML; no fetch happens here.
     */
    private fun setupRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig?.setDefaults(R.xml.remote_config_defaults)
    }
    /**
     * The progress dialog is set up first so that onClick can show it once a report is filled in.
     */
    private fun promptReport() {
        showProgressDialog(getString(R.string.posting_report), getString(R.string.please_wait_while_posting_report))
        showReportDialog(resources.getString(R.string.report_post), this)
    }

    /**
     * Uses the layout's toolbar as the action bar with a white back arrow and no title text.
     */
    private fun setupToolbar() {
        toolbar = findViewById(R.id.offer_detail_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back_white)
    }

    /**
     * Postpones the enter transition on a fresh launch, applies the transition names passed by the
     * previous screen, loads the first image and then resumes the transition.
     */
    private fun showFirstImage(savedInstanceState: Bundle?) {
        offer?.let { offer ->
            if (savedInstanceState == null) supportPostponeEnterTransition()

            // Transition names exist from API 21; the extras carry the names the previous screen
            // gave its views, so the shared elements match.
            if (Build.VERSION.SDK_INT >= 21) {
                intent?.extras?.let { bundle ->
                    val offerImageTransitionName = bundle.getString("offer_image_transition_name")
                    findViewById<ImageView>(ViewIds.offerDetailImageview).transitionName =
                        offerImageTransitionName
                    val offerUserImageTransitionName = bundle.getString("offer_user_image_transition_name")
                    findViewById<CircleImageView>(ViewIds.offerDetailUserImageview).transitionName =
                        offerUserImageTransitionName
                }
            }

            val options = RequestOptions()

            // The list is read with !!, so an offer whose image list is null cannot reach the load
            // below.
            if (offer.imageUrls?.size!! > 0) {
                Glide.with(applicationContext)
                    .load(offer.imageUrls?.get(0))
                    .apply(options.diskCacheStrategy(DiskCacheStrategy.DATA))
                    .into(findViewById<ImageView>(ViewIds.offerDetailImageview))
            }

            // Resumes right after issuing the load rather than when the image arrives, so the
            // postponed transition cannot stay held.
            supportStartPostponedEnterTransition()
        }
    }

    /**
     * Call opens the confirmation dialog and message opens WhatsApp; the pay button is looked up
     * here so that populateOfferSellerDetails can toggle it.
     */
    private fun setupButtons() {
        @Suppress("UNUSED_VARIABLE")
        val collapsingToolbar: CollapsingToolbarLayout = findViewById(R.id.offer_detail_collapsing_toolbar)
        @Suppress("UNUSED_VARIABLE")
        val offerDescriptionTextView: TextView = findViewById(R.id.offer_detail_description)

        callButton = findViewById(R.id.offer_detail_btn_call)
        messageButton = findViewById(R.id.offer_detail_btn_message)

        callButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                confirmCall()
            }
        })
        messageButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                openWhatsApp()
            }
        })

        payButton = findViewById(R.id.offer_detail_btn_pay)

        payButton?.setOnClickListener(EmptyClickListener)
    }

    private fun confirmCall() {
        showCallDialog()
    }

    private fun openWhatsApp() {
        shareOnWhatsApp()
    }

    // GETTERS AND SETTERS
    private fun currentSeller(): User? {
        return seller
    }

    /**
     * Returns the same list the adapter displays, not a copy.
     */
    fun getComments(): ArrayList<Comment> {
        return comments
    }

    /**
     * Called from loadCurrentUser's callback once the user record has been read.
     */
    fun setCurrentUser(currentUser: User?) {
        this.currentUser = currentUser
    }

    /**
     * 9421 is the edit request from onOptionsItemSelected; an OK result leaves this screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 9421 && resultCode == RESULT_OK) {
            onBackPressed()
        }
    }

    /**
     * Handles the buttons of the report, confirm and call dialogs, which all receive this activity
     * as their listener.
     */
    override fun onClick(p0: View?) {
        when {
            p0?.id == R.id.btn_report_send -> {
                report = Report()

                // fillReport decides whether the report can be sent; if it returns false, the
                // report dialog stays open.
                if (fillReport(report)) {
                    reportDialog.dismiss()

                    reportProgressDialog.show()

                    // The send runs after 2.5 seconds on the current looper, while the progress
                    // dialog is showing.
                    Handler(Looper.myLooper()!!).postDelayed({
                        sendReport()
                    }, 2500)
                }
            }
            p0?.id == R.id.btn_report_cancel -> reportDialog.dismiss()
            // Deletion needs a network connection; without one only a toast appears and nothing is
            // written.
            p0?.id == R.id.buttonConfirm -> {
                confirmDialog.dismiss()

                if (!NetworkUtils.isNetworkAvailable(applicationContext)) {
                    runOnUiThread { HelperTools(this@OfferDetailActivity).toastStatus(getString(R.string.no_internet), Toast.LENGTH_LONG, ToastType.NO_INTERNET) }
                    return
                }
                reportProgressDialog.show()

                deleteOffer()
            }
            p0?.id == R.id.buttonCancel -> confirmDialog.dismiss()
        }
    }

    /**
     * The owner, whose uid equals the seller's id, gets the edit menu and everyone else the offer
     * menu; while seller is still null the viewer menu is chosen, and the !! requires a signed-in
     * user.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val userId: String = FirebaseAuth.getInstance().getCurrentUser()?.getUid()!!
        this@OfferDetailActivity.menuInflater.inflate(if (userId.equals(seller?.userId)) {
            R.menu.nav_menu_post_edit
        } else {
            R.menu.nav_menu_offer_detail
        }, menu)
        return true
    }

    /**
     * A new intent replaces the pending bundle and reloads either from the passed offer or by id,
     * as onCreate does.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        pendingBundle = intent?.extras

        if (pendingBundle != null) {
            offer = pendingBundle?.getParcelable("EXTRA_OFFER_ITEM")
            if (offer != null) {
                // Rebuilds the report dialogs for the new intent before the views are filled
                // again.
                promptReport()
                setupImageSlider()
                showFirstImage(null)
                loadOfferSeller(offer)
                populateOffer(offer)
            } else {
                val postId = pendingBundle!!.getString("data_id", "N/A")
                showLoadingDialog()
                fetchOffer(postId)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Going back still falls through to the superclass result instead of returning true.
            android.R.id.home -> this@OfferDetailActivity.onBackPressed()
            R.id.menu_add_comment -> {
                addComment()
                return true
            }
            R.id.menu_favorite -> {
                handleFavorite()
                return true
            }
            R.id.menu_delete -> {
                confirmDelete()
                return true
            }
            // Edit opens the edit screen; its OK result (9421) closes this one.
            R.id.menu_edit -> {
                startActivityForResult(Intent(this, EditOfferActivity::class.java)
                        .putExtra("EXTRA_CURRENT_USER", currentUser).putExtra("EXTRA_OFFER", offer), 9421)
                return true
            }
            R.id.menu_report -> {
                showReportDialog()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * For non-owners, the favorite item's action view, which must be a LikeButton, is marked liked
     * when the offer is among the favorites stored under FAVORITE_OFFERS; liking and unliking add
     * or remove it through HelperTools.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val userId: String = FirebaseAuth.getInstance().getCurrentUser()?.getUid()!!
        if (!userId.equals(seller?.userId)) { //user is not owner of post
            val favoriteItem = menu?.findItem(R.id.menu_favorite)
            val likeButton = favoriteItem?.actionView as LikeButton
            //check if offer is already added to favorites
            val favoriteOffers = TinyDB(applicationContext).getListObject(
                    "FAVORITE_OFFERS",
                    Offer::class.java
            )
                    .filterIsInstance<Offer>().toMutableList()
            // contains relies on Offer equality, so a stored favorite matches only if it equals
            // the current offer.
            if (favoriteOffers.contains(offer)) likeButton.setLiked(true)

            // A new listener is attached each time the menu is prepared, replacing the previous
            // one on the same button.
            likeButton.setOnLikeListener(object : OnLikeListener {
                override fun liked(likeButton: LikeButton) {
                    //Add
                    HelperTools(this@OfferDetailActivity).addFavoriteOffer(offer!!)
                    HelperTools(this@OfferDetailActivity).toastStatus(getString(R.string.added_to_favorites), Toast.LENGTH_SHORT, ToastType.SUCCESS)
                }

                override fun unLiked(likeButton: LikeButton) {
                    //Remove
                    HelperTools(this@OfferDetailActivity).removeFavoriteOffer(offer!!)
                    HelperTools(this@OfferDetailActivity).toastStatus(getString(R.string.removed_from_favorites), Toast.LENGTH_SHORT, ToastType.SUCCESS)
                }
            })
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Matches the code used in requestCallPermission; a grant retries the call, while
            // denial or a cancelled request only warns with the seller's number.
            9000 -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    placeCall()
                } else {
                    HelperTools(this@OfferDetailActivity).toastStatus(String.format(resources.getString(R.string.permission_denied_for_making_call_to),
                            seller?.mobileNumber
                    ),
                            Toast.LENGTH_LONG, ToastType.WARNING
                    )
                }
            }
        }
    }

    /**
     * Reloading on every resume picks up comments added on the comment screen; it needs
     * setupComments to have run in onCreate.
     */
    override fun onResume() {
        super.onResume()

        loadComments()
    }

    /**
     * Builds the loading dialog and stores it in alertDialog without showing it; fetchOffer shows
     * and dismisses it.
     */
    @SuppressLint("InflateParams")
    override fun showLoadingDialog() {
        val viewGroup = findViewById<ViewGroup>(android.R.id.content)
        val dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_posting_progress, viewGroup, false)
        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)

        val progressBar = dialogView.findViewById<ProgressBar>(R.id.dialog_progress_progressbar)
        val mImage = dialogView.findViewById<ImageView>(R.id.dialog_progress_imageview)
        val mTitle = dialogView.findViewById<TextView>(R.id.dialog_progress_title)
        val mMessage = dialogView.findViewById<TextView>(R.id.dialog_progress_message)

        mTitle.text = getString(R.string.loading_offer)
        mMessage.text = getString(R.string.please_wait_while_loading_offer)
        mImage.setImageResource(R.drawable.ic_cloud_download_24dp)

        // mutate() gives this progress bar its own drawable state, so the tint does not spread to
        // other users of the same drawable.
        val drawable = progressBar.indeterminateDrawable.mutate()
        drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(applicationContext, R.color.colorPrimary), BlendModeCompat.SRC_IN))
        progressBar.indeterminateDrawable = drawable

        alertDialog = builder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Dismisses the dialog it was built with; used for the call dialog's Cancel button.
     */
    private class DismissOnClickListener(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }

    private object EmptyClickListener : View.OnClickListener {
        override fun onClick(p0: View?) {
        }
    }
}
