/*
 * Runs app start-up: after a short delay it signs the user in, then loads the shared app data and
 * opens the home screen. Sign-in goes through a phone verification screen when no stored phone
 * data exists, then through Firebase email/password auth keyed on the national number, and then
 * fetches the user's profile. With a profile in hand it clears and refills the shared Repository
 * lists in a fixed chain (offers, real-estate offers, requests, banners, verified user IDs), each
 * step started from the previous step's completion callback. A missing profile detours through a
 * username screen whose result re-enters the same chain. Most failure paths end by showing the
 * retry button, which restarts the sequence through retryAuthentication.
 */
package meldarix.solutions.xobo.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

import org.jetbrains.anko.AsyncKt;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.models.Banner;
import meldarix.solutions.xobo.models.BannerUser;
import meldarix.solutions.xobo.models.Offer;
import meldarix.solutions.xobo.models.OfferRealEstate;
import meldarix.solutions.xobo.models.OfferUser;
import meldarix.solutions.xobo.models.RealEstateOfferUser;
import meldarix.solutions.xobo.models.Request;
import meldarix.solutions.xobo.models.RequestUser;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.models.VerifiedUserID;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.NetworkUtils;
import meldarix.solutions.xobo.utils.Repository;
import meldarix.solutions.xobo.utils.ToastType;
import meldarix.solutions.xobo.verify.WelcomeVerifyActivity;
import timber.log.Timber;
import com.google.firebase.database.Query;

public final class SplashActivity extends AppCompatActivity {
    /**
     * Logo that animateEntrance slides up; null-checked there because findViewById can return
     * null.
     */
    private ImageView logoView;
    private ViewGroup container;
    /**
     * Checked in onWindowFocusChanged, so the entrance animation starts only while this is false.
     */
    private boolean animationStarted;

    /**
     * Static, so it is shared by every instance of this activity; startVerification sets it before
     * verifyLauncher reads it, and the launcher does nothing while it is null.
     */
    private static Intent verifyIntent;
    private Button retryButton;
    /**
     * Static FirebaseAuth handle assigned in onCreate; retryAuthentication, signIn and
     * createAccount all read it and rely on that assignment having happened first.
     */
    private static FirebaseAuth auth;
    private ProgressBar progressBar;

    /**
     * Single-method callback whose only implementation is the verifyLauncher field below.
     */
    private interface VerifyLauncher {
        void launch();
    }

    private VerifyLauncher verifyLauncher = new VerifyLauncher() {
        @Override
        public void launch() {
            if (verifyIntent != null) {
                // Request code 2291 is the one onActivityResult matches to read the verification
                // outcome, so the two values must stay equal.
                startActivityForResult(verifyIntent, 2291);
                // Slides the new screen up while this one stays in place.
                overridePendingTransition(R.anim.slide_up, R.anim.no_animation);
            }
        }

    };


