/* Stand-in for the Facebook Android SDK's SessionEvents (not served by any registry): tells the registered
   listeners of sign-in and sign-out. Only the members LocalNews and the stand-in LoginButton call. */
package com.facebook.android;

import java.util.ArrayList;
import java.util.List;

public final class SessionEvents {

	public interface AuthListener {
		void onAuthSucceed();
		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();
		void onLogoutFinish();
	}

	private static final List<AuthListener> sAuthListeners = new ArrayList<AuthListener>();
	private static final List<LogoutListener> sLogoutListeners = new ArrayList<LogoutListener>();

	private SessionEvents() {
	}

	public static void addAuthListener(AuthListener listener) {
		sAuthListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		sLogoutListeners.add(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : sAuthListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : sLogoutListeners) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : sLogoutListeners) {
			listener.onLogoutFinish();
		}
	}
}
