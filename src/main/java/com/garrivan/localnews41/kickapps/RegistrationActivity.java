/*
 * Collects and checks sign-up details for a new account, then hands them to Kickapps.registerUser.
 * onCreate closes the screen when Reachability reports no network, then wires the views. The date
 * button opens a DatePickerDialog through onCreateDialog, and the radio buttons and terms checkbox
 * record their state in mGender and mTermsChecked. The register button runs the static validators
 * in a fixed order. Only when every check passes are the values copied into the shared
 * UserInformation instance and the request started, with a progress dialog shown until the
 * delegate reports success or an error.
 */
package com.garrivan.localnews41.kickapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telvarix.apex.net.Reachability;
import com.garrivan.localnews41.R;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationActivity extends Activity 
{
    /**
     * Queried once in onCreate; a false isNetworkReachable result toasts the network error and
     * calls finish.
     */
    private Reachability mReachability;
    private TextView mTerms;
    private Button mRegister;
    private Button mPickDate;
    private TextView mDateDisplay;
    private EditText mEmail;
    private EditText mUsername;
    private EditText mPassword;
    private EditText mConfirmPassword;
    /**
     * The only dialog id that onCreateDialog handles; the date button passes it to showDialog.
     */
    private static final int DATE_DIALOG_ID = 0;
    /**
     * Current birthday selection as Calendar fields, so mMonth is zero-based; setDate keeps these
     * in step with mDateDisplay, and they seed the picker.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    /**
     * Label of the last radio button clicked; it stays null until one is clicked, and the register
     * handler rejects that.
     */
    private String mGender;
    /**
     * Mirrors the terms checkbox and is updated on each click of it; the register handler requires
     * it to be true.
     */
    private boolean mTermsChecked;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        mReachability = new Reachability(this);
        if(!mReachability.isNetworkReachable())
        {
            Toast.makeText(this, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show();
            finish();
        }
        setContentView(R.layout.kickapps_register);
        mDateDisplay = (TextView) findViewById(R.id.dateDisplay);
        mEmail = (EditText) findViewById(R.id.registeremailbox);
        mUsername = (EditText) findViewById(R.id.registerusernamebox);
        mPassword = (EditText) findViewById(R.id.registerpasswordbox);
        mConfirmPassword = (EditText) findViewById(R.id.registerconfirmpasswordbox);
        mPickDate = (Button) findViewById(R.id.pickDate);
        mRegister = (Button) findViewById(R.id.registerbutton);
        RadioButton radioMale = (RadioButton) findViewById(R.id.radio_male);
        RadioButton radioFemale = (RadioButton) findViewById(R.id.radio_female);
        radioMale.setOnClickListener(mRadioListener);
        radioFemale.setOnClickListener(mRadioListener);
        mPickDate.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                showDialog(DATE_DIALOG_ID);
            }
        });
        // Seeds the birthday with the current date, so the display is never empty and a user who
        // never opens the picker sends today's date.
        final Calendar calendar = Calendar.getInstance();
        setDate(calendar);
        mRegister.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                String inputemail = mEmail.getText().toString();
                String inputusername = mUsername.getText().toString();
                String inputpassword = mPassword.getText().toString();
                String inputconfpassword = mConfirmPassword.getText().toString();
                // The birthday sent is the displayed year-month-day text built by setDate, not the
                // int fields.
                String inputbirthday = mDateDisplay.getText().toString();
                // Checks run in this order and only the first failing one shows its toast; nothing
                // is sent until all six pass.
                if(!isEmail(inputemail))
                {
                    Toast.makeText(RegistrationActivity.this, getString(R.string.kickapps_email_validation), Toast.LENGTH_SHORT).show();
                }
                else if(!isUsername(inputusername))
                {
                    Toast.makeText(RegistrationActivity.this, getString(R.string.kickapps_username_validation), Toast.LENGTH_SHORT).show();
                }
                else if(!isPassword(inputpassword))
                {
                    Toast.makeText(RegistrationActivity.this, getString(R.string.kickapps_password_validation), Toast.LENGTH_SHORT).show();
                }
                else if(!isPasswordConfirmed(inputpassword, inputconfpassword))
                {
                    Toast.makeText(RegistrationActivity.this, getString(R.string.kickapps_password_confirm_validation), Toast.LENGTH_SHORT).show();
                }
                else if(mGender == null)
                {
                    Toast.makeText(RegistrationActivity.this, getString(R.string.kickapps_gender_validation), Toast.LENGTH_SHORT).show();
                }
                else if(!mTermsChecked)
                {
                    Toast.makeText(RegistrationActivity.this, getString(R.string.kickapps_terms_checked_validation), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The profile setters persist to preferences, while the password is held only
                    // in memory on this shared instance.
                    UserInformation userInfo = UserInformation.getInstance();
                    userInfo.setEmail(inputemail);
                    userInfo.setUsername(inputusername);
                    userInfo.setBirthday(inputbirthday);
                    userInfo.setGender(mGender);
                    userInfo.setPassword(inputpassword);
                    Kickapps kickapps = Kickapps.getInstance();
                    // The delegate owns the progress dialog: taskPrepare must run before
                    // taskComplete or taskError, since both dismiss the dialog it creates.
                    kickapps.registerUser(RegistrationActivity.this, userInfo, new Kickapps.TaskDelegate()
                    {
                        private ProgressDialog mDialog;
                        public void taskPrepare()
                        {
                            mDialog = new ProgressDialog(RegistrationActivity.this);
                            mDialog.setMessage(getString(R.string.loading));
                            mDialog.show();
                        }
                        
                        public void taskComplete(Object inResult)
                        {
                            mDialog.dismiss();
                            Toast.makeText(RegistrationActivity.this, getString(R.string.kickapps_registration_success), Toast.LENGTH_LONG).show();
                        	// Success closes the registration screen after the long toast is
                        	// queued.
                        	RegistrationActivity.this.finish();
                        }

                        public void taskError(String inError)
                        {
                            mDialog.dismiss();
                            AlertDialog.Builder alert = new AlertDialog.Builder(RegistrationActivity.this);
                            alert.setTitle(getString(R.string.kickapps_registration_error));
                            // The delegate's error text is shown as given, and the form stays open
                            // with its entries so the user can edit and retry.
                            alert.setMessage(inError);
                            alert.setPositiveButton(getString(android.R.string.ok), null)
                                 .show();
                        }
                    });
                }
            }
        });
        mTerms = (TextView) findViewById(R.id.terms);
        // LinkMovementMethod makes the anchor in the HTML text respond to taps; without it the
        // link would render but do nothing.
        mTerms.setMovementMethod(LinkMovementMethod.getInstance());
        mTerms.setText(Html.fromHtml("I agree to <a href='http://affiliate.kickapps.com/service/displayTOS.kickAction?as=AFFILIATE_ID'>terms of use.</a>"));
        final CheckBox checkbox = (CheckBox) findViewById(R.id.checkbox);
        checkbox.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Reads the state after the click has toggled it, so the flag always ends up equal
                // to the checkbox.
                if(checkbox.isChecked())
                mTermsChecked = true;
                else 
                mTermsChecked = false;
            }
        });
    }

    /**
     * Receives the picker's choice with a zero-based month and routes it through setDate so the
     * fields and the display stay in sync.
     */
    private final OnDateSetListener mDateSetListener =
        new OnDateSetListener()
        {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                setDate(year, monthOfYear, dayOfMonth);
            }
        };
        
    /**
     * Builds the picker from the current fields. Activity's managed dialogs call this only the
     * first time an id is shown and reuse that dialog afterwards, so later opens start from the
     * picker's own last state. Any other id yields null.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DATE_DIALOG_ID:
            dialog = new DatePickerDialog(this,
                                          mDateSetListener,
                                          mYear, mMonth, mDay);
            break;
        }
        return dialog;
    }

    /**
     * Splits a Calendar into year, zero-based month and day of month, then delegates to the int
     * overload.
     */
    private void setDate(Calendar inCalendar)
    {
        int year = inCalendar.get(Calendar.YEAR);
        int month = inCalendar.get(Calendar.MONTH);
        int day = inCalendar.get(Calendar.DATE);
        setDate(year, month, day);
    }
    
    /**
     * The single place where the selection changes. For example, year Y, month index 11 and day 3
     * store 11 and display Y-12-3, with no zero padding.
     */
    private void setDate(int inYear, int inMonth, int inDay)
    {
        mYear = inYear;
        mMonth = inMonth;
        mDay = inDay;
        // Calendar months are zero-based
        mDateDisplay.setText(new StringBuilder()
                .append(mYear).append("-")
                .append(mMonth+1).append("-")
                .append(mDay));
    }

    private final OnClickListener mRadioListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            RadioButton rb = (RadioButton) v;
            // The stored gender is the button's label text, so it follows whatever the layout
            // shows.
            mGender = (String) rb.getText();
        }
    };
    
    private static boolean isEmail(String inEmail) 
    {
        Pattern pattern = Pattern.compile("^[a-zA-Z][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$");
        Matcher matcher = pattern.matcher(inEmail);
        return matcher.matches();
    }
    
    private static boolean isUsername(String inUsername) 
    {
        // The pattern alone accepts an empty string, so the length check supplies the 3 to 24
        // bound. 'a_b' passes, 'ab' fails on length and 'a-b' fails the pattern.
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9_]*$");
        Matcher matcher = pattern.matcher(inUsername);
        if(inUsername.length() < 3 || inUsername.length() > 24 || !matcher.matches()) 
        {
            return false;
        } 
        else 
        {
            return true;
        }
    }

    private static boolean isPassword(String inPassword) 
    {
        // Only length is checked, from 4 to 24 characters of any kind: 'abc' fails and 'abcd'
        // passes.
        if(inPassword.length() < 4 || inPassword.length() > 24) 
        {
            return false;
        } 
        else 
        {
            return true;
        }
    }

    private static boolean isPasswordConfirmed(String inPassword, String inConfirmPassword) 
    {
        // An exact, case-sensitive comparison, reached only after isPassword has passed.
        return inPassword.equals(inConfirmPassword);
    }
}
