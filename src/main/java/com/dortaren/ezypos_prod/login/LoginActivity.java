/*
 * Runs the login screen of a POS terminal. It shows the activated terminal's merchant details from
 * the local SQLite store and sends the typed credentials to a server login request. Activation
 * runs through a dialog offering either a QR scan, which needs camera and storage permissions and
 * continues in onRequestPermissionsResult under request code 514, or a one-time pin. After
 * activation it restores sales and rebuilds the view. A successful login replaces the stored
 * cashier record and then opens either the download dialog or an update/skip prompt. Those
 * callbacks write MEMBER_ID and USERNAME to preferences and then start MainActivity, with the
 * memberId field carrying the id between the login or pick callbacks and that final write.
 */
package com.dortaren.ezypos_prod.login;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.MainActivity;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.activities.QrScannerActivity;
import com.dortaren.ezypos_prod.dialog.ActivateLicenseDialog;
import com.dortaren.ezypos_prod.dialog.DownloadAllDataDialog;
import com.dortaren.ezypos_prod.dialog.ServerConnectionSetupDialog;
import com.dortaren.ezypos_prod.dialog.SingleTextBoxDialog;
import com.dortaren.ezypos_prod.helper.BetterActivityResult;
import com.dortaren.ezypos_prod.helper.ETerminal;
import com.dortaren.ezypos_prod.helper.IActivateTerminal;
import com.dortaren.ezypos_prod.helper.ILoadingHelper;
import com.dortaren.ezypos_prod.helper.ILoginEzyShare;
import com.dortaren.ezypos_prod.helper.ILoginSuper7;
import com.dortaren.ezypos_prod.helper.IPickTerminal;
import com.dortaren.ezypos_prod.helper.LocaleHelper;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.cashier_node.MdlCashierNode;
import com.dortaren.ezypos_prod.models.cashier_node.MdlCashierParent;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlAccessControl;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierOutlet;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlResponseCheckDevice;
import com.dortaren.ezypos_prod.request.GETActivateLicenseOnTerminal;
import com.dortaren.ezypos_prod.request.GETActivateLicenseOnTerminalOneTimePin;
import com.dortaren.ezypos_prod.request.GETCashier;
import com.dortaren.ezypos_prod.request.GETLogin;
import com.dortaren.ezypos_prod.request.GETRestoreSale;
import com.dortaren.ezypos_prod.request.GETVersion;
import com.dortaren.ezypos_prod.request.downloader_compulsory_data.GETDownloadCompulsoryData;
import com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.BranchManagerService;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.AccessControl_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.CashierList_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Product_Constant;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the callback interfaces of the request and dialog classes, so each request below is
 * given this activity as its listener and its results come back to the overridden methods here.
 */
public class LoginActivity extends AppCompatActivity implements  DownloadAllDataDialog.ICompleteDownloadAllData, GETLogin.IGETLogin, ILoginSuper7, ILoginEzyShare, IPickTerminal, ILoadingHelper, GETVersion.IGETVersion, IActivateTerminal {
    /**
     * Label passed to closeDatabase so the helper can report which screen closed the database.
     */
    private static final String TAG = "LoginActivity";
    private EditText etUsername;
    private EditText etPassword;
    private Button btnActivateLicense;
    private Button btnLogin;
    private ImageView ivTogglePass;

    /**
     * Returned by isDoneFindConnecting. It is set false at the start of onGETLogin and set back to
     * true once the logged-in cashier has replaced the stored record; onCreate and onLogin also
     * reset it to true.
     */
    private boolean isDoneLoading = true;

    /**
     * Set by the login, terminal-pick, EzyShare and Super7 callbacks, and written under MEMBER_ID
     * by the download-complete and bypass callbacks; it stays empty if none of the setters ran
     * first.
     */
    private String memberId = "";
    /**
     * Language that was active when this screen was last built; onResume compares it with the
     * application setting to detect a change made elsewhere.
     */
    private String currentLangPick;

