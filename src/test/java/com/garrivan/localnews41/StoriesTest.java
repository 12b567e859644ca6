/*
 * Covers the story screen and its Send choices, the web pages and how their links are routed, the
 * slideshow and the video player. Every test starts from the launched main activity and taps rows
 * through the tabs. Link handling is tested by calling the page's
 * WebViewClient.shouldOverrideUrlLoading directly and then reading the intent that was started, or
 * the dialog that was shown.
 */
package com.garrivan.localnews41;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.garrivan.localnews41.link.LinkViewActivity;
import com.garrivan.localnews41.news.ArticleViewActivity;
import com.garrivan.localnews41.news.MovieViewActivity;
import com.garrivan.localnews41.photoshare.PhotoShareActivity;
import com.garrivan.localnews41.slideshow.SlideshowActivity;
import com.omniture.AppMeasurement;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

/** J5 (article), J8 (web pages and their links), J9 (slideshow), J10 (video). */
public class StoriesTest extends AppHarness {

	/**
	 * The base address of the feed's pages, used both to build links and to match loaded URLs.
	 */
	private static final String PAGES = "http://android.newsfeed.example/wap/service/apps/";

	@Test
	public void storyShowsTappedOneWalksTheListAndSharesByTextWithTinyUrlAndByEmail() throws Exception {
		LSNActivity news = currentTab(launch());
		tapRow((ListView) news.findViewById(R.id.categoryList), "Snow plows ready for first storm");
		ArticleViewActivity article = next(news);
		WebView story = (WebView) article.findViewById(R.id.articleview);
		assertEquals("Snow plows ready for first storm", title(article));
		// An inline story is loaded as HTML data with its markup kept, here the <b>salt</b> tag.
		assertTrue(shadowOf(story).getLastLoadDataWithBaseURL().data.contains("<b>salt</b>"));

		article.findViewById(R.id.next).performClick();
		assertEquals("Library extends weekend hours", title(article));
		// The next story is shown by loading its page URL rather than inline data.
		assertTrue(shadowOf(story).getLastLoadedUrl().startsWith(PAGES + "?feed=page&id=library&"));
		assertEquals("1042", article.getAnalytics().getStoryID()); // the nid of the story's link
		article.findViewById(R.id.next).performClick();
		article.findViewById(R.id.prev).performClick();
		article.findViewById(R.id.prev).performClick();
		article.findViewById(R.id.prev).performClick();
		// After one Next and three Prev, the first story of the list is showing.
		assertEquals("City council approves Riverside Park", title(article));

		article.findViewById(R.id.send).performClick();
		// Send item 0 is a text message, and its body ends with the short link.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		String sms = shadowOf(article).getNextStartedActivity().getStringExtra("sms_body");
		assertTrue(sms, sms.startsWith("City council approves Riverside Park http://tiny.newsfeed.example/"));
		// The short link is the last space-separated word. With redirects turned off, the Location
		// header can be read directly and should name the story's page.
		HttpURLConnection tiny = (HttpURLConnection) new URL(sms.substring(sms.lastIndexOf(' ') + 1)).openConnection();
		tiny.setInstanceFollowRedirects(false);
		assertEquals(PAGES + "?feed=page&id=park", tiny.getHeaderField("Location"));

		article.findViewById(R.id.send).performClick();
		// Send item 3 is email, and the send intent arrives wrapped in the started intent's
		// EXTRA_INTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Intent email = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("City council approves Riverside Park", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is the story summary, a blank line and the page URL. Entities in the summary
		// are passed on as they stand.
		assertEquals("The council's vote was 7-2; a Q&A at Caf&eacute; Rue ran late.\n\n" + PAGES + "?feed=page&id=park", email.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void linkTabAndLinkRowShowPagesWhoseLinksGoToPlayerSlideshowPhotoShareAndPhone() {
		LocalNewsActivity main = launch();
		// Index 4 is the More tab, and its Link row opens the about page.
		tapRow(list(tab(main, 4)), "Link");
		LinkViewActivity about = next(currentTab(main));
		assertTrue(shadowOf((WebView) about.findViewById(R.id.linkview)).getLastLoadedUrl().startsWith(PAGES + "?feed=page&id=about&"));

		// Index 3 is the Video tab, and currentTab then returns that tab's activity.
		ListView list = list(tab(main, 3));
		LSNActivity video = currentTab(main);
		tapRow(list, "Parade Coverage");
		LinkViewActivity page = next(video);
		assertEquals("Parade Coverage", title(page));
		WebView view = (WebView) page.findViewById(R.id.linkview);
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(PAGES + "?feed=page&id=parade&"));
		// the links of the page, as the WebView hands them to its client
		WebViewClient client = shadowOf(view).getWebViewClient();
		// A true result means the app handles the link itself. An .mp4 link opens the player on
		// that URI.
		assertTrue(client.shouldOverrideUrlLoading(view, "http://android.newsfeed.example/video/parade.mp4"));
		assertEquals("http://android.newsfeed.example/video/parade.mp4",
				shadowOf((VideoView) next(page).findViewById(R.id.movie)).getVideoURIString());
		assertTrue(client.shouldOverrideUrlLoading(view, PAGES + "slideshow.jsp?id=paradephotos"));
		assertNull(shadowOf(page).peekNextStartedActivity()); // the feed is read off the UI thread
		await(() -> shadowOf(page).peekNextStartedActivity() != null);
		SlideshowActivity slides = next(page);
		// The slideshow's title shows the current slide number and the slide count.
		assertEquals("1 of 3", title(slides));
		// a gallery without slides opens an empty slideshow
		assertTrue(client.shouldOverrideUrlLoading(view, PAGES + "slideshow.jsp?id=nosuch"));
		await(() -> shadowOf(page).peekNextStartedActivity() != null);
		SlideshowActivity empty = next(page);
		// Tapping Next in a slideshow with no slides leaves the caption empty.
		empty.findViewById(R.id.next).performClick();
		assertEquals("", ((TextView) empty.findViewById(R.id.caption)).getText().toString());
		// The share feed opens PhotoShareActivity.
		assertTrue(client.shouldOverrideUrlLoading(view, PAGES + "?feed=share"));
		assertEquals(PhotoShareActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		// A tel: link is passed on as ACTION_VIEW carrying the same URI.
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:2175550141"));
		Intent call = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals(Uri.parse("tel:2175550141"), call.getData());
	}

	@Test
	public void pageLinksRouteByEndingPathAndScheme() {
		LocalNewsActivity main = launch();
		tapRow(list(tab(main, 4)), "Link");
		LinkViewActivity page = next(currentTab(main));
		WebView view = (WebView) page.findViewById(R.id.linkview);
		WebViewClient client = shadowOf(view).getWebViewClient();

		// Links ending in .3gp or .m3u8 also open MovieViewActivity, with the link as the feed of
		// its activity parameter.
		for (String movie : new String[] { "http://cdn.example/a.3gp", "http://cdn.example/live.m3u8" }) {
			assertTrue(client.shouldOverrideUrlLoading(view, movie));
			Intent intent = shadowOf(page).getNextStartedActivity();
			assertEquals(MovieViewActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(movie, Activities.getActivityParam(intent.getExtras()).getFeed());
		}
		// mailto, sms, geo and market links each go out as an intent whose data is the unchanged
		// URI.
		for (String external : new String[] { "mailto:news@wlnt41.example", "sms:2175550141", "geo:39.8,-89.6", "market://details?id=x" }) {
			assertTrue(client.shouldOverrideUrlLoading(view, external));
			assertEquals(Uri.parse(external), shadowOf(page).getNextStartedActivity().getData());
		}
		// pages stay in the view
		assertFalse(client.shouldOverrideUrlLoading(view, "https://www.wlnt41.example/news/park"));
		assertFalse(client.shouldOverrideUrlLoading(view, PAGES + "?feed=page&id=contact"));
		// a slideshow the server cannot be reached for opens nothing, and the page does not load it either
		assertTrue(client.shouldOverrideUrlLoading(view, "http://unknown.example/slideshow.jsp?id=1"));
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Network Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		// After the network failure, no activity is started.
		assertNull(shadowOf(page).getNextStartedActivity());
		// a link no installed app opens leaves the page as it is
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=x"));
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void slideshowShowsSlidesWithCaptionsAndPlaysEveryThreeSecondsUntilPaused() throws Exception {
		LocalNewsActivity main = launch();
		ListView list = list(tab(main, 3));
		LSNActivity video = currentTab(main);
		tapRow(list, "Parade Photos");
		// The timer threads are counted first, so the end of the test can check that the
		// slideshow's timers are gone.
		long timers = timerThreads();
		// The slideshow is built through a controller from the intent the row started, so the test
		// can later pause, stop and destroy it.
		ActivityController<SlideshowActivity> controller = Robolectric.buildActivity(SlideshowActivity.class,
				shadowOf(video).getNextStartedActivity()).setup();
		SlideshowActivity slides = controller.get();
		TextView caption = (TextView) slides.findViewById(R.id.caption);
		assertEquals("1 of 3", title(slides));
		// Opening the slideshow records a page view named after the gallery.
		assertEquals("Slide - Parade Photos", AppMeasurement.TRACKED.get(AppMeasurement.TRACKED.size() - 1).get("pageName"));
		assertEquals("The Lincoln High float leads the parade.", caption.getText().toString());
		slides.findViewById(R.id.next).performClick();
		assertEquals("2 of 3", title(slides));
		assertEquals("The marching band turns onto Main Street.", caption.getText().toString());
		slides.findViewById(R.id.prev).performClick();
		// Prev wraps around: from slide 2, two steps back give 1 and then 3.
		slides.findViewById(R.id.prev).performClick();
		assertEquals("3 of 3", title(slides));
		assertEquals("Santa waves from the fire truck.", caption.getText().toString());
		// The caption toggle switches the caption between INVISIBLE and VISIBLE.
		slides.findViewById(R.id.caption_toggle).performClick();
		assertEquals(View.INVISIBLE, caption.getVisibility());
		slides.findViewById(R.id.caption_toggle).performClick();
		assertEquals(View.VISIBLE, caption.getVisibility());

		// play: the slideshow's own timer (java.util.Timer, real time) moves on at once, then every 3 s once the image is in
		View image = slides.findViewById(R.id.image);
		// Play is pressed only once the image view's tag is null.
		await(() -> image.getTag() == null);
		slides.findViewById(R.id.play).performClick();
		// Play moves on at once, here wrapping from 3 of 3 to 1 of 3.
		await(() -> title(slides).equals("1 of 3"));
		long first = System.currentTimeMillis();
		await(() -> title(slides).equals("2 of 3"));
		// The next advance comes at least 2500 ms later, which allows some slack under the 3 s
		// interval.
		assertTrue(System.currentTimeMillis() - first >= 2500);
		slides.findViewById(R.id.play).performClick();
		// The second tap on Play pauses. The sleep of 3.5 s is longer than one interval, and
		// idling the looper runs anything posted meanwhile, so an unchanged title shows that no
		// advance happened.
		Thread.sleep(3500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2 of 3", title(slides));

		// closing the slideshow ends its timers
		controller.pause().stop().destroy();
		await(() -> timerThreads() <= timers);
	}

	@Test
	public void videoRowPlaysItsUrlInThePlayer() {
		LocalNewsActivity main = launch();
		ListView list = list(tab(main, 3));
		LSNActivity video = currentTab(main);
		tapRow(list, "Holiday parade highlights");
		MovieViewActivity player = next(video);
		ShadowVideoView movie = shadowOf((VideoView) player.findViewById(R.id.movie));
		assertEquals("http://android.newsfeed.example/video/parade.mp4", movie.getVideoURIString());
		// The player starts playing the row's URL as soon as it opens.
		assertEquals(ShadowVideoView.START, movie.getCurrentVideoState());
	}

	/**
	 * Reads the view_title text of any screen that has one, including the article, link page and
	 * slideshow.
	 */
	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.view_title)).getText().toString();
	}
}
