package com.garrivan.localnews41.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvarix.android.ui.AsyncImageLoader;
import com.garrivan.localnews41.LocalNews;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Adapter for one section of the stations list. Each row is a Map read by the keys "identifier",
 * "icon", "name", "station_city" and "station_state".
 */
public class StationsAdapter extends BaseAdapter{
	public StationsAdapter(Context context, ArrayList<Map<String, Object>> data, ListView listView){
		//Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		mListView = listView;
		mStations = data;
	}
	
	/**
	 * Make a view to hold each row.
	 * 
	 * Covers these cases:
	 * retrieve an attached View and manage it.
	 * attach a new view and manage it.
	 *  
	 *  @param position
	 *  @param convertView View returned from the adapter
	 *  @param parent ViewGroup
	 */
	public View getView(int position, View convertView, ViewGroup parent){
		View row;
		StationWrapper wrapper;
		// Recycled rows keep their StationWrapper in the tag, so the view lookups happen once per
		// row view.
		if(convertView == null){
			row = mInflater.inflate(R.layout.station_item, null);
			wrapper = new StationWrapper(row);
			row.setTag(wrapper);
		}
		else{
			row = convertView;
			wrapper = (StationWrapper)row.getTag();
		}
		wrapper.populateFrom(mStations.get(position));
		return row;
	}
	
	public int getCount(){
		return mStations.size();
	}
	
	public Object getItem(int position){
		return mStations.get(position);
	}
	
	public long getItemId(int position){
		Map<String, Object> station = mStations.get(position);
		// "identifier" must be a Number. intValue drops any fraction or high bits, and the click
		// handler in StationsViewActivity matches on this same int value.
		Number idNbr = (Number)station.get("identifier");
		return idNbr.intValue();
	}
	
	class StationWrapper{
		StationWrapper(View row){
			this.row = row;
		}
		
		void populateFrom(Map<String, Object> station){
			ImageView iv = getIcon();
			if(iv != null){
				String uri = LocalWireless.getInstance().getURLStringForIcon((String)station.get("icon"));
				// Tag the icon with its URL so a late callback can tell whether this view still
				// waits for that image after the row was recycled.
				iv.setTag(uri);
				/**
				 * Set a callback to handle delayed loading of images.
				 */
				AsyncImageLoader loader = AsyncImageLoader.getInstance();
				Drawable cachedImage = loader.loadDrawable(uri, new AsyncImageLoader.ImageCallback(){
					/**
					 * Load the image asyncronously so as not to fail on I/O.
					 * 
					 * @param imageDrawable
					 * @param imageUrl
					 */
					public void imageLoaded(Drawable imageDrawable, String imageUrl){
						// Look up by tag rather than using the captured view, because the row may
						// now show another station.
						ImageView imageViewByTag = (ImageView)mListView.findViewWithTag(imageUrl);
						if (imageViewByTag != null){
							imageViewByTag.setImageDrawable(imageDrawable);
							imageViewByTag.setTag(null);
						}
					}
				});
				if (cachedImage != null){
					iv.setImageDrawable(cachedImage);
				}
				else{
					//	Set default image.
					iv.setImageResource(R.drawable.ic_menu_refresh);
				}
				
				/**
				 * Set the fields other than the image.
				 */
				getTitle().setText((String)station.get("name"));
				getLabel().setText(String.format("%s %s", station.get("station_city"), station.get("station_state")));
				
				// Clear the checkmark first, since a recycled row may still carry one from an
				// earlier station.
				getAccessory().setImageDrawable(null);
				LocalNews ln = LocalNews.getInstance();
				int index = ln.getSelectedStationPresetIndex();
				// -1 means no preset is selected.
				if (index != -1){
					Number idNbr = (Number) station.get("identifier");
					Object selectedStationPresetId = ln.getStationPresets().get(index).get("identifier");
					// Both identifiers must be the same boxed Number type, because equals compares
					// the type as well as the value.
					if (idNbr.equals(selectedStationPresetId)){
						getAccessory().setImageResource(R.drawable.checkmark_small);
					}
				}
			}
		}
		
		/**
		 * These getters look the view up on first use and keep it for the life of the row.
		 */
		ImageView getAccessory(){
			if (accessory == null){
				accessory = (ImageView)row.findViewById(R.id.disclosure);
			}
			return accessory;
		}
		
		ImageView getIcon(){
			if (icon == null) {
				icon = (ImageView)row.findViewById(R.id.icon);
			}
			return icon;
		}
		
		TextView getLabel(){
			if (label == null) {
				label = (TextView)row.findViewById(R.id.label);
			}
			return label;
		}
		
		TextView getTitle(){
			if (title == null) {
				title = (TextView)row.findViewById(R.id.title);
			}
			return title;
		}
		
		private ImageView accessory = null;
		private ImageView icon = null;
		private TextView label = null;
		private TextView title = null;
		
		private View row = null;
	}
	
	private final LayoutInflater mInflater;
	private final ListView mListView;
	private final ArrayList<Map<String, Object>> mStations;
}
