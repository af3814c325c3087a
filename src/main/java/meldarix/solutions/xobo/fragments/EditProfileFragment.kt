/*
 * Shows a user's profile for editing and saves changes to the bio and the profile photo. Setup
 * runs in order: onAttach stores the host, onCreate retains the instance, onCreateView loads prefs
 * and builds the progress dialog, and onViewCreated reads the "user" argument, wires the views and
 * fills them, so alertDialog exists before anything shows it. A Realtime Database listener keeps
 * the image, blurred background and verified badge in step with the stored image URL. Saving is a
 * chain: saveProfile checks the network, saveBio writes the bio, uploadImage sends
 * compressedImageFile to Firebase Storage, and either showUploadSuccess or showUploadError ends in
 * finishEditing, which reports to the optional LoadingListener and switches the host's ViewPager
 * to page 3.
 */
package meldarix.solutions.xobo.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.vanniktech.emoji.EmojiEditText
import com.vanniktech.emoji.EmojiPopup
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener

import id.zelory.compressor.Compressor

import java.io.ByteArrayOutputStream
import java.io.File

import jp.wasabeef.glide.transformations.BlurTransformation

import kotlinx.android.synthetic.main.fragment_edit_profile.*

import meldarix.solutions.xobo.R
import meldarix.solutions.xobo.activities.HomeActivity
import meldarix.solutions.xobo.activities.MainActivity
import meldarix.solutions.xobo.models.User
import meldarix.solutions.xobo.utils.Constants
import meldarix.solutions.xobo.utils.FileUtils
import meldarix.solutions.xobo.utils.HelperTools
import meldarix.solutions.xobo.utils.NetworkUtils
import meldarix.solutions.xobo.utils.Repository
import meldarix.solutions.xobo.utils.ToastType

import org.jetbrains.anko.doAsync

import timber.log.Timber

class EditProfileFragment : ProfileBaseFragment() {

    /**
     * Points at /users/{userId}/imageUrl; set in initViews and null before that, so
     * observeProfileImage registers nothing until then.
     */
    private var imageUrlRef: DatabaseReference? = null
    /**
     * Points at /users/{userId}/bio; while null, saveBio writes nothing and the upload step never
     * starts.
     */
    private var bioRef: DatabaseReference? = null
    /**
     * Built by setupEmojiPopup only when bioEditText was found; otherwise it stays null and the
     * emoji button does nothing.
     */
    private var emojiPopup: EmojiPopup? = null
    private var bioEditText: EmojiEditText? = null
    private var rootLayout: ViewGroup? = null
    private var emojiButton: ImageView? = null
    /**
     * Picked image resolved to a file in onActivityResult; the source of both the preview bitmap
     * and compressedImageFile.
     */
    private var imageFile: File? = null
    /**
     * Compressed copy of the picked image that uploadImage sends; while null, a save skips the
     * upload and counts as success.
     */
    private var compressedImageFile: File? = null

    /**
     * One options object reused by every Glide load in this fragment.
     */
    private val requestOptions = RequestOptions()
    private var fragmentView: View? = null
    /**
     * Host saved in onAttach; whether it is a MainActivity or a HomeActivity decides how the pager
     * is reached.
     */
    private var attachedContext: Context? = null
    /**
     * Outcome handed to the listener by finishEditing; each end of the save chain sets it just
     * before that call.
     */
    private var uploadSucceeded = false
    /**
     * Optional observer set through setListener and cleared in onDetach.
     */
    private var listener: LoadingListener? = null

    /**
     * Always true; passed as the second argument of onLoadingChanged.
     */
    private val isEditing = true


