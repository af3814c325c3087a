/*
 * Hosts the main screen: a pager of tabbed pages switched by a bottom bubble tab bar, a toolbar
 * with an options menu, and forwarding of intent extras to MainActivity. onCreate reads the "user"
 * extra, starts the device token save, builds the pager and then forwards the extras. onNewIntent
 * forwards later extras the same way. The token save runs through two chained callbacks: first the
 * instance id task, then a single database read whose reference is then written. The user field is
 * shared by pager setup, forwarding and saved state, so it must be set before setupViewPager runs.
 */
package meldarix.solutions.xobo.activities

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging

import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.adapters.MainPagerAdapter
import meldarix.solutions.xobo.fragments.LoadingListener
import meldarix.solutions.xobo.fragments.MyProfileFragment
import meldarix.solutions.xobo.fragments.StatusListener
import meldarix.solutions.xobo.listeners.BubbleClickListener
import meldarix.solutions.xobo.models.User
import meldarix.solutions.xobo.views.BubbleTabBar
import meldarix.solutions.xobo.views.CustomViewPager
import timber.log.Timber
import me.leolin.shortcutbadger.ShortcutBadger

class HomeActivity : BaseActivity(), StatusListener, LoadingListener {

    var viewPager: CustomViewPager? = null
    var pagerAdapter: MainPagerAdapter? = null
    private var toolbar: Toolbar? = null
    private var user: User? = null

    /**
     * Read once when the activity object is built, before onCreate. FirebaseAuth gives null here
     * when nobody is signed in, and this value is what onCreate hands to saveRegistrationToken.
     */
    private val uid: String? = FirebaseAuth.getInstance().getUid()

    // Stores this device's registration token under the given user's node
    private fun saveRegistrationToken(token: String?) {
        // The token is only known after the asynchronous instance id task completes, so the write
        // is deferred to RegistrationTokenListener, which carries the node key.
        val fcmInstance = FirebaseInstanceId.getInstance()
        fcmInstance.getInstanceId().addOnCompleteListener(RegistrationTokenListener(token))
    }

    private fun setupViewPager() {
        viewPager = findViewById(R.id.viewpager)
        // user!! requires the launching intent to carry a "user" parcelable; without one this
        // throws before the pager exists.
        pagerAdapter = MainPagerAdapter(this, user!!, supportFragmentManager)
        // The adapter's item at position 3 is taken as the profile page, matching the profile
        // tab's position in TabSelectListener. The cast throws if that item is of another type.
        val fragment = pagerAdapter?.getItem(3) as MyProfileFragment
        fragment.setListener(this)
        viewPager?.adapter = pagerAdapter
        viewPager?.setPagingEnabled(false)
        // A limit of 5 keeps up to five pages on each side of the current one attached, so with
        // the four tab positions used here every page stays alive while switching.
        viewPager?.offscreenPageLimit = 5
        // Runs last because the tab bar is bound to the pager, which must already exist.
        setupBottomNavigation()
    }

    /**
     * Forwards only when an intent type is present; a null type, as in a plain launch, starts
     * nothing. The extra keys match those read in handleIntentExtras and onNewIntent, so the
     * values pass through unchanged to MainActivity.
     */
    private fun startTargetActivity(type: String?, dataId: String?, user: User?, commentId: String?) {
        if (type != null) {
            val intent = Intent(this@HomeActivity, MainActivity::class.java)
            intent.putExtra("data_id", dataId)
            intent.putExtra("comment_id", commentId)
            // The cast lets a null user pass as null but requires a non-null User to be
            // Parcelable.
            intent.putExtra("user", user as Parcelable?)
            intent.putExtra("intent_type", type)
            startActivity(intent)
        }
    }

    private fun handleIntentExtras() {
        val intent = intent
        val type = intent.getStringExtra("intent_type")
        val dataId = intent.getStringExtra("data_id")
        val commentId = intent.getStringExtra("comment_id")
        user = intent.getParcelableExtra("user")
        startTargetActivity(type, dataId, user, commentId)
    }

    private fun setupBottomNavigation() {
        val pager = viewPager
        if (pager != null) {
            val bubbleTabBar = findViewById<BubbleTabBar>(R.id.main_bottom_navigation)
            bubbleTabBar.setupBubbleTabBar(pager)
            bubbleTabBar.addBubbleListener(TabSelectListener(pager))
        }
    }

