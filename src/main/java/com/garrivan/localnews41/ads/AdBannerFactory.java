/*
 * Creates the AdBanner matching an ad's type and, when a banner zone is given, adds the banner's
 * view to it. ADMARVEL ads get an AdMarvel view, and every other type gets an HTML WebView.
 */
package com.garrivan.localnews41.ads;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telvarix.apex.diagnostics.Log;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.analytics.Analytics;

public class AdBannerFactory {

    private static final String TAG = "AdBannerFactory";

    /**
     * Nothing is attached here; the caller places the view later, as AdCategory does through
     * setBannerZone.
     */
    public static AdBanner createAdBanner(LSNActivity inActivity, Ad inAd, Analytics inAnalytics) {
        return createAdBanner(inActivity, inAd, inAnalytics, null);
    }

    public static AdBanner createAdBanner(LSNActivity inActivity, Ad inAd, Analytics inAnalytics, LinearLayout inBannerZone) {

        AdBanner banner = null;
        Log.info(TAG, "Creating new AdBanner of type %s", inAd.getType());
        switch (inAd.getType()) {
            case ADMARVEL: {
                ViewGroup view = null;
                // The AdMarvel constructor may throw. The exception is logged and the method
                // returns null, so callers must handle a null banner.
                try {
                    AdBanner_AdMarvel adMarvel = new AdBanner_AdMarvel(inActivity, inAd, inAnalytics, inBannerZone);
                    view = adMarvel;
                    banner = adMarvel;
                }
                catch (Exception e) {
                    Log.error(TAG, "Could not create AdMarvel ad banner because %s", e.getMessage());
                }
                if (inBannerZone != null && view != null) {
                    inBannerZone.addView(view);
                }
            }
            break;

            default: {
                AdBanner_HTML html = new AdBanner_HTML(inActivity, inAd, inAnalytics, inBannerZone);
                banner = html;
                // The HTML banner is returned even without a zone; only the attach is skipped, and
                // an error is logged.
                if (inBannerZone != null) {
                    inBannerZone.addView(html);
                }
                else {
                    Log.error(TAG, "Could not create HTML ad banner!");
                }
            }
            break;

        }

        return banner;
    }
}
