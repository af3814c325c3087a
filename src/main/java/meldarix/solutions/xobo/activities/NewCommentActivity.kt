/*
 * Lets the signed-in user write a comment on an offer, real-estate offer, request or banner, and
 * stores it in Firebase Realtime Database. onCreate reads the intent extras first, which picks the
 * database paths by DataType and pre-pushes child references, then builds the views. The send
 * button checks the length and the network, shows the progress dialog and calls sendComment. Once
 * the comment write succeeds, the same Comment is also written under the notifications path, a
 * toast names the recipient, RESULT_OK is set and the activity finishes. alertDialog is created in
 * showLoadingDialog during setupViews, so it exists before any send click can show it.
 */
package meldarix.solutions.xobo.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.text.HtmlCompat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.vanniktech.emoji.EmojiEditText
import com.vanniktech.emoji.EmojiPopup
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener

import timber.log.Timber

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.models.Comment
import meldarix.solutions.xobo.models.Offer
import meldarix.solutions.xobo.models.OfferRealEstate
import meldarix.solutions.xobo.models.User
import meldarix.solutions.xobo.utils.DataType
import meldarix.solutions.xobo.utils.HelperTools
import meldarix.solutions.xobo.utils.NetworkUtils
import meldarix.solutions.xobo.utils.ToastType
import meldarix.solutions.xobo.views.DelayedTextWatcher

class NewCommentActivity : BaseActivity() {
    private var rootLayout: ViewGroup? = null
    private var emojiButton: ImageView? = null
    private var messageEditText: EmojiEditText? = null
    private var emojiPopup: EmojiPopup? = null
    /**
     * Assigned once in readIntentExtras through push(), so the child key exists before sending;
     * every send from this screen writes to that same child.
     */
    private var commentsReference: DatabaseReference? = null
    private var notificationsReference: DatabaseReference? = null
    private var dataType: DataType? = null
    private var offerId: String? = null
    private var userId: String? = null
    private var username: String? = null
    private var sendCommentButton: Button? = null
    private var currentUser: User? = null
    private var offer: Offer? = null
    private var offerRealEstate: OfferRealEstate? = null
    /**
     * Holds the offer or real-estate title. It stays empty for requests and banners and is copied
     * into each Comment.
     */
    private var commentMsg = ""

    /**
     * Must run after setupViews has looked up rootLayout and messageEditText. If the edit text is
     * missing, emojiPopup stays null and the emoji button's safe-call toggle does nothing.
     */
    private fun setupEmojiPopup() {
        if (messageEditText != null) {
            emojiPopup = EmojiPopup.Builder
                    .fromRootView(rootLayout)
                    .setOnEmojiBackspaceClickListener(BackspaceClickListener)
                    .setOnEmojiClickListener(EmojiClickListener)
                    .setOnEmojiPopupShownListener(object : OnEmojiPopupShownListener {
                        // The button shows a keyboard icon while the popup is open; the dismiss
                        // listener below puts the smiley back.
                        override fun onEmojiPopupShown() {
                            if (emojiButton != null) {
                                emojiButton!!.setImageResource(R.drawable.ic_keyboard)
                            }
                        }
                    })
                    .setOnSoftKeyboardOpenListener(SoftKeyboardOpenListener)
                    .setOnEmojiPopupDismissListener(object : OnEmojiPopupDismissListener {
                        override fun onEmojiPopupDismiss() {
                            if (emojiButton != null) {
                                emojiButton!!.setImageResource(R.drawable.smiley)
                            }
                        }
                    })
                    .setOnSoftKeyboardCloseListener(SoftKeyboardCloseListener)
                    .build(messageEditText!!)
        }
    }

    private var toolbar: Toolbar? = null

