/*
 * Holds the app-wide station state: the saved station presets, which one is selected, the device
 * platform string, the language names and a simple transfer-speed measure. The constructor
 * registers the object as the shared instance, copies the bundled preset plist to app storage on
 * first run for non-zero OEM.ID builds, and then loads the presets and selected index from that
 * file. Every method that changes the presets or the selection rewrites the whole plist through
 * savePresets, so the file and memory stay in step. Errors from network code and XML replies are
 * shown as alerts on the current activity's UI thread.
 */
package com.garrivan.localnews41;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;

import com.telvarix.android.ui.ImageCache;
import com.telvarix.apex.diagnostics.Assert;
import com.telvarix.apex.diagnostics.Log;
import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.kickapps.UserInformation;
import com.garrivan.localnews41.photoshare.PhotoShare;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Node;

import xmlwise.Plist;

/**
 * Manages app specific information.
 * 
 * @see Configuration For storing configuration
 * 
 */
public class LocalNews {

	public static enum OEMType {
		ALL_STATIONS, SINGLE_STATION, MULTI_STATIONS
	}

	/**
	 * Name of the private SharedPreferences file that getPreferences opens.
	 */
	private static final String PREFERENCES = "localnews.preferences";
	private static final String TAG = "LocalNews";

	/**
	 * Set by the constructor and cleared by release; getInstance returns null before construction
	 * or after release.
	 */
	private static LocalNews sInstance = null;

	/**
	 * Get singleton instance.
	 */
	public static LocalNews getInstance() {
		return sInstance;
	}

	/**
	 * Clears the singleton instance.
	 */
	public static void release() {
		sInstance = null;
	}

	/**
	 * Loaded from the presets plist; each entry is a dictionary keyed by "identifier" (a Number)
	 * plus city, state, zipcode and language values, and its position in the list is what
	 * mSelectedStationPresetIndex refers to.
	 */
	final private ArrayList<Map<String, Object>> mStationPresets;
	final private Map<String, String> mLanguages = new HashMap<String, String>();
	/**
	 * Maps a measurement label to the time startElapsedTimeMeasure was called for it.
	 */
	final private Map<String, Date> mMeasures = new HashMap<String, Date>();
	private final Context mContext;
	private final Configuration mConfiguration;
	/**
	 * Comma-separated device description fixed at construction.
	 */
	private final String mPlatform;

	private OEMType mOEMType;
	/**
	 * -1 means no station is selected; otherwise a position in mStationPresets.
	 */
	private int mSelectedStationPresetIndex;
	/**
	 * Bytes per second from the most recent endElapsedTimeMeasure call.
	 */
	private int mSpeed;

