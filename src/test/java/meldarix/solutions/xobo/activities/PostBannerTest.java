/*
 * Checks NewBannerActivity's validation messages in order, then the records a valid banner writes.
 * Before each test the repository's current user is set and the form opens with title and
 * description already filled, so the tests vary only image, type, pricing type and price.
 * pickImage feeds a fake photo of a given size and byte count through Backend.pickPhoto. submitted
 * taps post and returns the latest toast. A valid banner is written under banners, with copies
 * under the v1 banners-users path (with the user) and under users-banners keyed by the user's id.
 */
package meldarix.solutions.xobo.activities;

import static meldarix.solutions.xobo.Backend.waitFor;
import static org.junit.Assert.assertEquals;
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

import java.util.Map;

import meldarix.solutions.xobo.Backend;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.models.Banner;
import meldarix.solutions.xobo.models.BannerUser;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.Repository;

/** Posting a banner: each check of the form, then the banner written where the home screen and profile read it. */
@RunWith(RobolectricTestRunner.class)
public class PostBannerTest {
    private NewBannerActivity activity;

    @Before
    public void openForm() throws Exception {
        Backend.reset();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("97000210@accounts.example", "97000210");
        // The repository's current user supplies the username "ada" that is later read back from
        // banners-users.
        Repository.getInstance().setCurrentUser(new User(FirebaseAuth.getInstance().getUid(), "ada", "", "+22997000210", "", "", true, 0, 0, true, 0, false));
        activity = Robolectric.buildActivity(NewBannerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.activity_new_banner_title)).setText("Jazz night at the club");
        ((EditText) activity.findViewById(R.id.activity_new_banner_description)).setText("Live music every Friday night");
    }

    private void pickImage(int width, int height, int bytes) throws Exception {
        Backend.pickPhoto(activity, activity.findViewById(R.id.activity_new_banner_button_photos_add), width, height, bytes);
    }

    private void choose(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // Idling lets the spinner's selection callback run before the next submit reads the
        // choice.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String submitted() {
        activity.findViewById(R.id.post_banner_button_post_banner).performClick();
        return Backend.latestToast();
    }

    @Test
    public void eachCheckStopsTheFormWithItsMessage() throws Exception {
        // Checks run in order: image, type, pricing type, then price. Each message appears only
        // once every earlier check passes.
        assertEquals(activity.getString(R.string.new_banner_image_empty), submitted());
        // A square 64 by 64 image is refused with the width-height message; 64 by 32, used later,
        // passes that check.
        pickImage(64, 64, 0);
        assertEquals(activity.getString(R.string.new_banner_invalid_width_height), Backend.latestToast());
        // 3 * 1024 * 1024 bytes is over the size limit, so this image is refused too and the form
        // still has no image, as the next submit shows.
        pickImage(64, 32, 3 * 1024 * 1024);
        assertEquals(activity.getString(R.string.max_file_size_banner), Backend.latestToast());
        assertEquals(activity.getString(R.string.new_banner_image_empty), submitted());

        pickImage(64, 32, 0);
        assertEquals(activity.getString(R.string.new_banner_type_empty), submitted());
        choose(R.id.activity_new_banner_spinner_types, 1);
        // With type 1 chosen, the pricing type is refused until position 0 is chosen; the missing
        // price is then the only error left.
        assertEquals(activity.getString(R.string.new_banner_wrong_pricing_type), submitted());
        choose(R.id.activity_new_banner_spinner_price_type, 0);
        assertEquals(activity.getString(R.string.new_offer_price_empty), submitted());
    }

    @Test
    public void aPostedBannerIsStored() throws Exception {
        pickImage(64, 32, 0);
        choose(R.id.activity_new_banner_spinner_types, 1);
        choose(R.id.activity_new_banner_spinner_price_type, 0);
        ((EditText) activity.findViewById(R.id.activity_new_banner_price)).setText("5000");
        activity.findViewById(R.id.post_banner_button_post_banner).performClick();
        waitFor(activity::isFinishing);
        // The banner's key is generated, so it is taken from the single child of banners and
        // reused for the two v1 reads.
        Map<?, ?> banners = Backend.read("/banners", Map.class);
        assertEquals(1, banners.size());
        String key = (String) banners.keySet().iterator().next();
        Banner banner = Backend.read("/banners/" + key, Banner.class);
        assertEquals("Jazz night at the club", banner.getTitle());
        assertEquals("1", banner.getTypeId());
        // The price text "5000" must be stored as a number.
        assertEquals(5000, banner.getPrice());
        assertEquals("ada", Backend.read("/v1/data/banners/banners-users/" + key, BannerUser.class).getUser().getUsername());
        assertEquals(key, Backend.read("/v1/data/banners/users-banners/" + FirebaseAuth.getInstance().getUid() + "/" + key, Banner.class).getBannerId());
    }
}
