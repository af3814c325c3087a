/*
 * Checks favourite offers, which HelperTools adds and removes and which are stored as a list in
 * TinyDB under HelperTools.FAVORITE_OFFERS. The first test reads that list straight from TinyDB
 * after each change. The second stores one favourite and opens HomeActivity's favourites page. It
 * checks the list and the empty view, then taps the row and expects the offer's detail screen.
 */
package meldarix.solutions.xobo.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import meldarix.solutions.xobo.Backend;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.activities.HomeActivity;
import meldarix.solutions.xobo.activities.OfferDetailActivity;
import meldarix.solutions.xobo.models.Offer;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.TinyDB;

/** The offers I liked: kept in TinyDB, listed on the home screen's favourites page. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * JUnit runs this before each test method, so every test begins with Backend.reset before it
     * adds favourites or writes users.
     */
    @Before
    public void freshBackend() throws Exception {
        Backend.reset();
    }

    /**
     * A minimal offer with only an id and a title, which is all these tests need.
     */
    private static Offer offer(String id) {
        Offer offer = new Offer();
        offer.setOfferId(id);
        offer.setTitle("Offer " + id);
        return offer;
    }

    @Test
    public void addingTwiceKeepsOneAndRemovingTakesItOut() {
        HelperTools tools = new HelperTools(RuntimeEnvironment.getApplication());
        tools.addFavoriteOffer(offer("f1"));
        // Adding f1 a second time must not add a second copy: after f1, f1 and f2, the stored list
        // has 2 entries.
        tools.addFavoriteOffer(offer("f1"));
        tools.addFavoriteOffer(offer("f2"));
        TinyDB tinyDB = new TinyDB(RuntimeEnvironment.getApplication());
        assertEquals(2, tinyDB.getListObject(HelperTools.FAVORITE_OFFERS, Offer.class).size());
        tools.removeFavoriteOffer(offer("f1"));
        // After f1 is removed, f2 is the only entry left, so it is at index 0.
        assertEquals(offer("f2"), tinyDB.getListObject(HelperTools.FAVORITE_OFFERS, Offer.class).get(0));
        tools.removeFavoriteOffer(offer("f2"));
        assertEquals(0, tinyDB.getListObject(HelperTools.FAVORITE_OFFERS, Offer.class).size());
    }

    @Test
    public void favouritesPageListsThemAndATapOpensTheDetail() throws Exception {
        new HelperTools(RuntimeEnvironment.getApplication()).addFavoriteOffer(offer("f3"));
        User me = new User("me", "hal", "", "+22997000060", "", "", false, 0, 0, true, 0, false);
        FirebaseDatabase.getInstance().getReference("/users/me").setValue(me);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("user", me)).setup().get();
        // Page 2 of the home pager is the favourites page.
        home.getViewPager().setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        FavoritesFragment favorites = (FavoritesFragment) home.getPagerAdapter().getItem(2);
        RecyclerView list = favorites.requireView().findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getItemCount());
        // With one item, the empty view is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, favorites.requireView().findViewById(R.id.empty_view).getVisibility());
        // A RecyclerView creates no view holders until it is measured and laid out, and without
        // them findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        Thread.sleep(1100); // the adapter drops taps within a second of the last one, counted from its creation
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(OfferDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the whole offer as a parcelable, not just its id.
        assertEquals("f3", ((Offer) detail.getParcelableExtra("EXTRA_OFFER_ITEM")).getOfferId());
    }
}
