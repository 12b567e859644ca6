/* Stand-in for the Facebook Android SDK's Facebook (not served by any registry): a sign-in service stand-in whose
   sign-in completes locally for one fixed stand-in user and whose dialogs complete at once, as if confirmed.
   Only the members LocalNews calls. */
package com.facebook.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.TreeSet;

public class Facebook {

	/** The user every sign-in of the stand-in signs in as. */
	static final String USER_ID = "100000000000001";
	static final String USER_NAME = "Stand-in User";

	public interface DialogListener {
		void onComplete(Bundle values);
	}

	private final String mAppId;
	private String mAccessToken;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public boolean isSessionValid() {
		return mAccessToken != null;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String accessToken) {
		mAccessToken = accessToken;
	}

	/** Signs the stand-in user in: the session gets its access token at once. */
	public void authorize() {
		mAccessToken = mAppId + "|" + USER_ID + "|" + System.currentTimeMillis();
	}

	/** Sign-in never leaves the app in the stand-in, so there is no activity result to finish. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void logout() {
		mAccessToken = null;
	}

	/** Completes the dialog at once; a published story gets a post_id made from the action and its params. */
	public void dialog(Context context, String action, Bundle params, DialogListener listener) {
		StringBuilder content = new StringBuilder(action);
		for (String key : new TreeSet<String>(params.keySet())) {
			content.append('&').append(key).append('=').append(params.get(key));
		}
		Bundle values = new Bundle();
		values.putString("post_id", USER_ID + "_" + (content.toString().hashCode() & 0x7fffffff));
		listener.onComplete(values);
	}
}
