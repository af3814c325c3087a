/*
 * Exercises OfferDetailActivity with a signed-in user and a seller profile stored under users. The
 * offer helper writes a fixed offer to offers/o1 and returns it; open builds the screen with that
 * offer in the intent and drains the main looper. The tests cover what the screen shows and the
 * links it starts: profile, photos, map, call and WhatsApp. They also cover opening by id, the
 * favourites heart, reporting, and editing and deleting the user's own offer. One test checks the
 * Slider view's argument checks. All writes go to the backend that Backend.reset clears before
 * each test, and are checked with Backend.read.
 */
package meldarix.solutions.xobo.activities;

import static meldarix.solutions.xobo.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import meldarix.solutions.xobo.Backend;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.models.Comment;
import meldarix.solutions.xobo.models.Offer;
import meldarix.solutions.xobo.models.User;

/** An offer's detail screen: what it shows, its comments, reporting it, and deleting my own offer. */
@RunWith(RobolectricTestRunner.class)
public class OfferDetailTest {
    private String uid;

    @Before
    public void signedIn() throws Exception {
        Backend.reset();
        // Creating the account signs in. The resulting uid is the reporter id in the report test
        // and the owner id in the edit and delete tests.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("97000070@accounts.example", "97000070");
        uid = FirebaseAuth.getInstance().getUid();
        FirebaseDatabase.getInstance().getReference("/users/" + uid)
                .setValue(new User(uid, "ivy", "", "+22997000070", "", "", false, 0, 0, true, 0, false));
        // The seller's stored profile supplies the name "jon" and the phone number that the call
        // and WhatsApp intents must carry.
        FirebaseDatabase.getInstance().getReference("/users/seller")
                .setValue(new User("seller", "jon", "", "+22997000071", "", "", false, 0, 0, true, 0, false));
    }

    /**
     * Every test uses id o1. Passing the signed-in uid as owner makes it the user's own offer, as
     * the edit and delete tests require.
     */
    private static Offer offer(String userId) {
        Offer offer = new Offer();
        offer.setOfferId("o1");
        offer.setUserId(userId);
        offer.setTitle("Blue bike");
        offer.setDescription("A blue bike in good shape");
        offer.setCategory("2");
        offer.setPrice(15000);
        offer.setDateCreated("2026-12-01T10:00:00");
        FirebaseDatabase.getInstance().getReference("/offers/o1").setValue(offer);
        return offer;
    }

    private static OfferDetailActivity open(Offer offer) {
        OfferDetailActivity detail = Robolectric.buildActivity(OfferDetailActivity.class,
                new Intent().putExtra("EXTRA_OFFER_ITEM", offer)).setup().get();
        // Idling the main looper runs callbacks posted during setup before any assertion reads the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    @Test
    public void showsTheOfferAndItsPublishedComments() throws Exception {
        // Both comments belong to o1, but only c1 is published, so the list must show exactly one
        // row.
        Comment shown = new Comment("c1", "seller", "o1", "jon", "Still available", "2026-12-02T10:00:00", "", uid, true, "");
        Comment hidden = new Comment("c2", "seller", "o1", "jon", "Removed", "2026-12-03T10:00:00", "", uid, false, "");
        FirebaseDatabase.getInstance().getReference("/offers-comments/o1/c1").setValue(shown);
        FirebaseDatabase.getInstance().getReference("/offers-comments/o1/c2").setValue(hidden);
        OfferDetailActivity detail = open(offer("seller"));
        assertEquals("Blue bike", ((TextView) detail.findViewById(R.id.offer_detail_title)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.offer_detail_price)).getText().toString().contains("15"));
        // Category "2" serves as an index into the categories string array, so the shown text must
        // be element 2.
        assertEquals(detail.getResources().getStringArray(R.array.array_offer_categories)[2],
                ((TextView) detail.findViewById(R.id.offer_detail_category)).getText().toString());
        RecyclerView comments = detail.findViewById(R.id.offer_detail_list_comments);
        // Checking getChildCount as well waits until the row is laid out, not just counted, so
        // getChildAt(0) exists.
        waitFor(() -> comments.getAdapter().getItemCount() == 1 && comments.getChildCount() == 1);
        String date = ((TextView) comments.getChildAt(0).findViewById(R.id.comment_date)).getText().toString();
        assertTrue(date, date.matches(".+ ago")); // the time since the comment, e.g. "2 days ago"
        assertEquals(android.view.View.GONE, detail.findViewById(R.id.ad_view_offer_detail).getVisibility());
    }

