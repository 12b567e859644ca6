/*
 * Builds the header row for each section of a category list from that section's attributes. An
 * untitled section gets a shared blank view. A titled one gets the separator layout with an
 * optional text color, the theme's gradient background and a "more" button. The button is shown
 * only when both more_title and more_feed are set; a click builds a new Category from more_domain
 * and more_feed and opens it in a new list activity.
 */
package com.garrivan.localnews41;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.collect.Maps;
import com.telvarix.apex.ui.HNColor;
import com.telvarix.apex.util.StringUtils;

import java.util.List;
import java.util.Map;

public class CategorySectionAdapter extends ArrayAdapter<String>
{	
	private final LSNActivity mActivity;
	private final View mEmptyView;
	private final List<Section> mSections;
	/**
	 * Maps each section title to its more_feed value in order of first insertion. A title drawn
	 * again overwrites its value but keeps its place.
	 */
	private final Map<String, String> mFeeds = Maps.newLinkedHashMap();

	public CategorySectionAdapter(LSNActivity activity, List<Section> sections)
	{
		super(activity, R.layout.category_separator, R.id.title);
		mActivity = activity;
		mEmptyView = new View(activity);
		mSections = sections;
	}
	 
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Rows are read from mSections by position, not from the adapter's own String items.
		final Section section = mSections.get(position);
		final String sectionTitle = section.getAttribute("title");
		if (!StringUtils.isValidString(sectionTitle))
			return mEmptyView;
		// The blank view is never handed to super for reuse, since it lacks the title and button
		// views looked up below.
		View view = super.getView(position, convertView == mEmptyView ? null : convertView, parent);
		String colorStr = section.getAttribute("textcolor");
		if (StringUtils.isValidString(colorStr))
		{
			TextView tv = (TextView) view.findViewById(R.id.title);
			tv.setTextColor(HNColor.getColorFromHexString(colorStr).toNativeColor());
		}
		final LocalWireless lw = LocalWireless.getInstance();
		int startColor = lw.getContentProvider().getTableSectionBG();
		view.setBackgroundDrawable(Theme.newStartColorGradient(startColor));
		Button moreBtn = (Button) view.findViewById(R.id.button);
		String more_title = section.getAttribute("more_title");
		String feed = section.getAttribute("more_feed");
		if (StringUtils.isValidString(more_title) && StringUtils.isValidString(feed))
		{
			moreBtn.setVisibility(View.VISIBLE);
			moreBtn.setText(more_title);
			colorStr = section.getAttribute("more_textcolor");
			if (StringUtils.isValidString(colorStr))
				moreBtn.setTextColor(HNColor.getColorFromHexString(colorStr).toNativeColor());
			moreBtn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					final LocalWireless lw = LocalWireless.getInstance();
					String domain = section.getAttribute("more_domain");
					String feed = lw.getURLStringForFeed(domain, section.getAttribute("more_feed"));
					// The section title becomes the new category's title.
					Category category = new Category(feed, sectionTitle, domain);
					Intent intent = Activities.createCategoryListActivityWithCategory(mActivity, category, category.getSiteDomain());
					category.intentInheritProperties(intent);
					mActivity.startActivity(intent);
				}
			});
			mFeeds.put(sectionTitle, feed);
		}
		else
			moreBtn.setVisibility(View.GONE);
		return view;
	}
}
