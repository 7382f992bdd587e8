/*
 * Lets the user set the server web API domain and the member search group, and move this terminal
 * to another branch through license activation. initDetail fills the form from the server-config
 * shared preferences and the current cashier record in the local database. It runs again after a
 * terminal switch completes. Apply branch checks for paid receipts and may warn first. It then
 * opens ActivateLicenseDialog, which leads to either a QR scan or a one-time-pin text box. Both
 * paths send an activation request that reports back to onSuccessActivateTerminal, which restores
 * sales for the new outlet and terminal and refreshes the form. Submit saves only the domain and
 * the member group.
 */
package com.dortaren.ezypos_prod.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.activities.QrScannerActivity;
import com.dortaren.ezypos_prod.helper.BetterActivityResult;
import com.dortaren.ezypos_prod.helper.IActivateTerminal;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.request.GETActivateLicenseOnTerminal;
import com.dortaren.ezypos_prod.request.GETActivateLicenseOnTerminalOneTimePin;
import com.dortaren.ezypos_prod.request.GETRestoreSale;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

import java.util.List;

public class ServerConnectionSetupDialog extends DialogFragment implements View.OnClickListener, IActivateTerminal {
    public static final String TAG = "ServerConnectionSetupDi";

    public interface IServerConnectionSetup {
        void onServerConnectionSetup();
    }

    private Context context;

    private IServerConnectionSetup dismissAction;

    private EditText etWebApi;
    private EditText etBranch;
    private EditText etTerminal;
    private RadioGroup rgMemberGroup;

    /**
     * The launcher is created while the fragment is constructed, so it already exists when
     * showChangingTerminal uses it to start the QR scanner.
     */
    protected final BetterActivityResult<Intent, ActivityResult> activityLauncher = BetterActivityResult.registerActivityForResult(this);

    public ServerConnectionSetupDialog() {
    }

    /**
     * Stores the callback that runs after cancel or a successful submit. It must be set before
     * either button is pressed.
     */
    public void setDismissAction(IServerConnectionSetup dismissAction) {
        this.dismissAction = dismissAction;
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
            // For example, 1600 px wide gives widthDiff 960 and a dialog width of 640 px.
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
        final View v = inflater.inflate(R.layout.server_connection_setup_dialog, container, false);
        context = v.getContext();

        etWebApi = v.findViewById(R.id.et_web_api);
        etBranch = v.findViewById(R.id.et_branch);
        etTerminal = v.findViewById(R.id.et_terminal);
        rgMemberGroup = v.findViewById(R.id.rg_member_group);

        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        v.findViewById(R.id.btn_submit).setOnClickListener(this);

        v.findViewById(R.id.btn_apply_branch).setOnClickListener(this);

        // The form is filled only after every view reference above has been looked up.
        initDetail();

        return v;
    }

