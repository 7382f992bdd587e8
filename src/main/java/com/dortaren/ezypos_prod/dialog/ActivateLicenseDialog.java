/*
 * Shows three buttons. Each tap closes the dialog, then tells the callback true for QR code or
 * false for one-time PIN; cancel only closes. The window is sized in onResume, once the dialog's
 * window exists.
 */
package com.dortaren.ezypos_prod.dialog;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.dortaren.ezypos_prod.R;

/**
 * Asks how the terminal licence is activated: by scanning a QR code or by typing a one-time PIN.
 */
public class ActivateLicenseDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "ActivateLicenseDialog";

    public interface IActivateLicenseDialog {
        void onClickActivateLicense(boolean isQrCode);
    }

    /**
     * May be null, in which case the taps only close the dialog. As a plain field it is not
     * restored when the framework recreates the fragment, so setCallback must be called again
     * after recreation.
     */
    private IActivateLicenseDialog callback;

    /**
     * The framework recreates fragments through this public no-argument constructor.
     */
    public ActivateLicenseDialog() {
    }

    public void setCallback(IActivateLicenseDialog callback) {
        this.callback = callback;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dialog or its window can be absent, for example when the fragment is shown embedded
        // rather than as a dialog; sizing is then skipped.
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
            // Tablets get 40% of the screen width. For example, 1280 px gives a widthDiff of 768
            // and a width of 512. Phones use the full width.
            int widthDiff = (int) (displayMetrics.widthPixels * (0.6));
            params.width = displayMetrics.widthPixels - widthDiff;
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;

        this.getDialog().getWindow().setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_activate_license, container, false);

        v.findViewById(R.id.btn_qr_code).setOnClickListener(this);
        v.findViewById(R.id.btn_one_time_pin).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // The dialog closes before the callback, so the callback may open the scanner or the PIN
        // dialog without this one still showing.
        dismissAllowingStateLoss();

        // Cancel has no case, so after the dismiss above it does nothing more.
        switch (v.getId()) {
            case R.id.btn_qr_code:
                if (callback != null) callback.onClickActivateLicense(true);
                break;
            case R.id.btn_one_time_pin:
                if (callback != null) callback.onClickActivateLicense(false);
                break;
        }
    }
}
