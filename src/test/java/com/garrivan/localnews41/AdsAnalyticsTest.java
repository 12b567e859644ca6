/*
 * Runs the app through AppHarness and checks two things: the ad banners and rows built from the ad
 * feed, and the page impressions recorded in AppMeasurement.TRACKED. Robolectric's WebViews never
 * finish loading, so pageFinished calls the app's client by hand, and that call is what makes
 * banners visible and link pages report. The first two tests follow banners from loading, through
 * their links, to the pages those links open. The third test clears TRACKED and reads its newest
 * entry through last() after each screen opens, so every assertion depends on the screen just
 * opened having recorded an impression.
 */
package com.garrivan.localnews41;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.garrivan.localnews41.ads.AdCategory;
import com.garrivan.localnews41.link.LinkViewActivity;
import com.omniture.AppMeasurement;

import java.util.Map;

import org.junit.Test;

/** J18 (ads: banners from the ad feed, ad rows, banner links) and J19 (each screen's impression is tracked). */
public class AdsAnalyticsTest extends AppHarness {

	@Test
	public void listBannersShowWhenTheirPagesLoadAndTheirLinksOpenPages() {
		LSNActivity news = tab(launch(), 0);
		ViewGroup top = (ViewGroup) news.findViewById(R.id.top_ad);
		ViewGroup bottom = (ViewGroup) news.findViewById(R.id.bottom_ad);
		WebView topAd = (WebView) top.getChildAt(0);
		WebView bottomAd = (WebView) bottom.getChildAt(0);
		// The top banner stays GONE until its page reports finished; the pageFinished calls below
		// turn both banners VISIBLE.
		assertEquals(View.GONE, top.getVisibility());
		// the ad names the place the app asked for (the presets file is shared with other runs: read it back)
		LocalNews ln = LocalNews.getInstance();
		// The top banner is loaded as HTML data with a base URL, while the bottom one is loaded
		// from a URL of the ad feed.
		assertTrue(shadowOf(topAd).getLastLoadDataWithBaseURL().data
				.endsWith("open late in " + ln.getCityForSearching() + ", " + ln.getStateForSearching() + "</a>"));
		assertTrue(shadowOf(bottomAd).getLastLoadedUrl().contains("feed=page&id=motors"));
		pageFinished(topAd);
		pageFinished(bottomAd);
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals(View.VISIBLE, bottom.getVisibility());

		String offSite = "http://www.capitolmotors.example/";
		// The banner's client takes over even this http link and opens it outside the app, whereas
		// LSNWebViewClient keeps http URLs in the view.
		assertTrue(shadowOf(bottomAd).getWebViewClient().shouldOverrideUrlLoading(bottomAd, offSite));
		// getNextStartedActivity removes the intent it returns, so the next(news) call below sees
		// the link page's intent, not this one.
		Intent external = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals(offSite, external.getDataString());

		// A feed=page link on the feed's own host opens in the app's LinkViewActivity instead of
		// an outside app.
		shadowOf(topAd).getWebViewClient().shouldOverrideUrlLoading(topAd,
				"http://android.newsfeed.example/wap/service/apps/?feed=page&id=hardware");
		LinkViewActivity page = next(news);
		assertTrue(shadowOf((WebView) page.findViewById(R.id.linkview)).getLastLoadedUrl().contains("feed=page&id=hardware"));
	}

