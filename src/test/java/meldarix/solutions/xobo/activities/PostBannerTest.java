package meldarix.solutions.xobo.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import meldarix.solutions.xobo.Backend;
import meldarix.solutions.xobo.R;

/** Posting a banner: without its image the form stops with its message. */
@RunWith(RobolectricTestRunner.class)
public class PostBannerTest {

    @Test
    public void aBannerNeedsItsImage() throws Exception {
        Backend.reset();
        NewBannerActivity activity = Robolectric.buildActivity(NewBannerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.EditText) activity.findViewById(R.id.activity_new_banner_title)).setText("Jazz night at the club");
        activity.findViewById(R.id.post_banner_button_post_banner).performClick();
        assertEquals(activity.getString(R.string.new_banner_image_empty), Backend.latestToast());
    }
}
