/*
 * Builds the options screen: a sectioned list of the selected station, ways to find a new news
 * source, and links read from the service's main-list feed, plus the app version. onCreate fetches
 * the links in a background task into two parallel lists, while onResume rebuilds the list adapter
 * each time the screen shows. Taps go to onListClick, which opens the visited-stations screen, the
 * state picker, a zipcode dialog, a location lookup or a link page. The zipcode and location
 * searches fetch station presets in the background and open a station list, sharing one progress
 * dialog field. A PICK_STATION_REQUEST returning RESULT_OK finishes this screen.
 */
package com.garrivan.localnews41.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvarix.android.gps.LocationLookup;
import com.telvarix.android.ui.EditTextDialog;
import com.telvarix.android.ui.SeparatedListAdapter;
import com.garrivan.localnews41.Activities;
import com.garrivan.localnews41.Constants;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalNews;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Node;

public class SettingsActivity extends LSNActivity implements LocationListener
{
    /**
     * mEmailFeeds and mEmailNames are parallel: entry i of each comes from the same link node, so
     * a name's index gives its feed.
     */
    private ArrayList<String> mEmailFeeds;
    private ArrayList<String> mEmailNames;
    /**
     * Site attribute of the main-list feed, passed to every screen opened from here. It stays null
     * until that feed has been read.
     */
    private String mSiteDomain;
    /**
     * Fix used by the current-location search. It is set by a click or by onLocationChanged and
     * cleared when the search ends.
     */
    private Location mLocation;
    /**
     * Progress dialog shared by the zipcode task, the wait for a location and the location task.
     * Each one dismisses or clears whatever is stored before replacing it.
     */
    private ProgressDialog mDialog;
    private Context mContext;


    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = this;

        final LocalNews ln = LocalNews.getInstance();

        setContentView(R.layout.settings_layout, R.layout.options_titlebar);
        setTitle(R.string.options);

        mEmailFeeds = new ArrayList<String>();
        mEmailNames = new ArrayList<String>();

        final LocalWireless lw = LocalWireless.getInstance();

        // The request names the current language, for example "S/?feed=mainlist&language=en" for a
        // service value S.
        final String feed = String.format("%s/?feed=mainlist&language=%s",
            lw.getWAPService(),
            ln.getCurrentLanguage());
        // read the links off the UI thread; the impression is tracked once they are in
        setTrackWhenViewAppears(false);
        new AsyncTask<Void, Void, Document>()
        {
            @Override
            protected Document doInBackground(Void... unused)
            {
                return lw.readFeed(getSiteDomain(), feed, getAnalytics());
            }


            @Override
            protected void onPostExecute(Document doc)
            {
                // mEmailNames is the list handed to the last section in onResume, so after it is
                // filled the list adapter is notified to redraw. A null doc leaves both lists
                // empty, but the adapter is still notified and the view still recorded.
                if (doc != null)
                {
                    mSiteDomain = doc.selectSingleNode("lsn").valueOf("@site");
                    List<Node> nodes = doc.selectNodes("/lsn/link");

                    for (Node node: nodes)
                    {
                        mEmailFeeds.add(node.valueOf("@feed"));
                        mEmailNames.add(node.valueOf("@name"));
                    }
                }
                ((SeparatedListAdapter) ((ListView) findViewById(R.id.list)).getAdapter()).notifyDataSetChanged();
                viewDidAppear();
            }
        }.execute();

        // The analytics type is set once here and again on every resume.
        getAnalytics().setTypeFromHierarchy(getAnalytics().getHierarchy());

        ((TextView) findViewById(R.id.caption)).setText("localstation.example -- Live. Local. Breaking News");

