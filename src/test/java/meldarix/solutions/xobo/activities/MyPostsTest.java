/*
 * Checks that the my-offers and my-requests screens, opened with the "user" extra, list only this
 * user's published posts, newest creation date first. Each test writes entries under the v1
 * listing paths and builds the activity through its full lifecycle. It then waits for the adapter
 * to reach the expected count and forces a layout, so the first row's view holder exists and its
 * text can be read. The offers test also pauses and resumes the screen, then checks that a newly
 * written offer still reaches the list. Backend.reset runs before each test, so one test's writes
 * don't leak into the next.
 */
package meldarix.solutions.xobo.activities;

import static meldarix.solutions.xobo.Backend.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import meldarix.solutions.xobo.Backend;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.models.Offer;
import meldarix.solutions.xobo.models.OfferUser;
import meldarix.solutions.xobo.models.Request;
import meldarix.solutions.xobo.models.User;

/** My offers and my requests, opened from my profile with the "user" extra. */
@RunWith(RobolectricTestRunner.class)
public class MyPostsTest {
    /**
     * Shared profile passed as the "user" extra. Its id "me" is the owner id in the seeded offers
     * and the key segment in the request path.
     */
    private final User me = new User("me", "erin", "", "+22997000030", "", "", false, 0, 0, true, 0, false);

    @Before
    public void freshBackend() throws Exception {
        Backend.reset();
    }

    @Test
    public void myOffersListsMyPublishedOffersNewestFirst() throws Exception {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // Seeds four offers: a and c are mine and published, b is mine but unpublished, and d
        // belongs to another user. The expected count is therefore 2, with c first because its
        // date is later.
        database.getReference("/v1/data/offers/offers-users/a").setValue(offerUser("a", "me", "2026-01-01T10:00:00", true));
        database.getReference("/v1/data/offers/offers-users/b").setValue(offerUser("b", "me", "2026-02-01T10:00:00", false));
        database.getReference("/v1/data/offers/offers-users/c").setValue(offerUser("c", "me", "2026-03-01T10:00:00", true));
        database.getReference("/v1/data/offers/offers-users/d").setValue(offerUser("d", "other", "2026-04-01T10:00:00", true));

        ActivityController<MyOffersActivity> screen = Robolectric.buildActivity(MyOffersActivity.class, new Intent().putExtra("user", me)).setup();
        MyOffersActivity activity = screen.get();
        // The list view and its adapter may not exist yet when setup returns, so each is checked
        // for null before the count is read.
        waitFor(() -> activity.findViewById(R.id.list_my_offers) != null
                && ((RecyclerView) activity.findViewById(R.id.list_my_offers)).getAdapter() != null
                && ((RecyclerView) activity.findViewById(R.id.list_my_offers)).getAdapter().getItemCount() == 2);
        RecyclerView list = activity.findViewById(R.id.list_my_offers);
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        android.widget.TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textView_offer_title);
        assertEquals("Offer c", first.getText().toString());

        screen.pause().resume(); // back from an offer's page, the list still follows new offers
        // A new published offer of mine, written after the resume, must raise the count from 2 to
        // 3.
        database.getReference("/v1/data/offers/offers-users/e").setValue(offerUser("e", "me", "2026-05-01T10:00:00", true));
        waitFor(() -> list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void myRequestsListsMyPublishedRequestsNewestFirst() throws Exception {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // Requests are seeded under the user's own subtree. q2 is unpublished, so 2 of the 3
        // should be listed, with q3 first as the newest.
        database.getReference("/v1/data/requests/users-requests/me/q1").setValue(request("q1", "2026-01-01T10:00:00", true));
        database.getReference("/v1/data/requests/users-requests/me/q2").setValue(request("q2", "2026-02-01T10:00:00", false));
        database.getReference("/v1/data/requests/users-requests/me/q3").setValue(request("q3", "2026-03-01T10:00:00", true));

        MyRequestsActivity activity = Robolectric.buildActivity(MyRequestsActivity.class, new Intent().putExtra("user", me)).setup().get();
        RecyclerView list = activity.findViewById(R.id.list_my_requests);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        android.widget.TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.request_description);
        assertEquals("Request q3", first.getText().toString());
    }

    /**
     * Wraps an Offer in the OfferUser record stored under offers-users. The date fills both date
     * arguments, and the user id and offer id are repeated as the last two arguments.
     */
    private static OfferUser offerUser(String id, String userId, String date, boolean published) {
        Offer offer = new Offer();
        offer.setOfferId(id);
        offer.setUserId(userId);
        offer.setTitle("offer " + id);
        offer.setDateCreated(date);
        offer.setPublished(published);
        return new OfferUser(offer, null, date, date, "", userId, id);
    }

    private static Request request(String id, String date, boolean published) {
        Request request = new Request();
        request.setRequestId(id);
        request.setUserId("me");
        request.setCategory("1");
        request.setDescription("Request " + id);
        request.setDateCreated(date);
        request.setPublished(published);
        return request;
    }
}
