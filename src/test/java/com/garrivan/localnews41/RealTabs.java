package com.garrivan.localnews41;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of TabActivity, TabHost and TabSpec replace the tab host with a detached one that only
 * records tab specs. These shadows take their place (robolectric.properties), so the framework's real tab code runs
 * as on a phone; only the launch of a tab's activity, which Robolectric's ActivityThread cannot do, is done here
 * with Robolectric's activity controller (created and resumed, its window handed to the tab host); the activity
 * last started is the group's current (resumed) one, as in the framework's single mode.
 */
public class RealTabs {

	/**
	 * Answers from the local activity manager, so the current activity agrees with what
	 * TabActivityLauncher last started.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
		@RealObject
		private TabActivity mRealTabActivity;

		@Implementation
		protected Activity getCurrentActivity() {
			return mRealTabActivity.getLocalActivityManager().getCurrentActivity();
		}
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class TabActivityLauncher {
		/**
		 * Activities keyed by tab id. Starting an id again reuses its first activity instead of
		 * building another.
		 */
		private final Map<String, Activity> mActivities = new HashMap<String, Activity>();
		private Activity mCurrent;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			Activity activity = mActivities.get(id);
			if (activity == null) {
				// The intent must name its component, or getComponent() is null. The class must be
				// an Activity, or asSubclass throws.
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				// Lifecycle runs create, start, postCreate, resume in the order of a real launch,
				// leaving the activity resumed.
				activity = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().get();
				mActivities.put(id, activity);
			}
			mCurrent = activity;
			// The tab host shows the returned window's content as the tab's body.
			return activity.getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			// Null for an id that was never started.
			return mActivities.get(id);
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return mCurrent;
		}
	}
}
