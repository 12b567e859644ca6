/*
 * Signs a user in to Twitter through the PIN (out-of-band) OAuth flow and posts statuses with
 * twitter4j. authenticate() fetches a request token in the background, opens the authorization
 * page and asks for the PIN; verifyPin exchanges it and stores the token, secret and screen name
 * in private preferences, from which later instances rebuild an authorized Twitter. Every network
 * call runs in a Task whose outcome reaches the delegate on the UI thread. The delegate is called
 * without a null check, so setDelegate must come before authenticate, tweet or logout.
 */
package com.garrivan.localnews41.social;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.telvarix.android.ui.EditTextDialog;
import com.telvarix.apex.diagnostics.Log;
import com.garrivan.localnews41.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter sign-in (OAuth with a PIN) and status updates, done by twitter4j. The access token
 * and the screen name are kept in the preferences; the delegate hears of each outcome on the UI thread.
 */
public class TwitterClient {
	public interface Delegate {
		void twitterWasAuthenticated(TwitterClient inTwitter);
		void twitterWasLoggedOut(TwitterClient inTwitter);
		void twitterCancelledAuthentication(TwitterClient inTwitter);
		void twitterDidSendTweet(TwitterClient inTwitter);
		void twitterFailedWithStatus(TwitterClient inTwitter, String inStatus);
	}

	private static final String TAG = "LSN-TwitterClient";
	private static final String PREFERENCES = "twitter.preferences";
	private static final String TOKEN_KEY = "twitter.token";
	private static final String SECRET_KEY = "twitter.secret";
	private static final String SCREEN_NAME_KEY = "twitter.screen_name";
	private static final int MAX_TWEET_LENGTH = 140;

	private final Context mContext;
	private final SharedPreferences mPreferences;
	private final TwitterFactory mFactory;
	private Twitter mTwitter;
	private RequestToken mRequestToken;
	private Delegate mDelegate;

	public TwitterClient(Context inContext, String inConsumerKey, String inConsumerSecret) {
		mContext = inContext;
		mPreferences = inContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		mFactory = new TwitterFactory(new ConfigurationBuilder().setOAuthConsumerKey(inConsumerKey).setOAuthConsumerSecret(inConsumerSecret).build());
		// isAuthenticated only checks that a token is stored, so a saved session is reused after a
		// restart without contacting Twitter.
		mTwitter = isAuthenticated()
			? mFactory.getInstance(new AccessToken(mPreferences.getString(TOKEN_KEY, ""), mPreferences.getString(SECRET_KEY, "")))
			: mFactory.getInstance();
	}

	public void setDelegate(Delegate inDelegate) {
		mDelegate = inDelegate;
	}

	/** "title url", the title shortened so that the tweet fits. */
	public String formatTweet(String inTitle, String inURL) {
		String url = (inURL != null && inURL.length() > 0) ? " " + inURL : "";
		String title = (inTitle != null) ? inTitle : "";
		// With a 23-character URL, url is 24 characters with its leading space and room is 116; a
		// 130-character title is cut to 113 characters plus "...", so the tweet is exactly 140.
		int room = MAX_TWEET_LENGTH - url.length();
		if (title.length() > room) {
			// Math.max keeps the substring end from going negative when the URL leaves fewer than
			// 3 characters of room.
			title = title.substring(0, Math.max(0, room - 3)) + "...";
		}
		// The trim drops the leading space when the title is empty, so a null title with a URL
		// gives just the URL.
		return (title + url).trim();
	}

	public int getMaxTweetLength() {
		return MAX_TWEET_LENGTH;
	}

	public boolean isAuthenticated() {
		return mPreferences.contains(TOKEN_KEY);
	}

	public String getScreenName() {
		return mPreferences.getString(SCREEN_NAME_KEY, "");
	}

	/** Gets a request token, opens Twitter's authorization page in the browser and asks for the PIN it shows. */
	public void authenticate() {
		// Starts from an instance with no stored access token, so the request token belongs to a
		// new sign-in.
		mTwitter = mFactory.getInstance();
		new Task() {
			void run() throws TwitterException {
				// "oob" asks Twitter to show the user a PIN instead of redirecting to a callback.
				mRequestToken = mTwitter.getOAuthRequestToken("oob");
			}

			void done() {
				// done() runs on the UI thread after run() has set mRequestToken, so the token is
				// always available here.
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mRequestToken.getAuthorizationURL())));
				EditTextDialog dialog = new EditTextDialog(mContext, R.layout.textfield_dialog,
					mContext.getString(R.string.twitter_pin_code_entry), R.id.prompt, mContext.getString(R.string.twitter_pin_code_prompt),
					R.id.edit, R.id.okay, R.id.cancel, 1, 0, new EditTextDialog.Listener() {
						public void onOkay(String inPin) {
							verifyPin(inPin.trim());
						}

						public void onCancel() {
							mDelegate.twitterCancelledAuthentication(TwitterClient.this);
						}
					});
				// Not cancelable, so the dialog only ends through okay (verifyPin) or cancel (the
				// delegate is told).
				dialog.setCancelable(false);
				dialog.show();
				Toast.makeText(mContext, R.string.twitter_pin_code_toast, Toast.LENGTH_LONG).show();
			}
		}.execute();
	}

	public void tweet(final String inTweet) {
		new Task() {
			void run() throws TwitterException {
				mTwitter.updateStatus(inTweet);
			}

			void done() {
				mDelegate.twitterDidSendTweet(TwitterClient.this);
			}
		}.execute();
	}

	public void logout() {
		// Clears every key of this preferences file (token, secret and screen name), so
		// isAuthenticated becomes false.
		mPreferences.edit().clear().commit();
		mTwitter = mFactory.getInstance();
		mDelegate.twitterWasLoggedOut(this);
	}

	/** Trades the PIN for an access token, learns the screen name and keeps both. */
	private void verifyPin(final String inPin) {
		new Task() {
			void run() throws TwitterException {
				AccessToken token = mTwitter.getOAuthAccessToken(mRequestToken, inPin);
				// verifyCredentials works because getOAuthAccessToken has just given mTwitter the
				// access token.
				String screenName = mTwitter.verifyCredentials().getScreenName();
				mPreferences.edit().putString(TOKEN_KEY, token.getToken()).putString(SECRET_KEY, token.getTokenSecret())
					.putString(SCREEN_NAME_KEY, screenName).commit();
			}

			void done() {
				mDelegate.twitterWasAuthenticated(TwitterClient.this);
			}
		}.execute();
	}

	/** A Twitter request run in the background; done() or twitterFailedWithStatus follows on the UI thread. */
	private abstract class Task extends AsyncTask<Void, Void, String> {
		abstract void run() throws TwitterException;

		abstract void done();

		@Override
		protected String doInBackground(Void... inParams) {
			try {
				run();
				return null;
			} catch (TwitterException e) {
				Log.error(TAG, "Twitter request failed: %s", e.getMessage());
				// A non-null string marks failure; onPostExecute treats null as success.
				return e.isErrorMessageAvailable() ? e.getErrorMessage() : e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String inError) {
			if (inError == null) {
				done();
			} else {
				mDelegate.twitterFailedWithStatus(TwitterClient.this, inError);
			}
		}
	}
}
