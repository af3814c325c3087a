/*
 * Lets a signed-in user choose a username and an optional profile photo, then saves the profile
 * and returns it to the caller. onCreate reads the FirebaseUser and phone number from the
 * launching intent's extras. Tapping either photo view goes through a storage permission check to
 * the system image picker. onActivityResult then shows a preview and writes a compressed copy into
 * compressedFile. The button runs a network check and a length check, then uploadPhotoAndSave. If
 * a compressed photo exists, it is uploaded to Firebase Storage and its download URL is passed to
 * saveUserProfile; otherwise an empty URL is passed. saveUserProfile updates the Firebase Auth
 * profile and then writes a User under /users/<uid>. The loading dialog from getAlertDialog is
 * shown before the upload and dismissed on success or failure.
 */
package meldarix.solutions.xobo.activities;

import android.content.pm.PackageManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.firebase.storage.StorageMetadata;

import de.hdodenhof.circleimageview.CircleImageView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Objects;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;


import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.ViewIds;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.Constants;
import meldarix.solutions.xobo.utils.FileUtils;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.NetworkUtils;
import meldarix.solutions.xobo.utils.ToastType;
import timber.log.Timber;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import id.zelory.compressor.Compressor;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;

public final class ChooseUsernameActivity extends BaseActivity {
    /**
     * Maps a view id to the View found for it. It is filled lazily by findCachedViewById and never
     * cleared.
     */
    private HashMap viewCache;
    /**
     * Both firebaseUser and phoneNumber come from the launching intent in onCreate.
     * saveUserProfile writes nothing unless both are set.
     */
    private FirebaseUser firebaseUser;
    private String phoneNumber;
    /**
     * The file resolved from the picked image. Only its compressed copy is uploaded.
     */
    private File pickedFile;
    /**
     * Set only after a photo is picked and compressed. While null, the profile is saved with an
     * empty photo URL.
     */
    private File compressedFile;

