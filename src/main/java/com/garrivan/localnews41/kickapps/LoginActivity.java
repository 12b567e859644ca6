package com.garrivan.localnews41.kickapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telvarix.apex.net.Reachability;
import com.garrivan.localnews41.Constants;
import com.garrivan.localnews41.R;

/**
 * Log-in activity.
 *
 */
public class LoginActivity extends Activity {

    // Logging tag.
    private static final String TAG = LoginActivity.class.getName();
    
    /** Login  button */
    private Button mLoginButton;

    /** Email field */
    private EditText mEmailField;

    /** Password field */
    private EditText mPasswordField;

    /** Reachability object. */
    private Reachability mReachability;

    /** 
     * Inner class implementing KickApps delegate.
     */
    private class TaskDelegate implements Kickapps.TaskDelegate {

        /** Private progress dialog. */
        private ProgressDialog mProgressDialog;
        
        /**
         * Task prepare processing that is invoked before executing the
         * task in a separate thread. For example, this routine can
         * instantiate a progress dialog that executes in the context
         * of the caller's thread.
         */
        public void taskPrepare() {
            // Prepare the callback.
            mProgressDialog = new ProgressDialog(LoginActivity.this);
            // The dialog is bound to this activity and shown before the login task starts.
            mProgressDialog.setMessage(LoginActivity.this.getString(R.string.logging_in));
            mProgressDialog.show();
        }
        
        /**
         * Task completed.
         * @param inResult result.
         */
        public void taskComplete(Object inResult) {
            // Passes this activity's own intent with RESULT_OK. The controller's login branch does
            // not read the data.
            Intent intent = LoginActivity.this.getIntent();
            KickappsController.getInstance().handleActivityResult(Constants.LOGIN_REQUEST, RESULT_OK, intent);
            LoginActivity.this.finish();
            mProgressDialog.dismiss();
        }
        
        /** 
         * Task completed but an error occurred.
         * @param inError error message.
         */
        public void taskError(String inError) {
            // Only a title is shown; inError is not displayed.
            mProgressDialog.dismiss();
            AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this);
            alert.setTitle(LoginActivity.this.getString(R.string.kickapps_login_error));
            alert.setPositiveButton(LoginActivity.this.getString(android.R.string.ok),
                                    null);
            alert.show();
        }

    }

    /**
     * Called when the activity is first created. This is where you
     * should do all of your normal static set up: create views, bind
     * data to lists, and so on. This method is passed a Bundle object
     * containing the activity's previous state, if that state was
     * captured. Always followed by onStart().
     *
     * @param savedInstanceState bundle.
     */
    public void onCreate(final Bundle savedInstanceState) {
        // Call super first.
        super.onCreate(savedInstanceState);

        // Without a network the activity ends before any layout is set.
        mReachability = new Reachability(this);
        if (!mReachability.isNetworkReachable()) {
            // Post error.
            Toast.makeText(this, getString(R.string.network_error_message),
                           Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Already authenticated: it logs in again with the stored credentials right away. The form
        // below is still built and shown behind the progress dialog.
        if (hasPreviousLogin()) {
            // Login immediately with previous info.
            UserInformation info = UserInformation.getInstance();
            String username = info.getUsername();
            String password = info.getPassword();
            // The affiliate fields and restful key come from the feed parsed by
            // KickappsController.initWithFeed.
            login(info.getAffiliateUserName(),
                  info.getAffiliateEmail(),
                  info.getAffiliateSiteName(),
                  getString(R.string.kickapps_genRestApiToken),
                  info.getRestfulKey(),
                  username,
                  password);
        } 

        setContentView(R.layout.kickapps_login);

        mLoginButton = (Button) findViewById(R.id.loginbutton);

        mEmailField = (EditText) findViewById(R.id.usernamebox);
        
        mPasswordField = (EditText) findViewById(R.id.passwordbox);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    UserInformation info = UserInformation.getInstance();
                    // The email field's text is sent as the username.
                    String username = mEmailField.getText().toString();
                    String password = mPasswordField.getText().toString();
                    login(info.getAffiliateUserName(),
                          info.getAffiliateEmail(),
                          info.getAffiliateSiteName(),
                          getString(R.string.kickapps_genRestApiToken),
                          info.getRestfulKey(),
                          username,
                          password);
                }
            });
    }

    /**
     * Returns true if there is a previous login, false otherwise.
     * @return true if there is a previous login, false otherwise.
     */
    private boolean hasPreviousLogin() {
        UserInformation info = UserInformation.getInstance();
        // A previous login means the shared UserInformation is still authenticated.
        return info.isAuthenticated();
    }


    /** Perform login. */
    private void login(final String inAffiliateUsername, 
                       final String inAffiliateEmail, 
                       final String inAffiliateSiteName,
                       final String inGenRestApiToken,
                       final String inRestfulKey,
                       final String inUsername,
                       final String inPassword) {

        Kickapps kickapps = Kickapps.getInstance();
        kickapps.login(inAffiliateUsername, 
                       inAffiliateEmail, 
                       inAffiliateSiteName,
                       inGenRestApiToken,
                       inRestfulKey,
                       inUsername, 
                       inPassword, new TaskDelegate());
    }
}
