/*
 * Collects a phone number and passes it to the host through the callback set with setCallback.
 * Done accepts the input only when it has at least 10 characters and Utils.isNumeric accepts it.
 * Otherwise a short toast appears and the dialog stays open. Close dismisses with no callback.
 * onResume sizes the window to full width on phones and 40% of the screen width on tablets.
 */
package com.dortaren.ezypos_prod.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;

public class PhoneNoInputDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "PhoneNoInputDialog";

    public interface IPhoneNoInput {
        void onPhoneNoInput(String phoneNo);
    }

    private Context mContext;

    private IPhoneNoInput callback;

    private EditText etInput;
    public PhoneNoInputDialog() {
    }

    public void setCallback(IPhoneNoInput callback) {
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
            // For example, a 1200 px wide tablet gives widthDiff 720 and a dialog width of 480 px.
            int widthDiff = (int) (displayMetrics.widthPixels * (0.6));
            int xWidth = displayMetrics.widthPixels - widthDiff;
            params.width = xWidth;
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;

        this.getDialog().getWindow().setAttributes(params);
        this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_phone_no_input, container, false);
        mContext = v.getContext();

        etInput = v.findViewById(R.id.et_val);
        v.findViewById(R.id.btn_close).setOnClickListener(this);
        v.findViewById(R.id.btn_done).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        String phoneNo;
        switch (v.getId()) {
            case R.id.btn_close:
                dismissAllowingStateLoss();
                break;

            case R.id.btn_done:
                phoneNo = etInput.getText().toString();
                // The length is checked before the numeric test, and there is no upper limit. For
                // example, "0812345678" passes the length check with 10 characters, while "12345"
                // is rejected at once.
                if (phoneNo.length() >= 10 && (Utils.isNumeric(phoneNo))) {
                    // With no callback set, even valid input leaves the dialog open and nothing
                    // happens.
                    if (callback != null) {
                        // The dialog is dismissed before the host gets the number.
                        dismissAllowingStateLoss();

                        callback.onPhoneNoInput(phoneNo);
                    }
                } else {
                    Toast.makeText(mContext, "Invalid phone no", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
