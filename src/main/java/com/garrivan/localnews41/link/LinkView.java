/*
 * Hosts web content inside an LSNActivity and turns certain link taps into native screens.
 * setActivity binds the activity, saves its title, enables scripting, storage and geolocation, and
 * installs a web client and a chrome client; without it no client is installed and mActivity stays
 * null. The web client sends video, slideshow and photo-share URLs to other activities and passes
 * the rest to its parent class. It also shows a progress dialog while a page loads. When a page
 * finishes, it updates the title bar, records one analytics view per new URL, and clears history
 * once if setWantsClearHistory was called.
 */
package com.garrivan.localnews41.link;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.telvarix.apex.diagnostics.Log;
import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.Activities;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LSNWebViewClient;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.R;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;

public class LinkView extends WebView
{
	/* Constants */
	
	private final String TAG = "LSN-LinkView";
	
	/* Member Variables */
	
	protected LSNActivity mActivity;

	/**
	 * Activity title captured in setActivity; it is shown instead of the page title while the view
	 * has no back history.
	 */
	private String mOriginalTitle;
	/**
	 * URL of the last finished page, so a repeated finish of the same URL is not tracked twice;
	 * null until the first page finishes.
	 */
	private String mLastPageLoaded;
	/**
	 * One-shot flag: setWantsClearHistory sets it, and the next onPageFinished consumes and resets
	 * it.
	 */
	private boolean mWantsClearHistory;

	/* Constructors */
	
	public LinkView(Context inContext, AttributeSet inAttrs)
    {
		// Used when the view is inflated from a layout; no activity is bound here, so the owner
		// must call setActivity afterwards, as LinkViewActivity does after findViewById.
		super(inContext, inAttrs);
    }

	public LinkView(LSNActivity inActivity)
    {
		super(inActivity);
		// Binds the activity and configures the view at once, so callers of this constructor get a
		// ready view.
		setActivity(inActivity);
    }
	
	/* Public instance methods */
	
