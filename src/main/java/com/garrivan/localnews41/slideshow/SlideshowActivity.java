/*
 * Opens a slideshow from a list of dom4j nodes passed in as a param. It takes the title and feed
 * from the intent extras, sets the layout, and hands the nodes and feed to the SlideshowView.
 * onPause stops autoplay.
 */
package com.garrivan.localnews41.slideshow;

import android.os.Bundle;

import com.telvarix.apex.diagnostics.Assert;
import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.R;

import java.util.List;

import org.dom4j.Node;

public class SlideshowActivity extends LSNActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Tracking is left to SlideshowView, which tracks each slide as it is shown, starting with
        // the first slide during setup.
        setTrackWhenViewAppears(false);
        
        List<Node> nodes = getNodesParam();
        Assert.condition(null != nodes, "expected a nodes param!");

        /**
         * Title and feed come from the extras, if any.
         */
        String title = getString(R.string.slideshow);
		String feed = "";
		
        Bundle extras = getIntent().getExtras();
        if (null != extras){
        	// When extras exist, both defaults are replaced by the extras' values, even if a key
        	// is absent from them.
        	title = extras.getString("title");
			feed = extras.getString("feed");
        }

		if (StringUtils.isValidString(feed)) {
			getAnalytics().setPageURL(feed);
		}
		
		// The layout must be set before findViewById below, because the SlideshowView and the
		// buttons it wires up exist only after inflation.
		setContentView(R.layout.slideshow_view, R.layout.leaf_titlebar);
		
        /**
         * Combine the title of the slideshow.
         */
        setImpressionTitle(String.format("Slide - %s", title));
		SlideshowView slideshowView = (SlideshowView)findViewById(R.id.slideshow);
        slideshowView.setup(this, nodes, feed);
	}
	
    /**
     * Stop the slideshow when Activity is paused (hidden).
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	SlideshowView slideshowView = (SlideshowView)findViewById(R.id.slideshow);
    	// stopPlaying changes nothing unless autoplay is running.
    	slideshowView.stopPlaying();
    }
}
