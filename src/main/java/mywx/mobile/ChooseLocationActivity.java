/*
 * Lets the user type a place name, runs the location search on a background thread behind a
 * progress dialog, and lists the matches. Tapping a match returns its label, latitude and
 * longitude to the caller with result code 1 and closes the screen. LaunchSearch is reached from
 * the button or the keyboard action and creates the dialog and a Search thread. That thread uses
 * mHandler and runOnUiThread to clear and refill the shared SearchResultsArray adapter on the UI
 * thread. mProg is shared by the dialog's OK button, the handler's dismiss message and the search
 * result code.
 */
package mywx.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mywx.data.utils.Config;
import mywx.data.utils.GoogleSearchMatchProvider;
import mywx.utils.UserLocation;

public class ChooseLocationActivity extends Activity implements View.OnClickListener{
	private Button btn;
	ListView mListView;
	EditText tv;
	TextView prompt;
	String noneprompt;
	String someprompt;
	private ProgressDialog mProg;
	/**
	 * Delay of 2 * 1000 = 2000 ms before the dialog closes after a search with no matches.
	 */
	private static final int DIALOG_DISMISS_DELAY = 2 * 1000;
	/**
	 * Message codes handled by mHandler; the search thread sends them so that changes to the list
	 * and the dialog run on the UI thread.
	 */
	private static final int RESET_VIEWLIST = 0;
	private static final int DIALOG_DISMISS = 1;
	/**
	 * Backing list given to the adapter, which adds and clears items through it.
	 */
	private ArrayList<UserLocation>mInitList;
	private SearchResultsArray mAdapter;
	
	/**
	 * Created along with the activity, so it handles messages on the UI thread. RESET_VIEWLIST
	 * empties the results and their cached rows, and DIALOG_DISMISS closes whichever dialog mProg
	 * holds at that moment.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RESET_VIEWLIST:
				((SearchResultsArray) ChooseLocationActivity.this.mListView
						.getAdapter()).reset();					
				break;
			case DIALOG_DISMISS:
				mProg.dismiss();
				break;
			default:
				break;
			}
		}
	};
	
    /** Interface provided by your application to map from detected search terms to actual query. */
    public interface ISearchMatchProvider {
        /**
         * Perform a query with the indicated query string and return the matching locations.
         * 
         * @param ctx Context parent context
         * @param constraint what to search for
         * @param baseUriIndex the index of the search engine to try first
         * @return the matching locations
         */
        ArrayList<UserLocation> getMatches(Context ctx, String constraint, int baseUriIndex);
        
        /**
         * Convert the selected value from the list to an appropriate query string
         * 
         * @param selected the item in the list that was seleted
         * @return String the resulting query string
         */
        String convertSelection(String selected);

    }
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Resources res = this.getResources();
		String pckg = this.getPackageName();
		// Layout, views, strings and drawables are found by name through getIdentifier at runtime
		// rather than through generated resource constants, so each name used here must exist in
		// the package's resources.
		setContentView(res.getIdentifier("chooselocation", "layout", pckg));
		btn = (Button) findViewById(res.getIdentifier("searchagain", "id", pckg));
		tv = (EditText) findViewById(res.getIdentifier("searchText", "id", pckg));
		btn.setOnClickListener(this);
		prompt = (TextView) findViewById(res.getIdentifier("searchresultsprompt", "id", pckg));		
		someprompt = getResources().getString(res.getIdentifier("chooselocationprompt", "string", pckg));
		prompt.setText(someprompt);
		prompt.setVisibility(View.VISIBLE);
		noneprompt = getResources().getString(res.getIdentifier("nolocationprompt", "string", pckg));
		
