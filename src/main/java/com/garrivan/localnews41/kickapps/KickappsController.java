/*
 * Drives the Kickapps media-sharing screen: it reads a feed that supplies the screen title, client
 * logo and affiliate credentials, stores those credentials in the UserInformation singleton, and
 * switches between a logged-in and a logged-out layout depending on whether that user is
 * authenticated. In the logged-in layout, updateMembers binds the story, location, category and
 * button widgets, and the send and attach handlers copy the form into UserInformation before
 * calling Kickapps or opening MediaBrowser. handleActivityResult takes back media picks and
 * logins, and LoginActivity reaches it through the static instance set in initWithFeed.
 * UserInformation is the shared state: updateControls and updateBackground read it, and the story
 * text and category selection are restored from it whenever the layout is rebuilt.
 */
package com.garrivan.localnews41.kickapps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telvarix.android.gps.LocationLookup;
import com.telvarix.android.navigation.NavigationController;
import com.telvarix.android.ui.AsyncImageLoader;
import com.telvarix.apex.diagnostics.Assert;
import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.Category;
import com.garrivan.localnews41.Constants;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Controller class for managing Kickapps workflow and interactions between
 * the UI and the Kickapps wrapper class.
 *
 */
public class KickappsController extends NavigationController {

    // Logging tag.
    private static final String TAG = KickappsController.class.getName();

    /** Specified nav bar title. */
    private String mNavTitle;

    /** Activity that creates this class. */
    private final LSNActivity mActivity;
    
    /** Story field */
    private TextView mStoryField;

    /** Location field */
    private EditText mLocationField;

    /** Category section field */
    private Spinner mCategories;

    /** Location button */
    private Button mLocationButton;

    /** UI Reset button */
    private Button mResetButton;

    /** UI Send button */
    private Button mSendButton;

    /** Progress dialog. */
    private ProgressDialog mProgressDialog;
    
    /** Singleton instance. */
    private static KickappsController sInstance;

    /** Client logo URL. */
    private String mClientLogoURL = null;

    /** Client logo message. */
    private String mClientLogoMessage = null;
    
    /**
     * Returns reference to this controller.
     * @return reference.
     */
    public static KickappsController getInstance() {
        // Holds the controller last initialized by initWithFeed; it is null until a controller has
        // been constructed, and each new controller replaces the previous one.
        return sInstance;
    }
    
    /**
     * Constructor that creates a Kickapps controller.
     * @param inActivity activity.
     * @param inCategory category.
     */
    public KickappsController(LSNActivity inActivity, Category inCategory) {
        // Analytics are pointed at the category's hierarchy and feed URL before initWithFeed runs,
        // and the category title becomes the nav title that a valid title attribute in the feed
        // may later override.
        mActivity = inActivity;
        
        // Kick off the analytics.
        mActivity.setTrackWhenViewAppears(true);
        String url = inCategory.getFeed();

        mNavTitle = inCategory.getTitle();
        mActivity.getAnalytics().setHierarchy(inCategory.getHierarchy());
        mActivity.getAnalytics().setTypeFromHierarchy(inCategory.getHierarchy());
        mActivity.getAnalytics().setPageURL(url);
        mActivity.setImpressionTitle(mNavTitle);

        // Configure this nav item using the specified URL.
        initWithFeed(url);
    }

    /**
     * Shows the content associated with this view.
     */
    public void showContent() {
        // Background and button state are refreshed from UserInformation before categories are
        // requested; the tracking flag set to true in the constructor is cleared only after
        // viewDidAppear, so it is still true during the first call made from here.
        updateBackground();
        updateControls();
        fetchCategories();
        mActivity.viewDidAppear();
        mActivity.setTrackWhenViewAppears(false);
    }
    
