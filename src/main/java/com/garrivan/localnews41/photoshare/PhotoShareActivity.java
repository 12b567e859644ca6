package com.garrivan.localnews41.photoshare;

import android.os.Bundle;

import com.garrivan.localnews41.Category;
import com.garrivan.localnews41.LSNActivity;

public class PhotoShareActivity extends LSNActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Check params
        PhotoShareController controller = null;
        Category category = getCategoryParam();

        // A category parameter takes precedence over a feed. With neither, no controller is
        // created and no content view is set.
        if (category != null) {
            // Create controller for category
            controller = new PhotoShareController(this, category);
        } else {
            String feed = getFeedParam();
            if(feed != null){
                // Create controller for feed
                controller = new PhotoShareController(this, feed);
            }
        }

        if(controller != null){
            // Show content
            controller.showContent();
        }
    }
}
