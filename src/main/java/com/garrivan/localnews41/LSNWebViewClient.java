package com.garrivan.localnews41;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvarix.apex.diagnostics.Log;

/**
 * The WebViewClient of the app's web views: pages stay in the view,
 * URLs a WebView cannot show (tel:, mailto:, sms:, geo:, market:, ...) open outside the app.
 */
public class LSNWebViewClient extends WebViewClient
{
	private static final String TAG = "LSN-WebViewClient";

	/* Schemes a WebView shows itself */
	private static final String[] WEB_SCHEMES = { "http", "https", "about", "data", "javascript", "file" };

	protected LSNActivity mActivity;

	public LSNWebViewClient(LSNActivity inActivity)
	{
		mActivity = inActivity;
	}

	public LSNActivity getActivity()
	{
		return mActivity;
	}

	/**
	 * Opens the URL outside the app.
	 * @return true: the web view does not load it
	 */
	public boolean handleExternalURL(WebView inView, String inUrl)
	{
		Log.debug(TAG, "Opening external URL %s", inUrl);
		try {
			// Any scheme not in WEB_SCHEMES lands here, including tel:, mailto: and market:.
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(inUrl)));
		} catch (ActivityNotFoundException e) {
			Log.error(TAG, "No app opens " + inUrl);
		}
		// True even when no app opened it, so the view never tries to load a scheme it cannot
		// show.
		return true;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView inView, String inUrl)
	{
		// A URL with no scheme, such as a relative one, stays in the view.
		String scheme = Uri.parse(inUrl).getScheme();
		if (scheme == null) {
			return false;
		}
		// Schemes match ignoring case, so "HTTPS:" also stays in the view.
		for (String webScheme : WEB_SCHEMES) {
			if (webScheme.equalsIgnoreCase(scheme)) {
				return false;
			}
		}
		return handleExternalURL(inView, inUrl);
	}
}