    /**
     * Fills the image, blurred background and verified badge from the User object, inside a
     * postponed shared-element enter transition.
     */
    private fun bindUser(user: User) {
        // Holds the enter transition until the image view has its transition name; it is resumed
        // at the end of this method.
        activity?.supportPostponeEnterTransition()

        //Create advanced transition
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The name comes from the extras bundle and must match the shared view in the screen
            // that started the transition; it is null if the key is absent.
            var transitionName = extras?.getString("EXTRA_USER_IMAGE_TRANSITION_NAME")
            profile_edit_user_imageview.transitionName = transitionName
        }
        //Show Profile Image
        if (user.imageUrl.isNotEmpty()) {
            // submit() rather than into(): the bitmap reaches the view only through the listener,
            // which sets it and starts the blurred background load.
            Glide
                    .with(activity!!.applicationContext)
                    .asBitmap()
                    .load(user.imageUrl)
                    .apply(requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA))
                    .listener(object : RequestListener<Bitmap> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                            Timber.e("onLoadFailed")
                            requireActivity().runOnUiThread {
                                //Set empty image
                                profile_edit_user_imageview.setImageResource(R.drawable.user_empty_profile_picture)
                            }

                            // Returning false lets Glide carry on with its own failure handling
                            // after the placeholder is set.
                            return false
                        }