    @Test
    public void thePostersAvatarOpensTheirProfile() throws Exception {
        // Adding the seller to the repository's verified-id list is what the profile's verified
        // badge is expected to reflect below.
        meldarix.solutions.xobo.utils.Repository.getInstance().getArrayVerifiedUsersIDs().add("seller");
        OfferDetailActivity detail = open(offer("seller"));
        // The "posted by" text appears once the seller's profile has loaded, so waiting on it
        // ensures the avatar tap has the seller's data.
        waitFor(() -> detail.getString(R.string.offer_detail_posted_by, "jon").contentEquals(((TextView) detail.findViewById(R.id.offer_detail_username)).getText()));
        Thread.sleep(1100); // taps within a second of the screen opening are dropped
        detail.findViewById(R.id.offer_detail_user_imageview).performClick();
        // Robolectric records the started intent instead of launching it. The test then builds
        // ProfileActivity from that same intent to check it shows the seller.
        Intent profile = shadowOf(detail).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());

        ProfileActivity shown = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        assertEquals("jon", ((TextView) shown.findViewById(R.id.profile_username)).getText().toString());
        assertEquals(android.view.View.VISIBLE, shown.findViewById(R.id.profile_verified_badge).getVisibility());
    }

    @Test
    public void photosMapCallAndWhatsAppOpenTheirScreens() throws Exception {
        Offer located = offer("seller");
        located.setLatitude("6.3703");
        located.setLongitude("2.3912");
        // The image URL is a local address. Only the tap on the image and the intent it starts are
        // checked, not the loaded picture.
        located.setImageUrls(new java.util.ArrayList<>(java.util.Collections.singletonList("http://127.0.0.1:9/photo.jpg")));
        OfferDetailActivity detail = open(located);
        detail.findViewById(R.id.offer_detail_imageview).performClick();
        assertEquals(SliderActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        detail.findViewById(R.id.offer_detail_map_imageview).performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // Building the map screen from the recorded intent checks that it can start with the
        // offer's coordinates.
        Robolectric.buildActivity(MapActivity.class, map).setup();

        // Granting CALL_PHONE first lets the confirm button in the call dialog start ACTION_CALL
        // directly.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        detail.findViewById(R.id.offer_detail_btn_call).performClick();
        ((android.app.Dialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).findViewById(R.id.buttonCall).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number comes from the seller's profile stored in signedIn, not from the offer.
        assertEquals("tel:+22997000071", call.getDataString());

        detail.findViewById(R.id.offer_detail_btn_message).performClick();
        Intent whatsApp = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        // The WhatsApp link carries the seller's phone as a query parameter.
        assertTrue(whatsApp.getDataString().contains("phone=+22997000071"));
    }

    @Test
    public void openedFromItsIdTheSellerCanBeMessagedAndAMissingOfferCloses() throws Exception {
        offer("seller");
        // Given only "data_id", the screen has to load the offer from offers/o1 and then the
        // seller before the message button can work.
        OfferDetailActivity detail = Robolectric.buildActivity(OfferDetailActivity.class, new Intent().putExtra("data_id", "o1")).setup().get();
        waitFor(() -> detail.getString(R.string.offer_detail_posted_by, "jon").contentEquals(((TextView) detail.findViewById(R.id.offer_detail_username)).getText()));
        detail.findViewById(R.id.offer_detail_btn_message).performClick();
        assertTrue(shadowOf(detail).getNextStartedActivity().getDataString().contains("phone=+22997000071"));

        // An id with no stored offer must make the screen finish itself.
        OfferDetailActivity missing = Robolectric.buildActivity(OfferDetailActivity.class, new Intent().putExtra("data_id", "gone")).setup().get();
        waitFor(missing::isFinishing);
    }

    @Test
    public void theSliderRejectsWhatItCannotShow() {
        // A Slider built from just a context: show before any images are set throws, and so do an
        // empty image list and theme 7.
        meldarix.solutions.xobo.views.Slider slider = new meldarix.solutions.xobo.views.Slider(org.robolectric.RuntimeEnvironment.getApplication());
        assertThrows(RuntimeException.class, slider::show);
        assertThrows(RuntimeException.class, () -> slider.setImagePath(new java.util.ArrayList<>()));
        assertThrows(RuntimeException.class, () -> slider.setTheme(7));
        slider.setImagePath(new java.util.ArrayList<>(java.util.Collections.singletonList("http://127.0.0.1:9/a.jpg")));
        // Once an image path is set, also setting drawables throws, so the two image sources can't
        // be combined.
        assertThrows(RuntimeException.class, () -> slider.setDrawables(new int[] {R.drawable.ic_logo}));
    }

    @Test
    public void theHeartAddsAndRemovesTheOfferFromMyFavourites() throws Exception {
        OfferDetailActivity detail = open(offer("seller"));
        // The heart is the action view of the favourite item in the toolbar menu, so it is reached
        // through the toolbar rather than by id.
        com.like.LikeButton heart = (com.like.LikeButton) ((androidx.appcompat.widget.Toolbar) detail.findViewById(R.id.offer_detail_toolbar))
                .getMenu().findItem(R.id.menu_favorite).getActionView();
        // TinyDB reads the same stored favourites the activity writes, under the key
        // FAVORITE_OFFERS.
        meldarix.solutions.xobo.utils.TinyDB favourites = new meldarix.solutions.xobo.utils.TinyDB(detail);
        // The first tap adds the offer (list size 1) and the second removes it (size 0), each with
        // its own toast.
        heart.performClick();
        assertEquals(detail.getString(R.string.added_to_favorites), Backend.latestToast());
        assertEquals(1, favourites.getListObject("FAVORITE_OFFERS", Offer.class).size());
        heart.performClick();
        assertEquals(detail.getString(R.string.removed_from_favorites), Backend.latestToast());
        assertEquals(0, favourites.getListObject("FAVORITE_OFFERS", Offer.class).size());
    }

    @Test
    public void aReportNeedsACommentAndIsThenWritten() throws Exception {
        OfferDetailActivity detail = open(offer("seller"));
        shadowOf(detail).clickMenuItem(R.id.menu_report);
        // Sending with an empty comment must be refused with the mandatory-comment toast.
        detail.reportDialog.findViewById(R.id.btn_report_send).performClick();
        assertEquals(detail.getString(R.string.report_comment_mandatory), Backend.latestToast());

        ((EditText) detail.reportDialog.findViewById(R.id.report_comment)).setText("Looks stolen");
        detail.reportDialog.findViewById(R.id.radio_report_2).performClick();
        detail.reportDialog.findViewById(R.id.btn_report_send).performClick();
        // The main looper does not run delayed posts by itself, so its clock is advanced past the
        // delay before waiting for the thank-you toast.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500)); // the report is sent 2.5 s later
        waitFor(() -> detail.getString(R.string.thanks_for_your_report).equals(Backend.latestToast()));
        // The report is stored under a generated key, so the single child's value is taken as the
        // report map.
        Map<?, ?> reports = Backend.read("/reports/offers/o1", Map.class);
        assertEquals(1, reports.size());
        Map<?, ?> report = (Map<?, ?>) reports.values().iterator().next();
        assertEquals("Looks stolen", report.get("comment"));
        assertEquals(uid, report.get("reporterUserId"));
    }

    @Test
    public void editingMyOfferSavesTheFormAndTheDetailCloses() throws Exception {
        Offer mine = offer(uid);
        mine.setDepartment("ATLANTIQUE");
        mine.setCity("OUIDAH"); // not the department's first commune
        mine.setImageUrls(new java.util.ArrayList<>(java.util.Collections.singletonList("http://127.0.0.1:9/photo.jpg")));
        // Written again because the offer helper already stored the offer before the department,
        // city and images were set.
        FirebaseDatabase.getInstance().getReference("/offers/o1").setValue(mine);
        OfferDetailActivity detail = open(mine);
        shadowOf(detail).clickMenuItem(R.id.menu_edit);
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(EditOfferActivity.class.getName(), edit.intent.getComponent().getClassName());
        // The detail screen's request code for the edit. The same intent is passed to
        // receiveResult later so the result matches this request.
        assertEquals(9421, edit.requestCode);

        EditOfferActivity editor = Robolectric.buildActivity(EditOfferActivity.class, edit.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText title = editor.findViewById(R.id.activity_new_offer_title);
        assertEquals("Blue bike", title.getText().toString());
        // Only the title changes. Saving must update the offer itself and both v1 listing copies,
        // and keep the stored commune, as the city read after saving shows.
        title.setText("Red bike");
        editor.findViewById(R.id.post_offer_button).performClick();
        waitFor(editor::isFinishing);
        assertEquals("Red bike", Backend.read("/offers/o1/title", String.class));
        assertEquals("OUIDAH", Backend.read("/offers/o1/city", String.class));
        assertEquals("Red bike", Backend.read("/v1/data/offers/users-offers/" + uid + "/o1/title", String.class));
        assertEquals("Red bike", Backend.read("/v1/data/offers/offers-users/o1/offer/title", String.class));
        // Feeding the editor's result back with RESULT_OK must make the detail screen finish.
        shadowOf(detail).receiveResult(edit.intent, android.app.Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void deletingMyOfferUnpublishesItAndItsListedCopies() throws Exception {
        OfferDetailActivity detail = open(offer(uid));
        shadowOf(detail).clickMenuItem(R.id.menu_delete);
        // Confirming deletion unpublishes instead of removing: published must become false in
        // offers and in both v1 copies.
        detail.confirmDialog.findViewById(R.id.buttonConfirm).performClick();
        waitFor(() -> detail.getString(R.string.offer_deleted_successfully).equals(Backend.latestToast()));
        assertFalse(Backend.read("/offers/o1/published", Boolean.class));
        assertFalse(Backend.read("/v1/data/offers/users-offers/" + uid + "/o1/published", Boolean.class));
        assertFalse(Backend.read("/v1/data/offers/offers-users/o1/offer/published", Boolean.class));
    }
}
