/*
 * Drives the edit-profile page, page 4 of HomeActivity's pager, and checks what the save button
 * writes to the user's record. The saveBio helper stores a user and opens the page. It enters the
 * bio, saves, and waits until the pager has moved to the profile page, page 3. It then returns the
 * bio as stored in the database. The photo test picks an image too, and checks that the stored
 * link and the profile page's bio, photo and request count reflect the save.
 */
package meldarix.solutions.xobo.fragments;

import static meldarix.solutions.xobo.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import meldarix.solutions.xobo.Backend;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.activities.HomeActivity;
import meldarix.solutions.xobo.models.User;

/** Editing my bio and photo on the edit-profile page; an empty bio stores the default text; my profile page shows the saved ones. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

    /**
     * JUnit runs this before each test method, so every test begins with Backend.reset before it
     * writes /users/me.
     */
    @Before
    public void freshBackend() throws Exception {
        Backend.reset();
    }

    /**
     * JUnit creates a new instance of this class for each test method, so this is false unless a
     * test sets it before calling saveBio.
     */
    private boolean noPhotoLink;

    private String saveBio(String bio) throws Exception {
        User me = new User("me", "gus", "old bio", "+22997000050", "", "", false, 0, 0, true, 0, false);
        FirebaseDatabase.getInstance().getReference("/users/me").setValue(me);
        // The field is removed after the user is stored, so the record has no imageUrl at all, not
        // an empty one.
        if (noPhotoLink) FirebaseDatabase.getInstance().getReference("/users/me/imageUrl").removeValue();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("user", me)).setup().get();
        home.getViewPager().setCurrentItem(4, false);
        // Idling the main looper lets the pager create the fragment's view before requireView is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
        EditProfileFragment edit = (EditProfileFragment) home.getPagerAdapter().getItem(4);
        ((EditText) edit.requireView().findViewById(R.id.profile_user_bio)).setText(bio);
        edit.requireView().findViewById(R.id.saveButton).performClick();
        // Saving moves the pager to the profile page, so reaching page 3 marks the save as done
        // before the bio is read.
        waitFor(() -> home.getViewPager().getCurrentItem() == 3);
        return Backend.read("/users/me/bio", String.class);
    }

    @Test
    public void savedBioIsWrittenAndTheProfilePageShown() throws Exception {
        assertEquals("Bikes and spare parts", saveBio("Bikes and spare parts"));
    }

    @Test
    public void emptyBioStoresTheDefaultText() throws Exception {
        // An empty bio is stored as the text of profile_bio_empty, not as an empty string.
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.profile_bio_empty), saveBio(""));
    }

    @Test
    public void aUserStoredWithoutAPhotoLinkCanStillSaveTheBio() throws Exception {
        noPhotoLink = true;
        assertEquals("Tailor", saveBio("Tailor"));
    }

    @Test
    public void aPickedPhotoAndBioAreSavedAndShownOnMyProfilePage() throws Exception {
        User me = new User("me", "gus", "old bio", "+22997000050", "", "", false, 0, 0, true, 0, false);
        FirebaseDatabase.getInstance().getReference("/users/me").setValue(me);
        meldarix.solutions.xobo.models.Request wanted = new meldarix.solutions.xobo.models.Request();
        wanted.setRequestId("q1");
        wanted.setUserId("me");
        FirebaseDatabase.getInstance().getReference("/requests/q1").setValue(wanted);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("user", me)).setup().get();
        home.getViewPager().setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        EditProfileFragment edit = (EditProfileFragment) home.getPagerAdapter().getItem(4);
        Backend.pickPhoto(home, edit.requireView().findViewById(R.id.profile_edit_user_imageview), 48, 48, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) edit.requireView().findViewById(R.id.profile_user_bio)).setText("new bio");
        edit.requireView().findViewById(R.id.saveButton).performClick();
        waitFor(() -> home.getViewPager().getCurrentItem() == 3);
        waitFor(() -> {
            try {
                // The old record had an empty imageUrl, so a loopback http link shows the picked
                // photo's link has been written.
                return Backend.read("/users/me/imageUrl", String.class).startsWith("http://127.0.0.1");
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        android.view.View page = home.getPagerAdapter().getItem(3).requireView();
        android.widget.ImageView photo = page.findViewById(R.id.profile_user_imageview);
        // The profile page counts as updated only when it shows the new bio and a photo that is
        // not the empty-profile placeholder.
        waitFor(() -> "new bio".contentEquals(((TextView) page.findViewById(R.id.profile_user_bio)).getText())
                && photo.getDrawable() != null && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.user_empty_profile_picture);
        Thread.sleep(500); // one count chain, not two adding into the same counts
        shadowOf(Looper.getMainLooper()).idle();
        // The user has the single request q1, so the count must read 1.
        assertEquals("1", ((TextView) page.findViewById(R.id.profile_requests_count)).getText().toString());
    }
}