        final TextView version = (TextView) findViewById(R.id.version);
        // Shows the version together with its build number.
        version.setText(ln.getVersionStringWithBuildNumber());
    }


    protected void onResume()
    {
        // should be true whenever this code is running.
        getAnalytics().setOnOptionsPage(true);
        getAnalytics().setTypeFromHierarchy(getAnalytics().getHierarchy());
        super.onResume();

        // Set up the list view.
        final ListView list = (ListView) findViewById(R.id.list);

        // Holds the section headers, drawn with the settings_separator layout. The
        // SeparatedListAdapter adds one row adapter per section.
        final ArrayAdapter<String> sectionAdapter = new ArrayAdapter<String>(this, R.layout.settings_separator);
        final SeparatedListAdapter listAdapter = new SeparatedListAdapter(this, sectionAdapter);
        final Resources rsrc = getResources();

        /*
         * First Section: stations already visited.
         */
        final ArrayList<String> visitChoices = new ArrayList<String>();
        // -1 means no station preset is selected yet.
        final int index = ln.getSelectedStationPresetIndex();
        if (index != -1)
        {
            final Map<String, Object> preset = ln.getStationPresets().get(index);
            visitChoices.add((String) preset.get("name"));
        }
        else
        {
            Resources rsrcs = getResources();
            // With no station selected, the welcome alert is shown and the visited section has no
            // rows.
            LocalNews.getInstance().showAlertTitled(rsrcs.getString(R.string.welcome_title),
                rsrcs.getString(R.string.welcome_msg),
                false);
        }

        // only allow user set locations if we're running an "everything" version of the app.
        if (ln.getOEMType() == LocalNews.OEMType.ALL_STATIONS)
        {
            /*
             * Second Section: other ways to get a new source.
             */
            final ArrayList<String> locationChoices = new ArrayList<String>();
            locationChoices.add(rsrc.getString(R.string.by_city));
            locationChoices.add(rsrc.getString(R.string.by_zipcode));
            // The current-location choice is offered only while the location lookup is enabled.
            if (LocationLookup.getInstance().enabled())
            {
                locationChoices.add(rsrc.getString(R.string.use_current_location));
            }

            // The section titles matter: onListClick tells sections apart by comparing the tapped
            // row's section name with these strings.
            final SettingSection[] sections = {
                new SettingSection(rsrc.getString(R.string.visited_sources), visitChoices),
                new SettingSection(rsrc.getString(R.string.get_local_news), locationChoices),
                // third section: this app's links
                new SettingSection(rsrc.getString(R.string.this_app), mEmailNames)
            };

            for (final SettingSection section : sections)
            {
                final SettingsAdapter settingsAdapter = new SettingsAdapter(this, section.getSettings());
                listAdapter.addSection(section.getTitle(), settingsAdapter);
            }
        }
        else
        {
            /*
             * First (and last) section: this app's email&feedback addresses
             */
            final SettingSection[] sections = {
                new SettingSection(rsrc.getString(R.string.this_app), mEmailNames)
            };

            // Only the links section is shown here, so station choices can't be changed from this
            // version.
            for (final SettingSection section : sections)
            {
                final SettingsAdapter settingsAdapter = new SettingsAdapter(this, section.getSettings());
                listAdapter.addSection(section.getTitle(), settingsAdapter);
            }
        }


        // A new adapter is built on each resume, so a station picked meanwhile shows up.
        list.setAdapter(listAdapter);
        list.setOnItemClickListener(onListClick);

        // Hide the debug option widgets:
        final TextView debugLabel = (TextView) findViewById(R.id.debug_label);
        final ToggleButton domainOverride = (ToggleButton) findViewById(R.id.override_domain);
        final Button domainInfo = (Button) findViewById(R.id.domain_info);
        final Button deviceInfo = (Button) findViewById(R.id.device_info);
        final Button sidInfo = (Button) findViewById(R.id.sid_info);
        final ToggleButton useAnalyticsDevAccount = (ToggleButton) findViewById(R.id.use_analytics_dev_account_button);
        final ToggleButton suppressAds = (ToggleButton) findViewById(R.id.suppress_ad_banners);

        // The debug widgets are always hidden on this screen.
        debugLabel.setVisibility(View.GONE);
        domainOverride.setVisibility(View.GONE);
        domainInfo.setVisibility(View.GONE);
        deviceInfo.setVisibility(View.GONE);
        sidInfo.setVisibility(View.GONE);
        useAnalyticsDevAccount.setVisibility(View.GONE);
        suppressAds.setVisibility(View.GONE);
    }


    /**
     * Pairs a section header with its rows. It keeps the list it is given, so rows added to that
     * list later belong to the section.
     */
    private static class SettingSection
    {
        private final ArrayList<String> mSettings;
        private final String mTitle;


        public SettingSection(String title, ArrayList<String> settings)
        {
            mSettings = settings;
            mTitle = title;
        }


        public ArrayList<String> getSettings()
        {
            return mSettings;
        }


        public String getTitle()
        {
            return mTitle;
        }
    }


    private class LoadZipcodeTask extends AsyncTask<String, Void, ArrayList<Map<String, Object>>>
    {
        private final Activity mCurrentActivity;


        public LoadZipcodeTask()
        {
            // The activity is captured when the task is created and used to start the stations
            // screen or read resources.
            mCurrentActivity = SettingsActivity.this;
        }


        @Override
        protected void onPreExecute()
        {
            // create a progress dialog box
            mDialog = new ProgressDialog(SettingsActivity.this);
            mDialog.setMessage(getResources().getString(R.string.loading));
            mDialog.show();
        }


        @Override
        protected ArrayList<Map<String, Object>> doInBackground(String... zipcode)
        {
            final LocalWireless lw = LocalWireless.getInstance();

            // For a zipcode 12345 the request is "S/?zipcode=12345", where S is the WAP service.
            String feed = String.format("%s/?zipcode=%s",
                lw.getWAPService(),
                zipcode[0]);

            return lw.readStationPresetsFromFeed(getSiteDomain(), feed, getAnalytics());
        }


        @Override
        protected void onPostExecute(ArrayList<Map<String, Object>> presets)
        {
            if (mDialog != null)
            {
                try
				{
                    mDialog.dismiss();
				}
                catch (Exception e)
				{
				}

                mDialog = null;
            }

            // Any presets open the station picker. An empty result shows the not-found alert and
            // leaves this screen open.
            if (presets.size() > 0)
            {
                Intent intent =
                    Activities.createStationsViewActivityWithStations(
                        mCurrentActivity,
                        presets,
                        mSiteDomain);
                mCurrentActivity.startActivityForResult(intent, Constants.PICK_STATION_REQUEST);
            }
            else
            {
                Resources rsrcs = mCurrentActivity.getResources();
                LocalNews.getInstance().showAlertTitled(rsrcs.getString(R.string.sources_notfound_alert_title),
                    rsrcs.getString(R.string.sources_notfound_alert_message),
                    false);
            }
        }
    }


    // item click handles the selected setting.
    private final AdapterView.OnItemClickListener onListClick = new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                final LocalNews ln = LocalNews.getInstance();
                final SeparatedListAdapter adapter = (SeparatedListAdapter) parent.getAdapter();
                final Resources rsrc = getResources();

                // The section a row belongs to decides whether the tap is about a station or about
                // a setting.
                final String section = adapter.getSectionNameForItem(position);

                final int sourceSectionTitleID;
                // The station section's title depends on the OEM type: news_source for
                // single-station versions and visited_sources for the all-stations version.
                if (ln.getOEMType() != LocalNews.OEMType.ALL_STATIONS)
                {
                    sourceSectionTitleID = R.string.news_source;
                }
                else
                {
                    sourceSectionTitleID = R.string.visited_sources;
                }

                // Any row in the station section opens the visited-stations screen.
                if (section.equals(rsrc.getString(sourceSectionTitleID)))
                {
                    Intent intent = Activities.createVisitedStationsViewActivity(
                        SettingsActivity.this,
                        mSiteDomain);
                    startActivityForResult(intent, Constants.PICK_STATION_REQUEST);
                }
                else
                {
                    // Other rows are matched by their text against the choice strings from
                    // onResume.
                    final String setting = (String) adapter.getItem(position);

                    if (setting.equals(rsrc.getString(R.string.by_city)))
                    {
                        Intent intent = Activities.createSelectStateViewActivity(
                            SettingsActivity.this,
                            mSiteDomain);
                        startActivityForResult(intent, Constants.PICK_STATION_REQUEST);
                    }
                    else if (setting.equals(rsrc.getString(R.string.by_zipcode)))
                    {
                        // OK passes the entered text to LoadZipcodeTask, and cancel does nothing.
                        EditTextDialog dialog = new EditTextDialog(
                            SettingsActivity.this,
                            R.layout.zipcode_dialog,
                            setting,
                            R.id.prompt, rsrc.getString(R.string.enter_a_zipcode),
                            R.id.edit, R.id.okay, R.id.cancel,
                            5, 5, new EditTextDialog.Listener()
                            {
                                public void onOkay(final String zipcode)
                                {
                                    new LoadZipcodeTask().execute(zipcode);
                                }


                                public void onCancel()
                                {
                                }
                            });
                        dialog.show();
                    }
                    else if (setting.equals(rsrc.getString(R.string.use_current_location)))
                    {
                        // use the known location right away, otherwise wait for onLocationChanged
                        mLocation = LocationLookup.getInstance().requestLocationUpdates(SettingsActivity.this);
                        // If a location is already known, the search starts at once. Otherwise a
                        // dialog is shown until onLocationChanged delivers a fix and starts the
                        // task.
                        if (mLocation != null)
                        {
                            new loadCurrentLocationTask().execute();
                        }
                        else
                        {
                            // create a progress dialog box
                            mDialog = new ProgressDialog(SettingsActivity.this);
                            mDialog.setMessage(getResources().getString(R.string.determining_location));
                            mDialog.show();
                        }
                    }
                    else
                    {
                        // Finds the link row whose name matches the tapped item and opens the feed
                        // at the same index. The loop ends after the first match.
                        for (int i = 0; i < mEmailNames.size(); ++i)
                        {
                            if (setting == mEmailNames.get(i))
                            {
                                Intent intent = Activities.createLinkViewActivityWithFeed(
                                    SettingsActivity.this,
                                    mEmailFeeds.get(i),
                                    mSiteDomain);
                                // The link page shows the link name as its title, uses the options
                                // title bar and reports under this screen's analytics hierarchy.
                                intent.putExtra("title", setting);
                                intent.putExtra("titlebar", R.layout.options_titlebar);
                                intent.putExtra("analytics_hierarchy", getAnalytics().getHierarchy());
                                startActivity(intent);
                                return;
                            }
                        }
                    }
                }
            }
        };

    /**
     * Searches for stations near mLocation. It is started either by a tap when a fix is already
     * known or by onLocationChanged.
     */
    private class loadCurrentLocationTask extends AsyncTask<Void, Void, ArrayList<Map<String, Object>>>
    {
        private final Activity mCurrentActivity;


        public loadCurrentLocationTask()
        {
            mCurrentActivity = SettingsActivity.this;
        }


        @Override
        protected void onPreExecute()
        {
            // Stopping updates first means no later onLocationChanged starts a second search.
            LocationLookup.getInstance().removeUpdates(SettingsActivity.this);

            // Replaces the "determining location" dialog, if one is showing, with the loading
            // dialog.
            if (mDialog != null)
            {
                try
				{
                    mDialog.dismiss();
				}
                catch (Exception e)
				{
				}
            }

            // create a progress dialog box
            mDialog = new ProgressDialog(SettingsActivity.this);
            mDialog.setMessage(getResources().getString(R.string.loading));
            mDialog.show();
        }


        @Override
        protected ArrayList<Map<String, Object>> doInBackground(Void... unused)
        {
            final LocalWireless lw = LocalWireless.getInstance();

            // Locale.US keeps a period as the decimal mark, and %f gives six decimals. Longitude
            // -87.65 and latitude 41.85 become "long=-87.650000&lat=41.850000".
            String feed = String.format(Locale.US, "%s/?long=%f&lat=%f",
                lw.getWAPService(),
                mLocation.getLongitude(),
                mLocation.getLatitude());

            return lw.readStationPresetsFromFeed(getSiteDomain(), feed, getAnalytics());
        }


        @Override
        protected void onPostExecute(ArrayList<Map<String, Object>> presets)
        {
            if (mDialog != null)
            {
                try
				{
                    mDialog.dismiss();
				}
                catch (Exception e)
				{
				}

                mDialog = null;
            }

            // The fix is cleared once the search finishes.
            mLocation = null;

            if (presets.size() > 0)
            {
                Intent intent =
                    Activities.createStationsViewActivityWithStations(
                        mCurrentActivity,
                        presets,
                        mSiteDomain);
                // With presets the picker opens; with none, the not-found alert is shown.
                mCurrentActivity.startActivityForResult(intent, Constants.PICK_STATION_REQUEST);
            }
            else
            {
                Resources rsrcs = mCurrentActivity.getResources();
                LocalNews.getInstance().showAlertTitled(rsrcs.getString(R.string.sources_notfound_alert_title),
                    rsrcs.getString(R.string.sources_notfound_alert_message),
                    false);
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // remove all options from our menu
        menu.clear();
        return true;
    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // task is done...
        // finished() and send result code to finish outer stack.
        if (requestCode == Constants.PICK_STATION_REQUEST && resultCode == RESULT_OK)
        {
            // Propagates a completed station pick up to whatever opened this screen, then closes.
            setResult(resultCode);
            finish();
        }
    }


    @Override
    protected void onDestroy()
    {
        // Stops location updates so no callback reaches this activity after it is destroyed.
        LocationLookup.getInstance().removeUpdates(this);
        super.onDestroy();
    }


    public void onLocationChanged(Location location)
    {
        // A new fix starts the search at once.
        mLocation = location;
        if (mLocation != null)
        {
            new loadCurrentLocationTask().execute();
        }
    }


    public void onProviderDisabled(String provider)
    {
        // Losing the provider ends the wait: updates stop and the "determining location" dialog is
        // closed.
        mLocation = null;
        LocationLookup.getInstance().removeUpdates(this);
        if (mDialog != null)
        {
            mDialog.dismiss();
            mDialog = null;
        }
    }


    public void onProviderEnabled(String provider)
    {
    }


    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }
}