    /**
     * With no network, only a toast is shown and the loading dialog never opens.
     */
    private final void uploadPhotoAndSave() {
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Context applicationContext = ChooseUsernameActivity.this.getApplicationContext();
                    HelperTools tools = new HelperTools(applicationContext);
                    String message = ChooseUsernameActivity.this.getString(R.string.no_internet);
                    tools.toastStatus(message, 1, ToastType.NO_INTERNET);
                }
            });
            return;
        }
        // The dialog is shown before the upload starts. Every later path (success, upload failure,
        // URL failure, save failure) is expected to dismiss it.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                ChooseUsernameActivity.this.getAlertDialog().show();
            }
        });
        if (compressedFile != null) {
            // Both the file name and the folder use the uid. For uid "abc", the object path is
            // "/images/users/public/abc/abc.jpg".
            StringBuilder sb = new StringBuilder();
            FirebaseUser user = firebaseUser;
            sb.append(user != null ? user.getUid() : null);
            sb.append(".jpg");
            String filename = sb.toString();
            FirebaseStorage storage = FirebaseStorage.getInstance();
            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append("/images/users/public/");
            FirebaseUser currentUser = firebaseUser;
            pathBuilder.append(currentUser != null ? currentUser.getUid() : null);
            pathBuilder.append('/');
            pathBuilder.append(filename);
            final StorageReference ref = storage.getReference(pathBuilder.toString());
            // The upload reads the compressed local file through a file Uri.
            UploadTask uploadTask = ref.putFile(Uri.fromFile(compressedFile));
            uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public final void onSuccess(UploadTask.TaskSnapshot snapshot) {
                    StringBuilder message = new StringBuilder();
                    message.append("Successfully uploaded image: ");
                    StorageMetadata metadata = snapshot.getMetadata();
                    message.append(metadata != null ? metadata.getPath() : null);
                    Timber.i(message.toString());
                    // The download URL is requested only after the upload succeeds, and the
                    // profile is saved only once the URL is known. Failure at either stage goes to
                    // onSaveFailed.
                    ref.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public final void onSuccess(Uri uri) {
                            Timber.d("File Location: " + uri);
                            String url = uri.toString();
                            ChooseUsernameActivity.this.saveUserProfile(url);
                        }
                    }).addOnFailureListener(ChooseUsernameActivity.this::onSaveFailed);
                }
            }).addOnFailureListener(this::onSaveFailed);
            return;
        }
        // Reached when no photo was prepared, so the profile is saved without a picture.
        saveUserProfile("");
    }

    /**
     * From API 23, read access is a runtime permission. If it is missing, the request is sent and
     * the picker opens later from onRequestPermissionsResult. Below 23, the picker opens directly.
     */
    private final void pickPhotoWithPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == 0) {
                Timber.d("READ_EXTERNAL_STORAGE Permission is granted");
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, Constants.REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSION);
                return;
            }
        } else {
            Timber.d("Build.VERSION.SDK_INT < 23");
        }
        launchPhotoPicker();
    }

    /**
     * Called from the button after the field is known to be non-empty and the network is up.
     * uploadPhotoAndSave checks the network again before uploading.
     */
    private final void validateAndSaveUsername() {
        AppCompatEditText appCompatEditText = (AppCompatEditText) findCachedViewById(ViewIds.user_username);
        String username = String.valueOf(appCompatEditText.getText());
        // A username needs at least three characters. For example, "ab" has length 2 and gets the
        // failure toast, while "abc" proceeds.
        if (!(username.length() == 0) && username.length() >= 3) {
            Context applicationContext = getApplicationContext();
            HelperTools tools = new HelperTools(applicationContext);
            String message = getString(R.string.choose_username_successfull);
            // The success toast appears as soon as validation passes, before the upload or the
            // database write has finished.
            tools.toastStatus(message, 0, ToastType.SUCCESS);
            uploadPhotoAndSave();
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                Context applicationContext = ChooseUsernameActivity.this.getApplicationContext();
                HelperTools tools = new HelperTools(applicationContext);
                String message = ChooseUsernameActivity.this.getString(R.string.username_length);
                tools.toastStatus(message, 1, ToastType.FAILURE);
            }
        });
    }

    /**
     * Receives either the Storage download URL or an empty string when there is no photo.
     */
    private final void saveUserProfile(String photoUrl) {
        if (!(this.firebaseUser == null || this.phoneNumber == null)) {
            FirebaseUser user = this.firebaseUser;
            String uid = user != null ? user.getUid() : null;
            Objects.requireNonNull(uid);
            AppCompatEditText appCompatEditText = (AppCompatEditText) findCachedViewById(ViewIds.user_username);
            String username = String.valueOf(appCompatEditText.getText());
            // A new profile starts with the placeholder bio text from resources.
            String bio = getResources().getString(R.string.profile_bio_empty);
            // Each user record is stored at the path "/users/" followed by the uid.
            DatabaseReference userRef = FirebaseDatabase.getInstance().getReference("/users/" + uid);
            String phone = this.phoneNumber;
            Objects.requireNonNull(phone);
            // The username, bio, phone number and photo URL come from this screen. The other
            // arguments are fixed initial values.
            final User user2 = new User(uid, username, bio, phone, photoUrl, "", false, 0, 0, true, 0, false);
            UserProfileChangeRequest.Builder requestBuilder = new UserProfileChangeRequest.Builder();
            requestBuilder.setDisplayName(username);
            requestBuilder.setPhotoUri(Uri.parse(photoUrl));
            UserProfileChangeRequest request = requestBuilder.build();
            FirebaseUser currentUser = this.firebaseUser;
            if (currentUser != null) {
                final DatabaseReference databaseRef = userRef;
                final User newUser = user2;
                // The Auth profile (display name and photo) is updated first. The database write
                // starts only if that update succeeds, so a failed Auth update leaves the database
                // untouched.
                Task<Void> updateTask = currentUser.updateProfile(request);
                if (updateTask != null) {
                    updateTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public final void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                ChooseUsernameActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        ChooseUsernameActivity.this.getAlertDialog().dismiss();
                                    }
                                });
                                Timber.d("User profile updated.");
                                databaseRef.setValue(newUser).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public final void onSuccess(Void result) {
                                        ChooseUsernameActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public final void run() {
                                                ChooseUsernameActivity.this.getAlertDialog().dismiss();
                                                Timber.i("Successfully saved firebaseUser to Firebase Database");
                                                Intent intent = new Intent();
                                                // The caller receives the saved User under the
                                                // "user" extra with RESULT_OK, and the activity
                                                // closes.
                                                intent.putExtra("user", newUser);
                                                ChooseUsernameActivity.this.setResult(RESULT_OK, intent);
                                                ChooseUsernameActivity.this.finish();
                                            }
                                        });
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public final void onFailure(final Exception exception) {
                                        // If the database write fails, the activity stays open
                                        // with the dialog closed, so the user can press the button
                                        // again.
                                        ChooseUsernameActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public final void run() {
                                                ChooseUsernameActivity.this.getAlertDialog().dismiss();
                                                HelperTools tools = new HelperTools(ChooseUsernameActivity.this);
                                                String message = ChooseUsernameActivity.this.getResources().getString(R.string.failed_to_save_firebase_user);
                                                tools.toastStatus(message, 1, ToastType.WARNING);
                                                StringBuilder sb = new StringBuilder();
                                                sb.append("Failed to save firebaseUser to Firebase Database: ");
                                                sb.append(exception.getLocalizedMessage());
                                                Timber.e(sb.toString());
                                            }
                                        });
                                    }
                                });
                            } else {
                                // A failed Auth update goes through the shared failure path, with
                                // no database write.
                                onSaveFailed(task.getException());
                            }
                        }
                    });
                }
            }
        }
    }

    // Closes the loading dialog and tells the user that the profile was not saved.
    private void onSaveFailed(Exception exception) {
        runOnUiThread(() -> {
            getAlertDialog().dismiss();
            new HelperTools(this).toastStatus(getResources().getString(R.string.failed_to_save_firebase_user), 1, ToastType.WARNING);
        });
        // The exception is null-checked, since it comes from a task's getException.
        Timber.e("Failed to save firebaseUser: " + (exception != null ? exception.getLocalizedMessage() : null));
    }

    /**
     * IMAGE_REQUEST_CODE ties the pick to onActivityResult. Only image MIME types are offered.
     */
    private final void launchPhotoPicker() {
        Timber.d("Try to show photo selector");
        Intent intent = new Intent("android.intent.action.PICK");
        intent.setType("image/*");
        // The result is handled in onActivityResult under IMAGE_REQUEST_CODE.
        startActivityForResult(intent, Constants.IMAGE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The whole body is wrapped because getBitmap and compressToFile throw checked exceptions.
        // sneakyThrow rethrows them unchanged, without declaring them.
        try {
            super.onActivityResult(requestCode, resultCode, intent);
            // Other request codes, a cancelled pick and a result with no data are all ignored.
            if (requestCode != Constants.IMAGE_REQUEST_CODE || resultCode != RESULT_OK || intent == null) {
                return;
            }
            Timber.d("Photo was selected");
            File file = FileUtils.getFile(this, intent.getData());
            this.pickedFile = file;
            // If no file can be resolved, there is no preview and compressedFile keeps any earlier
            // value.
            if (file != null) {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), intent.getData());
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 75 has no effect. The preview is built
                // from the bytes of the full decoded bitmap.
                bitmap.compress(Bitmap.CompressFormat.PNG, 75, byteArrayOutputStream);
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        Glide.with(ChooseUsernameActivity.this.getApplicationContext()).asBitmap()
                                .load(byteArrayOutputStream.toByteArray())
                                .into((CircleImageView) ChooseUsernameActivity.this.findCachedViewById(ViewIds.user_profile_photo_imageview));
                    }
                });
                // The copy is limited to a maximum width of 640. This compressed file, not the
                // original, is what uploadPhotoAndSave sends.
                Compressor compressor = new Compressor((Context) this);
                compressor.setMaxWidth(640);
                this.compressedFile = compressor.compressToFile(this.pickedFile);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_choose_username);
        Intent intent = getIntent();
        // The extras are stored through the base class. requireNonNull throws if the activity was
        // started without any extras.
        setPendingBundle(intent.getExtras());
        Bundle pendingBundle = getPendingBundle();
        Objects.requireNonNull(pendingBundle);
        this.firebaseUser = (FirebaseUser) pendingBundle.getParcelable("EXTRA_FIREBASE_USER");
        Bundle pendingBundle2 = getPendingBundle();
        Objects.requireNonNull(pendingBundle2);
        this.phoneNumber = pendingBundle2.getString("EXTRA_FIREBASE_USER_PHONE_NUMBER");
        // With no user, a fresh SplashActivity task replaces this one. Execution still continues
        // below, so the click listeners are attached anyway.
        if (this.firebaseUser == null) {
            Intent splashIntent = new Intent(this, SplashActivity.class);
            splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(splashIntent);
            finish();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("User : ");
            FirebaseUser user = this.firebaseUser;
            sb.append(user != null ? user.getUid() : null);
            Timber.d(sb.toString());
        }
        ((ImageView) findCachedViewById(ViewIds.profile_picker_imageview)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ChooseUsernameActivity.this.pickPhotoWithPermission();
            }
        });
        ((TextView) findCachedViewById(ViewIds.user_profile_photo_textview)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ChooseUsernameActivity.this.pickPhotoWithPermission();
            }
        });
        ((AppCompatButton) findCachedViewById(ViewIds.choose_username_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AppCompatEditText appCompatEditText = (AppCompatEditText) ChooseUsernameActivity.this.findCachedViewById(ViewIds.user_username);
                String username = String.valueOf(appCompatEditText.getText());
                // An empty field is ignored silently. A non-empty but too short name is rejected
                // later in validateAndSaveUsername.
                if ((username.length() > 0 ? 1 : 0) != 0) {
                    if (!NetworkUtils.isNetworkAvailable(ChooseUsernameActivity.this.getApplicationContext())) {
                        ChooseUsernameActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                Context applicationContext = ChooseUsernameActivity.this.getApplicationContext();
                                HelperTools tools = new HelperTools(applicationContext);
                                String message = ChooseUsernameActivity.this.getString(R.string.no_internet);
                                tools.toastStatus(message, 1, ToastType.NO_INTERNET);
                            }
                        });
                    } else {
                        ChooseUsernameActivity.this.validateAndSaveUsername();
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this activity's own request code is handled. Either a grant opens the picker, or a
        // denial or an empty result array shows a warning toast.
        if (requestCode == Constants.REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSION) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchPhotoPicker();
            } else {
                HelperTools tools = new HelperTools(this);
                String message = getResources().getString(R.string.read_external_storage_denied);
                tools.toastStatus(message, 1, ToastType.WARNING);
            }
        }
    }

    /**
     * Builds the progress dialog and stores it through setAlertDialog, so that getAlertDialog
     * later returns this dialog for show and dismiss.
     */
    @Override
    public void showLoadingDialog() {
        ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
        // The content view is passed only for layout parameters. With attachToRoot false, the
        // dialog view is not added to the screen.
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_posting_progress, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(inflate);
        ProgressBar progressBar = (ProgressBar) inflate.findViewById(R.id.dialog_progress_progressbar);
        ImageView imageView = (ImageView) inflate.findViewById(R.id.dialog_progress_imageview);
        TextView textView = (TextView) inflate.findViewById(R.id.dialog_progress_title);
        TextView textView2 = (TextView) inflate.findViewById(R.id.dialog_progress_message);
        textView.setText(getString(R.string.updating_profile));
        textView2.setText(getString(R.string.updating_profile_message));
        imageView.setImageResource(R.drawable.ic_update_user);
        // mutate() gives this progress bar its own drawable state, so the primary-color tint does
        // not carry over to other users of the same drawable.
        Drawable mutate = progressBar.getIndeterminateDrawable().mutate();
        mutate.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary),
                BlendModeCompat.SRC_IN));
        progressBar.setIndeterminateDrawable(mutate);
        AlertDialog dialog = builder.create();
        setAlertDialog(dialog);
        Window window = getAlertDialog().getWindow();
        Objects.requireNonNull(window);
        // A color of 0 is fully transparent, so only the inflated layout's own background is
        // visible.
        window.setBackgroundDrawable(new ColorDrawable(0));
    }

    // Caches views looked up by id.
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view != null) {
            return view;
        }
        View findViewById = findViewById(id);
        this.viewCache.put(Integer.valueOf(id), findViewById);
        return findViewById;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable is thrown as
        // it is. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(...)". The method never returns.
        throw (T) thrown;
    }
}
