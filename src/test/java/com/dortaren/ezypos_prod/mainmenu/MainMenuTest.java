/*
 * Tests the main menu as it looks after login. Its tiles sit in a RecyclerView, and their colours,
 * icons and click results depend on the current cashier's access-control rows. Every test
 * activates the terminal, adds the cashiers, grants C001 the full list of rights and grants C002
 * only Cashier and Waiter. login() then writes the chosen cashier to the terminal row and to the
 * MEMBER_ID preference before it builds the activity. Tiles are found by their title text, so
 * lookups follow the current language. Tests use BackendServer for sync, restore, app update and
 * supervisor checks, and the branch-manager test closes the socket the service opened before it
 * ends.
 */
package com.dortaren.ezypos_prod.mainmenu;

import static com.dortaren.ezypos_prod.testsupport.Waits.socketReaders;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitForAlert;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitForSocketReadersToEnd;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.MainActivity;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.adapter.MainActivityAdapter;
import com.dortaren.ezypos_prod.dialog.MultiLingualPickerDialog;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.EPickerPrinter;
import com.dortaren.ezypos_prod.login.LoginActivity;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.pos_system.MainPosSystemActivity;
import com.dortaren.ezypos_prod.printer_module.PrinterPickerDialog;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.BluetoothPrinterSetupActivity;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.dialog.WifiPrinterConfigDialog;
import com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.BranchManager2Service;
import com.dortaren.ezypos_prod.setting_module.dialog.RestoreLocalDataDialog;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartCustomer_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.AccessControl_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.testsupport.TestTerminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import standin.backend.BackendServer;

