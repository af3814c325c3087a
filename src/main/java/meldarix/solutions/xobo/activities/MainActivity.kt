/*
 * Hosts the app's main screen: a non-swipeable ViewPager with five pages driven by a bubble tab
 * bar, a toolbar menu, and routing of notification intents to detail screens. onCreate reads the
 * "user" extra, picks the home page fragment, builds the pager adapter around that user and this
 * activity, opens any comment screen the intent names, and creates the shared filter fragments.
 * Each onStart pushes the device's messaging token to the user's database node and syncs the
 * "XOBO" topic subscription with the "notify" preference. Pager fragments report back through
 * StatusListener and LoadingListener, which update the filter menu icon or re-run the profile
 * page's onResume.
 */
package meldarix.solutions.xobo.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import meldarix.solutions.xobo.utils.Constants
import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.adapters.MainPagerAdapter
import meldarix.solutions.xobo.fragments.EditProfileFragment
import meldarix.solutions.xobo.fragments.RequestsFragment
import meldarix.solutions.xobo.fragments.OffersFragment
import meldarix.solutions.xobo.fragments.LoadingListener
import meldarix.solutions.xobo.fragments.MyProfileFragment
import meldarix.solutions.xobo.fragments.PreferenceOffersFragment
import meldarix.solutions.xobo.fragments.PreferenceRealEstateOffersFragment
import meldarix.solutions.xobo.fragments.PreferenceRequestsFragment
import meldarix.solutions.xobo.fragments.RealEstateOffersFragment
import meldarix.solutions.xobo.fragments.StatusListener
import meldarix.solutions.xobo.listeners.BubbleClickListener
import meldarix.solutions.xobo.models.User
import meldarix.solutions.xobo.views.BubbleTabBar
import meldarix.solutions.xobo.views.CustomViewPager
import timber.log.Timber
import me.leolin.shortcutbadger.ShortcutBadger
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

class MainActivity : BaseActivity(), View.OnClickListener, StatusListener, LoadingListener {

    /**
     * Filter fragments kept in the companion, so they outlive any one activity instance; the
     * getters return null until initFragments has run, and each onCreate swaps in new instances.
     */
    companion object {
        private var offersFilterFragment: Fragment? = null
        private var realEstateFilterFragment: Fragment? = null
        private var requestsFilterFragment: Fragment? = null

        fun getOffersFilterFragment(): Fragment? {
            return offersFilterFragment
        }

        fun getRealEstateFilterFragment(): Fragment? {
            return realEstateFilterFragment
        }

        fun getRequestsFilterFragment(): Fragment? {
            return requestsFilterFragment
        }
    }

    lateinit var viewPager: CustomViewPager
    lateinit var viewPagerAdapter: MainPagerAdapter
    lateinit var toolbar: Toolbar
    private var user: User? = null
    private var menu: Menu? = null
    var bottomNavigation: LinearLayout? = null
        private set

    /**
     * Read once when the activity object is constructed, so it reflects whoever is signed in at
     * that moment and is null if no one is.
     */
    private val uid: String? = FirebaseAuth.getInstance().getUid()

    /**
     * Home page fragment handed to the pager adapter; this default has no arguments and is
     * replaced only when the intent carries a known page id.
     */
    private var currentFragment: Fragment? = OffersFragment() // Default fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The order below matters: user must be read before selectFragmentFromIntent so the chosen
        // fragment's arguments carry it, and setupViewPager asserts user non-null, so the
        // launching intent must supply a "user" Parcelable.
        setContentView(R.layout.activity_main)

        setupToolbar()

