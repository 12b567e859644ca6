/*
 * Shows a dialog built from a caller-supplied layout and view IDs, with an optional prompt, a text
 * field and Okay and Cancel buttons. Button lookups and listener wiring happen in onCreate, so
 * view fields are null before the dialog is first shown. A text watcher enables Okay only when the
 * text length is acceptable. Okay, Cancel and the Enter key each dismiss the dialog before
 * reporting to the Listener.
 */
package com.telvarix.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/*
 * Dialog with a title, some prompt text, an edit text field, and Okay and Cancel
 * buttons, all taken from a caller-supplied layout.
 */
public class EditTextDialog extends Dialog {
    /**
     * Receives the entered text on Okay or Enter, or a call to onCancel on Cancel; never both for
     * one dismissal.
     */
    public static interface Listener {
        void onOkay(String text);
        void onCancel();
    }

    private Button mOkayBtn;
    private EditText mEditText;
    /**
     * Held until onCreate applies it; null keeps the field's default input handling.
     */
    private KeyListener mKeyListener;

    private final int mLayoutID;
    private final String mTitle;
    private final int mPromptID;
    private final String mPrompt;
    private final int mEditID;
    private final int mOkayID;
    private final int mCancelID;
    private final int mMinLen;
    /**
     * Zero or less disables the exact-length rule, leaving only mMinLen.
     */
    private final int mRequiredLen;
    private final Listener mListener;

    private final View.OnClickListener onOkay = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            // Dismisses first, then reads the text, which the EditText still holds after
            // dismissal.
            mListener.onOkay(mEditText.getText().toString());
        }
    };

    private final View.OnClickListener mOnCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            mListener.onCancel();
        }
    };

    private final TextWatcher mOnTextChanged = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // With mRequiredLen 4 and mMinLen 8, length 4 is valid, 5 to 7 are not, and 8 or more
            // are valid.
            Boolean valid = (mRequiredLen > 0 && s.length() == mRequiredLen) ||
                    s.length() >= mMinLen;
            mOkayBtn.setEnabled(valid);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    private final TextView.OnEditorActionListener mOnEditorAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Enter delivers both key down and key up; acting only on up submits once.
            if ((actionId == EditorInfo.IME_NULL) && (event.getAction() == KeyEvent.ACTION_UP)) {
                // Enter obeys the same length rule as the Okay button.
                if (mOkayBtn.isEnabled()) {
                    dismiss();
                    mListener.onOkay(mEditText.getText().toString());
                }
            }
            // Every editor action is consumed, including the key-down half of Enter.
            return true;
        }
    };

    public EditTextDialog(Context context,
                    	  int layoutID, String title, int promptID, String prompt, int editID,
                          int okayID, int cancelID, int minLen, int reqLen, Listener listener, KeyListener inKeyListener) {
        // Stores the key listener after the main constructor; onCreate applies it.
        this(context, layoutID, title, promptID, prompt, editID, okayID, cancelID, minLen, reqLen, listener);
        mKeyListener = inKeyListener;
    }
    
    public EditTextDialog(Context context,
                          int layoutID, String title, int promptID, String prompt, int editID,
                          int okayID, int cancelID, int minLen, int reqLen, Listener listener) {
        super(context);

        mCancelID = cancelID;
        mEditID = editID;
        mLayoutID = layoutID;
        mListener = listener;
        mMinLen = minLen;
        mOkayID = okayID;
        mPromptID = promptID;
        mPrompt = prompt;
        mRequiredLen = reqLen;
        mTitle = title;
    }

    /**
     * Needs onCreate to have run, since mEditText is looked up there.
     */
    public void setKeyListener(KeyListener inKeyListener) {
    	mEditText.setKeyListener(inKeyListener);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(mLayoutID);
        setTitle(mTitle);

        // The prompt is set only when both the view ID is nonzero and the text non-null; otherwise
        // the layout's own text stays.
        if (mPromptID != 0 && mPrompt != null) {
            TextView tv = (TextView) findViewById(mPromptID);
            tv.setText(mPrompt);
        }

        mOkayBtn = (Button) findViewById(mOkayID);
        mOkayBtn.setOnClickListener(onOkay);
        // Starts disabled; only the text watcher enables it, on an edit that meets the length
        // rule.
        mOkayBtn.setEnabled(false);

        Button cancelBtn = (Button) findViewById(mCancelID);
        cancelBtn.setOnClickListener(mOnCancel);

        mEditText = (EditText) findViewById(mEditID);
        mEditText.addTextChangedListener(mOnTextChanged);
        mEditText.setOnEditorActionListener(mOnEditorAction);
        if(mKeyListener != null) {
        	mEditText.setKeyListener(mKeyListener);
        }
    }
}
