/*
 * Checks the real-estate and requests sections of MainActivity over three titles seeded into both
 * Repository lists. Setup clears both stored filter sets, writes the user and seeds the lists
 * before any activity is built; each test then opens one section through open and counts the
 * pager's item 0 list. Search tests type into the toolbar SearchView and wait for the count;
 * filter tests fill FilterActivity rows, apply or reset, and deliver the result before counting.
 * Villas get real-estate type 0 and request category "1"; the studio gets type 1 and category "2".
 */
package meldarix.solutions.xobo.fragments;

import static meldarix.solutions.xobo.Backend.deliver;
import static meldarix.solutions.xobo.Backend.openFilter;
import static meldarix.solutions.xobo.Backend.pick;
import static meldarix.solutions.xobo.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import meldarix.solutions.xobo.Backend;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.activities.FilterActivity;
import meldarix.solutions.xobo.activities.MainActivity;
import meldarix.solutions.xobo.models.OfferRealEstate;
import meldarix.solutions.xobo.models.RealEstateOfferUser;
import meldarix.solutions.xobo.models.Request;
import meldarix.solutions.xobo.models.RequestUser;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.Repository;

/** The real-estate (section 1) and requests (section 2) feeds: everything loaded, searched by title. */
@RunWith(RobolectricTestRunner.class)
public class OtherFeedsTest {
    /**
     * One user serves as the database entry at /users/me and as the intent extra for every
     * section.
     */
    private final User me = new User("me", "wes", "", "+22997000170", "", "", false, 0, 0, true, 0, false);

    @Before
    public void loaded() throws Exception {
        Backend.reset();
        HelperTools tools = new HelperTools(RuntimeEnvironment.getApplication());
        tools.clearRealEstateFilters();
        tools.clearRequestsFilters();
        FirebaseDatabase.getInstance().getReference("/users/me").setValue(me);
        User owner = new User("u1", "xan", "", "", "", "", false, 0, 0, true, 0, false);
        // Each title yields one real-estate offer and one request with the same owner and date,
        // using the title as id, so both lists hold 3 entries in the same order.
        for (String title : new String[] {"Villa with pool", "Small studio", "Villa near beach"}) {
            OfferRealEstate house = new OfferRealEstate();
            house.setOfferId(title);
            house.setUserId("u1");
            house.setTitle(title);
            house.setDateCreated("2026-12-01T10:00:00");
            house.setTypeOfGood(title.startsWith("Villa") ? 0 : 1);
            Repository.getInstance().getArrayRealEstateOffersUsers().add(new RealEstateOfferUser(house, owner, "", "", "", "u1", title));
            Request request = new Request();
            request.setRequestId(title);
            request.setUserId("u1");
            request.setTitle(title);
            request.setCategory(title.startsWith("Villa") ? "1" : "2");
            request.setDateCreated("2026-12-01T10:00:00");
            Repository.getInstance().getArrayRequestsUsers().add(new RequestUser(request, owner, "", "", "", "u1", title));
        }
    }

    /**
     * section is passed as selected_fragment_id, so 1 opens real estate and 2 requests; the looper
     * is idled so the feed has loaded before returning.
     */
    private MainActivity open(int section) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("user", me).putExtra("selected_fragment_id", section)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Sets the query without submitting it, as the offers tests do.
     */
    private static void search(MainActivity main, String text) {
        ((SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView()).setQuery(text, false);
    }

    /**
     * Both titles starting with Villa match 'villa', so 3 falls to 2; the wait lets the list
     * update after setQuery.
     */
    @Test
    public void realEstateFeedListsAndSearches() throws Exception {
        MainActivity main = open(1);
        RecyclerView list = main.getViewPagerAdapter().getItem(0).requireView().findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getItemCount());
        search(main, "villa");
        waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    /**
     * Only Small studio holds 'studio', so the count falls to 1.
     */
    @Test
    public void requestsFeedListsAndSearches() throws Exception {
        MainActivity main = open(2);
        RecyclerView list = main.getViewPagerAdapter().getItem(0).requireView().findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getItemCount());
        search(main, "studio");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    private static int listed(MainActivity main) {
        return ((RecyclerView) main.getViewPagerAdapter().getItem(0).requireView().findViewById(R.id.list)).getAdapter().getItemCount();
    }

    /**
     * Apply is refused, with a toast each time, first while no type is chosen and then while no
     * department is; only with both set does the screen finish with RESULT_OK.
     */
    @Test
    public void realEstateFilterAsksForATypeAndADepartmentThenFiltersByType() throws Exception {
        MainActivity main = open(1);
        ActivityController<FilterActivity> filter = openFilter(main);
        View apply = filter.get().findViewById(R.id.pref_real_estate_offers_btn_apply);
        apply.performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.your_must_filter_type_of_good), Backend.latestToast());
        filter.get().findViewById(R.id.constraint_layout_1).performClick();
        pick(1);
        apply.performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.your_must_filter_depart), Backend.latestToast());
        filter.get().findViewById(R.id.constraint_layout_4).performClick();
        androidx.appcompat.app.AlertDialog departments = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        departments.getListView().performItemClick(null, 5, 5);
        departments.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        apply.performClick(); // a cancelled department choice is no choice
        // Still open proves apply was refused again.
        assertFalse(filter.get().isFinishing());
        filter.get().findViewById(R.id.constraint_layout_4).performClick();
        pick(2);
        apply.performClick();
        assertEquals(Activity.RESULT_OK, deliver(main, filter));
        // One of three remains after type and department, matching the studio as the only fixture
        // of its type; the fixtures set no department.
        assertEquals(1, listed(main));

        filter = openFilter(main);
        filter.get().findViewById(R.id.pref_real_estate_offers_btn_reset).performClick();
        deliver(main, filter);
        // Reset brings all 3 back.
        assertEquals(3, listed(main));
    }

    @Test
    public void requestsFilterByCategoryAndDepartmentAndReset() throws Exception {
        MainActivity main = open(2);
        ActivityController<FilterActivity> filter = openFilter(main);
        filter.get().findViewById(R.id.constraint_layout_2).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        pick(2);
        // The requests screen uses the same apply and reset ids as the offers filter.
        filter.get().findViewById(R.id.pref_offers_btn_apply).performClick();
        assertEquals(Activity.RESULT_OK, deliver(main, filter));
        // Only the studio request has category "2", leaving 1.
        assertEquals(1, listed(main));

        filter = openFilter(main);
        filter.get().findViewById(R.id.pref_offers_btn_reset).performClick();
        // As for offers, reset reports RESULT_CANCELED and still restores all 3.
        assertEquals(Activity.RESULT_CANCELED, deliver(main, filter));
        assertEquals(3, listed(main));

        filter = openFilter(main);
        filter.get().findViewById(R.id.constraint_layout_4).performClick();
        pick(2);
        filter.get().findViewById(R.id.pref_offers_btn_apply).performClick();
        deliver(main, filter);
        assertEquals(0, listed(main)); // no request is in that department
        // Resetting then applying with nothing set must drop the stored department, bringing back
        // all 3.
        Backend.resetThenApplyNothing(main);
        assertEquals(3, listed(main));
    }
}
