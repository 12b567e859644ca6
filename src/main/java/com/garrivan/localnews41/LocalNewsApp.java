/*
 * Sets up process-wide services when the application starts, enabling cookies, turning debugging
 * off and constructing the shared instances, then releases those instances on terminate.
 */
package com.garrivan.localnews41;

import android.app.Application;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.telvarix.android.gps.LocationLookup;
import com.telvarix.android.ui.AsyncImageLoader;
import com.telvarix.apex.diagnostics.Debug;

public class LocalNewsApp extends Application
{
	public void onCreate() { 
		Log.d("LocalNewsApp", "onCreate()");

		super.onCreate();

		// setup cookie support
		CookieSyncManager.createInstance(this);
		CookieManager.getInstance().setAcceptCookie(true);
		
		// setup debug
		Debug.setDebug(false);
		
		// setup singletons
		new LocalNews(this);
		// LocalNews is built first; its constructor stores itself as the shared instance that the
		// activities read.
		new LocalWireless(this);
		new LocationLookup(this);
		new AsyncImageLoader();
	}

	public void onTerminate() {
		Log.d("LocalNewsApp", "onTerminate()");

		super.onTerminate(); 

		// release static resources
		LocationLookup.release();
		// Releases the shared instances, so their getInstance calls return null afterwards.
		LocalWireless.release();
		LocalNews.release();
		AsyncImageLoader.release();
	}
}
