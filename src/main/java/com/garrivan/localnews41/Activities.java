/*
 * Builds Intents for the app's screens and hands each launched activity a parameter object without
 * serializing it. Each factory wraps its arguments in an ActivityParam and stores it in a static
 * map under an int key. Only that key goes into the Intent extras. The started screen passes its
 * extras bundle to getActivityParam to fetch the object. removeActivityParam deletes the entry
 * later, on a shared Timer, after a five-minute delay. A lookup before that delay cancels the
 * pending deletion. The store and the pending tasks are process-wide static state shared by every
 * caller.
 */
package com.garrivan.localnews41;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.collect.Maps;
import com.garrivan.localnews41.flight.FlightResultsActivity;
import com.garrivan.localnews41.flight.TrackByCityActivity;
import com.garrivan.localnews41.flight.TrackByNumberActivity;
import com.garrivan.localnews41.kickapps.KickappsActivity;
import com.garrivan.localnews41.link.LinkViewActivity;
import com.garrivan.localnews41.news.ArticleShareFBActivity;
import com.garrivan.localnews41.news.ArticleShareTwitterActivity;
import com.garrivan.localnews41.news.ArticleViewActivity;
import com.garrivan.localnews41.news.MovieViewActivity;
import com.garrivan.localnews41.photoshare.PhotoShareActivity;
import com.garrivan.localnews41.settings.SelectCityViewActivity;
import com.garrivan.localnews41.settings.SelectStateViewActivity;
import com.garrivan.localnews41.settings.SettingsActivity;
import com.garrivan.localnews41.settings.StationsViewActivity;
import com.garrivan.localnews41.settings.VisitedStationsViewActivity;
import com.garrivan.localnews41.slideshow.SlideshowActivity;
import com.garrivan.localnews41.weather.FiveDayForecastActivity;
import com.garrivan.localnews41.weather.RadarViewActivity;
import com.garrivan.localnews41.weather.WeatherRadarActivity;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.Node;

public class Activities
{

	////////////////////////////////////////////////////////////////////////////
	// Static Constants
	////////////////////////////////////////////////////////////////////////////

	private static final String PARAM_TAG = "com.garrivan.localnews41.mParamTag";
	/**
	 * Delay in milliseconds, the unit Timer.schedule uses, before a released parameter is dropped;
	 * 300000 ms is five minutes.
	 */
	private static final int    sRemoveDelay = 300000;
	
    ////////////////////////////////////////////////////////////////////////////
    // Member Data
    ////////////////////////////////////////////////////////////////////////////
	
	private static final Map<Integer, ActivityParam> sParamStore = Collections.synchronizedMap(Maps.<Integer, ActivityParam>newHashMap());
	/**
	 * Holds at most one pending removal task per key, so a later lookup or a repeated release can
	 * find that task and cancel it.
	 */
	private static final Map<Integer, TimerTask> sRemoveTaskMap = Maps.newHashMap();
	/**
	 * One Timer thread runs every scheduled removal for all keys.
	 */
	private static final Timer sRemoveTimer = new Timer();

    ////////////////////////////////////////////////////////////////////////////
    // Member Functions
    ////////////////////////////////////////////////////////////////////////////

	public static Intent createSettingsActivityWithSiteDomain(Activity inParentActivity,
	                                                          String inSiteDomain)
	{
	    // Each factory builds an explicit Intent from the parent activity to the target screen
	    // class. It then attaches an ActivityParam through the private putActivityParam, which
	    // both fills the store and writes the key extra. The caller must still start the returned
	    // intent itself.
	    Intent intent = new Intent(inParentActivity, SettingsActivity.class);
        putActivityParam(intent, ActivityParam.createWithSiteDomain(inSiteDomain));
        return (intent);
	}
	
	public static Intent createStationsViewActivityWithStations(Activity inParentActivity,
	                                                            List<Map<String, Object>> inStations,
	                                                            String inSiteDomain)
	{
	    // The station list is held by reference inside the stored parameter rather than copied
	    // into the extras bundle.
	    Intent intent = new Intent(inParentActivity, StationsViewActivity.class);
        putActivityParam(intent, ActivityParam.createWithStations(inStations, inSiteDomain));
        return (intent);
	}
	
	public static Intent createSelectCityViewActivityWithFeed(Activity inParentActivity,
	                                                            String inFeed,
	                                                            String inSiteDomain)
	{
	    // The feed string and site domain go through createWithFeed, the same parameter shape that
	    // the movie, photo share and link screens below use.
	    Intent intent = new Intent(inParentActivity, SelectCityViewActivity.class);
        putActivityParam(intent, ActivityParam.createWithFeed(inFeed, inSiteDomain));
        return (intent);
	}
	
	public static Intent createSelectStateViewActivity(Activity inParentActivity,
	        String inSiteDomain)
	{
	    // Only the site domain is passed here, as for the settings and visited stations screens.
	    Intent intent = new Intent(inParentActivity, SelectStateViewActivity.class);
	    putActivityParam(intent, ActivityParam.createWithSiteDomain(inSiteDomain));
	    return (intent);
	}
	