        user = intent.getParcelableExtra("user")
        selectFragmentFromIntent(intent) // Call this to select the appropriate fragment
        setupViewPager()
        handleIntentExtras()
        setupPlaceholder()
        initFragments()
    }

    /**
     * A missing extra yields -1 and keeps the default; ids other than 0, 1 and 2 also keep it. For
     * example, id 2 gives a RequestsFragment whose arguments bundle holds "user" set to the
     * current user.
     */
    private fun selectFragmentFromIntent(intent: Intent?) {
        val selectedFragmentId = intent?.getIntExtra("selected_fragment_id", -1)
        selectedFragmentId?.let {
            if (it != -1) {
                when (it) {
                    0 -> {
                        currentFragment = OffersFragment()
                        val args = Bundle().apply { putParcelable("user", user) }
                        currentFragment!!.setArguments(args)
                    }
                    1 -> {
                        currentFragment = RealEstateOffersFragment()
                        val args = Bundle().apply { putParcelable("user", user) }
                        currentFragment!!.setArguments(args)
                    }
                    2 -> {
                        currentFragment = RequestsFragment()
                        val args = Bundle().apply { putParcelable("user", user) }
                        currentFragment!!.setArguments(args)
                    }
                }
            }
        }
    }


    private fun setupViewPager() {

        viewPager = findViewById(R.id.view_pager)

        viewPagerAdapter = MainPagerAdapter(this, user!!, supportFragmentManager)
        // Pages 3 and 4 are cast to the profile and edit-profile fragments so they can report back
        // to this activity; the casts throw if the adapter returns other types at those positions.
        viewPagerAdapter.setHomeFragment(currentFragment)
        (viewPagerAdapter.getItem(3) as MyProfileFragment).setListener(this)
        (viewPagerAdapter.getItem(4) as EditProfileFragment).setListener(this)

        viewPager.adapter = viewPagerAdapter

        // Disable scrolling the view pager
        viewPager.setPagingEnabled(false)
        // With pages 0 to 4, a limit of 4 keeps every page loaded, so switching tabs does not
        // recreate fragments.
        viewPager.setOffscreenPageLimit(4)

        // Must run after viewPager is assigned, since the tab bar is bound to it.
        setupBottomNavigation()

        viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(position: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Every page change forces the adapter to refresh its pages.
                viewPager.getAdapter()?.notifyDataSetChanged()
            }
        })

        bottomNavigation = findViewById(R.id.bottom_navigation);
    }

    private fun setupBottomNavigation() {

        // Maps each bubble to a page without the scroll animation; any id not listed falls through
        // to page 4.
        findViewById<BubbleTabBar>(R.id.main_bottom_navigation).apply {

            setupBubbleTabBar(viewPager)

            addBubbleListener(object : BubbleClickListener {
                override fun onBubbleClicked(id: Int) {
                    when (id) {
                        R.id.menu_nav_home -> {
                            viewPager.setCurrentItem(0, false);
                        }
                        R.id.menu_nav_new_post -> {
                            viewPager.setCurrentItem(1, false);
                        }
                        R.id.menu_nav_my_favorites -> {
                            viewPager.setCurrentItem(2, false);
                        }
                        R.id.menu_nav_profile -> {
                            viewPager.setCurrentItem(3, false);
                        }
                        else -> {
                            viewPager.setCurrentItem(4, false);
                        }
                    }
                }
            })
        }
    }

    override fun onClick(v: View?) {}

    private fun setupPlaceholder() {

    }

    private fun initFragments() {

        offersFilterFragment = PreferenceOffersFragment()
        realEstateFilterFragment = PreferenceRealEstateOffersFragment()
        requestsFilterFragment = PreferenceRequestsFragment()
    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        // The logo stands in for the up arrow, and tapping it arrives in onOptionsItemSelected as
        // android.R.id.home.
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_logo);
        toolbar.overflowIcon = ContextCompat.getDrawable(this, R.drawable.ic_more_vert)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.nav_menu_main, menu)
        // Kept so onStatusChanged can swap the filter icon later; it stays null until the menu is
        // first created.
        this.menu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.menu_about -> {
                openWeb()
            }
            R.id.menu_settings -> {
                openSettings()
            }
        }
        // Even handled items are passed to super, and its return value is what the caller gets.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Detaches the pager's adapter, which was built with this activity, before teardown.
        viewPager.adapter = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent is not called, so reading intent elsewhere still returns the launching intent;
        // only the user field and the detail screen opened here reflect the new one.
        val intentType = intent?.getStringExtra("intent_type")
        val dataId = intent?.getStringExtra("data_id")
        user = intent?.getParcelableExtra("user")
        val commentId = intent?.getStringExtra("comment_id")

        openCommentDetail(intentType, dataId, user, commentId)
    }

    override fun onResume() {
        super.onResume()
        // Clears the launcher icon badge each time the activity returns to the foreground.
        ShortcutBadger.applyCount(this, 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("user", user)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the token and topic state are re-synced after each return to the
        // app; "notify" defaults to enabled when the preference was never set.
        updateRegistrationToken(uid)

        val notifyEnabled = preferences!!.getBoolean("notify", true)

        if (notifyEnabled) {
            FirebaseMessaging.getInstance().subscribeToTopic("XOBO")
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("XOBO")
        }
    }

    private fun openCommentDetail(
        intentType: String?,
        dataId: String?,
        user: User?,
        commentId: String?
    ) {
        // A null type does nothing, and an unrecognised type returns before starting anything. For
        // example, "new_comment_offers" opens OfferDetailActivity carrying data_id, comment_id and
        // user.
        if (intentType != null) {
            var intent: Intent
            when (intentType) {
                "new_comment_requests" -> {
                    intent = Intent(this, RequestDetailActivity::class.java)
                }
                "new_comment_offers" -> {
                    intent = Intent(this, OfferDetailActivity::class.java)
                }
                "new_comment_real_estate_offers" -> {
                    intent = Intent(this, RealEstateOfferDetailActivity::class.java)
                }
                else -> {
                    return
                }
            }
            intent.putExtra("data_id", dataId)
            intent.putExtra("comment_id", commentId)
            intent.putExtra("user", user)
            startActivity(intent)
        }
    }

    private fun handleIntentExtras() {
        val intent = intent
        val intentType = intent.getStringExtra("intent_type")
        val dataId = intent.getStringExtra("data_id")
        val commentId = intent.getStringExtra("comment_id")
        // Overwrites the user read in onCreate with the same extra before routing to a detail
        // screen.
        user = intent.getParcelableExtra<User>("user")
        openCommentDetail(intentType, dataId, user, commentId)
    }

    /**
     * A position of -1 is ignored. Otherwise the icon of the menu item at index 1 is switched
     * between the on and off filter drawables, but only once the menu exists and contains
     * menu_filter.
     */
    override fun onStatusChanged(filterOn: Boolean, position: Int) {

        if (position != -1) {
            if (menu?.findItem(R.id.menu_filter) != null) {
                if (filterOn) {
                    menu?.getItem(1)?.setIcon(
                        ContextCompat.getDrawable(this, R.drawable.ic_filter_on)
                    ) ?: return
                } else {
                    menu?.getItem(1)?.setIcon(
                        ContextCompat.getDrawable(this, R.drawable.ic_filter_off)
                    ) ?: return
                }
            }
        }
    }

    override fun onLoadingChanged(loading: Boolean, visible: Boolean) {

        // Only when loading and visible are both true is the fragment at index 3 of the fragment
        // manager's list cast to MyProfileFragment and its onResume called directly.
        if (loading && visible) {
            if (supportFragmentManager.fragments[3] != null) {
                if (supportFragmentManager.fragments[3] as MyProfileFragment? != null) {
                    (supportFragmentManager.fragments[3] as MyProfileFragment).onResume()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Reacts only to a settings screen that finished with RESULT_OK: it re-reads "notify",
        // subscribes to or unsubscribes from the topic, then mirrors the flag into the database.
        // The user must be present, as its userId is asserted non-null.
        if (requestCode == Constants.REQUEST_CODE_SETTINGS_ACTIVITY
            && resultCode == Activity.RESULT_OK
        ) {

            val notifyEnabled = preferences!!.getBoolean("notify", true)
            val messaging = FirebaseMessaging.getInstance()

            if (notifyEnabled) {
                messaging.subscribeToTopic("XOBO")
            } else {
                messaging.unsubscribeFromTopic("XOBO")
            }
            updateNotifyFlag(user?.userId!!, notifyEnabled)
        }
    }

    /**
     * The single read only serves to obtain the node reference: the value is written whatever was
     * stored before. A cancelled read is only logged, so the flag is then not saved.
     */
    private fun updateNotifyFlag(userId: String, notifyEnabled: Boolean) {

        FirebaseDatabase.getInstance().getReference("/users/$userId/notify").addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onCancelled(error: DatabaseError) {
                Timber.e(error.getMessage())
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                dataSnapshot.ref.setValue(notifyEnabled)
            }
        })
    }

    private fun updateRegistrationToken(userId: String?) {

        // Asynchronous: the token arrives in the callback after onStart has returned. A failed
        // task is logged and nothing is written.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
            override fun onComplete(p0: Task<InstanceIdResult>) {
                if (!p0.isSuccessful()) {
                    Timber.e("getInstanceId failed : " + p0.getException())
                    return
                }

                // Get new Instance ID token
                val token = p0.getResult()?.getToken()

                Timber.e("registrationToken = $token")

                // Written to /users/<userId>/registrationToken only when the token is non-empty,
                // using the same read-then-set pattern as updateNotifyFlag.
                FirebaseDatabase.getInstance().getReference("/users/$userId/registrationToken").addListenerForSingleValueEvent(object : ValueEventListener {

                    override fun onCancelled(error: DatabaseError) {
                        Timber.e(error.getMessage())
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        if (token?.isNotEmpty()!!) {
                            dataSnapshot.ref.setValue(token)
                        }
                    }
                })
            }
        })
    }

    /**
     * Builds a loading dialog with fixed title, message and image and stores it in alertDialog;
     * show is not called here.
     */
    override fun showLoadingDialog() {
        val viewGroup = findViewById<ViewGroup>(android.R.id.content)
        val dialogView =
            LayoutInflater.from(this).inflate(R.layout.dialog_loading, viewGroup, false)

        val builder = AlertDialog.Builder(this)
        builder.setView(dialogView)

        val progressBar = dialogView.findViewById<ProgressBar>(R.id.dialog_progress_progressbar)
        val imageView = dialogView.findViewById<ImageView>(R.id.dialog_progress_imageview)
        val title = dialogView.findViewById<TextView>(R.id.dialog_progress_title)
        val message = dialogView.findViewById<TextView>(R.id.dialog_progress_message)
        title.text = getString(R.string.loading)
        message.text = getString(R.string.please_wait)
        imageView.setImageResource(R.drawable.ic_loading)

        // Change the color of the progressbar to the primary color.
        val progressBarDrawable = progressBar.indeterminateDrawable.mutate()
        progressBarDrawable.setColorFilter(
            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ContextCompat.getColor(applicationContext, R.color.colorPrimary),
                BlendModeCompat.SRC_IN
            )
        )

        progressBar.indeterminateDrawable = progressBarDrawable
        alertDialog = builder.create()
        // The transparent window background leaves only the inflated layout visible, without the
        // default dialog frame.
        alertDialog.window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
    }
}