                        override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            resource?.let {

                                requireActivity().runOnUiThread {
                                    // A second load of the same URL feeds the blurred background.
                                    // Blur radius and sampling come from pageSize and maxRetries,
                                    // as on the profile page.
                                    Glide
                                            .with(activity!!.applicationContext)
                                            .asBitmap()
                                            .load(user.imageUrl)
                                            .apply(requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA))
                                            .apply(RequestOptions.bitmapTransform(BlurTransformation(pageSize, maxRetries)))
                                            .into(profileBackgroundImageView)
                                    //Show Profile image as Bitmap
                                    profile_edit_user_imageview.setImageBitmap(it)
                                }
                            }

                            return false
                        }

                    }).submit()

            //get all verified users IDs
            val allVerifiedUserArray = Repository.getInstance().arrayVerifiedUsersIDs!!

            //Check if current user is in all verified users IDs array
            if (allVerifiedUserArray.contains(user.userId)) {
                //Show verified symbol in username TextView
                val iconColor = ContextCompat.getColor(context!!, R.color.colorPrimary)
                // The badge is the right-hand compound drawable. The !! above throws if
                // Repository's verified ID list was never set, so that list must be loaded before
                // this runs.
                profile_username.setCompoundDrawablesWithIntrinsicBounds(0,
                        0, R.drawable.verify_circled, 0)

                // The primary color on the border marks the image as verified; the else branch
                // only clears the badge and leaves the border as it was.
                profile_edit_user_imageview.borderColor = iconColor
            } else {
                profile_username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }

        } else {
            // No stored URL gives the placeholder picture and a plain primary-colored background
            // instead of a blurred one, and the verified check is skipped.
            requireActivity().runOnUiThread {
                profile_edit_user_imageview.setImageResource(R.drawable.user_empty_profile_picture)
                profileBackgroundImageView.setBackgroundColor(ContextCompat.getColor(context!!, R.color.colorPrimary))

            }
        }

        // Resumes the transition as soon as the loads are queued, without waiting for either image
        // to arrive.
        requireActivity().runOnUiThread {
            activity?.supportStartPostponedEnterTransition()

        }
    }

    /**
     * Keeps the image, background and badge in step with the stored URL; the listener fires once
     * with the current value and again after each change, such as a new upload.
     */
    private fun observeProfileImage(user: User) {
        imageUrlRef?.addValueEventListener(object : ValueEventListener {
            // On a read error only the placeholder is set; the background and badge keep their
            // state.
            override fun onCancelled(p0: DatabaseError) {
                requireActivity().runOnUiThread {
                    //Set error image
                    profile_edit_user_imageview.setImageResource(R.drawable.user_empty_profile_picture)
                }
            }

            override fun onDataChange(p0: DataSnapshot) {
                // A user with no stored image URL gets null here, which Glide reports as a failed load.
                val fullUrl = p0.getValue() as String?

                Glide
                        .with(this@EditProfileFragment)
                        .asBitmap()
                        .load(fullUrl)
                        .apply(requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA))
                        .listener(object : RequestListener<Bitmap> {
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                               requireActivity().runOnUiThread {
                                    //Set error image
                                    profile_edit_user_imageview.setImageResource(R.drawable.user_empty_profile_picture)
                                }
                                return false
                            }

                            override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {

                                resource?.let {
                                    // Glide calls this on its own thread, and into() needs the
                                    // main thread.
                                    requireActivity().runOnUiThread {
                                        Glide
                                                .with(this@EditProfileFragment)
                                                .asBitmap()
                                                .load(fullUrl)
                                                .apply(requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA))
                                                .apply(RequestOptions.bitmapTransform(BlurTransformation(pageSize, maxRetries)))
                                                .into(profileBackgroundImageView)

                                        profile_edit_user_imageview.setImageBitmap(it)
                                    }
                                }

                                return false
                            }


                        }).submit()

                //get all verified users IDs
                val allVerifiedUserArray = Repository.getInstance().arrayVerifiedUsersIDs!!

                //Check if current user is in all verified users IDs array
                if (allVerifiedUserArray.contains(user.userId) && activity != null) {
                    //Show verified symbol in username TextView
                    val iconColor = ContextCompat.getColor(activity!!, R.color.colorPrimary)
                    // Unlike bindUser, this branch also requires activity, which guards the
                    // activity!! used for the color lookup.
                    profile_username.setCompoundDrawablesWithIntrinsicBounds(0,
                            0, R.drawable.verify_circled, 0)

                    profile_edit_user_imageview?.let {
                        //Show Complete filled circle
                        it.borderColor = iconColor
                    }
                } else {
                    profile_username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
            }

        })
    }

    /**
     * Wires views and listeners; onViewCreated calls this only once user is set, so both paths
     * carry a real ID, for example userId "u1" gives /users/u1/imageUrl.
     */
    private fun initViews(view: View) {
        imageUrlRef = FirebaseDatabase.getInstance().getReference("/users/${user?.userId}/imageUrl")
        bioRef = FirebaseDatabase.getInstance().getReference("/users/${user?.userId}/bio")
        bioEditText = view.findViewById(R.id.profile_user_bio)
        rootLayout = view.findViewById(R.id.root_layout)
        emojiButton = view.findViewById(R.id.main_activity_emoji)
        profileBackgroundImageView = view.findViewById(R.id.profile_background_imageview)

        saveButton.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        //Save profile
                        saveProfile()
                    }
                })

        // Cancel saves nothing; it only switches the host pager to page 3, the same index
        // finishEditing selects.
        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                //Return back to profile page
                attachedContext?.let {
                    var currentViewPager: ViewPager? = null
                    if (isAdded) {
                        when (it) {
                            is MainActivity -> {
                                currentViewPager = it.viewPager
                            }
                            is HomeActivity -> {
                                // let is inline, so this return leaves onClick itself, and a
                                // HomeActivity without a pager ignores the click.
                                currentViewPager = it.viewPager
                                    ?: return
                            }
                            else -> {
                                // Any other host type ignores the click.
                                return
                            }
                        }

                        //Select Page
                        currentViewPager?.setCurrentItem(3, false)
                    }
                }
            }
        })

        // Must run after bioEditText and rootLayout are looked up, because the popup is built from
        // them.
        setupEmojiPopup()

        emojiButton?.setOnClickListener {
            emojiPopup?.toggle()
        }

        //Add on click listener for profile Image
        profile_edit_user_imageview.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Timber.d("Try to show photo selector")
                val intent = Intent(Intent.ACTION_PICK)
                intent.type = "image/*"
                // The request code is the one onActivityResult matches.
                startActivityForResult(intent, Constants.IMAGE_REQUEST_CODE)
            }

        })

    }

    /**
     * Shows the progress dialog, then writes the bio and hands off to uploadImage once the write
     * completes. An empty bio is stored as the profile_bio_empty string instead of an empty value.
     */
    private fun saveBio(bio: String) {
        requireActivity().runOnUiThread {
            alertDialog.show()
        }

        //Get bio
        val newBio = if (bio.isNotEmpty()) bio else resources.getString(R.string.profile_bio_empty)

        //Update in firebase
        bioRef?.setValue(newBio, object : DatabaseReference.CompletionListener {
            // databaseError is not checked here, so the image step runs after every completion,
            // whether the write succeeded or not.
            override fun onComplete(databaseError: DatabaseError?, databaseReference: DatabaseReference) {

                //Upload image
                uploadImage()
            }


        })
    }

    /**
     * Last step of the save chain: uploads compressedImageFile if a photo was picked, and
     * otherwise reports success at once.
     */
    private fun uploadImage() {

        compressedImageFile?.let {
            //Save complete image

            val filename = "${user?.userId}.png"

            // For userId "u1" the file goes to /images/users/public/u1/u1.png, so each upload
            // overwrites the one before.
            val ref = FirebaseStorage.getInstance().getReference("/images/users/public/${user?.userId}/$filename")

            //Add success and failure handlers
            ref.putFile(Uri.fromFile(it))
                    .addOnSuccessListener(object : OnSuccessListener<UploadTask.TaskSnapshot> {

                        // Success is shown only after the download URL has also been fetched, not
                        // when the upload alone finishes.
                        override fun onSuccess(snapshot: UploadTask.TaskSnapshot) {
                            val metadata = snapshot.getMetadata()

                            Timber.i("Successfully uploaded image: ${metadata?.path}")

                            //Retrieve download url
                            ref.downloadUrl.addOnSuccessListener(object : OnSuccessListener<Uri> {

                                override fun onSuccess(uri: Uri) {
                                    val firebaseUrl = uri

                                    Timber.e("File Location: $firebaseUrl")

                                    // Caches the URL in prefs under "mUri". prefs is set in
                                    // setupView, and the !! throws if the host activity was
                                    // missing at that point.
                                    prefs!!.edit().putString("mUri", uri.toString()).apply()

                                    //Everything is finished, Show Success Toast
                                    showUploadSuccess()
                                }

                            })
                            // A failed URL lookup counts as a failed save, even though the file is
                            // already stored.
                            ref.downloadUrl.addOnFailureListener(object : OnFailureListener {
                                override fun onFailure(e: Exception) {
                                    showUploadError()

                                }
                            })

                        }
                    })
                    .addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(e: Exception) {
                            //Handle failures

                            showUploadError()
                        }
                    })

        } ?: kotlin.run {
            // Without a new photo, the bio write counts as the whole save.
            uploadSucceeded = true
            finishEditing()

        }
    }

    /**
     * Runs from onCreateView: opens the private prefs file, resets pageCount to 0 and builds the
     * progress dialog that the later steps show and dismiss.
     */
    private fun setupView(view: View) {
        prefs = activity?.getSharedPreferences("meldarix.solutions.xobo.prefs", Context.MODE_PRIVATE)

        pageCount = 0

        //Add progress dialog
        showProgressDialog(view)
    }

    /**
     * Common end of every save: dismisses the dialog, reports uploadSucceeded to the listener and
     * switches to page 3. It does nothing when the fragment is detached or the host is neither
     * MainActivity nor HomeActivity.
     */
    private fun finishEditing() {
        if (isAdded) {
            attachedContext?.let {

                when (it) {
                    is MainActivity -> {
                        //Finish alert dialog
                        alertDialog.dismiss()

                        //Notify listener
                        listener?.onLoadingChanged(uploadSucceeded, isEditing)

                        val currentViewPager = (attachedContext as MainActivity).viewPager
                        //Select Page
                        currentViewPager?.setCurrentItem(3, false)
                    }

                    is HomeActivity -> {
                        //Finish alert dialog
                        alertDialog.dismiss()

                        //Notify listener
                        listener?.onLoadingChanged(uploadSucceeded, isEditing)

                        // A HomeActivity without a pager returns only after the dialog is closed
                        // and the listener is told, so only the page switch is skipped.
                        val currentViewPager = (attachedContext as HomeActivity).viewPager
                                ?: return
                        //Select Page
                        currentViewPager?.setCurrentItem(3, false)
                    }

                    else -> {
                        return
                    }
                }
            }
        }
    }

    /**
     * Toasts the generic error only while attached, but always sets uploadSucceeded to false and
     * calls finishEditing, which does nothing once the fragment is detached.
     */
    private fun showUploadError() {
        if (isAdded) {
            requireActivity().runOnUiThread {
                alertDialog.dismiss()

                HelperTools(activity!!).toastStatus(getString(R.string.unexpected_error), Toast.LENGTH_SHORT, ToastType.FAILURE)
            }
        }

        uploadSucceeded = false
        finishEditing()
    }

    /**
     * Unlike showUploadError, everything here, finishEditing included, is skipped when the
     * fragment is no longer added.
     */
    private fun showUploadSuccess() {
        if (isAdded) {
            requireActivity().runOnUiThread {
                alertDialog.dismiss()

                HelperTools(context!!).toastStatus(getString(R.string.your_profile_has_been_updated), Toast.LENGTH_SHORT, ToastType.SUCCESS)
            }

            // Index 3 of the host's adapter is cast to MyProfileFragment before removeFromActivity
            // is called on it, so a different fragment at that index throws ClassCastException.
            attachedContext?.let {
                when (it) {
                    is MainActivity -> {
                        (it.viewPagerAdapter.getItem(3) as MyProfileFragment).removeFromActivity()
                    }

                    is HomeActivity -> {
                        (it.pagerAdapter?.getItem(3) as MyProfileFragment).removeFromActivity()
                    }
                }
            }

            uploadSucceeded = true
            finishEditing()
        }
    }

    /**
     * Shows the passed User at once, then starts the database observer, which can later replace
     * the image with the stored one.
     */
    private fun populateProfile(user: User) {
        //Bind User
        bindUser(user)

        //Set username
        profile_username.text = user.username

        //Set Bio
        profile_user_bio.setText(user.bio)

        // doAsync only registers the listener off the main thread; Firebase still delivers
        // onDataChange on the main thread.
        doAsync {
            //Start observing profile image changes
            observeProfileImage(user)
        }

        //Add verified symbol or remove it
        //get all verified users IDs
        val allVerifiedUserArray = Repository.getInstance().arrayVerifiedUsersIDs!!

        //Check if current user is in all verified users IDs array
        if (allVerifiedUserArray.contains(user.userId) && activity != null) {
            //Create colors
            val iconColor = ContextCompat.getColor(activity!!, R.color.colorPrimary)
            //Show verified symbol in username
            profile_username.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.verify_circled, 0)
            //Show Complete filled circle
            profile_edit_user_imageview?.borderColor = iconColor
        } else {
            profile_username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    /**
     * Entry point of the save chain, run by the save button; without a network it shows a toast
     * and saves nothing.
     */
    private fun saveProfile() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            requireActivity().runOnUiThread {
                HelperTools(activity!!).toastStatus(getString(R.string.no_internet), Toast.LENGTH_LONG, ToastType.NO_INTERNET)
            }
            return
        }

        // Closes the dialog if it is open; saveBio reopens it straight after.
        requireActivity().runOnUiThread {
            alertDialog.dismiss()

        }

        val bioText = profile_user_bio.text

        val newBio = bioText.toString()

        //Save Bio
        saveBio(newBio)
    }

    /**
     * Builds the emoji popup over rootLayout for the bio field. The button shows a keyboard icon
     * while the popup is open and the smiley again after it is dismissed, and the shared object
     * listeners only log.
     */
    private fun setupEmojiPopup() {
        bioEditText?.let {
            emojiPopup = EmojiPopup.Builder.fromRootView(rootLayout)
                    .setOnEmojiBackspaceClickListener(BackspaceClickListener)
                    .setOnEmojiClickListener(EmojiClickListener)
                    .setOnEmojiPopupShownListener(object : OnEmojiPopupShownListener {
                        override fun onEmojiPopupShown() {
                            emojiButton?.setImageResource(R.drawable.ic_keyboard)
                        }
                    })
                    .setOnSoftKeyboardOpenListener(KeyboardOpenListener)
                    .setOnEmojiPopupDismissListener(object : OnEmojiPopupDismissListener {
                        override fun onEmojiPopupDismiss() {
                            emojiButton?.setImageResource(R.drawable.smiley)
                        }
                    })
                    .setOnSoftKeyboardCloseListener(KeyboardCloseListener)
                    .build(it)
        }
    }


    /**
     * After detach, a save that is still running reports its outcome to no listener.
     */
    override fun onDetach() {
        listener = null
        super.onDetach()
    }


    /**
     * Builds, but does not show, the dialog stored in alertDialog; saveBio and onActivityResult
     * show it, and each flow dismisses it when it ends.
     */
    fun showProgressDialog(rootView: View) {
        // Shadows the parameter with its content container, which serves only as the layout parent
        // for inflation; attachToRoot is false, so v is not added to it.
        val rootView = rootView.findViewById<ViewGroup>(android.R.id.content)
        val v = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_posting_progress, rootView, false)
        val builder = AlertDialog.Builder(activity!!)
        builder.setView(v)

        val progressBar = v.findViewById<ProgressBar>(R.id.dialog_progress_progressbar)
        val icon = v.findViewById<ImageView>(R.id.dialog_progress_imageview)
        val textTitle = v.findViewById<TextView>(R.id.dialog_progress_title)
        val textMessage = v.findViewById<TextView>(R.id.dialog_progress_message)

        //add texts
        textTitle.text = getString(R.string.updating_profile)
        textMessage.text = getString(R.string.updating_profile_message)
        icon.setImageResource(R.drawable.ic_update_user)

        //set style
        val progressDrawable = progressBar.getIndeterminateDrawable().mutate()
        val colorPrimary = ContextCompat.getColor(activity!!, R.color.colorPrimary)
        val mode = BlendModeCompat.SRC_IN
        // mutate() gives this bar its own drawable, so the SRC_IN primary tint does not spread to
        // other progress bars that share the resource.
        progressDrawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(colorPrimary, mode))
        progressBar.indeterminateDrawable = progressDrawable

        alertDialog = builder.create()
        val window = alertDialog.window!!
        // A transparent window background, so only the inflated layout is visible.
        window.setBackgroundDrawable(ColorDrawable(0))
    }

    /**
     * Without a "user" argument, or when the fragment is not added, no listeners are wired and no
     * data is shown.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Get arguments
        this.user = arguments?.getParcelable<User>("user")

        val user = this.user ?: return

        //Check if fragment is added
        if (!isAdded) {
            return
        }
        initViews(view)
        populateProfile(user)
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only a successful result from the picker started with IMAGE_REQUEST_CODE that
        // carries an Intent.
        if (requestCode == Constants.IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            Timber.d("Photo was selected")

            //Start progressbar
            requireActivity().runOnUiThread {
                alertDialog.show()
            }

            //Get file
            imageFile = FileUtils.getFile(context, data.data)

            // If the Uri cannot be resolved to a file, nothing below runs and compressedImageFile
            // keeps its earlier value.
            imageFile?.let {

                //Create Bitmap
                val bitmap = MediaStore.Images.Media.getBitmap(activity?.contentResolver, data.data)

                //Create preview compressed image
                val compressor = Compressor(activity)
                // Caps the preview bitmap's width at 640 pixels.
                compressor.setMaxWidth(640)
                val compressedBitmap = compressor.compressToBitmap(imageFile)

                //Convert bitmap to ByteArray
                val baos = ByteArrayOutputStream()
                // PNG is lossless, so quality 100 has no effect; these bytes are the picked image
                // re-encoded for Glide to blur, and this local data shadows the Intent from here
                // on.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
                val data = baos.toByteArray()


                //Create background image via Glide and using blur effect
                Glide.with(this@EditProfileFragment)
                        .asBitmap()
                        .load(data)
                        .apply(requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA))
                        .apply(RequestOptions.bitmapTransform(BlurTransformation(pageSize, maxRetries)))
                        .into(profileBackgroundImageView)


                //Update compressed bitmap
                requireActivity().runOnUiThread {
                    alertDialog.dismiss()

                    //Show bitmap
                    profile_edit_user_imageview.setImageBitmap(compressedBitmap)
                }

                //Compress it further
                val newCompressor = Compressor(activity)
                newCompressor.setMaxWidth(640)
                // uploadImage sends this file; picking again replaces it, and saving without a
                // pick uploads nothing.
                compressedImageFile = newCompressor.compressToFile(imageFile)

            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Read by the cancel button, finishEditing and showUploadSuccess to reach the host's
        // pager.
        this.attachedContext = context
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The instance survives configuration changes, so a picked compressedImageFile is kept
        // until it is saved.
        setRetainInstance(true)

        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Drops items that were added earlier before inflating the home navigation menu.
        menu.clear()
        inflater.inflate(R.menu.nav_menu_home, menu)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.fragment_edit_profile, container, false)
        // setupView needs the inflated view and must run before anything shows the dialog it
        // builds.
        setupView(fragmentView!!)
        return fragmentView
    }

    /**
     * Set this to receive the save outcome; it is cleared again in onDetach.
     */
    fun setListener(listener: LoadingListener) {
        this.listener = listener
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