    /**
     * Built when the activity is constructed and reused for every QR scanner launch; the callback
     * given to each launch receives that scan's result.
     */
    protected final BetterActivityResult<android.content.Intent, ActivityResult> activityLauncher = BetterActivityResult.registerActivityForResult(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        currentLangPick = EzyPosApplication.getLingual();
        isDoneLoading = true;

        // General preferences (USERNAME, IS_REMEMBER_ME, MEMBER_ID) and the server-configuration
        // preferences are separate stores.
        SharedPreferences prefs = EzyPosApplication.getSharedPreferences();
        SharedPreferences prefsServer = EzyPosApplication.getSharedPreferencesServerConfig();

        SharedPreferences.Editor editor = prefsServer.edit();
        // Runs on every creation and overwrites whatever is already stored under these two
        // server-config keys.
        editor.putString("ezypos_web_api_domain", "https://pos-api.example/service_api");
        editor.putString("member_places_to_search", "EZYSHARE");

        // commit writes synchronously and returns whether the write succeeded.
        if (editor.commit()) {
            editor.apply();
        }

        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        btnActivateLicense = (Button) findViewById(R.id.btn_activate_license);
        btnLogin = (Button) findViewById(R.id.btn_login);
        ivTogglePass = findViewById(R.id.iv_toggle_password);
        // The tag records which eye icon is showing, and onPassword switches on it; it must start
        // as the "off" icon to match the masked password field.
        ivTogglePass.setTag(R.drawable.ic_visibility_off_24);

        // The demo label is shown only when the build is not production.
        findViewById(R.id.tv_is_demo).setVisibility(EzyPosApplication.isProd() ? View.GONE : View.VISIBLE);

        TextView tvVersion = findViewById(R.id.tv_version);
        tvVersion.setText(EzyPosApplication.getVersionNum());

        // Prefills the username last saved by the download, bypass or skip paths; the default is
        // empty on first run.
        etUsername.setText(prefs.getString("USERNAME", ""));
        CheckBox chkRememberMe = findViewById(R.id.chk_remember_me);
        // Only reads the remember-me flag; nothing in this file writes IS_REMEMBER_ME.
        chkRememberMe.setChecked(prefs.getBoolean("IS_REMEMBER_ME", false));

        // Must run after btnActivateLicense is looked up, because initMerchant changes that
        // button's visibility.
        initMerchant();
        // pressing "Go" on the keyboard submits the login
        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the Go action is handled; any other action returns false so the keyboard's
                // default behaviour still applies.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    etPassword.clearFocus();

                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);

