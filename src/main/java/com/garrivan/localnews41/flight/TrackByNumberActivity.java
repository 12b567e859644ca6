/*
 * Collects a flight number and a date, then opens the flight results for them. A TextWatcher on
 * the number field enables Submit only while the field holds text. A Submit click, or the release
 * of the Enter key, runs LoadFlightResultsTask. That task shows a progress dialog, builds a
 * flight.jsp feed address from the number, the date and the site ID, wraps it in a Category and
 * starts the results activity. Submit is made unclickable when clicked and clickable again in
 * onResume.
 */
package com.garrivan.localnews41.flight;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.telvarix.apex.diagnostics.Assert;
import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.Activities;
import com.garrivan.localnews41.Category;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.R;

public class TrackByNumberActivity extends LSNActivity {
    private EditText mNumberEdit;
    private Button mSubmitBtn;
    private DatePicker mDatePicker;

    private final View.OnClickListener mOnSubmit = new OnSubmitListener();
    private final TextView.OnEditorActionListener mOnEditorAction = new OnEditorActionListener();
    private final TextWatcher mOnTextChanged = new OnTextChangedListener();
    
    private ProgressDialog mDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Category flight = getCategoryParam();
        Assert.condition(flight != null, "expected a category!");
        getAnalytics().setHierarchy(flight.getHierarchy());
        getAnalytics().setTypeFromHierarchy(flight.getHierarchy());
        
        setContentView(R.layout.track_by_number_view, R.layout.flight_titlebar);
        setTitle(R.string.track_by_number);
        
        mSubmitBtn = (Button)findViewById(R.id.submit);        
        // The number field starts empty, so Submit starts disabled until the watcher sees typed
        // text.
        mSubmitBtn.setEnabled(false);
        mSubmitBtn.setOnClickListener(mOnSubmit);
        
        mNumberEdit = (EditText)findViewById(R.id.flight_number);        
        mNumberEdit.addTextChangedListener(mOnTextChanged);
        mNumberEdit.setOnEditorActionListener(mOnEditorAction);
        
        mDatePicker = (DatePicker)findViewById(R.id.date);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the clickability that OnSubmitListener removed, so Submit works after the user
        // returns from the results.
        mSubmitBtn.setClickable(true);
    }

    private void loadFlightResults() {
        LoadFlightResultsTask task = new LoadFlightResultsTask();
        task.execute();                    
    }
    
    // private inner class
    // -------------------
    
    private class OnSubmitListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Blocks repeat clicks while the task is running.
            mSubmitBtn.setClickable(false);            
            loadFlightResults();
        }
        
    }
    
    private class OnEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Loads only on release of the Enter key (IME_NULL with ACTION_UP), and only while
            // Submit is enabled, so an empty number is never sent.
            if (actionId == EditorInfo.IME_NULL &&
                event.getAction() == KeyEvent.ACTION_UP && 
                mSubmitBtn.isEnabled()) {
                
                loadFlightResults();
            }
            
            // Every action is consumed, whether or not it started a load.
            return true;
        }
    }
    
    private class OnTextChangedListener implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // The watcher is attached only to the number field, so the edited text s is enough.
            // Length is checked before trimming, so a number made only of spaces still enables
            // Submit.
            Boolean enabled = s.length() > 0;

            mSubmitBtn.setEnabled(enabled);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // do nothing
        }
        
    }
    
    private class LoadFlightResultsTask extends AsyncTask<Void,Void,Category> {
        @Override
        protected void onPreExecute() {
            // Replaces any dialog left from an earlier run; a failed dismiss is ignored.
            if (mDialog != null) {
                try { mDialog.dismiss();  }
                catch(Exception ignore) {}
            }
            
            mDialog = new ProgressDialog(TrackByNumberActivity.this);
            mDialog.setMessage(TrackByNumberActivity.this.getResources().getString(R.string.loading));
            mDialog.show();
        }
        
        @Override
        protected Category doInBackground(Void... params) {
            // getMonth is zero-based, so month index 11 with day 1 gives a date ending in -12-01.
            String date = String.format("%02d-%02d-%02d", mDatePicker.getYear(), mDatePicker.getMonth()+1, mDatePicker.getDayOfMonth());
            
            LocalWireless lw = LocalWireless.getInstance();
            String number = mNumberEdit.getText().toString().trim();
            // The number goes in as acid and the date as depdate, both URL-escaped; no time is
            // sent for a lookup by number.
            String feed = String.format("%s/flight.jsp?sid=%d&acid=%s&depdate=%s", 
                                        lw.getWAPService(),
                                        lw.getContentProvider().getSiteID(), 
                                        StringUtils.escapeForURL(number), 
                                        StringUtils.escapeForURL(date));

            // Only the feed address is built here, wrapped with the localized results title and
            // this activity's site domain.
            return new Category(feed, TrackByNumberActivity.this.getResources().getString(R.string.flight_results), TrackByNumberActivity.this.getSiteDomain());
        }
        
        @Override
        protected void onPostExecute(Category category) {
            // Clearing the dialog reference after dismissal means the next onPreExecute has
            // nothing to dismiss.
            if (mDialog != null) {
                try { mDialog.dismiss();  }
                catch(Exception ignore) {}
                mDialog = null;
            }
            
            Intent intent = Activities.createFlightResultsActivityWithCategory(TrackByNumberActivity.this, category, category.getSiteDomain());
            startActivity(intent);        
        }                
    }
}
