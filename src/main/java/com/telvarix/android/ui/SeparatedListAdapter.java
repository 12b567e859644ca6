package com.telvarix.android.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Flattens sections in insertion order, each as one header row followed by its adapter's rows.
 * Sections A (2 items) and B (3) give: 0 header A, 1-2 A items, 3 header B, 4-6 B items;
 * getCount() is 7.
 */
public class SeparatedListAdapter extends BaseAdapter {
	
	private final Map<String,Adapter> mSections = new LinkedHashMap<String,Adapter>();
	private final ArrayAdapter<String> mHeaders;
	/**
	 * Headers are type 0; each section's own types are shifted past 0 and past all earlier
	 * sections' types.
	 */
	private final static int TYPE_HEADER= 0;
	
	public SeparatedListAdapter( Context context, ArrayAdapter<String> sepArrayAdapter) {
		mHeaders = sepArrayAdapter;

	}
	
	// override getViewTypeCount and getItemViewType to make the wrapped adapters (sections)
	// aware of the header items
	public int getViewTypeCount() {
		int total = 1; // the header type plus the view types of all wrapped adapters
		for (Adapter adapter : mSections.values())
			total += adapter.getViewTypeCount();
		return total;
	}
    
   /**
    * Header items are not enabled, so they can't be selected or clicked.
    */
   public boolean areAllItemsEnabled() {
       return false;
   }

   /**
    * Header rows are disabled because they report TYPE_HEADER.
    */
   public boolean isEnabled(int position) {
       return (getItemViewType(position) != TYPE_HEADER);
   }
	public int getItemViewType(int position) {
		// If A has 2 view types and B has 1, A rows get 1-2 and B rows get 3.
		int type = 1;
		for (Object section : this.mSections.keySet()) {
			Adapter adapter = mSections.get(section);
			int size = adapter.getCount() + 1;
			
			if (position == 0) 
				return TYPE_HEADER;
			
			if (position < size) return type + adapter.getItemViewType(position - 1);
			
			// otherwise jump into next section
			position -= size;
			type += adapter.getViewTypeCount();
		}
		
		// position lies past the last section
		return -1;
	}
	
	public void addSection(String section, Adapter adapter) {
		// An empty or null name becomes the current header count, e.g. "2" for the third section.
		// Names must be distinct: a repeated name adds another header but replaces the earlier map
		// entry in its old slot.
		if (section == null || section.length() == 0)
			section = Integer.toString(mHeaders.getCount());
		// Header index and map order must match, since getView looks headers up by section index.
		this.mHeaders.add(section);
		this.mSections.put(section, adapter);
	}

	public Object getItem(int position) {
		for (Object section : this.mSections.keySet()) {
			Adapter adapter = mSections.get(section);
			int size = adapter.getCount() + 1;
			
			if (position == 0) return section;
			if (position < size) return adapter.getItem(position - 1);
		
			// otherwise jump into next section
			position -= size;
		}
		return null;
	}

	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for (Adapter adapter : this.mSections.values())
			total += adapter.getCount() + 1;
		return total;
	}

	/**
	 * Header rows are drawn by mHeaders at the section index; convertView is handed on as given,
	 * relying on getItemViewType to keep header and item views apart.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum = 0;
		for (Object section : this.mSections.keySet()) {
			Adapter adapter = mSections.get(section);
			int size = adapter.getCount() + 1;
			
			if (position == 0) 
				return mHeaders.getView(sectionnum, convertView, parent);
			
			if (position < size) return adapter.getView(position - 1, convertView, parent);
		
			// otherwise jump into next section
			position -= size;
			sectionnum++;
		}
		return null;
	}
	
	public long getItemId(int position) {
        for (Object section : this.mSections.keySet()) {
                Adapter adapter = mSections.get(section);
                int size = adapter.getCount() + 1;

                if (position == 0) return mHeaders.getItemId(position);
                if (position < size) return adapter.getItemId(position - 1);

                // otherwise jump into next section
                position -= size;
        }
        return position;
	}
	
	// Return the section name for the given list position
	public String getSectionNameForItem( int position) {
		for (Object section : this.mSections.keySet()) {
			Adapter adapter = mSections.get(section);
			int size = adapter.getCount() + 1;
			// A header row maps to its own section name; positions past the end give "".
			if( position < size)
				return (String)section;
	        // otherwise jump into next section
	        position -= size;
		}
				
		return "";
	}

}