	public LocalNews(Context context) {
		// The instance is published before the rest of construction, so getInstance can return it
		// while fields are still unset.
		sInstance = this;
		mConfiguration = new Configuration(context);

		// Must be set before the OEM switch, because getPresetsFilePath reads the package name
		// from it.
		mContext = context;

		// Produces "android,<product>,<brand>,<model>,<release>", with each Build value passed
		// through escapeForURL first.
		mPlatform = String.format("android,%s,%s,%s,%s",
				StringUtils.escapeForURL(Build.PRODUCT),
				StringUtils.escapeForURL(Build.BRAND),
				StringUtils.escapeForURL(Build.MODEL),
				StringUtils.escapeForURL(Build.VERSION.RELEASE));

		mLanguages.put("en", context.getResources().getString(R.string.english));
		mLanguages.put("es", context.getResources().getString(R.string.spanish));

		// OEM.ID 0 means an all-stations build with no bundled presets; any other ID is a
		// single-station build that seeds the presets file from the raw resource.
		switch (OEM.ID) {
		case 0:
			mOEMType = OEMType.ALL_STATIONS;
			break;
		default:
			mOEMType = OEMType.SINGLE_STATION;

			// The copy happens only when the file is absent, so presets the user has saved since
			// are never overwritten by the bundled ones.
			File presetsFile = new File(getPresetsFilePath());
			if (!presetsFile.exists()) {
				try {
					OutputStream out = new FileOutputStream(presetsFile);
					InputStream in = context.getResources()
							.openRawResource(R.raw.station_presets);
					// Copies one byte per read call; read returns -1 at end of stream, which ends
					// the loop.
					byte[] buffer = new byte[1];
					try {
						while (in.read(buffer) > 0) {
							out.write(buffer);
						}

						out.flush();
						out.close();
						in.close();
					} catch (IOException e) {
						Log.error(TAG,
								"Could not write presets file for OEM %d",
								OEM.ID);
						e.printStackTrace();
						try {
							out.close();
							in.close();
						} catch (IOException ignore) {
						}
						// Removing the partial file makes exists() false on the next launch, so
						// the copy is tried again rather than a truncated plist being loaded.
						presetsFile.delete();
					}
				} catch (FileNotFoundException e) {
					Log.error(TAG,
							"Could not create presets file for OEM %d",
							OEM.ID);
					e.printStackTrace();
				}
			}
			break;
		}

		// Defaults stay in effect if the plist cannot be loaded or has no presetsArray: an empty
		// list and no selection.
		mSelectedStationPresetIndex = -1;
		mStationPresets = new ArrayList<Map<String, Object>>();

		Map<String, Object> presetDict = null;
		try {
			// Any load failure is logged and leaves presetDict null, so construction still
			// completes.
			presetDict = Plist.load(getPresetsFilePath());
		} catch (Exception e) {
			Log.error(TAG, "Could not load plist because " + e.getMessage());
		}
		if (presetDict != null) {
			List<Object> presets = (List<Object>) presetDict.get("presetsArray");
			if (presets != null){
				for (Object o : presets) {
					Map<String, Object> station = (Map<String, Object>) o;

					// Compatibility with older versions of app
					String language = (String) station.get("language");
					if (language == null) {
						station.put("language", "en");
					}

					mStationPresets.add(station);
				}

				// The saved index is only read when a presetsArray exists; it is taken as stored
				// and not checked against the list size.
				Number index = (Integer) presetDict.get("selectedPresetIndex");
				if (index != null) {
					mSelectedStationPresetIndex = index.intValue();
				}
			}
		}

	}

	/**
	 * @return The mConfiguration.
	 */
	public Configuration getConfiguration() {
		return mConfiguration;
	}

	public boolean isDomainOverrideEnabled() {
		return false;
	}

	public void setDomainOverrideEnabled(boolean inEnabled) {
		// no-op
	}

	/**
	 * Returns the live domain reported by the LocalWireless shared instance.
	 */
	public String getDomainOverride() {
		LocalWireless lw = LocalWireless.getInstance();
		return lw.getLiveDomain();
	}

	public void setDomainOverride(String inDomain) {
		// no-op
	}

	public void setSuppressAdBanners(boolean inSuppress) {
		// no op
	}	

	/**
	 * @return Always false.
	 */
	public boolean getSuppressAdBanners() {
		return false;
	}
	
	/**
	 * @return Always false.
	 */
	public boolean useAnalyticsDevAccount() {

		return false;
	}

	public void setUseAnalyticsDevAccount(boolean inUseAnalyticsDevAccount) {
		//-no-op
	}
	
	public int addStationPreset(Map<String, Object> inPreset) {
		// The preset must carry an "identifier"; equals is called on it directly.
		Number station_SID = (Number) inPreset.get("identifier");

		// Returns the position of an existing preset with the same identifier without adding or
		// saving; otherwise appends, saves and returns the new last index. For example, with
		// identifiers [10, 20], adding 20 returns 1 and adding 30 returns 2.
		int cnt = 0;
		for (Map<String, Object> val : this.mStationPresets) {
			Number s = (Number) val.get("identifier");
			if (station_SID.equals(s)) {
				// SID exists
				return cnt;
			}
			cnt++;
		}

		this.mStationPresets.add(inPreset);
		savePresets();
		return (this.mStationPresets.size() - 1);
	}

	public void deleteAllStationPresets() {
		this.mStationPresets.clear();
		mSelectedStationPresetIndex = -1;
		savePresets();
	}

