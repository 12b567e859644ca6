/*
 * Lets the user share one article as a tweet. onCreate builds the default text from the article
 * title and a shortened link, records analytics, and connects the login toggle and the send button
 * to the TwitterClient. The client reports back through TwitterDelegate, whose login and logout
 * callbacks call updateControls to swap the button image and show or hide the editor. Sending uses
 * whatever text is in the edit field. Success locks the send button and closes the screen once the
 * user confirms, while failure only shows the status.
 */
package com.garrivan.localnews41.news;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telvarix.apex.diagnostics.Assert;
import com.garrivan.localnews41.Category;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.R;
import com.garrivan.localnews41.social.ClientFactory;
import com.garrivan.localnews41.social.TwitterClient;

public class ArticleShareTwitterActivity extends LSNActivity {
	private static final String TAG = ArticleShareTwitterActivity.class.getName();
	
	private TwitterClient mTwitter;
	private ImageButton mLoginButton;
	private TextView mLabel;
	private TextView mTweetLength;
	private TextView mTweetMessage;
	private Button mSendButton;
	private String mTweetPrompt;
	private String mTweet;
	private Context mContext;
	/**
	 * Set once a tweet succeeds and never cleared, so updateControls keeps the send button
	 * disabled even if the user logs out and back in.
	 */
	private boolean mSentUpdate;
	private Category mArticle;
	 
	/**
	 * An inner class, so the callbacks can reach the activity's views, fields and finish().
	 */
	private class TwitterDelegate implements TwitterClient.Delegate
	{
		public void twitterWasAuthenticated(TwitterClient inTwitter)
		{
			updateControls();
		}
		public void twitterWasLoggedOut(TwitterClient inTwitter)
		{
			updateControls();
		}
		public void twitterCancelledAuthentication(TwitterClient inTwitter)
		{
			Toast.makeText( mContext, mContext.getResources().getString(R.string.twitter_login_toast),
			                Toast.LENGTH_LONG ).show();
		}
		
