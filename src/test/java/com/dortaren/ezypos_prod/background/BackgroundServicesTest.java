/*
 * Runs the app's background services against BackendServer: push-token registration and
 * notification display, the local database backup, the log and language uploads, and the restart
 * path into the branch-manager socket service. Each test calls the app's own entry point, which
 * enqueues JobIntentService work. The Jobs shadow captures that work, runJob executes it, and the
 * test then inspects the recorded requests or the shadow NotificationManager. DeviceDataDir lets
 * the backup job find the database through the device data path.
 */
package com.dortaren.ezypos_prod.background;

import static com.dortaren.ezypos_prod.background.Background.context;
import static com.dortaren.ezypos_prod.background.Background.runJob;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.dortaren.ezypos_prod.RestartServiceJob;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.login.SplashActivity;
import com.dortaren.ezypos_prod.module_notification.ConfigPushNotificationBase;
import com.dortaren.ezypos_prod.request.service_background_process.DeviceDetailPushNotifyService;
import com.dortaren.ezypos_prod.request.service_background_process.LanguageUpdateService;
import com.dortaren.ezypos_prod.request.service_background_process.NativeLogService;
import com.dortaren.ezypos_prod.request.service_background_process.sync_cashier.BackUpLocalDatabase;
import com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.BranchManagerService;
import com.dortaren.ezypos_prod.testsupport.TestTerminal;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Collections;

import standin.backend.BackendServer;

