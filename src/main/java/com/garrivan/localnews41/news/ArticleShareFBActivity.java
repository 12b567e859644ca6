/*
 * Lets a user post the article from the launch intent to Facebook through the Facebook Android
 * SDK. onCreate shows the article's icon and title, restores any saved session, registers auth and
 * logout listeners, and sets up the login button. updateView then either hides the controls or
 * requests the "me" object to fetch the user's name. Publishing builds a JSON attachment and opens
 * the stream.publish dialog; a returned post id brings up a confirmation that closes the activity.
 * Listener callbacks move the shared views mLabel, mFeedButton, mTitle and mImageView between
 * shown and hidden.
 */
package com.garrivan.localnews41.news;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseDialogListener;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.LoginButton;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.facebook.android.Util;
import com.telvarix.android.ui.AsyncImageLoader;
import com.telvarix.apex.diagnostics.Assert;
import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.Category;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleShareFBActivity extends LSNActivity
{
	/* Constants */

	private static final String TAG = ArticleShareFBActivity.class.getName();
		
	private static final String FACEBOOK_APPLICATION_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Passed to the login button as the permission set requested at sign-in.
	 */
	private static final String[] FACEBOOK_PERMISSIONS = { "publish_stream" };
	
	/* Member Variables */
	
	private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;	
    
    private LoginButton mLoginButton;
    private TextView mLabel;
    private Button mFeedButton;    
    private ImageView mImageView;
    private TextView mTitle;
    
    private Category mArticle;
    /**
     * Article description, treated as a feed link when LocalWireless.isLink accepts it.
     */
    private String mFeed;
        
    /* Overrides */

    @Override
    protected void onCreate(Bundle inSavedInstanceState) 
    {
        super.onCreate(inSavedInstanceState);

        /* Article and feed param */
        
        LocalWireless lw = LocalWireless.getInstance();        

        mArticle = getCategoryParam();
        // The activity cannot work without a Category extra; the assertion reports a missing one.
        Assert.condition(mArticle != null, "expected category param!");
        mFeed = mArticle.getDesc();
        
		/* Omniture */
		
		String pageURL = lw.getURLStringForAnalytics(mArticle.getSiteDomain(), mFeed);
		getAnalytics().setPageURL(pageURL);
		// Records the view once, as soon as the page URL is set and before any UI is built.
		viewDidAppear();
                
        /* Set content view */
        
        setContentView(R.layout.article_share_via_fb);
        setTitle(R.string.share_on_facebook);
                
        /* UI elements */
        
        mLoginButton = (LoginButton) findViewById(R.id.login);
        mLabel = (TextView) findViewById(R.id.label);

        mImageView = (ImageView) findViewById(R.id.icon);
        String iconURLStr = mArticle.getIconURLStr();
        if (StringUtils.isValidString(iconURLStr)) {
            String imageURLStr = lw.getURLStringForIcon(mArticle.getSiteDomain(), iconURLStr);
            AsyncImageLoader loader = AsyncImageLoader.getInstance();
            Drawable cachedImage = loader.loadDrawable(imageURLStr, 
            		new AsyncImageLoader.ImageCallback() {
    	                public void imageLoaded(Drawable imageDrawable, String imageUrl)
    	                {
    	                	mImageView.setImageDrawable(imageDrawable);
    	                }
    	        }); 

            // A cached drawable shows at once; otherwise the refresh icon stays as a placeholder
            // until the loader's callback replaces it.
            if (cachedImage != null) {
            	mImageView.setImageDrawable(cachedImage);
            }   
            else {
            	mImageView.setImageResource(R.drawable.ic_menu_refresh);        	
            }
        }
        
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(mArticle.getTitle());
        
        mFeedButton = (Button) findViewById(R.id.publishButton);
        mFeedButton.setOnClickListener(
				new View.OnClickListener() {
			        public void onClick(View v)
			        {
			        	publishFeed();
			        }
				}
			);
		        
        /* Facebook */

        mFacebook = new Facebook(FACEBOOK_APPLICATION_ID);        
        mAsyncRunner = new AsyncFacebookRunner(mFacebook);

        // Restoring the saved session before updateView lets a returning user skip login.
        SessionStore.restore(mFacebook, this);
        SessionEvents.addAuthListener(new AuthListenerImpl());
        SessionEvents.addLogoutListener(new LogoutListenerImpl());

        mLoginButton.init(this, mFacebook, FACEBOOK_PERMISSIONS);
        
        updateView();
    }        
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Forwards login results to the SDK; without this, an authorization started from the login
    	// button never completes.
    	mFacebook.authorizeCallback(requestCode, resultCode, data);
    }
    
    /* Private instance methods */
    
    /* Escapes a value for use inside a JSON string literal */
    private static String jsonEscape(String inValue)
    {
    	// JSONObject.quote escapes the value and wraps it in quotes, and the quotes are then
    	// stripped: He said "hi" becomes He said \"hi\", ready to place between the template's own
    	// quotes.
    	String quoted = JSONObject.quote(inValue);
    	return quoted.substring(1, quoted.length() - 1);
    }
    
    private void publishFeed()
    {
    	/* Article URL string */
    	
    	LocalWireless lw = LocalWireless.getInstance();
    	String urlStringForFeedExternalized = "";
        // A feed that is not a link leaves the article link empty.
        if (LocalWireless.isLink(mFeed)) {
			urlStringForFeedExternalized = lw.getURLStringForFeedExternalized(mArticle.getSiteDomain(), mFeed);
        }    	
        
        String iconURLStr = mArticle.getIconURLStr();
        // An article with no icon gets an empty image src in the attachment.
        String imageURLStr = StringUtils.isValidString(iconURLStr) ? lw.getURLStringForIcon(mArticle.getSiteDomain(), iconURLStr) : "";
        
        /* content */
        
		String title = mArticle.getTitle();
        String caption = getResources().getString(R.string.shared_from_localnews);
        String storyLead = StringUtils.unescapeForHTML(mArticle.getHeadline());
        if (storyLead.length() == 0) {
        	storyLead = getResources().getString(R.string.breaking_news);
        }        
        String description = storyLead;
               
        String according_to = "Android Market";
        String app_name = "LSN Local News\u2122";
        String link = "http://www.android.com/market/#app=com.garrivan.localnews41";
        
		// Nine %s slots, in order: name, href, caption, description, image src, image href, then a
		// property key with its text and href.
		String actionLinks =   "{\"name\":\"%s\",\"href\":\"%s\",\"caption\":\"%s\",\"description\":\"%s\"," +
		               		   "\"media\":" +
		               		   "[" +
		               			"{\"type\":\"image\"," +
		               			"\"src\":\"" + "%s" + "\"," +
		               			"\"href\":\"" + "%s" + "\"" +
		               			"}" +
		               		   "]," +
		               		   "\"properties\":" +
		               		   "{\"%s\":" +
		               		   "{\"text\":\"%s\"," +
		               		   "\"href\":\"%s\"" +
		               		   "}" +
		               		   "}" +
		               		   "}";
        
        // The first six values pass through jsonEscape; the last three fixed strings are inserted
        // as they are.
        String attachment = String.format(actionLinks, 
        								  jsonEscape(title), jsonEscape(urlStringForFeedExternalized), jsonEscape(caption),
        								  jsonEscape(description), jsonEscape(imageURLStr), jsonEscape(urlStringForFeedExternalized),
        								  according_to, app_name, link);
    	
        Bundle parameters = new Bundle();
        parameters.putString("userMessagePrompt", getResources().getString(R.string.message));
        parameters.putString("attachment", attachment);

        // The outcome of the stream.publish dialog arrives in DialogListenerImpl.
        mFacebook.dialog(this, "stream.publish", parameters, new DialogListenerImpl());
    }
    
    private void feedPublished()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Tapping OK closes this activity.
        alert.setMessage(getResources().getString(R.string.story_published));
        alert.setPositiveButton(
    		getResources().getString(android.R.string.ok), 
    		new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which)
	            {
	        		finish();
	            }	        	
    		}
        );
        alert.show();
    }
    
    private void updateView()
    {        	
    	// With a valid session the controls stay as laid out until the name request answers;
    	// otherwise they are hidden and the label reads disconnected.
    	if (mFacebook.isSessionValid()) {
    		/* Make request to facebook to get user's name */
            mAsyncRunner.request("me", new RequestListenerImpl());                		
    	}
    	else {
    		mLabel.setText(getResources().getString(R.string.disconnected));
    		mFeedButton.setVisibility(View.INVISIBLE);
    		mTitle.setVisibility(View.INVISIBLE);
    		mImageView.setVisibility(View.INVISIBLE);
    	}
    }
	
    /* Inner classes */
    
    public class DialogListenerImpl extends BaseDialogListener
    {
        @Override
        public void onComplete(Bundle inValues)
        {
            // A post_id means a post was made; without one the dialog ended with no post and
            // nothing is shown.
            final String postId = inValues.getString("post_id");
            if (postId != null) {
                Log.d(TAG, "Dialog Success! post_id=" + postId);
                feedPublished();
            } 
            else {
                Log.d(TAG, "No wall post made");
            }

        }
    }	
    
    public class RequestListenerImpl extends BaseRequestListener
    {
        /**
         * Runs off the UI thread, so view changes are posted with runOnUiThread.
         */
        public void onComplete(final String inResponse, final Object inState)
        {
            JSONObject jsonObject;
            try {
                /* Process the response here: (executed in background thread) */

                Log.d(TAG, "Response: " + inResponse.toString());
                jsonObject = Util.parseJson(inResponse);
                
                // A response without a name throws JSONException, leaving the controls as they
                // were.
                final String name = jsonObject.getString("name");

                runOnUiThread(
					new Runnable() {
						public void run()
						{
				            mFeedButton.setVisibility(View.VISIBLE);
				            mTitle.setVisibility(View.VISIBLE);
				            mImageView.setVisibility(View.VISIBLE);
				    		mLabel.setText(String.format(getResources().getString(R.string.logged_in_as), name));
						}						
					}
				);
            } 
            catch (JSONException e) {
                // Errors are only logged; the screen keeps its current state.
                Log.w(TAG, "JSON Error in response");
            } 
            catch (FacebookError e) {
                Log.w(TAG, "Facebook Error: " + e.getMessage());
            }
        }
    }

    public class LogoutListenerImpl implements SessionEvents.LogoutListener
    {
        public void onLogoutBegin()
        {
            mLabel.setText(R.string.logging_out);
        }
        
        public void onLogoutFinish()
        {
    		// Mirrors the logged-out branch of updateView.
    		mLabel.setText(getResources().getString(R.string.disconnected));
    		mFeedButton.setVisibility(View.INVISIBLE);
    		mTitle.setVisibility(View.INVISIBLE);
    		mImageView.setVisibility(View.INVISIBLE);
        }
    }
    
    public class AuthListenerImpl implements SessionEvents.AuthListener
    {
        public void onAuthSucceed()
        {
            // Re-checks the session, which fetches the user's name and reveals the publish
            // controls.
            updateView();
        }

        public void onAuthFail(String error)
        {
            Log.e(TAG, "Authtication failed!");
            // Shows the SDK's error text in place of the status label.
            mLabel.setText(error);
        }
    }    
}
