/*
 * Shows the flight results for the category it is given. onCreate builds a CategoryListController
 * on that category and asks it to show its content. onResume then attaches the controller's
 * item-click listener to the category list.
 */
package com.garrivan.localnews41.flight;

import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvarix.apex.diagnostics.Assert;
import com.garrivan.localnews41.Category;
import com.garrivan.localnews41.CategoryListController;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.R;

public class FlightResultsActivity extends LSNActivity {
    private CategoryListController mCategoryController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTrackWhenViewAppears(false);
        setContentView(R.layout.article_view, R.layout.leaf_titlebar);
        setTitle(R.string.flight_results);
        
        Category category = getCategoryParam();
        // The check comes before the controller below is built, since the controller takes this
        // category.
        Assert.condition(category != null, "expected a category parameter!");
        
        mCategoryController = new CategoryListController(this, category);
        mCategoryController.showContent();        
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, after onCreate has set mCategoryController. If the list or
        // the listener is missing, no click handler is set.
        ListView list = (ListView)findViewById(R.id.categoryList);
        if (list != null) {
            AdapterView.OnItemClickListener listener = mCategoryController.getOnItemListener();
            if (listener != null)
                list.setOnItemClickListener(listener);
        }
    }
}