/** Push registration, backups, log and language uploads, and the restart after boot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Background.Jobs.class, Background.DeviceDataDir.class})
public class BackgroundServicesTest {

    @Before
    public void setUp() {
        // The server is reset and jobs cleared before the terminal is activated, so nothing
        // recorded or queued during activation is lost to the reset.
        BackendServer.reset();
        Background.resetJobs();
        TestTerminal.activate(context());
    }

    @After
    public void tearDown() {
        // Cleared again so work left queued here cannot be picked up by the next test.
        Background.resetJobs();
    }

    @Test
    public void pushTokenIsRegisteredAndAPushIsShown() throws Exception {
        // Only created, not started; the test calls the service's token and message callbacks
        // directly.
        ConfigPushNotificationBase push = Robolectric.buildService(ConfigPushNotificationBase.class).create().get();

        // The new token is expected to enqueue DeviceDetailPushNotifyService; runJob waits for
        // that work and runs it to the end.
        push.onNewToken("TOKEN-1");
        runJob(DeviceDetailPushNotifyService.class);
        // Still polled after the job ends, because the upload may finish on another thread.
        waitFor("the token upload", () -> !BackendServer.received("/api/DevicePushNotify").isEmpty());
        String body = BackendServer.received("/api/DevicePushNotify").get(0).body;
        // The body is passed as the failure message so a failed check shows what was actually
        // sent.
        assertTrue(body, body.contains("\"token\":\"TOKEN-1\"") && body.contains("\"shop_id\":\"OUT01\"") && body.contains("\"platform\":\"ANDROID\""));

        // the task the notification opens: the launcher's
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A single running task based on SplashActivity, set on the shadow ActivityManager before
        // the message arrives.
        task.baseActivity = new ComponentName(context(), SplashActivity.class);
        shadowOf((ActivityManager) context().getSystemService(Application.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Built in the key layout RemoteMessage reads from a Bundle; the title, body and message
        // id are the ones the notification must show.
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.notification.title", "Promotion");
        data.putString("gcm.notification.body", "Happy hour starts now");
        data.putString("message_id", "M-1");
        push.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) context().getSystemService(Application.NOTIFICATION_SERVICE);
        // Takes the first notification posted; its content text must equal the message body.
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Happy hour starts now", shadowOf(shown).getContentText().toString());
    }

    @Test
    public void localDatabaseIsBackedUp() throws Exception {
        // The app's backup entry point is expected to enqueue BackUpLocalDatabase, which runJob
        // then executes.
        Utils.onBackUpLocalDatabase(context());
        runJob(BackUpLocalDatabase.class);

        // host records which server name the request was addressed to.
        assertEquals("share-api.example", BackendServer.received("/api/RestoreSaleV2").get(0).host);
        String body = BackendServer.received("/api/RestoreSaleV2").get(0).body;
        // local_db must start with "<", and outlet and terminal must come from the activated
        // terminal.
        assertTrue(body, body.contains("\"local_db\":\"<") && body.contains("\"outlet_id\":\"OUT01\"") && body.contains("\"terminal\":\"T01\""));
    }

    @Test
    public void nativeLogAndLanguageAreUploaded() throws Exception {
        // The message text is what the later EmenuLog assertion looks for.
        Utils.PostNativeLog(context(), "LOG-1", "printer not ready");
        runJob(NativeLogService.class);
        // Outlet and terminal go in as extras under the service's own keys, and the work is
        // enqueued directly through enqueueWork.
        Intent language = new Intent(context(), LanguageUpdateService.class)
                .putExtra(LanguageUpdateService.TAG_OUTLET, "OUT01").putExtra(LanguageUpdateService.TAG_TERMINAL, "T01");
        LanguageUpdateService.enqueueWork(context(), language);
        runJob(LanguageUpdateService.class);

        waitFor("the log", () -> !BackendServer.received("/api/EmenuLog").isEmpty());
        assertTrue(BackendServer.received("/api/EmenuLog").get(0).body.contains("printer not ready"));
        // The language code "en" is part of the path, so only that path is matched.
        waitFor("the language update", () -> !BackendServer.received("/api/EzyPosUpdateLanguage/en").isEmpty());
        assertTrue(BackendServer.received("/api/EzyPosUpdateLanguage/en").get(0).body.contains("\"branch\":\"OUT01\""));
    }

    @Test
    public void restartJobStartsTheBranchManagerServiceWhichOpensTheSocket() throws Exception {
        // onStartJob is called with null job parameters; it must start BranchManagerService
        // through startService.
        Robolectric.buildService(RestartServiceJob.class).create().get().onStartJob(null);
        // getNextStartedService takes the earliest startService intent the shadow application
        // recorded.
        Intent started = shadowOf((Application) context()).getNextStartedService();
        assertEquals(BranchManagerService.class.getName(), started.getComponent().getClassName());

        // The recorded intent is reused so the service gets the same extras; startCommand passes
        // flags 0 and start id 1.
        ServiceController<BranchManagerService> service = Robolectric.buildService(BranchManagerService.class, started).create().startCommand(0, 1);
        waitFor("the socket's connect frame", () -> !BackendServer.received("/Notification").isEmpty());
        // The connect frame's id must begin with outlet and terminal; the part after the last dash
        // is not checked.
        assertTrue(BackendServer.received("/Notification").get(0).body.contains("\"id\":\"OUT01-T01-"));
        // Destroyed so the socket is closed before the next test resets the server.
        service.destroy();
    }

    @Test
    public void anOnlineOrderIsNotifiedWhileTheAppHasNoTask() throws Exception {
        // Started without an intent. No task is set on the ActivityManager here, so the app counts
        // as having none open.
        ServiceController<BranchManagerService> service = Robolectric.buildService(BranchManagerService.class).create().startCommand(0, 1);
        waitFor("the socket's connect frame", () -> !BackendServer.received("/Notification").isEmpty());

        // no running task: the activity manager's list stays empty
        BackendServer.sendToTerminals("{\"function_\":\"place_order\",\"table_code\":\"TB01\",\"order_no\":\"ORD0001\"}");

        NotificationManager manager = (NotificationManager) context().getSystemService(Application.NOTIFICATION_SERVICE);
        // The frame sent above is handled on the socket's thread, so this polls. String.valueOf
        // turns a missing content text into "null" instead of throwing.
        waitFor("the order notification", () -> shadowOf(manager).getAllNotifications().stream()
                .anyMatch(n -> "Order received: ORD0001".equals(String.valueOf(shadowOf(n).getContentText()))));
        service.destroy();
    }
}
