/*
 * Covers the web pages screen. Its tab bar lists About, Privacy policy and Terms of use in that
 * order, the About text is visible once queued main-thread work has run, and the privacy WebView
 * has loaded its page. With no active network, the screen shows the no-internet status toast
 * instead. shows walks the view tree looking for a TextView with exactly the given text.
 */
package meldarix.solutions.xobo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import meldarix.solutions.xobo.Backend;
import meldarix.solutions.xobo.R;

/** The About, Privacy and Terms pages. */
@RunWith(RobolectricTestRunner.class)
public class AboutPagesTest {

    @Test
    public void threeTabsAndThePrivacyPageLoadsItsUrl() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        TabLayout tabs = web.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(web.getString(R.string.fragment_about), tabs.getTabAt(0).getText().toString());
        assertEquals(web.getString(R.string.fragment_privacy_policy), tabs.getTabAt(1).getText().toString());
        assertEquals(web.getString(R.string.fragment_terms_of_use), tabs.getTabAt(2).getText().toString());
        // Idling runs work posted to the main looper, so content added after setup is in the tree
        // before the search.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(web.getWindow().getDecorView(), web.getString(R.string.about_text)));
        WebView privacy = web.findViewById(R.id.webview_privacy_policy);
        assertEquals("https://app-site.example/privacy_policy.html", shadowOf(privacy).getLastLoadedUrl());
    }

    @Test
    public void offlineThePagesSayThereIsNoInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is cleared before the activity is built, so the screen's first check already
        // sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(web.getString(R.string.no_internet), Backend.latestToast());
    }

    private static boolean shows(android.view.View view, String text) {
        // The first TextView with the text decides the result; isShown is true only when that view
        // and all its ancestors are visible.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view.isShown();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
