package com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.concurrent_job_service.ExtractCartJobService;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that keeps the terminal on the notification socket through WebSocket2Manager.
 * Clients bind it as a Messenger: what=1 registers the reply messenger, what=3 connects, what=13
 * cleans up. Replies carry arg1=3 when the socket is connected and arg1=6 when it is stopped.
 */
public class BranchManager2Service extends Service implements WebSocket2Manager.IWebSocket2Manager {
    public static final String TAG = "BranchManager2Service";
    public static final int NOTIFICATION_ID = 65290;
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_CONNECT = 3;
    public static final int MSG_CLEAN_UP = 13;
    public static final int REPLY_CONNECTED = 3;
    public static final int REPLY_STOPPED = 6;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Messenger messenger = new Messenger(new IncomingHandler(Looper.getMainLooper()));
    private Messenger client;
    private WebSocket2Manager webSocket2Manager;

    /**
     * Queues the printing of one product group of an order on the Wi-Fi printer at ip.
     */
    public static void onExtractCartToPrinter(Context context, MdlCashierInfo cashierInfo, String order, String terminal, String groupId, String ip, String process) {
        Intent intent = new Intent(context, ExtractCartJobService.class);
        intent.putExtra(ExtractCartJobService.TAG, cashierInfo);
        intent.putExtra(ExtractCartJobService.TAG_ORDER, order);
        intent.putExtra(ExtractCartJobService.TAG_TERMINAL, terminal);
        intent.putExtra(ExtractCartJobService.TAG_ID, groupId);
        intent.putExtra(ExtractCartJobService.TAG_IP, ip);
        intent.putExtra(ExtractCartJobService.TAG_PROCESS, process);
        ExtractCartJobService.enqueueWork(context, intent);
    }

    private class IncomingHandler extends Handler {
        IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    client = msg.replyTo;
                    break;
                case MSG_CONNECT:
                    connect();
                    break;
                case MSG_CLEAN_UP:
                    closeSocket();
                    reply(REPLY_STOPPED);
                    stopForeground(true);
                    stopSelf();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private void reply(int arg1) {
        if (client != null) {
            try {
                client.send(Message.obtain(null, 0, arg1, 0));
            } catch (RemoteException e) {
                Log.e(TAG, "reply: " + e);
            }
        }
    }

    /**
     * The socket id is registered with a blocking HTTP call, so the manager is built off the main
     * thread. Without an activated terminal there is nothing to connect.
     */
    private void connect() {
        if (webSocket2Manager != null && webSocket2Manager.getWebSocket() != null && webSocket2Manager.getWebSocket().isOpen()) {
            reply(REPLY_CONNECTED);
            return;
        }
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
        if (cashierInfo == null) {
            reply(REPLY_STOPPED);
            return;
        }
        executor.execute(() -> webSocket2Manager = new WebSocket2Manager(cashierInfo.getOutletId(), cashierInfo.getTerminal(), this));
    }

    private void closeSocket() {
        if (webSocket2Manager != null && webSocket2Manager.getWebSocket() != null) {
            webSocket2Manager.getWebSocket().close();
        }
        webSocket2Manager = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.socket_foreground_channel_id),
                    getString(R.string.socket_foreground_channel_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        notification = new NotificationCompat.Builder(this, getString(R.string.socket_foreground_channel_id))
                .setSmallIcon(R.mipmap.ic_launcher_round)
                .setContentTitle("Branch Manager")
                .setContentText("Branch Manager currently is running")
                .setCategory(Notification.CATEGORY_SERVICE).build();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        closeSocket();
        executor.shutdown();
        super.onDestroy();
    }

    /*----------------------------WebSocket2Manager callbacks----------------------------*/

    @Override
    public void onReceivedJsonObj(JSONObject object) {
        Log.d(TAG, "onReceivedJsonObj: " + object);
    }

    @Override
    public void onStopSocket() {
        reply(REPLY_STOPPED);
    }

    @Override
    public void onConnected() {
        reply(REPLY_CONNECTED);
    }

    @Override
    public void onFeedbackPing() {
    }

    @Override
    public void onErrorConnection() {
        reply(REPLY_STOPPED);
    }

    @Override
    public void onReceivedJsonArr(JSONArray arr) {
    }

    @Override
    public void onCloseSocket() {
        reply(REPLY_STOPPED);
    }
}
