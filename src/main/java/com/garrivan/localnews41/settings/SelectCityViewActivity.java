/*
 * Shows the cities listed in a feed and turns a tap into a station choice. onCreate reads the feed
 * and keeps its site domain and child nodes in fields, then lists the nodes. A tap starts
 * LoadTask, which reads the tapped node's feed attribute in the background and fetches station
 * presets for it. Several presets open a station list for picking, while a single preset is stored
 * and selected directly. Either way, a RESULT_OK for PICK_STATION_REQUEST finishes this screen
 * with the same result, so the screens that opened it can close too.
 */
package com.garrivan.localnews41.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvarix.apex.diagnostics.Assert;
import com.garrivan.localnews41.Activities;
import com.garrivan.localnews41.Constants;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * SelectCityViewActivity displays list of cities from the current state to choose.
 */
public class SelectCityViewActivity extends LSNActivity
{
    private String mSiteDomain;
    /**
     * Children of the lsn root, in document order. They back the CityAdapter, and tap positions
     * are used as indexes into this list.
     */
    private List<Node> mNodes;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final LocalWireless lw = LocalWireless.getInstance();

        setContentView(R.layout.stations_layout, R.layout.options_titlebar);
        setTitle(R.string.select_city);

        ListView list = (ListView) findViewById(R.id.list);

        String feed = getFeedParam();
        // The feed to show must come in as a parameter; there is no default.
        Assert.condition(feed != null, "expected feed param!");

        Document doc = lw.readFeed(getSiteDomain(), feed, getAnalytics());
        Assert.condition(doc != null, "SelectCity expected an xml doc");

        // The root's site attribute is used instead of getSiteDomain() for the preset request and
        // is passed on to the stations screen.
        mSiteDomain = doc.selectSingleNode("lsn").valueOf("@site");
        mNodes = doc.selectNodes("/lsn/*");
        CityAdapter listAdapter = new CityAdapter(SelectCityViewActivity.this, mNodes);
        list.setAdapter(listAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row position is boxed as the task argument and read back as position[0].
                new LoadTask().execute(Integer.valueOf(position));
            }
        });
    }


    @Override
    protected void onResume()
    {
        getAnalytics().setOnOptionsPage(true);
        getAnalytics().setTypeFromHierarchy(getAnalytics().getHierarchy());

        super.onResume();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // task is done...
        // finished() and send result code to finish outer stack.
        if (requestCode == Constants.PICK_STATION_REQUEST && resultCode == RESULT_OK)
        {
            // Passes RESULT_OK up and closes, so each screen in the chain that asked with
            // PICK_STATION_REQUEST closes in turn.
            setResult(resultCode);
            finish();
        }
    }


    @Override
    // override the created menu because we don't want options ...
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Clearing the menu and returning true leaves it empty.
        menu.clear();
        return true;
    }


    /**
     * Use an AsyncTask to fetch the data, to avoid blocking the UI thread during network latency.
     */
    private class LoadTask extends AsyncTask<Integer, Void, ArrayList<Map<String, Object>>>
    {
        // create a progress dialog box
        private ProgressDialog mDialog = new ProgressDialog(SelectCityViewActivity.this);
        private String mFeed;


        @Override
        protected void onPreExecute()
        {
            // The dialog is created with the task and shown before the network read starts.
            mDialog.setMessage(getResources().getString(R.string.loading));
            mDialog.show();
        }


        @Override
        protected ArrayList<Map<String, Object>> doInBackground(Integer... position)
        {
            final LocalWireless lw = LocalWireless.getInstance();
            // The feed is kept in a field so onPostExecute can put it into the stations screen's
            // "feed" extra.
            mFeed = mNodes.get(position[0]).valueOf("@feed");
            return lw.readStationPresetsFromFeed(mSiteDomain, mFeed, getAnalytics());
        }


        @Override
        protected void onPostExecute(ArrayList<Map<String, Object>> presets)
        {
            if (mDialog != null)
            {
                try
				{
                    // Any exception from dismiss is swallowed so the presets are still handled.
                    mDialog.dismiss();
				}
                catch (Exception e)
				{
				}

                mDialog = null;
            }

            // Two or more presets: the user picks one on the stations screen, and its result
            // returns through onActivityResult.
            if (presets.size() > 1)
            {
                Intent intent = Activities.createStationsViewActivityWithStations(
                    SelectCityViewActivity.this,
                    presets,
                    mSiteDomain);
                intent.putExtra("feed", mFeed);
                SelectCityViewActivity.this.startActivityForResult(intent, Constants.PICK_STATION_REQUEST);
            }
            else if (presets.size() == 1)
            {
                // Exactly one preset skips the picker: it is added, selected by its "identifier"
                // value, and this screen finishes with RESULT_OK. With zero presets neither branch
                // runs, so the dialog just closes and the city list stays.
                Map<String, Object> preset = presets.get(0);

                ln.addStationPreset(preset);
                ln.selectStationPresetByIdNbr((Integer) preset.get("identifier"));

                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
