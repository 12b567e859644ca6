/*
 * Acts as the root tab screen: it shows the station header (logo, city, temperature, weather icon)
 * and one tab per content type, all taken from the LocalWireless content provider. When no
 * provider can be loaded, or the presets have been emptied, it opens the station settings screen.
 * On a successful pick it reloads only if the default domain or the site ID changed. A static
 * reference lets other screens reach this activity and forward their results to it.
 */
package com.garrivan.localnews41;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.telvarix.android.ui.AsyncImageLoader;
import com.telvarix.apex.util.StringUtils;

import java.util.List;
import java.util.Map;

public class LocalNewsActivity extends TabActivity {
	/**
	 * At most this many tabs are shown; when there are more content types, the last slot becomes
	 * the More tab.
	 */
	public static final int TAB_LIMIT                    = 5;
	public static final String MORE_TAB_NAME             = "More";
	
	/**
	 * Set in onCreate and read through getInstance.
	 */
	private static LocalNewsActivity mRootActivity       = null;
	public static LocalNewsActivity getInstance() { return mRootActivity; }
	
	/**
	 * Replaced with a new ContentType on each load that needs a More tab; otherwise it keeps its
	 * previous value.
	 */
	private ContentType mMoreCategory;
	public ContentType getMoreContentType() { return mMoreCategory; }

	/**
	 * Distinguishes the first onResume after onCreate from later ones.
	 */
	private boolean mInited;