    private fun onInitComplete() {

    }

    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        toolbar?.overflowIcon = ContextCompat.getDrawable(this, R.drawable.ic_overflow)
    }

    override fun onStatusChanged(visible: Boolean, status: Int) {

    }

    override fun onLoadingChanged(visible: Boolean, fromSearch: Boolean) {
        // Only a visible loading state that came from search acts; hiding it, or loading from
        // elsewhere, does nothing.
        if (visible && fromSearch) {
            // Indexes the fragment manager's own list, not the pager position, and needs at least
            // four fragments there. An element of another type makes the cast throw.
            val fragment = supportFragmentManager.fragments[3] as MyProfileFragment?
            fragment?.removeFromActivity()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        Timber.tag(HomeActivity::class.java.canonicalName)
        setupToolbar()
        user = intent.getParcelableExtra("user")
        saveRegistrationToken(uid)
        // The pager is built before the extras are handled, so the home screen exists beneath any
        // activity launched from the intent. A recreated screen has already launched it.
        setupViewPager()
        if (savedInstanceState == null) handleIntentExtras()
        onInitComplete()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.nav_menu_home, menu)
        return true
    }

    override fun onDestroy() {
        // Detaching the adapter drops the pager's reference to it and its fragments as the
        // activity goes away; a screen being recreated keeps them for the new one to restore.
        if (isFinishing) viewPager?.adapter = null
        super.onDestroy()
    }

    /**
     * Runs when this activity instance receives a new intent. The extras go through the same
     * forwarding as in onCreate, but without the saved state check, so each new intent with a type
     * launches MainActivity.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        val type = intent?.getStringExtra("intent_type")
        val dataId = intent?.getStringExtra("data_id")
        user = intent?.getParcelableExtra("user")
        val commentId = intent?.getStringExtra("comment_id")
        startTargetActivity(type, dataId, user, commentId)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.menu_about -> {
                openWeb()
                return true
            }
            R.id.menu_settings -> {
                openSettings()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }

    }

    override fun onResume() {
        super.onResume()
        // Clears the launcher icon badge each time the screen comes to the front.
        ShortcutBadger.applyCount(this, 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the latest user, including one replaced by onNewIntent, in the saved state.
        outState.putParcelable("user", user)
    }

    override fun onStart() {
        super.onStart()
        val settingInstance = getPreferences()!!
        // The "notify" preference defaults to true, so a missing setting subscribes. The choice is
        // reapplied on every start, so a change made elsewhere takes effect when this screen
        // returns.
        if (settingInstance.getBoolean("notify", true)) {
            FirebaseMessaging.getInstance().subscribeToTopic("XOBO")
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("XOBO")
        }


    }

    override fun showLoadingDialog() {
        val parent = findViewById<ViewGroup>(android.R.id.content)
        // The content view is passed only so the layout gets proper layout params; attachToRoot is
        // false because the dialog takes the view.
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_loading, parent, false)
        val builder = AlertDialog.Builder(this)
        builder.setView(view)
        val progressBar = view.findViewById<ProgressBar>(R.id.dialog_progress_progressbar)
        val imageView = view.findViewById<ImageView>(R.id.dialog_progress_imageview)
        val title = view.findViewById<TextView>(R.id.dialog_progress_title)
        val message = view.findViewById<TextView>(R.id.dialog_progress_message)
        title.text = getString(R.string.loading)
        message.text = getString(R.string.please_wait)
        imageView.setImageResource(R.drawable.ic_loading)
        var drawable = progressBar.indeterminateDrawable
        // mutate gives this bar its own drawable state, so the primary-colour tint does not spread
        // to other progress bars sharing the same resource drawable.
        drawable = drawable.mutate()
        drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(applicationContext, R.color.colorPrimary), BlendModeCompat.SRC_IN))
        progressBar.indeterminateDrawable = drawable
        alertDialog = builder.create()
        val window = alertDialog!!.window
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
    }


    // Switches the pager page for the selected bottom navigation item
    class TabSelectListener internal constructor(customViewPager: CustomViewPager) : BubbleClickListener {

        private val customViewPager: CustomViewPager?

        init {
            this.customViewPager = customViewPager
        }

        override fun onBubbleClicked(itemId: Int) {
            // Maps each tab's menu id to its page: new post 1, favourites 2, profile 3, home 0. An
            // id not in the list returns without moving the pager.
            val position = when (itemId) {
                R.id.menu_nav_new_post -> 1
                R.id.menu_nav_my_favorites -> 2
                R.id.menu_nav_profile -> 3
                R.id.menu_nav_home -> 0
                else -> return
            }
            // Passing false jumps straight to the page without a scroll animation.
            this.customViewPager!!.setCurrentItem(position, false)
        }
    }

    /**
     * Receives the instance id result and stores its token at /users/<key>/registrationToken,
     * where the key is the value given to the constructor.
     */
    internal class RegistrationTokenListener(private val token: String?) : OnCompleteListener<InstanceIdResult> {

        override fun onComplete(task: Task<InstanceIdResult>) {

            // A failed task is only logged, and no database write happens.
            if (!task.isSuccessful()) {
                Timber.e("getInstanceId failed : " + task.getException())
                return
            }

            val result = task.result
            val newToken = result?.getToken()
            Timber.e("registrationToken = " + newToken)
            val myFirebaseRef = FirebaseDatabase.getInstance().getReference("/users/" + token + "/registrationToken")
            // The one-off read is used to obtain the reference in its callback; the write then
            // happens whatever value was stored there before.
            myFirebaseRef.addListenerForSingleValueEvent(TokenSaveListener(newToken))
        }

        private class TokenSaveListener(private val newToken: String?) : ValueEventListener {

            override fun onCancelled(error: DatabaseError) {
                Timber.e(error.getMessage())
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // newToken must be non-null here, or the !! throws. An empty token is skipped, so
                // no blank value overwrites the node.
                if (newToken!!.isNotEmpty()) {
                    dataSnapshot.getRef().setValue(newToken)
                }
            }
        }
    }
}
