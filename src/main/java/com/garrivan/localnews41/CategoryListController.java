/*
 * Drives one category screen. refresh and showContent reload the category and run FetchCategory,
 * which applies the saved search location in the background, then inflates the list, fills a
 * sectioned adapter and sets up the header bar on the UI thread. The header shows one of two
 * things: a city/state or zip code with a compass button that opens a choice dialog, or a contact
 * bar with call and map buttons. A location can come from the station, from typed text or from a
 * device fix. A fix goes through loadCurrentLocation into one of two feed tasks, picked by
 * mCityStateLookup, and each task calls refresh when the category accepts the answer.
 */
package com.garrivan.localnews41;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telvarix.android.gps.LocationLookup;
import com.telvarix.android.navigation.NavigationController;
import com.telvarix.android.ui.EditTextDialog;
import com.telvarix.android.ui.SeparatedListAdapter;
import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.analytics.Analytics;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.Node;

public class CategoryListController extends NavigationController implements LocationListener
{
	private final LSNActivity mActivity;
	private final Category mCategory;
	/**
	 * Set just before a fix is requested. True sends the fix to the city/state feed and false to
	 * the zip code feed when loadCurrentLocation runs.
	 */
	private boolean mCityStateLookup;
	/**
	 * Holds a device fix from its arrival until loadCurrentLocation has built its feed URL. It is
	 * cleared there and when the provider is disabled.
	 */
	private android.location.Location mLocation;
	/**
	 * Progress dialog shown while waiting for a first fix. It is dismissed and cleared once a fix
	 * arrives or the provider is disabled.
	 */
	private ProgressDialog mDialog;
	
	public CategoryListController(LSNActivity inActivity, Category inCategory)
	{
		mActivity = inActivity;
		mCategory = inCategory;
	}
	
	@Override
	public boolean hasRefresh()
	{
		return true;
	}

	@Override
	public void refresh()
	{
		// A refresh is the same as a first show: the category is refreshed and the whole screen is
		// rebuilt by FetchCategory.
		showContent();
	}

	@Override
	public void showContent()
	{
		mCategory.refresh();
		new FetchCategory().execute();
	}

	private void loadCurrentLocation()
	{
		// Requires mLocation to be set. Updates are stopped first so that later fixes do not start
		// further lookups.
		LocationLookup.getInstance().removeUpdates(this);
		if (mDialog != null)
		{
			try
			{
				// Errors from dismissing are ignored, and the reference is dropped either way.
				mDialog.dismiss();
			}
			catch (Exception e) {}
			mDialog = null;
		}
		if (mCityStateLookup)
		{
			// Locale.US keeps a dot as the decimal mark in %f. A longitude of -97.7431 is written
			// as -97.743100 whatever the device language.
			String feed = String.format(Locale.US, "%s/?feed=citystate&long=%f&lat=%f", LocalWireless.getInstance().getWAPService(),
				mLocation.getLongitude(), mLocation.getLatitude());
			if (StringUtils.isValidString(feed))
			{
				new FetchCityStateUsingFeed().execute(feed);
			}
		}
		else
		{
			String feed = String.format(Locale.US, "%s/?feed=zipcode&long=%f&lat=%f", LocalWireless.getInstance().getWAPService(),
				mLocation.getLongitude(), mLocation.getLatitude());
			if (StringUtils.isValidString(feed))
			{
				new FetchZipcodeUsingFeed().execute(feed);
			}
		}
		// Cleared so that the field again means no fix is pending.
		mLocation = null;
	}
	