    /**
     * The !! calls rely on setSupportActionBar having installed the layout's toolbar. The up arrow
     * is replaced by a close icon, and no title is shown.
     */
    private fun setupToolbar() {
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp)
    }

    private fun setupViews() {
        setupToolbar()
        messageEditText = findViewById(R.id.new_comment_message_edittext)
        rootLayout = findViewById(R.id.root_layout)
        emojiButton = findViewById(R.id.main_activity_emoji)
        sendCommentButton = findViewById(R.id.button_send_comment)

        messageEditText?.let {
            val drawable = it.background
            // mutate() gives this view its own drawable state, so the primary-colour tint does not
            // reach other views that share the same background.
            drawable?.mutate()?.colorFilter = BlendModeColorFilterCompat
                    .createBlendModeColorFilterCompat(
                            ContextCompat.getColor(applicationContext, R.color.colorPrimary),
                            BlendModeCompat.SRC_ATOP)
        }
        val commentInfo = findViewById<TextView>(R.id.new_comment_info)
        // username is the other user's name from the extras, so readIntentExtras must run first;
        // otherwise the text is formatted with null.
        val commentInfoText = resources.getString(R.string.ask_seller_or_let_comment, username)
        // Html.fromHtml with a flags argument exists only from API 24. Older devices go through
        // HtmlCompat, and both use legacy mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            commentInfo.text = Html.fromHtml(commentInfoText, Html.FROM_HTML_MODE_LEGACY)
        } else {
            commentInfo.text = HtmlCompat.fromHtml(commentInfoText, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
        if (emojiButton != null) {
            emojiButton!!.setOnClickListener {
                emojiPopup?.toggle()
            }
        }
        // This only builds alertDialog and does not show it. The send handler below needs the
        // dialog to exist before it calls show().
        showLoadingDialog()
        sendCommentButton?.setOnClickListener {
            // Sends only when the text has between 1 and max_length_comment characters. For
            // example, with a limit of 300, 0 characters hits the empty branch and 301 hits the
            // too-long branch.
            if (messageEditText?.text?.toString()?.length!! > 0 && messageEditText?.text?.length!! <= resources.getInteger(R.integer.max_length_comment)) {
                if (NetworkUtils.isNetworkAvailable(applicationContext)) {
                    // The dialog is shown before the asynchronous write starts and is dismissed by
                    // either the success or the failure listener in sendComment.
                    runOnUiThread { alertDialog.show() }
                    sendComment()
                } else {
                    runOnUiThread {
                        val tools = HelperTools(applicationContext)
                        val noInternetText = getString(R.string.no_internet)
                        tools.toastStatus(noInternetText, Toast.LENGTH_LONG, ToastType.NO_INTERNET)
                    }
                }
            } else if (messageEditText?.text?.toString()!!.length == 0) {
                val helpers = HelperTools(this@NewCommentActivity)
                helpers.toastStatus(resources.getString(R.string.new_comment_message_edittext_hint), Toast.LENGTH_SHORT, ToastType.FAILURE)
            } else if (messageEditText?.text?.length!! > resources.getInteger(R.integer.max_length_comment)) {
                val helpers = HelperTools(this@NewCommentActivity)
                helpers.toastStatus(resources.getString(R.string.max_char_length_comment), Toast.LENGTH_SHORT, ToastType.FAILURE)
            }
        }
        setupEmojiPopup()
        // Applies the same limit as the send button to set or clear an inline error. The error is
        // only advisory, because the click handler checks the length again.
        messageEditText?.addTextChangedListener(object : DelayedTextWatcher(resources.getInteger(R.integer.delay_edit_text_watcher)) {
            override fun afterTextChangedDelayed(s: Editable?) {
                if (s.toString().length > resources.getInteger(R.integer.max_length_comment)) {
                    messageEditText?.error = getString(R.string.max_char_length_comment)
                } else {
                    messageEditText?.error = null
                }
            }
        })
    }


    private fun readIntentExtras() {
        pendingBundle = intent.extras
        pendingBundle?.apply {
            // EXTRA_DATA_TYPE must be present, because the cast to a non-null DataType fails on a
            // missing extra.
            dataType = getSerializable("EXTRA_DATA_TYPE") as DataType
            offerId = getString("EXTRA_DATA_ID_KEY")
            userId = getString("EXTRA_OTHER_USER_ID")
            username = getString("EXTRA_OTHER_USERNAME")
            getString("EXTRA_OTHER_IMAGE_URL")
            currentUser = getParcelable("EXTRA_CURRENT_USER")

            // Each branch points commentsReference at the item's comment list keyed by offerId,
            // and notificationsReference at a per-type notifications list. push() then creates a
            // fresh child key in each. For OFFER and REAL_ESTATE, the matching parcelable extra
            // must carry an item with a title, or the !! throws.
            dataType?.let {
                when (it) {
                    DataType.OFFER -> {
                        commentsReference = FirebaseDatabase.getInstance()
                                .getReference("/offers-comments/$offerId").push()
                        notificationsReference = FirebaseDatabase.getInstance()
                                .getReference("/notifications/offers/comments/").push()
                        offer = getParcelable("EXTRA_COMMENT_OFFER")
                        commentMsg = offer?.title!!
                    }
                    DataType.REAL_ESTATE -> {
                        commentsReference = FirebaseDatabase.getInstance()
                                .getReference("/offers-real-estate-comments/$offerId").push()
                        notificationsReference = FirebaseDatabase.getInstance()
                                .getReference("/notifications/real-estate-offers/comments/").push()
                        offerRealEstate = getParcelable("EXTRA_COMMENT_OFFER_REAL_ESTATE")
                        commentMsg = offerRealEstate?.title!!
                    }
                    // Requests and banners set no title, so commentMsg stays empty.
                    DataType.REQUEST -> {
                        commentsReference = FirebaseDatabase.getInstance()
                                .getReference("/requests-comments/$offerId").push()
                        notificationsReference = FirebaseDatabase.getInstance()
                                .getReference("/notifications/requests/comments/").push()
                    }
                    DataType.BANNER -> {
                        commentsReference = FirebaseDatabase.getInstance()
                                .getReference("/banners-comments/$offerId").push()
                        notificationsReference = FirebaseDatabase.getInstance()
                                .getReference("/notifications/banners/comments/").push()
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * userId is the recipient; the method returns without writing when it is null or empty.
     */
    private fun sendComment() {
        if (userId != null && userId!!.isNotEmpty()) {
            // This is the push key made in readIntentExtras, so the commentId equals the database
            // child name. With a DataType outside the four branches, commentsReference is null and
            // key!! throws.
            val key = commentsReference?.key
            // Local device time without a zone offset. Locale.ENGLISH keeps the digits ASCII
            // whatever the device locale is.
            val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(Date())
            val fromId = FirebaseAuth.getInstance().currentUser?.uid ?: ""
            // This local username shadows the field and holds the sender's name. The field, used
            // in the success toast, holds the recipient's name.
            val username = currentUser?.username
            val avatarUrl = currentUser?.imageUrl
            val comment = Comment()

            comment.apply {
                // The !! calls require the push key, offerId, and the current user's username and
                // imageUrl to be present.
                commentId = key!!
                fromUserId = fromId
                offerId = this@NewCommentActivity.offerId!!
                fromUsername = username!!
                message = messageEditText?.text.toString()
                dateAdded = date
                fromUserImageUrl = avatarUrl!!
                toUserId = this@NewCommentActivity.userId!!
                published = true
                // Inside apply, the bare names resolve to the Comment's own properties, so the
                // this@ qualifier is needed to read the activity's offerId, userId and commentMsg.
                commentMsg = this@NewCommentActivity.commentMsg
            }
            // The notification write starts only after the comment write succeeds. It stores the
            // same Comment object, and its own outcome is not observed.
            commentsReference?.setValue(comment)
                    ?.addOnSuccessListener {
                        notificationsReference?.setValue(comment)
                        runOnUiThread { alertDialog.dismiss() }
                        val helpers = HelperTools(this)
                        val successfullyMsg = resources.getString(R.string.comment_successfully_sent_to)
                        // Inside this lambda, this is the activity, so this.username is the
                        // recipient's name taken from the extras.
                        helpers.toastStatus(String.format(successfullyMsg, this.username), Toast.LENGTH_SHORT, ToastType.SUCCESS)
                        Timber.i("Successfully saved comment to Firebase Database")
                        val intent = Intent()
                        intent.data = Uri.parse("Result to be returned....")// Set data to be returned
                        setResult(Activity.RESULT_OK, intent)// Set result to be sent back to the calling activity
                        finish()// finally finish this activity
                    }
                    ?.addOnFailureListener {
                        // On failure the activity stays open with the typed text, and a retry
                        // writes to the same pushed key.
                        runOnUiThread { alertDialog.dismiss() }
                        Toast.makeText(this, it.localizedMessage, Toast.LENGTH_SHORT).show()
                        Timber.e("Failed to save user to Firebase Database: ${it.localizedMessage}")
                    }
        }
    }

    /**
     * The transition call after finish() makes the screen slide down instead of using the default
     * exit animation.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_comment)
        readIntentExtras()
        setupViews()
    }

    /**
     * The toolbar's close icon arrives as android.R.id.home and takes the same exit path as the
     * back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Only builds the dialog and assigns it to alertDialog for the send flow. The content view is
     * passed as the parent with attachToRoot false so the layout params resolve without adding the
     * view to it.
     */
    override fun showLoadingDialog() {
        val viewGroup = findViewById<ViewGroup>(android.R.id.content)
        //then we will inflate the custom alert dialog xml that we created
        val dialogView = LayoutInflater.from(this)
                .inflate(R.layout.dialog_posting_progress, viewGroup, false)
        //Now we need an AlertDialog.Builder object
        val builder = AlertDialog.Builder(this)

        //setting the view of the builder to our custom view that we already inflated
        builder.setView(dialogView)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.dialog_progress_progressbar)
        val imageView = dialogView.findViewById<ImageView>(R.id.dialog_progress_imageview)
        val title = dialogView.findViewById<TextView>(R.id.dialog_progress_title)
        val message = dialogView.findViewById<TextView>(R.id.dialog_progress_message)
        title.text = getString(R.string.new_comment_dialog_title)
        message.text = getString(R.string.new_comment_dialog_message)
        imageView.setImageResource(R.drawable.baseline_add_comment_white_24)
        // Mutating keeps the tint off other progress bars that share this drawable. SRC_IN fills
        // only the drawable's own pixels with the primary colour.
        val drawable = progressBar.indeterminateDrawable.mutate()
        drawable.colorFilter = BlendModeColorFilterCompat
                .createBlendModeColorFilterCompat(
                        ContextCompat.getColor(applicationContext, R.color.colorPrimary),
                        BlendModeCompat.SRC_IN)
        progressBar.indeterminateDrawable = drawable

        //finally creating the alert dialog
        alertDialog = builder.create()
        val window = alertDialog.window
        // A transparent window background lets only the custom layout show, with no default dialog
        // frame behind it.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
