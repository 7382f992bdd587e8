/*
 * Keeps a sticky foreground service alive that owns at most one WebSocketManager at a time,
 * reconnects it through a fixed-rate keep-alive loop, and turns its order callbacks into kitchen
 * print jobs. When the picker printer is Wi-Fi, the order, reprint and void callbacks first send a
 * status request to the configured printer on a short-lived thread, and queue a job through
 * callJob only if bit 3 of the one-byte reply is clear; onPlaceOrderFromMgt always probes the IP
 * it is given. Two AtomicBoolean flags are shared by the keep-alive, executor, probe and main
 * threads: isConnecting blocks a second manager from being built while one attempt is pending, and
 * isOnJob makes checkWebManager skip a tick while a connect, ping or job is outstanding. Local
 * clients send JSON commands through TAG_COMMAND_CLIENT broadcasts and hear about connection state
 * through TAG_COMMAND_SERVER broadcasts carrying is_close.
 */
package com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.e_menu_module.service.ServiceEmenuCartForKitchen;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.EPickerPrinter;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterWifi;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterWifi_Constant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the WebSocketManager receive interface, so the manager built in onConnecting reports
 * connect, close, stop, ping and order events back to this service.
 */
@SuppressLint("ForegroundServiceType")
public class BranchManagerService extends Service implements WebSocketManager.IReceiveWebSocketManager {
    /**
     * Static reference to the running service, set each time createStickyNotification completes;
     * nothing in this class clears it again.
     */
    static BranchManagerService instance;
    public static final String TAG = "BranchManagerService";
    /**
     * Id of the sticky foreground notification; isNotificationDisplayed searches for it to decide
     * whether createStickyNotification has to post it again.
     */
    public static final int NOTIFICATION_ID = 65289;
    /**
     * Extra key under which a TAG_COMMAND_CLIENT broadcast carries its JSON command string, read
     * in BranchManagerServiceBroadcast.onReceive.
     */
    public static final String TAG_COMMAND_CLIENT_DATA = "com.dortaren.ezypos.BranchManagerService.CLIENT_DATA";
    /**
     * Action the internal receiver is registered for in onCreate.
     */
    public static final String TAG_COMMAND_CLIENT = "com.dortaren.ezypos.BranchManagerService.CLIENT";
    /**
     * Action this service broadcasts to report its state: is_close is true after onConnected and
     * false from onStopSocket and onDestroy.
     */
    public static final String TAG_COMMAND_SERVER = "com.dortaren.ezypos.BranchManagerService.SERVER";
    public static final String TAG_PLACE_ORDER = "com.dortaren.ezypos.PLACE_ORDER";
    public static final String TAG_PLACE_ORDER_ORDER_CODE = "com.dortaren.ezypos.PLACE_ORDER_ORDER";
    public static final String TAG_PLACE_ORDER_TABLE_CODE = "com.dortaren.ezypos.PLACE_ORDER_TABLE";

    /**
     * Created and registered in onCreate; the CLOSE command and onStopSocket unregister it and set
     * it to null, so each of them checks for null first.
     */
    private BranchManagerServiceBroadcast branchManagerServiceBroadcast;
    /**
     * Null until onConnecting builds a manager, and null again after onCloseSocket, onStopSocket
     * or a RECONNECT_WEB_SOCKET with a different id; checkWebManager treats null as the signal to
     * connect.
     */
    private WebSocketManager webSocketManager;
    /**
     * Single listener supplied by a bound client and invoked once per onConnected.
     */
    private ConnectionCallback connectionCallback;
    /**
     * Scheduler that runs checkWebManager; startKeepAlive replaces it, and stopKeepAlive shuts it
     * down and sets it to null.
     */
    private ScheduledExecutorService keepAliveExecutor;
    /**
     * Period in seconds between keep-alive ticks; the first tick runs with no delay.
     */
    private static final int KEEP_ALIVE_INTERVAL = 28;


    /**
     * Only one listener is held, so a later call replaces the earlier one, and passing null stops
     * the connected notice.
     */
    public void setConnectionCallback(ConnectionCallback callback) {
        this.connectionCallback = callback;
    }

