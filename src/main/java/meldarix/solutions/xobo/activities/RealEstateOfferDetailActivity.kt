/*
 * Displays one real estate offer, taken from an offer parcel in the launching intent or, when none
 * is present, fetched from Firebase Realtime Database by the "data_id" extra. Once `offer` is set,
 * a fixed sequence of bind calls fills the header image and slider, the text, price and duration,
 * a static Mapbox map, the feature tags and the poster's profile. A live database listener keeps
 * the comment list in step between onResume and onPause. The poster stored in `owner` feeds the
 * call dialog, the WhatsApp link and the new comment screen, and a filled report is written under
 * the offer's key. Dialogs, `startTime`, `pendingBundle` and the report helpers come from
 * DialogActivity, so onCreate prepares them before any menu action uses them.
 */
package meldarix.solutions.xobo.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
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
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.text.HtmlCompat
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
import com.mapbox.api.staticmap.v1.MapboxStaticMap
import com.mapbox.api.staticmap.v1.models.StaticMarkerAnnotation
import com.mapbox.geojson.Point

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import me.gujun.android.taggroup.TagGroup

import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.adapters.CommentAdapter
import meldarix.solutions.xobo.models.Comment
import meldarix.solutions.xobo.models.OfferRealEstate
import meldarix.solutions.xobo.models.Report
import meldarix.solutions.xobo.models.User
import meldarix.solutions.xobo.utils.DataType
import meldarix.solutions.xobo.utils.HelperTools
import meldarix.solutions.xobo.utils.ToastType
import meldarix.solutions.xobo.views.Slider

import timber.log.Timber

/**
 * Shows the details of a real estate offer, its poster and its comments.
 */

class RealEstateOfferDetailActivity : DialogActivity(),View.OnClickListener {

    private var adView: AdView? = null
    private var toolbar: Toolbar? = null
    /**
     * Rebuilt on each tap of the send button in onClick, filled by fillReport, then given its ids
     * and timestamp by sendReport.
     */
    private var report: Report? = null

    private var contactButton: Button? = null
    private var contactMessageButton: Button? = null
    private var commentsList: RecyclerView? = null

    private var commentsAdapter: CommentAdapter? = null

    /**
     * The offer on screen. Every bind method and loadComments read it, so it must be set before
     * they run. It comes from the intent parcel or from loadOffer.
     */
    private var offer: OfferRealEstate? = null
    /**
     * Set only after a read in loadPosterProfile finds the poster. Until then the call, WhatsApp
     * and new comment actions see null poster fields.
     */
    private var owner: User? = null

    /**
     * The listener in loadCurrentUser keeps this current. The new comment screen gets its value at
     * that moment, which is null if the read has not returned yet.
     */
    var currentUser: User? = null

    /**
     * Holds only the published comments, newest first. It is refilled on each data change and
     * given to the adapter in setupCommentsList.
     */
    val comments: ArrayList<Comment> = ArrayList()

    /**
     * The slider's image URLs. bindImagesSection clears and refills this list, so binding again
     * does not stack duplicates.
     */
    private val imageUrls = ArrayList<String>()

    // The comments listener that loadComments added last; it is removed when the screen pauses.
    private var commentsQuery: Query? = null
    private var commentsListener: ValueEventListener? = null

    /**
     * Picks the list or the empty text by the adapter's item count. The adapter is dereferenced
     * with !!, so setupCommentsList must have run first.
     */
    private fun updateCommentsVisibility() {
        // Show or hide the no comments view...
        if (commentsAdapter!!.getItemCount() > 0) {
            commentsList?.setVisibility(View.VISIBLE)
            val emptyView = findViewById<TextView>(R.id.real_estate_offer_detail_empty_comments_view)
            emptyView.setVisibility(View.GONE)
        } else {
            commentsList?.setVisibility(View.GONE)
            val emptyView = findViewById<TextView>(R.id.real_estate_offer_detail_empty_comments_view)
            emptyView.setVisibility(View.VISIBLE)
        }
    }

    private fun loadComments() {
        // Load all comments belonging to a particular real estate offer
        val query =
            FirebaseDatabase.getInstance().getReference("/offers-real-estate-comments/" + offer?.offerId)
                .orderByChild("dateAdded")

        // Detaching the previous listener first keeps one live listener at a time. onResume and
        // loadOffer can both call this for the same screen.
        commentsListener?.let { commentsQuery?.removeEventListener(it) }
        commentsQuery = query
        commentsListener = query.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                // Clearing first makes every callback rebuild the list from the full snapshot
                // instead of appending to the previous result.
                comments.clear()

                // Get all comments in the offer
                for (aComment in dataSnapshot.children) {
                    val comment = aComment.getValue(Comment::class.java)
                    if (comment == null) {
                        return
                    } else {
                        Timber.e(comment.toString())
                    }

                    // Only show published comments
                    if (comment.published) {
                        comments.add(comment)
                    }
                }

                // Sort the comments
                comments.reverse()

                // The adapter refresh, the empty view and the count title are updated together, so
                // all three reflect the same list.
                runOnUiThread {
                    commentsAdapter?.notifyDataSetChanged()
                    updateCommentsVisibility()

                    val commentsSeparatorTitle = findViewById<TextView>(R.id.view_separator_comments_title_2)
                    val commentsTitle = resources.getString(R.string.view_separator_comments_title)
                    // The separator title resource takes the count as a string. Three published
                    // comments fill it with 3.
                    val commentsTitleFormatted = String.format(commentsTitle, comments.size.toString())
                    commentsSeparatorTitle.text = commentsTitleFormatted
                }
            }

