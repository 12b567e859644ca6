/*
 * Navigation controller that fills an LSNActivity with a new LinkView showing a category's feed.
 * The constructor sets the title and the analytics hierarchy and type from the category, installs
 * the view, and calls showContent. showContent loads a link feed or renders inline HTML, then
 * calls viewDidAppear.
 */
package com.garrivan.localnews41.link;

import android.util.Log;

import com.telvarix.android.navigation.NavigationController;
import com.garrivan.localnews41.Category;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalWireless;

public class LinkViewController extends NavigationController
{
	/* Member Variables */

	private final LSNActivity mActivity;
	private final Category mCategory;

	private final LinkView mLinkView;

	/* Constructors */
	
	public LinkViewController(LSNActivity inActivity, Category inCategory)
	{
		mActivity = inActivity;		
		mCategory = inCategory;
		
        mActivity.setTitle(inCategory.getTitle());
        mActivity.getAnalytics().setHierarchy(inCategory.getHierarchy());
        mActivity.getAnalytics().setTypeFromHierarchy(inCategory.getHierarchy());

        mLinkView = new LinkView(mActivity);
        // The LSNActivity constructor already ran setActivity, so this call binds and configures
        // the view a second time.
        mLinkView.setActivity(mActivity);
        
    	mActivity.setContentView(mLinkView);
    	// Switches off automatic tracking; showContent calls viewDidAppear itself once the content
    	// is queued.
    	mActivity.setTrackWhenViewAppears(false);    	

		showContent();
	}
	
	/* Overrides */
	
	@Override
	public void showContent()
	{
		Log.d("LinkViewController", "showContent()");
		
		LocalWireless lw = LocalWireless.getInstance();
		String feed = mCategory.getFeed();
		String domain = mCategory.getSiteDomain();
		if (LocalWireless.isLink(feed)) {
			lw.readLink(domain, feed, mLinkView);
			String pageURL = lw.getURLStringForAnalytics(domain, feed);
			mActivity.getAnalytics().setPageURL(pageURL);
		}			
		else {
			mLinkView.loadDataWithBaseURL(
					lw.getBaseURL(domain), 
					feed, "text/html", "latin-1", null);								
		}    	
		
		mActivity.viewDidAppear();
	}
	
	@Override
	public boolean hasRefresh()
	{
		return true;
	}
}
