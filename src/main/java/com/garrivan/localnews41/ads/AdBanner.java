package com.garrivan.localnews41.ads;

import android.view.View;
import android.widget.LinearLayout;

import com.garrivan.localnews41.analytics.Analytics;

/**
 * Defines the interface for an advertisement banner.<br>
 * Implemented for AdMarvel ads as well as HTML based plain ads.
 */
public interface AdBanner {
    /**
     * Returns the view to place in a layout. Both implementations return themselves.
     */
    View getView();
    
    /**
     * Load an ad to be displayed in the banner zone
     */
    void load();

    
    /**
     * Implementations show the banner at once if its ad has already loaded.
     */
    void setBannerZone(LinearLayout inBannerZone);

    /**
     * Refresh the zone with a new ad
     * @param inAd
     * @param inAnalytics
     */
    void refreshAd(Ad inAd, Analytics inAnalytics);

    /**
     * Show the ad banner in the banner zone
     */
    void show();
}
