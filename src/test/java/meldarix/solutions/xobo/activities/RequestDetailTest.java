/*
 * Robolectric tests of RequestDetailActivity and, for editing, EditRequestActivity. signedIn
 * resets Backend, signs a fresh account in and writes its User plus a second user, "asker", to
 * /users. request() writes request q1 with three views under a chosen owner, and open() shows it.
 * Owner tests pass uid as the owner, while visitor actions use "asker", so ownership decides which
 * menu items and counting apply. Results are checked by reading database paths, the toast text and
 * the intents the activity starts.
 */
package meldarix.solutions.xobo.activities;

import static meldarix.solutions.xobo.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import meldarix.solutions.xobo.Backend;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.models.Request;
import meldarix.solutions.xobo.models.User;

/** A request's detail screen: its views are counted once per device and never for its owner; its owner edits and deletes it; others report it; a comment notification opens it. */
@RunWith(RobolectricTestRunner.class)
public class RequestDetailTest {
    /**
     * Also the owner id passed to request() in the owner tests.
     */
    private String uid;

    @Before
    public void signedIn() throws Exception {
        Backend.reset();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("97000120@accounts.example", "97000120");
        uid = FirebaseAuth.getInstance().getUid();
        FirebaseDatabase.getInstance().getReference("/users/" + uid)
                .setValue(new User(uid, "olu", "", "+22997000120", "", "", false, 0, 0, true, 0, false));
        FirebaseDatabase.getInstance().getReference("/users/asker")
                .setValue(new User("asker", "pam", "", "+22997000121", "", "", false, 0, 0, true, 0, false));
    }

    private static Request request(String owner) {
        Request request = new Request();
        request.setRequestId("q1");
        request.setUserId(owner);
        request.setCategory("1");
        request.setTitle("Need a laptop");
        request.setDescription("A used laptop for school");
        request.setDateCreated("2026-12-01T10:00:00");
        request.setViewsCount(3);
        // The returned object matches what was written, so tests can open it or change and rewrite
        // it.
        FirebaseDatabase.getInstance().getReference("/requests/q1").setValue(request);
        return request;
    }

    private static RequestDetailActivity open(Request request) {
        RequestDetailActivity detail = Robolectric.buildActivity(RequestDetailActivity.class,
                new Intent().putExtra("EXTRA_REQUEST_ITEM", request)).setup().get();
        // Idling lets work posted during startup run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    @Test
    public void aViewIsCountedOncePerDevice() throws Exception {
        Request request = request("asker");
        open(request);
        // Opening as a visitor raises the count from 3 to 4; database numbers are read back as
        // Long.
        waitFor(() -> Long.valueOf(4).equals(read("/requests/q1/viewsCount")));
        open(request);
        shadowOf(Looper.getMainLooper()).idle();
        // A second open in the same run must leave the count at 4, since this device has already
        // been counted.
        assertEquals(Long.valueOf(4), read("/requests/q1/viewsCount"));
    }

    @Test
    public void theOwnersViewsAreNotCounted() throws Exception {
        open(request(uid));
        shadowOf(Looper.getMainLooper()).idle();
        // Opened by its owner, the count must stay at the 3 written by request().
        assertEquals(Long.valueOf(3), read("/requests/q1/viewsCount"));
    }

    @Test
    public void theOwnerEditsTheRequest() throws Exception {
        Request mine = request(uid);
        mine.setDepartment("ATLANTIQUE");
        mine.setCity("OUIDAH"); // not the department's first commune
        FirebaseDatabase.getInstance().getReference("/requests/q1").setValue(mine);
        User owner = Backend.read("/users/" + uid, User.class);
        // The owner's record is removed before opening and written back afterwards, so the edit
        // menu must appear when the record arrives late, not only when it is present at start.
        FirebaseDatabase.getInstance().getReference("/users/" + uid).removeValue();
        RequestDetailActivity detail = open(mine);
        androidx.appcompat.widget.Toolbar bar = detail.findViewById(R.id.request_detail_toolbar);
        FirebaseDatabase.getInstance().getReference("/users/" + uid).setValue(owner);
        waitFor(() -> bar.getMenu().findItem(R.id.menu_edit) != null); // the owner's menu, once their record arrives
        shadowOf(detail).clickMenuItem(R.id.menu_edit);
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(EditRequestActivity.class.getName(), edit.intent.getComponent().getClassName());
        // The editor must be started for a result with request code 9460.
        assertEquals(9460, edit.requestCode);

        EditRequestActivity editor = Robolectric.buildActivity(EditRequestActivity.class, edit.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.EditText title = editor.findViewById(R.id.new_request_title);
        // The editor is filled from the intent's request, so the old title shows.
        assertEquals("Need a laptop", title.getText().toString());
        title.setText("Need a tablet");
        editor.findViewById(R.id.new_request_button_submit).performClick();
        waitFor(editor::isFinishing);
        assertEquals("Need a tablet", Backend.read("/requests/q1/title", String.class));
        // The city must keep its stored value through the submit.
        assertEquals("OUIDAH", Backend.read("/requests/q1/city", String.class));
        // The new title must reach both listed copies as well as /requests/q1.
        assertEquals("Need a tablet", Backend.read("/v1/data/requests/users-requests/" + uid + "/q1/title", String.class));
        assertEquals("Need a tablet", Backend.read("/v1/data/requests/requests-users/q1/request/title", String.class));
    }

    @Test
    public void theOwnerDeletesTheRequestAndItsListedCopies() throws Exception {
        Request mine = request(uid);
        // The listed copies are written here so that the test can see them removed.
        FirebaseDatabase.getInstance().getReference("/v1/data/requests/users-requests/" + uid + "/q1").setValue(mine);
        FirebaseDatabase.getInstance().getReference("/v1/data/requests/requests-users/q1/request").setValue(mine);
        RequestDetailActivity detail = open(mine);
        shadowOf(detail).clickMenuItem(R.id.menu_delete);
        // Delete goes through the confirm dialog, and clicking its confirm button starts the
        // removal.
        detail.confirmDialog.findViewById(R.id.buttonConfirm).performClick();
        waitFor(() -> detail.getString(R.string.request_deleted_successfully).equals(Backend.latestToast()));
        assertNull(Backend.read("/requests/q1", Request.class));
        assertNull(Backend.read("/v1/data/requests/users-requests/" + uid + "/q1", Request.class));
        // The whole requests-users entry for q1 must be gone, not only its request child.
        assertNull(Backend.read("/v1/data/requests/requests-users/q1", Object.class));
    }

    @Test
    public void theWhatsAppMessageNamesTheRequest() throws Exception {
        RequestDetailActivity detail = open(request("asker"));
        // Waiting for the posted-by line to name the owner makes sure the owner's record has
        // loaded before contact is clicked.
        waitFor(() -> detail.getString(R.string.offer_detail_posted_by, "pam").contentEquals(
                ((android.widget.TextView) detail.findViewById(R.id.request_detail_username)).getText()));
        detail.findViewById(R.id.request_detail_btn_contact_message).performClick();
        // The message is read from the text query parameter of the started activity's data URI and
        // must quote the title.
        String message = shadowOf(detail).getNextStartedActivity().getData().getQueryParameter("text");
        assertEquals("Hello, I saw your request \"Need a laptop\" on Xobo", message);
    }

    @Test
    public void anotherUserReportsTheRequest() throws Exception {
        RequestDetailActivity detail = open(request("asker"));
        shadowOf(detail).clickMenuItem(R.id.menu_report);
        ((android.widget.EditText) detail.reportDialog.findViewById(R.id.report_comment)).setText("Looks like spam");
        // A comment and the second reason button are set before sending.
        detail.reportDialog.findViewById(R.id.radio_report_2).performClick();
        detail.reportDialog.findViewById(R.id.btn_report_send).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2500)); // the report is sent 2.5 s later
        waitFor(() -> detail.getString(R.string.thanks_for_your_report).equals(Backend.latestToast()));
        // Exactly one report entry must be stored under the request's id.
        assertEquals(1, Backend.read("/reports/requests/q1", java.util.Map.class).size());
    }

