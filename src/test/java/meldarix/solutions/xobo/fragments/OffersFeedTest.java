package meldarix.solutions.xobo.fragments;

import static meldarix.solutions.xobo.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import meldarix.solutions.xobo.Backend;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.activities.MainActivity;
import meldarix.solutions.xobo.models.Offer;
import meldarix.solutions.xobo.models.OfferUser;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.Repository;

/** The offers feed (MainActivity, section 0): every loaded offer in a grid, searched by title. */
@RunWith(RobolectricTestRunner.class)
public class OffersFeedTest {
    private MainActivity main;

    private static OfferUser offerUser(String id, String title) {
        Offer offer = new Offer();
        offer.setOfferId(id);
        offer.setUserId("u" + id);
        offer.setTitle(title);
        offer.setCategory("1");
        offer.setDateCreated("2026-12-01T10:00:00");
        return new OfferUser(offer, new User("u" + id, "user" + id, "", "", "", "", false, 0, 0, true, 0, false),
                "2026-12-01T10:00:00", "", "", "u" + id, id);
    }

    @Before
    public void openFeed() throws Exception {
        Backend.reset();
        new HelperTools(org.robolectric.RuntimeEnvironment.getApplication()).clearOffersFilters();
        User me = new User("me", "nia", "", "+22997000110", "", "", false, 0, 0, true, 0, false);
        FirebaseDatabase.getInstance().getReference("/users/me").setValue(me);
        Repository.getInstance().getArrayOffersUsers().add(offerUser("a", "Red bike"));
        Repository.getInstance().getArrayOffersUsers().add(offerUser("b", "Old sofa"));
        Repository.getInstance().getArrayOffersUsers().add(offerUser("c", "Bike helmet"));
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("user", me).putExtra("selected_fragment_id", 0))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private HomeFragment2 feed() {
        return (HomeFragment2) main.getViewPagerAdapter().getItem(0);
    }

    @Test
    public void allOffersAreListedAndSearchKeepsTheMatchingTitles() throws Exception {
        RecyclerView list = feed().requireView().findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getItemCount());
        SearchView search = (SearchView) ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery("bike", false);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void aSearchThatMatchesNothingShowsTheEmptyView() throws Exception {
        RecyclerView list = feed().requireView().findViewById(R.id.list);
        SearchView search = (SearchView) ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery("piano", false);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, feed().requireView().findViewById(R.id.empty_view).getVisibility());
    }
}
