/*
 * Wraps an AdMarvel view as an AdBanner and serializes ad requests across all instances, so only
 * one banner asks AdMarvel for an ad at a time. load goes through requestAd, which runs the
 * request at once when nothing is loading and queues it otherwise. The listener's receive and
 * failure callbacks both lead to requestNextAd, which runs the next queued request or clears the
 * loading marker. A received ad marks its banner loaded and shows it; showing makes the zone
 * visible and sends an analytics hit.
 */
package com.garrivan.localnews41.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.Utils;
import com.google.common.collect.Lists;
import com.telvarix.apex.diagnostics.Assert;
import com.telvarix.apex.diagnostics.Log;
import com.garrivan.localnews41.analytics.Analytics;

import java.util.Map;
import java.util.Queue;

/**
 * Implements AdMarvel as a plain and simple Ad Network.
 */
class AdBanner_AdMarvel extends AdMarvelView implements AdBanner {

    /**
     * Only the receive and failure callbacks feed the request queue; the others just log.
     */
    private class AdMarvelViewListenerImpl implements AdMarvelViewListener {

        @Override
        public void onClickAd(AdMarvelView inAdMarvelView, String inUrl) {
            Log.info(TAG, "AdMarvel: Ad was clicked: %s", inUrl);
        }

        @Override
        public void onClose() {
            Log.info(TAG, "AdMarvel: Ad was closed!");
        }

        @Override
        public void onExpand() {
            Log.info(TAG, "AdMarvel: Ad was expanded!");
        }

        @Override
        public void onFailedToReceiveAd(AdMarvelView inAdMarvelView, int inErrorCode, Utils.ErrorReason inErrorReason) {
            Log.error(TAG, "AdMarvel: Failed to receive ad: errorCode = %d, errorReason = %s", inErrorCode, inErrorReason);
            adFailedToLoad();
        }

        @Override
        public void onReceiveAd(AdMarvelView inAdMarvelView) {
            Log.info(TAG, "AdMarvel: Ad was received!");
            adFinishedLoading(inAdMarvelView);
        }

        @Override
        public void onRequestAd(AdMarvelView inAdMarvelView) {
            Log.info(TAG, "AdMarvel: Ad was requested!");
        }
    }

    private static final String TAG = "AdBanner_AdMarvel";
    /**
     * Created when the class is initialized, so it posts to that thread's Looper; showing and
     * dequeuing both run through it.
     */
    private static final Handler sHandler = new Handler();
    /**
     * Non-null while a request is in flight, and also between a completion and the posted dequeue
     * that follows it. requestAd queues whenever this field is set.
     */
    private static AdBanner_AdMarvel sCurrentlyLoadingBanner;
    /**
     * First-in, first-out queue of pending requests. Each entry sets sCurrentlyLoadingBanner to
     * its own banner before calling requestNewAd.
     */
    private static final Queue<Runnable> sRequestQueue = Lists.newLinkedList();

    private boolean mAdLoaded;
    private Ad mAd;
    private Analytics mAnalytics;
    private LinearLayout mBannerZone;
    private final AdMarvelViewListener mListener;

    /**
     * Sizes the view to full width and the ad's height, which Ad fixes at 50 for ADMARVEL. It then
     * applies display defaults and registers the listener. Any exception thrown here is caught by
     * AdBannerFactory.
     */
    public AdBanner_AdMarvel(Context inContext, Ad inAd, Analytics inAnalytics, LinearLayout inBannerZone) throws Exception {
        super(inContext);
        
        //
        // Initialize
        mAd = inAd;
        mAnalytics = inAnalytics;
        mBannerZone = inBannerZone;
        mListener = new AdMarvelViewListenerImpl();

        //
        // Initialize Layout
        int height = mAd.getHeight();
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);
        this.setLayoutParams(parms);

