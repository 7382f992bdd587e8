/*
 * Collects one free-text value. Submit reads the box, closes the dialog, then passes the text to
 * the callback; cancel only closes. onResume sizes the window and makes it resize for the soft
 * keyboard.
 */
package com.dortaren.ezypos_prod.dialog;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.dortaren.ezypos_prod.R;

/**
 * One text box with submit and cancel; submit hands the typed text to the callback.
 */
public class SingleTextBoxDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "SingleTextBoxDialog";

    public interface ICompleteSingleTextBoxDialog {
        void onCompleteSingleTextBoxDialog(String val);
    }

    /**
     * May be null, in which case submit only closes. It is not restored after the framework
     * recreates the fragment.
     */
    private ICompleteSingleTextBoxDialog callback;

    private EditText etVal;

    /**
     * The framework recreates fragments through this public no-argument constructor.
     */
    public SingleTextBoxDialog() {
    }

    public void setCallback(ICompleteSingleTextBoxDialog callback) {
        this.callback = callback;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.getDialog() == null) {
            return;
        }
        if (this.getDialog().getWindow() == null) {
            return;
        }

        WindowManager.LayoutParams params = this.getDialog().getWindow().getAttributes();
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Tablets get 40% of the screen width, for example 480 px on a 1200 px screen; phones
            // use the full width.
            int widthDiff = (int) (displayMetrics.widthPixels * (0.6));
            params.width = displayMetrics.widthPixels - widthDiff;
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;

        this.getDialog().getWindow().setAttributes(params);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the box and the buttons
        // stay visible above it.
        this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_single_text_box, container, false);

        etVal = v.findViewById(R.id.et_val);
        v.findViewById(R.id.btn_submit).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // The text is handed over as typed, with no check. It may be empty or padded with
                // spaces.
                String val = etVal.getText().toString();
                dismissAllowingStateLoss();
                if (callback != null) callback.onCompleteSingleTextBoxDialog(val);
                break;
            case R.id.btn_cancel:
                dismissAllowingStateLoss();
                break;
        }
    }
}
