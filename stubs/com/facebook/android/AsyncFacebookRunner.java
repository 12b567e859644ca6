/* Stand-in for the Facebook Android SDK's AsyncFacebookRunner (not served by any registry): answers Graph requests
   for the signed-in stand-in user on a background thread, without network. Only the members LocalNews calls. */
package com.facebook.android;

import org.json.JSONObject;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);
	}

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	/** Only the signed-in user ("me") is served; without a session the answer is the Graph API's error object. */
	public void request(String graphPath, final RequestListener listener) {
		final String response = mFacebook.isSessionValid()
			? "{\"id\":\"" + Facebook.USER_ID + "\",\"name\":" + JSONObject.quote(Facebook.USER_NAME) + "}"
			: "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used to query information about the current user.\"}}";
		new Thread() {
			@Override
			public void run() {
				listener.onComplete(response, null);
			}
		}.start();
	}
}
