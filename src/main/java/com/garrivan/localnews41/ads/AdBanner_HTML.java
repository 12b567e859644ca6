/*
 * Shows an ad's HTML in a WebView that serves as an AdBanner. load either fetches the content as a
 * link through LocalWireless or loads it directly as HTML against the site's base URL. When the
 * page finishes, the nested client calls show, which makes the zone visible and marks the ad
 * loaded, so a zone set later is made visible at once. Links tapped in the ad open in the app's
 * link viewer when they contain the site domain; otherwise they go through the base client's
 * handling.
 */
package com.garrivan.localnews41.ads;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.telvarix.apex.diagnostics.Log;
import com.garrivan.localnews41.Activities;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LSNWebViewClient;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.analytics.Analytics;

/**
 * Implements HTML ads through a WebView
 */
class AdBanner_HTML extends WebView implements AdBanner {

    /**
     * Because the class is static, it reaches the activity through the members of LSNWebViewClient
     * rather than through the enclosing banner.
     */
    private static class AdWebViewClient extends LSNWebViewClient {

        private final AdBanner mAdBanner;

        public AdWebViewClient(LSNActivity inActivity, AdBanner inAdBanner) {
            super(inActivity);
            mAdBanner = inAdBanner;
        }

        @Override
        public void onPageFinished(WebView inView, String inUrl) {
            super.onPageFinished(inView, inUrl);
            mAdBanner.show();
        }

        @Override
        public void onReceivedError(WebView inView, int inErrorCode, String inDescription, String inFailingUrl) {
            Log.error(TAG, inDescription + " : URL = " + inFailingUrl);
            super.onReceivedError(inView, inErrorCode, inDescription, inFailingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView inView, String inUrl) {
            //
            // Links within the site domain are opened from within the app,
            // other URLs follow the default handling
            boolean handled = true;
            // A substring test, so any URL containing the domain text anywhere counts as internal.
            boolean isInternalLink = inUrl.contains(mActivity.getSiteDomain());
            if (isInternalLink) {
                Log.debug(TAG, "Launching INTERNAL AD %s", inUrl);
                Intent intent = Activities.createLinkViewActivityWithFeed(mActivity, inUrl, mActivity.getSiteDomain());
                intent.putExtra("hierarchy", mActivity.getAnalytics().getHierarchy());
                intent.putExtra("tabName", "ad");
                // Returning true keeps the WebView from loading the link itself.
                getActivity().startActivity(intent);
            }
            else {
                // When the base client reports true, this returns false and the WebView loads the
                // URL itself; otherwise handleExternalURL decides the result.
                boolean handledInternally = super.shouldOverrideUrlLoading(inView, inUrl);
                handled = !handledInternally ? handleExternalURL(inView, inUrl) : false;
            }
            return handled;
        }
    }

    private static final String TAG = "LSN-WebViewClient";

    private boolean mAdLoaded;

    private final LSNActivity mActivity;

    private Ad mAd;
    private Analytics mAnalytics;
    private LinearLayout mBannerZone;

    public AdBanner_HTML(LSNActivity inActivity, Ad inAd, final Analytics inAnalytics, LinearLayout inBannerZone) {
        super(inActivity);

        mActivity = inActivity;

        mAd = inAd;
        mAnalytics = inAnalytics;
        mBannerZone = inBannerZone;

        //
        // Initialize Layout
        int height = inAd.getHeight();
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);
        this.setLayoutParams(parms);

        //
        // Bind to WebView Client
        setWebViewClient(new AdWebViewClient(inActivity, this));
    }

    @Override
    public View getView() {
        return this;
    }
    
    @Override
    public void setBannerZone(LinearLayout inBannerZone) {
        mBannerZone = inBannerZone;
        if (mAdLoaded) {
            show();
        }
    }

    @Override
    public void refreshAd(Ad inAd, Analytics inAnalytics) {
        mAd = inAd;
        mAnalytics = inAnalytics;
        mAdLoaded = false;
        load();
    }

    @Override
    public void load() {
        LocalWireless lw = LocalWireless.getInstance();
        // Only the link path sets the analytics page URL and tab here, and readLink is given this
        // view.
        if (LocalWireless.isLink(mAd.getContent())) {
            mAnalytics.setPageURL(mAd.getContent());
            mAnalytics.setTabName("ad");
            lw.readLink(mActivity.getSiteDomain(), mAd.getContent(), this);
        }
        else {
            // set the base url and load it locally
            // so we can get links and images referenced too
            String url_base = lw.getBaseURL(mActivity.getSiteDomain());
            // The base URL lets relative links and image paths in the HTML resolve against the
            // site.
            loadDataWithBaseURL(url_base, mAd.getContent(), "text/html", "latin-1", null);
        }
    }

    @Override
    public void show() {
        if (mBannerZone != null) {
            mBannerZone.setVisibility(VISIBLE);
        }
        // Set even when there is no zone, so a later setBannerZone shows the banner.
        mAdLoaded = true;
    }
}