    /**
     * Set when onConnecting creates a manager and cleared in onConnected, onCloseSocket and
     * onStopSocket, so a repeated onConnecting before the attempt settles does nothing.
     */
    AtomicBoolean isConnecting = new AtomicBoolean(false);
    /**
     * Busy flag checked at the start of every checkWebManager call: a connect or ping sets it
     * until onConnected or onFeedbackPing clears it, and the print handlers set it and clear it
     * again in their probe threads' finally blocks.
     */
    AtomicBoolean isOnJob = new AtomicBoolean(false);
    // Executor for managing tasks
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Binder handed out by onBind so a bound client can reach this service object directly, for
     * example to call setConnectionCallback or sendMessage.
     */
    public class BranchManagerBinder extends Binder {
        public BranchManagerService getService() {
            return BranchManagerService.this; // Return the current instance of the service
        }
    }
    /*----------------------------INTERFACE WebSocket Receive----------------------------*/

    @Override
    public void onReceiveJson(JSONArray arr) {

    }

    /**
     * Both raw JSON callbacks are left empty, so any payload delivered through them is dropped
     * here.
     */
    @Override
    public void onNewReceiveJson(JSONObject objJSON) {

    }

    /**
     * Returns the manager's id field, or an empty string while no manager exists.
     */
    public String getId() {
        return webSocketManager != null ? webSocketManager.id : "";
    }
    //on void order
    @Override
    public void onVoidOrder(String table_code, String order_no) {
        //get picker printer
        EPickerPrinter ePickerPrinter = Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences()));
        // With a Wi-Fi printer the status probe decides whether the void job is queued; with any
        // other printer the job is queued at once with an empty IP.
        if (ePickerPrinter == EPickerPrinter.WIFI) {//by wifi
            DownloadedDataSqlHelper ddSql = new DownloadedDataSqlHelper(this);
            //get printer
            int idPrinterWifi = EzyPosApplication.getSharedPreferences().getInt("wifi_printer", -1);
            // Looks up the printer whose id is stored under wifi_printer, with -1 when the key is
            // unset; the lambda below reads its device IP.
            MdlPrinterWifi printerWifi = PrinterWifi_Constant.getWifiPrinterOnId(ddSql, idPrinterWifi);
            //test connect first
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The probe runs on a one-off single-thread executor, so the socket work never blocks
            // the thread that delivered the callback.
            executor.execute(() -> {
                Socket socket = null;
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    socket = new Socket();
                    // This probe uses 3000 ms for both connect and read, shorter than the
                    // Constants.TIMEOUT_WIFI_PRINTER used by the other handlers.
                    socket.connect(new InetSocketAddress(printerWifi.getDeviceIp(), 9100), 3000); // 3 seconds timeout
                    socket.setSoTimeout(3000);
                    // Get input and output streams
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    // DLE EOT (Request printer status)
                    byte[] command = {0x10, 0x04, 0x01};
                    // Only the first byte of the reply is read; read returns -1 at end of stream,
                    // and -1 & 0x08 is 0x08, so a printer that closes the connection counts as not
                    // ready.
                    outputStream.write(command);
                    // Read the printer's response
                    int response = inputStream.read();
                    // Interpret the response (example logic)
                    Log.d(TAG, "onPlaceOrder: " + response + " ~> " + (response & 0x08));

                    // Bit 3 clear is taken to mean online. For example, a reply of 0x12 gives 0x12
                    // & 0x08 = 0, so the job is queued, while 0x1A is not.
                    if ((response & 0x08) == 0) { // If online and ready
                        Log.d(TAG, "Printer is online and ready.");
                        // The streams and socket are closed and set to null before the job is
                        // queued, so the printer connection is released first and the finally
                        // block finds nothing left to close.
                        inputStream.close();
                        outputStream.close();
                        socket.close();
                        inputStream = null;
                        outputStream = null;
                        socket = null;
                        // Void jobs always pass an empty table code, whatever table_code was
                        // received, and false for the outside-printer extra because the IP comes
                        // from the wifi_printer setting.
                        callJob("", order_no, "void_product", printerWifi.getDeviceIp(), false);
                    } else {
                        // Printer is offline or not ready
                        Log.d(TAG, "Printer is offline or not ready.");
                    }
                } catch (IOException e) {
                    // A refused connection, an unknown host or a read timeout lands here, so no
                    // void job is queued for a printer that cannot be reached.
                    e.printStackTrace();
                } finally {
                    // Closes whatever an exception left open; on the success path all three are
                    // already null.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Error closing resources: " + e.getMessage());
                    }
                }
            });
            // shutdown only refuses new tasks, so the probe already submitted still runs to
            // completion before the executor's thread ends.
            executor.shutdown();
        } else {
            // Without a Wi-Fi printer there is no probe and the job goes out with an empty IP
            // string.
            callJob("", order_no, "void_product", "", false);
        }
    }
    //on place order
    @Override
    public void onPlaceOrder(String table_code, String order_no) {
        // ORDER_UPDATE is broadcast before any printing, so its receivers hear about the order
        // even when the printer check later fails or is skipped.
        Intent intent = new  Intent("com.dortaren.ezypos_prod.ezypos_module.e_menu_module.ORDER_UPDATE");
        sendBroadcast(intent);
        // An empty order number skips the sound alert but not the print attempt.
        if(order_no.length() > 0){
            createOrderNotify(order_no);
        }
        // isOnJob is raised so a keep-alive tick during this handler skips its check; the probe
        // thread lowers it in its finally block, and the last line of this method lowers it once
        // the probe has been submitted.
        isOnJob.set(true);
        //get picker printer
        EPickerPrinter ePickerPrinter = Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences()));
        // Only a Wi-Fi printer is probed here; for any other printer choice the handler just logs,
        // and no kitchen job is queued.
        if (ePickerPrinter == EPickerPrinter.WIFI) {//by wifi
            DownloadedDataSqlHelper ddSql = new DownloadedDataSqlHelper(this);
            //get printer
            int idPrinterWifi = EzyPosApplication.getSharedPreferences().getInt("wifi_printer", -1);
            // Same lookup as in onVoidOrder: wifi_printer id from preferences, defaulting to -1,
            // resolved against the local database.
            MdlPrinterWifi printerWifi = PrinterWifi_Constant.getWifiPrinterOnId(ddSql, idPrinterWifi);
            //test connect
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                Socket socket = null;
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    socket = new Socket();
                    // Connect and read both use Constants.TIMEOUT_WIFI_PRINTER, so a silent
                    // printer can hold this thread for at most one connect timeout plus one read
                    // timeout.
                    socket.connect(new InetSocketAddress(printerWifi.getDeviceIp(), 9100), Constants.TIMEOUT_WIFI_PRINTER); // 20 seconds timeout
                    socket.setSoTimeout(Constants.TIMEOUT_WIFI_PRINTER);
                    // Get input and output streams
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    // DLE EOT (Request printer status)
                    byte[] command = {0x10, 0x04, 0x01};
                    outputStream.write(command);
                    // Read the printer's response
                    int response = inputStream.read();
                    // Interpret the response (example logic)
                    Log.d(TAG, "onPlaceOrder: " + response + " ~> " + (response & 0x08));
                    // Close the socket after use
                    inputStream.close();
                    outputStream.close();
                    socket.close();
                    inputStream = null;
                    outputStream = null;
                    socket = null;

                    // The connection is already closed here, unlike in onVoidOrder, so the reply
                    // only decides whether to queue; for example 0x16 & 0x08 = 0 queues the
                    // place_order job with this table code.
                    if ((response & 0x08) == 0) { // If online and ready
                        Log.d(TAG, "Printer is online and ready.");
                        callJob(table_code, order_no, "place_order", printerWifi.getDeviceIp(), false);
                    } else {
                        // Printer is offline or not ready
                        Log.d(TAG, "Printer is offline or not ready.");
                    }
                } catch (IOException e) {
                    // The error is only logged and there is no retry; the order notification and
                    // ORDER_UPDATE broadcast have already gone out.
                    Log.e(TAG, "onPlaceOrder: " + e);
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Error closing resources: " + e.getMessage());
                    }
                    // Runs after every outcome, whether the job was queued, the printer was
                    // offline or an exception was thrown, so the keep-alive loop can resume once
                    // the probe ends.
                    isOnJob.set(false);
                }
            });
            executor.shutdown();
        } else {
            // Non-Wi-Fi printers get no job from this handler, unlike onVoidOrder and
            // onReprintOrderSlip, which queue one with an empty IP.
            Log.d(TAG, "onPlaceOrder: no wifi printer");
        }
        isOnJob.set(false);
    }

    /**
     * Variant where the caller names the printer: it ignores the picker-printer setting, probes
     * ip_printer whatever printer type is configured, and always broadcasts ORDER_UPDATE first.
     */
    @Override
    public void onPlaceOrderFromMgt(String table_code, String order_no, String ip_printer) {
        Intent intent = new  Intent("com.dortaren.ezypos_prod.ezypos_module.e_menu_module.ORDER_UPDATE");
        sendBroadcast(intent);

        if(order_no.length() > 0){
            createOrderNotify(order_no);
        }
        //test connect
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            Socket socket = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                socket = new Socket();
                // Any IOException from connecting, such as a refused connection or a timeout,
                // skips straight to the catch, so no job is queued.
                socket.connect(new InetSocketAddress(ip_printer, 9100), Constants.TIMEOUT_WIFI_PRINTER); // 20 seconds timeout
                socket.setSoTimeout(Constants.TIMEOUT_WIFI_PRINTER);
                // Get input and output streams
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

                // DLE EOT (Request printer status)
                byte[] command = {0x10, 0x04, 0x01};
                outputStream.write(command);

                // Read the printer's response
                int response = inputStream.read();
                // Close the socket after use
                inputStream.close();
                outputStream.close();
                socket.close();
                inputStream = null;
                outputStream = null;
                socket = null;
                // Interpret the response (example logic)
                if ((response & 0x08) == 0) { // If online and ready
                    Log.d(TAG, "Printer is online and ready.");
                    // True for the outside-printer extra marks ip_printer as supplied by the
                    // caller rather than read from the wifi_printer setting.
                    callJob(table_code, order_no, "place_order", ip_printer, true);
                } else {
                    // Printer is offline or not ready
                    Log.d(TAG, "Printer is offline or not ready.");
                }
            } catch (IOException e) {
                Log.e(TAG, "onPlaceOrder: " + e);
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error closing resources: " + e.getMessage());
                }
                isOnJob.set(false);
            }
        });
        executor.shutdown();
    }

    @Override
    public void onReprintOrderSlip(String table_code, String order_no) {
        // Same probe as onPlaceOrder but queues place_order_reprint, and unlike onPlaceOrder a
        // non-Wi-Fi printer still gets the job, with an empty IP.
        isOnJob.set(true);
        //get picker printer
        EPickerPrinter ePickerPrinter = Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences()));
        if (ePickerPrinter == EPickerPrinter.WIFI) {//by wifi
            DownloadedDataSqlHelper ddSql = new DownloadedDataSqlHelper(this);
            //get printer
            int idPrinterWifi = EzyPosApplication.getSharedPreferences().getInt("wifi_printer", -1);
            MdlPrinterWifi printerWifi = PrinterWifi_Constant.getWifiPrinterOnId(ddSql, idPrinterWifi);
            //test connect
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                Socket socket = null;
                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(printerWifi.getDeviceIp(), 9100), Constants.TIMEOUT_WIFI_PRINTER); // 20 seconds timeout
                    socket.setSoTimeout(Constants.TIMEOUT_WIFI_PRINTER);
                    // Get input and output streams
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                    // DLE EOT (Request printer status)
                    byte[] command = {0x10, 0x04, 0x01};
                    outputStream.write(command);
                    // Read the printer's response
                    int response = inputStream.read();
                    // The socket is closed before the reply is judged; a reply such as 0x1E gives
                    // 0x1E & 0x08 = 0x08, so the reprint is dropped with only a log line.
                    inputStream.close();
                    outputStream.close();
                    socket.close();
                    inputStream = null;
                    outputStream = null;
                    socket = null;
                    // Interpret the response (example logic)
                    if ((response & 0x08) == 0) { // If online and ready
                        Log.d(TAG, "Printer is online and ready.");
                        callJob(table_code, order_no, "place_order_reprint", printerWifi.getDeviceIp(), false);
                    } else {
                        // Printer is offline or not ready
                        Log.d(TAG, "Printer is offline or not ready.");
                    }
                } catch (IOException e) {
                    Log.e(TAG, "onPlaceOrder: " + e);
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Error closing resources: " + e.getMessage());
                    }
                    // Clears the busy flag on every exit path of the probe thread, including after
                    // an IOException.
                    isOnJob.set(false);
                }
            });
            executor.shutdown();
        } else {
            // Non-Wi-Fi reprints skip the probe and go straight to the kitchen queue with an empty
            // IP.
            callJob(table_code, order_no, "place_order_reprint", "", false);
        }
        isOnJob.set(false);
    }

    /**
     * Packs order number, print type, printer IP and the outside-printer flag into extras with
     * ServiceEmenuCartForKitc_ keys and hands the intent to
     * ServiceEmenuCartForKitchen.enqueueWork; the probe threads call it directly from their
     * background thread.
     */
    void callJob(String table_code,String order_no, String type_print, String ip_printer, boolean other_ip_printer){
        Intent serviceIntent = new Intent(this, ServiceEmenuCartForKitchen.class);
        serviceIntent.putExtra("ServiceEmenuCartForKitc_order_no", order_no);
        serviceIntent.putExtra("ServiceEmenuCartForKitc_type_print", type_print);
        serviceIntent.putExtra("ServiceEmenuCartForKitc_ip_printer", ip_printer);
        serviceIntent.putExtra("ServiceEmenuCartForKitc_ip_printer_outside", other_ip_printer);
        ServiceEmenuCartForKitchen.enqueueWork(this, serviceIntent);
    }

    /**
     * Shuts down any scheduler that is still running before making a new one, so repeated calls
     * from onCreate, onStartCommand and onConnected leave just one loop ticking.
     */
    private void startKeepAlive() {
        if (keepAliveExecutor != null && !keepAliveExecutor.isShutdown()) {
            keepAliveExecutor.shutdownNow();
        }
        // Initialize and start the ScheduledExecutorService
        keepAliveExecutor = Executors.newScheduledThreadPool(1);
        // Initial delay 0 means checkWebManager runs at once and then every KEEP_ALIVE_INTERVAL
        // seconds, for example at 0, 28 and 56 seconds.
        keepAliveExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                checkWebManager();
            }
        }, 0, KEEP_ALIVE_INTERVAL, TimeUnit.SECONDS); // Execute every 28 seconds
    }
    /*----------------------------Make WebSocket Connection----------------------------*/
    public void checkWebManager() {
        // Returns at once while isOnJob is set, so a tick never adds a second connect or ping on
        // top of one that has not been answered yet.
        if (isOnJob.get()) return;
        // The check itself runs on the single-thread executor, so connect and ping steps from the
        // keep-alive thread and the receiver run one at a time in submission order.
        executor.submit(() -> {
            // No manager yet: mark busy and build one; onConnected or onCloseSocket clears the
            // flag later.
            if (webSocketManager == null) {
                isOnJob.set(true);
                onConnecting();
            } else {
                // With an open socket a ping is sent and isOnJob stays set until onFeedbackPing;
                // if the socket is not open, this tick does nothing and the flag is left as it
                // was.
                if (webSocketManager.getWebSocket().isOpen()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("id", getId());
                        obj.put("project", "ezypos");
                        obj.put("type", "onlineUser");
                        obj.put("userId", getId());
                        isOnJob.set(true);
                        webSocketManager.sendPing();
                    } catch (JSONException e) {
                        Log.e(TAG, "checkWebManager: " + e);
                    }
                }
            }
        });

    }

    //running in background service
    protected void onConnecting() {
        // Builds a manager only when no attempt is pending; this service is passed as both the
        // first and the third constructor argument.
        if (!isConnecting.get()) {
            isConnecting.set(true);
            webSocketManager = new WebSocketManager(this, "wss://notify.example:7892/Notification", this);
        }
    }
    /**
     * Order matters here: both flags are cleared before startKeepAlive, because its first tick
     * runs at once and would be skipped by a leftover isOnJob.
     */
    @Override
    public void onConnected() {
        if (connectionCallback != null) {
            connectionCallback.onWebSocketConnected(); // Notify the listener that connection is established
        }
        //set default
        isOnJob.set(false);
        isConnecting.set(false);
        //run alive check
        startKeepAlive();
        //show notification
        if (!isNotificationDisplayed(NOTIFICATION_ID)) {
            // Posted again only when no active notification carries NOTIFICATION_ID, so a
            // connection that is still visible does not call startForeground again.
            createStickyNotification();
        }
        //notify clients
        Intent serviceIntent = new Intent(TAG_COMMAND_SERVER);
        serviceIntent.putExtra("is_close", true);
        sendBroadcast(serviceIntent);
    }
    /**
     * Listener set through setConnectionCallback; onWebSocketConnected runs on whatever thread
     * delivers onConnected.
     */
    public interface ConnectionCallback {
        void onWebSocketConnected();
    }
    /*----------------------------Close WebSocket Connection---------------------------*/
    @Override
    public void onCloseSocket() {
        // Drops the manager and clears both flags before calling checkWebManager, so that check
        // sees a null manager and starts a new connection at once instead of waiting for the next
        // tick.
        Log.d(TAG, "onCloseSocket: ");
        isOnJob.set(false);
        webSocketManager = null;
        isConnecting.set(false);
        checkWebManager();
    }
    @Override
    public void onStopSocket() {
        // Sets isOnJob and stops the keep-alive first, so no tick can start a new connection while
        // shutdown is pending; the rest runs 500 ms later on the main thread.
        isOnJob.set(true);
        isConnecting.set(false);
        stopKeepAlive();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            webSocketManager = null;
            if (branchManagerServiceBroadcast != null) {
                try {
                    // An IllegalArgumentException from a receiver that is already unregistered is
                    // ignored, so this path and the CLOSE command can both try to unregister.
                    unregisterReceiver(branchManagerServiceBroadcast);
                } catch (IllegalArgumentException ignore) {
                }
                branchManagerServiceBroadcast = null;
            }
            webSocketManager = null;
            //custom
            Intent serviceIntent = new Intent(TAG_COMMAND_SERVER);
            serviceIntent.putExtra("is_close", false);
            sendBroadcast(serviceIntent);
            //finish
            stopForeground(true);
            // stopForeground(true) has already removed the sticky notification; once no client is
            // still bound, stopSelf leads to onDestroy, which broadcasts is_close false again.
            stopSelf();
        }, 500);
    }
    /*----------------------------Close WebSocket Connection---------------------------*/

    @Override
    public void onFeedbackPing() {
        // Ping answered: clearing isOnJob lets the next keep-alive tick run its check.
        isOnJob.set(false);
    }

    /**
     * shutdownNow interrupts a running tick, and the field is set to null so the null test in
     * onStartCommand sees that no scheduler exists.
     */
    private void stopKeepAlive() {
        if (keepAliveExecutor != null) {
            keepAliveExecutor.shutdownNow();
            keepAliveExecutor = null;
        }
    }
    /*----------------------------Client WebSocket Connection---------------------------*/
    @Override
    public void unbindService(ServiceConnection conn) {
        Log.d(TAG, "unbindService: ");
        super.unbindService(conn);
    }
    /**
     * Returning true asks the system to call onRebind, not onBind, when a client binds again after
     * all clients have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind: ");
        return true;
    }
    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind: ");
        super.onRebind(intent);
    }
    /**
     * Sends through whatever manager is current; a caller has to wait for onWebSocketConnected,
     * because the field is null before onConnecting and after any close.
     */
    public void sendMessage(String message) {
        webSocketManager.send(message);
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same binder object.
        return binder;
    }
    /**
     * Field initialisers run when the service object is constructed, so binder is set before the
     * system can call onBind.
     */
    private final IBinder binder = new BranchManagerBinder();

    /*----------------------------Initial Service----------------------------*/
    @Override
    public void onCreate() {
        super.onCreate();

        // The receiver is registered as not exported, so broadcasts from other apps are not
        // delivered to it; a registration error is only logged.
        branchManagerServiceBroadcast = new BranchManagerServiceBroadcast();
        IntentFilter filterReceiver = new IntentFilter();
        filterReceiver.addAction(TAG_COMMAND_CLIENT);

        try {
            registerReceiver(branchManagerServiceBroadcast, filterReceiver, Context.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            Log.e(TAG, "startService: " + e);
        }

        // Goes foreground and starts the loop; the loop's immediate first tick builds the first
        // manager.
        createStickyNotification();
        startKeepAlive();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        // Each start command restarts the loop, so every start also triggers an immediate check;
        // START_STICKY asks the system to recreate the service after it is killed.
        if (keepAliveExecutor != null) {
            stopKeepAlive();
            startKeepAlive();
        } else {
            startKeepAlive();
        }
        return START_STICKY;
    }
    //show notification
    //notify on this device
    void createStickyNotification() {
        Notification notification;
        // From API 26 a channel has to exist before a notification can be posted to it, so the
        // channel is created first and the builder uses the same id string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = createNotificationChannel();
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
            notification = new NotificationCompat.Builder(this, getString(R.string.socket_foreground_channel_id))
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentTitle("Branch Manager")
                    .setContentText("Branch Manager currently is running")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(Notification.CATEGORY_SERVICE).build();
        } else {
            notification = new NotificationCompat.Builder(this, getString(R.string.socket_foreground_channel_id))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Branch Manager")
                    .setContentText("Branch Manager currently is running")
                    .setPriority(NotificationCompat.PRIORITY_HIGH).build();
        }
        // From API 33 the three-argument startForeground declares the data-sync service type;
        // below that the two-argument form is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        // instance is set only after startForeground has returned.
        instance = this;
    }
    /**
     * Posts a high-priority order alert with a custom sound whose tap opens the launch intent of
     * the package that owns the top running task.
     */
    void createOrderNotify(String title) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = createNotificationChannelOrder();
        if (channel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(channel);
        }
        if (mNotificationManager != null) {
            // Create an intent that will be fired when the user clicks the notification.
            ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            // Takes the base activity of the top running task to build the launch intent. With no
            // running task, the app's own package is used.
            List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
            ComponentName componentInfo = runningTasks.isEmpty() ? null : runningTasks.get(0).baseActivity;
            Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(componentInfo != null ? componentInfo.getPackageName() : getPackageName());

            // Request code 0 with FLAG_UPDATE_CURRENT means every order notification shares one
            // PendingIntent, updated to the newest launch intent; FLAG_IMMUTABLE keeps its intent
            // from being changed by other apps.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Create the notification builder
            //custom sound
            Uri uriCustomSound = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notification_sound);
            // setSound on the builder applies only below API 26; from API 26 the order channel's
            // own sound is used instead.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getString(R.string.push_notification_channel))
                    .setContentTitle("Online Order")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(getColor(R.color.colorPrimary))
                    .setColorized(true)
                    .setContentText(Html.fromHtml("Order received: " + title, Html.FROM_HTML_MODE_LEGACY))
                    .setSound(uriCustomSound)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setShowWhen(false)
                    .setContentIntent(pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (channel != null) {
                    mBuilder.setChannelId(channel.getId());
                }
            }

            try {
                // Example: at 14:05:09.123 the pattern HHmmssSSS gives 140509123; the largest
                // value, 235959999, still fits in an int.
                DateFormat DATE_FORMAT = new SimpleDateFormat("HHmmssSSS");
                int NOTIFICATION_ID = Integer.parseInt(DATE_FORMAT.format(new Date()));
                // Using the current time as the notification ID ensures uniqueness
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            } catch (Exception e) {
                Log.e(TAG, "onMessageReceived: " + e);
            }
        }
    }

    /**
     * getActiveNotifications lists only this app's notifications, so the check compares ids within
     * the app and ignores tags.
     */
    private boolean isNotificationDisplayed(int id) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Get all active notifications
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
        // Iterate through active notifications to check if the given id is present
        for (StatusBarNotification notification : activeNotifications) {
            if (notification.getId() == id) {
                return true; // Notification with the given id is currently displayed
            }
        }
        return false; // Notification with the given id is not currently displayed
    }
    /*----------------------------Notify Channel----------------------------*/
    NotificationChannel createNotificationChannel() {
        // check if build version is Android 8.0 or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel
            String CHANNEL_NAME = getString(R.string.socket_foreground_channel_name);
            String CHANNEL_ID = getString(R.string.socket_foreground_channel_id);
            // Channel id and name come from string resources; the id must match the one passed to
            // the builders in createStickyNotification.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    4);
            // VISIBILITY_PRIVATE shows the notification on a secure lock screen with its content
            // hidden.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            return mChannel;
        } else
            return null;
    }
    /**
     * Separate channel for order alerts, carrying the notification_sound resource with
     * notification-usage audio attributes.
     */
    NotificationChannel createNotificationChannelOrder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel
            String CHANNEL_NAME = getString(R.string.order_channel_name);
            String CHANNEL_ID = getString(R.string.order_channel_id);
            // Create sound channel for notification display
            //custom sound
            Uri sound = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.notification_sound);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    4);
            // Sound and attributes are set before the channel is registered in createOrderNotify,
            // since Android keeps a channel's sound from its first creation.
            mChannel.setSound(sound,
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            return mChannel;
        } else
            return null;
    }
    /*----------------------------Close Service----------------------------*/
    @Override
    public void onDestroy() {
        // shutdown lets an already submitted check finish but rejects any later submission.
        if (executor != null) {
            executor.shutdown(); // Stop the executor when the service is destroyed
        }
        //clear space
        branchManagerServiceBroadcast = null;
        Log.d(TAG, "onDestroy service: ");
        // Broadcasts is_close false so clients learn the service has ended even when it stops
        // through CLOSE rather than onStopSocket.
        Intent serviceIntent = new Intent(TAG_COMMAND_SERVER);
        serviceIntent.putExtra("is_close", false);
        sendBroadcast(serviceIntent);
        super.onDestroy();
    }

    @Override//run low memory
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory: ");
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only logs; the service does not stop itself when the app's task is removed.
        Log.d(TAG, "onTaskRemoved: ");
        super.onTaskRemoved(rootIntent);
    }
    /*----------------------------Specific Action----------------------------*/
    private class BranchManagerServiceBroadcast extends BroadcastReceiver {

        /**
         * Handles JSON commands sent on TAG_COMMAND_CLIENT; every command needs a manager, and
         * while there is none only the last else branch runs.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: ");
            String strConnect;
            JSONObject objCommand;
            if (webSocketManager != null) {
                strConnect = intent.getStringExtra(TAG_COMMAND_CLIENT_DATA);
                Log.d(TAG, "onReceive: " + strConnect);
                // A non-empty extra is parsed as JSON and dispatched on its command field; an
                // empty one stores a flag in preferences and then closes the socket.
                if (strConnect.length() > 0) {
                    try {
                        // getString throws JSONException when command is missing, which the outer
                        // catch logs; a command value that matches no case passes through the
                        // switch with no effect.
                        objCommand = new JSONObject(strConnect);
                        //action command
                        switch (objCommand.getString("command")) {
                            // Unregisters this receiver first so no later command is handled, then
                            // stops the loop and the service.
                            case "CLOSE":
                                if (branchManagerServiceBroadcast != null) {
                                    try {
                                        unregisterReceiver(branchManagerServiceBroadcast);
                                    } catch (IllegalArgumentException ignore) {
                                    }
                                    branchManagerServiceBroadcast = null;
                                }
                                Log.d(TAG, "onReceive: CLOSE RECEIVE COMMAND");
                                Log.d(TAG, "onReceive: close");
                                stopKeepAlive();
                                stopSelf();
                                break;
                            // Compares the requested id with the current manager's: a match or an
                            // empty id keeps this connection and runs a check at once; a different
                            // id closes the socket as replaced and clears the field, so the next
                            // check builds a new manager.
                            case "RECONNECT_WEB_SOCKET":
                                String idWeb = objCommand.getString("id");
                                if (!idWeb.isEmpty()) {
                                    if (idWeb.equals(webSocketManager.getId())) {
                                        //start show notification on need
                                        if (!isNotificationDisplayed(NOTIFICATION_ID)) {
                                            createStickyNotification();
                                        }
                                        checkWebManager();
                                    } else {
                                        webSocketManager.closeReplacedWebSocket();
                                        webSocketManager = null;
                                    }
                                } else {
                                    //start show notification on need
                                    if (!isNotificationDisplayed(NOTIFICATION_ID)) {
                                        createStickyNotification();
                                    }
                                    checkWebManager();
                                }
                                break;
                            // PAYMENT is accepted and does nothing.
                            case "PAYMENT":
                                break;
                            // Nothing is sent unless the command carries a job key; then one
                            // done_job message goes to each id in the manager's terminal array.
                            case "DONE_JOB":
                                try {
                                    if (objCommand.has("job")) {
                                        String order_no = objCommand.has("order") ? objCommand.getString("order") : "";
                                        String receive_id = webSocketManager.getId();
                                        // Send a request to the web socket to notify that the work is done
                                        if (webSocketManager.getArrTerminal() != null) {
                                            // Each send has its own try, so a failure for one
                                            // terminal does not stop the rest.
                                            for (int i = 0; i < webSocketManager.getArrTerminal().length(); i++) {
                                                try {
                                                    // The inner object goes under text as nested JSON,
                                                    // not as a string, and id_receive and id both carry
                                                    // this manager's id.
                                                    JSONObject objData = new JSONObject();
                                                    objData.put("function_", "done_job");
                                                    objData.put("id_receive", receive_id);
                                                    JSONObject object = new JSONObject();
                                                    object.put("id", receive_id);
                                                    object.put("project", "ezypos");
                                                    object.put("type", "message");
                                                    object.put("text", objData);
                                                    object.put("to", webSocketManager.getArrTerminal().getString(i));
                                                    webSocketManager.send(object.toString());
                                                } catch (Exception ignore) {
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ignore) {
                                }
                                break;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onReceive: " + e);
                    }
                } else {
                    //running in background service
                    SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
                    // Sets WebSocketManagerReq to true in shared preferences before the socket is
                    // closed below.
                    editor.putBoolean("WebSocketManagerReq",true);
                    if (editor.commit()){
                        editor.apply();
                    }
                    //force close
                    webSocketManager.closeWebSocket();
                }
            } else {
                Log.d(TAG, "onReceive: sdkkjdjhgkjbdv bvurvbr dw'f");
                EzyPosApplication.getSharedPreferences().getBoolean("app_config_change_", false);
            }
        }
    }
}
