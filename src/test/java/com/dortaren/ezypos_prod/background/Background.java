/*
 * Shared set-up for the background-job tests. It writes a saved Wi-Fi printer and an order-slip
 * permission into the app's SQLite data, and it captures JobIntentService work and runs it by
 * hand. Jobs shadows the platform JobScheduler implementation and records every enqueued intent in
 * a static list. runJob takes the matching intent out, runs it on its own thread, and then drains
 * the main looper. DeviceDataDir redirects the device data directory so that jobs opening the
 * database by path reach this test's files. The recorded list and JobIntentService's enqueuer
 * cache are both static, so resetJobs has to run before and after each test.
 */
package com.dortaren.ezypos_prod.background;

import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import androidx.core.app.JobIntentService;
import androidx.test.core.app.ApplicationProvider;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterWifi;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterWifi_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.TerminalAccessControl_Constant;
import com.dortaren.ezypos_prod.testsupport.FakeWifiPrinter;
import com.dortaren.ezypos_prod.testsupport.JobWork;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the background jobs' tests share: the saved Wi-Fi printer and the job queue (waits are in testsupport/Waits). */
final class Background {
    /**
     * Static helpers only; no instances are made.
     */
    private Background() {
    }

    static Context context() {
        // Robolectric gives each test a fresh application, so this context and its data folder
        // change from test to test.
        return ApplicationProvider.getApplicationContext();
    }

    /** The Wi-Fi printer picked in the printer settings, pointed at FakeWifiPrinter. */
    static void pickWifiPrinter() {
        DownloadedDataSqlHelper db = new DownloadedDataSqlHelper(context());
        // The 0 passed in is not what gets stored. The preference below takes getId() from the
        // model that insertPrinterWifi returns.
        MdlPrinterWifi printerWifi = PrinterWifi_Constant.insertPrinterWifi(db, new MdlPrinterWifi(0, "Kitchen", "", FakeWifiPrinter.HOST));
        db.closeDatabase(db, "Background");
        // commit() writes synchronously, so the printer choice is in place before the caller
        // starts anything that reads it.
        EzyPosApplication.getSharedPreferences().edit()
                .putString("e_picker_printer", "WIFI")
                .putInt("wifi_printer", printerWifi.getId())
                .commit();
    }

    /** Terminal setting PrintOrderSlip switched on, as the terminal setup download stores it. */
    static void allowOrderSlip() {
        DownloadedDataSqlHelper db = new DownloadedDataSqlHelper(context());
        SQLiteDatabase w = db.getWritableDatabase_("Background");
        // Bound parameters insert one row with IS_ALLOWED 1 for the PrintOrderSlip function.
        w.execSQL("INSERT INTO " + TerminalAccessControl_Constant.TABLE + "(" + TerminalAccessControl_Constant.ACCESS_FUNCTION + ","
                + TerminalAccessControl_Constant.IS_ALLOWED + ") VALUES (?,?)", new Object[]{"PrintOrderSlip", 1});
        // Both the writable handle and the helper are closed, under the same tag used when
        // opening.
        db.closeDatabaseInstance(db, w, "Background");
        db.closeDatabase(db, "Background");
    }

    /**
     * Empties the recorded work and JobIntentService's cache of enqueuers: a cached enqueuer keeps
     * the job scheduler (and its shadow) of the test that enqueued first.
     */
    static void resetJobs() {
        // Stale intents from an earlier test would otherwise be found and run by runJob.
        Jobs.work.clear();
        try {
            // Reflection on JobIntentService's private static map of enqueuers. Clearing it makes
            // the next enqueueWork build an enqueuer against this test's scheduler. If the field
            // were renamed, this would throw IllegalStateException.
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the work a JobIntentService was given and runs it on a worker thread, as the job would. */
    static void runJob(Class<? extends JobIntentService> service) throws Exception {
        // Polls until an intent for exactly this service class has been recorded. The label names
        // the wait.
        waitFor(service.getSimpleName() + " work", () -> Jobs.find(service) != null);
        Intent work = Jobs.find(service);
        // Removed before running, so a second runJob for the same service waits for new work
        // instead of running this intent again.
        Jobs.work.remove(work);
        Thread worker = JobWork.start(service, work);
        // Blocks until the job's worker thread ends, so the caller sees everything the job did
        // synchronously.
        waitFor(service.getSimpleName(), () -> !worker.isAlive());
        // Runs whatever the job posted to the main thread, such as callbacks or toasts, before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The jobs that copy the database open it by the device path Environment.getDataDirectory() +
     * "/data/<package>/databases"; here that path leads to the app's data folder of the test.
     */
    @Implements(Environment.class)
    public static class DeviceDataDir extends ShadowEnvironment {
        @Implementation
        protected static File getDataDirectory() {
            try {
                // A fixed folder under the temp directory; every call rebuilds the link inside it.
                File root = new File(System.getProperty("java.io.tmpdir"), "background-test-data");
                File pkg = new File(root, "data/" + context().getPackageName());
                File appData = new File(context().getApplicationInfo().dataDir);
                pkg.getParentFile().mkdirs();
                // Removes the link left by an earlier call, which may point at another test's data
                // folder. createSymbolicLink fails if the path already exists, and deleting a link
                // leaves its target alone.
                Files.deleteIfExists(pkg.toPath());
                Files.createSymbolicLink(pkg.toPath(), appData.toPath());
                // Returning root makes root + "/data/<package>/databases" resolve through the link
                // to the test's own databases folder.
                return root;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Robolectric's JobScheduler drops the work of JobIntentService.enqueueWork; this keeps its intents. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static and shared by all tests in the JVM. Guarded by the Jobs.class lock in find and
         * enqueue; the direct access in resetJobs and runJob does not take that lock.
         */
        static final List<Intent> work = new ArrayList<>();

        /**
         * Returns the first match in enqueue order, or null when no work for that service has been
         * recorded.
         */
        static synchronized Intent find(Class<?> service) {
            for (Intent intent : work) {
                if (intent.getComponent().getClassName().equals(service.getName())) return intent;
            }
            return null;
        }

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            synchronized (Jobs.class) {
                // Stores a copy of the work intent with its component set to the job's service, so
                // find can match by class name.
                work.add(new Intent(item.getIntent()).setComponent(job.getService()));
            }
            // The parent shadow still records the job as usual.
            return super.enqueue(job, item);
        }
    }
}