		public void twitterDidSendTweet(TwitterClient inTwitter)
		{
			mSentUpdate = true;
			mSendButton.setEnabled( false );
			AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
	        alert.setMessage(getResources().getString(R.string.twitter_updated));
	        alert.setPositiveButton( getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
	        {
	          public void onClick(DialogInterface dialog, int which)
	          {
	        	  // Dismissing the confirmation finishes the activity, which ends the share flow.
	        	  finish();
	          }
	        } );
	        alert.show();
		}
		public void twitterFailedWithStatus(TwitterClient inTwitter, String inStatus)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
	        alert.setTitle(R.string.twitter_error);
	        alert.setMessage(inStatus);
	        // The OK handler does nothing, so the user stays on the screen with the edited text in
	        // place and can try again.
	        alert.setPositiveButton( getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener()
	        {
	          public void onClick(DialogInterface dialog, int which)
	          {
	          }
	        } );
	        alert.show();
		}
	}  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mTwitter = ClientFactory.createTwitterClient(this);
		mTwitter.setDelegate( new TwitterDelegate() );
		final LocalWireless lw = LocalWireless.getInstance();
		
		mArticle = getCategoryParam();
    	Assert.condition( mArticle != null, "expected category param!" );
    	    	
    	// Stays empty unless the article description is a link. In that case it becomes the
    	// externalized article URL, used both for the short link and for the analytics page URL.
    	String info = "";
        String feedStr = mArticle.getDesc();
        if ( LocalWireless.isLink(feedStr) )
        {
            info = lw.getURLStringForFeedExternalized( mArticle.getSiteDomain(), feedStr );
        }
        
    	final String tweetUrl = lw.getTinyURLStringForURLString( info );
    	String tweetMsg = mArticle.getTitle();
    	
		mTweetPrompt = getResources().getString(R.string.tweet_prompt);
		
		// If formatting yields an empty string, the prompt text is used instead, because an empty
		// message would keep the editor hidden in updateControls.
		tweetMsg = mTwitter.formatTweet(tweetMsg, tweetUrl);
		Log.i(TAG, "Tweet is: " + tweetMsg);
		if ( tweetMsg.length() <= 0 )
		{
			tweetMsg = mTweetPrompt;
		}
		// Kept separately because updateControls resets the edit field to this value on every
		// call.
		mTweet = tweetMsg;
		
        this.setTitle( getResources().getString(R.string.share_on_twitter) );
        setImpressionTitle( String.format( "%s - %s", getTitle(), mArticle.getTitle() ) );
        final String storyURL = lw.getURLStringForAnalytics( mArticle.getSiteDomain(), info );
        getAnalytics().setPageURL( storyURL ); 
		// Reports the impression here, after the impression title and the page URL have been set
		// above.
		viewDidAppear();
		
		setContentView(R.layout.article_share_via_twitter);
		this.setTitle(R.string.share_on_twitter);
		
		mLoginButton = (ImageButton) findViewById(R.id.loginButton);
		mLoginButton.setOnClickListener( new View.OnClickListener() 
		{
      		public void onClick(View v) {
      			toggleLogin();
      		}
      	});
		
		mLabel = (TextView)findViewById(R.id.label);
		mLabel.setText( this.getResources().getString(R.string.disconnected) );
		
		// The counter, editor and send button start hidden; updateControls decides their
		// visibility once all views are found.
		mTweetLength = (TextView)findViewById(R.id.tweetLength);
		mTweetLength.setText("");
		mTweetLength.setVisibility(View.INVISIBLE);
		
		mTweetMessage = (TextView)findViewById(R.id.tweetMessage);
		mTweetMessage.setText("");
		mTweetMessage.setVisibility(View.INVISIBLE);
		mTweetMessage.addTextChangedListener( new TextWatcher() 
			{
				public void afterTextChanged(Editable s) {
					// Redraws the counter from the current text length and the client's maximum on
					// every edit, so it follows typing between updateControls calls.
					mTweetLength.setText( String.format(getResources().getString(R.string.slideshow_title_format), mTweetMessage.getText().length(), mTwitter.getMaxTweetLength()) );
				}
	
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
			
			mSendButton = (Button)findViewById(R.id.tweetButton);
			mSendButton.setOnClickListener( new View.OnClickListener() 
	     	{
	      		public void onClick(View v) {
	      			send();
	      		}
	      	});
			
			// Called last because it touches every view looked up above.
			updateControls();	
	}
	
	/**
	 * Keeps the screen in step with the login state. The label and button image reflect whether
	 * the client is authenticated, and the editor, counter and send button are shown only when the
	 * user is logged in and the message is not empty.
	 */
	private void updateControls() 
	{
		if( mTwitter.isAuthenticated() ) 
		{
			mLabel.setText( String.format( getResources().getString(R.string.logged_in_as), mTwitter.getScreenName() ) );
			
			mLoginButton.setImageDrawable( getResources().getDrawable( R.drawable.twitter_signout ) );
		} 
		else 
		{
			mLabel.setText( getResources().getString( R.string.disconnected ) );
			mLoginButton.setImageDrawable( getResources().getDrawable( R.drawable.twitter_signin ) );
		}
		
		// Resets the editor to mTweet, which discards edits made before a login or logout
		// callback.
		mTweetMessage.setText( mTweet );
		int visibility = ( !mTwitter.isAuthenticated() || mTweetMessage.length() <= 0 ) ? View.INVISIBLE : View.VISIBLE;
		mTweetLength.setText( String.format( getResources().getString(R.string.slideshow_title_format), mTweetMessage.getText().length(), mTwitter.getMaxTweetLength()) );
		mTweetLength.setVisibility(visibility);
		mTweetMessage.setVisibility(visibility);
		mSendButton.setVisibility(visibility);
		// Enabled only while visible and before a successful send.
		mSendButton.setEnabled( !mSentUpdate && visibility == View.VISIBLE );
	}
	
	private void send()
	{
		// Sends the edited text, not mTweet, and does nothing when not authenticated.
		if ( mTwitter.isAuthenticated() )
		{
			mTwitter.tweet( mTweetMessage.getText().toString() );
		}
	}
	
	/**
	 * The login button acts as a toggle: it authenticates when logged out and logs out otherwise.
	 * The result arrives later through TwitterDelegate.
	 */
	private void toggleLogin() {
		if( !mTwitter.isAuthenticated() ) 
		{
			mTwitter.authenticate();
		} 
		else 
		{
			mTwitter.logout();
		}
	}
}
