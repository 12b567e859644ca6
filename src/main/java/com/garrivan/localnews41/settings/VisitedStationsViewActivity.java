/*
 * Reuses the station list screen to show the saved station presets, adding menu items that delete
 * the selected preset or all of them. getStations is overridden to return the presets from
 * LocalNews, so the inherited populateList and click handler work on that list. mSelectedSID holds
 * the row id from list selection events and decides whether the delete-selected item is offered.
 */
package com.garrivan.localnews41.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.telvarix.android.ui.SeparatedListAdapter;
import com.garrivan.localnews41.Constants;
import com.garrivan.localnews41.LocalNews;
import com.garrivan.localnews41.R;

import java.util.ArrayList;
import java.util.Map;

public class VisitedStationsViewActivity extends StationsViewActivity{
    @Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
        // These are selection events, such as highlighting a row with a key or trackball, not
        // taps; taps go to the inherited click handler. Zero stands for no selection, the same
        // value the parent click handler ignores.
        mListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	public void onItemSelected(AdapterView<?> parent,
        	final View view, int position, long sid){
        		mSelectedSID = (int)sid;
        	}
        	
        	public void onNothingSelected(AdapterView<?> parent){
        		mSelectedSID = 0;
        	}
        });
	}
	
    @Override
    /**
     * Override to filter for the menu.
     */
    public boolean onPrepareOptionsMenu(Menu menu){
    	menu.clear();
    	// The delete-selected item appears only while a row with a nonzero id is selected.
    	if (0 != mSelectedSID){
    		menu.add(0, Constants.MENU_DELETE_SELECTED, 0, R.string.delete_selected_station).setIcon(R.drawable.ic_input_delete);
    	}
    	SeparatedListAdapter adapter = (SeparatedListAdapter)mListView.getAdapter();
    	// The delete-all item appears only when the list adapter holds at least one row.
    	if (0 < adapter.getCount()){
    		menu.add(0, Constants.MENU_DELETE_ALL, 0, R.string.delete_all_stations).setIcon(R.drawable.ic_delete);
    	}
    	
    	return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item){
		LocalNews ln = LocalNews.getInstance();
		switch(item.getItemId()){
		case Constants.MENU_DELETE_ALL:
			/**
			 * Delete all.
			 */
			ln.deleteAllStationPresets();
			// The list is rebuilt from the emptied presets before the screen finishes.
			populateList();
			finish();
			return true;
		case Constants.MENU_DELETE_SELECTED:
			/**
			 * Delete selected.
			 */
			ln.deleteStationPresetByIdNbr(mSelectedSID);
			// The list is rebuilt from the updated presets, and getStations is read again so that
			// removing the last station closes the screen.
			populateList();
			
			/**
			 * If we deleted the only list item, finish.
			 */
			if (0 == getStations().size()){
				finish();
			}
			return true;
		}

		// Any other item id is reported as not handled.
		return false;
	}
	
    @Override
    protected ArrayList<Map<String, Object>> getStations(){
    	return LocalNews.getInstance().getStationPresets();
    }
    
    @Override
    protected int getTitleResource(){
    	return R.string.visited_sources;
    }
	
    /**
     * Holds zero until a row is selected, and is reset to zero when nothing is selected.
     */
    private int mSelectedSID;
}
