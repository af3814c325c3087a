/*
 * Checks HelperTools rules directly with the application context and no activity: time-ago
 * wording, price display, the recency checks for offers and real-estate listings, and the category
 * tables. All times are relative to the current clock, so each case is placed just past a bucket
 * edge.
 */
package meldarix.solutions.xobo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import meldarix.solutions.xobo.models.Offer;
import meldarix.solutions.xobo.models.OfferRealEstate;
import meldarix.solutions.xobo.models.RealEstateOfferUser;

/** The rules the feeds rest on: how old a post reads, price display, which posts count as recent. */
@RunWith(RobolectricTestRunner.class)
public class HelperToolsRulesTest {
    private final HelperTools tools = new HelperTools(RuntimeEnvironment.getApplication());

    /**
     * The extra five seconds pushes each age just past its whole minute count, so 1 gives 1m05s,
     * safely in the '1 minute' bucket.
     */
    private static Date minutesAgo(long minutes) {
        return new Date(System.currentTimeMillis() - minutes * 60_000L - 5_000L);
    }

    /**
     * Formats in the same pattern the feed fixtures use for creation dates.
     */
    private static String daysAgo(int days) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - days * 86_400_000L));
    }

    /**
     * Worked ages: 1500 minutes is 25 hours, one day; 50,000 is about 34.7 days, a month; 600,000
     * about 417 days, a year; 1,000,000 about 694 days, almost two years.
     */
    @Test
    public void timeAgoBuckets() {
        assertEquals("less than a minute", tools.getTimeAgo(minutesAgo(0)));
        assertEquals("1 minute", tools.getTimeAgo(minutesAgo(1)));
        assertEquals("30 minutes", tools.getTimeAgo(minutesAgo(30)));
        assertEquals("about an hour", tools.getTimeAgo(minutesAgo(60)));
        assertEquals("about 3 hours", tools.getTimeAgo(minutesAgo(180)));
        assertEquals("1 day", tools.getTimeAgo(minutesAgo(1500)));
        assertEquals("5 days", tools.getTimeAgo(minutesAgo(5 * 1440)));
        assertEquals("about a month", tools.getTimeAgo(minutesAgo(50_000)));
        assertEquals("about a year", tools.getTimeAgo(minutesAgo(600_000)));
        assertEquals("almost 2 years", tools.getTimeAgo(minutesAgo(1_000_000)));
    }

    @Test
    public void pricesShowInTheCurrencyWithoutFraction() {
        String price = tools.displayPrice(1500, "XOF");
        // Only digit groups are checked, since the separator depends on locale; the price string
        // is the failure message.
        assertTrue(price, price.contains("1") && price.contains("500") && !price.contains(".00"));
    }

    /**
     * The cases bound the cut-offs: between 10 and 12 days for offers and between 14 and 16 for
     * real estate.
     */
    @Test
    public void recentMeansPublishedWithinTenDaysForOffersAndTwoWeeksForRealEstate() throws Exception {
        Offer offer = new Offer();
        offer.setDateCreated(daysAgo(10));
        assertTrue(tools.isPublishedWithinTheDay(offer));
        offer.setDateCreated(daysAgo(12));
        assertFalse(tools.isPublishedWithinTheDay(offer));
        offer.setDateCreated(daysAgo(1));
        // An unpublished offer fails even when one day old.
        offer.setPublished(false);
        assertFalse(tools.isPublishedWithinTheDay(offer));

        OfferRealEstate house = new OfferRealEstate();
        house.setDateCreated(daysAgo(14));
        RealEstateOfferUser listed = new RealEstateOfferUser();
        listed.setOffer(house);
        assertTrue(tools.isPublishedWithinTheWeek(listed));
        house.setDateCreated(daysAgo(16));
        assertFalse(tools.isPublishedWithinTheWeek(listed));
    }

    @Test
    public void categoryTablesNameAndDrawEachOfferCategory() {
        String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(meldarix.solutions.xobo.R.array.array_offer_categories_entries);
        // Indices 0 to 11 must match the resource names in order and each have a drawable.
        for (int i = 0; i < 12; i++) {
            assertEquals(names[i], tools.getOffersCategoryName(i));
            assertTrue(tools.getCategoryDrawable(i) != 0);
        }
        // The requests table also maps index 12, to the real-estate drawable.
        assertEquals(meldarix.solutions.xobo.R.drawable.category_real_estate, tools.getCategoryDrawableRequests(12));
    }
}
