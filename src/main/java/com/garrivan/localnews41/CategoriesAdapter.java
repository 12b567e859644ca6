package com.garrivan.localnews41;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * The <code>CategoriesAdapter</code> creates and manages the views of list items in UI.
 * 
 */
public class CategoriesAdapter extends BaseAdapter {
	
    /**
     * The LayoutInflater used to generate views
     */
    private final LayoutInflater mInflater;
   
    /**
     * The immutable Categories list
     */
	private final List<Category> mImuttableCategories;
    
    /** 
     * The ListView instance associated with this adapter. 
     */
    private final ListView mListView;
	
	/**
	 * The Constructor.
	 * 
	 * @param context instance of the activity's context
	 * @param inImmutableCategories list of the Category objects to display
	 * @param listView the ListView associated with this adapter
	 */
	public CategoriesAdapter(Context context, List<Category> inImmutableCategories, ListView listView) {
		// The list is kept by reference, so later changes to it appear on the next redraw.
		mImuttableCategories = inImmutableCategories;
		mInflater = LayoutInflater.from(context);
		mListView = listView;
	}
	
    /**
     * {@inheritDoc}
     * 
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() { 
    	// A null list shows as zero rows. getItem and getView assume the list is non-null, which
    	// holds while the count keeps them from being called.
    	return ((mImuttableCategories != null) ? mImuttableCategories.size() : 0);
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    public Category getItem(int position) { 
    	return mImuttableCategories.get(position); 
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) { 
    	// The position doubles as the id, so ids are not stable if the list order changes.
    	return position;
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
	public View getView(int position, View convertView, ViewGroup parent) {
        // Get the current Channel Content that we need to display
		Category info = mImuttableCategories.get(position);
		
        View result = null;
        ItemWrapper wrapper = null;
        // A fresh row is inflated for every position; convertView is not reused
        if (true) {
            // Each category supplies its own row layout, so rows at different positions may use
            // different layouts.
            result = mInflater.inflate(info.getLayoutResource(), null);
            wrapper = info.newViewWrapperForRow(result, mListView);
            // The wrapper is kept as the row's tag, so it stays attached to the view it was built
            // for.
            result.setTag(wrapper);
            // need to set background programatically. Otherwise, background shows up as a solid color
	    	Theme theme = LocalWireless.getInstance().getContentProvider().getTheme();
	    	result.setBackgroundDrawable(theme.newTableCellBackground());
        }
        
        // Populate the appropriate views with the data
        wrapper.populate();
        
		return result;
	}
}
