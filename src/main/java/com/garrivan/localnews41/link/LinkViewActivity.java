/*
 * Full-screen activity that shows a feed in a LinkView, reading its title bar layout and analytics
 * labels from the launching intent's extras. onCreate applies the analytics data, inflates the
 * layout, binds the view, and then calls update. The Refresh menu item also calls update to load
 * the content again.
 */
package com.garrivan.localnews41.link;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.R;

public class LinkViewActivity extends LSNActivity
{
	/* Member Variables */	

	private LinkView mLinkView;
	
	/* Overrides */
	
    @Override
    protected void onCreate(Bundle inSavedInstanceState)
    {
    	/* Let parent class do whatever it does */
    	
    	super.onCreate(inSavedInstanceState);

    	// Turns off tracking on appearance; the LinkView records a view each time a new page
    	// finishes.
    	setTrackWhenViewAppears(false);

    	/* The titlebar layout id is passed in as a param */
    	
        Bundle extras = getIntent().getExtras();        
    	int titlebar = extras.getInt("titlebar");
    	// getInt returns 0 when the extra is absent, which selects the default leaf title bar.
    	if (titlebar == 0) {
    		titlebar = R.layout.leaf_titlebar;
    	}

    	/* Set the Analytics hierarchy and tab if they were passed in */
    	
    	String hierarchy = extras.getString("hierarchy");
    	if (StringUtils.isValidString(hierarchy)) {
    		getAnalytics().setHierarchy(hierarchy);
    	}
    	
    	String tab = extras.getString("tabName");
    	if (StringUtils.isValidString(tab)) {
    		getAnalytics().setTabName(tab);
    	}
    	
        /* Initialization */
    	
    	setContentView(R.layout.link_view, titlebar);
        mLinkView = (LinkView) findViewById(R.id.linkview);
        mLinkView.setActivity(this);
        
        update();
    }

    private void update()
	{
    	String feed = getFeedParam();
		LocalWireless lw = LocalWireless.getInstance();

		String domain = getSiteDomain();
		// A link feed is read into the view and its URL is reported to analytics; any other feed
		// string is rendered itself as latin-1 HTML against the site's base URL.
		if (LocalWireless.isLink(feed)) {
			lw.readLink(domain, feed, mLinkView);
			String pageURL = lw.getURLStringForAnalytics(domain, feed);
			getAnalytics().setPageURL(pageURL);
		}			
		else {
			mLinkView.loadDataWithBaseURL(
					lw.getBaseURL(domain), 
					feed, "text/html", "latin-1", null);								
		}    	
	}    
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean retVal = super.onPrepareOptionsMenu(menu);		

		// Adds Refresh with id Menu.FIRST + 1, the id matched in onOptionsItemSelected.
		menu.add(0, Menu.FIRST + 1, 2, R.string.refresh)
			.setIcon(R.drawable.ic_menu_refresh);

		return retVal;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem inMenuItem)
	{
		boolean result = true;
		switch (inMenuItem.getItemId()) {
		case Menu.FIRST + 1:
			update();
			break;

		default:
			// Other items fall through to the parent's handling, and its result is returned.
			result = super.onOptionsItemSelected(inMenuItem);
		}

		return result;
	}
}
