/*
 * Checks the splash screen's first state right after setup: the logo has a drawable, the progress
 * bar shows, and the retry button is INVISIBLE rather than GONE. A layout that removes the button
 * entirely would fail this check.
 */
package meldarix.solutions.xobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import meldarix.solutions.xobo.activities.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void startsWithLogoProgressAndHiddenRetryButton() {
        // setup takes the activity through create, start and resume, so its views exist before
        // they are looked up.
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView logo = activity.findViewById(R.id.img_logo);
        ProgressBar progress = activity.findViewById(R.id.progressbar_splash);
        Button retry = activity.findViewById(R.id.btn_retry);
        assertNotNull(logo.getDrawable());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, retry.getVisibility());
    }
}