    @Test
    public void aCommentNotificationOpensTheRequestFromItsId() throws Exception {
        request("asker");
        User me = Backend.read("/users/" + uid, User.class);
        // MainActivity, opened as if from a comment notification carrying only the request's id,
        // must start the detail screen; that started intent is handed to RequestDetailActivity.
        MainActivity feeds = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("user", me)
                .putExtra("intent_type", "new_comment_requests").putExtra("data_id", "q1")).setup().get();
        RequestDetailActivity detail = Robolectric.buildActivity(RequestDetailActivity.class,
                shadowOf(feeds).getNextStartedActivity()).setup().get();
        // The title must come from q1 as stored by request(), loaded through its id.
        waitFor(() -> "Need a laptop".contentEquals(((android.widget.TextView) detail.findViewById(R.id.request_detail_title)).getText()));
    }

    @Test
    public void theAttachedDocumentIsDownloadedAndOffered() throws Exception {
        java.io.File cv = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "cv.pdf");
        java.nio.file.Files.write(cv.toPath(), "%PDF-1.4 my cv".getBytes());
        com.google.firebase.storage.StorageReference stored = com.google.firebase.storage.FirebaseStorage.getInstance()
                .getReference("/requests/documents/public/q1/cv.pdf");
        // The file is uploaded to Storage under the request's public documents path.
        stored.putFile(android.net.Uri.fromFile(cv));
        java.util.concurrent.atomic.AtomicReference<String> url = new java.util.concurrent.atomic.AtomicReference<>();
        // The download URL arrives in a listener, so it is kept in an AtomicReference and polled
        // until set.
        stored.getDownloadUrl().addOnSuccessListener(uri -> url.set(uri.toString()));
        waitFor(() -> url.get() != null);
        Request request = request("asker");
        // Only the object passed in the intent carries the document URL and name; the database
        // copy was written before they were set.
        request.setDocumentUrl(url.get());
        request.setDocumentName("cv.pdf");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Storage permissions and mounted external storage are set before the screen opens.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        RequestDetailActivity detail = open(request);
        detail.findViewById(R.id.linearLayout_cv).performClick();
        // Clicking the document starts the download, so the test waits until an activity has been
        // started.
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The chooser must wrap a PDF view intent whose URI uses the app's own content provider
        // authority.
        assertEquals("meldarix.solutions.xobo.provider", view.getData().getAuthority());
    }

    /**
     * Turns Backend.read's InterruptedException into an unchecked exception, so the waitFor
     * conditions above can call it.
     */
    private static Long read(String path) {
        try {
            return Backend.read(path, Long.class);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
