/*
 * Collects a departure airport, an arrival airport, a date and a time, then opens the flight
 * results for them. One TextWatcher is shared by both text fields and enables Submit only while
 * both hold text. A Submit click, or the release of the Enter key, runs LoadFlightResultsTask.
 * That task shows a progress dialog, builds a flight.jsp feed address from the inputs and the site
 * ID, wraps it in a Category and starts the results activity with it. Submit is made unclickable
 * when clicked and clickable again in onResume, so it works once the user comes back from the
 * results.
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
import android.widget.TimePicker;

import com.telvarix.apex.diagnostics.Assert;
import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.Activities;
import com.garrivan.localnews41.Category;
import com.garrivan.localnews41.LSNActivity;
import com.garrivan.localnews41.LocalWireless;
import com.garrivan.localnews41.R;

public class TrackByCityActivity extends LSNActivity {
    private EditText mArrivalEdit;
    private EditText mDepartureEdit;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    private Button mSubmitBtn;
    private ProgressDialog mDialog;
    
    private final View.OnClickListener mOnSubmit = new OnSubmitListener();
    private final TextView.OnEditorActionListener mOnEditorAction = new OnEditorActionListener();
    private final TextWatcher mOnTextChanged = new OnTextChanged();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Category flight = getCategoryParam();
        Assert.condition(flight != null, "expected a category param!");
        // The hierarchy of the passed category sets both the analytics hierarchy and the analytics
        // type.
        getAnalytics().setHierarchy(flight.getHierarchy());
        getAnalytics().setTypeFromHierarchy(flight.getHierarchy());

        setContentView(R.layout.track_by_city_view, R.layout.flight_titlebar);
        setTitle(R.string.track_by_city);

        mSubmitBtn = (Button)findViewById(R.id.submit);        
        // Submit starts disabled, so that only the watcher sets its state from the field contents.
        mSubmitBtn.setEnabled(false);
        mSubmitBtn.setOnClickListener(mOnSubmit);
        
        mDepartureEdit = (EditText)findViewById(R.id.departure);
        mDepartureEdit.addTextChangedListener(mOnTextChanged);
        mDepartureEdit.setOnEditorActionListener(mOnEditorAction);
        
        mArrivalEdit = (EditText)findViewById(R.id.arrival);
        mArrivalEdit.addTextChangedListener(mOnTextChanged);
        mArrivalEdit.setOnEditorActionListener(mOnEditorAction);
                
        // The fields are filled after their watchers are attached, so each setText fires
        // afterTextChanged. The first call sees departure still empty; the second sees both fields
        // and enables Submit if both node values are non-empty.
        mArrivalEdit.setText(flight.getNode().valueOf("@arr"));
        mDepartureEdit.setText(flight.getNode().valueOf("@dep"));
        
        mDatePicker = (DatePicker)findViewById(R.id.date);
        mTimePicker = (TimePicker)findViewById(R.id.time);
    }

    private void loadFlightResults() {
        LoadFlightResultsTask task = new LoadFlightResultsTask();
        task.execute();
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Undoes the setClickable(false) in OnSubmitListener, so Submit can be used again after
        // the results screen.
        mSubmitBtn.setClickable(true);        
    }
    
    // private inner class
    // -------------------
    
    private class OnSubmitListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Stops repeat clicks while the task runs; onResume restores clickability.
            mSubmitBtn.setClickable(false);                     

            loadFlightResults();
        }       
    }
    
    private class OnEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // IME_NULL is the action id sent for the Enter key. Requiring ACTION_UP starts one
            // load per key press instead of one on key down and another on key up. The isEnabled
            // check stops Enter from submitting while a field is empty.
            if (actionId == EditorInfo.IME_NULL &&
                event.getAction() == KeyEvent.ACTION_UP && 
                mSubmitBtn.isEnabled()) {
                
                loadFlightResults();
            }
            
            // Every editor action is reported as handled, including those that start no load.
            return true;
        }
    }
    
    private class OnTextChanged implements TextWatcher {
        
        @Override
        public void afterTextChanged(Editable s) {
            // Reads both fields rather than s, because this single watcher is attached to
            // departure and arrival alike.
            Boolean enabled = mDepartureEdit.getText().length() > 0 &&
                              mArrivalEdit.getText().length() > 0;
            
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
            // A dialog left from an earlier run is dismissed before it is replaced, so two quick
            // submissions don't leave one on screen. Any failure to dismiss is ignored.
            if (mDialog != null) {
                try { mDialog.dismiss();  }
                catch(Exception ignore) {}
            }
            
            mDialog = new ProgressDialog(TrackByCityActivity.this);
            mDialog.setMessage(TrackByCityActivity.this.getResources().getString(R.string.loading));
            mDialog.show();
        }
        
        @Override
        protected Category doInBackground(Void... params) {
            // getMonth is zero-based, hence the +1: month index 2 and day 5 give a date ending in
            // -03-05.
            String date = String.format("%02d-%02d-%02d", mDatePicker.getYear(), mDatePicker.getMonth()+1, mDatePicker.getDayOfMonth());
            // Hour and minute are each zero-padded to two digits, so 9:05 becomes 0905.
            String time = String.format("%02d%02d", mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());            
            
            LocalWireless lw = LocalWireless.getInstance();
            String depart = mDepartureEdit.getText().toString().trim();
            String arrive = mArrivalEdit.getText().toString().trim();
            // Each user value goes through escapeForURL before it is placed in the query string.
            String feed = String.format("%s/flight.jsp?sid=%d&depap=%s&arrap=%s&depdate=%s&time=%s",
                                        lw.getWAPService(),
                                        lw.getContentProvider().getSiteID(), 
                                        StringUtils.escapeForURL(depart), 
                                        StringUtils.escapeForURL(arrive), 
                                        StringUtils.escapeForURL(date), 
                                        StringUtils.escapeForURL(time));

            // Only the feed address is built here. The Category carries it together with the
            // localized results title and this activity's site domain.
            return new Category(feed, TrackByCityActivity.this.getResources().getString(R.string.flight_results), TrackByCityActivity.this.getSiteDomain());
        }
        
        @Override
        protected void onPostExecute(Category category) {
            // The dialog is dismissed and cleared before the results are launched, so a later
            // onPreExecute finds no dialog.
            if (mDialog != null) {
                try { mDialog.dismiss();  }
                catch(Exception ignore) {}
                mDialog = null;
            }
            
            Intent intent = Activities.createFlightResultsActivityWithCategory(TrackByCityActivity.this, category, category.getSiteDomain());
            startActivity(intent);        
        }
    }
}