	public void setActivity(LSNActivity inActivity)
    {		
		mActivity = inActivity;

		mActivity.setCurrentWebView(this);
		
		mOriginalTitle = inActivity.getTitle().toString();
		
        /* WebView settings */
        
		WebSettings settings = getSettings();
		
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginsEnabled(true);
        settings.setAppCacheEnabled(true);

        /* HTML5 local database */
        
        String dbPath = mActivity.getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
        // HTML5 database files go in the app's private "databases" directory, taken from the
        // application context.
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath(dbPath);
        
        /* HTML5 geolocation */
        
        String geoPath = mActivity.getApplicationContext().getDir("geolocation", Context.MODE_PRIVATE).getPath();
        settings.setGeolocationEnabled(true);
        settings.setGeolocationDatabasePath(geoPath);
        
        /* HTML5 web storage */
        
        settings.setDomStorageEnabled(true);
        
        /* Set client and chrome clients */
        
        setWebViewClient(new LinkViewWebClient(mActivity));
        
        setWebChromeClient(new WebChromeClient() {

        	@Override
        	public void onExceededDatabaseQuota(String url, 
												String databaseIdentifier, 
												long currentQuota,
												long estimatedSize,
												long totalUsedQuota,
												WebStorage.QuotaUpdater quotaUpdater)
        	{
        		Log.debug(TAG, "Exceeded database quota: currentQuota = %d, estimatedSize = %d, totalUsedQuota = %d", currentQuota, estimatedSize, totalUsedQuota);
        		// Grants twice the size the page estimated it needs; for example, an estimate of
        		// 5,000,000 bytes yields a new quota of 10,000,000.
        		quotaUpdater.updateQuota(2 * estimatedSize);
        	}

        	// Shows a dialog for each request; every outcome calls the callback with retain set to
        	// false, so the answer is not remembered and the page must ask again next time.
        	@Override
        	public void onGeolocationPermissionsShowPrompt(
        			final String origin, 
        			final GeolocationPermissions.Callback callback)
        	{
        		/* Ask the user before sharing the device location with the page */
        		
        		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        		builder.setMessage(origin + " would like to use your current location.");
        		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which)
        			{
        				callback.invoke(origin, true, false);
        			}
        		});
        		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which)
        			{
        				callback.invoke(origin, false, false);
        			}
        		});
        		// Dismissing the dialog with back counts as a refusal, so the page's request
        		// always gets an answer.
        		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        			public void onCancel(DialogInterface dialog)
        			{
        				callback.invoke(origin, false, false);
        			}
        		});
        		builder.show();
        	}
        	
        });
	}
	
	public void setWantsClearHistory()
	{
		mWantsClearHistory = true;
	}
	
	/* Private instance methods */
	
	private void trackOmniture()
	{
		// Uses the impression title as the page name before sending the tracking call.
		mActivity.getAnalytics().setPageName(mActivity.getImpressionTitle());
		mActivity.getAnalytics().track();
	}
	
	/* Inner classes */
	
	private class LinkViewWebClient extends LSNWebViewClient
	{
		/* Member Variables */
		private ProgressDialog mDialog;

		/* Constructors */
		
		public LinkViewWebClient(LSNActivity inActivity)
		{
			super(inActivity);			
		}
		
		/* Public instance methods */
		
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, final String url)
	    {
	    	// Returning true tells the WebView not to load the URL itself; every native branch
	    	// keeps that value.
	    	boolean result = true;
	    	// Checks run in order and the first match wins: a URL such as
	    	// .../slideshow.jsp?f=clip.mp4 ends in .mp4, so it opens the movie screen, not the
	    	// slideshow.
	    	if ((url.endsWith(".3gp")) || 
	    		(url.endsWith(".mp4")) || 
	    		(url.endsWith(".m3u8"))) {
	    		Log.debug("LSN-WebViewClient", "Launching Movie Activity with URL %s", url);	    		    		
	    		Intent intent = Activities.createMovieViewActivityWithFeed(mActivity, url, mActivity.getSiteDomain());
	    		mActivity.startActivity(intent);
	    	}
	    	
	    	else if (url.contains("slideshow.jsp")) {
	    		Log.debug("LSN-WebViewClient", "Launching Slideshow Activity with URL %s", url);
	    		/* Read the feed off the UI thread, then start the slideshow on it */
	    		new AsyncTask<Void, Void, Document>() {
	    			@Override
	    			protected Document doInBackground(Void... unused)
	    			{
			    		return LocalWireless.getInstance().readFeed(mActivity.getSiteDomain(), url, null);
	    			}

	    			@Override
	    			protected void onPostExecute(Document doc)
	    			{
			    		// A null document drops the tap silently: no slideshow opens and no error
			    		// is shown.
			    		if (doc != null) {
				    		// Passes the child elements of /lsn/site to the slideshow, along with
				    		// the original URL as the "feed" extra.
				    		List<Node> nodes = doc.selectNodes("/lsn/site/*");
				    		Intent intent = Activities.createSlideshowActivityWithNodes(mActivity, nodes, mActivity.getSiteDomain());
				    		intent.putExtra("feed", url);
				    		mActivity.startActivity(intent);
			    		}
	    			}
	    		}.execute();
	    	}

	    	else if (url.contains("feed=share")) {
	    		Log.debug("LSN-WebViewClient", "Launching Photoshare Activity with URL %s", url);	    		    		
	    		Intent intent = Activities.createPhotoShareActivityWithFeed(mActivity, url, mActivity.getSiteDomain());
	    		mActivity.startActivity(intent);
	    	}
	    	
	    	else {
	    		// Any other URL gets the shared LSNWebViewClient handling, whose return value
	    		// decides whether the WebView loads it.
	    		result = super.shouldOverrideUrlLoading(view, url);
	    	}

	    	return result;
	    }
		
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) 
	    {
	    	Log.debug("LSN-WebViewClient", "onPageStarted: %s", url);
	    
	        // The dialog is created lazily and reused until onPageFinished discards it.
	        if (mDialog == null) {
	            mDialog = new ProgressDialog(view.getContext());
	            mDialog.setMessage(view.getContext().getString(R.string.loading));
	        }

	        // The dialog is shown only while the view is on screen, so loads in a hidden view
	        // raise no dialog.
	        if (view.isShown()) {
	        	mDialog.show();
	        }
	    }
	    
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			Log.debug("LSN-WebViewClient", "onPageFinished: %s", url);
			
			/* Set the title bar */
			
	        String title = view.getTitle();
	        // The title bar and page name change only when the page has a non-empty title.
	        if (StringUtils.isValidString(title)) {
	        	// With back history the page title is shown; on the first page the activity keeps
	        	// its own title, and the page title becomes the impression title only if none was
	        	// set.
	        	if (view.canGoBack()) {
	        		mActivity.setTitle(title);
	        	}
	        	else {
	        		mActivity.setTitle(mOriginalTitle);
	        		if (StringUtils.isValidString(mActivity.getImpressionTitle()) == false) {
	        			mActivity.setImpressionTitle(title);
	        		}
	        	}
	        
	        	mActivity.getAnalytics().setPageName(mActivity.getImpressionTitle());
	        }	        			
	        
            // Dismiss and drop the dialog so the next onPageStarted builds a fresh one.
            if(mDialog != null) 
            {
            	if (mDialog.isShowing()) {
            		mDialog.dismiss();
            	}
            	
            	mDialog = null;
            }
            
            // Loading A, then A again, then B tracks two views, not three.
            if (mLastPageLoaded == null || !mLastPageLoaded.equals(url)) {
            	mLastPageLoaded = url;
            	trackOmniture();
            }
            
            // Clearing after the load leaves the page that just finished as the only history
            // entry.
            if (mWantsClearHistory) {
            	clearHistory();
            	mWantsClearHistory = false;
            }
        }			
	} 	
}