    /** 
     * Handle result from activity after activity has returned.
     * @param inRequestCode request code.
     * @param inResultCode result code.
     * @param inData intent that carries state parameters in its extras.
     */
    void handleActivityResult(int inRequestCode, int inResultCode, final Intent inData) {
        // Only two request codes are handled and any other is ignored; for MEDIA_REQUEST the
        // intent must carry extras holding "file" and "type".
        if (inRequestCode == Constants.MEDIA_REQUEST) { 
            // Video/Photo attached.
            String mediaPath = inData.getExtras().getString("file");
            int type = inData.getExtras().getInt("type");

            UserInformation info = UserInformation.getInstance();
            info.setMediaPath(mediaPath);

            Log.i(TAG, "Selected media path = " + mediaPath);
            Log.i(TAG, "Selected media type = " + type);

            // A type of 2222 sets the photo media type and 1111 sets the video one; any other
            // value still replaces the path but leaves the previously stored media type unchanged.
            if (type == 2222) {
                info.setMediaType(Kickapps.MEDIA_TYPE_PHOTO);
            }
            if (type == 1111) {
                info.setMediaType(Kickapps.MEDIA_TYPE_VIDEO);
            }

            // Redraws the thumbnail from the new path and re-evaluates Send, which updateControls
            // enables only when hasMediaPath is true.
            showContent();
        } else if (inRequestCode == Constants.LOGIN_REQUEST) {
            // We just logged in.
            mActivity.setContentView(R.layout.kickapps);
            // showLoggedIn picks and sets the layout again from the authentication state and binds
            // its widgets, so updateBackground and fetchCategories run afterwards to find the
            // views it created.
            showLoggedIn();
            updateBackground();
            fetchCategories();
        }

        
    }

    /**
     * Attach media button. 
     */
    private void attachMedia() {

        // The form is saved before MediaBrowser opens, because updateMembers refills the story
        // from UserInformation and fetchCategories restores the category index from it when the
        // screen is rebuilt.
        UserInformation info = UserInformation.getInstance();
        info.setStory(mStoryField.getText().toString());
        info.setLocation(mLocationField.getText().toString());
        info.setCategory((String) mCategories.getSelectedItem());
        info.setCategoryIndex(mCategories.getSelectedItemPosition());

        // Attach media from gallery.
        Intent intent = new Intent(mActivity, MediaBrowser.class);
        mActivity.startActivity(intent);
    }

