package com.garrivan.localnews41.photoshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.common.io.Files;
import com.telvarix.apex.diagnostics.Log;
import com.garrivan.localnews41.Constants;
import com.garrivan.localnews41.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user take or pick a photo or a video, and attaches it to the photo share story.
 */
public class MediaBrowserActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private static final String TAG = "LSN-MediaBrowser";

    private boolean mVideo;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Ask for the kind of media (image or video) and its source (camera or gallery), unless a result is awaited
        if(savedInstanceState == null){
            String[] kinds = { getString(R.string.image), getString(R.string.video) };
            new AlertDialog.Builder(this)
                .setTitle(R.string.attach_media_title)
                .setSingleChoiceItems(kinds, 0, this)
                .setPositiveButton(R.string.camera, this)
                .setNeutralButton(R.string.gallery, this)
                .setOnCancelListener(this)
                .show();
        }
    }


    public void onClick(DialogInterface inDialog, int inWhich){
        if(inWhich >= 0){
            // A kind was chosen
            mVideo = (inWhich == 1);
            return;
        }

        Intent intent;
        if(inWhich == DialogInterface.BUTTON_POSITIVE){
            intent = new Intent(mVideo ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getCaptureUri(mVideo));
        }
        else{
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(mVideo ? "video/*" : "image/*");
        }
        startActivityForResult(intent, mVideo ? Constants.SELECT_VIDEO_REQUEST : Constants.SELECT_IMAGE_REQUEST);
    }


    public void onCancel(DialogInterface inDialog){
        finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(resultCode == RESULT_OK){
            boolean video = (requestCode == Constants.SELECT_VIDEO_REQUEST);
            Uri uri = (data != null && data.getData() != null) ? data.getData() : getCaptureUri(video);
            picked(uri, video);
        }
        finish();
    }


    /**
     * Called with the media the user took or picked.
     *
     * @param inUri A content or file Uri of the media.
     * @param inVideo true for a video, false for a photo.
     */
    protected void picked(Uri inUri, boolean inVideo){
        PhotoShare photoShare = PhotoShare.getInstance();
        String path = inVideo ? photoShare.getFullPathForMovie() : photoShare.getFullPathForPhoto();
        if(copy(inUri, path)){
            photoShare.setPhoto(inVideo ? "" : path);
            photoShare.setMovie(inVideo ? path : "");
            PhotoShareController.getInstance().showContent();
        }
    }


    /**
     * Copies the media at a Uri to a file.
     *
     * @return true on success.
     */
    protected boolean copy(Uri inUri, String inPath){
        try{
            InputStream in = getContentResolver().openInputStream(inUri);
            try{
                Files.asByteSink(new File(inPath)).writeFrom(in);
            }
            finally{
                in.close();
            }
            return true;
        }
        catch(IOException e){
            Log.error(TAG, "Could not copy %s to %s: %s", inUri, inPath, e);
            return false;
        }
    }


    /** Where the camera writes a new photo or video (a place the camera app can write to). */
    private Uri getCaptureUri(boolean inVideo){
        return Uri.fromFile(new File(getExternalCacheDir(), inVideo ? "capture.mp4" : "capture.jpg"));
    }
}