/**
 * The main menu as login opens it, for cashiers alice (all rights) and bob (Cashier and Waiter).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h2048dp")
public class MainMenuTest {

    /**
     * The application context, set in setUp before any helper uses it.
     */
    private Context context;
    /**
     * The controller of the last menu built by login(). It is kept so a test can drive the
     * lifecycle, as the restore test does with pause and resume.
     */
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() {
        context = ApplicationProvider.getApplicationContext();
        TestTerminal.activate(context);
        TestTerminal.addCashiers(context);
        // Every listed right becomes an allowed row for C001. C002 gets only Cashier and Waiter,
        // so tiles that need other rights show as locked for it.
        grant("C001", "Cashier", "PriceChange", "ApplyDiscount", "VoidReceipt", "VoidProduct", "SyncData",
                "Waiter", "Manager", "EndDayClosing", "ViewCloseReport", "Setting", "Refund", "ExchangeItem");
        grant("C002", "Cashier", "Waiter");
    }

    @Test
    public void menuShowsEachItemInItsOwnColourOnlyForTheCashiersRights() {
        // C002 lacks most rights, so a single screen shows both unlocked and locked colours.
        MainActivity activity = login("C002", "bob");

        // Unlocked tiles take their own colour; locked tiles all share main_item_locked.
        assertEquals(colour(R.color.main_item_post_cart), tileColour(activity, R.string.main_menu_post_cart));
        // SyncData is always allowed, even without a row for it
        assertEquals(colour(R.color.main_item_sync), tileColour(activity, R.string.main_menu_sync));
        assertEquals(colour(R.color.main_item_language), tileColour(activity, R.string.main_menu_language));
        assertEquals(colour(R.color.main_item_locked), tileColour(activity, R.string.main_menu_download_item));
        assertEquals(colour(R.color.main_item_locked), tileColour(activity, R.string.main_menu_printer));
        assertEquals(colour(R.color.main_item_locked), tileColour(activity, R.string.main_menu_open_item));
        assertEquals(colour(R.color.main_item_log_out), tileColour(activity, R.string.main_menu_log_out));

        // Logging in again builds a new activity for C001, where the printer tile that was locked
        // for C002 shows its own colour.
        MainActivity alice = login("C001", "alice");
        assertEquals(colour(R.color.main_item_printer), tileColour(alice, R.string.main_menu_printer));
    }

    @Test
    public void tappingSalesOpensTheSellingScreen() {
        MainActivity activity = login("C002", "bob");

        // The click starts the selling screen directly, with no supervisor prompt.
        tile(activity, R.string.main_menu_post_cart).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainPosSystemActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void syncUploadsThePendingSaleAndTheCountDrops() {
        // start() returns the server object that the reset and received calls below use.
        BackendServer server = BackendServer.start();
        server.reset();
        // The paid sale is added before login, so the menu counts it when it is built.
        String receiptId = addPaidSale();
        MainActivity activity = login("C002", "bob");
        // The sync tile shows the count both in the adapter and as the tile's text.
        assertEquals(1, adapter(activity).ttlPendingPostSale());
        assertEquals("1 Pending sale waiting to be upload",
                ((TextView) tile(activity, R.string.main_menu_sync).findViewById(R.id.tv_pending_post_sale)).getText().toString());

        tile(activity, R.string.main_menu_sync).performClick();

        // The upload runs in the background, so the test waits for the adapter's count to reach 0.
        waitFor(() -> adapter(activity).ttlPendingPostSale() == 0);
        // Exactly one bundle upload was sent, and it carries the receipt id.
        assertEquals(1, server.received("/api/SalesBundle").size());
        assertTrue(server.received("/api/SalesBundle").get(0).body.contains(receiptId));
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        // After the upload the receipt's status moves from PAID to POST.
        assertEquals(CartReceipt_Constant.STATUS_RECEIPT.POST.getValue(),
                CartReceipt_Constant.getJustReceiptOnId(dataSqlHelper, receiptId).getStatus());
        dataSqlHelper.closeDatabase(dataSqlHelper, "MainMenuTest");
    }

    @Test
    public void settingRestoresTheSalesTheAppUploaded() {
        BackendServer server = BackendServer.start();
        server.reset();
        // Syncing first puts the sale into the server's store, which the restore later sends back.
        addPaidSale();
        MainActivity activity = login("C001", "alice");
        tile(activity, R.string.main_menu_sync).performClick();
        waitFor(() -> BackendServer.store().sales().size() == 1);

        tile(activity, R.string.main_menu_setting).performClick();
        // Runs the pending fragment transaction so the restore dialog exists when it is looked up.
        activity.getSupportFragmentManager().executePendingTransactions();
        // The list view is kept before the dialog closes, so its adapter can still be read
        // afterwards.
        RecyclerView rows = activity.getSupportFragmentManager().findFragmentByTag(RestoreLocalDataDialog.TAG).getView().findViewById(R.id.list_view);
        // leaving the screen and coming back while the dialog is open does not start the restore again
        screen.pause().resume();
        // restores run one after another; this runs after the last one started
        CountDownLatch restoresDone = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks in the order they were given. This countdown therefore runs
        // only after every restore task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(restoresDone::countDown);

        // Both conditions are needed: the dialog must be gone and the queued restores must have
        // finished.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(RestoreLocalDataDialog.TAG) == null && restoresDone.getCount() == 0);
        // One restore request went out for the terminal's outlet.
        assertEquals(1, server.received("/api/RestoreLocalInfo/OUT01").size());
        assertEquals(context.getString(R.string.lbl_success), ShadowToast.getTextOfLatestToast());
        // The first row is created and bound by hand to read its labels: one receipt restored out
        // of one.
        RecyclerView.ViewHolder receipts = rows.getAdapter().createViewHolder(rows, 0);
        rows.getAdapter().bindViewHolder(receipts, 0);
        assertEquals("Receipts", ((TextView) receipts.itemView.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("1", ((TextView) receipts.itemView.findViewById(R.id.tv_progress)).getText().toString());
        assertEquals("1", ((TextView) receipts.itemView.findViewById(R.id.tv_total)).getText().toString());
    }

    @Test
    public void appUpdateInstallsThePublishedVersionOnlyWhenItIsHigher() throws Exception {
        // After the reset the first check reports the app as up to date and opens nothing.
        BackendServer.reset();
        MainActivity activity = login("C002", "bob");
        tile(activity, R.string.main_menu_app_update).performClick();
        waitForAlert(context.getString(R.string.message_your_system_is_up_to_date));
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // With a version published, the second click leads to an install intent.
        BackendServer.store().publishVersion("7.9.0");
        tile(activity, R.string.main_menu_app_update).performClick();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The install intent points at the saved APK through the app's FileProvider authority. The
        // saved file must match, byte for byte, the file served from stubs/backend.
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        File saved = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "com.dortaren.ezypos.apk");
        assertEquals(FileProvider.getUriForFile(context, "com.dortaren.ezypos_prod.provider", saved), install.getData());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/com.dortaren.ezypos.apk")), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void logOutReturnsToLogin() {
        MainActivity activity = login("C002", "bob");

        tile(activity, R.string.main_menu_log_out).performClick();

        // Log out finishes the menu and starts login.
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aMissingRightAsksForASupervisorBeforeTheItemOpens() {
        BackendServer server = BackendServer.start();
        server.reset();
        // C002 lacks the right the printer tile asks for, so a supervisor prompt appears instead.
        MainActivity activity = login("C002", "bob");

        tile(activity, R.string.main_menu_printer).performClick();
        // Idles the main looper so the supervisor dialog fragment is attached and has a view.
        shadowOf(Looper.getMainLooper()).idle();
        View supervisor = activity.getSupportFragmentManager().findFragmentByTag("SupervisorCredentialDia").getView();
        assertNotNull(supervisor);
        // The printer picker must not open before the supervisor is checked.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PrinterPickerDialog"));

        ((EditText) supervisor.findViewById(R.id.et_username)).setText("sup");
        ((EditText) supervisor.findViewById(R.id.et_password)).setText("9999");
        supervisor.findViewById(R.id.btn_submit).performClick();

        // The picker opens only after the server accepts the supervisor's credentials.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("PrinterPickerDialog") != null);
        // The request names the right being asked for, Setting.
        assertTrue(server.received("/api/PosSysCashierAccessControl").get(0).body.contains("\"action\":\"Setting\""));
    }

    @Test
    public void aWrongSupervisorPasswordOpensNothing() {
        BackendServer server = BackendServer.start();
        server.reset();
        MainActivity activity = login("C002", "bob");

        tile(activity, R.string.main_menu_printer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View supervisor = activity.getSupportFragmentManager().findFragmentByTag("SupervisorCredentialDia").getView();
        ((EditText) supervisor.findViewById(R.id.et_username)).setText("sup");
        ((EditText) supervisor.findViewById(R.id.et_password)).setText("0000");
        supervisor.findViewById(R.id.btn_submit).performClick();

        // Waits for exactly one check request and an emptied password field, which is how the
        // dialog answers a refused supervisor.
        waitFor(() -> server.received("/api/PosSysCashierAccessControl").size() == 1
                && ((EditText) supervisor.findViewById(R.id.et_password)).getText().length() == 0);
        // A refused supervisor leaves the printer picker closed.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PrinterPickerDialog"));
    }

    @Test
    public void aPrinterTypePickedInThePrinterItemOpensItsSetup() {
        // C001 holds the right, so the picker opens with no supervisor prompt.
        MainActivity activity = login("C001", "alice");
        tile(activity, R.string.main_menu_printer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PrinterPickerDialog picker = (PrinterPickerDialog) activity.getSupportFragmentManager().findFragmentByTag(PrinterPickerDialog.TAG);

        // WIFI opens its config dialog inside the menu.
        picker.onClickPrinterToConfig(EPickerPrinter.WIFI);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(WifiPrinterConfigDialog.TAG));

        // BLUETOOTH starts a separate setup activity instead.
        picker.onClickPrinterToConfig(EPickerPrinter.BLUETOOTH);
        assertEquals(BluetoothPrinterSetupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theServiceSwitchTurnsTheBranchManagerServiceOffAndOn() {
        BackendServer.reset();
        // Records the socket reader threads that already exist, so the final wait only watches
        // threads this test added.
        Set<Thread> readersBefore = socketReaders();
        // The service is built by hand and its binder registered, so the menu's bind call gets
        // this instance.
        BranchManager2Service service = Robolectric.buildService(BranchManager2Service.class).create().get();
        shadowOf((Application) context).setComponentNameAndServiceForBindService(
                new ComponentName(context, BranchManager2Service.class), service.onBind(new Intent()));
        MainActivity activity = login("C001", "alice");
        // Opening the menu starts the service, and the tile shows the on icon.
        assertEquals(BranchManager2Service.class.getName(),
                shadowOf((Application) context).getNextStartedService().getComponent().getClassName());
        assertEquals(R.drawable.ic_main_service_on, tileIcon(activity, R.string.main_menu_branch_manager_service));

        // The first click turns the service off and stores the flag as true.
        tile(activity, R.string.main_menu_branch_manager_service).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EzyPosApplication.getSharedPreferences().getBoolean(Constants.IS_OFF_SERVICE_BRANCH_MANAGER, false));
        assertEquals(R.drawable.ic_main_service_off, tileIcon(activity, R.string.main_menu_branch_manager_service));

        // The second click clears the flag and starts the service again.
        tile(activity, R.string.main_menu_branch_manager_service).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(EzyPosApplication.getSharedPreferences().getBoolean(Constants.IS_OFF_SERVICE_BRANCH_MANAGER, false));
        assertEquals(BranchManager2Service.class.getName(),
                shadowOf((Application) context).getNextStartedService().getComponent().getClassName());

        // the socket the service opened is closed, and its replies taken, before the next test
        waitFor("the socket's connect frame", () -> !BackendServer.received("/Notification").isEmpty());
        // Disconnects the service held by the application.
        EzyPosApplication.disConnectStaticService();
        // Waits until the reader threads started during the test have ended, using the set taken
        // at the start.
        waitForSocketReadersToEnd(readersBefore);
    }

    @Test
    public void pickingChineseRestartsTheMenuInChineseAndEnglishBringsItBack() {
        // pickLanguage returns the restarted menu, since the old one finishes.
        MainActivity chinese = pickLanguage(login("C002", "bob"), R.id.chk_lang_zh);
        // Tiles are looked up by their shown text, so the Chinese titles show the restart applied
        // the language.
        assertNotNull(tile(chinese, "销售"));
        assertNotNull(tile(chinese, "退出登录"));

        MainActivity english = pickLanguage(chinese, R.id.chk_lang_en);
        assertNotNull(tile(english, "Sales"));
        // After switching back, the Chinese title is no longer found.
        assertNull(tile(english, "销售"));
    }

    // ========================================================
    // Helpers
    // ========================================================

    /** What login leaves behind: the cashier on the terminal row and pref MEMBER_ID, then the menu. */
    private MainActivity login(String cashierId, String name) {
        // Writes the cashier's id and name to the terminal row, as login does. The MEMBER_ID
        // preference is then set before the activity that reads both is built.
        MdlCashierInfo cashier = new MdlCashierInfo();
        cashier.setId(cashierId);
        cashier.setNameCashier(name);
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        Cashier_Constant.updateCashierDetail(dataSqlHelper, cashier);
        dataSqlHelper.closeDatabase(dataSqlHelper, "MainMenuTest");
        EzyPosApplication.getSharedPreferences().edit().putString(Constants.MEMBER_ID, cashierId).commit();
        // Replaces screen on every call, so it always refers to the latest menu.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Idles the looper so the tile list is laid out and can be found before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    private void grant(String cashierId, String... actions) {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        // The writable database is taken under a tag and closed below with the same tag.
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_("MainMenuTest");
        // Each listed right becomes its own allowed row; a right that is not listed has no row.
        for (String action : actions) {
            db.execSQL("INSERT INTO " + AccessControl_Constant.TABLE + "(" + AccessControl_Constant.CASHIER_ID + ","
                    + AccessControl_Constant.ACCESS_FUNCTION + "," + AccessControl_Constant.IS_ALLOWED + ") VALUES (?,?,1);",
                    new Object[]{cashierId, action});
        }
        dataSqlHelper.closeDatabase(dataSqlHelper, "MainMenuTest");
    }

    private String addPaidSale() {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        // Creates a receipt for the current cashier. A customer row, a cash payment of 10.00 and
        // PAID status make it a sale waiting to be uploaded.
        MdlCartReceipt receipt = CartReceipt_Constant.createNewReceipt(dataSqlHelper, Cashier_Constant.getCashierCurr(dataSqlHelper));
        CartCustomer_Constant.createCustomerForNewReceipt(dataSqlHelper, receipt.getReceiptID(), "", "");
        CartReceipt_Constant.updateReceiptPayment(dataSqlHelper, receipt.getReceiptID(), "CASH", "10.00");
        CartReceipt_Constant.updateReceiptStatus(dataSqlHelper, receipt.getReceiptID(), CartReceipt_Constant.STATUS_RECEIPT.PAID.getValue());
        dataSqlHelper.closeDatabase(dataSqlHelper, "MainMenuTest");
        return receipt.getReceiptID();
    }

    private static MainActivityAdapter adapter(MainActivity activity) {
        // The adapter exposes the pending-sale count that the sync tests read.
        return (MainActivityAdapter) ((RecyclerView) activity.findViewById(R.id.list_view)).getAdapter();
    }

    /** Language item -> the box picked; the menu that restarts in that language. */
    private MainActivity pickLanguage(MainActivity activity, int box) {
        // Opens the language picker from its tile and clicks the given checkbox, then follows the
        // restart intent.
        tile(activity, R.string.main_menu_language).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().findFragmentByTag(MultiLingualPickerDialog.TAG).requireView().findViewById(box).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The old menu must finish; the new one is built from the restart intent and laid out
        // before it is returned.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return restarted;
    }

    private View tile(MainActivity activity, int title) {
        return tile(activity, activity.getString(title));
    }

    private View tile(MainActivity activity, String text) {
        RecyclerView listView = activity.findViewById(R.id.list_view);
        // Only laid-out children are searched, so a tile that is not shown gives null.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (text.equals(((TextView) child.findViewById(R.id.item_tv_title)).getText().toString())) return child;
        }
        // Returning null also lets a test assert that a title is absent.
        return null;
    }

    private int tileColour(MainActivity activity, int title) {
        // Each tile's root is a CardView, and the default colour of its background list is what
        // gets compared.
        return ((CardView) tile(activity, title)).getCardBackgroundColor().getDefaultColor();
    }

    private int tileIcon(MainActivity activity, int title) {
        ImageView icon = tile(activity, title).findViewById(R.id.item_iv);
        // Compares the resource id the drawable was created from, as Robolectric's shadow records
        // it.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private int colour(int id) {
        // Resolves a colour resource to the int value that the card background returns.
        return context.getColor(id);
    }
}
