/*
 * Checks the terminal sync that runs through WorkManager. CashierSyncWorker is expected to enqueue
 * GETCashierSyncService, whose call to /api/PosSysCashier refreshes the stored terminal row and
 * clears the app_config_change_ flag. The first test runs the worker synchronously with hand-built
 * WorkerParameters, runs the captured job, and then polls the database until the server's address
 * is stored. The second checks that starting the app alone queued exactly one unique work item
 * under CashierSyncWorker.TAG.
 */
package com.dortaren.ezypos_prod.background;

import static com.dortaren.ezypos_prod.background.Background.context;
import static com.dortaren.ezypos_prod.background.Background.runJob;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.request.service_background_process.sync_cashier.CashierSyncWorker;
import com.dortaren.ezypos_prod.request.service_background_process.sync_cashier.GETCashierSyncService;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.testsupport.TestTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import standin.backend.BackendServer;

/** The terminal check against the server that runs behind the screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Background.Jobs.class)
public class CashierSyncTest {

    @Before
    public void setUp() {
        BackendServer.reset();
        Background.resetJobs();
        TestTerminal.activate(context());
    }

    @After
    public void tearDown() {
        Background.resetJobs();
    }

    @Test
    public void workerSyncStoresTheServersTerminal() throws Exception {
        // Set to true so the test can see the sync clear it. The assertion reads with default
        // true, so a removed key also fails.
        EzyPosApplication.getSharedPreferences().edit().putBoolean("app_config_change_", true).commit();
        MdlCashierInfo loggedIn = terminal();
        // The current cashier row is given id C001 and written back before the worker runs.
        loggedIn.setId("C001");
        DownloadedDataSqlHelper db = new DownloadedDataSqlHelper(context());
        Cashier_Constant.updateCashierDetail(db, loggedIn);
        db.closeDatabase(db, "CashierSyncTest");

        // Parameters built by hand: a random id, no input data, no tags, run attempt 1, and null
        // for the remaining collaborators, which the doWork path is expected not to need.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, 0, null, null, null, null, null);
        // doWork runs on the test thread and must return success; the actual fetch happens in the
        // job run below.
        assertEquals(ListenableWorker.Result.success(), new CashierSyncWorker(context(), parameters).doWork());
        runJob(GETCashierSyncService.class);

        // Polled because the row is written once the server's reply is handled, and the address
        // comes from that reply.
        waitFor("the terminal row", () -> "1 Demo Street, Demo City".equals(terminal().getOutletAddress()));
        assertFalse(EzyPosApplication.getSharedPreferences().getBoolean("app_config_change_", true));
        String body = BackendServer.received("/api/PosSysCashier").get(0).body;
        // The request must carry the device id and terminal T01.
        assertTrue(body, body.contains("\"device_id\":\"DEVICE-0001\"") && body.contains("\"terminal\":\"T01\""));
    }

    @Test
    public void theDailyCashierSyncIsQueuedOnceWhenTheAppStarts() throws Exception {
        // This test enqueues nothing itself, so any work found was queued when the app started;
        // get() blocks on WorkManager's future.
        List<WorkInfo> work = WorkManager.getInstance(context()).getWorkInfosForUniqueWork(CashierSyncWorker.TAG).get();
        // Exactly one entry, so starting the app queued this unique work only once.
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(CashierSyncWorker.class.getName()));
    }

    /**
     * Reads the current cashier row with a new helper each time, and closes it in finally even if
     * the read throws.
     */
    private static MdlCashierInfo terminal() {
        DownloadedDataSqlHelper db = new DownloadedDataSqlHelper(context());
        try {
            return Cashier_Constant.getCashierCurr(db);
        } finally {
            db.closeDatabase(db, "CashierSyncTest");
        }
    }
}