        //
        // Set Defaults
        setBackgroundColor(Color.parseColor("#726D6D"));
        setTextBackgroundColor(Color.parseColor("#726D6D"));
        setTextFontColor(Color.parseColor("#00FF00"));
        setTextBorderColor(Color.parseColor("#000000"));
        setEnableClickRedirect(true);
        setDisableAnimation(false);
        setEnableInAppBrowser(true);
        setDisableAutoScaling(true);

        //
        // Set Listener
        setListener(mListener);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setBannerZone(LinearLayout inBannerZone) {
        mBannerZone = inBannerZone;
        // A banner that loaded before it had a zone is shown now. Each zone set after loading also
        // sends another analytics hit.
        if (mAdLoaded) {
            show();
        }
    }

    @Override
    public void refreshAd(Ad inAd, Analytics inAnalytics) {
        mAd = inAd;
        mAnalytics = inAnalytics;
        load();
    }

    @Override
    public void load() {
        // Cleared so that a zone set while the new request is pending does not show the banner
        // early.
        mAdLoaded = false;
        requestAd(this);
    }

    @Override
    public void show() {
        // Without a zone, neither visibility nor analytics change; setBannerZone shows the banner
        // later.
        if (mBannerZone != null) {
            mBannerZone.setVisibility(View.VISIBLE);
            track();
        }
    }

    /**
     * Drops pending requests but leaves sCurrentlyLoadingBanner set, so a request already in
     * flight still triggers requestNextAd when it completes.
     */
    static void clearQueue() {
        sRequestQueue.clear();
    }
    
    private String getPartnerID() {
        return Advertisements.getPartnerID();
    }

    private String getSiteID() {
        return Advertisements.getSiteID();
    }

    private Map<String, String> getTargetParams() {
        return mAd.getProperties();
    }

    private void track() {
        mAnalytics.setPageURL(mAd.getContent());
        mAnalytics.setTabName("ad");
        mAnalytics.track();
    }

    /**
     * Example: banners A and B call load in turn. A's request runs now and B's is queued. When A's
     * ad arrives or fails, the posted dequeue runs B's request, and after B completes the empty
     * queue clears the marker.
     */
    private static void requestAd(final AdBanner_AdMarvel inBanner) {
        Log.info(TAG, "New ad requested!");

        //
        // Create New Request
        Runnable request = new Runnable() {
            @Override
            public void run() {
                Log.info(TAG, "Requesting ad from AdMarvel!");
                sCurrentlyLoadingBanner = inBanner;
                inBanner.requestNewAd(inBanner.getTargetParams(), inBanner.getPartnerID(), inBanner.getSiteID());
            }
        };
        
        //
        // Queueing
        if (sCurrentlyLoadingBanner == null) {
            Log.info(TAG, "No requests are pending: Process ad request now!");
            request.run();
        }
        else {
            Log.info(TAG, "Requests are currenlty pending: Adding request to queue!");
            sRequestQueue.add(request);
        }
    }

    private static void adFinishedLoading(AdMarvelView inBanner) {
        Assert.condition(inBanner instanceof AdBanner_AdMarvel, "Parameter:inBanner must be of Type:AdBanner_AdMarvel!");
        AdBanner_AdMarvel adBanner = (AdBanner_AdMarvel)inBanner;
        showCurrentAd(adBanner);
        requestNextAd();
    }

    private static void adFailedToLoad() {
        requestNextAd();
    }

    private static void showCurrentAd(final AdBanner_AdMarvel inBanner) {
        // Posted so that the loaded flag and the visibility change happen on the handler's thread.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                inBanner.mAdLoaded = true;
                inBanner.show();
            }
        });
    }

    private static void requestNextAd() {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Runnable next = sRequestQueue.poll();
                if (next == null) {
                    Log.info(TAG, "Queue Empty: Completed all requests!");
                    sCurrentlyLoadingBanner = null;
                }
                else {
                    Log.info(TAG, "Requests are pending: Processing next request!");
                    next.run();
                }
            }
        });
    }
}
