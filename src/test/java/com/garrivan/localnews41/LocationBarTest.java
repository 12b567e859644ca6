/*
 * Drives the location bar over the Weather tab and the Movies list, and the contact bar of a list
 * that has an address. The choose helper taps the compass and picks an item of the latest alert
 * dialog, and enter fills the latest dialog's text field and taps OK, so each enter must follow
 * the choose that opened its prompt. On Weather, item 0 goes back to the home place, 1 asks for a
 * place and 2 uses the device location; on Movies, item 0 asks for a ZIP code.
 */
package com.garrivan.localnews41;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J4: the location bars of the weather, movie and gas lists, and the contact bar. */
public class LocationBarTest extends AppHarness {

	private static String label(LSNActivity activity) {
		return ((TextView) activity.findViewById(R.id.location_label)).getText().toString();
	}

	/** Taps the compass and picks a choice of the location dialog. */
	private static void choose(LSNActivity activity, int choice) {
		activity.findViewById(R.id.compass_button).performClick();
		// The dialog must be the one the compass just opened, because getLatestAlertDialog returns
		// the most recent one.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
	}

	/** Types into the location prompt and taps OK. */
	private static void enter(String text) {
		// Expects the prompt to be the newest dialog, as it is right after choose.
		Dialog prompt = ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.edit)).setText(text);
		prompt.findViewById(R.id.okay).performClick();
	}

	@Test
	public void weatherListAsksWhereAndReloadsForTheNewPlace() {
		LSNActivity weather = tab(launch(), 1);
		assertEquals("Weather for Springfield, IL", label(weather));
		assertEquals("Now in Springfield, IL", rows(list(weather)).get(0));

		choose(weather, 1);
		// A "City, ST" entry reloads the list, and the first row names the new place.
		enter("Eau Claire, WI");
		await(() -> "Now in Eau Claire, WI".equals(rows(list(weather)).get(0)));
		assertEquals("Weather for Eau Claire, WI", label(weather));
		// The city kept for searching is the part before the comma, "Eau Claire".
		assertEquals("Eau Claire", LocalNews.getInstance().getCityForSearching());

		choose(weather, 1);
		// A five-digit ZIP code is looked up and resolves to a city, here Denver, CO.
		enter("80202");
		await(() -> "Now in Denver, CO".equals(rows(list(weather)).get(0)));

		// Item 0 returns to the home place without any typing.
		choose(weather, 0);
		await(() -> "Now in Springfield, IL".equals(rows(list(weather)).get(0)));
	}

	@Test
	public void malformedOrUnknownPlacesGetAPrompt() {
		LSNActivity weather = tab(launch(), 1);
		choose(weather, 1);
		Dialog prompt = ShadowDialog.getLatestDialog();
		// OK stays disabled while the field is empty.
		assertFalse("OK waits for an entry", prompt.findViewById(R.id.okay).isEnabled());
		// A place without ", ST" is refused at once with the please_enter_citystate alert, so no
		// wait is needed.
		enter("Boston");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(weather.getString(R.string.please_enter_citystate), shadowOf(alert).getMessage());

		choose(weather, 1);
		enter("Nowhere, XX");
		// A well-formed but unknown place fails only after the lookup, which is why the test
		// waits. The label keeps the previous place.
		await(() -> "Location Not Found".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertEquals("Weather for Springfield, IL", label(weather));
	}

	@Test
	public void currentLocationLooksUpTheNearestCity() {
		// The same coordinates go to every provider, so whichever provider the app asks returns
		// this location.
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : manager.getAllProviders()) {
			Location here = new Location(provider);
			here.setLatitude(41.9);
			here.setLongitude(-87.7);
			shadowOf(manager).simulateLocation(here);
		}
		LSNActivity weather = tab(launch(), 1);
		// The locale is set after launch and before choose, so only the lookup from coordinates
		// runs under it.
		Locale.setDefault(Locale.GERMANY); // a phone that writes a decimal comma
		// Item 2 uses the device's location, and the lookup must still resolve to Chicago under
		// the German locale.
		choose(weather, 2);
		await(() -> "Now in Chicago, IL".equals(rows(list(weather)).get(0)));
	}

	@Test
	public void movieListAsksForAZipCode() {
		LocalNewsActivity main = launch();
		main.getTabHost().setCurrentTab(4);
		LSNActivity more = currentTab(main);
		// Movies sits on the More tab's list, not on a tab of its own.
		tapRow(list(more), "Movies");
		LSNActivity movies = next(more);
		ListView list = list(movies);
		// The default ZIP code shown is 62701.
		assertEquals("Theaters near 62701", label(movies));
		choose(movies, 0);
		enter("60601");
		// Item 0 of the Movies adapter is its header string, which names the ZIP code the list was
		// loaded for.
		await(() -> "Theaters near 60601".equals(list(movies).getAdapter().getItem(0)));
	}

	@Test
	public void contactBarCallsAndMapsTheListsAddress() {
		LSNActivity news = currentTab(launch());
		// The News tab shows no contact bar.
		assertEquals(View.GONE, news.findViewById(R.id.hdr_view).getVisibility());
		tapRow(list(news), "Dining Guide");
		LSNActivity dining = next(news);
		list(dining);
		assertEquals("Dining Guide", ((TextView) dining.findViewById(R.id.contact_label)).getText().toString());
		dining.findViewById(R.id.call_button).performClick();
		Intent call = shadowOf(dining).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		// The call button starts ACTION_DIAL with the list's number as a tel: URI.
		assertEquals("tel:217-555-0199", call.getDataString());
		dining.findViewById(R.id.map_button).performClick();
		// The address is URL-encoded into the geo query, with spaces as + and each comma as %2C.
		assertEquals("geo:0,0?q=200+Capitol+Ave%2C+Springfield%2C+IL", shadowOf(dining).getNextStartedActivity().getDataString());
	}
}
