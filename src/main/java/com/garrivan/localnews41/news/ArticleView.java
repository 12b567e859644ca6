/*
 * Shows a sequence of articles inside a LinkView, with optional next/previous navigation by
 * toolbar buttons or a horizontal swipe. setup gathers each article with a valid description from
 * the category's sections, picks the starting index by id, and decides whether navigation is
 * allowed. showCurrentArticle then renders the article at mCurrentArticleIndex and refreshes the
 * title, share button, toolbar, analytics and ads. Swipes go through the GestureDetector: onDown
 * records the start point, onScroll schedules a delayed pan on a shared timer, and the timer task
 * posts the move back through a Handler so that showNextArticle or showPrevArticle runs on the
 * view's thread.
 */
package com.garrivan.localnews41.news;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.telvarix.apex.diagnostics.Assert;
import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.Category;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.R;
import com.garrivan.localnews41.Section;
import com.garrivan.localnews41.link.LinkView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.Node;

public class ArticleView extends LinkView implements GestureDetector.OnGestureListener {

	private final ArrayList<Category>		mArticles = new ArrayList<Category>();
	private int								mCurrentArticleIndex = 0;
	private Category 						mCategory;
	/**
	 * True only when the caller asked for navigation, every collected article is a NewsCategory,
	 * and there are at least two articles. It gates both the buttons and swipe handling.
	 */
	private boolean 						mHasNextPrev;
	
    /**
     * Static, so one timer thread serves every ArticleView. Its tasks run off the UI thread, which
     * is why they post through mPanHandler.
     */
    private static final Timer 				sPanTimer = new Timer();
    private TimerTask 						mPanTimerTask;
    /**
     * Created with the view, so it is bound to the thread that constructed it and runs posted work
     * there.
     */
    private final Handler 					mPanHandler = new Handler();
    private float 							mPanStartX;
    private float 							mPanEndX;
    
