/*
 * Exercises the login activity's background work against BackendServer. The tests cover the
 * cashier check on opening, the compulsory data download, refused and accepted credentials, the
 * post-login download that fills product tables and fetches images, and the terminal-changed
 * alert. Each test starts and resets the backend, clears the work recorded by the
 * RecordingJobScheduler shadow, and activates the terminal before opening login through
 * LoginScreen. Scheduled sync work is not run on its own: a test takes the recorded work and runs
 * it. Started services are built and started by hand from the intents the shadow application
 * recorded. Helpers let the start-up work settle first, so that later alerts a test waits for are
 * not covered by it.
 */
package com.dortaren.ezypos_prod.login;

import static com.dortaren.ezypos_prod.login.LoginScreen.context;
import static com.dortaren.ezypos_prod.login.LoginScreen.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.MainActivity;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.dialog.DownloadAllDataDialog;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.request.downloader_compulsory_data.SyncJobIntentService;
import com.dortaren.ezypos_prod.request.service_background_process.ProductImageDownloadService;
import com.dortaren.ezypos_prod.request.service_background_process.sync_cashier.GETCashierService;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.ProductDownloadImageDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.testsupport.TestTerminal;
import com.dortaren.ezypos_prod.testsupport.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.backend.BackendServer;

/** Jobs of the login screen behind the licence: the terminal row is written as activation would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginScreen.RecordingJobScheduler.class)
public class LoginJobsTest {

    @Before
    public void setUp() {
        // Started before reset, so the reset applies to the running server and each test sees only
        // its own requests.
        BackendServer.start();
        BackendServer.reset();
        // The recorded work is held on the shadow class, so it is cleared here; otherwise a test
        // could take an earlier test's sync job.
        LoginScreen.RecordingJobScheduler.work.clear();
        // Writes the terminal row that the login screen reads when it opens.
        TestTerminal.activate(context());
    }

    /** Closes the login screen, so that its download dialog's receiver doesn't answer a later test's download. */
    @After
    public void tearDown() {
        // Walks the activity LoginScreen last built through its lifecycle in order, from resumed
        // to destroyed.
        LoginScreen.controller.pause().stop().destroy();
    }

    @Test
    public void openingLoginChecksTheTerminalOnTheServer() {
        TestTerminal.addCashiers(context());
        // The flag is set to true first, so its turning false shows that the cashier check both
        // ran and finished.
        EzyPosApplication.getSharedPreferences().edit().putBoolean("app_config_change_", true).commit();

        LoginActivity login = LoginScreen.open();

        // The read uses a default of true, so a missing key still counts as not done.
        Waits.waitFor("cashier check", () -> !EzyPosApplication.getSharedPreferences().getBoolean("app_config_change_", true));
        assertFalse(BackendServer.received("/api/PosSysCashier").isEmpty());
        // The terminal label shows the activated terminal's code.
        assertEquals("T01", ((android.widget.TextView) login.findViewById(R.id.tv_terminal)).getText().toString());
    }

    @Test
    public void openingLoginDownloadsTheCompulsoryData() {
        // No cashiers are added here, so opening the screen alone must download them.
        LoginScreen.open();

        Waits.waitForAlert(context().getString(R.string.message_download_completed));
        // At least two cashier rows and some access-control rows must be stored by the download.
        assertTrue(rows("cashier_list_outlet_ezypos") >= 2);
        assertTrue(rows("cashier_access_control_super_seven") > 0);
        // Access control is fetched for the activated terminal's outlet.
        assertFalse(BackendServer.received("/api/AccessControl/OUT01").isEmpty());
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() {
        TestTerminal.addCashiers(context());
        LoginActivity login = settledLogin();

        // Clicking with both fields empty is refused before any cashier lookup.
        login.findViewById(R.id.btn_login).performClick();
        Waits.waitForAlert(context().getString(R.string.message_please_complete_login_credentials));

        // A known user with a wrong password gets the cashier-does-not-exist message.
        typeAndLogin(login, "alice", "9999");
        Waits.waitForAlert(context().getString(R.string.message_cashier_does_not_exist));
        // A refused login leaves no cashier id on the terminal row. currentCashierId turns a null
        // id into an empty string.
        assertEquals("", currentCashierId());
    }

    @Test
    public void rightPasswordLogsInAndStartsTheDownload() {
        TestTerminal.addCashiers(context());
        LoginActivity login = settledLogin();

        typeAndLogin(login, "alice", "1234");

        // The download dialog is the sign that the cashier was accepted.
        Waits.waitFor("download dialog", () -> LoginScreen.dialog(login, "DownloadAllDataDialog") != null);
        // The id is written both to the terminal row and to the MEMBER_ID preference, and the two
        // must match.
        assertFalse(currentCashierId().isEmpty());
        assertEquals(currentCashierId(), EzyPosApplication.getSharedPreferences().getString("MEMBER_ID", ""));
        assertEquals(context().getString(R.string.message_downloading_related_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAfterLoginFillsTheTablesFetchesImagesAndOpensTheMainMenu() throws Exception {
        TestTerminal.addCashiers(context());
        LoginActivity login = settledLogin();
        typeAndLogin(login, "alice", "1234");
        Waits.waitFor("download dialog", () -> LoginScreen.dialog(login, "DownloadAllDataDialog") != null);

        // The sync job recorded by the shadow scheduler is taken and run here. Without this step
        // none of the tables below would be filled.
        LoginScreen.runJob(SyncJobIntentService.class, LoginScreen.RecordingJobScheduler.take(SyncJobIntentService.class));

        // Every product-related table the sync fills must have rows. The table name is the
        // assertion message, so a failure names the empty table.
        for (String table : new String[]{"product_super_seven", "price_super_seven", "modifier_ezypos", "sub_modifier_ezypos",
                "product_modifier_ezypos", "promotion_super_seven", "payment_type_super_seven", "cashier_access_control_super_seven",
                "terminal_access_control_super_seven"}) {
            assertTrue(table, rows(table) > 0);
        }
        // Image rows are kept in their own database, reached through a separate helper.
        assertTrue(rows(new ProductDownloadImageDataSqlHelper(context()), "product_image_downloader_ezypos") > 0);
        // 6 products at 2 a page: the later image pages are asked for at their own path
        assertFalse(BackendServer.received("/api/ProductImageNew/2").isEmpty());

        // The image download is started as a plain service, taken from the application's queue of
        // started services.
        Intent images = shadowOf(login.getApplication()).getNextStartedService();
        assertEquals(ProductImageDownloadService.class.getName(), images.getComponent().getClassName());
        // Robolectric only records a started service, so it is built and sent a start command by
        // hand.
        Robolectric.buildService(ProductImageDownloadService.class, images).create().startCommand(0, 1);
        File dir = new File(context().getFilesDir(), "product_image");
        // The service writes files under files/product_image; one file there is enough.
        Waits.waitFor("product images", () -> dir.list() != null && dir.list().length > 0);

        // The main menu opens once the download completes, and the username and member id are
        // saved for it.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alice", EzyPosApplication.getSharedPreferences().getString("USERNAME", ""));
        assertEquals(currentCashierId(), EzyPosApplication.getSharedPreferences().getString("MEMBER_ID", ""));
    }

    @Test
    public void skippingTheUpdateWithDataPresentOpensTheMainMenu() {
        TestTerminal.addCashiers(context());
        LoginActivity login = settledLogin();
        // One product with a price makes the app find existing data, so it asks whether to update
        // instead of downloading at once.
        DownloadedDataSqlHelper helper = new DownloadedDataSqlHelper(context());
        helper.getWritableDatabase().execSQL("INSERT INTO product_super_seven (item_code, barcode, long_desc, short_desc, is_weight_item__, weight_type__)"
                + " VALUES (?, ?, ?, ?, ?, ?)", new Object[]{"P001", "955000000001", "Nasi Lemak", "Nasi Lemak", "NO", ""});
        helper.getWritableDatabase().execSQL("INSERT INTO price_super_seven (item_code, price, price_level) VALUES (?, ?, ?)", new Object[]{"P001", "5.00", 1});
        helper.close();

        typeAndLogin(login, "alice", "1234");
        Waits.waitForAlert(context().getString(R.string.update_existing_product));
        // The positive button of that alert leads straight to the main menu, with no sync job run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the next activity has been started before it is read.
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alice", EzyPosApplication.getSharedPreferences().getString("USERNAME", ""));
        // Building the menu from that intent shows it can start with only the seeded data.
        assertNotNull(Robolectric.buildActivity(MainActivity.class, next).setup().get());
    }

    @Test
    public void terminalMovedAway_theLoginsSyncRequestsRaiseTheTerminalChangedAlert() {
        TestTerminal.addCashiers(context());
        // alice logged in on this terminal before; since then the terminal was moved to another device
        MdlCashierInfo terminal = TestTerminal.activate(context());
        // Setting the cashier id on the terminal row records a cashier who already logged in here.
        terminal.setId("C001");
        DownloadedDataSqlHelper helper = new DownloadedDataSqlHelper(context());
        Cashier_Constant.updateCashierDetail(helper, terminal);
        helper.close();
        // Stored before login opens, so the first cashier check already sees this device id.
        EzyPosApplication.getSharedPreferences_Merchant_Branch().edit().putString("current_device_id", "DEVICE-9999").commit();
        LoginActivity login = LoginScreen.open();

        // the first app command after the start is swallowed; the one after the download raises the alert
        runRequestedCashierCheck();
        // After the first check was swallowed, the flag is still true, so no alert has been raised
        // yet.
        assertTrue(EzyPosApplication.getSharedPreferences().getBoolean("app_config_change_", false));
        // Calling the download-complete callback directly brings the second command without
        // running a download.
        login.onCompleteDownloadAllData();
        runRequestedCashierCheck();

        // The latest alert must be the terminal-change message, not just any alert.
        assertEquals(context().getString(R.string.message_terminal_change), Waits.latestAlertMessage());
    }

    /** Runs the cashier check that a GETCashierSyncCommand broadcast started. */
    private static void runRequestedCashierCheck() {
        // A one-slot array lets the lambda keep the intent it found.
        Intent[] check = new Intent[1];
        Waits.waitFor("the cashier check to start", () -> {
            // Drains every started service and keeps only the cashier check's intent. Others, such
            // as image downloads, are dropped, so a later call sees only newly started services.
            for (Intent started; (started = shadowOf((Application) context()).getNextStartedService()) != null; ) {
                if (GETCashierService.class.getName().equals(started.getComponent().getClassName())) check[0] = started;
            }
            return check[0] != null;
        });
        // Robolectric only records the start, so the service is built and sent a start command
        // here.
        GETCashierService service = Robolectric.buildService(GETCashierService.class, check[0]).create().startCommand(0, 1).get();
        // The service stops itself when its check is done, and that is what the wait watches.
        Waits.waitFor("the cashier check", () -> shadowOf(service).isStoppedBySelf());
    }

    /** Opens login and lets its start-up work (cashier check, compulsory data) finish. */
    private static LoginActivity settledLogin() {
        // The wait needs three things: access-control rows, the cashier request, and no loading
        // dialog. Together they show the compulsory download and the cashier check have both
        // finished.
        LoginActivity login = LoginScreen.open();
        Waits.waitFor("start-up work", () -> rows("cashier_access_control_super_seven") > 0
                && !BackendServer.received("/api/PosSysCashier").isEmpty() && LoginScreen.noLoadingDialog());
        // its alert comes last; one shown later would hide the alert a test waits for
        Waits.waitForAlert(context().getString(R.string.message_download_completed));
        // Returned only after the download-completed alert, so any alert a test waits for later is
        // a new one.
        return login;
    }

    /**
     * Sets both fields as a user would type them, then clicks the login button.
     */
    private static void typeAndLogin(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /**
     * Reads the current cashier id from the terminal row and closes its helper. A null id becomes
     * an empty string, so it can be compared with preference values.
     */
    private static String currentCashierId() {
        DownloadedDataSqlHelper helper = new DownloadedDataSqlHelper(context());
        String id = Cashier_Constant.getCashierCurr(helper).getId();
        helper.close();
        return id == null ? "" : id;
    }
}
