package com.garrivan.localnews41.kickapps;

import android.content.Intent;
import android.net.Uri;

import com.garrivan.localnews41.Constants;
import com.garrivan.localnews41.photoshare.MediaBrowserActivity;

import java.io.File;

/**
 * Lets the user take or pick a photo or a video, and hands it to the Kickapps upload form.
 */
public class MediaBrowser extends MediaBrowserActivity {

    @Override
    protected void picked(Uri inUri, boolean inVideo) {
        // One fixed name per kind: each pick replaces the last photo or the last video.
        String path = new File(getFilesDir(), inVideo ? "kickapps_media.mp4" : "kickapps_media.jpg").getPath();
        // When the copy fails, the controller is not called and nothing is attached.
        if (copy(inUri, path)) {
            Intent intent = new Intent();
            intent.putExtra("file", path);
            // Lets the controller tell a video from a photo.
            intent.putExtra("type", inVideo ? 1111 : 2222);
            KickappsController.getInstance().handleActivityResult(Constants.MEDIA_REQUEST, RESULT_OK, intent);
        }
    }
}
