/*
 * Main menu of the POS after login. onCreate may start the branch-manager service, sets the grid
 * width, shows the cashier name and may ask for the opening float. Every onResume, refreshMenu
 * rebuilds the tiles: it counts PAID receipts and checks each tile's right against the logged-in
 * member, greying tiles the member lacks. A tap goes through OnClickMainActivity, which checks the
 * right again and opens the item through onOpenMenuItem, directly or after a supervisor allows it.
 * Each database step opens its own DownloadedDataSqlHelper and closes it before any dialog or
 * screen opens.
 */
package com.dortaren.ezypos_prod;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.adapter.MainActivityAdapter;
import com.dortaren.ezypos_prod.dialog.DownloadAllDataDialog;
import com.dortaren.ezypos_prod.dialog.MultiLingualPickerDialog;
import com.dortaren.ezypos_prod.dialog.SupervisorCredentialDialog;
import com.dortaren.ezypos_prod.dialog.TerminalProfileDialog;
import com.dortaren.ezypos_prod.dialog.float_maintenance.FloatMaintenanceDialog;
import com.dortaren.ezypos_prod.ezypos_module.branch_manager_module.BranchManagerWebActivity;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.CloseReportActivity;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.ViewCloseActivity;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.request.POSTSales;
import com.dortaren.ezypos_prod.ezypos_module.e_menu_module.EMenuWebActivity;
import com.dortaren.ezypos_prod.ezypos_module.open_item_module.dialog.OpenItemPriceListDialog;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.EPickerPrinter;
import com.dortaren.ezypos_prod.helper.EMenuItem;
import com.dortaren.ezypos_prod.helper.LocaleHelper;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.login.LoginActivity;
import com.dortaren.ezypos_prod.models.MainItem;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlFloatMaintenance;
import com.dortaren.ezypos_prod.pos_system.MainPosSystemActivity;
import com.dortaren.ezypos_prod.printer_module.PrinterPickerDialog;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.BluetoothPrinterSetupActivity;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.dialog.WifiPrinterConfigDialog;
import com.dortaren.ezypos_prod.request.GETAppUpdate;
import com.dortaren.ezypos_prod.request.GETDownloadLocalDb;
import com.dortaren.ezypos_prod.request.GETVersion;
import com.dortaren.ezypos_prod.request.POSTFloatMaintenance;
import com.dortaren.ezypos_prod.request.downloader_compulsory_data.POSTExportLocalDatabase;
import com.dortaren.ezypos_prod.setting_module.dialog.RestoreLocalDataDialog;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.AccessControl_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.others.FloatMaintenance_Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The main menu that login opens. Each tile opens the screen or dialog made for it; a tile whose
 * right the logged-in cashier lacks is shown grey and asks a supervisor first.
 */