                    // Reuses the login button's click handling, so submitting from the keyboard
                    // and tapping the button take the same path.
                    btnLogin.performClick();
                    handled = true;
                }

                return handled;
            }
        });


        // Opens the helper just long enough to read the current cashier; the cashierInfo it
        // returns is captured by the callbacks below and used after the helper is closed.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        CartReceipt_Constant.getCountReceipt(dataSqlHelper);
        dataSqlHelper.close();

        // The remote cashier check runs only when a terminal has been activated, that is, when a
        // current cashier row exists.
        if (cashierInfo != null) {

            EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain" ,"");
            EzyPosApplication.getSharedPreferences_Merchant_Branch().getString("current_device_id" ,"" );
            EzyPosApplication.getVersionNumOnly();

            // Both the completion and the idle outcome send the sync broadcast when the stored id
            // is non-empty; a failed update does nothing.
            GETCashier requestCashier = new GETCashier();
            requestCashier.requestComplete(this, new GETCashier.ICashierChecker() {
                @Override
                public void onCompleteCheckCashier(MdlResponseCheckDevice responseCheckDevice) {

                    // Turns a null id into an empty string so the length check cannot throw. For
                    // example, a null id becomes "", its length is 0, and no broadcast is sent.
                    if(cashierInfo.getId() == null) {
                        cashierInfo.setId("");
                    }

                    if(cashierInfo.getId().length() > 0) {
                        // The action is built from the package name plus ".GETCashierSyncCommand",
                        // the same action that onCompleteDownloadAllData sends.
                        Intent intent = new Intent(EzyPosApplication.getContext().getPackageName() + ".GETCashierSyncCommand");
                        LoginActivity.this.sendBroadcast(intent);
                    }
                }

                @Override
                public void onIdle() {
                    if(cashierInfo.getId() == null) {
                        cashierInfo.setId("");
                    }

                    if(cashierInfo.getId().length() > 0) {
                        Intent intent = new Intent(EzyPosApplication.getContext().getPackageName() + ".GETCashierSyncCommand");
                        LoginActivity.this.sendBroadcast(intent);
                    }

                }

                @Override
                public void onFailedToUpdate() {
                }
            }, cashierInfo.getId());


        }
    }


    /**
     * Handles two kinds of request. For 514, the request code used by onActivateLicense for the QR
     * permissions, the scanner opens directly. For any other code, the version check runs only
     * when every requested permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isAllowed = false;

        // any request other than the activate license one
        if(requestCode != 514) {
            // loop the requested permissions
            for (String permission : permissions) {
                // Checks each permission's current state again instead of reading grantResults,
                // and stops at the first denial. For example, CAMERA granted then storage denied
                // gives true, then false, then break, so no version check runs. An empty
                // permissions array leaves isAllowed false.
                int permissionState = ActivityCompat.checkSelfPermission(this, permission);

                // is any permission denied
                if (permissionState == PackageManager.PERMISSION_DENIED) {
                    isAllowed = false;
                    break;
                }
                else {
                    isAllowed = true;
                }
            }

            // if allowed all permissions
            if(isAllowed) {
                // check for a newer version
                GETVersion requestVersion = new GETVersion();
                // Passes this activity as both context and listener, along with the bare version
                // number, so the request can compare it against the server's version.
                requestVersion.requestComplete(this, this, EzyPosApplication.getVersionNumOnly());
            }
        }
        else {
            Intent i = new Intent(LoginActivity.this, QrScannerActivity.class);

            activityLauncher.launch(i, new BetterActivityResult.OnActivityResult<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        // "Scanner_Result" carries the scanned text, which becomes the activation
                        // payload. A cancelled scan or one with no data is ignored.
                        String resultScan = result.getData().getStringExtra("Scanner_Result");
                        onScanForTerminal(resultScan);
                    }
                }
            });
        }

        // The superclass call comes after the activity's own handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Switches the screen between the activated state (terminal info shown, activation button
     * hidden) and the unactivated state, depending on whether a current cashier is stored. It runs
     * from onCreate, after the server setup dialog, and after a sale restore, so it must tolerate
     * being called repeatedly.
     */
    void initMerchant() {


        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);


        if (cashierInfo != null) {

            btnActivateLicense.setVisibility(View.GONE);
            findViewById(R.id.ll_terminal_info).setVisibility(View.VISIBLE);


            ((TextView)findViewById(R.id.tv_terminal)).setText(cashierInfo.getTerminal());
            ((TextView)findViewById(R.id.tv_merchant_name)).setText(cashierInfo.getMerchantName());
            ((TextView)findViewById(R.id.tv_merchant_code)).setText(cashierInfo.getMerchantId());
            ((TextView)findViewById(R.id.tv_outlet_name)).setText(cashierInfo.getOutletName());


            List<MdlCashierOutlet> listCashierOutlet = CashierList_Constant.getAllCashierInOutlet(dataSqlHelper);
            List<MdlAccessControl> listAccessControl = AccessControl_Constant.getAllAccessControl(dataSqlHelper);

            boolean isAllowed = false;

            // Both lists must be non-empty. For example, 3 outlet cashiers with 0 access-control
            // rows still leaves isAllowed false and starts the compulsory download.
            if (listCashierOutlet.size() > 0 && listAccessControl.size() > 0 ) {
                isAllowed = true;
            }

            if(!isAllowed) {
                GETDownloadCompulsoryData downloadCompulsoryData = new GETDownloadCompulsoryData();
                // The compulsory download is started with the stored cashier, whose outlet and
                // terminal scope the data.
                downloadCompulsoryData.requestComplete(this, cashierInfo);
            }


        }
        else {
            btnActivateLicense.setVisibility(View.VISIBLE);
            findViewById(R.id.ll_terminal_info).setVisibility(View.GONE);
        }

        // Closes the helper in both branches, since it was opened before the cashier check.
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
    }

    /**
     * Only re-applies the locale when the language setting changed after this screen last checked.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(!currentLangPick.equals(EzyPosApplication.getLingual())) {
            // Updating the stored pick first means the next resume does not apply the same locale
            // again.
            currentLangPick = EzyPosApplication.getLingual();
            LocaleHelper.setLocale(LoginActivity.this, LoginActivity.class, this, EzyPosApplication.getLingual());
        }
    }

    /**
     * Signature matches a layout onClick handler. An empty cashier table means the terminal is not
     * activated, so only an alert is shown. Otherwise the credentials go to GETLogin, and its
     * result arrives in onGETLogin.
     */
    public void onLogin(View view) {
        isDoneLoading = true;

        EzyPosApplication.getSharedPreferencesServerConfig();
        String username = etUsername.getText().toString();
        String password = etPassword.getText().toString();

        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);

        List<MdlCashierInfo> listCashier = Cashier_Constant.getAllCashier(dataSqlHelper);
        // Closed before branching, so neither path leaves the database open.
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        if(listCashier.size() > 0) {

            // Rejects empty fields only. Whitespace is not trimmed, so a single space passes.
            if(username.equals("") || password.equals("")) {
                Utils.showAlert(this, getString(R.string.attention),
                        getString(R.string.message_please_complete_login_credentials));
                return;
            }

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etUsername.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);

            // Only the first stored cashier row is used; its terminal and outlet identify this
            // device in the login request.
            MdlCashierInfo cashierInfo = listCashier.get(0);

            GETLogin getLogin = new GETLogin();
            getLogin.requestComplete(username, password, cashierInfo.getTerminal(),cashierInfo.getOutletId(), this, this);
        }
        else {
            Utils.showAlert(this, getString(R.string.attention),
                    getString(R.string.message_please_activate_your_terminal_license));
        }

    }

    /**
     * Runs after the download dialog finishes. MEMBER_ID comes from the memberId field, so it is
     * empty if no login or pick callback ran. The sync broadcast and MainActivity start happen
     * only when the commit succeeds; a failed commit leaves the user on this screen with no
     * message.
     */
    @Override
    public void onCompleteDownloadAllData() {

        EditText etUsername = findViewById(R.id.et_username);

        String username = etUsername.getText().toString();

        SharedPreferences prefs = EzyPosApplication.getSharedPreferences();

        // use prefs editor to store
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("MEMBER_ID", memberId);
        editor.putString("USERNAME", username);

        if (editor.commit()) {
            editor.apply();

            Intent intent = new Intent(EzyPosApplication.getContext().getPackageName() + ".GETCashierSyncCommand");
            LoginActivity.this.sendBroadcast(intent);

            startActivity(new Intent(this, MainActivity.class));
        }
    }

    /**
     * Same preference writes as onCompleteDownloadAllData, but no cashier sync broadcast is sent
     * before MainActivity starts.
     */
    @Override
    public void onByPassDownloadAllData() {

        EditText etUsername = findViewById(R.id.et_username);

        String username = etUsername.getText().toString();

        SharedPreferences prefs = EzyPosApplication.getSharedPreferences();

        // use prefs editor to store
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("MEMBER_ID", memberId);
        editor.putString("USERNAME", username);

        if (editor.commit()) {
            editor.apply();

            startActivity(new Intent(this, MainActivity.class));
        }
    }


    /**
     * Opens the server connection dialog, cancellable. When its setup callback fires, initMerchant
     * runs again so the terminal panel and activation button reflect the new server state.
     */
    public void onConnectionOpen(View view) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ServerConnectionSetupDialog serverConnectionSetupDialog = new ServerConnectionSetupDialog();
        serverConnectionSetupDialog.setDismissAction((new ServerConnectionSetupDialog.IServerConnectionSetup() {
            @Override
            public void onServerConnectionSetup() {
                initMerchant();
            }
        }));

        serverConnectionSetupDialog.setCancelable(true);
        serverConnectionSetupDialog.show(ft, "ServerConnectionSetupDi");
    }

    /**
     * Only records the id in memory; nothing is persisted until a later preference write uses
     * memberId.
     */
    @Override
    public void onLoginSuper7Complete(MdlCashierParent cashier) {
        memberId = cashier.getCashierInfo().getId();
    }

    /**
     * Unlike the Super7 callback, this one persists MEMBER_ID straight away. The informational
     * alert appears only when that commit succeeds, and its OK button only dismisses it.
     */
    @Override
    public void onLoginEzyShareComplete(MdlCashierParent cashier) {
        memberId = cashier.getCashierInfo().getId();

        SharedPreferences prefs = EzyPosApplication.getSharedPreferences();

        // use prefs editor to store
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("MEMBER_ID", memberId);

        if (editor.commit()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final AlertDialog alert = builder.create();
            alert.setTitle(getString(R.string.attention));
            alert.setMessage(getString(R.string.message_continue_with_this_configuration_will_be_able_to_make_determine_which_terminal_is_for_cashier));
            alert.setCancelable(true);

            alert.setButton(getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    alert.dismiss();
                }
            });
            alert.show();
        }
    }

    /**
     * Only END acts. It replaces the stored cashier (delete, then update, so a single current row
     * remains), sets memberId, and checks for local products. With no products the full download
     * opens. With existing products the user chooses between re-downloading and skipping straight
     * to MainActivity.
     */
    @Override
    public void onPickTerminal(MdlCashierInfo cashierInfo, MdlCashierNode merchantNode, ETerminal nextActionPick) {


        switch(nextActionPick) {
            case END:
            {

                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(LoginActivity.this);
                Cashier_Constant.deleteCashierDetail(dataSqlHelper);
                Cashier_Constant.updateCashierDetail(dataSqlHelper, cashierInfo);
                memberId = cashierInfo.getId();

                boolean isAllowed = Product_Constant.getProductIsNotEmpty(dataSqlHelper);

                // Declared final so the Skip handler below can use it after this method returns.
                final SharedPreferences prefs = EzyPosApplication.getSharedPreferences();

                if (!isAllowed) {
                    FragmentTransaction ft1 = getSupportFragmentManager().beginTransaction();
                    DownloadAllDataDialog downloadAllDataDialog = new DownloadAllDataDialog();
                    // The dialog reports back to onCompleteDownloadAllData or
                    // onByPassDownloadAllData on this activity, which finish the login.
                    downloadAllDataDialog.setCompleteDownloadAllData(this);
                    downloadAllDataDialog.show(ft1, "DownloadAllDataDialog");
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    final AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.attention));
                    alert.setMessage(getString(R.string.update_existing_product));
                    // Not cancellable, so the user must pick Update or Skip to continue.
                    alert.setCancelable(false);

                    // setButton2 fills the dialog's negative button slot and setButton its
                    // positive slot, so Update appears as the negative button and Skip as the
                    // positive one.
                    alert.setButton2(getString(R.string.update), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // re-download all data
                            FragmentTransaction ft1 = getSupportFragmentManager().beginTransaction();
                            DownloadAllDataDialog downloadAllDataDialog = new DownloadAllDataDialog();
                            // Marked as a re-download, unlike the first-time download in the
                            // no-products branch above, which sets no flags.
                            downloadAllDataDialog.setIsReDownload(true, false);
                            downloadAllDataDialog.setCompleteDownloadAllData(LoginActivity.this);
                            downloadAllDataDialog.show(ft1, "DownloadAllDataDialog");

                        }
                    });

                    alert.setButton(getString(R.string.skip), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            EditText etUsername = findViewById(R.id.et_username);

                            String username = etUsername.getText().toString();

                            // use prefs editor to store
                            SharedPreferences.Editor editor = prefs.edit();
                            // MEMBER_ID comes from the memberId field, which was set from the
                            // picked cashier when this branch began.
                            editor.putString("MEMBER_ID", memberId);
                            editor.putString("USERNAME", username);

                            if (editor.commit()) {
                                editor.apply();

                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            }
                        }
                    });

                    alert.show();
                }
                break;
            }

            default:
            {
                getSupportFragmentManager().beginTransaction();
            }
        }
    }

    /**
     * Cancelling the pick changes nothing; the user stays on the login screen.
     */
    @Override
    public void onCancelPickTerminal() {

    }

    /**
     * Handles a successful server login. isAllowed needs outlet cashiers, access-control rows and
     * at least one product to be stored locally. The member id is saved, and the stored cashier is
     * replaced with the logged-in one. Then either the full download starts, or the user is asked
     * whether to refresh the existing products.
     */
    @Override
    public void onGETLogin(MdlCashierInfo cashierInfo) {
        // Reported through isDoneFindConnecting while the local checks and writes below are in
        // progress.
        isDoneLoading = false;
        memberId = cashierInfo.getId();

        // check if need downloading?
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);

        List<MdlCashierOutlet> listCashierOutlet = CashierList_Constant.getAllCashierInOutlet(dataSqlHelper);
        List<MdlAccessControl> listAccessControl = AccessControl_Constant.getAllAccessControl(dataSqlHelper);


        boolean isAllowed = false;

        // All three checks must pass. For example, cashiers and access control present but an
        // empty product table still sends the user to the download.
        if (listCashierOutlet.size() > 0 && listAccessControl.size() > 0 &&  Product_Constant.getProductIsNotEmpty(dataSqlHelper)) {
            isAllowed = true;
        }

        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        SharedPreferences prefs = EzyPosApplication.getSharedPreferences();

        // use prefs editor to store
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("MEMBER_ID", cashierInfo.getId());

        // If the commit fails the method returns before the cashier record is replaced, with
        // isDoneLoading still false.
        if (editor.commit()) {
            editor.apply();
        }
        else {
            return;
        }


        // A fresh helper is needed because the earlier one was closed. Delete then update leaves
        // the logged-in cashier as the only current record.
        dataSqlHelper = new DownloadedDataSqlHelper(LoginActivity.this);
        Cashier_Constant.deleteCashierDetail(dataSqlHelper);
        Cashier_Constant.updateCashierDetail(dataSqlHelper, cashierInfo);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        isDoneLoading = true;

        // continue
        if(!isAllowed) {

            Toast.makeText(this, R.string.message_downloading_related_data, Toast.LENGTH_SHORT).show();

            // download all data
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            DownloadAllDataDialog downloadAllDataDialog = new DownloadAllDataDialog();
            // The login path uses the flag pair (false, true), while the Update button uses (true,
            // false).
            downloadAllDataDialog.setIsReDownload(false, true);
            downloadAllDataDialog.setCompleteDownloadAllData(this);
            downloadAllDataDialog.show(ft, "DownloadAllDataDialog");
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final AlertDialog alert = builder.create();
            alert.setTitle(getString(R.string.attention));
            alert.setMessage(getString(R.string.update_existing_product));
            // Not cancellable, so the user must choose Update or Skip.
            alert.setCancelable(false);

            alert.setButton2(getString(R.string.update), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // re-download all data
                    FragmentTransaction ft1 = getSupportFragmentManager().beginTransaction();
                    DownloadAllDataDialog downloadAllDataDialog = new DownloadAllDataDialog();
                    downloadAllDataDialog.setIsReDownload(true, false);
                    downloadAllDataDialog.setCompleteDownloadAllData(LoginActivity.this);
                    downloadAllDataDialog.show(ft1, "DownloadAllDataDialog");

                }
            });

            alert.setButton(getString(R.string.skip), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    EditText etUsername = findViewById(R.id.et_username);

                    String username = etUsername.getText().toString();

                    // use prefs editor to store
                    SharedPreferences.Editor editor = prefs.edit();
                    // Uses the id captured from this login's cashierInfo rather than the memberId
                    // field.
                    editor.putString("MEMBER_ID", cashierInfo.getId());
                    editor.putString("USERNAME", username);

                    if (editor.commit()) {
                        editor.apply();

                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    }
                }
            });

            alert.show();
        }
    }

    /**
     * Exposes isDoneLoading to the interface's caller; it is false only during onGETLogin's local
     * work, or after a failed MEMBER_ID commit there.
     */
    @Override
    public boolean isDoneFindConnecting() {
        return this.isDoneLoading;
    }

    /**
     * Treats a non-empty value as the path of a local package file; an empty value means there is
     * nothing to install.
     */
    @Override
    public void onComplete(String val) {
        if(!val.equals("")) {

            File file = new File(val);

            // The authority string must match a FileProvider declared for the app, or
            // getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(this,
                    "com.dortaren.ezypos_prod.provider", file);

            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(contentUri);
            // Grants the installer temporary read access to the content URI; without it the
            // installer cannot open the file.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }

    /**
     * Shows the activation dialog. The QR choice needs permissions: on Android 13+ CAMERA and
     * READ_MEDIA_IMAGES, on older versions CAMERA plus read and write external storage. When any
     * are missing they are requested with code 514 and the scan continues in
     * onRequestPermissionsResult. The pin choice asks for text instead.
     */
    public void onActivateLicense(View view) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ActivateLicenseDialog activateLicense = new ActivateLicenseDialog();
        activateLicense.setCancelable(true);
        activateLicense.setCallback(new ActivateLicenseDialog.IActivateLicenseDialog() {
            @Override
            public void onClickActivateLicense(boolean isQrCode) {

                if(isQrCode) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                        // On Android 13+ the test is "any permission missing"; the older-version
                        // branch tests "all granted" with its branches swapped, so both open the
                        // scanner only when everything is granted.
                        if ((ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                                        || (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)) {
                            ActivityCompat.requestPermissions(
                                    LoginActivity.this,
                                    new String[]{
                                            Manifest.permission.CAMERA,
                                            Manifest.permission.READ_MEDIA_IMAGES,
                                    },
                                    514
                            );
                        } else {
                            Intent i = new Intent(LoginActivity.this, QrScannerActivity.class);

                            activityLauncher.launch(i, new BetterActivityResult.OnActivityResult<ActivityResult>() {
                                @Override
                                public void onActivityResult(ActivityResult result) {
                                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                                        String resultScan = result.getData().getStringExtra("Scanner_Result");
                                        onScanForTerminal(resultScan);
                                    }
                                }
                            });
                        }
                    } else {
                        // This branch covers versions below Android 13, which use the storage
                        // permissions instead of READ_MEDIA_IMAGES.
                        if ((ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                                && (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                                && (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {

                            Intent i = new Intent(LoginActivity.this, QrScannerActivity.class);

                            activityLauncher.launch(i, new BetterActivityResult.OnActivityResult<ActivityResult>() {
                                @Override
                                public void onActivityResult(ActivityResult result) {
                                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                                        String resultScan = result.getData().getStringExtra("Scanner_Result");
                                        onScanForTerminal(resultScan);
                                    }
                                }
                            });
                        }
                        else {
                            ActivityCompat.requestPermissions(
                                    LoginActivity.this,
                                    new String[]{
                                            Manifest.permission.CAMERA,
                                            Manifest.permission.READ_EXTERNAL_STORAGE,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    514
                            );
                        }

                    }

                }
                else {
                    // The pin dialog is not cancellable; its entered text is sent as the one-time
                    // pin, with this activity as context and listener.
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    SingleTextBoxDialog singleTextBox = new SingleTextBoxDialog();
                    singleTextBox.setCancelable(false);

                    singleTextBox.setCallback(new SingleTextBoxDialog.ICompleteSingleTextBoxDialog() {
                        @Override
                        public void onCompleteSingleTextBoxDialog(String val) {
                            // activate the terminal license with the one-time pin
                            GETActivateLicenseOnTerminalOneTimePin getActivateLicenseOnTerminalByOneTimePin = new GETActivateLicenseOnTerminalOneTimePin();
                            (getActivateLicenseOnTerminalByOneTimePin).requestComplete(LoginActivity.this, LoginActivity.this, val);
                        }
                    });

                    singleTextBox.show(ft, "SingleTextBoxDialog");
                }
            }
        });

        activateLicense.show(ft, "ActivateLicenseDialog");
    }

    /**
     * Shared by both scanner launch points. The raw scanned string is sent as the activation
     * payload, with this activity as context and listener.
     */
    void onScanForTerminal(String resultScan) {
        GETActivateLicenseOnTerminal getActivateLicenseOnTerminal = new GETActivateLicenseOnTerminal();
        getActivateLicenseOnTerminal.requestComplete(this, this, resultScan);
    }

    /**
     * After a successful activation, any running branch manager service is disconnected and told
     * to close. Sales are then restored for the activated outlet and terminal, and the restore
     * callback runs initMerchant so the screen switches to the activated layout.
     */
    @Override
    public void onSuccessActivateTerminal(MdlCashierInfo cashierInfo) {

        if (Utils.isServiceRunning(EzyPosApplication.getContext(), BranchManagerService.class)) {
            EzyPosApplication.disConnectStaticService();

            Intent serviceBroadcast = new Intent("com.dortaren.ezypos.BranchManagerService.CLIENT");
            JSONObject obj = new JSONObject();
            try {
                // The service receives the JSON {"command":"CLOSE"} as a string extra on its
                // client broadcast action.
                obj.put("command", "CLOSE");
            }
            catch(Exception ex) {
                obj = null;
            }

            serviceBroadcast.putExtra("com.dortaren.ezypos.BranchManagerService.CLIENT_DATA", obj.toString());
            sendBroadcast(serviceBroadcast);
        }

        GETRestoreSale restoreSale = new GETRestoreSale();
        restoreSale.requestComplete(this, new GETRestoreSale.IRestoreSale() {
            @Override
            public void onRestoreSale() {
                initMerchant();
            }
        }, cashierInfo.getOutletId(), cashierInfo.getTerminal());
    }

    /**
     * Toggles password visibility using the icon id stored in the tag. When the "off" icon is
     * showing the text becomes visible and the icon switches to the eye; any other tag switches
     * back to masked input. The tag is updated each time so the next tap reverses it.
     */
    public void onPassword(View view) {

        Integer res = (Integer) ivTogglePass.getTag();

        switch(res) {


            case R.drawable.ic_visibility_off_24: {
                int resIv = R.drawable.ic_visibility_24;
                etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                ivTogglePass.setImageResource(resIv);
                ivTogglePass.setTag(resIv);
            }
            break;

            default: {
                int resIv = R.drawable.ic_visibility_off_24;
                etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                ivTogglePass.setImageResource(resIv);
                ivTogglePass.setTag(resIv);
            }
            break;
        }

        // Changing the input type can move the cursor, so it is placed back at the end of any
        // typed text; an empty field is left alone.
        String str = etPassword.getText().toString();
        if(str.length() > 0) {
            etPassword.setSelection(etPassword.getText().toString().length());
        }
    }

}
