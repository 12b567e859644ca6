/*
 * Screen that builds a KickappsController for the category passed to it and shows that
 * controller's content; when no category is supplied, no controller is created.
 */
package com.garrivan.localnews41.kickapps;

import android.os.Bundle;

import com.garrivan.localnews41.Category;
import com.garrivan.localnews41.LSNActivity;

public class KickappsActivity extends LSNActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KickappsController kickappsController = null;
        Category category = getCategoryParam();
        if (category != null) {
        	kickappsController = new KickappsController(this, category);
        }
        if (kickappsController != null) {
        	kickappsController.showContent();
        }
    }
}
