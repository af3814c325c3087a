/*
 * Drives the home screen from a repository filled before the activity starts. There are three
 * offers, at one, two and thirty days old; only the oldest is in category 2. Real estate, requests
 * and banners get one item each at the same three ages, and only the one-day banner is published.
 * The tests check that carousels keep recent, published posts with one per user, that counts hold
 * when the page view is rebuilt, and that a forwarded post opens once. They also cover the bottom
 * bar, the menu, the tab title animation, and taps on categories and offers.
 */
package meldarix.solutions.xobo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import meldarix.solutions.xobo.Backend;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.models.Banner;
import meldarix.solutions.xobo.models.BannerUser;
import meldarix.solutions.xobo.models.Offer;
import meldarix.solutions.xobo.models.OfferRealEstate;
import meldarix.solutions.xobo.models.RealEstateOfferUser;
import meldarix.solutions.xobo.models.Request;
import meldarix.solutions.xobo.models.RequestUser;
import meldarix.solutions.xobo.models.OfferUser;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.Repository;

/** The home screen: recent offers from the loaded lists, see-more links, bottom bar and menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * This is the user passed to HomeActivity as its extra, and it is also stored at /users/me.
     */
    private final User me = new User("me", "max", "", "+22997000100", "", "", false, 0, 0, true, 0, false);
    private HomeActivity home;

    private static String daysAgo(int days) {
        // 86,400,000 ms is one day. The long literal keeps the product from overflowing int: 30
        // days gives 2,592,000,000, which is past the int maximum of 2,147,483,647.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - days * 86_400_000L));
    }

    private static OfferUser offerUser(String id, String userId, String date) {
        Offer offer = new Offer();
        offer.setOfferId(id);
        offer.setUserId(userId);
        offer.setTitle("Offer " + id);
        // Only offer c gets category 2, so a and b are the two category-1 offers that the category
        // tap test expects.
        offer.setCategory(id.equals("c") ? "2" : "1");
        offer.setDateCreated(date);
        User user = new User(userId, "user " + userId, "", "", "", "", false, 0, 0, true, 0, false);
        return new OfferUser(offer, user, date, date, "", userId, id);
    }

    @Before
    public void openHome() throws Exception {
        Backend.reset();
        FirebaseDatabase.getInstance().getReference("/users/me").setValue(me);
        Repository repository = Repository.getInstance();
        repository.getArrayOffersUsers().add(offerUser("a", "u1", daysAgo(1)));
        repository.getArrayOffersUsers().add(offerUser("b", "u2", daysAgo(2)));
        repository.getArrayOffersUsers().add(offerUser("c", "u3", daysAgo(30)));
        User owner = new User("u1", "user u1", "", "", "", "", false, 0, 0, true, 0, false);
        // For each age, the real estate and request items at 30 days belong to u2 and the others
        // to u1. For example, h1 and h2 are both u1's and h30 is too old, so one item remains.
        for (int days : new int[] {1, 2, 30}) {
            String user = days == 30 ? "u2" : "u1";
            OfferRealEstate house = new OfferRealEstate();
            house.setUserId(user);
            house.setDateCreated(daysAgo(days));
            repository.getArrayRealEstateOffersUsers().add(new RealEstateOfferUser(house, owner, "", "", "", user, "h" + days));
            Request request = new Request();
            request.setUserId(user);
            request.setDateCreated(daysAgo(days));
            request.setCategory("1");
            repository.getArrayRequestsUsers().add(new RequestUser(request, owner, "", "", "", user, "r" + days));
            Banner banner = new Banner();
            banner.setPublished(days == 1);
            banner.setTypeId("1");
            BannerUser bannerUser = new BannerUser();
            bannerUser.setBanner(banner);
            repository.getArrayBannersUsers().add(bannerUser);
        }
        home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("user", me)).setup().get();
        // Idling runs the work HomeActivity posts during setup, so the carousels are filled before
        // any test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCarouselsKeepRecentPublishedPostsOnePerUser() {
        // Each carousel ends with one item. For real estate and requests, the two recent entries
        // share u1 and the old one is dropped; for banners, only one is published.
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.list_real_estate)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.list_requests)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.list_banners)).getAdapter().getItemCount());
    }

    @Test
    public void theCarouselsKeepTheirCountsWhenTheHomeViewIsMadeAgain() {
        androidx.fragment.app.Fragment page = home.getPagerAdapter().getItem(0);
        // Detaching and reattaching page 0 destroys and rebuilds its view while the fragment and
        // repository remain, so the counts must come out unchanged.
        home.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        home.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.list_banners)).getAdapter().getItemCount());
        assertEquals(2, ((RecyclerView) home.findViewById(R.id.list_offers)).getAdapter().getItemCount());
    }

    @Test
    public void aForwardedPostOpensOnceThoughHomeIsRecreated() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        org.robolectric.android.controller.ActivityController<HomeActivity> forwarded = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra("user", me).putExtra("intent_type", "offer").putExtra("data_id", "a")).setup();
        // Setup forwards the post once. After recreate no new activity is started, so the forward
        // is not repeated.
        assertEquals("offer", shadowOf(forwarded.get()).getNextStartedActivity().getStringExtra("intent_type"));
        forwarded.recreate();
        assertEquals(null, shadowOf(forwarded.get()).getNextStartedActivity());
    }

    @Test
    public void recentOffersAreShownAndSeeMoreOpensTheOffersFeed() {
        RecyclerView offers = home.findViewById(R.id.list_offers);
        assertEquals(2, offers.getAdapter().getItemCount());
        home.findViewById(R.id.see_more_offers).performClick();
        Intent feed = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), feed.getComponent().getClassName());
        assertEquals(0, feed.getIntExtra("selected_fragment_id", -1));
    }

    @Test
    public void theBottomBarSwitchesPagesAndTheMenuOpensAboutAndSettings() {
        // Profile leads to page 3 and new post to page 1. The clicks go to the views that carry
        // those menu item ids.
        home.findViewById(R.id.menu_nav_profile).performClick();
        assertEquals(3, home.getViewPager().getCurrentItem());
        home.findViewById(R.id.menu_nav_new_post).performClick();
        assertEquals(1, home.getViewPager().getCurrentItem());

        shadowOf(home).clickMenuItem(R.id.menu_about);
        assertEquals(WebActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        // Settings is started for a result and About as a plain start, so each is read from its
        // own queue.
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aLeftTabTitleShrinksEvenlyOverTheAnimation() {
        View title = ((LinearLayoutCompat) home.findViewById(R.id.menu_nav_home)).getChildAt(1);
        // A second of idle lets the home bubble's first expansion finish, so the title width read
        // next is its full width.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int full = title.getLayoutParams().width;
        ShadowChoreographer.setPaused(true); // frames come only as the clock moves
        home.findViewById(R.id.menu_nav_profile).performClick();
        // Twelve 15 ms steps move the clock 180 ms. The check wants the width within a tenth of
        // full from half: a full width of 200 allows 80 to 120, and a full width below 10 fails
        // outright.
        for (int frame = 0; frame < 12; frame++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
        int half = title.getLayoutParams().width;
        assertTrue(full + " -> " + half, full >= 10 && Math.abs(half - full / 2) <= full / 10);
    }

    /**
     * Scrolling and laying the list out at a fixed 1000x2000 size binds a holder for the position
     * before it is looked up.
     */
    private static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aTappedCategoryOpensTheOffersFeedFilteredByIt() throws Exception {
        Thread.sleep(600); // taps within half a second of the adapter's creation are dropped
        item(home.findViewById(R.id.list_categories), 2).performClick(); // sorted by name: Art, Books, Computers (1)
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("selected_fragment_id", -1));
        assertEquals(1, intent.getIntExtra("selected_category_id", -1));
        // Feeding the same intent to MainActivity checks that the filter applies: only offers a
        // and b are in category 1, so the feed shows 2.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView feed = main.getViewPagerAdapter().getItem(0).requireView().findViewById(R.id.list);
        assertEquals(2, feed.getAdapter().getItemCount());
    }

    @Test
    public void aTappedOfferOpensItsDetail() throws Exception {
        Thread.sleep(1100); // taps within a second of the adapter's creation are dropped
        item(home.findViewById(R.id.list_offers), 0).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(OfferDetailActivity.class.getName(), detail.getComponent().getClassName());
        String shown = ((Offer) detail.getParcelableExtra("EXTRA_OFFER_ITEM")).getOfferId();
        assertTrue(shown.equals("a") || shown.equals("b")); // the carousel is shuffled
    }
}