	@Test
	public void adFeedBranchesAdMarvelTopHtmlBottomUnknownSkippedAndAdRow() {
		LSNActivity news = tab(launch(), 0);
		tapRow((ListView) news.findViewById(R.id.categoryList), "Deals");
		LSNActivity deals = next(news);
		// Deals loads its feed in the background, so the test lets the UI thread run until the
		// list has an adapter.
		await(() -> deals.findViewById(R.id.categoryList) != null && ((ListView) deals.findViewById(R.id.categoryList)).getAdapter() != null);
		ViewGroup top = (ViewGroup) deals.findViewById(R.id.top_ad);
		ViewGroup bottom = (ViewGroup) deals.findViewById(R.id.bottom_ad);
		await(() -> top.getVisibility() == View.VISIBLE);
		// adm: the AdMarvel view asks with the station's ids and the feed's params
		AdMarvelView adMarvel = (AdMarvelView) top.getChildAt(0);
		// Reads the request the AdMarvel view made from the text of its first child; the zip comes
		// from LocalNews, so the assertion matches whatever place the presets give.
		assertEquals("AdMarvel ad for site s41 {zip=" + LocalNews.getInstance().getZipcodeForSearching() + ", zone=deals, ORIENTATION=Portrait}",
				((TextView) adMarvel.getChildAt(0)).getText().toString());
		// html at the bottom; the ad at position "side" goes nowhere
		assertEquals(1, top.getChildCount());
		assertEquals(1, bottom.getChildCount());
		assertEquals("<b>Lincoln Bank</b> of " + LocalNews.getInstance().getCityForSearching(), shadowOf((WebView) bottom.getChildAt(0)).getLastLoadDataWithBaseURL().data);
		// the ad row of the list shows its banner in its row
		ListView list = (ListView) deals.findViewById(R.id.categoryList);
		int position = 0;
		// Scans from the top for the first AdCategory row; the loop has no upper bound, so it
		// relies on the Deals feed containing an ad row.
		while (!(list.getAdapter().getItem(position) instanceof AdCategory)) {
			position++;
		}
		// A null convertView makes the adapter build a new row, so the banner seen here is the one
		// that getView created.
		ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list).findViewById(R.id.ad_view);
		assertTrue(shadowOf((WebView) row.getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("Riverside Mall"));
	}

	@Test
	public void eachScreenTracksItsImpressionWithPageNameAndHierarchy() {
		// TRACKED persists across tests, so it is cleared first; otherwise last() could return
		// another test's entry.
		AppMeasurement.TRACKED.clear();
		LSNActivity news = tab(launch(), 0);
		Map<String, String> list = last();
		assertEquals("News Index", list.get("pageName"));
		assertEquals("wlnt41,android_app,news,index", list.get("hier1"));
		assertEquals("Springfield Hardware", list.get("prop17"));

		WebView topAd = (WebView) ((ViewGroup) news.findViewById(R.id.top_ad)).getChildAt(0);
		shadowOf(topAd).getWebViewClient().shouldOverrideUrlLoading(topAd,
				"http://android.newsfeed.example/wap/service/apps/?feed=page&id=hardware");
		LinkViewActivity page = next(news);
		// The ad page records its impression only once its page reports finished.
		pageFinished((WebView) page.findViewById(R.id.linkview));
		Map<String, String> ad = last();
		assertTrue(ad.get("pageURL").endsWith("feed=page&id=hardware"));
		// The ad page keeps the hierarchy of the list it was opened from and is marked "ad" in
		// prop6.
		assertEquals("wlnt41,android_app,news,index", ad.get("hier1"));
		assertEquals("ad", ad.get("prop6"));

		// a story, the five-day forecast and the radar, each opened from its list
		news.onResume();
		tapRow((ListView) news.findViewById(R.id.categoryList), "Library extends weekend hours");
		pageFinished((WebView) next(news).findViewById(R.id.articleview));
		assertEquals("Library extends weekend hours", last().get("pageName"));
		assertEquals("wlnt41,android_app,news,index", last().get("hier1"));
		LocalNewsActivity main = LocalNewsActivity.getInstance();
		main.getTabHost().setCurrentTab(1);
		LSNActivity weather = currentTab(main);
		await(() -> weather.findViewById(R.id.categoryList) != null);
		for (String screen : new String[] { "5-Day Forecast", "Radar" }) {
			weather.onResume();
			tapRow((ListView) weather.findViewById(R.id.categoryList), screen);
			// A screen that has an R.id.webview view records its impression only after that page
			// finishes; a screen without one records it on opening.
			View radar = next(weather).findViewById(R.id.webview);
			if (radar != null) {
				pageFinished((WebView) radar);
			}
			// The actual pageName is passed as the failure message, so a mismatch shows what was
			// recorded.
			assertTrue(last().get("pageName"), last().get("pageName").endsWith(screen));
			assertTrue(last().get("hier1"), last().get("hier1").startsWith("wlnt41,android_app,weather,"));
		}
	}

	/** Robolectric's WebView loads nothing: tell the app's client that the page finished, as the WebView would. */
	private static void pageFinished(WebView view) {
		// Passes the last URL the shadow recorded, which is the URL the real WebView would report
		// as finished.
		shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
	}

	private static Map<String, String> last() {
		// Throws if nothing was recorded, since index -1 is out of range.
		return AppMeasurement.TRACKED.get(AppMeasurement.TRACKED.size() - 1);
	}
}
