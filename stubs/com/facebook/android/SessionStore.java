/* Stand-in for the Facebook Android SDK's SessionStore (not served by any registry): keeps the session's access
   token in the app's shared preferences. Only the members LocalNews and the stand-in LoginButton call. */
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

public final class SessionStore {

	private static final String PREFERENCES = "facebook-session";
	private static final String TOKEN = "access_token";

	private SessionStore() {
	}

	public static void save(Facebook session, Context context) {
		preferences(context).edit().putString(TOKEN, session.getAccessToken()).commit();
	}

	public static void restore(Facebook session, Context context) {
		session.setAccessToken(preferences(context).getString(TOKEN, null));
	}

	public static void clear(Context context) {
		preferences(context).edit().clear().commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
