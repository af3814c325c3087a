/*
 * Checks the profile page, page 3 of HomeActivity's pager. The page shows the user's name and bio,
 * and counts the user's published offers, real-estate offers included, and requests. Each test
 * stores the user and posts in the database before HomeActivity is built. It then waits until the
 * page's labels show the counts the page computes from those posts.
 */
package meldarix.solutions.xobo.fragments;

import static meldarix.solutions.xobo.Backend.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import meldarix.solutions.xobo.Backend;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.activities.HomeActivity;
import meldarix.solutions.xobo.models.Offer;
import meldarix.solutions.xobo.models.OfferRealEstate;
import meldarix.solutions.xobo.models.Request;
import meldarix.solutions.xobo.models.User;

/** My profile page inside the home screen: who I am and how many of my posts are published. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    /**
     * JUnit runs this before each test method, so every test begins with Backend.reset before it
     * writes users and posts.
     */
    @Before
    public void freshBackend() throws Exception {
        Backend.reset();
    }

    @Test
    public void showsUsernameBioAndCountsOfPublishedPosts() throws Exception {
        User me = new User("me", "dora", "I sell bikes", "+22997000020", "", "", false, 0, 0, true, 0, false);
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        database.getReference("/users/me").setValue(me);
        database.getReference("/offers/o1").setValue(offer("o1", "me", true));
        database.getReference("/offers/o2").setValue(offer("o2", "me", false));
        database.getReference("/offers/o3").setValue(offer("o3", "someone", true));
        OfferRealEstate house = new OfferRealEstate();
        house.setOfferId("h1");
        house.setUserId("me");
        // The real-estate offer's published flag is never set, and the expected count of 2
        // includes it together with o1.
        database.getReference("/offers-real-estate/h1").setValue(house);
        Request wanted = new Request();
        wanted.setRequestId("q1");
        wanted.setUserId("me");
        database.getReference("/requests/q1").setValue(wanted);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("user", me)).setup().get();
        home.getViewPager().setCurrentItem(3, false);
        MyProfileFragment profile = (MyProfileFragment) home.getPagerAdapter().getItem(3);
        // The counts arrive after the page is created, so the test waits for both the view and the
        // offers count of 2.
        waitFor(() -> profile.getView() != null
                && "2".contentEquals(((TextView) profile.requireView().findViewById(R.id.profile_offers_count)).getText()));
        TextView username = profile.requireView().findViewById(R.id.profile_username);
        assertEquals("dora", username.getText().toString());
        assertEquals("I sell bikes", ((TextView) profile.requireView().findViewById(R.id.profile_user_bio)).getText().toString());
        // With a count of 2, the offers label uses the plural text.
        assertEquals(home.getString(R.string.profile_offers_label_plural),
                ((TextView) profile.requireView().findViewById(R.id.profile_offers_label)).getText().toString());
        assertEquals("1", ((TextView) profile.requireView().findViewById(R.id.profile_requests_count)).getText().toString());
        assertEquals(home.getString(R.string.profile_requests_label),
                ((TextView) profile.requireView().findViewById(R.id.profile_requests_label)).getText().toString());
    }

    @Test
    public void withNoPublishedPostsBothLabelsSayNone() throws Exception {
        User me = new User("me", "eli", "", "+22997000030", "", "", false, 0, 0, true, 0, false);
        FirebaseDatabase.getInstance().getReference("/users/me").setValue(me);
        // The only offer is unpublished and there are no requests, so both counts are zero.
        FirebaseDatabase.getInstance().getReference("/offers/o1").setValue(offer("o1", "me", false));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("user", me)).setup().get();
        home.getViewPager().setCurrentItem(3, false);
        MyProfileFragment profile = (MyProfileFragment) home.getPagerAdapter().getItem(3);
        // With zero published offers, the label switches to the profile_offers_label_none text.
        waitFor(() -> profile.getView() != null && home.getString(R.string.profile_offers_label_none)
                .contentEquals(((TextView) profile.requireView().findViewById(R.id.profile_offers_label)).getText()));
        assertEquals(home.getString(R.string.profile_requests_label_none),
                ((TextView) profile.requireView().findViewById(R.id.profile_requests_label)).getText().toString());
    }

    /**
     * Builds an offer with only an id, an owner and a published flag, which is all the counting
     * needs.
     */
    private static Offer offer(String id, String userId, boolean published) {
        Offer offer = new Offer();
        offer.setOfferId(id);
        offer.setUserId(userId);
        offer.setPublished(published);
        return offer;
    }
}
