package com.dortaren.ezypos_prod.background;

import static com.dortaren.ezypos_prod.background.Background.context;
import static com.dortaren.ezypos_prod.background.Background.runJob;
import static com.dortaren.ezypos_prod.background.Background.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.request.service_background_process.sync_cashier.CashierSyncWorker;
import com.dortaren.ezypos_prod.request.service_background_process.sync_cashier.GETCashierService;
import com.dortaren.ezypos_prod.request.service_background_process.sync_cashier.GETCashierSyncService;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.testsupport.TestTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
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
        EzyPosApplication.getSharedPreferences().edit().putBoolean("app_config_change_", true).commit();
        MdlCashierInfo loggedIn = terminal();
        loggedIn.setId("C001");
        DownloadedDataSqlHelper db = new DownloadedDataSqlHelper(context());
        Cashier_Constant.updateCashierDetail(db, loggedIn);
        db.closeDatabase(db, "CashierSyncTest");

        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, 0, null, null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), new CashierSyncWorker(context(), parameters).doWork());
        runJob(GETCashierSyncService.class);

        waitFor("the terminal row", () -> "1 Demo Street, Demo City".equals(terminal().getOutletAddress()));
        assertFalse(EzyPosApplication.getSharedPreferences().getBoolean("app_config_change_", true));
        String body = BackendServer.received("/api/PosSysCashier").get(0).body;
        assertTrue(body, body.contains("\"device_id\":\"DEVICE-0001\"") && body.contains("\"terminal\":\"T01\""));
    }

    @Test
    public void terminalMovedToAnotherDeviceRaisesTheTerminalChangedAlert() throws Exception {
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        EzyPosApplication.getSharedPreferences_Merchant_Branch().edit().putString("current_device_id", "DEVICE-9999").commit();

        // the first app command after the start is swallowed; the second one raises the alert
        syncOnce();
        assertTrue(EzyPosApplication.getSharedPreferences().getBoolean("app_config_change_", false));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        syncOnce();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.message_terminal_change), shadowOf(alert).getMessage().toString());
        assertEquals(2, BackendServer.received("/api/PosSysCashier").size());
    }

    private static void syncOnce() throws InterruptedException {
        int before = BackendServer.received("/api/PosSysCashier").size();
        GETCashierService service = Robolectric.buildService(GETCashierService.class).create().startCommand(0, 1).get();
        waitFor("the cashier check", () -> BackendServer.received("/api/PosSysCashier").size() > before);
        waitFor("the service to stop", () -> shadowOf(service).isStoppedBySelf());
        ShadowLooper.idleMainLooper();
    }

    private static MdlCashierInfo terminal() {
        DownloadedDataSqlHelper db = new DownloadedDataSqlHelper(context());
        try {
            return Cashier_Constant.getCashierCurr(db);
        } finally {
            db.closeDatabase(db, "CashierSyncTest");
        }
    }
}