		mListView = (ListView) findViewById(res.getIdentifier("searchList", "id", pckg));
		mInitList = new ArrayList<UserLocation>();
		mAdapter = new SearchResultsArray(this, res.getIdentifier("searchresultsitem", "layout", pckg), mInitList);	
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked UserLocation goes back in the result Intent under the keys label,
				// lat and lon, and the caller sees result code 1.
				UserLocation loc = (UserLocation)mListView.getAdapter().getItem(position);
				Intent intent = new Intent();
				intent.putExtra("label", loc.label);
				intent.putExtra("lat",  loc.lat);
				intent.putExtra("lon", loc.lon);
				setResult(1, intent);
				finish();
			}
		});
		
		// Any editor action from the search field, such as the enter key, starts a search;
		// returning false also leaves the event to the default handling.
		tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 
		        // If triggered by an enter key, this is the event; otherwise, this is null.
		    	ChooseLocationActivity.this.LaunchSearch();
                return false;
		    }
		});
	}

	@Override
	public void onClick(View view) {
		LaunchSearch();
	}
	
	private void LaunchSearch() {
		String query;
		query = tv.getEditableText().toString();
		// Empty text starts no thread and shows no dialog.
		if (query != null && !(query.length() == 0)) {
			// The query is passed to String.format as the argument for the searchingfor string,
			// which becomes the dialog's message.
			String sfor=String.format(getResources().getString(getResources().getIdentifier("searchingfor", "string", getPackageName())), query);	

			mProg = new ProgressDialog(this);
			// The Search constructor calls start(), so the thread is already running while the
			// dialog is still being set up; it receives mProg so it can change the dialog's
			// message later.
			Search searchThread = new Search(this, query, mProg);
			// OK interrupts the search thread and closes the dialog; the result posting in
			// Search.run does not check the interrupt flag.
			mProg.setButton("OK", new android.content.DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton) {
					searchThread.interrupt();
					dialog.dismiss();
			    }
			});
			mProg.setMessage(sfor);
			mProg.show();
		}
	}

	/**
	 * Worker thread that runs the blocking location query off the UI thread and hands every view
	 * change back to it.
	 */
	private class Search extends Thread implements Runnable {
		Activity activity;
		String searchText;
		ProgressDialog prog;
		ArrayList<UserLocation> mSearchResults;

		
		public Search(Activity activity, String searchText, ProgressDialog prog) {
			this.activity = activity;
			this.searchText = searchText;
			this.prog = prog;
			start();
		}
		
		public void run() {
	        ListView lv = (ListView) activity.findViewById(activity.getResources().getIdentifier("searchList", "id", getPackageName()));        	

	        // empty the previous results
			mHandler.sendEmptyMessage(RESET_VIEWLIST);
			// The reset message is queued before the result Runnable is posted, so the old items
			// are cleared before the new ones are added.
			final SearchResultsArray adapter = (SearchResultsArray)lv.getAdapter();
			// Runs on this worker thread and can block while the query is made;
			// Config.MAX_LOCATION_SEARCH_MATCH is passed as the third argument.
			mSearchResults = new GoogleSearchMatchProvider().getMatches(activity, searchText, Config.MAX_LOCATION_SEARCH_MATCH);
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// With matches, the dialog is dismissed, each result is appended in order, and
					// the list is told to redraw. With none, the dialog stays up showing the
					// nofind string until the delayed DIALOG_DISMISS closes it.
					if (mSearchResults.size() > 0) {
						mHandler.sendEmptyMessage(DIALOG_DISMISS);
						for (UserLocation loc : mSearchResults) {
								adapter.add(loc);
						}
						lv.setSelector(getResources().getIdentifier("listselected", "drawable", getPackageName()));
						adapter.notifyDataSetChanged();
					}
					else {
						prog.setMessage(activity.getString(activity.getResources().getIdentifier("nofind", "string", activity.getPackageName())));
						// update message and dismiss after a delay
						mHandler.sendEmptyMessageDelayed(DIALOG_DISMISS, DIALOG_DISMISS_DELAY);
					}
				}
			});
			
	    } 
	}//end class Search
	
	
	/**
	 * Adapter that builds each row once and keeps it in mShowViewList by position instead of
	 * recycling convertView, so reset must clear both the items and this cache.
	 */
	private class SearchResultsArray extends ArrayAdapter<UserLocation> {
		int resourceID;
		List<View> mShowViewList; 

        public SearchResultsArray(Context context, int textViewResourceId, ArrayList<UserLocation> objects) {
                super(context, textViewResourceId, objects);
                resourceID = textViewResourceId;
    			mShowViewList = new ArrayList<View>();
        }
        
       
        @Override        
        public View getView(int position, View convertView, ViewGroup parent) {
                View v;
                // A position below the cache size reuses the stored view; any other position
                // inflates a new row and appends it to the cache.
                if (mShowViewList.size() > position) {
                    v = mShowViewList.get(position);
                } else {
                    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(resourceID, null);
                    int listsel0 = getResources().getIdentifier("listselector0", "drawable", getPackageName());
                    int listsel1 = getResources().getIdentifier("listselector1", "drawable", getPackageName());
                	
                    // Row backgrounds alternate on the low bit of the position: position 0 gives 0
                    // & 1 = 0 and listselector1, while position 3 gives 3 & 1 = 1 and
                    // listselector0.
                    int[] colors = {listsel1, listsel0};
                    v.setBackgroundDrawable(v.getResources().getDrawable(colors[position & 1]));
                    TextView tv = (TextView) v.findViewById(getResources().getIdentifier("searchresultsitem", "id", getPackageName()));
                    String showLabel = getItem(position).label;
                    // The label "My Weather" is shown as "Add My Weather"; other labels, and null,
                    // are shown unchanged.
                    if(showLabel!=null && showLabel.equals("My Weather"))
                        showLabel="Add "+showLabel;
                    tv.setText( showLabel);
                    mShowViewList.add(v);
                }
                return v;
        }
        
        /**
         * Runs through RESET_VIEWLIST before each new result set; clearing only the items would
         * let cached rows from the previous search appear at the new positions.
         */
        public void reset()
        {
        	this.clear();
			mShowViewList.clear();        	
        }
        
	}
	
}
