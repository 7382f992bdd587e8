/*
 * Collects a supervisor's username and password and sends them to GETSupervisorForAccessControl.
 * The request also carries the current cashier's outlet id and terminal and the access right being
 * asked for. The result comes back through this dialog's allow or fail method.
 * setISupervisorCredential must be called before the view is created, because onCreateView reads
 * accessControl to label the dialog. On allow, the dialog closes and passes the supervisor id to
 * the caller. On fail, it clears only the password so the username can be reused on the next try.
 */
package com.dortaren.ezypos_prod.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.request.GETSupervisorForAccessControl;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.AccessControl_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

/**
 * Asks a supervisor's username and password for one access right and checks them on the server;
 * the caller's action runs only once the server allows it.
 */
public class SupervisorCredentialDialog extends DialogFragment implements View.OnClickListener,
        GETSupervisorForAccessControl.ISupervisorForAccessControl {
    public static final String TAG = "SupervisorCredentialDia";

    /**
     * Implemented by the screen that needs the supervisor's approval. onAllowed fires once for
     * each successful check.
     */
    public interface IResultFromSupervisorCredential {
        void onAllowed(String supervisorId);
    }

    private Context mContext;
    private AccessControl_Constant.ACCESS_CONTROL accessControl;
    private IResultFromSupervisorCredential callback;

    private EditText etUsername;
    private EditText etPassword;

    public SupervisorCredentialDialog() {
    }

    /**
     * Both values are plain fields, not fragment arguments. A fragment that the system rebuilds
     * has them unset, so callback stays null and onAllowed is skipped.
     */
    public void setISupervisorCredential(AccessControl_Constant.ACCESS_CONTROL accessControl, IResultFromSupervisorCredential callback) {
        this.accessControl = accessControl;
        this.callback = callback;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog or its window can be absent here. In that case the resize is skipped and the
        // default size is kept.
        if (getDialog() == null) return;
        if (getDialog().getWindow() == null) return;

        // The window takes the full width, fits its height to the content and sits centered.
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the fields and buttons stay
        // in view.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_supervisor_credential, container, false);
        // Kept for the alert and the database helper used later in onClick.
        mContext = v.getContext();

        if (accessControl != null) {
            ((TextView) v.findViewById(R.id.tv_access_control)).setText(accessControl.getValue());
        }
        etUsername = v.findViewById(R.id.et_username);
        etPassword = v.findViewById(R.id.et_password);

        v.findViewById(R.id.btn_submit).setOnClickListener(this);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismissAllowingStateLoss();
                break;
            case R.id.btn_submit:
                String username = etUsername.getText().toString();
                String password = etPassword.getText().toString();
                // Empty fields get an alert and no request is sent. A field holding only spaces is
                // not treated as empty and is sent as typed.
                if (username.equals("") || password.equals("")) {
                    Utils.showAlert(mContext, getString(R.string.attention), getString(R.string.message_please_complete_login_credentials));
                    break;
                }

                // The database is opened only to read the current cashier and is closed before the
                // request starts.
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(mContext);
                MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

                // This dialog is passed as the listener, so the server's answer arrives in
                // onSupervisorForAccessControlAllow or onSupervisorForAccessControlFail.
                new GETSupervisorForAccessControl().requestComplete(mContext, this, username, password,
                        cashierInfo.getOutletId(), cashierInfo.getTerminal(), accessControl);
                break;
        }
    }

    @Override
    public void onSupervisorForAccessControlAllow(String supervisorId) {
        // The dialog is dismissed before the caller's action runs. The state-loss variant lets the
        // dismiss go through even after the host has saved its state.
        dismissAllowingStateLoss();
        if (callback != null) {
            callback.onAllowed(supervisorId);
        }
    }

    @Override
    public void onSupervisorForAccessControlFail() {
        // The dialog stays open with the username kept, ready for another attempt.
        etPassword.setText("");
    }
}
