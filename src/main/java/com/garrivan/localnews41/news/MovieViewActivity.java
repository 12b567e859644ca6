/*
 * Plays a video from the feed URL full screen with a MediaController, recording the title and the
 * URL for analytics. The playback position is saved in onPause and restored in onResume. onResume
 * also starts the first playback, since onCreate only sets the video up.
 */
package com.garrivan.localnews41.news;

import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.telvarix.apex.diagnostics.Assert;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.R;

public class MovieViewActivity extends LSNActivity 
{
	private VideoView 		mVideoView;
    private int 			mCurrentPosition;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        final LocalWireless lw = LocalWireless.getInstance();
        
        getWindow().setFormat( PixelFormat.TRANSLUCENT );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                              WindowManager.LayoutParams.FLAG_FULLSCREEN );
        // Window features must be requested before setContentView, which is why this call comes
        // before the layout is set below.
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        String feed = getFeedParam();
        Assert.condition( feed != null, "expected a feed param!" );
        
        final String video = getString( R.string.video );
        String title;
        final Bundle extras = getIntent().getExtras();
        if ( extras != null )
        {
        	// When extras exist, the title comes only from the "title" extra; the generic video
        	// label is used only when there are no extras.
        	title = extras.getString( "title" );
        }
        else
        {
        	title = video;
        }
        
        setContentView( R.layout.movie_view );
    	setImpressionTitle( String.format( "%s - %s", video, title ) );
    	
    	final String storyURL = lw.getURLStringForAnalytics( feed );
    	getAnalytics().setPageURL( storyURL );
		
        mVideoView = (VideoView)findViewById( R.id.movie );
        mVideoView.setVideoURI( Uri.parse( feed ) );

        // Create a media controller to also bring up the volume control
        mVideoView.setMediaController( new MediaController( this ) );  
        mVideoView.requestFocus();

        // Zero means no saved position, so onResume starts from the beginning without seeking.
        mCurrentPosition = 0; // restart at beginning
    }

    @Override
    protected void onResume() 
    {
    	super.onResume();
    
    	if ( !mVideoView.isPlaying() )
    	{
    		if ( mCurrentPosition != 0 )
    		{
    			mVideoView.seekTo( mCurrentPosition );
    		}
    		mVideoView.start();
    	}
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
    	
    	if ( mVideoView.isPlaying() )
    	{
    		mCurrentPosition = mVideoView.getCurrentPosition();

    		// Videos that cannot pause are stopped instead. Setting the URI again lets onResume
    		// open and start the video, then seek to the saved position.
    		if ( mVideoView.canPause() )
    		{
    			mVideoView.pause();
    		}
    		else	// else, stop playback, and set the video again so that start can open it on resume
    		{
    			mVideoView.stopPlayback();
    			mVideoView.setVideoURI( Uri.parse( getFeedParam() ) );
    		}	
    	}
    }
}
