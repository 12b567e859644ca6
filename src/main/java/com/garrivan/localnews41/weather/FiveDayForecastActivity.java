/*
 * Fills a five-day forecast screen from the first section of the category passed to this activity.
 * Each child category supplies one day: its title becomes the day name, its headline is split into
 * high, low and forecast text, and an icon value from its XML node is turned into a URL and loaded
 * asynchronously into that day's image. The five parallel arrays of view IDs are all indexed by
 * the same day number, and ad banners are set up from the category node last.
 */
package com.garrivan.localnews41.weather;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvarix.android.ui.AsyncImageLoader;
import com.telvarix.apex.diagnostics.Assert;
import com.garrivan.localnews41.Category;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.R;
import com.garrivan.localnews41.news.NewsCategory;

import java.util.List;

import org.dom4j.Node;

public class FiveDayForecastActivity extends LSNActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LocalWireless wireless = LocalWireless.getInstance();
		Category category = getCategoryParam();
		Assert.condition(category != null, "expected a category!");

		setContentView(R.layout.fivedayforecast_view, R.layout.leaf_titlebar);
		setTitle(category.getTitle());

		Integer[] nameIDs = { R.id.day1_name, R.id.day2_name, R.id.day3_name, R.id.day4_name, R.id.day5_name };
		Integer[] iconIDs = { R.id.day1_icon, R.id.day2_icon, R.id.day3_icon, R.id.day4_icon, R.id.day5_icon };
		Integer[] forecastIDs = { R.id.day1_forecast, R.id.day2_forecast, R.id.day3_forecast, R.id.day4_forecast,
				R.id.day5_forecast };

		Integer[] hiIDs = { R.id.day1_hi, R.id.day2_hi, R.id.day3_hi, R.id.day4_hi, R.id.day5_hi };
		Integer[] loIDs = { R.id.day1_lo, R.id.day2_lo, R.id.day3_lo, R.id.day4_lo, R.id.day5_lo };

		List<Category> categories = category.getCategoriesForSection(0);
		// Only as many days as there are children, up to five, are filled; any remaining layout
		// rows are left untouched.
		int count = Math.min(categories.size(), 5);
		for (int day = 0; day < count; day++) {
			// Each child must be a NewsCategory, or the cast throws ClassCastException.
			NewsCategory news = (NewsCategory) categories.get(day);
			TextView tvName = (TextView) findViewById(nameIDs[day]);
			tvName.setText(news.getTitle());

			// The headline must hold both markers; e.g. "72&deg;/55&deg;F Sunny" gives hi "72", lo
			// "55" and forecast "Sunny", since the later start skips the six-character "&deg;F"
			// plus one separator character.
			String headline = news.getHeadline();
			int start = headline.indexOf("&deg;/");
			String hi = (String) headline.subSequence(0, start);
			start += "&deg;/".length();
			int end = headline.indexOf("&deg;F", start);
			String lo = (String) headline.subSequence(start, end);

			TextView tvHi = (TextView) findViewById(hiIDs[day]);
			// Only the first day's values go through the labelled format strings.
			if (day == 0)
				hi = String.format(getString(R.string.forecast_hi_format), hi);
			tvHi.setText(hi);

			TextView tvLo = (TextView) findViewById(loIDs[day]);
			if (day == 0)
				lo = String.format(getString(R.string.forecast_lo_format), lo);
			tvLo.setText(lo);

			start = end + 1 + "&deg;F".length();

			TextView tvForecast = (TextView) findViewById(forecastIDs[day]);
			tvForecast.setText(headline.substring(start));

			Node node = news.getNode().selectSingleNode("icon");
			final ImageView iv = (ImageView) findViewById(iconIDs[day]);
			String uri = wireless.getURLStringForIcon(news.getSiteDomain(), node.getStringValue());
			AsyncImageLoader loader = AsyncImageLoader.getInstance();
			Drawable imageDrawable = loader.loadDrawable(uri, new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					iv.setImageDrawable(imageDrawable);
				}
			});
			// A non-null return is shown at once; otherwise the callback sets the image once it
			// arrives.
			if (imageDrawable != null)
				iv.setImageDrawable(imageDrawable);
			else
				// put up a default image until loader gets image
				iv.setImageResource(R.drawable.ic_menu_refresh);
		}

		setupAdBanners(category.getNode());
	}

}
