/*
 * A list category that shows one ad row. The constructor reads the adfeed attribute, fetches that
 * feed through LocalWireless and builds an Ad from its /lsn/ad node; mAd stays null when any step
 * yields nothing. Every bound row receives the same banner, which is created and loaded on the
 * first bind and then moved between row views.
 */
package com.garrivan.localnews41.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telvarix.apex.diagnostics.Assert;
import com.telvarix.apex.diagnostics.Log;
import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.Category;
import com.garrivan.localnews41.ItemWrapper;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalNewsActivity;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.R;

import org.dom4j.Document;
import org.dom4j.Node;

public class AdCategory extends Category {

    private class AdWrapper extends ItemWrapper {

        AdWrapper(View inItem, String inClassName) {
            super(inItem, inClassName);
        }

        /**
         * Clears the row's ad_view container, fetches the shared banner, adds its view and hands
         * the container to the banner as its zone, so an ad that has already loaded shows at once.
         */
        @Override
        public void populate() {
            //
            // Retrieve AdView from Layout
            LinearLayout bannerZone = (LinearLayout)getItem().findViewById(R.id.ad_view);

            //
            // Clear current ad view
            bannerZone.removeAllViews();

            //
            // Retrieve AdBanner (which creates it on 1st call)
            AdBanner banner = getAdBanner();

            //
            // Remove banner from current parent, if any
            ViewGroup parent = (ViewGroup)banner.getView().getParent();
            // An Android view can have only one parent, so the banner is detached from a
            // previously bound row before it is added here.
            if (parent != null) {
                parent.removeView(banner.getView());
            }

            //
            // Show banner
            bannerZone.addView(banner.getView());

            //
            // Use Banner Zone
            banner.setBannerZone(bannerZone);
        }
    }

    private static final String TAG = "AdCategory";

    private AdBanner mBanner;
    private Ad mAd;

    public AdCategory(Node inNode, int inSuperContentType, String inSiteDomain) {
        super(inNode, inSuperContentType, inSiteDomain);

        LocalWireless lw = LocalWireless.getInstance();
        String feed = inNode.valueOf("@adfeed");
        if (StringUtils.isValidString(feed)) {
            mFeed = feed;
            Document doc = lw.readAdFeed(getSiteDomain(), mFeed, null);
            if (doc != null) {
                Node node = doc.selectSingleNode("/lsn/ad");
                if (node != null) {
                    mAd = new Ad(node);
                }
            }
        }
    }

    /**
     * False when no feed or ad node was found, or when the ad's content fails
     * StringUtils.isValidString.
     */
    public boolean hasContent() {
        return (mAd != null) ? StringUtils.isValidString(mAd.getContent()) : false;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.ad_item;
    }

    @Override
    public ItemWrapper newViewWrapperForRow(View inRow, ListView inListView) {
        return new AdWrapper(inRow, getClass().getName());
    }
    
    /**
     * The first call creates the banner with no zone, using the current activity, which must be an
     * LSNActivity. Later calls return the same banner, so its ad is loaded only once per category.
     */
    private AdBanner getAdBanner() {
        if (mBanner == null) {
            LocalNewsActivity lna = LocalNewsActivity.getInstance();
            Assert.condition(lna.getCurrentActivity() instanceof LSNActivity, "lna.getCurrentActivity must be of Type:LSNActivity!");
            LSNActivity activity = (LSNActivity)lna.getCurrentActivity();

            Log.info(TAG, "Creating ad banner!");
            mBanner = AdBannerFactory.createAdBanner(activity, mAd, activity.getAnalytics());
            mBanner.load();
        }

        return mBanner;
    }
}
