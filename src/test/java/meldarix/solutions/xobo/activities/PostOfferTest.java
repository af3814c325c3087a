/*
 * Robolectric tests drive NewOfferActivity's form through its views, then check what it produced
 * by reading database paths and the latest toast through Backend. Before each test, signedIn
 * resets the backend, creates an account and sets the matching User as the Repository's current
 * user, so a posted offer carries that uid. fill and pickPhoto prepare the form. The posting test
 * waits for the activity to finish before it reads anything. The check test reuses one activity
 * and leaves a single thing wrong before each click.
 */
package meldarix.solutions.xobo.activities;

import static meldarix.solutions.xobo.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import meldarix.solutions.xobo.Backend;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.models.Offer;
import meldarix.solutions.xobo.models.OfferUser;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.Repository;

/** Posting an offer: checked form, photos uploaded to Storage, the offer written where the feeds read it. */
@RunWith(RobolectricTestRunner.class)
public class PostOfferTest {
    /**
     * Set in signedIn; compared with the stored offer's userId and used to build the users-offers
     * path.
     */
    private String uid;

    @Before
    public void signedIn() throws Exception {
        Backend.reset();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("97000090@accounts.example", "97000090");
        uid = FirebaseAuth.getInstance().getUid();
        Repository.getInstance().setCurrentUser(new User(uid, "lea", "", "+22997000090", "", "", false, 0, 0, true, 0, false));
    }

    private static void fill(NewOfferActivity activity, String title) {
        ((EditText) activity.findViewById(R.id.activity_new_offer_title)).setText(title);
        ((Spinner) activity.findViewById(R.id.activity_new_offer_spinner_categories)).setSelection(2);
        ((EditText) activity.findViewById(R.id.activity_new_offer_description)).setText("A sturdy bike, little used");
        ((Spinner) activity.findViewById(R.id.activity_new_offer_spinner_price_type)).setSelection(0);
        ((EditText) activity.findViewById(R.id.activity_new_offer_price)).setText("25000");
        // Idling the main looper lets the spinner selections and text changes be processed before
        // the test clicks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickPhoto(NewOfferActivity activity) throws Exception {
        // Attaches one picked photo through the photos button; without it the form stops with the
        // image message, as the second test shows.
        Backend.pickPhoto(activity, activity.findViewById(R.id.activity_new_offer_button_photos), 64, 32, 0);
    }

    @Test
    public void aPostedOfferIsStoredForTheFeedsAndMyOffers() throws Exception {
        NewOfferActivity activity = Robolectric.buildActivity(NewOfferActivity.class).setup().get();
        fill(activity, "Mountain bike");
        pickPhoto(activity);
        activity.findViewById(R.id.post_offer_button).performClick();
        // Reading starts once the activity reports finishing, the point the test treats as the
        // post being complete.
        waitFor(activity::isFinishing);

        Map<?, ?> offers = Backend.read("/offers", Map.class);
        // Backend.reset cleared the database, so exactly one key under /offers means one offer was
        // written; that key then locates every copy.
        assertEquals(1, offers.size());
        String key = (String) offers.keySet().iterator().next();
        Offer offer = Backend.read("/offers/" + key, Offer.class);
        assertEquals("Mountain bike", offer.getTitle());
        assertEquals(25000, offer.getPrice());
        // Spinner position 2 is expected to be stored as the category string "2".
        assertEquals("2", offer.getCategory());
        assertEquals(uid, offer.getUserId());
        // The same key must appear in the poster's users-offers list and in offers-users, whose
        // entry pairs the offer with the poster's User.
        assertEquals("Mountain bike", Backend.read("/v1/data/offers/users-offers/" + uid + "/" + key, Offer.class).getTitle());
        OfferUser listed = Backend.read("/v1/data/offers/offers-users/" + key, OfferUser.class);
        assertEquals("lea", listed.getUser().getUsername());
        assertEquals(key, listed.getOffer().getOfferId());

        String url = offer.getImageUrls().get(0);
        // The first image URL must point at the loopback address and yield at least one byte,
        // showing the photo was uploaded and is served back.
        assertTrue(url.startsWith("http://127.0.0.1:"));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(in.read() >= 0);
        }
    }

    @Test
    public void eachCheckStopsTheFormWithItsMessage() throws Exception {
        NewOfferActivity activity = Robolectric.buildActivity(NewOfferActivity.class).setup().get();
        fill(activity, "Bike");
        activity.findViewById(R.id.post_offer_button).performClick();
        // Both the short title and the missing photo are wrong here, yet the title message is
        // expected, so the title check has to run before the image check.
        assertEquals(activity.getString(R.string.new_offer_title_empty), Backend.latestToast());

        fill(activity, "Mountain bike");
        ((Spinner) activity.findViewById(R.id.activity_new_offer_spinner_categories)).setSelection(12);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.post_offer_button).performClick();
        assertEquals(activity.getString(R.string.new_offer_category_empty), Backend.latestToast());

        fill(activity, "Mountain bike");
        ((EditText) activity.findViewById(R.id.activity_new_offer_price)).setText("");
        activity.findViewById(R.id.post_offer_button).performClick();
        assertEquals(activity.getString(R.string.new_offer_price_empty), Backend.latestToast());

        fill(activity, "Mountain bike");
        activity.findViewById(R.id.post_offer_button).performClick();
        // With every field valid and no photo picked, the image check is the one that fails, and
        // the activity must stay open.
        assertEquals(activity.getString(R.string.new_offer_image_empty), Backend.latestToast());
        assertFalse(activity.isFinishing());
    }
}
