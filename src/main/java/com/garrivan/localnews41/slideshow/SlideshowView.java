/*
 * Shows one image and caption at a time from lists filled in setup, with previous and next
 * buttons, a play toggle that advances slides on a three-second timer, a caption visibility
 * toggle, and horizontal swipe detection. All navigation goes through showNextSlide and
 * showPrevSlide, which wrap mCurrentSlideIndex and call showCurrentSlide to update the title,
 * analytics, image and caption. Timer tasks run on timer threads and post their work to mHandler,
 * which was created with the view, so slide changes run on the view's thread. setup must run
 * before any navigation, and onDetachedFromWindow cancels both timers.
 */
package com.garrivan.localnews41.slideshow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvarix.android.ui.AsyncImageLoader;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.R;
import com.garrivan.localnews41.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.dom4j.Node;

public class SlideshowView extends LinearLayout implements GestureDetector.OnGestureListener {
	public SlideshowView(Context context){
		super(context);
	}
	
	// Called by the inflator when it is used in layout file
	public SlideshowView(Context context, AttributeSet attrs){
		super(context, attrs);
		// Only this constructor creates the gesture detector.
		commonInit(context);
	}
	
	private void commonInit(Context c) {
        // The view itself receives the gesture callbacks.
        mGestureScanner = new GestureDetector(this);
	}
	
	// Rewire the event to the custom gesture detector
	public boolean onTouchEvent(MotionEvent me) {
	    Log.d("SlideshowView", "onTouchEvent()");
		// Every touch goes to the gesture detector, and its result is returned as this view's
		// handled flag.
		return mGestureScanner.onTouchEvent(me);
	}

    /**
     * OnGestureListener events.
     */
	public boolean onDown(MotionEvent e) {
	    Log.d("SlideshowView", "-DOWN-");
	    
		// Records the screen X where the press began; the delayed scroll task compares it with the
		// last scroll position.
		mPanStartX = e.getRawX();
		
		// Returning true for the down event lets the view keep receiving the rest of the gesture.
		return true;
	}
	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    Log.d("SlideshowView", "-FLING-");
	    
