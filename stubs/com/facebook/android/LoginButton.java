/* Stand-in for the Facebook Android SDK's LoginButton (not served by any registry): a button, declared in a layout,
   that signs the stand-in user in, or out when signed in, keeps the session in SessionStore and tells SessionEvents.
   Only the members LocalNews calls. */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class LoginButton extends Button {

	private Facebook mFacebook;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Activity activity, Facebook facebook, String[] permissions) {
		mFacebook = facebook;
		updateText();
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mFacebook.isSessionValid()) {
					SessionEvents.onLogoutBegin();
					mFacebook.logout();
					SessionStore.clear(getContext());
					updateText();
					SessionEvents.onLogoutFinish();
				}
				else {
					mFacebook.authorize();
					SessionStore.save(mFacebook, getContext());
					updateText();
					SessionEvents.onLoginSuccess();
				}
			}
		});
	}

	private void updateText() {
		setText(mFacebook.isSessionValid() ? "Log out" : "Log in");
	}
}
