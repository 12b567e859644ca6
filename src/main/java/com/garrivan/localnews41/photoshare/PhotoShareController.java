/*
 * Drives the story-sharing screen. A constructor reads the share feed for the upload account, and
 * for a plain feed also the title, then commonInit inflates the layout, fills the email, title and
 * story fields from PhotoShare and wires the buttons. Each key press or focus change runs
 * updateControls, which writes the fields back into PhotoShare and updates the buttons;
 * updateBackground shows the attached photo, a movie still or plain gray. Send stores the account
 * and starts UploadActivity, which reads everything from PhotoShare.
 */
package com.garrivan.localnews41.photoshare;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.telvarix.android.navigation.NavigationController;
import com.telvarix.apex.diagnostics.Assert;
import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.Category;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.R;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;

public class PhotoShareController extends NavigationController {
    private final LSNActivity mActivity;
    /**
     * Set in commonInit to the most recently constructed controller; null until one exists.
     */
    private static PhotoShareController sInstance = null;

    private Button mResetButton;
    private EditText mEmailField;
    private EditText mTitleField;
    private EditText mStoryField;
    private Button mSendButton;
    private Button mAttachButton;
    private String mNavTitle;
    private String mAccountString;


    /**
     * The title comes from the category, while the account comes from the account attribute of the
     * first /lsn/share node in the category's feed. If the feed cannot be read, the account stays
     * null and the assertion fails.
     */
    public PhotoShareController(LSNActivity inActivity, Category inCategory){

        // Get localWireless
        LocalWireless lw = LocalWireless.getInstance();

        // Save parameters
        mActivity = inActivity;
        mNavTitle = inCategory.getTitle();

        // Page tracking
        mActivity.setImpressionTitle(mNavTitle);
        mActivity.getAnalytics().setHierarchy(inCategory.getHierarchy());
        mActivity.getAnalytics().setTypeFromHierarchy(inCategory.getHierarchy());
        mActivity.setTrackWhenViewAppears(true);

        // Request feed
        Document doc = lw.readFeed(inCategory.getSiteDomain(), inCategory.getFeed(), mActivity.getAnalytics());
        if(doc != null){
            List<Node> nodes = doc.selectNodes("/lsn/share");

            // Get account
            mAccountString = nodes.get(0).valueOf("@account");
        }

        // Validate parameters
        Assert.condition(mAccountString != null, "Expected story share account!");

        // Common initialization
        commonInit();
    }


    /**
     * Used when only a feed name is given: both the title and the account are read from the first
     * /lsn/share node of that feed on the activity's site domain, and both must be non-null. Page
     * tracking is set only once the title is known.
     */
    public PhotoShareController(LSNActivity inActivity, String inFeed){
        // Get localWireless
        LocalWireless lw = LocalWireless.getInstance();

        // Save parameters
        mActivity = inActivity;

        // Request feed
        Document doc = lw.readFeed(mActivity.getSiteDomain(), inFeed, mActivity.getAnalytics());
        if(doc != null){
            List<Node> nodes = doc.selectNodes("/lsn/share");

            // Get metadata
            Node node = nodes.get(0);

            // Get title
            mNavTitle = node.valueOf("@title");

            // Get account
            mAccountString = node.valueOf("@account");
        }

        // Validate parameters
        Assert.condition(mNavTitle != null, "Expected story title!");
        Assert.condition(mAccountString != null, "Expected story share account!");

        // Page tracking
        mActivity.setImpressionTitle(mNavTitle);
        mActivity.setTrackWhenViewAppears(true);

        // Common initialization
        commonInit();
    }


    /**
     * Refreshes the background and buttons before viewDidAppear so the screen is complete when it
     * is reported, then clears the track-on-appear flag set in the constructors.
     */
    @Override
    public void showContent(){
        // Update controller views
        updateBackground();
        updateControls();

        // Show content
        mActivity.viewDidAppear();
        mActivity.setTrackWhenViewAppears(false);
    }


    /////////////////////////////////////////// Private Methods ////////////////////////////////////////////

    private void attachMedia(){
        // This controller reads a chosen attachment back only through PhotoShare, in
        // updateBackground and updateControls.
        Intent intent = new Intent(mActivity, MediaBrowserActivity.class);
        mActivity.startActivity(intent);
    }


