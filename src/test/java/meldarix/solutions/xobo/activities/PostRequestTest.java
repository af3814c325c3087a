package meldarix.solutions.xobo.activities;

import static meldarix.solutions.xobo.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import meldarix.solutions.xobo.Backend;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.models.Request;
import meldarix.solutions.xobo.models.RequestUser;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.Repository;

/** Posting a request: its checks, then the request written where the feeds and my requests read it. */
@RunWith(RobolectricTestRunner.class)
public class PostRequestTest {
    private String uid;

    @Before
    public void signedIn() throws Exception {
        Backend.reset();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("97000160@accounts.example", "97000160");
        uid = FirebaseAuth.getInstance().getUid();
        Repository.getInstance().setCurrentUser(new User(uid, "vic", "", "+22997000160", "", "", false, 0, 0, true, 0, false));
    }

    private static NewRequestActivity fill(String title, int category) {
        NewRequestActivity activity = Robolectric.buildActivity(NewRequestActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.new_request_title)).setText(title);
        ((Spinner) activity.findViewById(R.id.new_request_spinner_categories)).setSelection(category);
        ((EditText) activity.findViewById(R.id.new_request_description)).setText("A used laptop for school work");
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aPostedRequestIsStoredForTheFeedsAndMyRequests() throws Exception {
        NewRequestActivity activity = fill("Need a laptop", 1);
        activity.findViewById(R.id.new_request_submit_button).performClick();
        waitFor(activity::isFinishing);
        Map<?, ?> requests = Backend.read("/requests", Map.class);
        assertEquals(1, requests.size());
        String key = (String) requests.keySet().iterator().next();
        assertEquals("Need a laptop", Backend.read("/v1/data/requests/users-requests/" + uid + "/" + key, Request.class).getTitle());
        RequestUser listed = Backend.read("/v1/data/requests/requests-users/" + key, RequestUser.class);
        assertEquals("vic", listed.getUser().getUsername());
        assertEquals("1", listed.getRequest().getCategory());
    }

    @Test
    public void aShortTitleOrNoCategoryStopsTheForm() {
        NewRequestActivity shortTitle = fill("Lap", 1);
        shortTitle.findViewById(R.id.new_request_submit_button).performClick();
        assertEquals(shortTitle.getString(R.string.new_request_title_empty), Backend.latestToast());
        assertFalse(shortTitle.isFinishing());

        NewRequestActivity noCategory = fill("Need a laptop", 13);
        noCategory.findViewById(R.id.new_request_submit_button).performClick();
        assertEquals(noCategory.getString(R.string.new_request_category_empty), Backend.latestToast());
    }
}
