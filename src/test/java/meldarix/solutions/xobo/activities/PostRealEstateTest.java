/*
 * Robolectric tests for NewRealEstateOfferActivity, where each call to fill builds a fresh
 * activity, types title, description and price, and idles the main looper. Because of that, every
 * check case starts from its own form. signedIn resets Backend and sets the signed-in account's
 * User as the Repository's current user before each test. The check test clicks submit on forms
 * that are each wrong in one way and reads Backend.latestToast. The posting test waits for the
 * activity to finish, then reads the offer from the database.
 */
package meldarix.solutions.xobo.activities;

import static meldarix.solutions.xobo.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import meldarix.solutions.xobo.Backend;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.models.OfferRealEstate;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.Repository;

/** Posting a real-estate offer: its checks, then the offer with its photo and features written where the feeds read it. */
@RunWith(RobolectricTestRunner.class)
public class PostRealEstateTest {

    @Before
    public void signedIn() throws Exception {
        Backend.reset();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("97000190@accounts.example", "97000190");
        String uid = FirebaseAuth.getInstance().getUid();
        Repository.getInstance().setCurrentUser(new User(uid, "zoe", "", "+22997000190", "", "", false, 0, 0, true, 0, false));
    }

    private static NewRealEstateOfferActivity fill(String title, String price) {
        NewRealEstateOfferActivity activity = Robolectric.buildActivity(NewRealEstateOfferActivity.class).setup().get();
        // Idling both after setup and after typing lets the activity settle before the fields
        // change and before the test clicks.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.new_real_estate_offer_title)).setText(title);
        ((EditText) activity.findViewById(R.id.new_real_estate_offer_description)).setText("Bright flat near the market");
        ((EditText) activity.findViewById(R.id.new_real_estate_offer_price)).setText(price);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void pickPhoto(NewRealEstateOfferActivity activity) throws Exception {
        // The same photo pick as the offer form, made through this form's photos button.
        Backend.pickPhoto(activity, activity.findViewById(R.id.new_real_estate_offer_button_photos), 64, 32, 0);
    }

    @Test
    public void eachCheckStopsTheFormWithItsMessage() throws Exception {
        NewRealEstateOfferActivity shortTitle = fill("Flat", "80000");
        shortTitle.findViewById(R.id.new_real_estate_offer_button_submit).performClick();
        // "Flat" is expected to fail the title check; no photo is picked either, so the title
        // check must come before the image check.
        assertEquals(shortTitle.getString(R.string.new_offer_title_empty), Backend.latestToast());

        NewRealEstateOfferActivity noPrice = fill("Two-room flat", "");
        noPrice.findViewById(R.id.new_real_estate_offer_button_submit).performClick();
        // Also without a photo, an empty price must give the price message rather than the image
        // one.
        assertEquals(noPrice.getString(R.string.new_offer_price_empty), Backend.latestToast());

        NewRealEstateOfferActivity noPhoto = fill("Two-room flat", "80000");
        noPhoto.findViewById(R.id.new_real_estate_offer_button_submit).performClick();
        assertEquals(noPhoto.getString(R.string.new_offer_image_empty), Backend.latestToast());

        NewRealEstateOfferActivity shortDescription = fill("Two-room flat", "80000");
        ((EditText) shortDescription.findViewById(R.id.new_real_estate_offer_description)).setText("Bright");
        shortDescription.findViewById(R.id.new_real_estate_offer_button_submit).performClick();
        // "Bright" is expected to be too short for the description check, which must also precede
        // the image check since no photo is picked.
        assertEquals(shortDescription.getString(R.string.new_offer_description_empty), Backend.latestToast());

        NewRealEstateOfferActivity offline = fill("Two-room flat", "80000");
        // A photo is picked so every form check passes and only the connectivity check is left.
        pickPhoto(offline);
        // A null active network makes the device look offline; the form must answer with the
        // no-internet toast and stay open.
        shadowOf((ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        offline.findViewById(R.id.new_real_estate_offer_button_submit).performClick();
        assertEquals(offline.getString(R.string.no_internet), Backend.latestToast());
        assertFalse(offline.isFinishing());
    }

    @Test
    public void aPostedRealEstateOfferIsStoredWithItsFeatures() throws Exception {
        fill("Studio", "50000"); // the form was opened before in this run
        // Ten digits are typed but the field keeps nine, so the stored price is 800000000, as
        // checked at the end.
        NewRealEstateOfferActivity activity = fill("Two-room flat", "8000000000"); // one digit more than the field keeps
        ((android.view.ViewGroup) activity.findViewById(R.id.new_real_estate_offer_flow_toggle)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickPhoto(activity);
        activity.findViewById(R.id.new_real_estate_offer_button_submit).performClick();
        waitFor(activity::isFinishing);
        Map<?, ?> offers = Backend.read("/offers-real-estate", Map.class);
        // The first form is never submitted, so only this activity's offer may be under
        // /offers-real-estate.
        assertEquals(1, offers.size());
        String key = (String) offers.keySet().iterator().next();
        OfferRealEstate stored = Backend.read("/offers-real-estate/" + key, OfferRealEstate.class);
        assertEquals("Two-room flat", stored.getTitle());
        assertEquals(java.util.Collections.singletonList(1), stored.getFeatures());
        // The price is read from the listed copy under offers-real-estate-users, at the offer's
        // key and its offer child.
        assertEquals(800000000, Backend.read("/v1/data/real-estate/offers-real-estate-users/" + key + "/offer", OfferRealEstate.class).getPrice());
    }
}