    /**
     * Must run after mNavTitle is set; falls back to the R.string.photoshare title when the feed
     * supplied no usable title.
     */
    private void commonInit(){
        // Save reference
        sInstance = this;

        // Set content view
        mActivity.setContentView(R.layout.photoshare);

        // Set title
        if (StringUtils.isValidString(mNavTitle)) {
            mActivity.setTitle(mNavTitle);
        } else {
            mActivity.setTitle(R.string.photoshare);
        }

        // Set up key handler
        View.OnKeyListener keyListener = new View.OnKeyListener(){
            // Returns false so the key event still reaches the text field; the listener only
            // refreshes the stored text and the button states.
            public boolean onKey(View v, int keyCode, KeyEvent event){
                updateControls();
                return false;
            }
        };

        // Set up focus listener
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean gainFocus){
                updateControls();
            }
        };

        // Restore settings
        PhotoShare photoShare = PhotoShare.getInstance();

        // Set up email address
        mEmailField = (EditText)mActivity.findViewById(R.id.email_address);
        // Fields are filled from the stored values, so text entered earlier survives leaving and
        // recreating the screen.
        mEmailField.setText(photoShare.getEmail());
        mEmailField.setOnFocusChangeListener(focusListener);
        mEmailField.setOnKeyListener(keyListener);

        // Set up title
        mTitleField = (EditText)mActivity.findViewById(R.id.story_title);
        mTitleField.setText(photoShare.getTitle());
        mTitleField.setOnFocusChangeListener(focusListener);
        mTitleField.setOnKeyListener(keyListener);

        // Set up story text
        mStoryField = (EditText)mActivity.findViewById(R.id.story_text);
        mStoryField.setText(photoShare.getStory());
        mStoryField.setOnFocusChangeListener(focusListener);
        mStoryField.setOnKeyListener(keyListener);

        // Set up reset button
        mResetButton = (Button)mActivity.findViewById(R.id.reset);
        // Reset goes through a confirmation dialog before anything is deleted.
        mResetButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                resetMedia();
            }
        });

        // Set up send button
        mSendButton = (Button)mActivity.findViewById(R.id.send);
        mSendButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                sendMedia();
            }
        });

        // Set up attach button
        mAttachButton = (Button)mActivity.findViewById(R.id.attach);
        mAttachButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                attachMedia();
            }
        });
    }


    public static PhotoShareController getInstance(){
        return sInstance;
    }


    /**
     * Clears the PhotoShare store and its media files first, then reloads the fields from it:
     * title and story come back empty, while email keeps its stored value because PhotoShare.reset
     * leaves it untouched.
     */
    private void reset(){
        // Reset photo share
        PhotoShare photoShare = PhotoShare.getInstance();
        photoShare.reset();

        // Reset email address
        mEmailField.setText(photoShare.getEmail());

        // Reset title
        mTitleField.setText(photoShare.getTitle());

        // Reset story text
        mStoryField.setText(photoShare.getStory());

        // Update controller views
        updateBackground();
        updateControls();
    }


    private void resetMedia(){

        // Use a builder for the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mActivity.getResources().getString(R.string.story_reset));

        // Add the buttons
        builder.setPositiveButton(mActivity.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener(){
            // Only OK runs reset; Cancel leaves everything as it was.
            public void onClick(DialogInterface inDialog, int inWhich){
                reset();
            }
        });
        builder.setNegativeButton(mActivity.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface inDialog, int inWhich){
                // Do nothing
            }
        });

        // Create and show the dialog
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * UploadActivity reads the account from PhotoShare rather than from this controller, so it
     * must be stored before the activity starts.
     */
    private void sendMedia(){
        // Save account
        PhotoShare photoShare = PhotoShare.getInstance();
        photoShare.setAccount(mAccountString);

        // Start upload activity
        Intent intent = new Intent(mActivity, UploadActivity.class);
    	mActivity.startActivity(intent);
    }


    /**
     * A photo takes precedence over a movie. The photo is decoded from its stored file path, while
     * a movie shows a bundled still image. With media, the text fields get a partly transparent
     * white (alpha 0xBB) so the picture shows through; without it, the image is cleared, the view
     * turns gray and the fields become opaque white.
     */
    private void updateBackground(){
        PhotoShare photoShare = PhotoShare.getInstance();
        ImageView background = (ImageView)mActivity.findViewById(R.id.image_background);
        Bitmap bitmap;
        int fieldBGColor = 0xBBFFFFFF;

        if(photoShare.hasPhoto()){
            // Load custom background image
            bitmap = BitmapFactory.decodeFile(photoShare.getPhoto());
            background.setImageBitmap(bitmap);
        }
        else if(photoShare.hasMovie()){
            // Load custom background image
            bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.movie_still_image);
            background.setImageBitmap(bitmap);
        }
        else{
            // Use plain gray background
            background.setImageBitmap(null);
            background.setBackgroundColor(Color.GRAY);
            fieldBGColor = Color.WHITE;
        }

        // Set background color for text fields
        mEmailField.setBackgroundColor(fieldBGColor);
        mTitleField.setBackgroundColor(fieldBGColor);
        mStoryField.setBackgroundColor(fieldBGColor);
    }


    /**
     * Writes the three fields into PhotoShare on every call, and an emptied field removes its key
     * there. Reset is enabled if any field has text or media is attached. Send needs both title
     * and story, with email optional: a title of "Fire" with an empty story leaves send disabled.
     */
    private void updateControls(){
        PhotoShare photoShare = PhotoShare.getInstance();

        // Keep global state
        photoShare.setTitle(mTitleField.getText().toString());
        photoShare.setEmail(mEmailField.getText().toString());
        photoShare.setStory(mStoryField.getText().toString());

        // Update reset button
        mResetButton.setEnabled(mTitleField.getText().length() > 0 ||
                                mEmailField.getText().length() > 0 ||
                                mStoryField.getText().length() > 0 ||
                                photoShare.hasPhoto() ||
                                photoShare.hasMovie());
        mSendButton.setEnabled(mTitleField.getText().length() > 0 &&
                               mStoryField.getText().length() > 0);
    }
}
