/*
 * Base activity that gives each screen its own Analytics instance and sends a hit every time the
 * screen resumes. Intent extras "feed" and "analytics_hierarchy" seed the page URL, hierarchy and
 * tab name in onCreate, and the impression title becomes the page name just before each hit.
 */
package com.garrivan.localnews41.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.telvarix.apex.util.StringUtils;

/***********************************************************************************************************************
 * Encapsulates functionality common to all Analytics Activity classes
 **********************************************************************************************************************/
public class AnalyticsActivity extends Activity 
{

    private Analytics mAnalytics;

    /**
     * A subclass can set this to false before onResume to skip one hit; onResume turns it back on
     * afterwards.
     */
    private boolean mTrackWhenViewAppears = true; // USE THIS TO TURN ON AND OFF TRACKING ANALYTICS WITHOUT HAVING TO CHANGE OBJECT STATES.
    private String mImpressionTitle;

    @Override
    protected void onCreate(final Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);

        // initialize the analytics controller for this activity.
        mAnalytics = new Analytics(this.getApplication());

        // Both extras are optional; a blank value leaves the Analytics default in place.
        final Bundle extras = this.getIntent().getExtras();

        if(extras != null){
            String feed = extras.getString("feed");

            if ( StringUtils.isValidString( feed))
            {
                mAnalytics.setPageURL( feed);
            }

            final String heir = extras.getString("analytics_hierarchy");
            if ( StringUtils.isValidString( heir))
            {
                mAnalytics.setHierarchy(heir);
                // The tab name is derived from the same hierarchy, taking the segment after the
                // "_app" segment.
                mAnalytics.setTypeFromHierarchy(heir);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Tracking happens before the flag is reset, so a false value set earlier suppresses
        // exactly this resume's hit.
        this.viewDidAppear();
        this.setTrackWhenViewAppears(true); // so all that need to use tracking are forced too.
    }

    public String getImpressionTitle() {
        return mImpressionTitle;
    }

    public Analytics getAnalytics() { return mAnalytics; }

    public void setTrackWhenViewAppears( final boolean inTrack) { mTrackWhenViewAppears = inTrack; }
    public void setImpressionTitle( final String inImpressionTitle) { mImpressionTitle = inImpressionTitle; }
    public void setImpressionTitle( final int inImpressionTitle) { mImpressionTitle = this.getResources().getString(inImpressionTitle); }

    public void viewDidAppear() {
        if ( mTrackWhenViewAppears)
        {
            // A null impression title is stored as "" by setPageName, so the hit is still sent
            // with an empty page name.
            this.getAnalytics().setPageName( mImpressionTitle);
            this.getAnalytics().track();
        }
    }

}
