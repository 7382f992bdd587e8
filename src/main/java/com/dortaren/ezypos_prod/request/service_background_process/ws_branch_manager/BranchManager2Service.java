/*
 * Work runs on four threads. The main looper handles client messages and calls connect, and one
 * single-thread executor builds the WebSocket2Manager. A second single-thread executor probes
 * printers one at a time, and a scheduler pings every 28 seconds or reconnects. isConnecting
 * allows only one build of the manager at a time, and each socket callback clears it. Orders from
 * the socket are queued on ServiceEmenuCartForKitchen once the printer answers as ready. Print
 * results come back as broadcasts and go out as done_job messages.
 */
package com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.e_menu_module.service.ServiceEmenuCartForKitchen;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.EPickerPrinter;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterWifi;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.concurrent_job_service.ExtractCartJobService;
import com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.helper.WsPrintSignals;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterWifi_Constant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Foreground service that keeps the terminal on the notification socket through WebSocket2Manager.
 * Clients bind it as a Messenger: what=1 registers the reply messenger, what=3 connects, what=13
 * cleans up. Replies carry arg1=3 when the socket is connected and arg1=6 when it is stopped.
 * Orders pushed on the socket go to the kitchen printer the way BranchManagerService sends them,
 * and printed jobs are answered with done_job.
 */
public class BranchManager2Service extends Service implements WebSocket2Manager.IWebSocket2Manager {
    public static final String TAG = "BranchManager2Service";
    public static final int NOTIFICATION_ID = 65290;
    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_CONNECT = 3;
    public static final int MSG_CLEAN_UP = 13;
    public static final int REPLY_CONNECTED = 3;
    public static final int REPLY_STOPPED = 6;
    /**
     * In seconds; used both as the first delay and as the period of the keep-alive.
     */
    private static final int KEEP_ALIVE_INTERVAL = 28;

    /**
     * Builds the WebSocket2Manager, so its blocking setup never runs on the main looper.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Runs printer status probes one after another, so two orders never probe at the same moment.
     */
    private final ExecutorService printerExecutor = Executors.newSingleThreadExecutor();
    private ScheduledExecutorService keepAliveExecutor;
    /**
     * True from the moment a build is queued until a socket callback reports its outcome.
     */
    private final AtomicBoolean isConnecting = new AtomicBoolean(false);
    /** Socket ids of the terminals that sent the last place_order / re_print_place_order. */
    private JSONArray arrTerminal;
    /**
     * Bound to the main looper, so handleMessage and the connect calls it makes run on the main
     * thread.
     */
    private final Messenger messenger = new Messenger(new IncomingHandler(Looper.getMainLooper()));
    /**
     * Only the most recently registered client hears the replies; an earlier one is replaced.
     */
    private Messenger client;
    private WebSocket2Manager webSocket2Manager;

    /**
     * Queues the printing of one product group of an order on the Wi-Fi printer at ip.
     */
    public static void onExtractCartToPrinter(Context context, MdlCashierInfo cashierInfo, String order, String terminal, String groupId, String ip, String process) {
        // Static, so callers outside the service can queue a group print without binding to it.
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
                    // The keep-alive starts on the first connect only. Later connect messages just
                    // try to connect.
                    if (keepAliveExecutor == null) startKeepAlive();
                    connect();
                    break;
                case MSG_CLEAN_UP:
                    stopKeepAlive();
                    closeSocket();
                    reply(REPLY_STOPPED);
                    // Leaves the foreground before stopping, which also removes the notification.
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
        // An open socket is only reported as connected; no second manager is built.
        if (webSocket2Manager != null && webSocket2Manager.getWebSocket() != null && webSocket2Manager.getWebSocket().isOpen()) {
            reply(REPLY_CONNECTED);
            return;
        }
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
        // No current cashier means no activated terminal, so the client is told the socket is
        // stopped.
        if (cashierInfo == null) {
            reply(REPLY_STOPPED);
            return;
        }
        // Only the first caller sets the flag and builds. Others return quietly until a callback
        // clears it.
        if (!isConnecting.compareAndSet(false, true)) return;
        // The field is assigned from the executor thread once the constructor returns.
        executor.execute(() -> webSocket2Manager = new WebSocket2Manager(cashierInfo.getOutletId(), cashierInfo.getTerminal(), this));
    }

