/*
 * Shows the list for the Category passed to this activity, handing loading, refresh and item
 * clicks to a CategoryListController built in onCreate. onResume and both menu callbacks use that
 * controller, so they rely on onCreate having set it. Refresh appears in the menu only when the
 * controller reports it has one.
 */
package com.garrivan.localnews41;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvarix.apex.diagnostics.Assert;

/**
 * The <code>Activity</code> used to present a list of <code>Category</code>items.
 * 
 * @see CategoryListController
 */
public class CategoryListActivity extends LSNActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTrackWhenViewAppears(false);
        Category category = getCategoryParam();
        // A Category param is required, since its title and the controller both come from it.
        Assert.condition(category != null, "expected category param!");
        setContentView(R.layout.splash, R.layout.leaf_titlebar);
        setTitle(category.getTitle());
        mCurrentController = new CategoryListController(this, category);
		mCurrentController.showContent();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // The layout starts as the splash screen, so the list may not exist yet and the click
        // listener is then skipped.
        ListView list = (ListView)findViewById(R.id.categoryList);
        if (list != null) {
	        AdapterView.OnItemClickListener clickListener = mCurrentController.getOnItemListener();
	        if (clickListener != null) {
	        	list.setOnItemClickListener(clickListener);
	        }
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case MENU_REFRESH:
			mCurrentController.refresh();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean retVal = super.onPrepareOptionsMenu(menu);
		if (mCurrentController.hasRefresh()) {
	        // The same constant serves as item id and order, and onOptionsItemSelected sends that
	        // id to the controller's refresh.
	        menu.add(Menu.NONE, MENU_REFRESH, MENU_REFRESH, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
		}
		return retVal;
	}
	
	private static final int MENU_REFRESH = Menu.FIRST + 1;
	private CategoryListController mCurrentController;
}
