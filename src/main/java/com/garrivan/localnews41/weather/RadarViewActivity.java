/*
 * Hosts a RadarView configured from the node passed to this activity, titled from the node's title
 * or a default radar string. Pausing stops the view's animation timer, and a refresh menu item
 * reloads the radar page.
 */
package com.garrivan.localnews41.weather;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.telvarix.apex.diagnostics.Assert;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.R;

import org.dom4j.Node;

public class RadarViewActivity extends LSNActivity {
	private static final int ID_MENU_REFRESH = 2;

	private RadarView mRadarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Node node = getNodeParam();
		Assert.condition(node != null, "expected a node param!");

		setContentView(R.layout.radar_view, R.layout.leaf_titlebar);

		String title = node.valueOf("title");
		if (title.length() <= 0)
			title = getResources().getString(R.string.radar);
		setTitle(title);

		// The layout's webview must be a RadarView; setup loads the first page.
		mRadarView = (RadarView) findViewById(R.id.webview);
		mRadarView.setup(this, node);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mRadarView.teardown();
	}

	/**
	 * Adds the refresh item to the menu.
	 * 
	 * @param menu
	 *            menu items
	 * @return result of the superclass call
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean retVal = super.onPrepareOptionsMenu(menu);
		menu.add(Menu.NONE, ID_MENU_REFRESH, ID_MENU_REFRESH, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
		return retVal;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		switch (item.getItemId()) {
		case ID_MENU_REFRESH:
			// Reloads with the current position and zoom; while animating it also advances the
			// frame.
			mRadarView.fetchPage();
			retVal = true;
			break;

		default:
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}
}
