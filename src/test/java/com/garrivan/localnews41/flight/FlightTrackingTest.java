/*
 * Drives the flight-tracking screens through the app. openForm walks from the launched main screen
 * to the More tab's Flights list and opens one of its two forms. Each test fills that form and
 * submits it by button or by the Enter key, and results() waits for the results screen the form
 * starts. The tests check when Submit is enabled, the feed path built from the fields and the rows
 * listed. The city test then opens one flight's story.
 */
package com.garrivan.localnews41.flight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garrivan.localnews41.AppHarness;
import com.garrivan.localnews41.Category;
import com.garrivan.localnews41.CategoryListActivity;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalNewsActivity;
import com.garrivan.localnews41.R;
import com.garrivan.localnews41.news.ArticleViewActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J15: flight tracking by city and by number, from the Flights row of the More tab, to the results and a flight. */
public class FlightTrackingTest extends AppHarness {

	@Test
	public void trackByCityFromTheMoreTabListsTheMatchingFlightsAndOpensOne() {
		TrackByCityActivity form = openForm("Track by City");
		Button submit = (Button) form.findViewById(R.id.submit);
		EditText departure = (EditText) form.findViewById(R.id.departure);
		assertEquals("SPI", departure.getText().toString()); // the row's dep
		// Submit needs both airports. It is disabled with only the prefilled departure, enabled
		// once arrival is typed, and disabled again when departure is emptied.
		assertFalse(submit.isEnabled());
		((EditText) form.findViewById(R.id.arrival)).setText("ORD");
		assertTrue(submit.isEnabled());
		departure.setText("");
		assertFalse(submit.isEnabled());
		departure.setText("SPI");
		((DatePicker) form.findViewById(R.id.date)).updateDate(2026, 11, 10);
		((TimePicker) form.findViewById(R.id.time)).setHour(12);
		((TimePicker) form.findViewById(R.id.time)).setMinute(5);

		// DatePicker months count from zero, so month 11 shows as 12 in the feed's depdate, and 12
		// hours 5 minutes becomes time=1205.
		submit.performClick();
		FlightResultsActivity results = results(form);
		assertEquals("wap/service/apps/flight.jsp?sid=41&depap=SPI&arrap=ORD&depdate=2026-12-10&time=1205",
				results.getCategoryParam().getFeed());
		assertEquals("Flight Results", ((TextView) results.findViewById(R.id.view_title)).getText().toString());
		ListView list = list(results);
		assertEquals(List.of("United Airlines 5731", "American Airlines 3418"), rows(list));

		// Tapping a flight opens it in an article view whose page carries the flight's status
		// text.
		tapRow(list, "American Airlines 3418");
		ArticleViewActivity story = next(results);
		assertEquals("American Airlines 3418", ((TextView) story.findViewById(R.id.view_title)).getText().toString());
		assertTrue(shadowOf((WebView) story.findViewById(R.id.articleview)).getLastLoadDataWithBaseURL().data
				.contains("Delayed 40 min"));
	}

	@Test
	public void submitWaitsForTheNumberAndEnterAsksForTheNumberOnThePickedDate() {
		TrackByNumberActivity form = openForm("Track by Flight Number");
		Button submit = (Button) form.findViewById(R.id.submit);
		EditText number = (EditText) form.findViewById(R.id.flight_number);
		assertFalse(submit.isEnabled());
		enter(number);
		assertNull("Enter does nothing while Submit is disabled", ShadowDialog.getLatestDialog());
		// The lower case and the space are kept, and the feed carries the number URL-encoded with
		// %20.
		number.setText("ua 5731");
		assertTrue(submit.isEnabled());
		((DatePicker) form.findViewById(R.id.date)).updateDate(2026, 11, 11);

		// With Submit enabled, Enter acts as Submit: a loading dialog opens, then the results
		// screen starts. This feed carries no time parameter.
		enter(number);
		assertEquals("Loading…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		FlightResultsActivity results = results(form);
		assertEquals("wap/service/apps/flight.jsp?sid=41&acid=ua%205731&depdate=2026-12-11",
				results.getCategoryParam().getFeed());
		assertEquals(List.of("United Airlines 5731"), rows(list(results)));
	}

	/** From the start: the More tab, its Flights row, then the row of the form. */
	private static <T extends Activity> T openForm(String row) {
		LocalNewsActivity main = launch();
		// Index 4 is the More tab, whose list holds the Flights row.
		main.getTabHost().setCurrentTab(4);
		LSNActivity more = currentTab(main);
		tapRow(list(more), "Flights");
		CategoryListActivity flights = next(more);
		tapRow(list(flights), row);
		return next(flights);
	}

	private static FlightResultsActivity results(Activity form) {
		// peekNextStartedActivity leaves the intent queued, so next() can still take it once the
		// form has started the results screen after its load.
		await(() -> shadowOf(form).peekNextStartedActivity() != null);
		return next(form);
	}

	private static void enter(EditText edit) {
		// Both halves of the key press are sent, as a hardware Enter would send them, so a
		// listener on either the down or the up event sees it.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}
}
