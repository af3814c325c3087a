/*
 * Binds rows of several feed adapters to entries that lack optional data, such as an image list, a
 * document extension or the offer itself, and checks that binding does not fail. It also checks
 * that a row recycled onto an entry without an offer shows an empty title and ignores taps. The
 * bind helper either creates a new view holder or reuses one it is given, the way a RecyclerView
 * recycles rows. Taps are recorded in the shared opened list.
 */
package meldarix.solutions.xobo.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.models.Offer;
import meldarix.solutions.xobo.models.OfferRealEstate;
import meldarix.solutions.xobo.models.OfferUser;
import meldarix.solutions.xobo.models.RealEstateOfferUser;
import meldarix.solutions.xobo.models.Request;
import meldarix.solutions.xobo.models.RequestUser;
import meldarix.solutions.xobo.models.User;

/** How the feed adapters bind rows that lack images, a document extension or an offer. */
@RunWith(RobolectricTestRunner.class)
public class RowsTest {
    /**
     * The views are inflated through the app theme, because AppCompat widgets in the row layouts
     * need a themed context.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
    private final User owner = new User("u1", "ann", "", "", "", "", false, 0, 0, true, 0, false);
    /**
     * Each listener adds the tapped offer's title here, so an empty list means no tap opened
     * anything.
     */
    private final List<String> opened = new ArrayList<>();

    /**
     * Passing null creates a fresh holder for the position's view type inside a throwaway parent.
     * Passing an earlier holder rebinds it, as happens when a row is recycled.
     */
    private <H extends RecyclerView.ViewHolder> H bind(RecyclerView.Adapter<H> adapter, int position, H holder) {
        if (holder == null) holder = adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    private static OfferUser offerUser(Offer offer, User user) {
        return new OfferUser(offer, user, "", "", "", "u1", "o1");
    }

    @Test
    public void rowsWithoutAnImageListOrADocumentExtensionStillBind() {
        Offer offer = new Offer();
        offer.setTitle("bike");
        // A null image list, not an empty one, is the case that must still bind.
        offer.setImageUrls(null);
        List<OfferUser> offers = new ArrayList<>();
        offers.add(offerUser(offer, owner));
        bind(new OffersAdapter(offers, context, null), 0, null);

        OfferRealEstate house = new OfferRealEstate();
        house.setImageUrls(null);
        ArrayList<RealEstateOfferUser> houses = new ArrayList<>();
        houses.add(new RealEstateOfferUser(house, owner, "", "", "", "u1", "h1"));
        bind(new RealEstateOffersAdapter(houses, context, null), 0, null);
        // RealEstateAdapter is given a listener that does nothing, while the adapters above get
        // none (null).
        bind(new RealEstateAdapter(houses, context, (position, clicked, a, b) -> { }), 0, null);

        Request request = new Request();
        request.setDocumentUrl("http://127.0.0.1/file");
        // A document name with no dot, so there is no extension to derive from it.
        request.setDocumentName("README");
        request.setCategory("1");
        List<RequestUser> requests = new ArrayList<>();
        requests.add(new RequestUser(request, owner, "", "", "", "u1", "r1"));
        bind(new HomeRequestsAdapter(requests, context, null), 0, null);
    }

    @Test
    public void aRecycledRowWhoseEntryHasNoOfferIsEmptiedAndOpensNothing() throws Exception {
        Offer offer = new Offer();
        offer.setTitle("bike");
        ArrayList<OfferUser> offers = new ArrayList<>();
        offers.add(offerUser(offer, owner));
        OffersAdapter feed = new OffersAdapter(offers, context, (position, clicked, a, b) -> opened.add(clicked.getTitle()));
        OfferUserAdapter mine = new OfferUserAdapter(offers, context, (position, clicked, a, b) -> opened.add(clicked.getTitle()));
        OffersAdapter.OfferViewHolder feedRow = bind(feed, 0, null);
        OfferUserAdapter.OfferUserViewHolder myRow = bind(mine, 0, null);

        offers.set(0, offerUser(null, owner));
        bind(feed, 0, feedRow);
        bind(mine, 0, myRow);
        Thread.sleep(1100); // taps within a second of the last one are dropped
        feedRow.itemView.performClick();
        myRow.itemView.performClick();
        assertEquals(List.of(), opened);
        assertEquals("", feedRow.getTitleView().getText().toString());
        assertEquals("", myRow.getTitleView().getText().toString());
    }
}
