/*
 * Drives the offers section of MainActivity over three seeded offers and counts the grid after
 * title searches and after filters set in FilterActivity. Setup clears stored offer filters, seeds
 * the user and the Repository list, and only then builds the activity, because the feed reads that
 * list when it opens. Filter tests open the filter screen, set rows through dialogs, press apply
 * or reset, then deliver the result before counting. The fixtures let each filter single out
 * offers: b alone has another category and department, c alone another city, and a alone is
 * stamped now.
 */
package meldarix.solutions.xobo.fragments;

import static meldarix.solutions.xobo.Backend.deliver;
import static meldarix.solutions.xobo.Backend.openFilter;
import static meldarix.solutions.xobo.Backend.pick;
import static meldarix.solutions.xobo.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import meldarix.solutions.xobo.models.Offer;
import meldarix.solutions.xobo.models.OfferUser;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.Repository;

/** The offers feed (MainActivity, section 0): every loaded offer in a grid, searched by title. */
@RunWith(RobolectricTestRunner.class)
public class OffersFeedTest {
    private MainActivity main;

    /**
     * The id picks every distinguishing field: b alone gets category "2" and the other department,
     * c alone the other city; each owner is "u" plus the id.
     */
    private static OfferUser offerUser(String id, String title) {
        Offer offer = new Offer();
        offer.setOfferId(id);
        offer.setUserId("u" + id);
        offer.setTitle(title);
        offer.setCategory(id.equals("b") ? "2" : "1");
        offer.setDepartment(id.equals("b") ? "ZOU" : "ATLANTIQUE");
        offer.setCity(id.equals("c") ? "OUIDAH" : "ABOMEY-CALAVI");
        // Only a is stamped now, in the same pattern as the fixed stamp of b and c, so a today
        // filter keeps a alone and a range ending on the fixed day keeps b and c.
        String date = id.equals("a") ? new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.ENGLISH).format(new java.util.Date()) : "2026-12-01T10:00:00";
        offer.setDateCreated(date);
        return new OfferUser(offer, new User("u" + id, "user" + id, "", "", "", "", false, 0, 0, true, 0, false),
                date, "", "", "u" + id, id);
    }

    @Before
    public void openFeed() throws Exception {
        // Clearing comes first so a filter stored by an earlier test cannot narrow this feed once
        // it is built.
        Backend.reset();
        new HelperTools(RuntimeEnvironment.getApplication()).clearOffersFilters();
        User me = new User("me", "nia", "", "+22997000110", "", "", false, 0, 0, true, 0, false);
        FirebaseDatabase.getInstance().getReference("/users/me").setValue(me);
        // Offers go into the shared Repository before the activity exists so the feed finds them
        // on first load; every expected count of 3 rests on these entries.
        Repository.getInstance().getArrayOffersUsers().add(offerUser("a", "Red bike"));
        Repository.getInstance().getArrayOffersUsers().add(offerUser("b", "Old sofa"));
        Repository.getInstance().getArrayOffersUsers().add(offerUser("c", "Bike helmet"));
        // selected_fragment_id 0 opens the offers section; idling the main looper afterwards runs
        // posted loading work before any assertion.
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("user", me).putExtra("selected_fragment_id", 0))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private OffersFragment feed() {
        return (OffersFragment) main.getViewPagerAdapter().getItem(0);
    }

    /**
     * 'bike' matches Red bike and Bike helmet but not Old sofa, so 3 must fall to 2, which needs
     * case to be ignored; waitFor polls because the list may update after setQuery returns.
     */
    @Test
    public void allOffersAreListedAndSearchKeepsTheMatchingTitles() throws Exception {
        RecyclerView list = feed().requireView().findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getItemCount());
        SearchView search = (SearchView) ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery("bike", false);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    /**
     * No title holds 'piano', so the count must reach 0 and the empty view show.
     */
    @Test
    public void aSearchThatMatchesNothingShowsTheEmptyView() throws Exception {
        RecyclerView list = feed().requireView().findViewById(R.id.list);
        SearchView search = (SearchView) ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery("piano", false);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, feed().requireView().findViewById(R.id.empty_view).getVisibility());
    }

    private int listed() {
        return ((RecyclerView) feed().requireView().findViewById(R.id.list)).getAdapter().getItemCount();
    }

    /**
     * The icon's source resource id tells ic_filter_on from ic_filter_off.
     */
    private int filterIcon() {
        return shadowOf(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_filter).getIcon()).getCreatedFromResId();
    }

    @Test
    public void filteringByCategoryNarrowsTheFeedAndResetBringsEverythingBack() throws Exception {
        ActivityController<FilterActivity> filter = openFilter(main);
        filter.get().findViewById(R.id.constraint_layout_2).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        pick(2);
        filter.get().findViewById(R.id.pref_offers_btn_apply).performClick();
        // deliver returns the filter screen's result code; one offer left matches b, the only
        // fixture in another category, and the icon turns on.
        assertEquals(Activity.RESULT_OK, deliver(main, filter));
        assertEquals(1, listed());
        assertEquals(R.drawable.ic_filter_on, filterIcon());

        // Reopened, and turned, the category dialog shows the stored pick; cancelling it and applying keeps the filter.
        filter = openFilter(main);
        // recreate rebuilds the screen as a configuration change does, so the pick must survive
        // beyond the old views.
        filter.recreate();
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        filter.get().findViewById(R.id.constraint_layout_2).performClick();
        // Comparing with the dialog shown before the click makes the wait end only on a newly
        // shown category dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != first);
        androidx.appcompat.app.AlertDialog categories = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(categories.getListView().isItemChecked(2));
        // Item 2 checked shows the stored pick came back; cancelling must not clear it, so
        // applying still lists one.
        categories.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        filter.get().findViewById(R.id.pref_offers_btn_apply).performClick();
        deliver(main, filter);
        assertEquals(1, listed());

        filter = openFilter(main);
        filter.get().findViewById(R.id.pref_offers_btn_reset).performClick();
        // Reset ends the screen with RESULT_CANCELED, yet the feed returns to all 3 and the icon
        // turns off.
        assertEquals(Activity.RESULT_CANCELED, deliver(main, filter));
        assertEquals(3, listed());
        assertEquals(R.drawable.ic_filter_off, filterIcon());
    }

    @Test
    public void filteringByDepartmentThenCityUntilReset() throws Exception {
        ActivityController<FilterActivity> filter = openFilter(main);
        filter.get().findViewById(R.id.constraint_layout_4).performClick();
        // The test expects the toast below after pick(-1) on this row, before any department is
        // chosen.
        pick(-1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.you_must_first_choose_a_department), Backend.latestToast());
        filter.get().findViewById(R.id.constraint_layout_4).performClick();
        pick(2);
        filter.get().findViewById(R.id.constraint_layout_5).performClick();
        pick(3);
        filter.get().findViewById(R.id.pref_offers_btn_apply).performClick();
        deliver(main, filter);
        // a and c share a department but not a city, and b is alone in its department, so
        // department plus city leaves one offer.
        assertEquals(1, listed());

        // Reset forgets the department and city: applying nothing afterwards lists every offer.
        Backend.resetThenApplyNothing(main);
        assertEquals(3, listed());
    }

    @Test
    public void filteringByTodayKeepsTodaysOffers() throws Exception {
        ActivityController<FilterActivity> filter = openFilter(main);
        // OK is pressed with both pickers untouched, so the range is the day they start on; one
        // listed means only a, stamped now, falls inside.
        filter.get().findViewById(R.id.constraint_layout_1).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted by the OK handler before apply reads the chosen days.
        shadowOf(Looper.getMainLooper()).idle();
        filter.get().findViewById(R.id.pref_offers_btn_apply).performClick();
        deliver(main, filter);
        assertEquals(1, listed());
    }

    @Test
    public void aDateRangeStaysShownAndAppliedWhenTheFilterIsOpenedAgain() throws Exception {
        ActivityController<FilterActivity> filter = openFilter(main);
        filter.get().findViewById(R.id.constraint_layout_1).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom frame holds a vertical layout whose children 0 and 1 are the
        // first-day and last-day pickers.
        android.view.ViewGroup days = (android.view.ViewGroup) ((android.view.ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        ((android.widget.DatePicker) days.getChildAt(0)).updateDate(2026, java.util.Calendar.NOVEMBER, 30);
        ((android.widget.DatePicker) days.getChildAt(1)).updateDate(2026, java.util.Calendar.DECEMBER, 1);
        picker.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        filter.get().findViewById(R.id.pref_offers_btn_apply).performClick();
        deliver(main, filter);
        // The two-day range ends on the fixed day of b and c, so they list and a, stamped now,
        // does not.
        assertEquals(2, listed());

        filter = openFilter(main);
        // Reopened, the screen must label the stored range in the default locale's long date
        // format.
        java.text.DateFormat labels = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG, java.util.Locale.getDefault());
        assertEquals(labels.format(new java.util.GregorianCalendar(2026, java.util.Calendar.NOVEMBER, 30).getTime()),
                ((android.widget.TextView) filter.get().findViewById(R.id.pref_date_from)).getText().toString());
        assertEquals(labels.format(new java.util.GregorianCalendar(2026, java.util.Calendar.DECEMBER, 1).getTime()),
                ((android.widget.TextView) filter.get().findViewById(R.id.pref_date_to)).getText().toString());
        filter.get().findViewById(R.id.pref_offers_btn_apply).performClick();
        deliver(main, filter);
        // Applying unchanged keeps the range in force: still 2 listed and the icon on.
        assertEquals(2, listed());
        assertEquals(R.drawable.ic_filter_on, filterIcon());
    }
}