		return true;
	}
	
	public void onLongPress(MotionEvent e) {
	    Log.d("SlideshowView", "-LONG PRESS-");
	}
	
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	    Log.d("SlideshowView", "-SCROLL-");
	    
		// Each scroll event moves the end point and restarts a 500 ms task, so one slide change
		// happens 500 ms after the last scroll event. For example, a start of 300 and an end of
		// 120 shows the next slide, while an end of 300 or more shows the previous one.
		mPanEndX = e2.getRawX();
		
		if (mPanTimerTask != null) {
		    mPanTimerTask.cancel();
		}
		
	    mPanTimerTask = new TimerTask() {
            @Override
            public void run() {
                Runnable r = new Runnable() {
                    public void run() {
                		if ( mPanEndX < mPanStartX ) {
                			showNextSlide();
                		} else {
                			showPrevSlide();
                		}
                	}
                };
                // The view is changed through mHandler, not on the timer thread.
                mHandler.post(r);
            }
	    };
        
	    mPanTimer.schedule(mPanTimerTask, 500);
        
		return true;
	}

	public void onShowPress(MotionEvent e) {
	    Log.d("SlideshowView", "-SHOW PRESS-");
	}
	
	public boolean onSingleTapUp(MotionEvent e) {
	    Log.d("SlideshowView", "-SINGLE TAP UP-");
	    
		return true;
	}
	
    public void setup(LSNActivity activity,
        List<Node> nodes, String inFeed) {

    	mActivity = activity;
    	
    	LocalWireless lw = LocalWireless.getInstance();
    	String pageURL = lw.getURLStringForAnalytics(mActivity.getSiteDomain(), inFeed);
    	
		// The slide-level analytics object is built from the activity's analytics and marked as a
		// photo gallery. Its page name is the impression title, and its page URL is built from the
		// site domain and the feed.
		mAnalytics = new Analytics(activity.getAnalytics());
		mAnalytics.setContentType("Photogallery");
		mAnalytics.setPageName(activity.getImpressionTitle());
		mAnalytics.setPageURL(pageURL);
    	
    	mCaptionText = (TextView)mActivity.findViewById(R.id.caption);
    	mImageView = (ImageView)mActivity.findViewById(R.id.image);
    	
        // Each node adds one image URL and one caption at the same index, so index i in both lists
        // describes one slide.
        for (Node aNode : nodes) {
        	mImageURLs.add(LocalWireless.getInstance().getURLStringForIcon(mActivity.getSiteDomain(), aNode.valueOf("image")));
        	mCaptions.add(aNode.valueOf("caption"));
        }

        ImageButton imgbtn = (ImageButton)mActivity.findViewById(R.id.prev);
        imgbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		showPrevSlide();
            }
        });

        imgbtn = (ImageButton)mActivity.findViewById(R.id.next);
        imgbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		showNextSlide();
            }
        });

        mPlayButton = (ImageButton)mActivity.findViewById(R.id.play);
        // Play is enabled only when there are at least two images.
        mPlayButton.setEnabled(mImageURLs.size() > 1);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		toggleSlideshow();
            }
        });

        final ToggleButton toggle = (ToggleButton)mActivity.findViewById(R.id.caption_toggle);
        // The caption starts visible, matching the checked toggle.
        toggle.setChecked(true);
        toggle.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		mCaptionText.setVisibility(toggle.isChecked() ? VISIBLE : INVISIBLE);
        	}
        });
        
        mCurrentSlideIndex = 0;
        // The first slide is shown and tracked right away.
        showCurrentSlide(true);
	}
    
    private void showCurrentSlide(boolean track) {
    	// With no images, nothing is shown. Navigation calls then change only the index.
    	if (mImageURLs.size() == 0) {
    		return;
    	}
    	
    	/**
    	 * Set page on the slide title.
    	 */
        String title = String.format(getResources().getString(R.string.slideshow_title_format), mCurrentSlideIndex + 1, mImageURLs.size());
    	// The impression title saved before setTitle is set back afterwards, so the slide number
    	// in the window title never replaces it.
    	String savedTitle = mActivity.getImpressionTitle();
    	mActivity.setTitle(title);
        mActivity.setImpressionTitle(savedTitle);
        // The slideshow name is reported only on the first slide and cleared on the others; the
        // image rank is one-based.
        mAnalytics.setSlideshowName(mCurrentSlideIndex == 0 ? mAnalytics.getPageName() : "");
        mAnalytics.setImageRank(String.format("%d", mCurrentSlideIndex + 1));
        if (track){
            mAnalytics.track();
        }
        String uri = mImageURLs.get(mCurrentSlideIndex);
        // The callback finds the image view by this URL tag. If the slide changes to a different
        // URL before loading ends, the tag no longer matches, and the late image is not applied.
        mImageView.setTag(uri);

        /**
         * Set a callback to handle delayed loading of images.
         */
        AsyncImageLoader loader = AsyncImageLoader.getInstance();
        // Stays false until there is a cache hit or the callback runs. Autoplay advances only when
        // it is true, so playback waits for the current image.
        mImageLoaded = false;
        Drawable cachedImage = loader.loadDrawable(uri, new AsyncImageLoader.ImageCallback(){
        	/**
        	 * Load the image asyncronously so as not to fail on I/O.
        	 * 
        	 * @param imageDrawable
        	 * @param imageUrl
        	 */
        	public void imageLoaded(Drawable imageDrawable, String imageUrl){
        		ImageView imageViewByTag = (ImageView)findViewWithTag(imageUrl);
        		if (imageViewByTag != null){
        			imageViewByTag.setImageDrawable(imageDrawable);
        			imageViewByTag.setTag(null);
        		}
        		
        		mImageLoaded = true;
        	}
        });
        if (cachedImage != null){
        	mImageView.setImageDrawable(cachedImage);
        	mImageLoaded = true;
        }
        else{
        	//	Set default image.
        	mImageView.setImageResource(R.drawable.ic_menu_refresh);
        }
    	
    	mCaptionText.setText(mCaptions.get(mCurrentSlideIndex));
    }
    
    private void showNextSlide() {
    	mCurrentSlideIndex ++;
    	// Wraps from the last slide to the first; with four slides, index 3 becomes 4 and then 0.
    	if (mCurrentSlideIndex == mImageURLs.size()) {
    		mCurrentSlideIndex = 0;
    	}
    	showCurrentSlide(true);
    }
    
    private void showPrevSlide() {
    	mCurrentSlideIndex --;
    	// Wraps from the first slide to the last, so index 0 becomes the last index.
    	if (mCurrentSlideIndex < 0) {
    		mCurrentSlideIndex = mImageURLs.size() - 1;
    	}
    	showCurrentSlide(true);
    }
    
    /**
     * Turn off playback, as the Activity is hiding.
     */
    public void stopPlaying(){
        if (mPlaying) {
        	toggleSlideshow();
        }
    }
    
    /**
     * Release the timers, as the view goes with its Activity.
     */
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	// Cancelled timers cannot schedule new tasks, so the view cannot run these timers again
    	// after it is detached.
    	mPanTimer.cancel();
    	mSlideTimer.cancel();
    }
    
    private void toggleSlideshow() {
    	mPlaying = !mPlaying;
    	// The button shows the pause image while playing and the play image while stopped.
    	mPlayButton.setImageDrawable(getResources().getDrawable(mPlaying ? R.drawable.pause : R.drawable.play));
    	
        // Any earlier task is cancelled, so at most one autoplay task runs.
        if (mSlideTimerTask != null) {
        	mSlideTimerTask.cancel();
        }
        
        if (mPlaying) {
        	mSlideTimerTask = new TimerTask() {
        		@Override
        		public void run() {
        			Runnable r = new Runnable() {
        				public void run() {
        					if ( mImageLoaded ) {
        						showNextSlide();
        					}
        				}
        			};
        			mHandler.post(r);
        		}
        	};
            // The first run has no delay, so pressing play advances at once if the current image
            // is loaded. After that, it runs every 3000 ms.
            mSlideTimer.scheduleAtFixedRate(mSlideTimerTask, 0, 3000);
        } else {
        	mSlideTimerTask = null;
        }
    }
    
    private final Handler mHandler = new Handler();
    
    private LSNActivity mActivity;
    
    private Analytics mAnalytics;
    
    private GestureDetector mGestureScanner;
    
    /**
     * Screen X positions of the press start and of the latest scroll event.
     */
    private float mPanStartX;
    private float mPanEndX;
    private TimerTask mPanTimerTask;
    private final Timer mPanTimer = new Timer();
    
    private final ArrayList<String> mCaptions = new ArrayList<String>();

    private int mCurrentSlideIndex;
    
    private final ArrayList<String> mImageURLs = new ArrayList<String>();
    
    private TextView mCaptionText;
    private ImageView mImageView;

    private ImageButton mPlayButton;
    private boolean mPlaying;
    private TimerTask mSlideTimerTask;
    private final Timer mSlideTimer = new Timer();
    /**
     * Set by showCurrentSlide and the image callback, and read by the autoplay task on the
     * handler's thread.
     */
    private boolean mImageLoaded;
}
