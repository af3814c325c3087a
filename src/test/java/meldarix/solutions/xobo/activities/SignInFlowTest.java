/*
 * Drives SplashActivity through each way the app can start. With no signed-in user it opens the
 * welcome screen; offline it shows a retry button. A verified new number creates an account, asks
 * for a username and reaches HomeActivity. A returning user is sent home with the repository
 * already filled. Every step uses the activities' real intents and results: the helper below waits
 * for the next activity started for a result and takes it off the shadow's queue. Each test
 * therefore reads the started activities in the order SplashActivity launches them.
 */
package meldarix.solutions.xobo.activities;

import static meldarix.solutions.xobo.Backend.latestToast;
import static meldarix.solutions.xobo.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;
import java.util.Map;

import meldarix.solutions.xobo.Backend;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.models.Offer;
import meldarix.solutions.xobo.models.OfferUser;
import meldarix.solutions.xobo.models.RequestUser;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.Repository;
import meldarix.solutions.xobo.verify.WelcomeVerifyActivity;

/** Start, sign-in or account creation, choosing a username, and a returning user, through SplashActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowTest {

    /**
     * JUnit runs this before each test method, so every test begins with Backend.reset before it
     * signs in or writes data.
     */
    @Before
    public void freshBackend() throws Exception {
        Backend.reset();
    }

    /**
     * The start can happen after sign-in or network work finishes, so this waits with peek, which
     * leaves the entry in place. It then takes the entry with get, which removes it so a later
     * call sees the next activity.
     */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void withoutSignedInUserTheWelcomeScreenOpens() throws Exception {
        // No account was created in this test, so the splash has no user and must ask for
        // verification.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.IntentForResult welcome = startedForResult(splash);
        assertEquals(WelcomeVerifyActivity.class.getName(), welcome.intent.getComponent().getClassName());
        // The request code is pinned, because the splash matches the welcome screen's result
        // against it.
        assertEquals(2291, welcome.requestCode);
    }

    @Test
    public void offlineShowsRetryAndRetryTriesAgain() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View retry = splash.findViewById(R.id.btn_retry);
        // The retry button appears only once the splash has found it has no connection.
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(splash.getString(R.string.no_internet), latestToast());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        retry.performClick();
        assertEquals(WelcomeVerifyActivity.class.getName(), startedForResult(splash).intent.getComponent().getClassName());
    }

    @Test
    public void verifiedNewNumberCreatesAnAccountAndAsksForAUsername() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.IntentForResult welcome = startedForResult(splash);
        // Stands in for the welcome screen's successful result: the success flag, code and phone
        // extras are the ones the splash reads to create the account.
        shadowOf(splash).receiveResult(welcome.intent, Activity.RESULT_OK, new Intent()
                .putExtra("response_is_successful", true).putExtra("response_code", "200")
                .putExtra("nationalNumber", "97000010").putExtra("fullPhone", "+22997000010"));
        assertEquals(splash.getString(R.string.success_token), latestToast());

        ShadowActivity.IntentForResult choose = startedForResult(splash);
        assertEquals(ChooseUsernameActivity.class.getName(), choose.intent.getComponent().getClassName());
        // The chooser must receive the account just signed in, so its uid has to equal the current
        // Firebase uid.
        assertEquals(FirebaseAuth.getInstance().getUid(), ((com.google.firebase.auth.FirebaseUser)
                choose.intent.getParcelableExtra("EXTRA_FIREBASE_USER")).getUid());
        assertEquals("+22997000010", choose.intent.getStringExtra("EXTRA_FIREBASE_USER_PHONE_NUMBER"));

        ChooseUsernameActivity chooser = Robolectric.buildActivity(ChooseUsernameActivity.class, choose.intent).setup().get();
        ((EditText) chooser.findViewById(R.id.user_username)).setText("al");
        // A two-letter name is refused with the username_length toast, and the chooser stays open.
        chooser.findViewById(R.id.choose_username_button).performClick();
        waitFor(() -> chooser.getString(R.string.username_length).equals(latestToast()));

        ((EditText) chooser.findViewById(R.id.user_username)).setText("alice");
        chooser.findViewById(R.id.choose_username_button).performClick();
        // A valid name makes the chooser finish with the saved user as its result.
        waitFor(chooser::isFinishing);
        User saved = shadowOf(chooser).getResultIntent().getParcelableExtra("user");
        assertEquals("alice", saved.getUsername());
        String uid = FirebaseAuth.getInstance().getUid();
        // The profile is stored under the new uid with the verified phone number, not only passed
        // back in the intent.
        assertEquals("+22997000010", Backend.read("/users/" + uid, User.class).getMobileNumber());

        // Only after the chooser's result reaches the splash does it open HomeActivity with that
        // user.
        shadowOf(splash).receiveResult(choose.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        waitFor(() -> HomeActivity.class.getName().equals(shadowOf(splash).peekNextStartedActivity().getComponent().getClassName()));
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals("alice", ((User) home.getParcelableExtra("user")).getUsername());

        // The new user can post at once: the request's listed copy names them.
        NewRequestActivity post = PostRequestTest.fill("Wanted: sewing machine", 4);
        post.findViewById(R.id.new_request_submit_button).performClick();
        waitFor(post::isFinishing);
        // This test posts exactly one request, so the first key under /requests is taken to be its
        // key.
        String key = (String) Backend.read("/requests", Map.class).keySet().iterator().next();
        assertEquals(uid, Backend.read("/v1/data/requests/requests-users/" + key, RequestUser.class).getUser().getUserId());
    }

    @Test
    public void returningUserGoesHomeWithPublishedPostsNewestFirst() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("97000011@accounts.example", "97000011");
        String uid = FirebaseAuth.getInstance().getUid();
        User user = new User(uid, "bob", "", "+22997000011", "", "", false, 0, 0, true, 0, false);
        FirebaseDatabase.getInstance().getReference("/users/" + uid).setValue(user);
        Map<String, Object> offers = new HashMap<>();
        // Of the three offers, b is unpublished, so the repository should keep only c and a,
        // ordered with the newest creation date first: c, then a.
        offers.put("a", offerUser("a", "2026-01-01T10:00:00", true, user));
        offers.put("b", offerUser("b", "2026-02-01T10:00:00", false, user));
        offers.put("c", offerUser("c", "2026-03-01T10:00:00", true, user));
        FirebaseDatabase.getInstance().getReference("/v1/data/offers/offers-users").updateChildren(offers);
        FirebaseDatabase.getInstance().getReference("/v1/private/verified/users/x/userId").setValue(uid);
        RuntimeEnvironment.getApplication().getSharedPreferences("meldarix.solutions.xobo.prefs", Context.MODE_PRIVATE).edit()
                .putString("nationalNumber", "97000011").putString("fullPhone", "+22997000011").commit();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        Repository repository = Repository.getInstance();
        assertEquals(2, repository.getArrayOffersUsers().size());
        assertEquals("c", repository.getArrayOffersUsers().get(0).getOfferId());
        assertEquals("a", repository.getArrayOffersUsers().get(1).getOfferId());
        assertEquals(uid, repository.getArrayVerifiedUsersIDs().get(0));

        // The profile is read once on sign-in: a later change to it opens no second home screen.
        FirebaseDatabase.getInstance().getReference("/users/" + uid + "/bio").setValue("Bikes");
        // Runs the main looper for about 1.5 seconds in 20 ms steps, so any listener fired by the
        // bio change would have had time to start an activity.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // No further start means the splash did not react to the profile change with a second home
        // screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aCommentNotificationIsForwardedToThePostsDetail() throws Exception {
        User user = new User("u9", "carol", "", "+22997000012", "", "", false, 0, 0, true, 0, false);
        FirebaseDatabase.getInstance().getReference("/users/u9").setValue(user);
        // The extras that a comment notification carries: the user, the kind of notification and
        // the id of the offer.
        Intent notified = new Intent().putExtra("user", user).putExtra("intent_type", "new_comment_offers").putExtra("data_id", "o9");
        // A copy of the notification intent is passed, so the assertions read only what
        // HomeActivity itself forwards.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(notified)).setup().get();
        Intent main = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("o9", main.getStringExtra("data_id"));

        MainActivity feeds = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // MainActivity forwards the same data_id on to the offer detail screen, so the
        // notification reaches the post in two hops.
        Intent detail = shadowOf(feeds).getNextStartedActivity();
        assertEquals(OfferDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("o9", detail.getStringExtra("data_id"));
    }

    /**
     * Builds a listed offer whose created date, along with the OfferUser's two date arguments, all
     * use the same given date, and which belongs to the given user.
     */
    private static OfferUser offerUser(String id, String date, boolean published, User user) {
        Offer offer = new Offer();
        offer.setOfferId(id);
        offer.setUserId(user.getUserId());
        offer.setTitle("Offer " + id);
        offer.setDateCreated(date);
        offer.setPublished(published);
        return new OfferUser(offer, user, date, date, "", user.getUserId(), id);
    }
}
