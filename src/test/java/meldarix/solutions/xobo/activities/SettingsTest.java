/*
 * Checks the path a notification setting takes from MainActivity's settings menu, through
 * SettingsActivity and its shared preferences, and back to the user's record in the database. The
 * test opens settings for a result and switches notifications off. It then checks that the two
 * dependent switches are disabled and that the preference was stored. After that it hands
 * SettingsActivity's result back to MainActivity and waits until the user's notify field reads
 * false.
 */
package meldarix.solutions.xobo.activities;

import static meldarix.solutions.xobo.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import meldarix.solutions.xobo.Backend;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.models.User;

/** Notification settings: kept in the app's preferences and, back in the feeds, written to the user. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit runs this before each test method, so the test starts with Backend.reset before it
     * writes to /users/me.
     */
    @Before
    public void freshBackend() throws Exception {
        Backend.reset();
    }

    @Test
    public void turningNotificationsOffDisablesTheOthersAndIsSavedForTheUser() throws Exception {
        User me = new User("me", "fay", "", "+22997000040", "", "", false, 0, 0, true, 0, false);
        // The profile is stored under the same id the activity receives, so the later write of
        // notify lands on an existing record.
        FirebaseDatabase.getInstance().getReference("/users/me").setValue(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("user", me)).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        ShadowActivity.IntentForResult settingsIntent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.intent.getComponent().getClassName());
        // The request code is pinned here, so changing the code MainActivity passes when it starts
        // settings breaks this assertion.
        assertEquals(6439, settingsIntent.requestCode);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent.intent).setup().get();
        ((SwitchCompat) settings.findViewById(R.id.switch_notifications)).setChecked(false);
        assertFalse(settings.findViewById(R.id.switch_new_comments).isEnabled());
        assertFalse(settings.findViewById(R.id.switch_new_followers).isEnabled());
        // The default passed to getBoolean is true, so this passes only if a false value was
        // actually written under "notify".
        assertFalse(settings.getSharedPreferences("meldarix.solutions.xobo.prefs", Context.MODE_PRIVATE).getBoolean("notify", true));
        settings.onBackPressed();
        // Leaving with back must still set RESULT_OK, because MainActivity acts on the result only
        // after settings closes.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

        // Settings itself does not write to the database; MainActivity does, once the result
        // intent reaches it.
        shadowOf(main).receiveResult(settingsIntent.intent, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        waitFor(() -> {
            try {
                // Boolean.FALSE.equals is used instead of unboxing, so a value that has not been
                // written yet (null) counts as not done instead of throwing.
                return Boolean.FALSE.equals(Backend.read("/users/me/notify", Boolean.class));
            } catch (InterruptedException e) {
                // The condition may not throw the checked InterruptedException from Backend.read,
                // so it is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        });
    }
}
