/*
 * Shows news stations grouped into sections by each station's "language" value; tapping a station
 * saves it as a preset, marks it selected and closes the screen with RESULT_OK. onCreate sets the
 * title and analytics, calls populateList, which builds a SeparatedListAdapter holding one
 * StationsAdapter per language, and then installs the click handler. Both populateList and the
 * click handler read from getStations, and getTitleResource sets the title; subclasses override
 * these two hooks to reuse the screen for other station lists.
 */
package com.garrivan.localnews41.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telvarix.android.ui.SeparatedListAdapter;
import com.telvarix.apex.diagnostics.Assert;
import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalNews;
import com.garrivan.localnews41.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StationsViewActivity extends LSNActivity{
    @Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setContentView(R.layout.stations_layout, R.layout.options_titlebar);
        
        mListView = (ListView)findViewById(R.id.list);
        
        setTitle(getTitleResource());
        setImpressionTitle(getTitleResource());

		Bundle extras = getIntent().getExtras();
		// With no extras the feed is the empty string, and the analytics page URL is set only when
		// the feed passes isValidString.
		String feed = extras != null ? extras.getString("feed") : "";
		if (StringUtils.isValidString(feed)) {
			getAnalytics().setPageURL(feed);
		}
		
        populateList();
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	public void onItemClick(AdapterView<?> parent,
        	final View view, int position, long sid){
        		// sid is the row id, which StationsAdapter.getItemId takes from the station's
        		// "identifier". A zero id is ignored, so only rows with a nonzero id select
        		// anything.
        		if (0 != sid){
        	        LocalNews ln = LocalNews.getInstance();
        	        
        	        // Finds the first station whose identifier equals sid, compared through
        	        // intValue (identifier 42 matches sid 42), and stores it as a preset. If none
        	        // matches, no preset is added, but the selection below is still tried.
        	        Iterator<Map<String, Object>> ii = getStations().iterator();
        	        while (ii.hasNext()){
        	        	Map<String, Object> station = ii.next();
        	            Number identifier = (Number)station.get("identifier");
        	            if (identifier.intValue() == sid) {
        	            	ln.addStationPreset(station);
        	            	break;
        	            }
        	        }
        			SeparatedListAdapter adapter = (SeparatedListAdapter)parent.getAdapter();
        	        // The selection runs after the preset is added, so a station found above is
        	        // already among the presets when it is selected by id.
        	        ln.selectStationPresetByIdNbr((int)sid);
        	        // Redraws the rows so StationsAdapter can show the checkmark against the newly
        	        // selected preset before the screen finishes.
        	        adapter.notifyDataSetChanged();

        	        setResult(RESULT_OK);
        	        finish();
        		}
        	}
        });
	}
	
    @Override
    protected void onResume(){
		getAnalytics().setOnOptionsPage(true);
		getAnalytics().setTypeFromHierarchy(getAnalytics().getHierarchy());
		super.onResume();
    }
	
    /**
     * Override to filter for the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	// Clearing the menu and returning true leaves this screen with no options items.
    	menu.clear();
    	
    	return true;
    }
	
    /**
     * Subclasses override this to supply a different station list, such as saved presets.
     */
    protected List<Map<String, Object>> getStations(){
    	List<Map<String, Object>> stations = getStationsParam();
    	Assert.condition(null != stations, "expected stations param!");
    	return stations;
    }
    
    protected int getTitleResource(){
    	return R.string.select_news_source;
    }
    
    protected void populateList(){
        // The old adapter is detached before the sections are rebuilt, so this method can be
        // called again to refresh the list.
        mListView.setAdapter(null);

        
        // The TreeMap orders sections by language key in natural string order. The HashMap passed
        // in is empty, so the map starts empty.
        Map<String, ArrayList<Map<String, Object>>> languageDict = new TreeMap<String, ArrayList<Map<String, Object>>>(new HashMap<String, ArrayList<Map<String, Object>>>());
		for (Map<String, Object> preset : getStations()) {
			String language = (String) preset.get("language");
			ArrayList<Map<String, Object>> stationList = languageDict.get(language);
			// The first station seen for a language creates that language's list. Within a
			// section, stations keep the order given by getStations.
			if (stationList == null) {
				stationList = new ArrayList<Map<String, Object>>();
				languageDict.put(language, stationList);
			}
			stationList.add(preset);
		}

		/**
		 * Create the "adapter" (okay, it's a big ball of stuff).
		 */
        ArrayAdapter<String> sectionAdapter = new ArrayAdapter<String>(this, R.layout.settings_separator);
        SeparatedListAdapter listAdapter = new SeparatedListAdapter(this, sectionAdapter);
        
		// values() and keySet() of the same TreeMap iterate in one key order, so listsObjects[i]
		// is the list for keys[i].
		Object[] listsObjects = languageDict.values().toArray();
		Object[] keys = languageDict.keySet().toArray();
		LocalNews ln = LocalNews.getInstance();
		for (int i = 0; i < languageDict.size(); ++i) {
			ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) listsObjects[i];

			String sectionTitle;
			// With two or more languages, each section is titled with the language name LocalNews
			// gives for its key; for example, keys "en" and "es" give two named sections. With a
			// single language, the section uses the generic news sources title instead.
			if (languageDict.size() > 1) {
				String key = (String) keys[i];
				sectionTitle = ln.getLanguageName(key);
			} else {
				sectionTitle = getString(R.string.news_sources);
			}

			// Each StationsAdapter gets mListView so that its image callbacks can find icon views
			// by their URL tag.
			StationsAdapter stationsAdapter = new StationsAdapter(this, list, mListView);
			listAdapter.addSection(sectionTitle, stationsAdapter);
		}
        
        mListView.setAdapter(listAdapter);
    }

    protected ListView mListView;
}
