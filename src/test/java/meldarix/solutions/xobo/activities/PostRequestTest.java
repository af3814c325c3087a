/*
 * Robolectric tests post requests through NewRequestActivity and read the results with Backend.
 * signedIn resets the backend and makes a fresh account the Repository's current user. fill opens
 * a new form with a title, a category position and a description. attach drives ChooseFileActivity
 * to pick a file and hands its result back to the form. The location test gives the
 * LocationManager shadow a last known GPS location before the checkbox is ticked, and each posting
 * test waits for the activity to finish before reading the database.
 */
package meldarix.solutions.xobo.activities;

import static meldarix.solutions.xobo.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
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
    /**
     * Holds the signed-in account's uid, used to build the users-requests path.
     */
    private String uid;

    @Before
    public void signedIn() throws Exception {
        Backend.reset();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("97000160@accounts.example", "97000160");
        uid = FirebaseAuth.getInstance().getUid();
        Repository.getInstance().setCurrentUser(new User(uid, "vic", "", "+22997000160", "", "", false, 0, 0, true, 0, false));
    }

    static NewRequestActivity fill(String title, int category) {
        NewRequestActivity activity = Robolectric.buildActivity(NewRequestActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.new_request_title)).setText(title);
        ((Spinner) activity.findViewById(R.id.new_request_spinner_categories)).setSelection(category);
        ((EditText) activity.findViewById(R.id.new_request_description)).setText("A used laptop for school work");
        // Idling lets the spinner selection and typed text be processed before submit is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aPostedRequestIsStoredForTheFeedsAndMyRequests() throws Exception {
        NewRequestActivity activity = fill("Need a laptop", 1);
        activity.findViewById(R.id.new_request_submit_button).performClick();
        // The request is read only after the activity reports finishing.
        waitFor(activity::isFinishing);
        Map<?, ?> requests = Backend.read("/requests", Map.class);
        // The database was reset in signedIn, so the single key under /requests identifies the new
        // request.
        assertEquals(1, requests.size());
        String key = (String) requests.keySet().iterator().next();
        assertEquals("Need a laptop", Backend.read("/v1/data/requests/users-requests/" + uid + "/" + key, Request.class).getTitle());
        RequestUser listed = Backend.read("/v1/data/requests/requests-users/" + key, RequestUser.class);
        assertEquals("vic", listed.getUser().getUsername());
        // Category position 1 must be stored as the string "1" in the listed copy, next to the
        // poster's User.
        assertEquals("1", listed.getRequest().getCategory());
    }

    @Test
    public void aShortTitleOrNoCategoryStopsTheForm() {
        NewRequestActivity shortTitle = fill("Lap", 1);
        shortTitle.findViewById(R.id.new_request_submit_button).performClick();
        // "Lap" is expected to fail the title check, and the form must stay open.
        assertEquals(shortTitle.getString(R.string.new_request_title_empty), Backend.latestToast());
        assertFalse(shortTitle.isFinishing());

        // Position 13 is expected to count as no category chosen.
        NewRequestActivity noCategory = fill("Need a laptop", 13);
        noCategory.findViewById(R.id.new_request_submit_button).performClick();
        assertEquals(noCategory.getString(R.string.new_request_category_empty), Backend.latestToast());
    }

    /** Picks a document of the given size through ChooseFileActivity, as the load button opens it. */
    private static void attach(NewRequestActivity activity, String name, int bytes) throws Exception {
        // The file goes into the external storage directory, filled with zero bytes so that only
        // its length differs between calls.
        File document = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(document)) {
            out.write(new byte[bytes]);
        }
        activity.findViewById(R.id.new_request_button_load_cv).performClick();
        // The load button starts an activity for a result; its intent is reused both to build the
        // chooser and to deliver the answer.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ChooseFileActivity chooser = Robolectric.buildActivity(ChooseFileActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The file list is taken as the first child of the chooser's fragment container.
        ListView files = (ListView) ((ViewGroup) chooser.findViewById(R.id.file_chooser_fragment_container_framelayout)).getChildAt(0);
        for (int row = 0; row < files.getCount(); row++) {
            // Rows are matched by comparing each item with the File written above, and only a
            // matching row is clicked.
            if (document.equals(files.getItemAtPosition(row))) files.performItemClick(null, row, row);
        }
        // The chooser's result code and result intent are handed back to the form as if the
        // chooser had returned.
        shadowOf(activity).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    @Test
    public void aDocumentRequestCarriesItsAttachedDocument() throws Exception {
        // Mounted external storage and read permission are set before the form and the chooser are
        // built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        NewRequestActivity activity = fill("Need a CV review", 10);
        // 2 * 1024 * 1024 = 2,097,152 bytes must be refused with the maximum-size toast.
        attach(activity, "big.pdf", 2 * 1024 * 1024);
        assertEquals(activity.getString(R.string.max_file_size), Backend.latestToast());
        // A 1000-byte file picked after the refusal must be accepted, so a rejected pick does not
        // stop the next one.
        attach(activity, "cv.pdf", 1000);
        assertEquals(activity.getString(R.string.file_attached), Backend.latestToast());
        activity.findViewById(R.id.new_request_submit_button).performClick();
        waitFor(activity::isFinishing);
        String key = (String) Backend.read("/requests", Map.class).keySet().iterator().next();
        String url = Backend.read("/requests/" + key, Request.class).getDocumentUrl();
        try (InputStream in = new URL(url).openStream()) {
            // The downloaded document must be exactly 1000 bytes, the size that was attached.
            assertEquals(1000, in.readAllBytes().length);
        }
    }

    @Test
    public void theLocationCheckboxAddsMyPositionToTheRequest() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(6.37);
        here.setLongitude(2.39);
        // The location is stamped with the current time before being set as the GPS provider's
        // last known location.
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        NewRequestActivity activity = fill("Need a laptop", 1);
        ((CheckBox) activity.findViewById(R.id.new_request_checkbox_localisation)).setChecked(true);
        // Ticking the box starts a position lookup, so the test waits for the location-added toast
        // before submitting.
        waitFor(() -> activity.getString(R.string.new_request_location_added).equals(Backend.latestToast()));
        activity.findViewById(R.id.new_request_submit_button).performClick();
        waitFor(activity::isFinishing);
        String key = (String) Backend.read("/requests", Map.class).keySet().iterator().next();
        // The latitude is stored as text, so 6.37 comes back as "6.37".
        assertEquals("6.37", Backend.read("/requests/" + key, Request.class).getLatitude());

        // Unticked again before sending, the position stays out.
        NewRequestActivity changedMind = fill("Need a phone", 1);
        CheckBox box = changedMind.findViewById(R.id.new_request_checkbox_localisation);
        box.setChecked(true);
        waitFor(() -> changedMind.getString(R.string.new_request_location_added).equals(Backend.latestToast()));
        box.setChecked(false);
        changedMind.findViewById(R.id.new_request_submit_button).performClick();
        waitFor(changedMind::isFinishing);
        // Starts as null so the assertion fails if no stored request has the title "Need a phone".
        String latitude = null;
        // Two requests are stored by now, so the second one is found by its title rather than by
        // taking the first key.
        for (Object id : Backend.read("/requests", Map.class).keySet()) {
            Request stored = Backend.read("/requests/" + id, Request.class);
            if (stored.getTitle().equals("Need a phone")) latitude = stored.getLatitude();
        }
        // Unticking the box after the position arrived must leave the stored latitude empty.
        assertEquals("", latitude);
    }
}