    /**
     * Every 28 seconds a ping goes out on an open socket; a socket that is gone is opened again.
     */
    private void startKeepAlive() {
        // Stops any old scheduler first, so there are never two running at once.
        stopKeepAlive();
        keepAliveExecutor = Executors.newScheduledThreadPool(1);
        keepAliveExecutor.scheduleAtFixedRate(() -> {
            // The first check runs 28 seconds after start, then every 28 seconds.
            if (webSocket2Manager != null && webSocket2Manager.getWebSocket() != null && webSocket2Manager.getWebSocket().isOpen()) {
                webSocket2Manager.sendPing();
            } else if (!isConnecting.get()) {
                // The old manager is dropped before a new one is built. connect runs here on the
                // scheduler thread, not the main thread.
                webSocket2Manager = null;
                connect();
            }
        }, KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, TimeUnit.SECONDS);
    }

    private void stopKeepAlive() {
        if (keepAliveExecutor != null) {
            // Cancels the pending runs and interrupts one that is running.
            keepAliveExecutor.shutdownNow();
            keepAliveExecutor = null;
        }
    }

    private void closeSocket() {
        if (webSocket2Manager != null && webSocket2Manager.getWebSocket() != null) {
            webSocket2Manager.getWebSocket().close();
        }
        // Cleared even when there was no socket, so connect and the keep-alive will build a new
        // one.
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
        // Below Android 13 the two-argument form is used. From 13 the service is started with the
        // data-sync type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        registerReceiver(clientCommandReceiver, new IntentFilter(BranchManagerService.TAG_COMMAND_CLIENT), Context.RECEIVER_NOT_EXPORTED);
        // Broadcasts are taken only from senders that hold this permission string, and only from
        // inside the app.
        registerReceiver(printResultReceiver, new IntentFilter(WsPrintSignals.ACTION_TASK_RESULT),
                "com.dortaren.ezypos_prod.WS_BROADCAST", null, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts the service after killing it, though nothing connects until a client
        // sends MSG_CONNECT again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // The scheduler stops before the socket closes, so it cannot reopen the socket during
        // shutdown.
        stopKeepAlive();
        closeSocket();
        try {
            unregisterReceiver(clientCommandReceiver);
            unregisterReceiver(printResultReceiver);
        } catch (IllegalArgumentException ignore) {
        }
        executor.shutdown();
        printerExecutor.shutdown();
        super.onDestroy();
    }

    /*----------------------------WebSocket2Manager callbacks----------------------------*/

    /**
     * Runs on the socket thread. The commands are the ones BranchManagerService takes from
     * WebSocketManager.
     */
    @Override
    public void onReceivedJsonObj(JSONObject object) {
        Log.d(TAG, "onReceivedJsonObj: " + object);
        try {
            if (object.has("function_")) {
                // Defaults to an empty string when the message has no table code.
                String tableCode = object.optString("table_code", "");
                switch (object.getString("function_")) {
                    case "place_order":
                        // Replaced with each order and null if the message has none.
                        // clientCommandReceiver later answers the terminals listed here.
                        arrTerminal = object.optJSONArray("list_terminal");
                        onOrderUpdate(object.optString("order_no", ""));
                        // Without the Wi-Fi picker or a saved printer, a place_order is announced
                        // but nothing is printed here.
                        if (isPickerWifi()) {
                            MdlPrinterWifi printerWifi = getWifiPrinter();
                            if (printerWifi != null) {
                                whenPrinterReady(printerWifi.getDeviceIp(), Constants.TIMEOUT_WIFI_PRINTER, () -> callJob(tableCode, object.optString("order_no", ""), "place_order", printerWifi.getDeviceIp(), false));
                            }
                        }
                        break;
                    case "place_order_mgt":
                        // A missing ip_printer or order_no throws JSONException. The rest of this
                        // message, including the onlineUser check, is then skipped.
                        String ipPrinter = object.getString("ip_printer");
                        String orderMgt = object.getString("order_no");
                        onOrderUpdate(orderMgt);
                        // true tells the kitchen job that the ip comes from the message, not from
                        // the saved printer.
                        whenPrinterReady(ipPrinter, Constants.TIMEOUT_WIFI_PRINTER, () -> callJob(tableCode, orderMgt, "place_order", ipPrinter, true));
                        break;
                    case "re_print_place_order":
                        arrTerminal = object.optJSONArray("list_terminal");
                        onPrintWithPicker(tableCode, object.getString("order_no"), "place_order_reprint", Constants.TIMEOUT_WIFI_PRINTER);
                        break;
                    case "void":
                        if (object.has("order_no")) {
                            // A void gets a 3000 ms timeout. The other prints use
                            // Constants.TIMEOUT_WIFI_PRINTER.
                            onPrintWithPicker(tableCode, object.getString("order_no"), "void_product", 3000);
                        }
                        break;
                    case "logout":
                        closeSocket();
                        // The reconnect is posted to the main looper, so it runs after this socket
                        // callback returns.
                        new Handler(Looper.getMainLooper()).post(this::connect);
                        break;
                }
            }
            // Checked for every message, whether or not it carries function_.
            if ("onlineUser".equals(object.optString("type")) && "offline".equals(object.optString("status"))) {
                closeSocket();
                onStopSocket();
            }
        } catch (JSONException e) {
            Log.e(TAG, "onReceivedJsonObj: " + e);
        }
    }

    private void onOrderUpdate(String orderNo) {
        sendBroadcast(new Intent("com.dortaren.ezypos_prod.ezypos_module.e_menu_module.ORDER_UPDATE"));
        Log.d(TAG, "Order received: " + orderNo);
    }

    /**
     * A Wi-Fi picker prints once the saved printer answers; any other picker queues the job with
     * no printer ip.
     */
    private void onPrintWithPicker(String tableCode, String orderNo, String typePrint, int timeout) {
        if (isPickerWifi()) {
            MdlPrinterWifi printerWifi = getWifiPrinter();
            if (printerWifi != null) {
                whenPrinterReady(printerWifi.getDeviceIp(), timeout, () -> callJob(tableCode, orderNo, typePrint, printerWifi.getDeviceIp(), false));
            }
        } else {
            // With a non-Wi-Fi picker no status probe runs, and the job is queued with an empty
            // ip.
            callJob(tableCode, orderNo, typePrint, "", false);
        }
    }

    private boolean isPickerWifi() {
        return Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences())) == EPickerPrinter.WIFI;
    }

    private MdlPrinterWifi getWifiPrinter() {
        DownloadedDataSqlHelper ddSql = new DownloadedDataSqlHelper(this);
        // Stays -1 when no Wi-Fi printer has been picked.
        int idPrinterWifi = EzyPosApplication.getSharedPreferences().getInt("wifi_printer", -1);
        MdlPrinterWifi printerWifi = PrinterWifi_Constant.getWifiPrinterOnId(ddSql, idPrinterWifi);
        ddSql.closeDatabase(ddSql, TAG);
        return printerWifi;
    }

    /**
     * Asks the printer on port 9100 for its status (DLE EOT 1) and runs the job when bit 3 of the
     * answer is clear.
     */
    private void whenPrinterReady(String ip, int timeout, Runnable job) {
        printerExecutor.execute(() -> {
            int response;
            try (Socket socket = new Socket()) {
                // The same timeout, in milliseconds, limits the connect and the status read; a
                // void waits at most 3000 ms for each.
                socket.connect(new InetSocketAddress(ip, 9100), timeout);
                socket.setSoTimeout(timeout);
                OutputStream outputStream = socket.getOutputStream();
                InputStream inputStream = socket.getInputStream();
                outputStream.write(new byte[]{0x10, 0x04, 0x01});
                // read gives one byte from 0 to 255, or -1 if the printer closes without
                // answering.
                response = inputStream.read();
            } catch (Exception e) {
                Log.e(TAG, "whenPrinterReady: " + e);
                // On any failure the job is dropped without a retry.
                return;
            }
            // -1 is treated as not ready. For example 0x12 has bit 3 clear and prints, while 0x1A
            // has it set and is skipped.
            if (response >= 0 && (response & 0x08) == 0) {
                // The job runs on printerExecutor, so later probes wait until it has been queued.
                job.run();
            } else {
                Log.d(TAG, "Printer is offline or not ready.");
            }
        });
    }

    /**
     * Package-private. The ip and the outside flag decide which printer the kitchen job uses.
     */
    void callJob(String table_code, String order_no, String type_print, String ip_printer, boolean other_ip_printer) {
        Intent serviceIntent = new Intent(this, ServiceEmenuCartForKitchen.class);
        serviceIntent.putExtra(ServiceEmenuCartForKitchen.TAG_ORDER_NO, order_no);
        serviceIntent.putExtra(ServiceEmenuCartForKitchen.TAG_TYPE_PRINT, type_print);
        serviceIntent.putExtra(ServiceEmenuCartForKitchen.TAG_IP_PRINTER, ip_printer);
        serviceIntent.putExtra(ServiceEmenuCartForKitchen.TAG_IP_PRINTER_OUTSIDE, other_ip_printer);
        ServiceEmenuCartForKitchen.enqueueWork(this, serviceIntent);
    }

    /**
     * DONE_JOB from the order-slip print: each terminal that sent the last order hears done_job.
     */
    private final BroadcastReceiver clientCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without data is ignored, and so is one sent while the socket is closed.
            String data = intent.getStringExtra(BranchManagerService.TAG_COMMAND_CLIENT_DATA);
            // Read once into a local, so a reconnect halfway through cannot mix two managers.
            WebSocket2Manager manager = webSocket2Manager;
            if (data == null || manager == null || manager.getWebSocket() == null || !manager.getWebSocket().isOpen()) return;
            try {
                JSONObject objCommand = new JSONObject(data);
                // One done_job message goes to each terminal of the last order. Nothing is sent
                // while arrTerminal is null.
                if (objCommand.optString("command").equals("DONE_JOB") && objCommand.has("job") && arrTerminal != null) {
                    for (int i = 0; i < arrTerminal.length(); i++) {
                        JSONObject objData = new JSONObject();
                        objData.put("function_", "done_job");
                        objData.put("id_receive", manager.getId());
                        JSONObject object = new JSONObject();
                        object.put("id", manager.getId());
                        object.put("project", "ezypos");
                        object.put("type", "message");
                        object.put("text", objData);
                        object.put("to", arrTerminal.getString(i));
                        manager.getWebSocket().send(object.toString());
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "onReceive: " + e);
            }
        }
    };

    /**
     * Results of the per-group kitchen prints (ExtractCartJobService) go to the printer manager.
     */
    private final BroadcastReceiver printResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results that arrive while no manager exists are dropped, not kept for later.
            WebSocket2Manager manager = webSocket2Manager;
            if (manager == null) return;
            try {
                JSONObject objData = new JSONObject();
                objData.put("function_", "done_job");
                objData.put("id_receive", manager.getId());
                objData.put(WsPrintSignals.EXTRA_ORDER, intent.getStringExtra(WsPrintSignals.EXTRA_ORDER));
                objData.put(WsPrintSignals.EXTRA_ID_PRODUCT, intent.getStringExtra(WsPrintSignals.EXTRA_ID_PRODUCT));
                objData.put(WsPrintSignals.EXTRA_IP, intent.getStringExtra(WsPrintSignals.EXTRA_IP));
                objData.put(WsPrintSignals.EXTRA_PROCESS, intent.getStringExtra(WsPrintSignals.EXTRA_PROCESS));
                // A result without the flag is reported as failed.
                objData.put(WsPrintSignals.EXTRA_RESULT_OK, intent.getBooleanExtra(WsPrintSignals.EXTRA_RESULT_OK, false));
                objData.put(WsPrintSignals.EXTRA_RESULT_MESSAGE, intent.getStringExtra(WsPrintSignals.EXTRA_RESULT_MESSAGE));
                manager.sendMessage(objData);
            } catch (JSONException e) {
                Log.e(TAG, "onReceive: " + e);
            }
        }
    };

    @Override
    public void onStopSocket() {
        // Clearing the flag lets the keep-alive or the next connect try again.
        isConnecting.set(false);
        reply(REPLY_STOPPED);
    }

    @Override
    public void onConnected() {
        isConnecting.set(false);
        reply(REPLY_CONNECTED);
    }

    @Override
    public void onFeedbackPing() {
    }

    @Override
    public void onErrorConnection() {
        // Treated like a stopped socket: a new build is allowed and the client hears that the
        // socket is stopped.
        isConnecting.set(false);
        reply(REPLY_STOPPED);
    }

    @Override
    public void onReceivedJsonArr(JSONArray arr) {
    }

    /**
     * The socket failed: it is dropped and the keep-alive opens a new one.
     */
    @Override
    public void onCloseSocket() {
        // Drops the manager so the next keep-alive run sees no open socket and builds a new one.
        closeSocket();
        isConnecting.set(false);
        reply(REPLY_STOPPED);
    }
}