public class MainActivity extends AppCompatActivity implements MainActivityAdapter.IClickMainActivity,
        FloatMaintenanceDialog.IFloatMaintenanceDialog, GETVersion.IGETVersion {

    /**
     * Passed to every closeDatabase call made here.
     */
    private static final String TAG = "MainActivity";

    /**
     * Tile grid; it receives a new adapter on every refreshMenu.
     */
    private RecyclerView listView;
    /**
     * Replaced on every refreshMenu. onUploadPendingSales reads its pending count and
     * onSwitchBranchManagerService updates one tile through it, so both rely on onResume having
     * run.
     */
    private MainActivityAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The branch-manager service runs while its switch is on, which SplashActivity sets at each start.
        if (savedInstanceState == null && isBranchManagerServiceOn()) {
            // Only on a fresh creation: an activity recreated with saved state, for example after
            // rotation, does not connect the service a second time.
            EzyPosApplication.connectStaticService();
        }

        listView = findViewById(R.id.list_view);
        // Four columns on tablets and two on phones, chosen by the is_tablet resource.
        listView.setLayoutManager(new GridLayoutManager(this, getResources().getBoolean(R.bool.is_tablet) ? 4 : 2));

        // One helper serves both reads and is closed before the float dialog can open.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        // The opening float of the shift: asked for once per screen start while no float-in
        // waits for a close report; the cashier may skip it.
        boolean isFloatIn = FloatMaintenance_Constant.getFloatMaintenanceUnClosed(dataSqlHelper, "IN").size() > 0;
        // Closed before any dialog or UI work that follows.
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        // With no current cashier, the name keeps the layout's text and the float prompt below is
        // skipped.
        if (cashierInfo != null) {
            ((TextView) findViewById(R.id.tv_cashier_name)).setText(cashierInfo.getNameCashier());
        }

        // All three conditions must hold. A rotation gives non-null saved state and no second
        // prompt. An unclosed IN float already on record also suppresses it.
        if (savedInstanceState == null && cashierInfo != null && !isFloatIn) {
            FloatMaintenanceDialog floatMaintenanceDialog = new FloatMaintenanceDialog();
            Bundle bundle = new Bundle();
            // The argument stored under the dialog's TAG key selects "IN", the same float type
            // queried above.
            bundle.putString(FloatMaintenanceDialog.TAG, "IN");
            floatMaintenanceDialog.setArguments(bundle);
            // Back and outside taps cannot dismiss it, so the dialog ends only through its own
            // buttons.
            floatMaintenanceDialog.setCancelable(false);
            // This activity is the listener, so the result arrives in onDoneFloatMaintenanceDialog
            // or onSkipFloatMaintenanceDialog.
            floatMaintenanceDialog.setUp(cashierInfo, true, this);
            floatMaintenanceDialog.show(getSupportFragmentManager().beginTransaction(), FloatMaintenanceDialog.TAG);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every return, so the pending-sale count and the rights are current.
        refreshMenu();
    }

    // ========================================================
    // Menu
    // ========================================================

    /**
     * The right each tile needs; null when any logged-in cashier may use it.
     */
    static AccessControl_Constant.ACCESS_CONTROL getAccessControl(EMenuItem menuItem) {
        // Static and package-visible, so the mapping can be used without an instance. Both the
        // tile colour and the supervisor dialog use it. LANGUAGE, APP_UPDATE and LOG_OUT have no
        // case and fall to default, so every logged-in cashier may use them.
        switch (menuItem) {
            case POST_CART:
                return AccessControl_Constant.ACCESS_CONTROL.CASHIER;
            case E_MENU:
                return AccessControl_Constant.ACCESS_CONTROL.WAITER;
            case BRANCH_MANAGER:
                return AccessControl_Constant.ACCESS_CONTROL.MANAGER;
            case SYNC:
                return AccessControl_Constant.ACCESS_CONTROL.SYNC_DATA;
            case CLOSE_REPORT:
                return AccessControl_Constant.ACCESS_CONTROL.END_DAY_CLOSING;
            case VIEW_CLOSE_REPORT:
                return AccessControl_Constant.ACCESS_CONTROL.VIEW_CLOSE_REPORT;
            case OPEN_ITEM:
                return AccessControl_Constant.ACCESS_CONTROL.PRICE_CHANGE;
            // Seven maintenance tiles share the single SETTING right, so granting it unlocks all
            // of them at once.
            case SETTING:
            case DOWNLOAD_ITEM:
            case FRESH_DOWNLOAD:
            case PRINTER:
            case IMPORT_LOCAL_DATABASE:
            case EXPORT_LOCAL_DATABASE:
            case IS_ENABLE_BRANCH_MANAGER_SERVICE:
                return AccessControl_Constant.ACCESS_CONTROL.SETTING;
            // Any enum value without a case lands here, so a newly added tile is open to everyone
            // until it is given a case.
            default:
                return null;
        }
    }

    /**
     * One helper is used for the receipt count and all seventeen rights checks, and it is closed
     * before the adapter is built.
     */
    private void refreshMenu() {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        // The number of receipts in PAID status becomes the adapter's pending-sale figure.
        // onUploadPendingSales later reads that figure back instead of querying again.
        int pendingSale = CartReceipt_Constant.getReceiptOnStatus(dataSqlHelper, CartReceipt_Constant.STATUS_RECEIPT.PAID).size();
        List<MainItem> listItem = getListMenuItem(dataSqlHelper);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        // A fresh adapter replaces the old one each time, so the click listener has to be attached
        // again here.
        adapter = new MainActivityAdapter(this, listItem, pendingSale);
        adapter.setClickMainActivity(this);
        listView.setAdapter(adapter);
    }

    /**
     * SCAN_VERIFY and TEST have no screen in the code, so they are not offered.
     */
    private List<MainItem> getListMenuItem(DownloadedDataSqlHelper dataSqlHelper) {
        // Insertion order is grid order: seventeen tiles, with the service switch second to last
        // and log out last.
        List<MainItem> listItem = new ArrayList<>();
        listItem.add(getMenuItem(dataSqlHelper, EMenuItem.POST_CART, R.string.main_menu_post_cart, R.color.main_item_post_cart, R.drawable.ic_main_post_cart));
        listItem.add(getMenuItem(dataSqlHelper, EMenuItem.E_MENU, R.string.main_menu_e_menu, R.color.main_item_e_menu, R.drawable.ic_main_e_menu));
        listItem.add(getMenuItem(dataSqlHelper, EMenuItem.BRANCH_MANAGER, R.string.main_menu_branch_manager, R.color.main_item_branch_manager, R.drawable.ic_main_branch_manager));
        listItem.add(getMenuItem(dataSqlHelper, EMenuItem.SYNC, R.string.main_menu_sync, R.color.main_item_sync, R.drawable.ic_main_sync));
        listItem.add(getMenuItem(dataSqlHelper, EMenuItem.CLOSE_REPORT, R.string.main_menu_close_report, R.color.main_item_close_report, R.drawable.ic_main_close_report));
        listItem.add(getMenuItem(dataSqlHelper, EMenuItem.VIEW_CLOSE_REPORT, R.string.main_menu_view_close_report, R.color.main_item_view_close_report, R.drawable.ic_main_view_close_report));
        listItem.add(getMenuItem(dataSqlHelper, EMenuItem.OPEN_ITEM, R.string.main_menu_open_item, R.color.main_item_open_item, R.drawable.ic_main_open_item));
        listItem.add(getMenuItem(dataSqlHelper, EMenuItem.DOWNLOAD_ITEM, R.string.main_menu_download_item, R.color.main_item_download_item, R.drawable.ic_main_download_item));
        listItem.add(getMenuItem(dataSqlHelper, EMenuItem.FRESH_DOWNLOAD, R.string.main_menu_fresh_download, R.color.main_item_fresh_download, R.drawable.ic_main_fresh_download));
        listItem.add(getMenuItem(dataSqlHelper, EMenuItem.SETTING, R.string.main_menu_setting, R.color.main_item_setting, R.drawable.ic_main_setting));
        listItem.add(getMenuItem(dataSqlHelper, EMenuItem.PRINTER, R.string.main_menu_printer, R.color.main_item_printer, R.drawable.ic_main_printer));
        listItem.add(getMenuItem(dataSqlHelper, EMenuItem.LANGUAGE, R.string.main_menu_language, R.color.main_item_language, R.drawable.ic_main_language));
        listItem.add(getMenuItem(dataSqlHelper, EMenuItem.IMPORT_LOCAL_DATABASE, R.string.main_menu_import_local_database, R.color.main_item_import_local_database, R.drawable.ic_main_import_local_database));
        listItem.add(getMenuItem(dataSqlHelper, EMenuItem.EXPORT_LOCAL_DATABASE, R.string.main_menu_export_local_database, R.color.main_item_export_local_database, R.drawable.ic_main_export_local_database));
        listItem.add(getMenuItem(dataSqlHelper, EMenuItem.APP_UPDATE, R.string.main_menu_app_update, R.color.main_item_app_update, R.drawable.ic_main_app_update));
        // Built separately because it is a switch, with an on icon and an off icon and a state.
        listItem.add(getServiceMenuItem(dataSqlHelper));
        listItem.add(getMenuItem(dataSqlHelper, EMenuItem.LOG_OUT, R.string.main_menu_log_out, R.color.main_item_log_out, R.drawable.ic_main_log_out));
        return listItem;
    }

    private MainItem getMenuItem(DownloadedDataSqlHelper dataSqlHelper, EMenuItem menuItem, int name, int color, int icon) {
        // Plain tiles repeat one icon in both slots of the array. The service tile uses the same
        // two slots for its off and on icons.
        return new MainItem(getString(name), getItemColor(dataSqlHelper, menuItem, color), new int[]{icon, icon}, menuItem);
    }

    private MainItem getServiceMenuItem(DownloadedDataSqlHelper dataSqlHelper) {
        MainItem item = new MainItem(getString(R.string.main_menu_branch_manager_service),
                getItemColor(dataSqlHelper, EMenuItem.IS_ENABLE_BRANCH_MANAGER_SERVICE, R.color.main_item_branch_manager_service),
                new int[]{R.drawable.ic_main_service_off, R.drawable.ic_main_service_on},
                EMenuItem.IS_ENABLE_BRANCH_MANAGER_SERVICE);
        // The switch state comes from the stored preference, not from querying the service.
        item.setSwitch(true);
        item.setEnable(isBranchManagerServiceOn());
        return item;
    }

    /**
     * The tile's own colour, or the locked grey when the cashier lacks its right.
     */
    private String getItemColor(DownloadedDataSqlHelper dataSqlHelper, EMenuItem menuItem, int color) {
        // A tile the cashier may not use swaps its own colour resource for the locked grey. It
        // still stays tappable and leads to the supervisor check.
        if (!isAllowed(dataSqlHelper, menuItem)) color = R.color.main_item_locked;
        // getColor returns ARGB; the mask drops the alpha byte and %06X pads to six hex digits.
        // For example, 0xFF2196F3 becomes "#2196F3" and 0xFF0000FF becomes "#0000FF".
        return String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(this, color));
    }

    private boolean isAllowed(DownloadedDataSqlHelper dataSqlHelper, EMenuItem menuItem) {
        AccessControl_Constant.ACCESS_CONTROL accessControl = getAccessControl(menuItem);
        // Tiles with no required right skip the database lookup entirely.
        if (accessControl == null) return true;
        // The logged-in member id from shared preferences, or an empty string when none is stored.
        // It is passed on unchanged.
        String cashierId = EzyPosApplication.getSharedPreferences().getString(Constants.MEMBER_ID, "");
        return AccessControl_Constant.isAllowAccessControl(dataSqlHelper, cashierId, accessControl);
    }

    @Override
    public void OnClickMainActivity(MainItem item) {
        // Rights are checked again at tap time with a fresh helper. The decision uses what is
        // stored now, not the colour chosen when the tiles were built.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        boolean isAllowed = isAllowed(dataSqlHelper, item.getMenuItem());
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        if (isAllowed) {
            onOpenMenuItem(item);
            return;
        }

        // Without the right, the supervisor dialog asks for credentials that hold this tile's
        // right. onAllowed opens the same item the cashier tapped.
        SupervisorCredentialDialog supervisorCredentialDialog = new SupervisorCredentialDialog();
        // Cancelable, so backing out leaves the item unopened.
        supervisorCredentialDialog.setCancelable(true);
        supervisorCredentialDialog.setISupervisorCredential(getAccessControl(item.getMenuItem()), new SupervisorCredentialDialog.IResultFromSupervisorCredential() {
            @Override
            public void onAllowed(String supervisorId) {
                onOpenMenuItem(item);
            }
        });
        supervisorCredentialDialog.show(getSupportFragmentManager().beginTransaction(), "SupervisorCredentialDia");
    }

    private void onOpenMenuItem(MainItem item) {
        // One transaction is started up front. Each dialog case's show(ft, tag) commits it, and
        // the activity cases never use it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        switch (item.getMenuItem()) {
            case POST_CART:
                startActivity(new Intent(this, MainPosSystemActivity.class));
                break;
            case E_MENU:
                startActivity(new Intent(this, EMenuWebActivity.class));
                break;
            case BRANCH_MANAGER:
                startActivity(new Intent(this, BranchManagerWebActivity.class));
                break;
            case SYNC:
                // SYNC opens no screen; it uploads pending sales in place.
                onUploadPendingSales();
                break;
            case CLOSE_REPORT:
                startActivity(new Intent(this, CloseReportActivity.class));
                break;
            case VIEW_CLOSE_REPORT:
                startActivity(new Intent(this, ViewCloseActivity.class));
                break;
            case OPEN_ITEM:
                OpenItemPriceListDialog openItemPriceListDialog = new OpenItemPriceListDialog();
                openItemPriceListDialog.setCancelable(true);
                openItemPriceListDialog.show(ft, OpenItemPriceListDialog.TAG);
                break;
            case DOWNLOAD_ITEM:
            case FRESH_DOWNLOAD:
                // A download re-syncs the current data; a fresh download replaces it all, as
                // the first download after login does.
                DownloadAllDataDialog downloadAllDataDialog = new DownloadAllDataDialog();
                if (item.getMenuItem() == EMenuItem.DOWNLOAD_ITEM) {
                    downloadAllDataDialog.setIsReDownload(true, false);
                } else {
                    downloadAllDataDialog.setIsReDownload(false, true);
                }
                // Both a finished and a bypassed download rebuild the menu. The downloaded data
                // can change the rights and the PAID count that the tiles show.
                downloadAllDataDialog.setCompleteDownloadAllData(new DownloadAllDataDialog.ICompleteDownloadAllData() {
                    @Override
                    public void onCompleteDownloadAllData() {
                        refreshMenu();
                    }

                    @Override
                    public void onByPassDownloadAllData() {
                        refreshMenu();
                    }
                });
                downloadAllDataDialog.show(ft, DownloadAllDataDialog.TAG);
                break;
            case PRINTER:
                PrinterPickerDialog printerPickerDialog = new PrinterPickerDialog();
                printerPickerDialog.setCancelable(true);
                // A tap on a row opens that printer type's setup; NONE needs none.
                printerPickerDialog.setClickListener(pickerPrinter -> {
                    // The picker's show has already committed ft, so the Wi-Fi dialog uses the
                    // FragmentManager form of show. It opens on top of the picker, which stays
                    // open, while Bluetooth and NONE close the picker first.
                    if (pickerPrinter == EPickerPrinter.WIFI) {
                        // the saved Wi-Fi printers, over the picker
                        new WifiPrinterConfigDialog().show(getSupportFragmentManager(), WifiPrinterConfigDialog.TAG);
                    } else if (pickerPrinter == EPickerPrinter.BLUETOOTH) {
                        printerPickerDialog.dismissAllowingStateLoss();
                        startActivity(new Intent(this, BluetoothPrinterSetupActivity.class));
                    } else {
                        printerPickerDialog.dismissAllowingStateLoss();
                    }
                });
                printerPickerDialog.show(ft, PrinterPickerDialog.TAG);
                break;
            case SETTING:
                // The SETTING tile opens the restore-local-data dialog.
                new RestoreLocalDataDialog().show(ft, RestoreLocalDataDialog.TAG);
                break;
            case LANGUAGE:
                MultiLingualPickerDialog multiLingualPickerDialog = new MultiLingualPickerDialog();
                multiLingualPickerDialog.setCancelable(true);
                // The picked language code goes to LocaleHelper together with this activity and
                // its class.
                multiLingualPickerDialog.setCallback(langCode -> LocaleHelper.setLocale(MainActivity.this, MainActivity.class, MainActivity.this, langCode));
                multiLingualPickerDialog.show(ft, MultiLingualPickerDialog.TAG);
                break;
            case IMPORT_LOCAL_DATABASE:
                onImportLocalDatabase();
                break;
            case EXPORT_LOCAL_DATABASE:
                // The current cashier is read fresh for the export request.
                new POSTExportLocalDatabase().requestComplete(this, getCashierCurr(), null);
                break;
            case APP_UPDATE:
                // The request gets the app's version number and the prod flag. The callback
                // installs only when a downloaded file is handed back.
                new GETAppUpdate().requestComplete(this, fileApk -> {
                    // An update was downloaded: install it the way the login screen installs its APK.
                    if (fileApk != null) onComplete(fileApk.getPath());
                }, EzyPosApplication.getVersionNumOnly(), EzyPosApplication.isProd(), true);
                break;
            case IS_ENABLE_BRANCH_MANAGER_SERVICE:
                // The switch toggles in place, with no dialog and no full menu rebuild.
                onSwitchBranchManagerService(item);
                break;
            case LOG_OUT:
                Intent intent = new Intent(this, LoginActivity.class);
                // If LoginActivity is already in the back stack, everything above it is cleared
                // and the existing instance receives the intent. finish() removes this screen in
                // every case.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    // ========================================================
    // Actions
    // ========================================================

    private MdlCashierInfo getCashierCurr() {
        // Opens and closes its own helper on each call. The result may be null when no current
        // cashier is stored.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
        return cashierInfo;
    }

    private void onUploadPendingSales() {
        // Uses the count from the last refreshMenu. When it is zero, an alert is shown and no
        // request is sent.
        if (adapter.ttlPendingPostSale() == 0) {
            Utils.showAlert(this, getString(R.string.note), getString(R.string.message_no_sales_to_upload));
            return;
        }
        // The member id comes from shared preferences, as in isAllowed. Both outcomes, full or
        // partial, rebuild the menu so the pending count shows what is still unsent.
        new POSTSales().requestComplete("", EzyPosApplication.getSharedPreferences().getString(Constants.MEMBER_ID, ""),
                getCashierCurr(), this, new POSTSales.ICompletePOSTSales() {
                    @Override
                    public void onNotFullCompleteUploadSale() {
                        refreshMenu();
                    }

                    @Override
                    public void onCompletePOSTSales() {
                        refreshMenu();
                    }
                });
    }

    /**
     * Brings the terminal's backed-up sales and close reports back from the server (the import
     * side of the export item).
     */
    private void onImportLocalDatabase() {
        // The terminal and outlet of the current cashier identify which backup to fetch.
        MdlCashierInfo cashierInfo = getCashierCurr();
        new GETDownloadLocalDb().requestComplete(this, false, null, cashierInfo.getTerminal(), cashierInfo.getOutletId());
    }

    private boolean isBranchManagerServiceOn() {
        // The stored key records the service switched off; SplashActivity clears it at each start.
        return !EzyPosApplication.getSharedPreferences().getBoolean(Constants.IS_OFF_SERVICE_BRANCH_MANAGER, false);
    }

    private void onSwitchBranchManagerService(MainItem item) {
        // isOn is the new state, the opposite of the current one. For example, a stored key of
        // false means the service is on, so isOn is false, true is written, and the service
        // disconnects.
        boolean isOn = !isBranchManagerServiceOn();
        SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
        editor.putBoolean(Constants.IS_OFF_SERVICE_BRANCH_MANAGER, !isOn);
        // apply updates the in-memory preferences at once, so the next isBranchManagerServiceOn,
        // including the one in refreshMenu, already sees the new state.
        editor.apply();

        if (isOn) {
            EzyPosApplication.connectStaticService();
            Toast.makeText(this, R.string.message_branch_manager_service_on, Toast.LENGTH_SHORT).show();
        } else {
            EzyPosApplication.disConnectStaticService();
            Toast.makeText(this, R.string.message_branch_manager_service_off, Toast.LENGTH_SHORT).show();
        }
        // Only this tile's switch state is pushed to the adapter; the rest of the grid stays as
        // built.
        item.setEnable(isOn);
        adapter.updateMenuItem(item);
    }

    // ========================================================
    // Options menu
    // ========================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the toolbar menu of this screen.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The other-setting action has no screen in the code, so it stays hidden here as well.
        menu.findItem(R.id.action_other_setting).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The profile action opens the terminal profile dialog. Other ids go to the superclass.
        if (item.getItemId() == R.id.action_profile) {
            TerminalProfileDialog terminalProfile = new TerminalProfileDialog();
            terminalProfile.setCancelable(true);
            terminalProfile.show(getSupportFragmentManager().beginTransaction(), "TerminalProfileDialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ========================================================
    // Callbacks
    // ========================================================

    @Override
    public void onDoneFloatMaintenanceDialog(MdlCashierInfo cashierInfo, MdlFloatMaintenance mdlFloatMaintenance) {
        // The float entry is posted with the cashier it came from. The completion lambda is empty,
        // so the screen does not change afterwards.
        new POSTFloatMaintenance().requestComplete(this, () -> {
        }, cashierInfo, mdlFloatMaintenance);
    }

    @Override
    public void onSkipFloatMaintenanceDialog() {
    }

    @Override
    public void onComplete(String path) {
        // Same install step as the login screen: open the downloaded APK through the provider.
        if (!path.equals("")) {
            // The authority must match the FileProvider declared for the app. The content URI lets
            // the installer read a file kept in app storage.
            Uri contentUri = FileProvider.getUriForFile(this, "com.dortaren.ezypos_prod.provider", new File(path));
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(contentUri);
            // setFlags replaces any flags on the intent with only the read grant. That grant lets
            // the installer open the URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }
}
