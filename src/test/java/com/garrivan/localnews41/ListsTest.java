/*
 * Checks the category lists behind the tabs: the News tab's sections and their More button, the
 * More tab, sports game rows, the alerts for an error feed and an unreachable host, and which
 * screen each kind of row opens. Each test launches the main activity, reads rows off a list's
 * adapter, taps a row and then checks either the next screen's list or the intent that was
 * started. The newsType helper supplies the parent content type when a test calls handleSelection
 * itself.
 */
package com.garrivan.localnews41;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivan.localnews41.news.ArticleViewActivity;
import com.garrivan.localnews41.news.NewsCategory;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.NewsServer;

/** J3 (lists), J11 (sports games), and the branches the lists rest on. */
public class ListsTest extends AppHarness {

	@Test
	public void newsTabListsSectionsWhoseRowsAndMoreButtonOpenTheirLists() {
		LocalNewsActivity main = launch();
		LSNActivity news = currentTab(main);
		ListView list = list(news);
		// The adapter's item 0 is the section header string, and the rows list checked next does
		// not contain it.
		assertEquals("Top Stories", list.getAdapter().getItem(0));
		assertEquals(List.of("City council approves Riverside Park", "Snow plows ready for first storm",
				"Library extends weekend hours", "Business", "Dining Guide", "Deals", "Traffic"), rows(list));
		assertTrue(((TextView) news.findViewById(R.id.update_text)).getText().toString().startsWith("Updated on"));
		// the first story's icon shows once it is in, under its <type> label without a colour
		await(() -> {
			// Position 1 is the first story row. A drawable created from ic_menu_refresh counts as
			// not yet loaded, so the wait ends only once another icon is set.
			Drawable icon = ((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.icon)).getDrawable();
			return icon != null && shadowOf(icon).getCreatedFromResId() != R.drawable.ic_menu_refresh;
		});

		tapRow(list, "Business");
		// The screen that Business opens holds a single story.
		assertEquals(List.of("Bakery opens second shop"), rows(list(next(news))));

		// The header view at position 0 carries the section's More button, which opens a list of
		// its own.
		View header = list.getAdapter().getView(0, null, list);
		Button more = (Button) header.findViewById(R.id.button);
		assertEquals("More", more.getText().toString());
		more.performClick();
		assertEquals(List.of("Bridge repairs finish early"), rows(list(next(news))));
	}

	@Test
	public void moreTabListsTheContentTypesPastTheFourthTab() {
		LocalNewsActivity main = launch();
		// Index 4 is the fifth tab, "More". Ten content types fill four tabs, which leaves six
		// rows here: 10 - 4 = 6.
		main.getTabHost().setCurrentTab(4);
		assertEquals(List.of("Link", "Flights", "Movies", "Gas", "PhotoShare", "Community"), rows(list(currentTab(main))));
	}

	@Test
	public void sportsGamesShowTeamsScoreAndStatusAndOpenTheirStory() {
		LocalNewsActivity main = launch();
		// Index 2 is the Sports tab.
		main.getTabHost().setCurrentTab(2);
		LSNActivity sports = currentTab(main);
		ListView list = list(sports);
		// Position 1 is the first game row. The team names, the score and the status each fill a
		// separate view.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Rockford", ((TextView) row.findViewById(R.id.vt)).getText().toString());
		assertEquals("Springfield", ((TextView) row.findViewById(R.id.ht)).getText().toString());
		assertEquals("21 - 24", ((TextView) row.findViewById(R.id.score)).getText().toString());
		assertEquals("Final", ((TextView) row.findViewById(R.id.status)).getText().toString());

		// A game row's title joins the visiting team and the home team with "at".
		tapRow(list, "Rockford at Springfield");
		Intent story = shadowOf(sports).getNextStartedActivity();
		assertEquals(ArticleViewActivity.class.getName(), story.getComponent().getClassName());
		// The story intent carries the tapped Category's id as the int extra "id". A 0 here would
		// mean the extra is missing.
		assertEquals(((Category) list.getAdapter().getItem(1)).getId(), story.getIntExtra("id", 0));
	}

	@Test
	public void errorFeedAndUnreachableServerShowTheirAlerts() {
		LocalNewsActivity main = launch();
		LSNActivity news = currentTab(main);
		// The Traffic feed answers with an error, and its title and message become the alert.
		tapRow(list(news), "Traffic");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Traffic Unavailable", shadowOf(alert).getTitle());
		assertEquals("Traffic reports return at 6 a.m.", shadowOf(alert).getMessage());

		Category offline = new Category("http://offline.newsfeed.example/wap/service/apps/?feed=list", "Offline", "offline.newsfeed.example");
		// handleSelection returns false for this host. The Network Error alert appears only after
		// the main looper is idled, so the test idles it before reading the dialog.
		assertFalse(offline.handleSelection(news, newsType()));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Network Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void selectionOpensTheScreenOfTheRowsKind() throws Exception {
		LSNActivity news = currentTab(launch());
		// selectNodes("*") returns the five child elements in document order, and the index i
		// pairs each one with its entry in opened.
		List<Node> rows = DocumentHelper.parseText("<categories>"
				+ "<category name='Station' external='true' feed='http://www.wlnt41.example/'/>"
				+ "<category name='Forecast' feed='/wap/service/apps/weather.jsp?type=nday'/>"
				+ "<category name='About' type_id='10' feed='/wap/service/apps/?feed=page&amp;id=about'/>"
				+ "<news><title>Clip</title><video>http://www.wlnt41.example/clip.mp4</video></news>"
				+ "<news><title>Empty</title></news></categories>").getRootElement().selectNodes("*");
		// Each entry is a suffix of the started component's class name, or the action when the
		// intent has no component. null means nothing starts, as for a news item without a video.
		String[] opened = { "android.intent.action.VIEW", "weather.FiveDayForecastActivity", "link.LinkViewActivity",
				"news.MovieViewActivity", null };
		for (int i = 0; i < rows.size(); i++) {
			Node node = rows.get(i);
			// news elements become NewsCategory rows, and every other element becomes a plain
			// Category of the news content type.
			Category row = node.getName().equals("news") ? new NewsCategory(node, NewsServer.SITE)
					: new Category(node, Category.CONTENT_TYPE_NEWS, NewsServer.SITE);
			row.handleSelection(news, newsType());
			Intent started = shadowOf(news).getNextStartedActivity();
			// what is null when no activity was started, which is the case the last row expects.
			String what = started == null ? null : started.getComponent() == null ? started.getAction() : started.getComponent().getClassName();
			assertTrue(what + " for " + row.getTitle(), opened[i] == null ? what == null : what.endsWith(opened[i]));
		}
	}

	/**
	 * Returns the first content type of the provider, which is the type of the first tab, News.
	 */
	private static Category newsType() {
		return LocalWireless.getInstance().getContentProvider().getContentTypes().get(0);
	}
}
