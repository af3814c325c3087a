/*
 * Shows a user's profile page: name, bio, a verified badge, the avatar with a blurred copy as the
 * background, and counts of the user's published listings. The view is inflated and bound once,
 * then reused by later onCreateView calls. onViewCreated takes the user from the arguments. Each
 * onResume first writes any image URI waiting in preferences to the user's imageUrl node, then
 * reloads the user record and redraws through showProfile. That redraw loads the image and then
 * counts listings in the background, running three one-shot queries in sequence before the
 * counters are updated on the UI thread.
 */
package meldarix.solutions.xobo.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.android.synthetic.main.fragment_my_profile.*
import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.activities.HomeActivity
import meldarix.solutions.xobo.activities.MainActivity
import meldarix.solutions.xobo.activities.MyOffersActivity
import meldarix.solutions.xobo.activities.MyRequestsActivity
import meldarix.solutions.xobo.models.Offer
import meldarix.solutions.xobo.models.OfferRealEstate
import meldarix.solutions.xobo.models.Request
import meldarix.solutions.xobo.models.User
import meldarix.solutions.xobo.utils.HelperTools
import meldarix.solutions.xobo.utils.Repository
import org.jetbrains.anko.doAsync
import timber.log.Timber
import jp.wasabeef.glide.transformations.BlurTransformation

class MyProfileFragment : StatsFragment(), View.OnClickListener {