	public static Intent createVisitedStationsViewActivity(Activity inParentActivity,
	        String inSiteDomain)
	{
	    Intent intent = new Intent(inParentActivity, VisitedStationsViewActivity.class);
	    putActivityParam(intent, ActivityParam.createWithSiteDomain(inSiteDomain));
	    return (intent);
	}
	
	public static Intent createMovieViewActivityWithFeed(Activity inParentActivity,
	                                                     String inURL,
	                                                     String inSiteDomain)
	{
	    // The movie URL is stored through createWithFeed, so the receiving screen gets it as the
	    // parameter's feed.
	    Intent intent = new Intent(inParentActivity, MovieViewActivity.class);
        putActivityParam(intent, ActivityParam.createWithFeed(inURL, inSiteDomain));
        return (intent);
	}
	
	public static Intent createSlideshowActivityWithNodes(Activity inParentActivity,
	                                                      List<Node> inNodes,
	                                                      String inSiteDomain)
	{
	    // The list of dom4j nodes is kept in the store as it is, with no conversion to a
	    // bundle-friendly form.
	    Intent intent = new Intent(inParentActivity, SlideshowActivity.class);
        putActivityParam(intent, ActivityParam.createWithNodes(inNodes, inSiteDomain));
        return (intent);
	}
	
	public static Intent createPhotoShareActivityWithCategory(Activity inParentActivity,
	                                                          Category inCategory,
	                                                          String inSiteDomain)
	{
	    // Photo share is opened either from a category or, in the next factory, from a feed URL.
	    // Both target the same activity class, each with a different parameter shape.
	    Intent intent = new Intent(inParentActivity, PhotoShareActivity.class);
        putActivityParam(intent, ActivityParam.createWithCategory(inCategory, inSiteDomain));
        return (intent);
	}
	
	public static Intent createPhotoShareActivityWithFeed(Activity inParentActivity,
	                                                      String inURL,
	                                                      String inSiteDomain)
	{
	    Intent intent = new Intent(inParentActivity, PhotoShareActivity.class);
	    putActivityParam(intent, ActivityParam.createWithFeed(inURL, inSiteDomain));
	    return (intent);
	}

	public static Intent createLinkViewActivityWithFeed(Activity inParentActivity,
	                                                    String inURL,
	                                                    String inSiteDomain)
	{
	    Intent intent = new Intent(inParentActivity, LinkViewActivity.class);
	    putActivityParam(intent, ActivityParam.createWithFeed(inURL, inSiteDomain));
	    return (intent);
	}
	
	public static Intent createArticleShareFBActivityWithCategory(Activity inParentActivity,
	                                                            Category inArticle,
	                                                            String inSiteDomain)
	{
	    // The article is passed as a Category and stored with createWithCategory. The Twitter
	    // share, forecast, kickapps, category list, article and flight screens use the same shape.
	    Intent intent = new Intent(inParentActivity, ArticleShareFBActivity.class);
        putActivityParam(intent, ActivityParam.createWithCategory(inArticle, inSiteDomain));
        return (intent);
	}
	
	public static Intent createArticleShareTwitterActivityWithCategory(Activity inParentActivity,
	        Category inArticle,
	        String inSiteDomain)
	{
	    Intent intent = new Intent(inParentActivity, ArticleShareTwitterActivity.class);
	    putActivityParam(intent, ActivityParam.createWithCategory(inArticle, inSiteDomain));
	    return (intent);
	}
	
	public static Intent createFiveDayForecastActivityWithCategory(Activity inParentActivity,
	        Category inCategory,
	        String inSiteDomain)
	{
	    Intent intent = new Intent(inParentActivity, FiveDayForecastActivity.class);
	    putActivityParam(intent, ActivityParam.createWithCategory(inCategory, inSiteDomain));
	    return (intent);
	}
	
	public static Intent createKickappsActivityWithCategory(Activity inParentActivity,
	        Category inCategory,
	        String inSiteDomain)
	{
	    Intent intent = new Intent(inParentActivity, KickappsActivity.class);
	    putActivityParam(intent, ActivityParam.createWithCategory(inCategory, inSiteDomain));        
	    return (intent);
	}
	
	public static Intent createCategoryListActivityWithCategory(Activity inParentActivity,
	        Category inCategory,
	        String inSiteDomain)
	{
	    Intent intent = new Intent(inParentActivity, CategoryListActivity.class);
        putActivityParam(intent, ActivityParam.createWithCategory(inCategory, inSiteDomain));        
        return (intent);
	}
	
	public static Intent createRadarViewActivityWithNode(Activity inParentActivity,
	                                                           Node inNode, 
	                                                           String inSiteDomain)
	{
		// Radar screens receive a single dom4j node through createWithNode rather than a list of
		// nodes.
		Intent intent = new Intent(inParentActivity, RadarViewActivity.class);
        putActivityParam(intent, ActivityParam.createWithNode(inNode, inSiteDomain));        
        return (intent);
	}
	