            override fun onCancelled(firebaseError: DatabaseError) {

            }
        })

        // keepSynced keeps this location synced in the client's local cache, even while no
        // listener is attached.
        query.keepSynced(true)
    }

    private fun loadCurrentUser() {
        // Get the current authenticated user as a User object

        //Get current user info
        val firebaseAuth = FirebaseAuth.getInstance()
        // The signed-in account's uid becomes part of the user record path.
        val userId = firebaseAuth.uid

        //Get a database reference to the current user
        val query = FirebaseDatabase.getInstance().getReference("/users/$userId")

        //A ValueEventListener listens to changes in the Firebase DB users node
        query.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Runs on the first read and again on every change to the record, so currentUser
                // follows edits. A missing record sets it to null.
                currentUser = dataSnapshot.getValue(User::class.java)
            }

            override fun onCancelled(firebaseError: DatabaseError) {

            }
        })
    }

    /**
     * Reached only when the intent carried no offer parcel. showLoadingDialog must have run first,
     * because this method shows and dismisses `alertDialog`, the dialog that method installs.
     */
    private fun loadOffer(offerId: String) {
        runOnUiThread {
            alertDialog.show()
        }

        //Get a database reference to real estate offers, orderByChild allows us to sort
        val query = FirebaseDatabase.getInstance().getReference("/offers-real-estate/$offerId")
            .orderByChild("dateCreated")

        // Listen for a single value event
        query.addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {

                val offerRealEstate = dataSnapshot.getValue(OfferRealEstate::class.java)
                // With no offer at this id there is nothing to show, so the screen closes.
                if (offerRealEstate == null) runOnUiThread { alertDialog.dismiss(); finish() }
                offerRealEstate?.let {
                    // From here the order matches the parcel branch in onCreate, plus
                    // loadComments. loadComments reads offer?.offerId, so it runs again once offer
                    // is set and replaces any listener added earlier.
                    offer = it // save the offer received

                    // Bring the data to the screen, and load them
                    bindImagesSection()
                    // A null savedInstanceState makes the header postpone its enter transition
                    // before the image is requested.
                    loadHeaderImageWithTransition(null)
                    bindOfferDetails(offer)
                    loadPosterProfile(offer)
                    bindFeatureTags()
                    loadComments()

                    runOnUiThread {
                        alertDialog.dismiss()
                    }
                }
            }

            // A cancelled read dismisses the loading dialog, shows the database error's message
            // and closes the screen.
            override fun onCancelled(firebaseError: DatabaseError) {

                runOnUiThread {

                    alertDialog.dismiss()

                    val helper = HelperTools(this@RealEstateOfferDetailActivity)
                    helper.toastStatus(firebaseError.message, Toast.LENGTH_LONG, ToastType.FAILURE)
                    finish()
                }
            }
        })

        // Same local cache syncing as in loadComments, here for this offer's record.
        query.keepSynced(true)
    }

    /**
     * One-time read of the poster's user record. The views, the transition name and the profile
     * click are set only when the record exists.
     */
    private fun loadPosterProfile(offer: OfferRealEstate?) {

        val query = FirebaseDatabase.getInstance().getReference("/users/${offer?.userId}")
        val valueEventListener: ValueEventListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val user =
                    dataSnapshot.getValue(User::class.java)
                if (user != null) {

                    // Stored before the views are filled, since the call, WhatsApp and comment
                    // actions read owner later.
                    owner = user;

                    val userName =
                        findViewById<TextView>(R.id.real_estate_offer_detail_username)
                    val userNameFormat = resources.getString(R.string.offer_detail_posted_by)

                    userName.text = String.format(
                        userNameFormat,
                        owner?.username
                    )

                    // Verified posters get a badge at the end of the name and a primary colour
                    // avatar border. Others have any badge cleared and get the textColorF2 border,
                    // which matters when the same views are bound again.
                    if (isVerifiedUser(owner?.userId)) {
                        userName.setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            0,
                            R.drawable.verify_circled,
                            0
                        )

                        val imageView =
                            findViewById<CircleImageView>(R.id.real_estate_offer_detail_user_imageview)
                        imageView.borderColor =
                            ContextCompat.getColor(
                                this@RealEstateOfferDetailActivity,
                                R.color.colorPrimary
                            )
                    } else {
                        userName.setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            0,
                            0,
                            0
                        )

                        val imageView =
                            findViewById<CircleImageView>(R.id.real_estate_offer_detail_user_imageview)
                        imageView.borderColor = ContextCompat.getColor(
                            this@RealEstateOfferDetailActivity,
                            R.color.textColorF2
                        )
                    }

                    val options =
                        RequestOptions()
                    // A non-empty imageUrl is loaded as a bitmap with every disk cache strategy.
                    // An empty one shows the bundled placeholder.
                    if (owner?.imageUrl!!.isNotEmpty()) {
                        Glide.with(applicationContext).asBitmap()
                            .load(owner?.imageUrl).apply(options.diskCacheStrategy(DiskCacheStrategy.ALL))
                            .into(
                                findViewById<View>(R.id.real_estate_offer_detail_user_imageview) as CircleImageView
                            )
                    } else {
                        findViewById<CircleImageView>(R.id.real_estate_offer_detail_user_imageview).setImageResource(R.drawable.user_empty_profile_picture)
                    }

                    // Using the user id as the transition name matches the name paired with this
                    // view in setupProfileClick, so the avatar can be shared into ProfileActivity.
                    ViewCompat.setTransitionName(findViewById<View>(R.id.real_estate_offer_detail_user_imageview) as CircleImageView,
                        owner?.userId)

                    // The avatar's click listener is attached only here, so taps before the poster
                    // loads do nothing.
                    setupProfileClick(owner!!)
                }
            }

            // On a cancelled read only the placeholder avatar is shown. The name stays unset and
            // no profile click is attached.
            override fun onCancelled(databaseError: DatabaseError) {
                val imageView =
                    findViewById<CircleImageView>(R.id.real_estate_offer_detail_user_imageview)
                imageView.setImageResource(R.drawable.user_empty_profile_picture)
            }
        }

        query.addListenerForSingleValueEvent(valueEventListener)
    }

    private fun setupPlaceholder() {


    }

    /**
     * Builds the comment list once, in onCreate. loadComments later refreshes this adapter, so
     * this must run before onResume.
     */
    private fun setupCommentsList() {
        commentsList = findViewById(R.id.real_estate_offer_detail_list_comments)

        commentsAdapter = CommentAdapter(comments, applicationContext)
        // Stable ids tell RecyclerView that getItemId identifies each row across
        // notifyDataSetChanged calls.
        commentsAdapter?.setHasStableIds(true)
        val layoutManager = LinearLayoutManager(this)
        commentsList?.layoutManager = layoutManager
        commentsList?.adapter = commentsAdapter
        // Set drop down separator for items...
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // The !! throws if the list_divider drawable cannot be resolved.
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.list_divider)!!)
        commentsList?.addItemDecoration(dividerItemDecoration)
    }

    /**
     * Attaches the avatar tap that opens ProfileActivity for the given user. startTime is a
     * DialogActivity field that holds the time of the last accepted tap.
     */
    private fun setupProfileClick(user: User) {

        findViewById<CircleImageView>(R.id.real_estate_offer_detail_user_imageview).setOnClickListener {
            // Perform action on click
            val currentTime = System.currentTimeMillis()

            // Ignore clicks that come less than a second after the last one
            if (currentTime - startTime < 1_000) {
                return@setOnClickListener
            }

            // Only accepted taps update startTime. For taps at 5000, 5600 and 6100 ms, the second
            // is dropped and the third opens the profile, because it comes 1100 ms after the
            // first.
            startTime = currentTime

            val showProfile =
                Intent(this@RealEstateOfferDetailActivity, ProfileActivity::class.java)
            showProfile.putExtra("user", user)

            // Scene transitions start at API 21. Older devices open the profile without the shared
            // avatar.
            if (Build.VERSION.SDK_INT >= 21) {
                //added extra for transitions
                showProfile.putExtra(
                    "EXTRA_USER_IMAGE_TRANSITION_NAME",
                    user.userId
                )
                // The pair names the avatar with the user id. That is the same name set on the
                // view in loadPosterProfile and sent as the extra.
                val options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                        this@RealEstateOfferDetailActivity,
                        androidx.core.util.Pair.create<View, String>(
                            findViewById<View>(R.id.real_estate_offer_detail_user_imageview) as CircleImageView,
                            user.userId
                        )
                    )


                // start the new activity using the new transition API
                startActivity(showProfile,
                    options.toBundle()
                )
            } else
                startActivity(showProfile)
        }
    }

    /**
     * Copies the offer's image URLs, makes a tap on the header open the full-screen slider, and
     * fills the photo count.
     */
    private fun bindImagesSection() {
        // The slider shows this offer's images when the header image is tapped.
        imageUrls.clear()
        offer?.imageUrls?.let {
            for (image in it) {
                imageUrls.add(image)
            }
        }

        findViewById<ImageView>(R.id.real_estate_offer_detail_imageview)
            .setOnClickListener {
                // Each tap builds a new slider from the current contents of imageUrls.
                val slider = Slider(this)
                slider.setImagePath(imageUrls)
                slider.setTheme(0)
                slider.show()
            }

        val imageCount = offer?.imageUrls?.size
        val photoCountView = findViewById<TextView>(R.id.real_estate_offer_photos_count)
        // Zero shows the empty-count text resource. Any other count, including one, shows the
        // number itself, so four images give 4.
        when (imageCount) {
            0 -> {
                photoCountView.text =
                    String.format((applicationContext.getString(R.string.activity_default_post_photos_count_empty)))
            }
            1 -> {
                photoCountView.text = "1"
            }
            else -> {
                photoCountView.text = offer?.imageUrls?.size?.toString()
            }
        }
    }

    /**
     * Custom method for displaying call dialog
     */
    private fun showCallDialog() {
        // Inflating against the content view with attachToRoot false lets the dialog layout's
        // params resolve without adding the layout there.
        val parent = findViewById<ViewGroup>(android.R.id.content) as ViewGroup
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_outgoingcall, parent, false)

        val builder = AlertDialog.Builder(this)
        builder.setView(view)
        val dialog = builder.create()
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val dialogTextInfo = view.findViewById<TextView>(R.id.dialog_outgoingcall_info)
        val dialogString =
            String.format(resources.getString(R.string.you_are_about_to_make_an_outgoing_call_to),
                owner?.username)

        // API 24 and up use the framework call that takes a flags argument. Below that, HtmlCompat
        // supplies the same legacy mode.
        dialogTextInfo.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(dialogString, Html.FROM_HTML_MODE_LEGACY)
        } else {
            HtmlCompat.fromHtml(dialogString, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

        val buttonCall = view.findViewById<Button>(R.id.buttonCall)
        // The call button dismisses the dialog first, then starts the permission-checked call.
        buttonCall.setOnClickListener {
            dialog.dismiss()
            callPoster()
        }

        val buttonCancel = view.findViewById<Button>(R.id.buttonCancel)
        val dismissListener =
            DismissDialogListener(
                dialog
            )

        // Cancel only closes the dialog, through DismissDialogListener.
        buttonCancel.setOnClickListener(dismissListener)

        dialog.show()
    }

    /**
     * Method for checking and calling the user
     */
    private fun callPoster() {
        // ACTION_CALL dials at once instead of opening the dialer, which is why the CALL_PHONE
        // permission is checked before starting it.
        val i = Intent(Intent.ACTION_CALL)
        i.data = Uri.parse("tel:${owner?.mobileNumber}")

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
        ) {
            startActivity(i)
        } else {
            // Without the permission, it is requested. onRequestPermissionsResult calls this
            // method again if it is granted.
            requestCallPermission()
        }
    }

    /**
     * Fills the text, price, category, map and age views from the given offer. A null offer leaves
     * every view untouched.
     */
    @SuppressLint("DefaultLocale")
    private fun bindOfferDetails(offerItem: OfferRealEstate?) {

        // Only do the following if the offer item is not empty/null
        offerItem?.let { it ->
            val title =
                findViewById<TextView>(R.id.real_estate_offer_detail_title)
            title.text = it.title

            val description =
                findViewById<TextView>(R.id.real_estate_offer_detail_description)
            description.text = it.description

            val city =
                findViewById<TextView>(R.id.real_estate_detail_city)
            city.text = it.city

            val tools = HelperTools(this)
            // The price is formatted through HelperTools with the fixed code XOF.
            val priceFormatted = tools.displayPrice(it.price, "XOF")

            // Display the price background depending on the type of duration ...
            if (it.typeOfDuration == 0) {

                // With typeOfDuration 0, the duration label is INVISIBLE, so it keeps its space,
                // and the plain price background is used.
                val price =
                    findViewById<TextView>(R.id.real_estate_offer_detail_price)
                price.background = ContextCompat.getDrawable(this, R.drawable.bg_price_detail_drawable_real_estate)

                val duration =
                    findViewById<TextView>(R.id.real_estate_offer_duration)
                duration.visibility = View.INVISIBLE

                price.text = priceFormatted

            } else {
                val price =
                    findViewById<TextView>(R.id.real_estate_offer_detail_price)
                price.background = ContextCompat.getDrawable(this, R.drawable.bg_price_detail_drawable_duration_price)

                val duration =
                    findViewById<TextView>(R.id.real_estate_offer_duration)
                duration.visibility = View.VISIBLE

                price.text = priceFormatted
                // Any other value indexes the duration string array and shows that entry in lower
                // case. typeOfDuration 2 shows the third entry, and a value past the end of the
                // array throws.
                val typeOfDuration =
                    resources.getStringArray(R.array.array_new_real_estate_duration)[it.typeOfDuration].toLowerCase()
                duration.text = typeOfDuration
            }


            val category =
                findViewById<TextView>(R.id.real_estate_offer_detail_category)
            val categoryFormat = resources.getString(R.string.new_real_estate_category)
            // Both indices go straight into their string arrays, so typeOfTransaction and
            // typeOfGood must be in range.
            category.text = String.format(categoryFormat,
                resources.getStringArray(R.array.array_new_real_estate_transaction_type)[it.typeOfTransaction],
                resources.getStringArray(R.array.array_new_real_estate_type)[it.typeOfGood])

            findViewById<TextView>(R.id.real_estate_offer_detail_category).setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.category_real_estate,
                0,
                0,
                0
            )

            if (it.latitude.isNotEmpty() && it.longitude.isNotEmpty()) {
                // The computed Lat. and Lng for the address entered by the user.
                val lat = it.latitude
                val lng = it.longitude

                // Point.fromLngLat takes longitude before latitude, for the marker and for the
                // camera below.
                val markerList = mutableListOf<StaticMarkerAnnotation>()

                // Marker
                val marker = StaticMarkerAnnotation.builder()
                    .color(56,142,60)
                    .lnglat(Point.fromLngLat(lng.toDouble(), lat.toDouble()))
                    .build()

                // The requested image is 600 by 300 at zoom 12, which retina doubles to 1200 by
                // 600 pixels, with one marker on the offer's point.
                markerList.add(marker)

                // Static Map Builder ....
                val mapBoxStaticImageBuilder = MapboxStaticMap.builder()
                    .accessToken(getString(R.string.mapbox_access_token))
                    .styleId("streets-v10")
                    .cameraPoint(Point.fromLngLat(lng.toDouble(), lat.toDouble()))
                    .cameraZoom(12.0)
                    .width(600) // Image's width
                    .height(300) // Image's height
                    .retina(true) // Retina 2x image will be returned
                    .logo(true)
                    .attribution(true)
                    .staticMarkerAnnotations(markerList)

                // Get the URL for tge static map location image
                val url = mapBoxStaticImageBuilder.build().url().toString()

                val options = RequestOptions()

                // Glide caches the map image on disk, so the same URL is served from the cache
                // rather than fetched again.
                Glide.with(applicationContext)
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(options.diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(
                        findViewById<View>(R.id.real_estate_offer_detail_map_imageview) as ImageView
                    )

                // On click, open a fullscreen map
                findViewById<ImageView>(R.id.real_estate_offer_detail_map_imageview)
                    .setOnClickListener {
                        // The full offer parcel goes to MapActivity under the offerRealEstate key.
                        val mapIntent = Intent(this, MapActivity::class.java)
                        mapIntent.putExtra("offerRealEstate", offerItem)
                        startActivity(mapIntent)
                        overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
                    }

            } else {
                // Without coordinates, the map view is removed from the layout.
                findViewById<ImageView>(R.id.real_estate_offer_detail_map_imageview)
                    .visibility = View.GONE
            }

            // The formatter has no time zone set, so the date is read in the device's default
            // zone. A string that does not match the pattern throws ParseException.
            if (it.dateCreated != "") {
                // Display date ago instead of just date created...
                val postDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
                    .parse(it.dateCreated)

                val dateCreated =
                    findViewById<TextView>(R.id.real_estate_offer_detail_date_since)
                val dateFormatted = resources.getString(R.string.date_util_output)
                dateCreated.text = String.format(dateFormatted, HelperTools(this).getTimeAgo(postDate))
            }

            // End if the offerItem is not empty/null
        }
    }

    /**
     * 9400 is the request code that onRequestPermissionsResult matches to recognise this request.
     */
    private fun requestCallPermission() {
        ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.CALL_PHONE),
            9400)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 9400) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callPoster()
            } else {
                val tools =
                    HelperTools(this)
                tools.toastStatus("Permission denied for making call to ${owner?.mobileNumber}",
                    Toast.LENGTH_LONG,
                    ToastType.WARNING)
            }
        }
    }

    /**
     * Method for displaying loading dialog
     */
    override fun showLoadingDialog() {
        // Builds the loading dialog but does not show it, and installs it as alertDialog, which
        // loadOffer shows and dismisses.
        val parent = findViewById<ViewGroup>(android.R.id.content) as ViewGroup
        val view =
            LayoutInflater.from(this).inflate(R.layout.dialog_posting_progress, parent, false)

        val builder = AlertDialog.Builder(this)
        builder.setView(view)

        val progressBar = view.findViewById<ProgressBar>(R.id.dialog_progress_progressbar)
        val progressImageView = view.findViewById<ImageView>(R.id.dialog_progress_imageview)
        val progressTitle = view.findViewById<TextView>(R.id.dialog_progress_title)
        val progressMsg = view.findViewById<TextView>(R.id.dialog_progress_message)

        progressTitle.text = getString(R.string.loading_offer)
        progressMsg.text = getString(R.string.please_wait_while_loading_offer)

        progressImageView.setImageResource(R.drawable.ic_offer_submitted_xobo)

        // Tint the progress bar with the primary colour
        val progressDrawable =
            progressBar.indeterminateDrawable.mutate()
        // mutate() gives this bar its own drawable state. The SRC_IN tint in the primary colour
        // therefore recolours the spinner's shape without reaching other bars that share the
        // drawable.
        progressDrawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
            ContextCompat.getColor(applicationContext, R.color.colorPrimary),
            BlendModeCompat.SRC_IN)
        progressBar.indeterminateDrawable = progressDrawable

        val alertDialogue = builder.create()

        alertDialog = alertDialogue
        val window = alertDialog.window!!
        // Transparent background, as in showCallDialog, so the custom layout forms the dialog's
        // look.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Shows reportDialog, which showPostingReportDialog set up in onCreate.
     */
    private fun showReportDialog() {
        reportDialog.show()
    }

    /**
     * Prepares the progress and report dialogs through DialogActivity helpers. this is passed as
     * the click listener, and onClick handles the report send and cancel button ids.
     */
    private fun showPostingReportDialog() {
        val messageTitle = getString(R.string.posting_report)
        val message = getString(R.string.please_wait_while_posting_report)

        showProgressDialog(messageTitle, message)

        val messageHeading =
            resources.getString(R.string.report_post)
        showReportDialog(messageHeading, this)
    }

    /**
     * Writes the report under a new push key beneath this offer's reports, and stores that same
     * key as reportId.
     */
    private fun sendReport() {
        // Get a reference to the reports of this real estate offer
        val reportRef = FirebaseDatabase.getInstance()
            .getReference("/reports/offers-real-estate/${offer?.offerId}").push()

        report?.dataId = offer?.offerId!!
        report?.reporterUserId = FirebaseAuth.getInstance().uid!!
        // Save the data...
        val key = reportRef.key
        // The timestamp is formatted in UTC, and the pattern has no zone suffix.
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
        df.timeZone = TimeZone.getTimeZone("UTC")
        val currentDateAndTime: String = df.format(Date())

        report?.reportId = key!!
        report?.dateReported = currentDateAndTime

        // Save the report
        reportRef.setValue(report)
            .addOnSuccessListener {
                // Both outcomes dismiss the progress dialog that onClick showed, then report the
                // result in a toast.
                reportProgressDialog.dismiss()

                val helper = HelperTools(this@RealEstateOfferDetailActivity)
                helper.toastStatus(getString(R.string.thanks_for_your_report),
                    Toast.LENGTH_SHORT,
                    ToastType.SUCCESS)

                Timber.i("Successfully saved report to Firebase Database")
            }
            .addOnFailureListener { exception ->
                reportProgressDialog.dismiss()

                val helper = HelperTools(this@RealEstateOfferDetailActivity)
                helper.toastStatus(getString(R.string.failed_to_send_your_report) + exception.localizedMessage,
                    Toast.LENGTH_SHORT,
                    ToastType.FAILURE)

                Timber.e("Failed to save user to Firebase Database: ${exception.localizedMessage}")
            }
    }

    // Open the screen for writing a new comment
    private fun openNewCommentScreen() {
        // The extras give the comment screen the offer, its poster, the current user and
        // DataType.REAL_ESTATE. The poster fields are null if owner has not loaded yet.
        val fillCommentScreen = Intent(this, NewCommentActivity::class.java)

        fillCommentScreen.putExtra("EXTRA_DATA_ID_KEY", offer?.offerId)
        fillCommentScreen.putExtra("EXTRA_OTHER_USERNAME", owner?.username)
        fillCommentScreen.putExtra("EXTRA_OTHER_USER_ID", owner?.userId)
        fillCommentScreen.putExtra("EXTRA_OTHER_IMAGE_URL", owner?.imageUrl)

        fillCommentScreen.putExtra("EXTRA_DATA_TYPE",
            DataType.REAL_ESTATE)

        fillCommentScreen.putExtra("EXTRA_COMMENT_OFFER_REAL_ESTATE", offer)

        // Pass the current user
        fillCommentScreen.putExtra("EXTRA_CURRENT_USER", currentUser)

        // A new comment reaches this list through the database listener, which onResume attaches
        // again when the screen returns to the front.
        startActivityForResult(fillCommentScreen,
            3822)

        // Finally, show the animation
        overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
    }

    /**
     * Builds a send link from the trimmed mobile number and the offer title placed into the
     * whatsapp_intent text, then opens it with ACTION_VIEW.
     */
    private fun openWhatsApp() {
        val whatsappText = getString(R.string.whatsapp_intent)
        val offerTitle = offer?.title?.trim()
        val offerFormatted = String.format(whatsappText, offerTitle)
        val mobileNumber = owner?.mobileNumber?.trim()
        val whatsUrl =
            String.format("https://api.whatsapp.com/send?phone=%s&text=%s", mobileNumber, offerFormatted)
        val mobileNumberFormatted = Uri.parse(whatsUrl)

        startActivity(Intent(Intent.ACTION_VIEW, mobileNumberFormatted))
    }

    override fun onClick(v: View?) {
        // Only the report dialog's two buttons are handled here. Any other id does nothing.
        when (v?.id) {
            R.id.btn_report_send -> {
                // A fresh Report is made on each send, so nothing from an earlier attempt carries
                // over.
                report = Report()

                val confirmationFill = fillReport(report!!)

                if (confirmationFill) {
                    reportDialog.dismiss()
                    reportProgressDialog.show()

                    // The send waits 2500 ms on the current looper. During that time the progress
                    // dialog stays up and the report dialog is already closed.
                    val handler = Handler(Looper.myLooper()!!)
                    handler.postDelayed({
                        sendReport()
                    }, 2500)
                }
            }
            R.id.btn_report_cancel -> {
                reportDialog.dismiss()
            }
        }
    }

    /**
     * The banner stays INVISIBLE, keeping its space, until a load succeeds.
     */
    private fun setupAdView() {
        // Load the advert banner into the adView...
        adView = findViewById(R.id.ad_view_real_estate_offer_offer_detail)
        adView?.visibility = View.INVISIBLE

        val adRequest = AdRequest.Builder().build()
        adView?.loadAd(adRequest)

        adView?.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                // Any failure removes the view from the layout. The when below only logs the four
                // known codes.
                adView?.visibility = View.GONE

                // Code to be executed when an ad request fails.
                when (errorCode) {
                    AdRequest.ERROR_CODE_INTERNAL_ERROR ->
                        Timber.e("Something happened internally; for instance, an invalid response was received from the ad server.")
                    AdRequest.ERROR_CODE_INVALID_REQUEST ->
                        Timber.e("The ad request was invalid; for instance, the ad unit ID was incorrect.")
                    AdRequest.ERROR_CODE_NETWORK_ERROR -> Timber.e("The ad request was unsuccessful due to network connectivity.")
                    AdRequest.ERROR_CODE_NO_FILL -> Timber.e("The ad request was successful, but no ad was returned due to lack of ad inventory.")
                }
            }

            override fun onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                Timber.i("Ad Left Application")
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                Timber.i("Ad Closed")
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay.
                Timber.i("Ad Opened")
            }

            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Timber.i("Ad Loaded")
                adView?.visibility = View.VISIBLE
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            // Home goes back, then returns whatever the superclass reports for the item.
            android.R.id.home -> {
                onBackPressed()
                super.onOptionsItemSelected(item)
            }
            R.id.menu_add_comment -> {
                openNewCommentScreen()
                true
            }
            R.id.menu_report -> {
                showReportDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.nav_menu_offer_real_estate_detail, menu)
        return true
    }

    /**
     * Order matters: the comments adapter and the report dialogs must exist before onResume and
     * the menu actions use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ADJUST_PAN pans the window to keep a focused field visible instead of resizing the
        // layout.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        setContentView(R.layout.activity_real_estate_offer_detail)

        setupToolbar()
        loadCurrentUser()
        setupAdView()
        setupCommentsList()
        setupCollapsingToolbar()
        setupContactButtons()
        setupPlaceholder()

        showPostingReportDialog()

        /**
         * Handle the display of data if it
         * has been passed to us by the Extras
         */
        pendingBundle = intent.extras

        // The parcel under EXTRA_PRO_AD_ITEM is bound at once. Without it, the data_id extra names
        // the record to fetch. With no extras at all, nothing is bound.
        pendingBundle?.let {
            val pendingOffer = it.getParcelable<OfferRealEstate>("EXTRA_PRO_AD_ITEM")

            offer = pendingOffer

            if (offer != null) {
                bindImagesSection()
                loadHeaderImageWithTransition(savedInstanceState)
                bindOfferDetails(offer)
                loadPosterProfile(offer)
                bindFeatureTags()
            } else {
                // Retrieve the offer id from the bundle
                // and use this to fetch Data from the Firebase Server
                val offerId = pendingBundle!!.getString("data_id", "N/A")!!

                // The loading dialog is built before loadOffer shows it. A missing data_id fetches
                // the key N/A instead, which closes the screen if no such offer exists.
                showLoadingDialog()

                loadOffer(offerId)
            }
        }
    }

    /**
     * Sets the shared-element names on the header and the avatar from the launch extras, and loads
     * the first image into the header.
     */
    private fun loadHeaderImageWithTransition(savedInstanceState: Bundle?) {

        offer?.let {

            // The enter transition is postponed only on a fresh start, so the header can be given
            // its image before the animation begins.
            if (savedInstanceState == null) supportPostponeEnterTransition()

            // These names must match the ones the launching screen gave its views for the shared
            // elements to animate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val profileImageTransitionName =
                    pendingBundle!!.getString("EXTRA_PRO_AD_IMAGE_TRANSITION_NAME")
                findViewById<ImageView>(R.id.real_estate_offer_detail_imageview).transitionName =
                    profileImageTransitionName

                val companyImageTransitionName =
                    pendingBundle!!.getString("EXTRA_PRO_AD_COMPANY_TRANSITION_NAME")
                findViewById<CircleImageView>(R.id.real_estate_offer_detail_user_imageview).transitionName =
                    companyImageTransitionName
            }

            val requestOptions = RequestOptions()
            // imageUrls must be non-null here. An empty list leaves the header image unset, and
            // the enter transition starts either way.
            val imageCount = offer?.imageUrls?.size!!

            if (imageCount > 0) {
                Glide.with(applicationContext).load(offer?.imageUrls!![0]).apply(
                    requestOptions
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop()
                        .dontAnimate())
                    .into(
                        findViewById<View>(R.id.real_estate_offer_detail_imageview) as ImageView
                    )
            }
            // The postponed transition resumes right after the image request is issued, not when
            // the image finishes loading.
            supportStartPostponedEnterTransition()
        }
    }

    /**
     * Maps each feature string to its name in the features array and sets the names as tags. Only
     * indices 0 to 10 are kept, so ["2", "15"] shows only entry 2. A non-numeric entry throws
     * NumberFormatException.
     */
    private fun bindFeatureTags() {
        val textInputEditText =
            findViewById<TagGroup>(R.id.real_estate_features_tag_group)

        // Map the feature indices to their names ...
        val numberList = mutableListOf<String>()

        if (!offer?.features?.isNullOrEmpty()!!) {
            offer?.features?.forEach { numberString ->
                val numberInt = numberString.toInt()

                if (numberInt in 0..10) {
                    val number =
                        resources.getStringArray(R.array.array_new_real_estate_features)[numberInt]
                    numberList.add(number)
                }
            }
        }

        // An empty list is still set, which clears tags left from an earlier bind.
        textInputEditText.setTags(numberList)

        findViewById<TextView>(R.id.real_estate_offer_detail_description)

    }

    /**
     * Rebinds the screen for a new launch intent the way onCreate does, except that the header
     * always postpones its transition because no saved state is passed.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // pendingBundle is replaced first because loadHeaderImageWithTransition and the data_id
        // fallback read from it.
        pendingBundle = intent?.extras

        intent?.let {
            val bundle = intent.extras

            bundle?.let {
                val pendingOffer = intent.getParcelableExtra<OfferRealEstate>("EXTRA_PRO_AD_ITEM")

                offer = pendingOffer

                if (offer != null) {
                    bindImagesSection()
                    loadHeaderImageWithTransition(null)
                    bindOfferDetails(offer)
                    loadPosterProfile(offer)
                    bindFeatureTags()
                } else {
                    // Retrieve the offer id from the bundle
                    // and use this to fetch Data from the Firebase Server
                    val offerId = pendingBundle!!.getString("data_id", "N/A")!!

                    showLoadingDialog()

                    loadOffer(offerId)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Attaches the live comments listener each time the screen comes to the front, so comments
        // added while it was away appear on return.
        loadComments()
    }

    override fun onPause() {
        // Removing the listener stops updates while the screen is in the background. onResume adds
        // a new one.
        commentsListener?.let { commentsQuery?.removeEventListener(it) }
        super.onPause()
    }

    private fun setupCollapsingToolbar() {
        val collapsingToolbarLayout =
            findViewById<CollapsingToolbarLayout>(R.id.real_estate_offer_detail_collapsing_toolbar)
    }

    private fun setupContactButtons() {
        contactButton = findViewById(R.id.real_estate_offer_detail_btn_contact)
        contactMessageButton = findViewById(R.id.real_estate_offer_detail_btn_contact_message)

        // The call button goes through the confirmation dialog, while the message button opens
        // WhatsApp directly.
        contactButton?.setOnClickListener { showCallDialog() }

        contactMessageButton?.setOnClickListener { openWhatsApp() }
    }

    // Setup the toolbar header
    private fun setupToolbar() {
        // The toolbar becomes the action bar, with its title hidden and a custom up indicator.
        toolbar = findViewById(R.id.real_estate_offer_detail_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_home_black_24dp)
    }

    /**
     * Closes the dialog it was built with, whichever view was clicked.
     */
    private class DismissDialogListener(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }
}