    /**
     * Initialize this controller with the specified URL.
     * @param inFeed feed URL.
     */
    private void initWithFeed(final String inFeed) {
        
        // Set before the feed is read, so getInstance returns this controller even when the feed
        // yields no document.
        sInstance = this;
        LocalWireless lw = LocalWireless.getInstance();

        // When readFeed returns null, the feed's title, logo and credentials are all skipped, and
        // the title falls back to the category title or the photoshare string.
        Document doc = lw.readFeed(mActivity.getSiteDomain(), inFeed,
                                   mActivity.getAnalytics());
        if (doc != null) {
            // Only the first lsn/kickapps element is read; title and logged_in_icon replace the
            // defaults only when StringUtils judges them valid, so a blank attribute keeps the
            // category title or leaves the logo URL null.
            List nodes = doc.selectNodes("lsn/kickapps");
            Node node = (Node) nodes.get(0);
            String navTitle = node.valueOf("@title");
            if (StringUtils.isValidString(navTitle)) {
                mNavTitle = navTitle;
            }

            String clientlogoURL = node.valueOf("@logged_in_icon");
            if (StringUtils.isValidString(clientlogoURL)) {
                mClientLogoURL = clientlogoURL;
            }

            // The title is checked after the override, so the check passes if either the category
            // or the feed supplied one.
            Assert.condition(StringUtils.isValidString(mNavTitle), 
                             "Expected story title!");
        
            // These five attributes are copied into UserInformation; LoginActivity later reads
            // back the affiliate name, email, site name and restful key for every login call.
            String affiliateUserName = node.valueOf("@user_name");
            String affiliateEmail = node.valueOf("@email");
            String affiliateSiteName = node.valueOf("@site_name");
            String restfulKey = node.valueOf("@restful_key");
            String siteID = node.valueOf("@site_id");
            
            Assert.condition(StringUtils.isValidString(affiliateUserName), 
                             "Expected user_name tag!");
            Assert.condition(StringUtils.isValidString(affiliateEmail), 
                             "Expected email tag!");
            Assert.condition(StringUtils.isValidString(affiliateSiteName), 
                             "Expected site_name tag!");
            Assert.condition(StringUtils.isValidString(restfulKey), 
                             "Expected restful_key tag!");
            Assert.condition(StringUtils.isValidString(siteID), 
                             "Expected site_id tag!");

            
            UserInformation info = UserInformation.getInstance();
            info.setAffiliateUserName(affiliateUserName);
            info.setAffiliateEmail(affiliateEmail);
            info.setAffiliateSiteName(affiliateSiteName);
            info.setRestfulKey(restfulKey);
            info.setSiteID(siteID);
            
            // The desc text becomes the message shown beside the client logo, and it appears only
            // when a logo URL is also set; without a desc element the message stays null.
            List descNodes  = doc.selectNodes("lsn/kickapps/desc");
            if (!descNodes.isEmpty()) {
                Node descNode  = (Node) descNodes.get(0);
                if (descNode != null) {
                    mClientLogoMessage = descNode.getText();
                }
            }

        } 

        // setTitle(int) uses the photoshare resource when neither the category nor the feed gave a
        // valid title.
        if (StringUtils.isValidString(mNavTitle)) {
            mActivity.setTitle(mNavTitle);
        } else {
            // Default to photoshare.
            mActivity.setTitle(R.string.photoshare);
        }

        // Builds the first layout after the logo URL and message are set, so the logged-out screen
        // can display them.
        showLoggedIn();
    }