	public void deleteStationPresetByIdNbr(int idNbr) {
		// Removes the first preset whose identifier matches; the file is saved even when nothing
		// matches.
		for (int ii = 0; ii < this.mStationPresets.size(); ii++) {
			Map<String, Object> preset = this.mStationPresets.get(ii);
			Number pid = (Number) preset.get("identifier");
			int presetID = pid.intValue();
			if (idNbr == presetID) {
				this.mStationPresets.remove(ii);
				// Removing an entry before the selection shifts it down one place, so the same
				// station stays selected. With [A,B,C], selecting C (2) and deleting A leaves
				// index 1, which is still C.
				if (ii < this.mSelectedStationPresetIndex) {
					this.mSelectedStationPresetIndex--;
				}
				break;
			}
		}

		// keep index valid
		if (this.mSelectedStationPresetIndex >= this.mStationPresets.size()) {
			// Deleting the selected last entry clamps the index to the new last one: selecting C
			// (2) and deleting C gives 1 (B). Emptying the list gives -1.
			this.mSelectedStationPresetIndex = (this.mStationPresets.size() - 1);
		}

		savePresets();
	}

	/**
	 * @param inLabel
	 * @param inLength
	 *            number of bytes transfered, used for average speed
	 *            calculation.
	 */
	public void endElapsedTimeMeasure(String inLabel, final int inLength) {
		// With no start recorded for the label, elapsed stays 1 second and the speed equals
		// inLength. Example: a start 2.5 s earlier and inLength 50000 give mSpeed 20000. The label
		// is removed afterwards, so each start pairs with one end.
		Date endDate = mMeasures.get(inLabel);
		float elapsed = 1.0f;
		if (endDate != null) {
			elapsed = (new Date().getTime() - endDate.getTime()) / 1000.0f;
		}

		mSpeed = (int) (inLength / elapsed);
		mMeasures.remove(inLabel);
	}

	/**
	 * @return The city of the actual station.
	 */
	public String getCityForCurrentStation() {
		Map<String, Object> presetStation = this.getCurrentStationPreset();
		// Reads "station_city", the station's own city, as distinct from the "city" key used for
		// searching.
		return (presetStation != null) ? (String) presetStation
				.get("station_city") : null;
	}

	/**
	 * @return The stored city which may be a city near
	 *         the station.
	 */
	public String getCityForSearching() {
		Map<String, Object> presetStation = this.getCurrentStationPreset();
		return (presetStation != null) ? (String) presetStation
				.get("city") : null;
	}

	/**
	 * @return Language that device is set to.
	 */
	public String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * @return -1 if no station selected.
	 */
	public int getCurrentStationSID() {
		// Returns the current preset's "identifier" as an int, or -1 when no station is selected.
		int sid = -1;
		Map<String, Object> station = this.getCurrentStationPreset();
		if (station != null) {
			Number num = (Number) station.get("identifier");
			sid = num.intValue();
		}
		return sid;
	}

