/*
 * Rebuilds an activity's top and bottom ad banner zones from an ad feed named by a configuration
 * node. setupBanners runs the steps in a fixed order: hideBanners hides and empties both zones and
 * clears the ad and banner lists, readAds fetches the feed and turns each ad element into an Ad,
 * createBanners builds a banner for each usable ad whose zone exists, and revealBanners loads
 * those banners. The two lists are the state these steps share, each step filling what the next
 * one reads.
 */
package com.garrivan.localnews41.ads;

import android.view.View;
import android.widget.LinearLayout;

import com.google.common.collect.Lists;
import com.telvarix.apex.diagnostics.Log;
import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalNews;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.R;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;

public class AdController {
    private static final String TAG = "Ad-Controller";
    private final List<Ad> mAds = Lists.newArrayList();
    private final List<AdBanner> mBanners = Lists.newArrayList();
    private final LSNActivity mActivity;

    public AdController(LSNActivity inActivity) {
        mActivity = inActivity;
    }

    public void setupBanners(Node inNode) {
        Log.info(TAG, "Setting up ad banners!");

        // The AdMarvel queue is cleared before the suppression check, so it is emptied even when
        // banners are suppressed; in that case the zones and lists stay as the previous setup left
        // them.
        AdBanner_AdMarvel.clearQueue();

        LocalNews ln = LocalNews.getInstance();
        if (ln.getSuppressAdBanners()) {
            return;
        }

        // Clearing both lists here means readAds and createBanners rebuild from scratch instead of
        // stopping at their non-empty checks.
        hideBanners();
        readAds(inNode);
        createBanners();
        revealBanners();
    }

    private LinearLayout getTopBannerZone() {
        return (LinearLayout) mActivity.findViewById(R.id.top_ad);
    }

    private LinearLayout getBottomBannerZone() {
        return (LinearLayout) mActivity.findViewById(R.id.bottom_ad);
    }

    private void hideBanners() {
        final LinearLayout topZone = getTopBannerZone();
        final LinearLayout bottomZone = getBottomBannerZone();

        if (topZone != null) {
            Log.info(TAG, "Hiding top ad banner zone!");
            topZone.setVisibility(View.GONE);
            topZone.removeAllViews();
        }

        if (bottomZone != null) {
            Log.info(TAG, "Hiding bottom ad banner zone!");
            bottomZone.setVisibility(View.GONE);
            bottomZone.removeAllViews();
        }

        Log.info(TAG, "Clearing ads and banners!");
        mAds.clear();
        mBanners.clear();
    }

    @SuppressWarnings({"unchecked"})
    private void readAds(Node inNode) {
        if (!mAds.isEmpty()) { return; }

        Log.info(TAG, "Reading ads!");

        // Without a valid adfeed attribute nothing is read, mAds stays empty and no banners are
        // created.
        final String feed = inNode.valueOf("@adfeed");
        if (!StringUtils.isValidString(feed)) { return; }

        // When the node names no site, the activity's own site domain is used to fetch the feed.
        String siteDomain = inNode.valueOf("@site");
        if (!StringUtils.isValidString(siteDomain)) {
            siteDomain = mActivity.getSiteDomain();
        }

        LocalNews.getInstance();
        final LocalWireless lw = LocalWireless.getInstance();
        final Document doc = lw.readAdFeed(siteDomain, feed, null);

        // A null document leaves mAds empty; otherwise each /lsn/ad element becomes one Ad, in
        // document order.
        if (doc != null) {
            final List<Node> nodes = doc.selectNodes("/lsn/ad");
            for (Node node : nodes) {
                final Ad ad = new Ad(node);
                mAds.add(ad);
            }
        }
    }

    private void createBanners() {
        if (!mBanners.isEmpty()) { return; }

        Log.info(TAG, "Creating ad banners!");

        final LinearLayout topZone = getTopBannerZone();
        final LinearLayout bottomZone = getBottomBannerZone();

        // With neither zone in the current layout there is nowhere to place a banner.
        if (topZone == null && bottomZone == null) { return; }

        for (Ad ad : mAds) {
            // Ads with no content, or with an UNKNOWN or UNSPECIFIED position, get no banner;
            // neither does an ad whose zone is missing from the layout.
            if (!StringUtils.isValidString(ad.getContent())) { continue; }
            if (ad.getPosition() == Ad.Position.UNKNOWN) { continue; }
            if (ad.getPosition() == Ad.Position.UNSPECIFIED) { continue; }

            LinearLayout bannerZone = null;

            if (ad.getPosition() == Ad.Position.TOP && topZone != null) {
                bannerZone = topZone;
                // Each TOP ad overwrites the sponsor name, so with two TOP ads the analytics keep
                // the second one's title.
                mActivity.getAnalytics().setSponsorNameTop(ad.getTitle());
            } else if (ad.getPosition() == Ad.Position.BOTTOM && bottomZone != null) {
                bannerZone = bottomZone;
                mActivity.getAnalytics().setSponsorNameBottom(ad.getTitle());
            }

            if (bannerZone != null) {
                final AdBanner adBanner =
                    AdBannerFactory.createAdBanner(
                        mActivity,
                        ad,
                        mActivity.getAnalytics(),
                        bannerZone);

                mBanners.add(adBanner);
            }
        }
    }

    private void revealBanners() {
        Log.info(TAG, "Revealing ad banners!");
        for (AdBanner banner : mBanners) {
            // Banners load in the order their ads appeared in the feed.
            banner.load();
        }
    }
}
