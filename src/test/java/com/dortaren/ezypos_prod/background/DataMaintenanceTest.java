/*
 * Checks two maintenance paths of an activated terminal against the recording backend. A crash on
 * a background thread must be written to a crash file under the public Documents directory, must
 * open the bug-log screen, and must send its report. An export must upload the local database
 * together with its version and outlet. Each test starts from a reset backend and a freshly
 * activated terminal. The crash test installs a security manager only while the crashing thread
 * runs, and removes it in a finally block so it does not outlive the test.
 */
package com.dortaren.ezypos_prod.background;

import static com.dortaren.ezypos_prod.background.Background.context;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitForAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;

import com.dortaren.ezypos_prod.BugLog;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.request.downloader_compulsory_data.POSTExportLocalDatabase;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.testsupport.TestTerminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import standin.backend.BackendServer;

/** Bug report and export of the terminal's local data. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Background.DeviceDataDir.class)
public class DataMaintenanceTest {
    /**
     * Cashier info returned by activation, which the export request is handed directly.
     */
    private MdlCashierInfo terminal;

    @Before
    public void setUp() {
        // Reset comes before activation so requests recorded by earlier tests cannot satisfy the
        // received(...) lookups, which read the first entry.
        BackendServer.reset();
        terminal = TestTerminal.activate(context());
    }

    @Test
    public void uncaughtExceptionIsLoggedAndItsBugReportSent() throws Exception {
        // The crash file is written under the public Documents directory, which needs the
        // write-storage permission granted here.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EzyPosApplication.isLogRun = false;
        EzyPosApplication.connectStaticService();
        // the app's handler ends the process once the bug-log screen is started; here that exit is refused
        System.setSecurityManager(new SecurityManager() {
            // Left empty so every other permission check passes while this manager is installed;
            // only exiting is refused.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing turns the handler's process exit into an exception on the crashing
                // thread, so the JVM running the tests keeps going.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The exception is thrown on its own thread so it reaches the default
            // uncaught-exception handler instead of failing this test method.
            Thread appThread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            appThread.start();
            // Joining ensures the handler has finished writing the crash file and starting the
            // screen before the assertions read them.
            appThread.join();
        } finally {
            // Done in finally so the manager is removed even when the thread run throws.
            System.setSecurityManager(null);
        }

        // Exactly one file is expected, so the crash directory must start empty; listFiles returns
        // null if the directory was never created, and the length check then throws.
        File[] crashFiles = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "ezypos/crash").listFiles();
        assertEquals(1, crashFiles.length);
        assertTrue(new String(Files.readAllBytes(crashFiles[0].toPath())).contains("java.lang.IllegalStateException: boom"));
        // The screen is built from the very intent the handler started, so it opens exactly as
        // launched.
        Intent crash = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals("com.dortaren.ezypos.BugLog", crash.getAction());
        BugLog screen = Robolectric.buildActivity(BugLog.class, crash).setup().get();

        screen.findViewById(R.id.btn_send_bug_report).performClick();

        // Only once the screen is finishing is the first recorded BugReport read; its body must
        // carry both the exception line and terminal T01.
        waitFor("the app to close", screen::isFinishing);
        String body = BackendServer.received("/api/BugReport").get(0).body;
        assertTrue(body, body.contains("Exception | java.lang.IllegalStateException: boom") && body.contains("\"terminal\":\"T01\""));
    }

    @Test
    public void exportUploadsTheLocalDatabase() throws Exception {
        DownloadedDataSqlHelper db = new DownloadedDataSqlHelper(context());
        CartReceipt_Constant.createNewReceipt(db, terminal);
        // The receipt is written and the helper closed before the export, so the database file
        // holds a row to upload.
        db.closeDatabase(db, "DataMaintenanceTest");
        // no storage permission is granted: the export reads only the app's own files
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        // The request is completed directly, with null as its third argument; the upload happens
        // asynchronously, hence the wait below.
        new POSTExportLocalDatabase().requestComplete(screen, terminal, null);

        waitFor("the upload", () -> !BackendServer.received("/api/NativeDatabase").isEmpty());
        String body = BackendServer.received("/api/NativeDatabase").get(0).body;
        // The body must hold a local_db value starting with "<", database_version 76 and outlet
        // OUT01.
        assertTrue(body, body.contains("\"local_db\":\"<") && body.contains("\"database_version\":\"76\"") && body.contains("\"outlet_id\":\"OUT01\""));
        // The thank-you alert confirms the success branch ran after the upload.
        waitForAlert(screen.getString(R.string.message_thank_you_successfully_export_backup_sales_data));
    }
}