    /**
     * The shown user's imageUrl node, set in onViewCreated and written in onResume when a new
     * image URI is waiting; it stays null without a user argument, and then no write happens.
     */
    private var imageUrlRef: DatabaseReference? = null
    /**
     * Kept across view recreation, so inflating and binding happen only the first time and later
     * onCreateView calls return the same view.
     */
    private var rootView: View? = null
    /**
     * One options object serves both Glide requests below; each of them applies the DATA disk
     * cache strategy to it again.
     */
    private val requestOptions = RequestOptions()
    private var showOffersButton: AppCompatButton? = null
    private var showRequestsButton: AppCompatButton? = null
    private var listener: LoadingListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // openEditPage checks this context against the two host activity types, so it must be the
        // attaching activity.
        appContext = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Drops items added by the host or other pages, so only the profile menu is shown.
        menu.clear()
        inflater.inflate(R.menu.nav_menu_profile, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The check stops a reused view from being inflated and bound a second time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_my_profile, container, false)
            bindViews(rootView!!)
        }

        // Runs on every onCreateView, including when the view is reused, so prefs is set before
        // onResume reads it.
        setupPreferences()

        return rootView
    }

    private fun setupPreferences() {
        // onResume reads and clears "mUri" in this same preferences file; with no activity, prefs
        // becomes null.
        prefs = activity?.getSharedPreferences("meldarix.solutions.xobo.prefs", Context.MODE_PRIVATE)
        activity?.let {
            setupWithActivity(it)
        }
    }


    private fun countUserListings(user: User) {
        // Counters are reset and zeros shown before the queries start, so a repeat run does not
        // add to old totals. This runs inside doAsync, so the UI work is posted.
        requireActivity().runOnUiThread(java.lang.Runnable {
            offersCount = 0
            requestsCount = 0
            pendingCount = 0

            tvCountOffers.text = offersCount.toString()
            tvCountRequests.text = requestsCount.toString()
        })

        // Each stage starts the next one only from its onDataChange, so updateCounts runs once,
        // after all three. A cancelled stage, or a child that reads as null, ends the chain, and
        // the zeros shown earlier stay.
        offersQuery.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                // ignore
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                for (postSnapshot in dataSnapshot.children) {
                    // an unreadable child stops the whole count
                    val offer = postSnapshot.getValue(Offer::class.java) ?: return
                    if (offer.published && offer.userId == user.userId) {
                        offersCount++
                    }
                }

                // Published real-estate offers of the user go into requestsCount. updateCounts
                // adds that number to offersCount for the offers total.
                offersRealEstateQuery.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(p0: DatabaseError) {
                        // ignore
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        for (postSnapshot in dataSnapshot.children) {
                            val offer = postSnapshot.getValue(OfferRealEstate::class.java) ?: return
                            if (offer.published && offer.userId == user.userId) {
                                requestsCount++
                            }
                        }

                        // Published requests of the user go into pendingCount, which fills the
                        // requests counter.
                        requestsQuery.addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onCancelled(p0: DatabaseError) {
                                // ignore
                            }

                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                for (postSnapshot in dataSnapshot.children) {
                                    val req = postSnapshot.getValue(Request::class.java) ?: return
                                    if (req.published && req.userId == user.userId) {
                                        pendingCount++
                                    }
                                }

                                // If the fragment has lost its activity by now, the counters are
                                // not updated.
                                activity?.runOnUiThread(java.lang.Runnable {
                                    updateCounts()
                                })
                            }
                        })
                    }
                })
            }
        })

        // Asks the database client to keep these three queries cached and in sync. This is called
        // after the first listener is attached.
        offersQuery.keepSynced(true)
        offersRealEstateQuery.keepSynced(true)
        requestsQuery.keepSynced(true)
    }

    override fun onClick(view: View) {
    }


    private fun openEditPage() {
        // It works only while attached with a MainActivity or HomeActivity host. A HomeActivity
        // with no pager, or any other host, leaves the page unchanged.
        if (isAdded && appContext != null) {
            val pager: ViewPager = when (appContext) {
                is MainActivity -> {
                    (appContext as MainActivity).viewPager
                }
                is HomeActivity -> {
                    (appContext as HomeActivity).viewPager ?: return
                }
                else -> return
            }
            // Passing false jumps straight to pager index 4 with no smooth scroll.
            pager.setCurrentItem(4, false)
        }
    }

    /**
     * Called from onResume's listener with either the reloaded record or the user that was already
     * held.
     */
    private fun showProfile(user: User) {
        loadProfileImage(user)
        profile_username.text = user.username

        profile_user_bio.text = user.bio

        // The verified ID list must be loaded before this runs; the !! throws otherwise.
        val verify = Repository.getInstance().arrayVerifiedUsersIDs!!
        if (verify.contains(user.userId)) {
            val myBorderColor =
                ContextCompat.getColor(context!!, R.color.colorPrimary)
            profile_username.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.verify_circled,
                0
            )
            // The primary color border marks a verified user together with the badge drawable on
            // the name.
            profile_user_imageview.borderColor = myBorderColor
        } else {
            profile_username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    private fun loadProfileImage(h: User) {
        // Holds the activity's entry transition until the image branch has been chosen; it is
        // released further down.
        activity?.supportPostponeEnterTransition()
        if (Build.VERSION.SDK_INT >= 21) {
            // The transition name comes from extras, so the avatar can match the calling screen's
            // shared element.
            val transitionName = extras?.getString("EXTRA_USER_IMAGE_TRANSITION_NAME")
            profile_user_imageview.transitionName = transitionName
        }

        // do we already have an image?
        if (h.imageUrl.isNotEmpty()) {
            // This first request has no target. submit() only fetches the bitmap, and the listener
            // does all the drawing.
            val request: RequestBuilder<Bitmap> = Glide.with(activity!!.applicationContext).asBitmap().load(h.imageUrl)
            request.apply(requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA))
                .listener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                        Timber.e("onLoadFailed")
                        requireActivity().runOnUiThread {
                            profile_user_imageview.setImageResource(R.drawable.user_empty_profile_picture)
                        }
                        // Returning false leaves Glide's normal failure handling in place after
                        // the placeholder is set.
                        return false
                    }

                    override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?,
                                                 dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        if (resource != null) {
                            // On success the same URL is loaded again, this time blurred, into the
                            // background, and the raw bitmap goes into the avatar. The DATA
                            // strategy keeps the source on disk, so the second load can read it
                            // from the cache.
                            requireActivity().runOnUiThread {
                                val request: RequestBuilder<Bitmap> = Glide.with(activity!!.applicationContext).asBitmap().load(h.imageUrl)
                                request.apply(requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA))
                                    .apply(RequestOptions.bitmapTransform(BlurTransformation(pageSize, maxRetries)))
                                    .into(profileBackgroundImageView)
                                profile_user_imageview.setImageBitmap(resource)
                            }
                        }
                        return false
                    }
                })
                .submit()

            // do we have a verified user?
            val verify = Repository.getInstance().arrayVerifiedUsersIDs!!
            if (verify.contains(h.userId)) {
                val myBorderColor =
                    ContextCompat.getColor(context!!, R.color.colorPrimary)
                profile_username
                    .setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.verify_circled,
                        0
                    )
                profile_user_imageview.borderColor = myBorderColor
            } else {
                profile_username
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
        } else {
            // With no image URL, the default avatar is shown over a plain primary color
            // background.
            requireActivity().runOnUiThread {
                profile_user_imageview.setImageResource(R.drawable.user_empty_profile_picture)
                profileBackgroundImageView.setBackgroundColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.colorPrimary
                    )
                )
            }
        }

        // The transition is released as soon as the load has started, not when it ends, so it can
        // run before the image appears.
        requireActivity().runOnUiThread {
            activity?.supportStartPostponedEnterTransition()
        }

        // Counting starts off the UI thread; countUserListings posts its own view updates.
        doAsync {
            countUserListings(h)
        }
    }

    private fun bindViews(view: View) {
        // findViewById returns a nullable view; the !! fails at once if the layout lacks one of
        // these ids.
        profileBackgroundImageView = view.findViewById(R.id.profile_background_imageview)!!
        // counter
        tvCountOffers = view.findViewById(R.id.profile_offers_count)!!
        tvCountOffersLabel = view.findViewById(R.id.profile_offers_label)!!
        tvCountRequests = view.findViewById(R.id.profile_requests_count)!!
        tvCountRequestsLabel = view.findViewById(R.id.profile_requests_label)!!

        // buttons
        showOffersButton = view.findViewById(R.id.profile_btn_show_my_offers)
        showRequestsButton = view.findViewById(R.id.profile_btn_show_my_requests)


        // TextView stuff
        val profile_username = view.findViewById<TextView>(R.id.profile_username)

        // animation
        animation = AnimationUtils.loadAnimation(activity, R.anim.fade20)

        // onclickviewlisteners
        showOffersButton?.setOnClickListener {
            // The user is read when the button is clicked, so after onResume reloads it the newer
            // record is sent.
            val i = Intent(appContext, MyOffersActivity::class.java)
            i.putExtra("user", user)
            activity?.startActivity(i)
            activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
        }

        showRequestsButton?.setOnClickListener {
            val i = Intent(appContext, MyRequestsActivity::class.java)
            i.putExtra("user", user)
            activity?.startActivity(i)
            activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
        }
    }

    /**
     * Worked example: offersCount 2 and requestsCount 1 give 3 with the plural offers label, and
     * the badge gets 1. pendingCount 0 shows "0" with the none label.
     */
    private fun updateCounts() {
        requireActivity().runOnUiThread {
            val totalCount = offersCount + requestsCount
            HelperTools.updateBadge(requestsCount)
            tvCountOffers.text = totalCount.toString()
            tvCountOffersLabel.text =
                    when (totalCount) {
                        0 -> resources.getString(R.string.profile_offers_label_none)
                        1 -> resources.getString(R.string.profile_offers_label)
                        else -> resources.getString(R.string.profile_offers_label_plural)
                    }

            tvCountRequests.text = pendingCount.toString()
            tvCountRequestsLabel.text =
                    when (pendingCount) {
                        0 -> resources.getString(R.string.profile_requests_label_none)
                        1 -> resources.getString(R.string.profile_requests_label)
                        else -> resources.getString(R.string.profile_requests_label_plural)
                    }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The edit item switches the host pager; true marks the click as handled.
            R.id.menu_edit -> {
                openEditPage()
                true
            }

            // The up arrow triggers a back press, then returns whatever the superclass reports for
            // the item.
            android.R.id.home -> {
                val act: ComponentActivity? = activity as ComponentActivity?
                act?.onBackPressed()
                super.onOptionsItemSelected(item)
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }


    fun removeFromActivity() {
        // Detach and attach run at once in one transaction, so the page's view is rebuilt before
        // the pager shows it again and resumes it only once, with one count chain. If there is
        // no fragmentManager, nothing happens.
        fragmentManager?.beginTransaction()?.detach(this)?.attach(this)?.commitNow()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * The listener is only stored here.
     */
    fun setListener(loadingListener: LoadingListener) {
        listener = loadingListener
    }

    override fun onPause() {
        super.onPause()
        Timber.e("MyProfile ON PAUSE")
    }

    override fun onResume() {
        super.onResume()
        // Stops a resume from touching views or preferences while the fragment is not attached.
        if (!isAdded) {
            return
        }
        // do we have a new user image?
        val mUri = prefs!!.getString("mUri", "")!!
        // prefs is fetched again after the read. The completion callback below uses this new
        // reference.
        prefs = activity?.getSharedPreferences("meldarix.solutions.xobo.prefs", Context.MODE_PRIVATE)
        // An empty string means no new image is waiting to be saved.
        if (mUri.isNotEmpty()) {
            imageUrlRef?.setValue(mUri, object : DatabaseReference.CompletionListener {
                override fun onComplete(databaseError: DatabaseError?, p1: DatabaseReference) {
                    // The completion callback clears the stored URI and ignores databaseError, so
                    // later resumes do not write it again.
                    prefs!!.edit().putString("mUri", "").apply()
                }
            })
        }
        // The profile is redrawn on every resume from the stored record, so it also shows a newly
        // saved bio and a newly uploaded image.
        user?.let { shown ->
            FirebaseDatabase.getInstance().getReference("/users/" + shown.userId).addListenerForSingleValueEvent(object : ValueEventListener {
                // If the read is cancelled, the user already held is drawn.
                override fun onCancelled(p0: DatabaseError) {
                    showProfile(shown)
                }

                override fun onDataChange(p0: DataSnapshot) {
                    // A fresh record replaces user, so the buttons pass the newer data. A null
                    // read falls back to the held user, and a detached fragment draws nothing.
                    if (isAdded) showProfile(p0.getValue(User::class.java)?.also { user = it } ?: shown)
                }
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The user comes as a Parcelable under "user". Without it, user stays null, nothing is
        // drawn on resume, and imageUrlRef stays null.
        user = arguments?.getParcelable("user")
        user?.let {
            imageUrlRef = FirebaseDatabase.getInstance().getReference("/users/" + it.userId + "/imageUrl")
        }
        user?.let {
            FirebaseDatabase.getInstance().getReference("/users/" + it.userId + "/bio")
        }
    }

}
