/*
 * Shows a legal terms page inside this fragment's WebView, or, with no network, only a long toast
 * saying so. onCreateView inflates the layout, finds the WebView, clears its cache and keeps it in
 * myWebView. The framework then calls onViewCreated with the inflated view, and that method
 * depends on myWebView already being set. onDestroyView empties the viewCache map when one exists.
 */
package meldarix.solutions.xobo.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.NetworkUtils;
import meldarix.solutions.xobo.utils.ToastType;

public final class TermOfUseFragment extends Fragment {

	public View rootView;

	private WebView myWebView;
	private HashMap viewCache;

	@Override
	public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		String urlWebsite = "https://legal-pages.example/terms_of_use.html";

		// The network check runs before any load, so with no connection the WebView stays blank
		// and the user sees only the toast.
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {

			HelperTools helperTools = new HelperTools(this.getActivity());
			String noInternet = getString(R.string.no_internet);
			helperTools.toastStatus(noInternet, Toast.LENGTH_LONG, ToastType.NO_INTERNET);

		} else {
			// A plain WebViewClient keeps links clicked on the page loading inside this WebView
			// instead of handing them to another app.
			myWebView.setWebViewClient(new WebViewClient());
			myWebView.loadUrl(urlWebsite);
		}

	}

	public void clearViewCache() {
		// The null check means nothing happens when no map has been created.
		if (viewCache != null) {
			viewCache.clear();

		}
	}

	@Nullable
	@Override
	public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		this.rootView = inflater.inflate(R.layout.fragment_term_of_use, container, false);

		View termsView = this.rootView.findViewById(R.id.webview_terms_of_use);
		myWebView = (WebView) termsView;
		// Passing true also deletes the on-disk cache files, so the page is fetched again rather
		// than served from earlier visits.
		myWebView.clearCache(true);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		clearViewCache();
	}

}