	public static Intent createWeatherRadarActivityWithNode(Activity inParentActivity,
	        Node inNode, 
	        String inSiteDomain)
	{
		Intent intent = new Intent(inParentActivity, WeatherRadarActivity.class);
		putActivityParam(intent, ActivityParam.createWithNode(inNode, inSiteDomain));        
		return (intent);
	}
	
	public static Intent createArticleViewActivityWithCategory(Activity inParentActivity,
	                                                           Category inCategory, 
	                                                           String inSiteDomain)
	{
	    Intent intent = new Intent(inParentActivity, ArticleViewActivity.class);
        putActivityParam(intent, ActivityParam.createWithCategory(inCategory, inSiteDomain));        
        return (intent);
	}

	public static Intent createTrackByCityActivityWithCategory(Activity inParentActivity,
	                                                           Category inCategory, 
	                                                           String inSiteDomain)
	{
	    // The three flight screens (track by city, track by number, results) share this
	    // category-based parameter shape.
	    Intent intent = new Intent(inParentActivity, TrackByCityActivity.class);
        putActivityParam(intent, ActivityParam.createWithCategory(inCategory, inSiteDomain));        
        return (intent);
	}
	
	public static Intent createTrackByNumberActivityWithCategory(Activity inParentActivity,
	                                                             Category inCategory, 
	                                                             String inSiteDomain)
	{
	    Intent intent = new Intent(inParentActivity, TrackByNumberActivity.class);
        putActivityParam(intent, ActivityParam.createWithCategory(inCategory, inSiteDomain));        
        return (intent);
	}
	
	public static Intent createFlightResultsActivityWithCategory(Activity inParentActivity,
	                                                             Category inCategory, 
	                                                             String inSiteDomain)
	{
	    Intent intent = new Intent(inParentActivity, FlightResultsActivity.class);
        putActivityParam(intent, ActivityParam.createWithCategory(inCategory, inSiteDomain));        
        return (intent);
	}
		
	/**
	 * Looks up the stored parameter using the key in a launched activity's extras. It returns null
	 * for a null bundle. Otherwise the key comes from getActivityParamKey, so a bundle without the
	 * tag looks up key 0 and finds nothing unless an entry exists under 0.
	 */
	public static ActivityParam getActivityParam(Bundle inBundle)
    {
        ActivityParam param = null;
        Integer key = getActivityParamKey(inBundle);
        
        if (key != null)
        {
            // Cancelling any pending removal first keeps an entry alive when it is fetched again
            // after removeActivityParam within the five-minute delay.
            removeAndCancelRemovalTask(key);
            param = sParamStore.get(key);
        }
        
        return (param);
    }
	
    public static Integer getActivityParamKey(Bundle inBundle)
    {
        Integer key = null;
        
        if (inBundle != null)
        {
            // Bundle.getInt returns 0 when the tag is absent, so this method returns null only for
            // a null bundle.
            key = inBundle.getInt(PARAM_TAG);
        }
        
        return (key);
    }
    
    /**
     * Releases a parameter lazily: the entry stays retrievable for sRemoveDelay after this call. A
     * null key does nothing.
     */
    public static void removeActivityParam(final Integer inKey)
    {
        if (inKey != null)
        {
            // Cancels any earlier pending removal for this key first. Calling this twice therefore
            // restarts the five-minute countdown instead of queuing two tasks.
            removeAndCancelRemovalTask(inKey);
            TimerTask removeTask = new TimerTask()  {
                
                @Override
                public void run()
                {
                    // Runs on the Timer thread, not the caller's, which is why sParamStore is a
                    // synchronized map.
                    sParamStore.remove(inKey);
                }
            };
            // Recording the task lets getActivityParam or a repeated release cancel it before it
            // fires.
            sRemoveTaskMap.put(inKey, removeTask);
            sRemoveTimer.schedule(removeTask, sRemoveDelay);
        }
    }
    
    /**
     * Writes a key under the same tag so that a later getActivityParam on outBundle finds the same
     * stored entry. A null paramKey throws NullPointerException when it is unboxed.
     */
    public static void putActivityParam(Bundle outBundle, Integer paramKey)
    {
        outBundle.putInt(PARAM_TAG, paramKey);
    }
    
    private static void removeAndCancelRemovalTask(int key)
    {
        // The int key is boxed to match the map's Integer keys. Cancelling a task that has already
        // run has no further effect.
        TimerTask removeTask = sRemoveTaskMap.remove(key);
        if (removeTask != null)
        {
            removeTask.cancel();
        }
    }

    private static void putActivityParam(Intent inIntent, ActivityParam inActivityParam)
    {
        // The intent's hashCode links the extra to the store. The same int is written into the
        // intent and used as the sParamStore key, and getActivityParam later reads it back from
        // the delivered extras.
        int key = inIntent.hashCode();
        inIntent.putExtra(PARAM_TAG, key);
        sParamStore.put(key, inActivityParam);
    }

}