	/**
	 * The default domain recorded when settings were opened, compared against it on return.
	 */
	private String mSavedDomain;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before load so that code reached from load can find the root activity.
		mRootActivity = this;
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		load();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume follows onCreate, which has already loaded, so only later resumes check
		// the presets.
		if (mInited == false) {
			mInited = true;
		} else {
			// stationPresets could have been deleted, check and if so
			// reset the menu/button configuration
			LocalNews ln = LocalNews.getInstance();
			if (ln.getStationPresets().size() == 0) {
				// this will lead to an onActivityResult which will reload the menu
				invokeInfo(this);
			}
		}
	}

	// lets other activities forward their results here
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes a forwarded result through the same logic as a result delivered to this activity.
		onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful station pick is handled; a cancelled one changes nothing.
		if ((requestCode == Constants.PICK_STATION_REQUEST) && (resultCode == Activity.RESULT_OK)) {
			popToRoot();
			LocalNews ln = LocalNews.getInstance();
			LocalWireless lw = LocalWireless.getInstance();


			// A changed default domain needs a full reload of the provider and tabs.
			if (!lw.getDefaultDomain().equals(mSavedDomain)) {
				// station domain changed
				load();
			} else {
				ContentProvider contentProvider = lw.getContentProvider();

				// if station ID changed then reload
				int sid = -1;
				// sid stays -1 when no station is selected, and the provider's site ID counts as 0
				// when there is no provider, so either case differs from a real identifier and
				// causes a reload.
				if (ln.getSelectedStationPresetIndex() != -1) {
					Map<String, Object> preset = ln.getCurrentStationPreset();
					if (preset != null) {
						sid = (Integer) preset.get("identifier");
					}
				}
				int savedSiteID = (contentProvider != null) ? contentProvider.getSiteID() : 0; 
				if (savedSiteID != sid) {
					load();
				}
			}
		}
	}
	
	public void invokeInfo(Activity activity) {
		LocalWireless lw = LocalWireless.getInstance();
		// Stores the domain before leaving, so onActivityResult can tell whether the pick changed
		// it.
		mSavedDomain = lw.getDefaultDomain();
		Intent intent = Activities.createSettingsActivityWithSiteDomain(
				activity, mSavedDomain);
		activity.startActivityForResult(intent, Constants.PICK_STATION_REQUEST);
	}
	
	public boolean isOnFirstTab() {
		return getTabHost().getCurrentTab() == 0;
	}

	
	public void popToRoot() {
		selectFirstTab();
		Intent i = new Intent(this, LocalNewsActivity.class);
		// Together these flags return to the existing instance of this activity at the top of the
		// stack, closing the activities above it.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}
	
	
	public void load() {
		Log.d("LocalNewsActivity", "load()");

		LocalWireless lw = LocalWireless.getInstance();
		// When the provider fails to load, the else branch sends the user to station settings
		// instead of building the screen.
		if (lw.loadContentProvider(this)) {
			ContentProvider contentProvider = lw.getContentProvider();

			LSNActivity.setBarGradient(this, R.id.titlebar, contentProvider.newNavBarGradient());

			// logo
			Drawable logo = contentProvider.getLogo();
			if (logo != null) {
				ImageView iv = (ImageView) findViewById(R.id.logo);
				iv.setImageDrawable(logo);
			}
			
			// city
			TextView tv = (TextView) findViewById(R.id.city);
			tv.setText(contentProvider.getCity());

			// temperature
			tv = (TextView) findViewById(R.id.temperature);
			String currentWeather = contentProvider.getCurrentWeatherTemp();
			if (currentWeather != null) {
				tv.setText(StringUtils.unescapeForHTML(currentWeather));
			}

			// current conditions icon
			String feed = contentProvider.getCurrentWeatherIconFeed();
			if (StringUtils.isValidString(feed)) {
				final ImageView imageView = (ImageView) findViewById(R.id.weather_icon);
	
				String uri = lw.getURLStringForIcon(contentProvider.getSiteDomain(), feed);

				AsyncImageLoader loader = AsyncImageLoader.getInstance();
				Drawable cachedImage = loader.loadDrawable(uri,new AsyncImageLoader.ImageCallback() {
	
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						imageView.setImageDrawable(imageDrawable);
					}
				});

				// A cached image is shown at once; otherwise a refresh icon stands in until the
				// loader's callback sets the downloaded drawable.
				if (cachedImage != null) {
					imageView.setImageDrawable(cachedImage);
				} else {
					imageView.setImageResource(R.drawable.ic_menu_refresh);
				}
			}

			// tabs
			selectFirstTab();
			TabHost tabHost = getTabHost();
			// All tabs are rebuilt from the provider's current content types on each load.
			tabHost.clearAllTabs();

			List<ContentType> immutableContentTypes = contentProvider.getContentTypes();
			boolean needMoreTab = immutableContentTypes.size() > TAB_LIMIT;
			// Example: 7 content types give 4 regular tabs plus More, 5 in all; exactly 5 content
			// types give 5 tabs and no More.
			int tabsToFill = 
					(needMoreTab) ? (TAB_LIMIT-1) : immutableContentTypes.size();
			for(int i=0; i<tabsToFill; i++) {
				ContentType contentType = immutableContentTypes.get(i);
				Intent intent = new Intent(this, ContentActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// ContentActivity receives the content type's position in the provider's list
				// through this extra.
				intent.putExtra("ContentIndex", i);
				String name = contentType.getName();
				tabHost.addTab(tabHost.newTabSpec(name)
						.setIndicator(name, contentType.getIcon())
						.setContent(intent));		
			}

			// allow more for all additional non-tab content types
			// limited to one tab starting with TAB_LIMIT
			if (needMoreTab) {
				Intent intent = new Intent(this, ContentActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The More tab passes the special MORE_CONTENT_INDEX instead of a position.
				intent.putExtra("ContentIndex", ContentActivity.MORE_CONTENT_INDEX);
				String name = ContentType.getName(Category.CONTENT_TYPE_MORE);
				tabHost.addTab(tabHost.newTabSpec(name)
						.setIndicator(name, ContentType.getIconForContentType(Category.CONTENT_TYPE_MORE))
						.setContent(intent));

				// also retain a content type for state
				mMoreCategory = new ContentType();
			}
		} else {

			invokeInfo(this);
		}
	}
	
	public void selectFirstTab() {
		getTabHost().setCurrentTab(0);
	}
}