	/**
	 * 
	 * @return Null if none selected.
	 */
	public Map<String, Object> getCurrentStationPreset() {
		// Any index other than -1 is used directly as a list position.
		return (mSelectedStationPresetIndex != -1) ? mStationPresets
				.get(mSelectedStationPresetIndex) : null;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Gets the human readable name for the ISO 639-1 language code.
	 * 
	 * @param iso639
	 *            Two character language code.
	 * @return Name of language or null if no language string available.
	 */
	public String getLanguageName(String iso639) {
		return mLanguages.get(iso639);
	}
	
	/**
	 * @return The OEM code.
	 */
	public int getOEMID() {
		return OEM.ID;
	}

	/**
	 * Useful for single station OEM builds.
	 * 
	 * @return True if this is a single station OEM build.
	 */
	public boolean isOEM() {
		return this.mOEMType == OEMType.SINGLE_STATION;
	}

	/**
	 * @return The OEM type.
	 */
	public OEMType getOEMType() {
		return mOEMType;
	}

	public String getPlatform() {
		return mPlatform;
	}

	private String getPresetsFilePath() {
		String pn = mContext.getPackageName();
		// Builds the plist path inside the app's private data directory from the package name.
		return "/data/data/" + pn + "/station_presets.plist";
	}

	/**
	 * @return -1 if no station selected.
	 */
	public int getSelectedStationPresetIndex() {
		return this.mSelectedStationPresetIndex;
	}

	/**
	 * @see endElapsedTimeMeasure
	 * @return Bytes per second
	 */
	public int getSpeed() {
		return mSpeed;
	}
	
	/**
	 * The stored state which may be the state of a city near the station.
	 * @return May be null.
	 */
	public String getStateForSearching() {
		Map<String, Object> presetStation = this.getCurrentStationPreset();
		return (presetStation != null) ? (String) presetStation
				.get("state") : null;
	}

	/**
	 * The state of the actual station.
	 * @return May be null.
	 */
	public String getStateForCurrentStation() {
		Map<String, Object> presetStation = this.getCurrentStationPreset();
		return (presetStation != null) ? (String) presetStation
				.get("station_state") : null;
	}
	
	public String getStationLoadingImageFilePath() {
		return ImageCache.getCacheFileName("StationLoadingImage");
	}	
	
	public String getVersionStringWithBuildNumber() {
		return "version 1.4.1.1200";
	}

	public ArrayList<Map<String, Object>> getStationPresets() {
		return mStationPresets;
	}	

	public String getZipcodeForSearching() {
		Map<String, Object> presetStation = this.getCurrentStationPreset();
		return (presetStation != null) ? (String) presetStation
				.get("zipcode") : null;
	}
	
	public String getZipcodeForCurrentStation() {
		Map<String, Object> presetStation = this.getCurrentStationPreset();
		return (presetStation != null) ? (String) presetStation
				.get("station_zipcode") : null;
	}
	
	public void handleError(Node node, boolean inTerminationImminent) {
		// An alert is shown only when the node has both a "title" and a "desc" child; otherwise
		// the error passes silently.
		Node titleNode = node.selectSingleNode("title");
		String title = (titleNode == null) ? null : titleNode.getText();
		Node descNode = node.selectSingleNode("desc");
		String desc = (descNode == null) ? null : descNode.getText();
		if ((title != null) && (desc != null)) {
			this.showAlertTitled(title, desc, inTerminationImminent);
		}
	}
	
	public void handleException(Exception e) {
		// The alert text is e.getMessage(), which can be null for exceptions built without a
		// message.
		this.showAlertTitled(
				mContext.getResources().getString(R.string.error_title),
				e.getMessage(), false);
	}

	public void handleNetworkError(String inSource, Exception inException) {

		// The title and message both come from string resources, so every network failure shows
		// the same alert.
		Resources rsrcs = mContext.getResources();
		String message = rsrcs.getString(R.string.network_error_message);

		showAlertTitled(rsrcs.getString(R.string.network_error_title), message,
				false);
	}
	
	public void handleTimeoutError(Exception e) {
		// Uses the network error title with a timeout-specific message.
		Resources rsrcs = mContext.getResources();
		String message = rsrcs.getString(R.string.timeout_error_message);
		String title = rsrcs.getString(R.string.network_error_title);

		showAlertTitled(title, message, false);
	}

	public void selectStationPresetByIdNbr(int idNbr) {
		// Selects the first preset whose identifier matches; with no match the selection is
		// unchanged and nothing is saved.
		for (int ii = 0; ii < this.mStationPresets.size(); ii++) {
			Map<String, Object> preset = this.mStationPresets.get(ii);
			Number pid = (Number) preset.get("identifier");
			int presetID = pid.intValue();
			if (idNbr == presetID) {
				this.setSelectedStationPresetIndex(ii);
				break;
			}
		}
	}

	/**
	 * Stores the city and state to search with for the current station.
	 * @param inCity
	 * @param inState
	 */
	public void setCityStateForSearching(String inCity, String inState) {
		final String DICT_USER_INPUT_CITY_KEY = "city";
		final String DICT_USER_INPUT_STATE_KEY = "state";
		// Writes the "city" and "state" keys that getCityForSearching and getStateForSearching
		// read, not the station_city and station_state keys. A station must be selected, which the
		// Assert checks.
		Map<String, Object> presetStation = this.getCurrentStationPreset();
		Assert.condition(presetStation != null, "station lookup failed");
		Object cty = presetStation.get(DICT_USER_INPUT_CITY_KEY);
		Object st = presetStation.get(DICT_USER_INPUT_STATE_KEY);
		if ((cty != inCity) || (st != inState)) {
			presetStation.put(DICT_USER_INPUT_CITY_KEY, inCity);
			presetStation.put(DICT_USER_INPUT_STATE_KEY, inState);
			savePresets();
		}
	}	

	/**
	 * The index is stored directly in the presets file, so it is only valid while the
	 * station presets keep the same order.
	 * @param newIndex
	 */
	public void setSelectedStationPresetIndex(int newIndex) {
		// The index is saved without a range check. After saving, the PhotoShare and
		// UserInformation shared instances are reset, so each selection, even of the same index,
		// clears their data.
		this.mSelectedStationPresetIndex = newIndex;
		savePresets();

		// clear out the old photo share info
		PhotoShare.getInstance().reset();
		// clear out user information
		UserInformation.getInstance().reset();
	}

	/**
	 * Stores the zipcode to search with for the current station.
	 * @param inZip
	 */
	public void setZipcodeForSearching(String inZip) {
		final String DICT_USER_INPUT_ZIPCODE_KEY = "zipcode";
		// Writes the "zipcode" key read by getZipcodeForSearching; a station must be selected.
		Map<String, Object> presetStation = this.getCurrentStationPreset();
		Assert.condition(presetStation != null, "station lookup failed");
		Object zip = presetStation.get(DICT_USER_INPUT_ZIPCODE_KEY);
		if (zip != inZip) {
			presetStation.put(DICT_USER_INPUT_ZIPCODE_KEY, inZip);
			savePresets();
		}
	}
	
	public void showAlertTitled(final String title, final String message,
			final boolean inTerminationImminent) {
		
		// The dialog is attached to whatever activity LSNActivity reports as current and is built
		// on that activity's UI thread.
		final Activity currentActivity = LSNActivity.getCurrentActivity();
		
		currentActivity.runOnUiThread(new Runnable() {
			
			public void run() {
				// Any exception while building or showing the dialog is caught and dropped, so a
				// failed alert never reaches the caller.
				try {
					AlertDialog.Builder alert = new AlertDialog.Builder(currentActivity);
		
					alert.setTitle(title);
					alert.setMessage(message);
		
					String okButton = mContext.getResources().getString(android.R.string.ok);
					alert.setPositiveButton(okButton,
							new DialogInterface.OnClickListener() {
					
								// When termination is imminent, pressing OK finishes the current
								// activity unless it is a ContentActivity.
								public void onClick(DialogInterface arg0, int arg1) {
									// close current activity
									if (inTerminationImminent
											&& !(currentActivity instanceof ContentActivity)) {
										currentActivity.finish();
									}
								}
							});
					
					alert.show();
				} 
				catch (Exception e) {
				}
			}
		});
	}
	
	public void startElapsedTimeMeasure(String inLabel) {
		// A repeated start for the same label replaces the earlier start time.
		mMeasures.put(inLabel, new Date());
	}
	
	public SharedPreferences getPreferences() {
		// Opens the preferences file named by PREFERENCES in private mode.
		return this.mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
	
	private void savePresets() {
		// Writes the full preset list and the selected index together, matching the keys the
		// constructor reads. A failed write is only printed, and the in-memory state is kept.
		Map<String, Object> dictToSave = new HashMap<String, Object>();
		dictToSave.put("presetsArray", this.mStationPresets);
		dictToSave.put("selectedPresetIndex", this.mSelectedStationPresetIndex);
		try {
			Plist.store(dictToSave, getPresetsFilePath());
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
	}
}