	private void presentCityStateChoices()
	{
		Resources r = mActivity.getResources();
		final CharSequence[] items = new CharSequence[]
		{
			r.getString(R.string.current_news_source),
			r.getString(R.string.new_location),
			r.getString(R.string.current_location),
		};
		final CharSequence[] someitems = new CharSequence[]
		{
			r.getString(R.string.current_news_source),
			r.getString(R.string.new_location),
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(r.getString(R.string.select_weather_at));
		final LocationLookup ll = LocationLookup.getInstance();
		// The index passed to onClick is the position in whichever array is shown. With location
		// services off only indices 0 and 1 occur, so case 2 cannot be reached.
		builder.setItems(ll.enabled() ? items : someitems, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				LocalNews ln = LocalNews.getInstance();
				switch (item)
				{
					case 0: // Use current news source's city/state.
						String city = ln.getCityForCurrentStation();
						String state = ln.getStateForCurrentStation();
						if (setCityState(city, state))
							refresh();
						break;
					case 1: // Prompt user for new city/state.
						promptForCityState();
						break;
					case 2: // Use current location to look up nearest city/state.
						// Set before requesting updates because the fix may arrive later through
						// onLocationChanged, which reaches this flag via loadCurrentLocation.
						mCityStateLookup = true;
						// A non-null return is used at once. Otherwise a progress dialog stays up
						// until onLocationChanged or onProviderDisabled clears it.
						mLocation = ll.requestLocationUpdates(CategoryListController.this);
						if (mLocation != null)
							loadCurrentLocation();
						else
						{
							mDialog = new ProgressDialog(mActivity);
							mDialog.setMessage(r.getString(R.string.determining_location));
							mDialog.show();
						}
						break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void presentZipcodeChoices()
	{
		Resources r = mActivity.getResources();
		final CharSequence[] items = new CharSequence[]
		{
			r.getString(R.string.new_location),
			r.getString(R.string.current_location),
		};
		final CharSequence[] someitems = new CharSequence[]
        {
        	r.getString(R.string.new_location),
        };
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(r.getString(mCategory.getZipcodePromptID()));
		final LocationLookup ll = LocationLookup.getInstance();
		// Without location services only the new-location item is listed, so index 1 cannot occur.
		builder.setItems(ll.enabled() ? items : someitems, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int item)
		    {
		        switch (item)
		        {
		        	case 0: // Prompt user for new zip code.
		        		promptForZipcode();
		        		break;
		        	case 1: // Use current location to look up nearest zip code.
		        		// False routes the coming fix to the zip code feed.
		        		mCityStateLookup = false;
		        		mLocation = ll.requestLocationUpdates(CategoryListController.this);
		        		if (mLocation != null)
		        			loadCurrentLocation();
		        		else
		        		{
		        			mDialog = new ProgressDialog(mActivity);
		        			mDialog.setMessage(r.getString(R.string.determining_location));
		        			mDialog.show();
		        		}
	        			break;
		        }
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void promptForCityState()
	{
		Resources r = mActivity.getResources();
		EditTextDialog dialog = new EditTextDialog(mActivity, R.layout.citystate_dialog, r.getString(R.string.new_location),
				R.id.prompt, r.getString(R.string.enter_a_citystate), R.id.edit, R.id.okay, R.id.cancel,
				1, 0, new EditTextDialog.Listener()
		{
			public void onOkay(String textValue)
			{
				// Input counts as a zip code only if it parses as an int and is exactly five
				// characters long. "78701" takes the zip code feed, while "Austin, TX" splits on
				// the comma into "Austin" and "TX". Text with no comma or more than one comma does
				// not give two parts and only shows an alert.
				Integer numeric = null;
				try
				{
					// Non-numeric or empty text throws here and leaves numeric null.
					numeric = Integer.parseInt(textValue);
				}
				catch (Exception e) {}
				if (numeric == null || textValue.length() != 5)
				{
					String[] parts = textValue.split(",");
					if (parts.length != 2)
					{
						LocalNews.getInstance().showAlertTitled("", r.getString(R.string.please_enter_citystate), false);
						return;
					}
					String city = parts[0].trim();
					String state = parts[1].trim();
					// City and state are URL-escaped before they go into the query.
					String feed = String.format("%s/?feed=citystate&city=%s&state=%s",
							LocalWireless.getInstance().getWAPService(), StringUtils.escapeForURL(city), StringUtils.escapeForURL(state));
					new FetchCityStateUsingFeed().execute(feed);
				}
				else
				{
					String feed = String.format("%s/?feed=citystate&zipcode=%s", LocalWireless.getInstance().getWAPService(), textValue);
					new FetchCityStateUsingFeed().execute(feed);
				}
			}
			public void onCancel() { }
		});
		dialog.show();
	}
	
	private void promptForZipcode()
	{
		Resources r = mActivity.getResources();
		EditTextDialog dialog = new EditTextDialog(mActivity, R.layout.zipcode_dialog, r.getString(R.string.new_location),
				R.id.prompt, r.getString(R.string.enter_a_zipcode), R.id.edit, R.id.okay, R.id.cancel,
				5, 5, new EditTextDialog.Listener()
		{
			public void onOkay(String value)
			{
				// The saved zip code and the header change even when the category rejects the
				// value. Only a true result triggers a reload.
				if (setZipcode(value))
					refresh();
			}
			public void onCancel() { }
		});
		dialog.show();
	}
	
	/**
	 * Saves the pair app-wide and writes the header from a format resource with the category's
	 * label, city and state. It returns the category's answer, which callers use to decide whether
	 * to refresh. The saved value and the header change even when that answer is false.
	 */
	private Boolean setCityState(String city, String state)
	{
		Resources r = mActivity.getResources();
		LocalNews.getInstance().setCityStateForSearching(city, state);
		String format = r.getString(R.string.hdrlabel_citystate_format);
		String label = r.getString(mCategory.getCityStateHeaderLabelId());
		String hdrLabel = String.format(format, label, city, state);
		setLocationHeader(hdrLabel);
		return mCategory.setCityState(city, state);
	}
	
	private void setLocation()
	{
		// Must run after category_list is the content view, since every view it touches is looked
		// up in that layout.
		ViewFlipper locationBar = (ViewFlipper) mActivity.findViewById(R.id.hdr_view);
		if (mCategory.usesCityState())
		{
			setLocationLabel(R.id.location_label, null);
			ImageButton btn = (ImageButton) mActivity.findViewById(R.id.compass_button);
			btn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					presentCityStateChoices();
				}
			});
			LocalNews ln = LocalNews.getInstance();
			String city = ln.getCityForSearching();
			String state = ln.getStateForSearching();
			// Both parts must be saved; otherwise the user is asked right away.
			if (city != null && state != null)
				setCityState(city, state);
			else
				presentCityStateChoices();
		}
		else if (mCategory.usesZipcode())
		{
			setLocationLabel(R.id.location_label, null);
			ImageButton btn = (ImageButton) mActivity.findViewById(R.id.compass_button);
			btn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					presentZipcodeChoices();
				}
			});
			LocalNews ln = LocalNews.getInstance();
			String zipcode = ln.getZipcodeForSearching();
			if (zipcode != null)
				setZipcode(zipcode);
			else
				presentZipcodeChoices();
		}
		else
		{
			final String address = mCategory.getAddress();
			final String phoneNumber = mCategory.getPhoneNumber();
			// Without both an address and a phone number the whole header bar is hidden.
			if (address == null || phoneNumber == null)
			{
				locationBar.setVisibility(View.GONE);
				return;
			}
			// Flips the header from its first child to the next one, which holds the contact label
			// and the call and map buttons.
			locationBar.showNext();
			setLocationLabel(R.id.contact_label, mCategory.getTitle());
			Button btn = (Button) mActivity.findViewById(R.id.call_button);
			btn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// ACTION_DIAL opens the dialer with the number filled in; it does not place
					// the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
					mActivity.startActivity(intent);
				}
			});
			btn = (Button) mActivity.findViewById(R.id.map_button);
			btn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// geo:0,0?q= asks a map app to search for the address text, which is
					// URL-encoded first.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + URLEncoder.encode(address)));
					mActivity.startActivity(intent);
				}
			});
		}
	}
	
	private void setLocationHeader(String message)
	{
		TextView hdrLabel = (TextView) mActivity.findViewById(R.id.location_label);
		hdrLabel.setText(message);
	}
	
	/**
	 * Applies the theme's background, only when one is given, and the theme's text color and
	 * shadow to the label with the given id. A null value leaves the label's text as it is.
	 */
	private void setLocationLabel(int id, String value)
	{
		ViewFlipper locationBar = (ViewFlipper) mActivity.findViewById(R.id.hdr_view);
		Theme theme = LocalWireless.getInstance().getContentProvider().getTheme();
		Drawable bg = theme.newLocationBarBackground();
		if (bg != null)
			locationBar.setBackgroundDrawable(bg);
		TextView label = (TextView) locationBar.findViewById(id);
		label.setTextColor(theme.getLocationBarTextColor());
		label.setShadowLayer(2.0f, 2.0f, 2.0f, theme.getLocationBarShadowColor());
		if (value != null)
			label.setText(value);
	}
	
	/**
	 * Works the same way as setCityState, using the zip code format and label.
	 */
	private Boolean setZipcode(String zipcode)
	{
		Resources r = mActivity.getResources();
		LocalNews.getInstance().setZipcodeForSearching(zipcode);
		String format = r.getString(R.string.hdrlabel_zipcode_format);
		String label = r.getString(mCategory.getZipcodeHeaderLabelId());
		String hdrLabel = String.format(format, label, zipcode);
		setLocationHeader(hdrLabel);
		return mCategory.setZipcode(zipcode);
	}
	
	/**
	 * Null fixes are ignored. A real fix ends the wait and starts the lookup chosen by
	 * mCityStateLookup.
	 */
	public void onLocationChanged(android.location.Location location)
	{
		mLocation = location;
		if (mLocation != null)
			loadCurrentLocation();
	}

	/**
	 * Ends the wait without a lookup: the fix is dropped, updates stop and the progress dialog
	 * closes.
	 */
	public void onProviderDisabled(String provider)
	{
		mLocation = null;
		LocationLookup.getInstance().removeUpdates(this);
		if (mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}
	}

	public void onProviderEnabled(String provider) { }
	public void onStatusChanged(String provider, int status, Bundle extras) { }
	
	/**
	 * Reads a location feed URL in the background, then applies the first /lsn/zipcode value on
	 * the UI thread. Without one, an /lsn/error node is passed to the app's error handler. A null
	 * document is ignored.
	 */
	private class FetchZipcodeUsingFeed extends AsyncTask<String, Void, Document>
	{
		@Override
		protected Document doInBackground(String... feed)
		{
			final Analytics analytics = mActivity.getAnalytics();
			return LocalWireless.getInstance().readFeed(mCategory.getSiteDomain(), feed[0], analytics);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Document doc)
		{
			if (doc != null)
			{
				List<Node> nodes = doc.selectNodes("/lsn/zipcode");
				if (nodes.size() > 0)
				{
					String zipcode = nodes.get(0).getText();
					if (setZipcode(zipcode))
						refresh();
				}
				else
				{
	    			Node node = doc.selectSingleNode("/lsn/error");
	    			if (node != null)
	    				LocalNews.getInstance().handleError(node, true);
				}
			}
		}
	}
	
	/**
	 * Works like FetchZipcodeUsingFeed but reads /lsn/city. It expects a /lsn/state element in any
	 * reply that has a city.
	 */
	private class FetchCityStateUsingFeed extends AsyncTask<String, Void, Document>
	{
		@Override
		protected Document doInBackground(String... feed)
		{
			final Analytics analytics = mActivity.getAnalytics();
			return LocalWireless.getInstance().readFeed(mCategory.getSiteDomain(), feed[0], analytics);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Document doc)
		{
			if (doc != null)
			{
				List<Node> nodes = doc.selectNodes("/lsn/city");
				if (nodes.size() > 0)
				{
					String city = nodes.get(0).getText();
					String state = doc.selectNodes("/lsn/state").get(0).getText();
					if (setCityState(city, state))
						refresh();
				}
				else
				{
	    			Node node = doc.selectSingleNode("/lsn/error");
	    			if (node != null)
	    				LocalNews.getInstance().handleError(node, true);
				}
			}
		}
	}
	
	private class FetchCategory extends AsyncTask<Void, Void, List<Section>>
	{
		@Override
		protected void onPreExecute()
		{
			// The splash screen is shown only when the category still needs parsing. Otherwise the
			// current screen stays until onPostExecute replaces it.
			if (mCategory.needsParse())
			{
				mActivity.setContentView(R.layout.splash);
				final LocalWireless lw = LocalWireless.getInstance();
				lw.getContentProvider().displayLoadingImage(mActivity);
			}
		}

		@Override
		protected List<Section> doInBackground(Void... arg0)
		{
			LocalNews ln = LocalNews.getInstance();
			// Copies the saved search location into the category before its sections are
			// requested, so the latest saved choice is applied.
			if (mCategory.usesCityState())
				mCategory.setCityState(ln.getCityForSearching(), ln.getStateForSearching());
			else if (mCategory.usesZipcode())
				mCategory.setZipcode(ln.getZipcodeForSearching());
			return mCategory.getSections();
		}
		
		@Override
		protected void onPostExecute(List<Section> sections)
		{
			// The list layout is inflated first because setLocation and the lookups below find
			// their views in it.
			mActivity.setContentView(R.layout.category_list);
			setLocation();
			LocalWireless lw = LocalWireless.getInstance();
			String pageURL = lw.getURLStringForAnalytics(mCategory.getSiteDomain(), mCategory.getFeed());
			Analytics analytics = mActivity.getAnalytics();
			analytics.setHierarchy(mCategory.getHierarchy());
			analytics.setPageURL(pageURL);
			analytics.setTypeFromHierarchy(analytics.getHierarchy());
			mActivity.setImpressionTitle(StringUtils.isValidString(mCategory.getPagename())
					? mCategory.getPagename() : mCategory.getTitle());
			ListView list = (ListView) mActivity.findViewById(R.id.categoryList);
			// Section headers come from CategorySectionAdapter and rows from one CategoriesAdapter
			// per section. The loop index sectionnum matches the header adapter's positions, so
			// each header stays paired with its rows.
			CategorySectionAdapter sectionAdapter = new CategorySectionAdapter(mActivity, sections);
			SeparatedListAdapter listAdapter = new SeparatedListAdapter(mActivity, sectionAdapter);
			final int numSections = sections.size();
			for (int sectionnum = 0; sectionnum < numSections; sectionnum++)
			{
				Section section = sections.get(sectionnum);
				String title = section.getAttribute("title");
				List<Category> immutableCategories = mCategory.getCategoriesForSection(sectionnum);
				CategoriesAdapter categoriesAdapter = new CategoriesAdapter(mActivity, immutableCategories, list);
				listAdapter.addSection(title, categoriesAdapter);
			}
			list.setAdapter(listAdapter);
			list.setOnItemClickListener(onListClick);
			ContentProvider contentProvider = lw.getContentProvider();
			mActivity.setBarGradient(R.id.updatebar, contentProvider.newNavBarGradient());
			TextView tv = (TextView) mActivity.findViewById(R.id.update_text);
			// The update bar shows the updated_on string, then the refresh time's date and time in
			// the device's formats.
			String date = DateFormat.getMediumDateFormat(mActivity).format(mCategory.getRefreshTime());
			String time = DateFormat.getTimeFormat(mActivity).format(mCategory.getRefreshTime());
			tv.setText(String.format("%s %s %s", mActivity.getResources().getString(R.string.updated_on), date, time));
			// Ad banners are set up only when the category holds a feed document.
			if (mCategory.getFeedDoc() != null)
				mActivity.setupAdBanners(mCategory.getFeedDoc().getRootElement());
			mActivity.viewDidAppear();
		}
	}
	
	private final AdapterView.OnItemClickListener onListClick = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The listener removes itself while a selection is handled, which blocks repeat taps.
			// It is put back only when handleSelection returns false. On true it stays detached,
			// and getOnItemListener returns this same instance.
			parent.setOnItemClickListener(null);
			BaseAdapter adapter = (BaseAdapter) parent.getAdapter();
			Object item = adapter.getItem(position);
			if (item instanceof Category)
			{
				Category category = (Category) item;
				if (!category.handleSelection(mActivity, mCategory))
					parent.setOnItemClickListener(this);
			}
			else
				Log.e("CategoryListController", "Got back a " + item.getClass().getName() + " when expecting Category");
		}
	};
	
	public AdapterView.OnItemClickListener getOnItemListener()
	{
		return onListClick;
	}
}
