/*
 * Checks the new-post page, page 1 of HomeActivity's pager. Each of its four cards starts a
 * different posting activity, and the banner card is visible only when the user is verified. The
 * chooser helper resets the backend, stores a user with the given verified flag, opens the page
 * and returns its root view. Both tests build their screens through it.
 */
package meldarix.solutions.xobo.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import meldarix.solutions.xobo.Backend;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.activities.HomeActivity;
import meldarix.solutions.xobo.activities.NewBannerActivity;
import meldarix.solutions.xobo.activities.NewOfferActivity;
import meldarix.solutions.xobo.activities.NewRealEstateOfferActivity;
import meldarix.solutions.xobo.activities.NewRequestActivity;
import meldarix.solutions.xobo.models.User;

/** The new-post page: four kinds of post, the banner only for a verified user. */
@RunWith(RobolectricTestRunner.class)
public class NewPostChooserTest {

    private static View chooser(boolean verified) throws Exception {
        Backend.reset();
        User me = new User("me", "uma", "", "+22997000150", "", "", verified, 0, 0, true, 0, false);
        FirebaseDatabase.getInstance().getReference("/users/me").setValue(me);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("user", me)).setup().get();
        home.getViewPager().setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        return home.getPagerAdapter().getItem(1).requireView();
    }

    @Test
    public void eachChoiceOpensItsPostingScreen() throws Exception {
        View page = chooser(true);
        // The page is inflated in HomeActivity, so its context is the activity whose started
        // intents are read below.
        HomeActivity home = (HomeActivity) page.getContext();
        // cards and screens are parallel arrays: the card at index i must open the activity at
        // index i.
        int[] cards = {R.id.new_offer_layout, R.id.new_real_estate_offer_layout, R.id.new_request_layout, R.id.new_banner_layout};
        Class<?>[] screens = {NewOfferActivity.class, NewRealEstateOfferActivity.class, NewRequestActivity.class, NewBannerActivity.class};
        for (int i = 0; i < cards.length; i++) {
            page.findViewById(cards[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is checked
            // against its own start.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theBannerChoiceIsOnlyForVerifiedUsers() throws Exception {
        assertEquals(View.VISIBLE, chooser(true).findViewById(R.id.new_banner_layout).getVisibility());
        // For an unverified user the banner card is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, chooser(false).findViewById(R.id.new_banner_layout).getVisibility());
    }
}
