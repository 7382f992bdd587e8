/*
 * Reads the current cashier from the local database once, when the view is built, and fills the
 * terminal, merchant, outlet and cashier fields from it. The device id comes from the
 * merchant-branch shared preferences and the version comes from the application. Nothing refreshes
 * while the dialog is open.
 */
package com.dortaren.ezypos_prod.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

/**
 * Shows the activated terminal: terminal, merchant, outlet, logged-in cashier, device id and app
 * version.
 */
public class TerminalProfileDialog extends DialogFragment {
    public static final String TAG = "TerminalProfileDialog";

    public TerminalProfileDialog() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog or its window can be absent. In that case the default size is kept.
        if (getDialog() == null) return;
        if (getDialog().getWindow() == null) return;

        // The window takes the full width, fits its height to the content and is centered.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_terminal_profile, container, false);

        // The database is opened only for this read and is closed before any view is filled.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(v.getContext());
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        // With no current cashier, the five cashier fields keep their layout text. The device id
        // and version below are still filled either way.
        if (cashierInfo != null) {
            ((TextView) v.findViewById(R.id.tv_terminal)).setText(cashierInfo.getTerminal());
            ((TextView) v.findViewById(R.id.tv_merchant_name)).setText(cashierInfo.getMerchantName());
            ((TextView) v.findViewById(R.id.tv_merchant_code)).setText(cashierInfo.getMerchantId());
            ((TextView) v.findViewById(R.id.tv_outlet_name)).setText(cashierInfo.getOutletName());
            ((TextView) v.findViewById(R.id.tv_cashier_name)).setText(cashierInfo.getNameCashier());
        }
        ((TextView) v.findViewById(R.id.tv_device_id)).setText(EzyPosApplication.getSharedPreferences_Merchant_Branch()
                .getString(Constants.CURRENT_DEVICE_ID, ""));
        ((TextView) v.findViewById(R.id.tv_version)).setText(EzyPosApplication.getVersionNumOnly());

        // The state-loss dismiss lets the close button work even after the host has saved its
        // state.
        v.findViewById(R.id.btn_close).setOnClickListener(view -> dismissAllowingStateLoss());
        return v;
    }
}
