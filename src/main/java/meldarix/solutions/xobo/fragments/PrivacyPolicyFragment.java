/*
 * Shows a remote privacy policy page in a WebView. onCreateView inflates the layout and empties
 * the WebView's cache, and onViewCreated either shows a no-internet toast or loads the page.
 */
package meldarix.solutions.xobo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.NetworkUtils;
import meldarix.solutions.xobo.utils.ToastType;

public final class PrivacyPolicyFragment extends Fragment
{
    /**
     * The inflated layout, set in onCreateView and returned from it.
     */
    public View rootView;
    private WebView webView;
    private HashMap viewCache;

    /**
     * Empties the view cache if it was ever created; called from onDestroyView.
     */
    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View inflate = layoutInflater.inflate(R.layout.fragment_privacy_policy, viewGroup, false);
        this.rootView = inflate;
        final View viewById = inflate.findViewById(R.id.webview_privacy_policy);
        this.webView = (WebView)viewById;
        (((WebView)viewById)).clearCache(true);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        final FragmentActivity activity = this.getActivity();
        // Connectivity is checked once, when the view is created; without a connection no page is
        // loaded and the WebView stays empty.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            final FragmentActivity activity2 = this.getActivity();
            final String string = this.getString(R.string.no_internet);
            new HelperTools(activity2).toastStatus(string, 1, ToastType.NO_INTERNET);
        }
        else {
            final WebView myWebView = this.webView;
            // A plain WebViewClient keeps links opening inside this WebView instead of in a
            // browser app.
            myWebView.setWebViewClient(new WebViewClient());
            this.webView.loadUrl("https://app-site.example/privacy_policy.html");
        }
    }
}
