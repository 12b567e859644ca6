/* Stand-in for the AdMarvel SDK's AdMarvelView (not served by any registry): an ad service stand-in that answers
   each request at once through its listener, showing a plain view that says an ad was received. Only the members
   LocalNews calls. */
package com.admarvel.android.ads;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

public class AdMarvelView extends LinearLayout {

	public interface AdMarvelViewListener {
		void onClickAd(AdMarvelView adMarvelView, String url);
		void onClose();
		void onExpand();
		void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, Utils.ErrorReason errorReason);
		void onReceiveAd(AdMarvelView adMarvelView);
		void onRequestAd(AdMarvelView adMarvelView);
	}

	private AdMarvelViewListener mListener;
	private int mTextBackgroundColor, mTextFontColor, mTextBorderColor;

	public AdMarvelView(Context context) {
		super(context);
	}

	public void setListener(AdMarvelViewListener listener) {
		mListener = listener;
	}

	public void setTextBackgroundColor(int color) {
		mTextBackgroundColor = color;
	}

	public void setTextFontColor(int color) {
		mTextFontColor = color;
	}

	public void setTextBorderColor(int color) {
		mTextBorderColor = color;
	}

	/* The stand-in's plain ad has no click target, animation or scaling: these settings change nothing. */
	public void setEnableClickRedirect(boolean enable) {
	}

	public void setDisableAnimation(boolean disable) {
	}

	public void setEnableInAppBrowser(boolean enable) {
	}

	public void setDisableAutoScaling(boolean disable) {
	}

	public void requestNewAd(Map<String, String> targetParams, String partnerId, String siteId) {
		mListener.onRequestAd(this);
		if (partnerId == null || partnerId.length() == 0 || siteId == null || siteId.length() == 0) {
			Utils.ErrorReason reason = Utils.ErrorReason.SITE_ID_OR_PARTNER_ID_NOT_PRESENT;
			mListener.onFailedToReceiveAd(this, reason.mErrorCode, reason);
			return;
		}

		GradientDrawable background = new GradientDrawable();
		background.setColor(mTextBackgroundColor);
		background.setStroke(1, mTextBorderColor);
		TextView ad = new TextView(getContext());
		ad.setText("AdMarvel ad for site " + siteId + (targetParams == null ? "" : " " + targetParams));
		ad.setTextColor(mTextFontColor);
		ad.setBackground(background);
		ad.setGravity(Gravity.CENTER);
		removeAllViews();
		addView(ad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		mListener.onReceiveAd(this);
	}
}
