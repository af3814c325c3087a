/*
 * Checks NewCommentActivity, which is launched with the target's data type and id, the other
 * user's name and id, the current user and the offer. The send helper fills the message, taps send
 * and waits for the screen to finish. It then checks that the success toast names the other user
 * and reads back the single comment written under the given path. Offer comments go under
 * offers-comments, together with one notification record; banner comments go under
 * banners-comments. An empty message leaves the screen open and writes nothing, and a username
 * containing a percent sign appears unchanged in the header.
 */
package meldarix.solutions.xobo.activities;

import static meldarix.solutions.xobo.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;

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
import meldarix.solutions.xobo.utils.DataType;

/** Adding a comment to an offer or a banner: written with its notification, and the sender is told. */
@RunWith(RobolectricTestRunner.class)
public class NewCommentTest {
    private User me;

    @Before
    public void signedIn() throws Exception {
        Backend.reset();
        // Creating the account signs the user in, so getUid on the next line returns the new
        // account's id, which becomes the current user's id.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("97000080@accounts.example", "97000080");
        me = new User(FirebaseAuth.getInstance().getUid(), "kim", "", "+22997000080", "", "", false, 0, 0, true, 0, false);
    }

    private NewCommentActivity open(DataType type) {
        Offer offer = new Offer();
        offer.setOfferId("p1");
        offer.setTitle("Blue bike");
        Intent intent = new Intent().putExtra("EXTRA_DATA_TYPE", type).putExtra("EXTRA_DATA_ID_KEY", "p1")
                .putExtra("EXTRA_OTHER_USERNAME", "jon").putExtra("EXTRA_OTHER_USER_ID", "seller")
                .putExtra("EXTRA_CURRENT_USER", me).putExtra("EXTRA_COMMENT_OFFER", offer);
        return Robolectric.buildActivity(NewCommentActivity.class, intent).setup().get();
    }

    /**
     * Reads the path as a map and asserts it has exactly one child. It then reads that child's
     * generated key back as a Comment.
     */
    private static Comment send(NewCommentActivity activity, String path, String text) throws Exception {
        ((EditText) activity.findViewById(R.id.new_comment_message_edittext)).setText(text);
        activity.findViewById(R.id.button_send_comment).performClick();
        // Sending completes asynchronously; the activity finishing is the signal that the write
        // and the toast have happened.
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.comment_successfully_sent_to, "jon"), Backend.latestToast());
        Map<?, ?> comments = Backend.read(path, Map.class);
        assertEquals(1, comments.size());
        return Backend.read(path + "/" + comments.keySet().iterator().next(), Comment.class);
    }

    @Test
    public void anOfferCommentIsWrittenWithItsNotification() throws Exception {
        Comment comment = send(open(DataType.OFFER), "/offers-comments/p1", "Is it still available?");
        assertEquals("Is it still available?", comment.getMessage());
        assertEquals("kim", comment.getFromUsername());
        assertEquals("seller", comment.getToUserId());
        // The comment's message field carries the offer's title, which open sets to "Blue bike".
        assertEquals("Blue bike", comment.getCommentMsg());
        assertEquals(1, Backend.read("/notifications/offers/comments", Map.class).size());
    }

    @Test
    public void aBannerCommentGoesWhereTheBannerReadsIt() throws Exception {
        assertEquals("See you there", send(open(DataType.BANNER), "/banners-comments/p1", "See you there").getMessage());
    }

    @Test
    public void theHeaderNamesAUserWhoseNameHasAPercentSign() {
        Offer offer = new Offer();
        // Built by hand rather than through open so the other username can contain a percent sign,
        // which must show literally in the header text.
        Intent intent = new Intent().putExtra("EXTRA_DATA_TYPE", DataType.OFFER).putExtra("EXTRA_DATA_ID_KEY", "p1")
                .putExtra("EXTRA_OTHER_USERNAME", "100%deals").putExtra("EXTRA_OTHER_USER_ID", "seller")
                .putExtra("EXTRA_CURRENT_USER", me).putExtra("EXTRA_COMMENT_OFFER", offer);
        NewCommentActivity activity = Robolectric.buildActivity(NewCommentActivity.class, intent).setup().get();
        assertTrue(((android.widget.TextView) activity.findViewById(R.id.new_comment_info)).getText().toString().contains("100%deals"));
    }

    @Test
    public void anEmptyCommentIsNotSent() throws Exception {
        NewCommentActivity activity = open(DataType.OFFER);
        // No text is set, so the click must be rejected before anything is written.
        activity.findViewById(R.id.button_send_comment).performClick();
        assertFalse(activity.isFinishing());
        // A null read means nothing exists at the offer's comment path.
        assertEquals(null, Backend.read("/offers-comments/p1", Map.class));
    }
}
