/*
 * Checks the main screen's title bar and tab row, and the menu path from a tab to the options
 * screen, on to a linked page and back to the root screen. The menus are built by handing a
 * RoboMenu to onPrepareOptionsMenu and then selecting items from it directly.
 */
package com.garrivan.localnews41;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.garrivan.localnews41.link.LinkViewActivity;
import com.garrivan.localnews41.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import standin.Weather;

/** J1 (the main screen) and J2 (the menus and the options screen). */
public class MainScreenTest extends AppHarness {

	@Test
	public void startShowsStationTitleBarAndOneTabPerContentWithMore() {
		LocalNewsActivity main = launch();

		assertEquals("Springfield", ((TextView) main.findViewById(R.id.city)).getText().toString());
		// The temperature is the high for day 0 followed by a degree sign.
		assertEquals(Weather.high("Springfield", 0) + "°", ((TextView) main.findViewById(R.id.temperature)).getText().toString());
		TabWidget tabs = main.getTabHost().getTabWidget();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// Each tab label is read from the android.R.id.title view of that tab's indicator.
			names.add(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
		}
		// ten content types: four tabs and "More"
		assertEquals(List.of("News", "Weather", "Sports", "Video", "More"), names);
		// The first tab's category list is bound to an adapter as soon as the app starts.
		assertNotNull(((ListView) currentTab(main).findViewById(R.id.categoryList)).getAdapter());
	}

	@Test
	public void optionsMenuOpensOptionsScreenWhoseLinksOpenTheirPages() {
		LocalNewsActivity main = launch();
		LSNActivity tab = currentTab(main);
		RoboMenu menu = new RoboMenu(tab);
		tab.onPrepareOptionsMenu(menu);
		assertNull("a tab has no Pop to root", menu.findItem(Constants.MENU_POP_TO_ROOT));
		assertNotNull(menu.findItem(Constants.MENU_REFRESH));

		tab.onOptionsItemSelected(menu.findItem(Constants.MENU_SETTINGS));
		// next returns the SettingsActivity that selecting MENU_SETTINGS started.
		SettingsActivity options = next(tab);
		assertEquals(LocalNews.getInstance().getVersionStringWithBuildNumber(),
				((TextView) options.findViewById(R.id.version)).getText().toString());
		ListView links = (ListView) options.findViewById(R.id.list);
		assertEquals("This App", links.getAdapter().getItem(0));
		// "This App" is present right away, and further link rows arrive later, so the test waits
		// for more than one row.
		await(() -> links.getAdapter().getCount() > 1);
		tapRow(links, "Contact Us");
		LinkViewActivity page = next(options);
		assertEquals("Contact Us", ((TextView) page.findViewById(R.id.view_title)).getText().toString());
		assertEquals("http://android.newsfeed.example/wap/service/apps/?feed=page&id=contact",
				shadowOf((WebView) page.findViewById(R.id.linkview)).getLastLoadedUrl().replaceFirst("&oid.*", ""));

		menu = new RoboMenu(page);
		page.onPrepareOptionsMenu(menu);
		assertNotNull(menu.findItem(Constants.MENU_SETTINGS));
		// Pop to root from the page starts LocalNewsActivity with FLAG_ACTIVITY_CLEAR_TOP. The
		// test reads that intent off the main activity's shadow.
		page.onOptionsItemSelected(menu.findItem(Constants.MENU_POP_TO_ROOT));
		Intent root = shadowOf((Activity) main).getNextStartedActivity();
		assertEquals(LocalNewsActivity.class.getName(), root.getComponent().getClassName());
		assertTrue((root.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