    void initDetail() {
        SharedPreferences prefs = EzyPosApplication.getSharedPreferencesServerConfig();
        // A built-in default domain is shown when no domain has been saved yet.
        etWebApi.setText(prefs.getString("ezypos_web_api_domain", "https://pos-server.example/pos_api"));

        // SUPER_7 is the default group. Any stored value other than exactly SUPER_7 checks the NSK
        // button.
        String memberDest = prefs.getString("member_places_to_search", "SUPER_7");

        if (memberDest.equals("SUPER_7")) {
            rgMemberGroup.check(R.id.rb_super_seven);
        } else {
            rgMemberGroup.check(R.id.rb_nsk);
        }

        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        // The database is closed before the fields are filled. With no current cashier, both
        // fields are cleared. A cashier whose terminal is null leaves the terminal field holding
        // its previous text.
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
        if (cashierInfo != null) {
            etBranch.setText(cashierInfo.getOutletName());
            if (cashierInfo.getTerminal() != null) {
                etTerminal.setText(cashierInfo.getTerminal());
            }
        } else {
            etBranch.setText("");
            etTerminal.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        // The editor is created on every click, but only the submit branch writes through it.
        SharedPreferences prefsServer = EzyPosApplication.getSharedPreferencesServerConfig();
        SharedPreferences.Editor editor = prefsServer.edit();
        String webApi, outletName, terminal;
        switch (v.getId()) {
            case R.id.btn_apply_branch:
                // The check reads the field text, not the saved preference, so a domain that has
                // been typed but not submitted still allows the switch.
                if (!etWebApi.getText().toString().equals("")) {
                    onChangeTerminal();
                } else {
                    Utils.showAlert(context, context.getString(R.string.note), getString(R.string.message_please_insert_web_api_domain_extract_all_data));
                }
                break;
            case R.id.btn_cancel:
                dismissAllowingStateLoss();
                // Cancel saves nothing and then notifies the host, so dismissAction must already
                // be set.
                dismissAction.onServerConnectionSetup();
                break;

            case R.id.btn_submit:
                webApi = etWebApi.getText().toString();
                outletName = etBranch.getText().toString();
                terminal = etTerminal.getText().toString();
                // All three fields must be non-empty, although branch and terminal are not written
                // here. If any is empty, the click does nothing, shows no message, and the dialog
                // stays open.
                if (!webApi.equals("") && !outletName.equals("") && !terminal.equals("")) {

                    editor.putString("ezypos_web_api_domain", webApi);
                    if (rgMemberGroup.getCheckedRadioButtonId() == R.id.rb_super_seven) {
                        editor.putString("member_places_to_search", "SUPER_7");
                    } else {
                        editor.putString("member_places_to_search", "NSK");
                    }

                    // commit writes synchronously and reports success. Only a successful write
                    // closes the dialog and notifies the host, so a failed write leaves the form
                    // open.
                    if (editor.commit()) {
                        editor.apply();
                        dismissAllowingStateLoss();
                        dismissAction.onServerConnectionSetup();
                    }
                }
                break;
        }
    }

    private void onChangeTerminal() {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        // Receipts in PAID status are fetched, and the database is closed before the decision.
        List<MdlCartReceipt> listReceiptPaid = CartReceipt_Constant.getReceiptOnStatus(dataSqlHelper, CartReceipt_Constant.STATUS_RECEIPT.PAID);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        // Any paid receipt brings up the warning. Its positive button closes the alert and
        // continues to showChangingTerminal, and this method changes no receipts itself. The
        // second button only closes the alert.
        if (listReceiptPaid.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final AlertDialog alert = builder.create();
            alert.setTitle("Alert");
            alert.setMessage("There were pending receipt to be uploaded.\nPlease sync to uploaded sale that are still in pending status to uploaded.");
            alert.setCancelable(true);
            alert.setButton("discard pending sale", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alert.dismiss();
                    showChangingTerminal();
                }
            });
            alert.setButton2("cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alert.dismiss();
                }
            });
            alert.show();
        } else {
            showChangingTerminal();
        }
    }

    void showChangingTerminal() {
        // The activation dialog goes into this dialog's child fragment manager, so it is attached
        // to this dialog rather than to the host screen.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ActivateLicenseDialog activateLicense = new ActivateLicenseDialog();
        activateLicense.setCancelable(true);
        activateLicense.setCallback(new ActivateLicenseDialog.IActivateLicenseDialog() {
            @Override
            public void onClickActivateLicense(boolean isQrCode) {
                // The activation dialog reports which method the user picked. True starts the QR
                // scanner, and false asks for a one-time pin.
                if (isQrCode) {
                    final Intent i = new Intent(context, QrScannerActivity.class);
                    activityLauncher.launch(i, new BetterActivityResult.OnActivityResult<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // A cancelled scan, or a result with no data, is ignored and nothing
                            // is sent.
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                if (result.getData() != null) {
                                    // The scanned text is passed unchanged to the activation
                                    // request. This dialog is the IActivateTerminal that receives
                                    // the outcome.
                                    String resultScan = result.getData().getStringExtra("Scanner_Result");

                                    GETActivateLicenseOnTerminal getActivateLicenseOnTerminal = new GETActivateLicenseOnTerminal();
                                    getActivateLicenseOnTerminal.requestComplete(context, ServerConnectionSetupDialog.this, resultScan);
                                }

                            }
                        }
                    });
                } else {
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    SingleTextBoxDialog singleTextBox = new SingleTextBoxDialog();
                    // The pin box cannot be dismissed by the back key or an outside touch.
                    singleTextBox.setCancelable(false);
                    singleTextBox.setCallback(new SingleTextBoxDialog.ICompleteSingleTextBoxDialog() {
                        @Override
                        public void onCompleteSingleTextBoxDialog(String val) {
                            GETActivateLicenseOnTerminalOneTimePin getActivateLicenseOnTerminalOneTimePin = new GETActivateLicenseOnTerminalOneTimePin();
                            // The entered pin goes unchanged to the one-time-pin activation
                            // request, which also reports back to this dialog.
                            getActivateLicenseOnTerminalOneTimePin.requestComplete(context, ServerConnectionSetupDialog.this, val);
                        }
                    });
                    singleTextBox.show(ft, "SingleTextBoxDialog");
                }
            }
        });
        activateLicense.show(ft, "ActivateLicenseDialog");
    }

    @Override
    public void onSuccessActivateTerminal(MdlCashierInfo cashierInfo) {
        GETRestoreSale getRestoreSale = new GETRestoreSale();
        getRestoreSale.requestComplete(context, new GETRestoreSale.IRestoreSale() {
            @Override
            public void onRestoreSale() {
                initDetail();
            }
        }, cashierInfo.getOutletId(), cashierInfo.getTerminal());
    }
}