    /**
     * Entry point of the sign-in sequence, called by the start-up timer and by the retry button.
     * If Firebase already has a signed-in user and both phone values saved by onActivityResult are
     * non-empty, it goes straight to checkAccount. Otherwise, including when only one value is
     * stored, it falls through to startVerification. The retry button is hidden first so it
     * reappears only if a later step fails.
     */
    public void retryAuthentication() {
        hideRetryButton();
        if (auth.getCurrentUser() != null) {
            // Already signed in
            SharedPreferences prefs = getSharedPreferences("meldarix.solutions.xobo.prefs", MODE_PRIVATE);
            String nationalNumber = prefs.getString("nationalNumber", "");
            String fullPhone = prefs.getString("fullPhone", "");
            // A key that was never stored yields the default "" and takes the else branch, the
            // same as a stored empty value.
            if (nationalNumber.length() > 0 && fullPhone.length() > 0) {
                // Complete sign-in.
                checkAccount(nationalNumber, fullPhone);
                // Returning here skips startVerification, so a signed-in user with stored phone
                // data never sees the verification screen.
                return;
            } else {
                Timber.e("getAccount onError, nationalNumber or fullPhone is null");
            }
        }
        // Otherwise launch the Verifier activity
        startVerification();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2291 && resultCode == RESULT_OK) {
            boolean responseIsSuccessful = (data != null) ? data.getBooleanExtra("response_is_successful", false) : false;
            String responseCode = data.getStringExtra("response_code");
            String nationalNumber = data.getStringExtra("nationalNumber");
            String fullPhone = data.getStringExtra("fullPhone");
            // Store in case we have to repeat sign-in
            SharedPreferences prefs = getSharedPreferences("meldarix.solutions.xobo.prefs", MODE_PRIVATE);
            // The values are saved before the outcome is checked, so a failed verification still
            // overwrites earlier stored values; apply() writes them in the background.
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("nationalNumber", nationalNumber);
            prefsEditor.putString("fullPhone", fullPhone);
            prefsEditor.apply();

            // Success needs both the boolean extra and the exact code string "200"; for example, a
            // true flag with code "500" still shows the retry button.
            if (responseIsSuccessful && "200".equals(responseCode)) {
                // Verified phone number
                hideRetryButton();
                String message = getString(R.string.success_token);
                showStatusToast(message, Toast.LENGTH_SHORT, ToastType.SUCCESS);
                // Complete sign-in.
                checkAccount(nationalNumber, fullPhone);
            } else {
                showRetryButton();
            }
        } else if (requestCode == 5469 && resultCode == RESULT_OK) {
            Timber.e("CHOOSE_USERNAME_REQUEST_CODE && RESULT_OK");
            // The username screen returns the finished User. It becomes the repository's current
            // user, and the data reload runs on this calling thread, not through doAsync as in
            // loadUserProfile.
            User user = (data != null) ? (User) data.getParcelableExtra("user") : null;
            Repository.Companion.getInstance().setCurrentUser(user);
            resetAndLoad(user);
        } else {
            showRetryButton();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSystemUi();
        setContentView(R.layout.activity_splash);
        // auth must be set before the timer fires, because retryAuthentication reads it at once.
        auth = FirebaseAuth.getInstance();
        initViews();
        // Try to sign-in a tad bit later
        Timer timer = new Timer();
        // java.util.Timer runs the task on its own background thread after 600 ms. That is why the
        // methods it reaches post their UI work with runOnUiThread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                retryAuthentication();
            }
        }, 600);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus) {
            if (!animationStarted) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {animateEntrance();}
                });
                super.onWindowFocusChanged(hasFocus);
            }
        }
    }


    /**
     * Animates the logo, then each child of container in index order, on ViewCompat property
     * animators.
     */
    private void animateEntrance() {
        ImageView logoImage = (ImageView) logoView;
        if (logoImage != null) {
            // The logo moves 150 px up after a 300 ms delay, over 1000 ms, decelerating with
            // factor 1.2.
            ViewPropertyAnimatorCompat logoAnimator = ViewCompat.animate(logoImage);
            logoAnimator.translationY(-150);
            logoAnimator.setStartDelay(300);
            logoAnimator.setDuration(1000);
            logoAnimator.setInterpolator(new DecelerateInterpolator(1.2F));
            logoAnimator.start();
            // Children appear one after another: buttons scale in, other views slide and fade in
            for (int i = 0, count = container.getChildCount(); i <= count; i++) {
                View view = container.getChildAt(i);
                if (view != null) {
                    boolean isButton = view instanceof Button;
                    ViewPropertyAnimatorCompat animator = ViewCompat.animate(view);
                    long duration;
                    // Non-button views move down 50 px and go to full opacity over 1000 ms.
                    // Buttons instead scale to full size on both axes over 500 ms.
                    if (!isButton) {
                        animator.translationY(50);
                        animator.alpha(1);
                        animator.setStartDelay(500 + (i * 300L));
                        duration = 1000;
                    } else {
                        animator.scaleY(1);
                        animator.scaleX(1);
                        animator.setStartDelay(500 + (i * 300L));
                        duration = 500;
                    }
                    animator.setDuration(duration);
                    if (animator != null) {
                        animator.setInterpolator(new DecelerateInterpolator());
                        if (animator != null) {
                            animator.start();
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the shared verifyIntent on each call, then launches it only when a network is
     * available. Without a network it shows a no-internet toast and the retry button on the UI
     * thread, so the user can try again.
     */
    private void startVerification() {
        verifyIntent = new Intent(this, WelcomeVerifyActivity.class);
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            verifyLauncher.launch();
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = getString(R.string.no_internet);
                    showStatusToast(message, Toast.LENGTH_LONG, ToastType.NO_INTERNET);
                    showRetryButton();
                }

            });
        }

    }

    /**
     * Continues sign-in only when a network is available and both phone values are non-null. A
     * null in either gives a generic error toast plus the retry button. This checks for null, not
     * for empty strings as retryAuthentication does.
     */
    private void checkAccount(String nationalNumber, String fullPhone) {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            if (nationalNumber != null) {
                Timber.e("getAccount for nationalNumber " + nationalNumber);
                if (fullPhone != null) {
                    Timber.e("getAccount for fullPhone " + fullPhone);
                    // signIn covers both existing and new accounts through its fallback to
                    // createAccount.
                    signIn(nationalNumber, fullPhone);
                    return;
                }
            }

            Timber.e("getAccount onError, nationalNumber is null");
            String message = getString(R.string.unknown_error_try_later);
            showStatusToast( message, Toast.LENGTH_LONG, ToastType.FAILURE);
            showRetryButton();

        } else {
            // Posted to the UI thread because checkAccount can be reached from the timer thread
            // through retryAuthentication.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = getString(R.string.no_internet);
                    showStatusToast(message, Toast.LENGTH_LONG, ToastType.NO_INTERNET);
                    showRetryButton();
                }

            });
        }

    }

    // Accounts use the national number as e-mail local part and as password
    private void signIn(String nationalNumber, String fullPhone) {
        final String email = nationalNumber + "@accounts.example";
        auth.signInWithEmailAndPassword(email, nationalNumber)
            .addOnCompleteListener(SplashActivity.this, new OnCompleteListener<AuthResult>() {
                @Override
                public final void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        Timber.i("signIn: Success!");
                        // After a successful task, getCurrentUser returns the user just signed in,
                        // whose uid selects the profile node.
                        FirebaseUser firebaseUser = auth.getCurrentUser();
                        loadUserProfile(firebaseUser, fullPhone);
                    }else{
                        // Any sign-in failure, not only an unknown account, leads to an attempt to
                        // create the account.
                        Timber.e("signIn: Fail! " + task.getException());
                        createAccount(nationalNumber, fullPhone);
                    }
                }
            });
    }

    /**
     * Registers a new email/password account for the phone number and, on success, loads the
     * profile just as a successful sign-in does.
     */
    private void createAccount(String nationalNumber, String fullPhone) {
        final String email = nationalNumber + "@accounts.example";
        auth.createUserWithEmailAndPassword(email, nationalNumber)
            .addOnCompleteListener(SplashActivity.this, new OnCompleteListener<AuthResult>() {
                @Override
                public final void onComplete(Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        Timber.i("createAccount: Success!");
                        FirebaseUser firebaseUser = auth.getCurrentUser();
                        loadUserProfile(firebaseUser, fullPhone);
                    }else{
                        Timber.e("createAccount: Fail! " + task.getException());
                        String message = task.getException() != null ? task.getException().getLocalizedMessage() : null;
                        showStatusToast(message, Toast.LENGTH_LONG, ToastType.FAILURE);
                        // A failed account creation ends this activity rather than offering the
                        // retry button.
                        finish();
                    }
                }
            });
    }

    /**
     * Reads the user's node once from /users/<uid>. An existing record goes on to the data load; a
     * missing one sends the user to the username screen with the Firebase user and phone number.
     * If firebaseUser is null, string concatenation makes the path /users/null.
     */
    private void loadUserProfile(FirebaseUser firebaseUser, String phoneNumber) {
        DatabaseReference databaseRef = FirebaseDatabase.getInstance()
                .getReference("/users/" + (firebaseUser != null ? firebaseUser.getUid() : null));
        databaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError p0) {
                // Called when the read is cancelled, for example when database rules deny it. Its
                // message is shown as a warning and the retry button offers another attempt.
                String message = p0.getMessage();
                showStatusToast(message, Toast.LENGTH_SHORT, ToastType.WARNING);
                showRetryButton();
            }

            @Override
            public void onDataChange(DataSnapshot p0) {
                // getValue maps the snapshot onto User; a node with no data gives null, which
                // routes to openChooseUsername.
                User user = p0.getValue(User.class);
                if(user != null){
                    // The profile is stored and the lists reloaded only when a network is
                    // available. Otherwise the user gets a no-internet toast and the retry button,
                    // and the current user is left unchanged.
                    if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                        Repository.Companion.getInstance().setCurrentUser(user);
                        // Reset and reload the data off the main thread
                        AsyncKt.doAsync(this, null, context -> {
                            resetAndLoad(user);
                            return Unit.INSTANCE;
                        });
                    } else {
                        runOnUiThread( () -> {
                            String message = getString(R.string.no_internet);
                            HelperTools fxn = new HelperTools(getApplicationContext());
                            fxn.toastStatus(message, Toast.LENGTH_LONG, ToastType.NO_INTERNET);
                            showRetryButton();
                        });

                    }

                }else{
                    openChooseUsername(firebaseUser, phoneNumber);
                }
            }
        });
    }

    /**
     * Empties the five shared lists before refilling them, so repeated sign-in attempts in one
     * process do not append a second copy of every item. It then shows progress and starts the
     * load chain. The progress bar stays visible until finishSignIn or a cancelled read hides it.
     */
    private void resetAndLoad(User user) {
        ArrayList<BannerUser> arrayBanners = Repository.Companion.getInstance().getArrayBannersUsers();
        if (arrayBanners != null) {
            arrayBanners.clear();
        }
        ArrayList<OfferUser> arrayOffers = Repository.Companion.getInstance().getArrayOffersUsers();
        if (arrayOffers != null) {
            arrayOffers.clear();
        }
        ArrayList<RealEstateOfferUser> arrayOffersRealEstate = Repository.Companion.getInstance().getArrayRealEstateOffersUsers();
        if (arrayOffersRealEstate != null) {
            arrayOffersRealEstate.clear();
        }
        ArrayList<RequestUser> arrayRequests = Repository.Companion.getInstance().getArrayRequestsUsers();
        if (arrayRequests != null) {
            arrayRequests.clear();
        }
        Repository.Companion.getInstance().getArrayVerifiedUsersIDs().clear();
        showProgress();
        loadOffers(user);
    }

    /**
     * First link of the load chain. A single read of the offers query appends each published offer
     * to the repository list, reverses the list, and calls loadRealEstateOffers. If the query
     * reference is null, nothing is read and the chain does not continue.
     */
    private void loadOffers(User currentUser) {
        Query refOffersUsers = Repository.Companion.getInstance().getRefOffersUsers();
        if (refOffersUsers != null) {
            refOffersUsers.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {
                    String message = error.getDetails();
                    showStatusToast(message, Toast.LENGTH_SHORT, ToastType.FAILURE);
                    hideProgress();
                    showRetryButton();
                }

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                        OfferUser offerUser = postSnapshot.getValue(OfferUser.class);
                        if (offerUser != null) {
                            Offer offer = offerUser.getOffer();
                            // Entries whose offer is absent or unpublished are skipped without
                            // ending the loop.
                            if(offer != null && offer.getPublished()){
                                OfferUser item = offerUser;
                                ArrayList<OfferUser> arrayOffersUsers = Repository.Companion.getInstance().getArrayOffersUsers();
                                if (arrayOffersUsers != null) {
                                    arrayOffersUsers.add(item);
                                }
                            }
                        } else {
                            // An unreadable entry stops the loading
                            return;
                        }
                    }
                    ArrayList<OfferUser> arrayOffersUsers = Repository.Companion.getInstance().getArrayOffersUsers();
                    if (arrayOffersUsers != null) {
                        // Reverses the appended order, so children read as A, B, C end up in the
                        // list as C, B, A.
                        Collections.reverse(arrayOffersUsers);
                    }
                    loadRealEstateOffers(currentUser);
                }

            });
        }
        // keepSynced makes Firebase hold this query's data locally and keep it current. It is set
        // after the listener is registered, on a second lookup of the reference from the
        // repository.
        refOffersUsers = Repository.Companion.getInstance().getRefOffersUsers();
        if (refOffersUsers != null) {
            refOffersUsers.keepSynced(true);
        }
    }

    /**
     * Second link. It follows the same pattern as loadOffers for real-estate offers, then calls
     * loadRequests.
     */
    private void loadRealEstateOffers(User currentUser) {
        Query refRealEstateOffersUsers = Repository.Companion.getInstance().getRefRealEstateOffersUsers();
        if (refRealEstateOffersUsers != null) {
            refRealEstateOffersUsers.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {
                    String message = error.getDetails();
                    showStatusToast(message, Toast.LENGTH_SHORT, ToastType.FAILURE);
                    hideProgress();
                    showRetryButton();
                }

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                        RealEstateOfferUser realEstateOfferUser = postSnapshot.getValue(RealEstateOfferUser.class);
                        if (realEstateOfferUser != null) {
                            OfferRealEstate offer = realEstateOfferUser.getOffer();
                            if(offer != null && offer.getPublished()){
                                RealEstateOfferUser item = realEstateOfferUser;
                                ArrayList<RealEstateOfferUser> arrayRealEstateOffersUsers = Repository.Companion.getInstance()
                                        .getArrayRealEstateOffersUsers();
                                if (arrayRealEstateOffersUsers != null) {
                                    arrayRealEstateOffersUsers.add(item);
                                }
                            }
                        } else {
                            // An unreadable entry stops the loading
                            return;
                        }
                    }
                    ArrayList<RealEstateOfferUser> arrayRealEstateOffersUsers = Repository.Companion.getInstance()
                            .getArrayRealEstateOffersUsers();
                    if (arrayRealEstateOffersUsers != null) {
                        Collections.reverse(arrayRealEstateOffersUsers);
                    }
                    loadRequests(currentUser);
                }

            });
        }
        refRealEstateOffersUsers = Repository.Companion.getInstance().getRefRealEstateOffersUsers();
        if (refRealEstateOffersUsers != null) {
            refRealEstateOffersUsers.keepSynced(true);
        }
    }

    /**
     * Third link. It appends published requests to the repository list, reverses it, then calls
     * loadBanners.
     */
    private void loadRequests(User currentUser) {
        Query refRequestsUsers = Repository.Companion.getInstance().getRefRequestsUsers();
        if (refRequestsUsers != null) {
            refRequestsUsers.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {
                    String message = error.getDetails();
                    showStatusToast(message, Toast.LENGTH_SHORT, ToastType.FAILURE);
                    hideProgress();
                    showRetryButton();
                }

                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                        RequestUser requestUser = postSnapshot.getValue(RequestUser.class);
                        if (requestUser != null) {
                            Request request = requestUser.getRequest();
                            if(request != null && request.getPublished()){
                                RequestUser item = requestUser;
                                ArrayList<RequestUser> arrayRequestsUsers = Repository.Companion.getInstance()
                                        .getArrayRequestsUsers();
                                if (arrayRequestsUsers != null) {
                                    arrayRequestsUsers.add(item);
                                }
                            }
                        } else {
                            // An unreadable entry stops the loading
                            return;
                        }
                    }
                    ArrayList<RequestUser> arrayRequestsUsers = Repository.Companion.getInstance().getArrayRequestsUsers();
                    if (arrayRequestsUsers != null) {
                        Collections.reverse(arrayRequestsUsers);
                    }
                    loadBanners(currentUser);
                }

            });
        }
        refRequestsUsers = Repository.Companion.getInstance().getRefRequestsUsers();
        if (refRequestsUsers != null) {
            refRequestsUsers.keepSynced(true);
        }
    }

    /**
     * Fourth link. It collects published banners, reverses the list, then calls loadVerifiedUsers.
     */
    private void loadBanners(User currentUser) {
        Query refBannersUsers = Repository.Companion.getInstance().getRefBannersUsers();
        if (refBannersUsers != null) {
            refBannersUsers.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {
                    String message = error.getDetails();
                    showStatusToast(message, Toast.LENGTH_SHORT, ToastType.FAILURE);
                    hideProgress();
                    showRetryButton();
                }

                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                        BannerUser bannerUser = postSnapshot.getValue(BannerUser.class);
                        if (bannerUser != null) {
                            Banner banner = bannerUser.getBanner();
                            if(banner != null && banner.getPublished()){
                                // Writes each published banner's title to standard output with no
                                // trailing newline.
                                System.out.print("BANNER = " + banner.getTitle());

                                BannerUser item = bannerUser;
                                ArrayList<BannerUser> arrayBannersUsers = Repository.Companion.getInstance()
                                        .getArrayBannersUsers();
                                if (arrayBannersUsers != null) {
                                    arrayBannersUsers.add(item);
                                }
                            }
                        } else {
                            // An unreadable entry stops the loading
                            return;
                        }
                    }

                    ArrayList<BannerUser> arrayBannersUsers = Repository.Companion.getInstance().getArrayBannersUsers();
                    if (arrayBannersUsers != null) {
                        Collections.reverse(arrayBannersUsers);
                    }
                    loadVerifiedUsers(currentUser);
                }

            });
        }
        refBannersUsers = Repository.Companion.getInstance().getRefBannersUsers();
        if (refBannersUsers != null) {
            refBannersUsers.keepSynced(true);
        }
    }

    /**
     * Last link. It collects verified user IDs with no published filter and no reversal, skips
     * entries whose ID is null, then calls finishSignIn.
     */
    private void loadVerifiedUsers(User currentUser) {
        Query refUsersIDs = Repository.Companion.getInstance().getRefVerifiedUsers();
        if (refUsersIDs != null) {
            refUsersIDs.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError error) {
                    String message = error.getDetails();
                    showStatusToast(message, Toast.LENGTH_SHORT, ToastType.FAILURE);
                    hideProgress();
                    showRetryButton();
                }

                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                        VerifiedUserID verifiedUserID = postSnapshot.getValue(VerifiedUserID.class);
                        if (verifiedUserID != null) {
                            Timber.e("VERIFIED USER ID = " + verifiedUserID.getUserId());
                            String item = verifiedUserID.getUserId();
                            if(item != null){
                                ArrayList<String> arrayVerifiedUsersIDs = Repository.Companion.getInstance()
                                        .getArrayVerifiedUsersIDs();
                                if (arrayVerifiedUsersIDs != null) {
                                    arrayVerifiedUsersIDs.add(item);
                                }
                            }
                        } else {
                            // An unreadable entry stops the loading
                            return;
                        }
                    }
                    // Reached only after every link has completed, so the home screen gets fully
                    // populated lists.
                    finishSignIn(currentUser);
                }

            });
        }
        refUsersIDs = Repository.Companion.getInstance().getRefVerifiedUsers();
        if (refUsersIDs != null) {
            refUsersIDs.keepSynced(true);
        }
    }

    /**
     * Hides the progress and retry UI on the UI thread, then routes to the home screen. When the
     * launch intent has intent_type, it and the data_id and comment_id extras are forwarded
     * through openHome. Otherwise home starts in a new task with only the user, and this activity
     * finishes.
     */
    private void finishSignIn(User user){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideRetryButton();
                hideProgress();
            }

        });

        Intent intent = getIntent();
        String intentType = intent.getStringExtra("intent_type");
        if (intentType != null) {
            String dataId = intent.getStringExtra("data_id");
            String commentId = intent.getStringExtra("comment_id");
            openHome(intentType, dataId, user, commentId);
        } else {
            Intent mainIntent = new Intent(this, HomeActivity.class);
            mainIntent.putExtra("user", user);
            mainIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
            );
            startActivity(mainIntent);
            finish();
        }
    }

    /**
     * Request code 5469 is what onActivityResult matches to take the chosen User and re-enter
     * resetAndLoad.
     */
    private void openChooseUsername(FirebaseUser firebaseUser, String phoneNumber) {
        Intent userIntent = new Intent(this, ChooseUsernameActivity.class);
        userIntent.putExtra("EXTRA_FIREBASE_USER",firebaseUser);
        userIntent.putExtra("EXTRA_FIREBASE_USER_PHONE_NUMBER",phoneNumber);
        startActivityForResult(userIntent, 5469);
    }

    /**
     * Starts the home screen with the user and, when intentType is set, the forwarded data and
     * comment IDs. CLEAR_TOP removes activities above an existing home instance in its task. Both
     * branches finish this activity.
     */
    private void openHome(String intentType, String dataId, User user, String commentId) {
        if (intentType != null) {
            Intent mainIntent = new Intent(this, HomeActivity.class);
            mainIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
            mainIntent.putExtra("data_id", dataId);
            mainIntent.putExtra("comment_id", commentId);
            mainIntent.putExtra("user", user);
            mainIntent.putExtra("intent_type", intentType);
            startActivity(mainIntent);

        } else {
            Intent mainIntent = new Intent(this, HomeActivity.class);
            mainIntent.putExtra("user", user);
            mainIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
            startActivity(mainIntent);
        }
        finish();

    }

    private void hideSystemUi(){
        View decorView = getWindow().getDecorView();
        // These layout flags let content extend under the status and navigation bars without
        // hiding the bars.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Binds the views, wires the retry button to retryAuthentication, tints the progress spinner,
     * and starts with the retry button hidden.
     */
    private void initViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressbar_splash);
        retryButton = (Button) findViewById(R.id.btn_retry);
        logoView = (ImageView) findViewById(R.id.img_logo);
        container = (ViewGroup) findViewById(R.id.container);
        if (retryButton != null) {
            retryButton.setOnClickListener(v -> retryAuthentication());
        }
        // Make progress bar colored
        Drawable drawable = null;
        if (progressBar != null && progressBar.getIndeterminateDrawable() != null) {
            // mutate() gives this bar its own drawable state, so the tint does not spread to other
            // views that share the same drawable.
            drawable = progressBar.getIndeterminateDrawable().mutate();
        }
        final int colorId = ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary);
        if (drawable != null) {
            // SRC_IN keeps the spinner's shape and paints it in the primary color.
            drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(colorId, BlendModeCompat.SRC_IN));
        }
        if (progressBar != null) {
            progressBar.setIndeterminateDrawable(drawable);
        }
        hideRetryButton();
    }

    /**
     * This and the next three helpers post to the UI thread, so callers on the timer or doAsync
     * threads can use them; each one ignores a view that was not found.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

        });
    }

    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    // INVISIBLE keeps the bar's layout space, so the surrounding views do not
                    // shift.
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }

        });
    }

    private void showRetryButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (retryButton != null) {
                    retryButton.setVisibility(View.VISIBLE);
                }
            }

        });
    }

    private void hideRetryButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (retryButton != null) {
                    retryButton.setVisibility(View.INVISIBLE);
                }
            }

        });
    }

    /**
     * Posts a status toast through HelperTools on the UI thread; an empty message shows nothing.
     */
    private void showStatusToast(final String message, final int duration, final ToastType type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message.length() > 0) {
                    HelperTools fxn = new HelperTools(getApplicationContext());
                    fxn.toastStatus(message, duration, type);
                }
            }

        });
    }

}