    /**
     * Updates internal members.
     */
    private void updateMembers() {
        // Must run right after the kickapps layout is set, because every findViewById here expects
        // that layout's views; the story is refilled from UserInformation, but the location field
        // keeps whatever the layout provides.
        UserInformation user = UserInformation.getInstance();
        mStoryField = (TextView) mActivity.findViewById(R.id.descriptionbox);
        mStoryField.setText(user.getStory());
        // Returning false lets each key still reach the text field, while updateControls runs on
        // every key event so Reset tracks whether the story has text.
        mStoryField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                updateControls();
                return false;
            }
        });

        mLocationField = (EditText) mActivity.findViewById(R.id.locationbox);
        mLocationField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keycode, KeyEvent event) {
                boolean handled = false;

                // On Enter key-down the keyboard is hidden and focus moves to the next view below;
                // returning true consumes Enter, while other keys return false and type normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keycode == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager imm = (InputMethodManager)
                            mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	
                        imm.hideSoftInputFromWindow(mLocationField.getWindowToken(), 0);

                        View nextFocus = mLocationField.focusSearch(View.FOCUS_DOWN);
                        if (nextFocus != null) {
                            nextFocus.requestFocus();
                        }
						
                        handled = true;
                    }
                }

                return handled;
            }
        });

        final LocationLookup locator = LocationLookup.getInstance();
        mLocationButton = (Button) mActivity.findViewById(R.id.getlocation);
        // The button is disabled whenever LocationLookup reports that it is not enabled.
        mLocationButton.setEnabled(locator.enabled());
        mLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener unregisters itself after its first fix, so each click fills the
                // field from updates at most once.
                LocationListener locationListener = new LocationListener() {
                    public void onLocationChanged(Location location) {
                        setLocation(location);
                        locator.removeUpdates(this);
                    }

                    public void onStatusChanged(String provider, int status, Bundle extras) {}
                    public void onProviderEnabled(String provider) {}
                    public void onProviderDisabled(String provider) {}
                };

                // A last known location, when one is returned, fills the field immediately; a
                // later fix from the listener overwrites it.
                Location lastLoc = locator.requestLocationUpdates(locationListener);
                if (lastLoc != null) {
                    setLocation(lastLoc);
                }
            }
        });

        // The spinner holds a single "loading" entry until fetchCategories swaps in the list from
        // the server.
        mCategories = (Spinner) mActivity.findViewById(R.id.spinner);

        // Set spinner to loading
        ArrayAdapter spinnerArrayAdapter = 
            new ArrayAdapter(mActivity, 
                             android.R.layout.simple_spinner_item,
                             new String[] { mActivity.getString(R.string.loading) });
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
        mCategories.setAdapter(spinnerArrayAdapter);
        mCategories.setSelection(0);

        Button logoutButton = (Button) mActivity.findViewById(R.id.logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View inView) {
                logout();
            }
        });

        mResetButton = (Button) mActivity.findViewById(R.id.reset);
        mResetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetMedia();
            }
        });

        mSendButton = (Button) mActivity.findViewById(R.id.send);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendMedia();
            }
        });

        Button attachButton = (Button) mActivity.findViewById(R.id.attach);
        attachButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attachMedia();
            }
        });

    }

    /**
     * Login button clicked.
     */
    private void login() {
        // Bring up login screen.
        Intent intent = new Intent(mActivity, LoginActivity.class);
        mActivity.startActivity(intent);
    }

    /**
     * Logout button clicked.
     */
    private void logout() {
        // Clears the user through UserInformation, then showLoggedIn sees an unauthenticated user
        // and switches to the logged-out layout.
        UserInformation user = UserInformation.getInstance();
        user.logout();
        showLoggedIn();
    }

    /**
     * Show logged in or not.
     */
    private void showLoggedIn() {

        // Authenticated users get the kickapps layout with a "logged in as" label; everyone else
        // gets the logged-out layout with the client logo and the login and signup buttons.
        UserInformation user = UserInformation.getInstance();
        
        if (user.isAuthenticated()) {
            // The label is formatted before setContentView, but it is set only after
            // updateMembers, because the label view belongs to the new layout.
            String label = String.format(mActivity.getString(R.string.logged_in_as), user.getUsername());
            mActivity.setContentView(R.layout.kickapps);
            updateMembers();
            TextView labelView = (TextView) mActivity.findViewById(R.id.label);
            labelView.setText(label);
        } else {
            mActivity.setContentView(R.layout.kickapps_logged_out);

            postClientLogoMessage();

            Button loginButton = (Button) mActivity.findViewById(R.id.logininitialbutton);
            loginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View inView) {
                    login();
                }
            });

            Button signup = (Button) mActivity.findViewById(R.id.signupbutton);
            signup.setOnClickListener(new View.OnClickListener() {
                public void onClick(View inView) {
                    signup();
                }
            });
        }

        // updateControls does nothing when the user is not authenticated, so it never touches the
        // reset and send buttons, which only updateMembers assigns.
        updateControls();
    }

    /**
     * Post the client logo and the message if present.
     */
    private void postClientLogoMessage() {
        // A cached drawable is shown at once; otherwise the refresh icon stands in until the
        // loader's callback sets the downloaded image.
        final ImageView logoView = (ImageView) mActivity.findViewById(R.id.client_logo);
        final TextView logoMessageView = (TextView) mActivity.findViewById(R.id.client_message);
        
        if (mClientLogoURL != null) {
            logoView.setVisibility(View.VISIBLE);
            logoMessageView.setVisibility(View.VISIBLE);
            AsyncImageLoader loader = AsyncImageLoader.getInstance();
            Drawable cachedImage = loader.loadDrawable(mClientLogoURL, new AsyncImageLoader.ImageCallback() {
                    public void imageLoaded(Drawable inImageDrawable, String inImageUrl) {
                        logoView.setImageDrawable(inImageDrawable);
                    }
                });

            if (cachedImage != null) {
                logoView.setImageDrawable(cachedImage);
            } else {
                logoView.setImageResource(R.drawable.ic_menu_refresh);
            }

            logoMessageView.setText(mClientLogoMessage);

        } else {
            // INVISIBLE hides both views but keeps their space in the layout.
            logoView.setVisibility(View.INVISIBLE);
            logoMessageView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Signup button clicked.
     */
    private void signup () {
        // Bring up registration screen.
        Intent myIntent = new Intent(mActivity, RegistrationActivity.class);
        mActivity.startActivity(myIntent);
    }

    /**
     * Reset state.
     */
    private void reset() {
        // Reset state.
        UserInformation user = UserInformation.getInstance();
        // The story is refilled from the just-reset UserInformation rather than blanked directly;
        // the spinner returns to its first entry and the location text is cleared, then the
        // thumbnail and buttons are redrawn.
        user.reset();
        mStoryField.setText(user.getStory());
        mCategories.setSelection(0);
        mLocationField.setText("");
        updateBackground();
        updateControls();
    }

    /**
     * Reset media. Bring up dialog asking user for confirmation.
     */
    private void resetMedia() {
        // Nothing is cleared until the user confirms; the cancel listener is empty, so that button
        // only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mActivity.getResources().getString(R.string.story_reset));

        builder.setPositiveButton(mActivity.getResources().getString(android.R.string.ok),
                                  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface inDialog, int inWhich) {
                    reset();
                }
            });

        builder.setNegativeButton(mActivity.getResources().getString(android.R.string.cancel),
                                  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface inDialog, int inWhich) {
                }
            });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /** 
     * Send media.
     */
    private void sendMedia() {
        // The form is copied into UserInformation first, because uploadMedia receives that object
        // rather than the widgets.
        UserInformation info = UserInformation.getInstance();
        info.setStory(mStoryField.getText().toString());
        info.setLocation(mLocationField.getText().toString());
        info.setCategory((String) mCategories.getSelectedItem());
        info.setCategoryIndex(mCategories.getSelectedItemPosition());

        Kickapps kickapps = Kickapps.getInstance();

        // The callbacks share the mProgressDialog field: taskPrepare creates and shows it, and
        // taskComplete or taskError dismisses it, so taskPrepare must run before either of them.
        kickapps.uploadMedia(mActivity, info, new Kickapps.TaskDelegate() {
                public void taskPrepare() {
                    mProgressDialog = new ProgressDialog(mActivity);
                    mProgressDialog.setMessage(mActivity.getString(R.string.sending));
                    mProgressDialog.show();
                }

                public void taskComplete(Object inResult) {
                    mProgressDialog.dismiss();
                    Toast.makeText(mActivity, mActivity.getString(R.string.media_uploaded), Toast.LENGTH_LONG).show();
                }

                // On failure the error text is shown in a dialog whose OK button only closes it,
                // and the form is left as it was.
                public void taskError(String inError) {
                    mProgressDialog.dismiss();
                    AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                    alert.setTitle(mActivity.getString(R.string.kickapps_media_error));
                    alert.setMessage(inError);
                    alert.setPositiveButton(mActivity.getString(android.R.string.ok), null);
                    alert.show();
                }

            });
    }

    /** 
     * Update background.
     */
    private void updateBackground() {
        // Does nothing when the user is not authenticated. A photo is decoded with inSampleSize 8,
        // so each side shrinks eightfold: a 2048x1536 image becomes a 256x192 bitmap. With no
        // media path the background turns gray.
        UserInformation info = UserInformation.getInstance();
        if (info.isAuthenticated()) {
            ImageView view = (ImageView) mActivity.findViewById(R.id.imagebutton);
            if (info.hasMediaPath()) {
                if (info.hasPhoto()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 8;
                    Bitmap bitmap = BitmapFactory.decodeFile(info.getMediaPath(), options);	
                    view.setBackgroundDrawable(new BitmapDrawable(bitmap));
                } else if (info.hasVideo()) {
                    Drawable drawable = mActivity.getResources().getDrawable(R.drawable.movie_still_image);
                    view.setBackgroundDrawable(drawable);
                }
            } else {
                view.setBackgroundColor(Color.GRAY);
            }
        }
    }

    /**
     * Update controls.
     */
    private void updateControls() {
        // Reset is enabled when the story has text or media is attached, and Send only when media
        // is attached; for example, a typed story with no media enables Reset but leaves Send
        // disabled.
        UserInformation info = UserInformation.getInstance();
        if (info.isAuthenticated()) {
            mResetButton.setEnabled(mStoryField.getText().toString().length() != 0 || info.hasMediaPath());
            mSendButton.setEnabled(info.hasMediaPath());
        }
    }

    /** 
     * Fetch categories.
     */
    private void fetchCategories() {
        // Update category.
        final UserInformation info = UserInformation.getInstance();
        if (info.isAuthenticated()) {
            Kickapps kickapps = Kickapps.getInstance();
            kickapps.fetchCategories(mActivity, info, new Kickapps.TaskDelegate() {
                    public void taskPrepare() {
                    }

                    public void taskComplete(Object inResult) {
                        // Authentication is checked again because the user can log out while the
                        // request runs; the spinner lookup can also return null if the current
                        // layout has none, and then the list is only logged.
                        if (info.isAuthenticated()) {
                            List<String> categories = (List<String>) inResult;
                            Log.i(TAG, "Loaded the following categories!");
                            for (String name : categories) {
                                Log.i(TAG, name);
                            }
                            ArrayAdapter spinnerArrayAdapter =
                                new ArrayAdapter(mActivity, 
                                                 android.R.layout.simple_spinner_item,
                                                 categories.toArray(new String[0]));
                            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 

                            Spinner categorySpinner = (Spinner) mActivity.findViewById(R.id.spinner);
                            if (categorySpinner != null) {
                                categorySpinner.setAdapter(spinnerArrayAdapter);
                                // The index saved by attachMedia or sendMedia reselects the
                                // earlier choice after the spinner's adapter is replaced.
                                categorySpinner.setSelection(info.getCategoryIndex());
                            }
                        }
                    }

                    // Errors only produce a toast, so the spinner keeps its "loading" entry.
                    public void taskError(String inError) {
                        Toast.makeText(mActivity, inError,
                                       Toast.LENGTH_LONG).show();
                    }

                });
        }
    }

    /**
     * Set the location field from the given location.
     * @param inLocation location.
     */
    private void setLocation(Location inLocation) {

        // Runs both for the last known location and for later listener fixes, and it overwrites
        // whatever the user typed into the location field.
        Double latitude = inLocation.getLatitude();
        Double longitude = inLocation.getLongitude();

        String address = convertPointToLocation(latitude, longitude);
        mLocationField.setText(address);
    }

    /**
     * Convert latitude/longitude into an equivalent address.
     * @param inLatitude latitude.
     * @param inLongitude longitude.
     * @return address.
     */
    private String convertPointToLocation(Double inLatitude, Double inLongitude) {
        StringBuilder sb = new StringBuilder(16);


        Geocoder geoCoder = new Geocoder(mActivity.getBaseContext(), Locale.getDefault());
        try {
            List<Address> addresses = geoCoder.getFromLocation(inLatitude.doubleValue(), inLongitude.doubleValue(), 1);
            // No result or an IOException leaves the builder empty, so the location field is set
            // to an empty string.
            if (addresses.size() > 0) {
                for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i ++) {
                    sb.append(addresses.get(0).getAddressLine(i)).append(" ");
                }
            }
        } catch (IOException e) {
        e.printStackTrace();
    }

    return(sb.toString());
    }
}