    private final GestureDetector 			mGestureScanner = new GestureDetector( this );
    
    
	public ArticleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me) 
	{
		Log.d( "ArticleView", "onTouchEvent()" );
		// Touches reach the detector only when navigation is enabled. If the detector consumes the
		// event, as with a scroll past the threshold, the superclass never sees it; otherwise
		// normal LinkView handling continues.
		if ( mHasNextPrev && mGestureScanner.onTouchEvent( me ) )
		{
			return true;
		}
		return super.onTouchEvent( me );
	}
	
	/**
     * {@inheritDoc}
     */
    public boolean onDown(MotionEvent e) 
    {
		Log.d( "ArticleView", "-DOWN-" );
		mPanStartX = e.getRawX();
		
		// Only records the start position; returning false reports the down as unhandled by this
		// listener.
		return false;
	}

	/**
     * {@inheritDoc}
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
    {
     	Log.d( "ArticleView", "-FLING-" );		
		return false;
	}

	/**
     * {@inheritDoc}
     */
    public void onLongPress(MotionEvent e) 
    {
     	Log.d( "ArticleView", "-LONG PRESS-" );
	}

	/**
     * {@inheritDoc}
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
    {
     	Log.d( "ArticleView", "-SCROLL-" );
     	mPanEndX = e2.getRawX();
     	
     	boolean pan = false;
     	
     	// A scroll counts as a pan once the finger has moved more than 200 pixels horizontally
     	// from the down point. For example, a down at x=600 and a scroll to x=350 differ by 250,
     	// which triggers a move to the next article.
     	if ( Math.abs( mPanStartX - mPanEndX ) > 200.0f )
     	{
     		// Cancel any pending pans.
            if ( mPanTimerTask != null )
            {
                // Each qualifying scroll event cancels the earlier task and schedules a new one,
                // so the article changes only once, 500 ms after the last such event.
                mPanTimerTask.cancel();	
            }
             
	        mPanTimerTask = new TimerTask()
	        {
	            /**
	             * {@inheritDoc}
	             */
	            public void run() 
	            {
	                Runnable r = new Runnable() 
	                {
	                	public void run() 
                		{
	                		// The direction is read when the task runs, from the latest end point:
	                		// a leftward drag shows the next article and a rightward drag the
	                		// previous one.
	                		if ( mPanEndX < mPanStartX )
	                		{
	                			showNextArticle();
	                		}
	                		else
	                		{
	                			showPrevArticle();
	                		}
	                	}
	                };
	                
	                mPanHandler.post( r );
	            }       
	        };
	        
	        sPanTimer.schedule( mPanTimerTask, 500 );
	        
	        pan = true;
     	}
     	else
     	{
     		pan = false;
     	}
     	
     	return pan;
	}

	/**
     * {@inheritDoc}
     */
    public void onShowPress(MotionEvent e) 
    {
     	Log.d( "ArticleView", "-SHOW PRESS-" ); 	
	}

	/**
     * {@inheritDoc}
     */
    public boolean onSingleTapUp(MotionEvent e) 
    {
     	Log.d( "ArticleView", "-SINGLE TAP UP-" );
		return false;
	}
    
	/**
	 * Set-up the ArticleView.
	 */
	public void setup(LSNActivity inActivity, Category inCategory, int inArticleIdParam, boolean inHasNextPrev)
	{
		setActivity( inActivity );
		mCategory = inCategory;
    	// Defaults to the first article when no collected article matches the id.
    	mCurrentArticleIndex = 0;
    	mHasNextPrev = inHasNextPrev;

    	// collect all of the articles that we're handling...
    	final List<Section> sections = inCategory.getSections();
    	final int secCount = sections.size();
    	for ( int i = 0; i < secCount; i++ )
    	{
    		final Section section = sections.get(i);
    		final List<Category> categories = section.getCategories();
    		final int catCount = categories.size();
    		for ( int j = 0; j < catCount; j++ )
    		{
    			final Category c = categories.get(j);
    			// Articles without a valid description are skipped entirely, so they never appear
    			// in navigation and cannot be selected by id.
    			if ( StringUtils.isValidString( c.getDesc() ) )
    			{
	    			mArticles.add( c );
	    			
	    			if ( inArticleIdParam == c.getId() )
	    			{
	    				mCurrentArticleIndex = mArticles.size() - 1;
	    			}
    			
	    			if ( mHasNextPrev )
	    			{
	    				// Once any article is not a NewsCategory, navigation stays off for the
	    				// whole set.
	    				mHasNextPrev = ( c instanceof NewsCategory );
	    			}
    			}
    		}
    	}
    	
    	Assert.condition( mArticles.size() > 0, "mArticles must not be empty!" );
    	// A single article leaves nothing to move to, so navigation is disabled.
    	mHasNextPrev = mHasNextPrev && ( mArticles.size() > 1 );
    	
    	// Update the prev button
    	ImageButton prevBtn = (ImageButton)mActivity.findViewById( R.id.prev );
    	prevBtn.setVisibility( mHasNextPrev ? View.VISIBLE : View.INVISIBLE );
    	prevBtn.setOnClickListener( new View.OnClickListener() 
		{
      		public void onClick(View v) {
      			showPrevArticle();
      		}
      	});
    	
    	// Update the next button
    	ImageButton nextBtn = (ImageButton)mActivity.findViewById( R.id.next );
    	nextBtn.setVisibility( mHasNextPrev ? View.VISIBLE : View.INVISIBLE );
    	nextBtn.setOnClickListener( new View.OnClickListener() 
		{
      		public void onClick(View v) {
      			showNextArticle();
      		}
      	});
    	
    	showCurrentArticle( false );
	}
	
	/**
	 * Update the ArticleView's view based on mCurrentArticleIndex.
	 * 
	 * @param inTrack Whether or not to track.
	 */
	public void showCurrentArticle(boolean inTrack)
	{
        if ( mArticles.size() == 0 )
    	{
    		return;
    	}
        
    	final Category article = mArticles.get( mCurrentArticleIndex );
    	
    	mActivity.setTitle( article.getTitle() );
    	// Clear the webview history when switching between articles
    	setWantsClearHistory();
    	
    	// Set-up the share button if available
    	Node share = article.getShare(); 
    	ImageButton shareBtn = (ImageButton)mActivity.findViewById(R.id.send);
    	shareBtn.setVisibility( ( share != null ) ? View.VISIBLE : View.INVISIBLE );
    	// The listener captures this article, so each call rebinds the share button to the one now
    	// shown.
    	shareBtn.setOnClickListener( new View.OnClickListener() 
		{
      		public void onClick(View v) {
      			ArticleShareController.shareAction( mActivity, article );
      		}
      	});
    	
    	// show toolbar if next/prev buttons or the share button are available
    	View toolbar = mActivity.findViewById(R.id.toolbar);
    	// The toolbar is removed from the layout (GONE) only when it would hold neither navigation
    	// nor share.
    	toolbar.setVisibility( ( !mHasNextPrev && share == null ) ? View.GONE : View.VISIBLE );
    	
    	Node element = article.getNode().selectSingleNode("desc");
	    if (element != null)
	    {
	    	final LocalWireless lw = LocalWireless.getInstance();
		   	final String feedStr = element.getStringValue();
		   	final String siteDomain = mCategory.getSiteDomain();
	    	if ( LocalWireless.isLink( feedStr ) )
	    	{
	    		final String storyURL = lw.getURLStringForAnalytics( siteDomain, feedStr );
	    		mActivity.getAnalytics().setPageURL( storyURL );
	    		
	    		String[] mapVals = feedStr.split("&");
		        for(String val : mapVals)
		        {
		            if ( val.startsWith("nid=") )
		            {
			        	// After the first token ("nid"), switching the delimiter to newline
			        	// returns the rest including the leading '=', which substring(1) drops.
			        	// For example, "nid=4821" yields the value "4821".
			        	StringTokenizer dataToken = new StringTokenizer(val);
		            	String param = dataToken.nextToken("=");
		            	String value = dataToken.nextToken("\n").substring(1);
		            	
		            	if ( StringUtils.isValidString(param) && StringUtils.isValidString(value) )
		            	{
		            		mActivity.getAnalytics().setStoryID( value );
		            	}
		            }
		        }
	    		
		    	// Link descriptions are fetched through LocalWireless with this view as the
		    	// target. Anything else is rendered directly as HTML against the site's base URL.
		    	LocalWireless.getInstance().readLink(siteDomain, feedStr, this);
	    	}
	    	else	// Assume manually entered text 
	    	{
	    		this.loadDataWithBaseURL( lw.getBaseURL( siteDomain ), feedStr, "text/html", "utf-8", null );
	    	}
	    }
	    
	    // Only callers passing true report an impression; in this code that is the refresh menu
	    // item.
	    if ( inTrack )
    	{
    		mActivity.viewDidAppear();
    	}
	     
	    // setup ad banners
	    mActivity.setupAdBanners( article.getNode() );
	}
	
	/**
	 * Wraps around: with three articles, next from index 2 goes to 0, and previous from 0 goes to
	 * 2.
	 */
	private void showNextArticle()
	{
		mCurrentArticleIndex++;
    	if ( mCurrentArticleIndex >= mArticles.size() )
    	{
    		mCurrentArticleIndex = 0;
    	}
    	showCurrentArticle( false );
	}
	
	private void showPrevArticle()
	{
		mCurrentArticleIndex--;
    	if ( mCurrentArticleIndex < 0 )
    	{
    		mCurrentArticleIndex = mArticles.size() - 1;
    	}
    	showCurrentArticle( false );
	}
}
