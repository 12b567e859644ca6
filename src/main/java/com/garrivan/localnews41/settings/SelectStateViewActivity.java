/*
 * Lists the states from the WAP service's states feed and opens the city list for the tapped
 * state. onCreate reads the feed and fills two parallel lists from each child of the lsn root.
 * Names are shown in the list, and feeds are kept for the tap handler at the same index. The city
 * screen is started for PICK_STATION_REQUEST, and a RESULT_OK coming back finishes this screen
 * with the same result.
 */
package com.garrivan.localnews41.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrivan.localnews41.Activities;
import com.garrivan.localnews41.Constants;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.R;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * SelectStateViewActivity displays list of states to choose.
 */
public class SelectStateViewActivity extends LSNActivity
{
    /**
     * Parallel to mNames: entry i of each comes from the same node, so the position of a tapped
     * row picks its feed.
     */
    private ArrayList<String> mFeeds;
    private ArrayList<String> mNames;
    private String mSiteDomain;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final LocalWireless lw = LocalWireless.getInstance();

        setContentView(R.layout.stations_layout, R.layout.options_titlebar);
        setTitle(R.string.select_state);

        ListView list = (ListView) findViewById(R.id.list);
        mFeeds = new ArrayList<String>();
        mNames = new ArrayList<String>();

        // For a service value S the request is "S/?feed=states".
        String feed = String.format("%s/?feed=states", lw.getWAPService());

        Document doc = lw.readFeed(getSiteDomain(), feed, getAnalytics());

        // When the feed can't be read, both lists stay empty, an empty list is shown and
        // mSiteDomain stays null.
        if (doc != null)
        {
            // The domain named by the feed's root is handed on to the city screen.
            mSiteDomain = doc.selectSingleNode("lsn").valueOf("@site");
            List<Node> nodes = doc.selectNodes("/lsn/*");

            for (Node node: nodes)
            {
                mFeeds.add(node.valueOf("@feed"));
                mNames.add(node.valueOf("@name"));
            }
        }

        // Each row uses the citystate_item layout, with the name in R.id.title.
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, R.layout.citystate_item, R.id.title, mNames);
        list.setAdapter(listAdapter);

        list.setOnItemClickListener(onListClick);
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
        // task is done...
        // finished() and send result code to finish outer stack.
        if (requestCode == Constants.PICK_STATION_REQUEST && resultCode == RESULT_OK)
        {
            // Propagates the station pick upward and closes this screen.
            setResult(resultCode);
            finish();
        }
    }


    // item click opens the city list of the selected state.
    private final AdapterView.OnItemClickListener onListClick = new AdapterView.OnItemClickListener()
        {
            private final Activity mCurrentActivity = SelectStateViewActivity.this;

            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The city screen gets the tapped state's feed and the domain from this screen's
                // feed.
                Intent intent = Activities.createSelectCityViewActivityWithFeed(
                    mCurrentActivity,
                    mFeeds.get(position),
                    mSiteDomain);
                mCurrentActivity.startActivityForResult(intent, Constants.PICK_STATION_REQUEST);
            }
        };


    @Override
    // override the created menu because we don't want any options ...
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Leaves the options menu empty.
        menu.clear();
        return true;
    }
}
