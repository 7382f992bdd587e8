/*
 * Holds one saved printer in printerBluetooth and a process-wide connected flag.
 * startConnectDevice stores the printer, opens a connection only to test it, closes it and
 * broadcasts the result; reconnect repeats that with the stored printer. The private write helper
 * opens its own connection for each job and runs an IBluetoothWrite against the socket's stream,
 * then closes everything. Sale and report methods only pack extras and enqueue a job, so their
 * callback fires once the job is queued. A close command or a failed-job broadcast sets the flag
 * back to false.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request.service_;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.UtilsPrint;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlDataCloseReport;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterBluetooth;
import com.dortaren.ezypos_prod.printer_module.ConstantPrinter;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.IPrinterBluetoothConnectingCallback;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.helper.Constant_Var;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.helper.PrinterBluetoothIndependentConnect;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request.job_intent.PrinterBluetoothCloseJobIntent;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request.job_intent.PrinterBluetoothSaleJobIntent;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request.job_intent.PrinterBluetoothX_ReportJobIntent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Keeps the saved Bluetooth printer ready for the app: EzyPosApplication starts it (as a
 * foreground service) and binds it once Bluetooth is the chosen printer. Connecting is a status
 * probe through PrinterBluetoothIndependentConnect; its result is kept in isDeviceConnected and
 * broadcast as TAG_CONNECT_STATUS. Sale, X-report and close report go to the job intents beside
 * this class; the test slip and the QR image are written here, each over a fresh connection.
 */
public class PrinterBluetoothService extends Service {

    private static final String TAG = "PrinterBluetoothServic";

    public static final String TAG_CONNECT_STATUS = "com.dortaren.ezypos.CONNECT_STATUS";
    public static final String TAG_CONNECT_COMMAND = "com.dortaren.ezypos.CONNECT_COMMAND";
    public static final String TAG_PRINTER = "Printer_DEVICE_PRINTER";
    private static final String TAG_JOB_STATUS = "com.dortaren.ezypos.PrinterBluetoothJobInte";
    private static final String CHANNEL_ID = "printer_bluetooth_service";
    private static final int NOTIFICATION_ID = 7101;

    /**
     * Static, so it outlives a service instance and other classes read it through
     * isDeviceConnected(). It is volatile so a write from any thread is seen by those readers.
     */
    private static volatile boolean isDeviceConnected = false;

    private final IBinder binder = new LocalBinder();
    /**
     * Set only by startConnectDevice and null until then. While it is null, write reports a
     * disconnect, paperWidth falls back to 58 and jobIntent puts a null printer.
     */
    private MdlPrinterBluetooth printerBluetooth;

    public interface IPrinterBluetoothCallback {
        void onDonePrinterBluetooth();

        void onDisconnectPrinterBluetooth();
    }

    public class LocalBinder extends Binder {
        public PrinterBluetoothService getService() {
            return PrinterBluetoothService.this;
        }
    }

    public static boolean isDeviceConnected() {
        return isDeviceConnected;
    }

    /**
     * "close" on TAG_CONNECT_COMMAND stops the service; a failed job broadcast from the job
     * intents marks the printer disconnected.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TAG_CONNECT_COMMAND.equals(intent.getAction())) {
                // Any other command value is ignored and the service keeps running.
                if ("close".equals(intent.getStringExtra("command"))) {
                    isDeviceConnected = false;
                    stopSelf();
                }
            } else if (TAG_JOB_STATUS.equals(intent.getAction())) {
                // A broadcast without the status extra counts as success, so only an explicit
                // false clears the flag.
                if (!intent.getBooleanExtra(TAG_JOB_STATUS + ".STATUS", true)) {
                    isDeviceConnected = false;
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(TAG_CONNECT_COMMAND);
        filter.addAction(TAG_JOB_STATUS);
        // From Android 13 a receiver must say whether it is exported. Here it only takes
        // broadcasts sent from inside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is read, so the service goes to the foreground
        // even when no printer extra comes with it.
        startForeground(NOTIFICATION_ID, createNotification());
        if (intent != null) {
            MdlPrinterBluetooth printer = intent.getParcelableExtra(TAG_PRINTER);
            if (printer != null) {
                startConnectDevice(printer);
            }
        }
        // The system does not restart the service after killing it, so the flag stays false until
        // it is started again with a printer.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. The flag is cleared because no service is left
        // to track the printer.
        unregisterReceiver(commandReceiver);
        isDeviceConnected = false;
        super.onDestroy();
    }

    private Notification createNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_channel_printer_bluetooth), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.notification_channel_printer_bluetooth))
                .setContentText(getString(R.string.notification_printer_bluetooth_connected))
                .setOngoing(true)
                .build();
    }

    public void startConnectDevice(MdlPrinterBluetooth printer) {
        // Stored before the probe, so reconnect, paperWidth and jobIntent use this printer even if
        // the probe fails.
        printerBluetooth = printer;
        PrinterBluetoothIndependentConnect.onConnecting(this, printer.getAddress(), new IPrinterBluetoothConnectingCallback() {
            @Override
            public void onConnected(BluetoothSocket socket, OutputStream os, InputStream is) {
                // The connection is only a probe: its streams and socket are closed at once, and
                // every print opens its own.
                close(socket, os, is);
                onConnectResult(true);
            }

            @Override
            public void onFailed(String reason) {
                Log.d(TAG, "startConnectDevice: " + reason);
                onConnectResult(false);
            }
        });
    }

    private void onConnectResult(boolean isConnected) {
        isDeviceConnected = isConnected;
        Intent intent = new Intent(TAG_CONNECT_STATUS);
        // Limited to this app's package, so only in-app receivers hear the status.
        intent.setPackage(getPackageName());
        intent.putExtra(TAG_CONNECT_STATUS, isConnected);
        sendBroadcast(intent);
    }

    public void reconnect() {
        if (printerBluetooth != null) {
            startConnectDevice(printerBluetooth);
        }
    }

    public void onPrintTest() {
        // No callback is passed, so the test slip reports nothing back. A failed write still
        // broadcasts a disconnect.
        write(new IBluetoothWrite() {
            @Override
            public void write(OutputStream out) throws IOException {
                // Width in characters for the paper. The centred lines are padded to it and the
                // rule is filled to it.
                int paperMaxChar = Constant_Var.getCalcMaxChar(paperWidth());
                String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                StringBuilder rule = new StringBuilder();
                // Builds a line of '=' exactly paperMaxChar long; a width of 32 characters gives
                // 32 signs.
                for (int i = 0; i < paperMaxChar; i++) {
                    rule.append("=");
                }
                out.write(ConstantPrinter.TEXT_SIZE_NORMAL);
                out.write(ConstantPrinter.ALIGN_LEFT);
                out.write(UtilsPrint.convertToByteArray(UtilsPrint.createCenterText("* Test Printing", paperMaxChar, " ") + "\n"));
                out.write(UtilsPrint.convertToByteArray(UtilsPrint.createCenterText(dateTime, paperMaxChar, " ") + "\n"));
                out.write(UtilsPrint.convertToByteArray(rule + "\n"));
                out.write(UtilsPrint.convertToByteArray(UtilsPrint.createCenterText("Print Successfully", paperMaxChar, " ") + "\n"));
                out.write(new byte[]{0x1B, 0x64, 0x03});
                out.write(ConstantPrinter.CUT_PAPER);
            }
        }, null);
    }

    public void onPrintSale(MdlCashierInfo cashierInfo, MdlWholePackCart cart, boolean isRePrint, IPrinterBluetoothCallback callback) {
        Intent work = jobIntent();
        work.putExtra(PrinterBluetoothSaleJobIntent.TAG_CASHIER, cashierInfo);
        work.putExtra(PrinterBluetoothSaleJobIntent.TAG_CART, cart);
        work.putExtra(PrinterBluetoothSaleJobIntent.TAG_IS_RE_PRINT, isRePrint);
        PrinterBluetoothSaleJobIntent.enqueueWork(this, work);
        // Called right after queueing, so "done" means queued, not printed. A print failure
        // reaches this service only through the job-status broadcast. The callback must not be
        // null here.
        callback.onDonePrinterBluetooth();
    }

    public void onPrintXReport(MdlCashierInfo cashierInfo, MdlDataCloseReport report, IPrinterBluetoothCallback callback) {
        Intent work = jobIntent();
        work.putExtra(PrinterBluetoothX_ReportJobIntent.TAG_CASHIER, cashierInfo);
        work.putExtra(PrinterBluetoothX_ReportJobIntent.TAG_REPORT, report);
        // The X-report carries no re-print flag, unlike the sale and close jobs.
        PrinterBluetoothX_ReportJobIntent.enqueueWork(this, work);
        callback.onDonePrinterBluetooth();
    }

    public void onPrintCloseReport(MdlCashierInfo cashierInfo, MdlDataCloseReport report, boolean isRePrint, IPrinterBluetoothCallback callback) {
        Intent work = jobIntent();
        work.putExtra(PrinterBluetoothCloseJobIntent.TAG_CASHIER, cashierInfo);
        work.putExtra(PrinterBluetoothCloseJobIntent.TAG_REPORT, report);
        work.putExtra(PrinterBluetoothCloseJobIntent.TAG_IS_RE_PRINT, isRePrint);
        PrinterBluetoothCloseJobIntent.enqueueWork(this, work);
        // Like the sale, the callback fires once the job is queued.
        callback.onDonePrinterBluetooth();
    }

    /**
     * The QR image is scaled to the paper's dot width and printed centred, as the Wi-Fi QR job
     * prints it.
     */
    public void onPrintQr(Bitmap bitmap, IPrinterBluetoothCallback callback) {
        write(new IBluetoothWrite() {
            @Override
            public void write(OutputStream out) throws IOException {
                // Paper width in characters times 12 gives the dot width. If getCalcMaxChar
                // returned 32, the limit would be 384 dots.
                int dots = Constant_Var.getCalcMaxChar(paperWidth()) * 12;
                // Only wider images are scaled down; a narrower one prints at its own size.
                Bitmap image = bitmap.getWidth() > dots ? ConstantPrinter.resizeBitmap(bitmap, dots) : bitmap;
                out.write(ConstantPrinter.ALIGN_CENTER);
                ConstantPrinter.printImage(ConstantPrinter.getPixels(image), out);
                for (int i = 0; i < 6; i++) {
                    out.write(ConstantPrinter.LINE_FEED);
                }
                out.write(ConstantPrinter.CUT_PAPER);
            }
        }, callback);
    }

    private Intent jobIntent() {
        Intent work = new Intent();
        // Same key as PrinterBluetoothJobIntent.TAG_PRINTER. A null printer is put as a null
        // extra.
        work.putExtra("PrinterBluetoothJobInte", printerBluetooth);
        return work;
    }

    private int paperWidth() {
        // Falls back to 58 when no printer is stored or its width is zero or less. A stored 80
        // stays 80, a stored 0 gives 58.
        return printerBluetooth != null && printerBluetooth.getSizeWidthMm() > 0 ? printerBluetooth.getSizeWidthMm() : 58;
    }

    private interface IBluetoothWrite {
        void write(OutputStream out) throws IOException;
    }

    /**
     * Connects, writes, closes; the callback hears the result on the main looper. A failed
     * connection marks the printer disconnected.
     */
    private void write(IBluetoothWrite job, IPrinterBluetoothCallback callback) {
        // Reported straight away on the calling thread, not through the main looper like the other
        // outcomes.
        if (printerBluetooth == null) {
            if (callback != null) callback.onDisconnectPrinterBluetooth();
            return;
        }
        // Made here so the results posted from the connect callback reach the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        PrinterBluetoothIndependentConnect.onConnecting(this, printerBluetooth.getAddress(), new IPrinterBluetoothConnectingCallback() {
            @Override
            public void onConnected(BluetoothSocket socket, OutputStream os, InputStream is) {
                boolean isDone = false;
                try {
                    // Writes to the socket's own output stream, not to the os handed in.
                    OutputStream out = socket.getOutputStream();
                    job.write(out);
                    out.flush();
                    // Set only after the whole job and the flush succeed. Any IOException on the
                    // way leaves it false.
                    isDone = true;
                } catch (IOException e) {
                    Log.e(TAG, "write: " + e);
                } finally {
                    // Closed whether or not the write succeeded, and before the result is
                    // reported.
                    close(socket, os, is);
                }
                boolean finalIsDone = isDone;
                // A failed write counts as a lost printer: the flag is cleared and a status
                // broadcast goes out.
                if (!finalIsDone) onConnectResult(false);
                if (callback != null) {
                    mainHandler.post(() -> {
                        if (finalIsDone) callback.onDonePrinterBluetooth();
                        else callback.onDisconnectPrinterBluetooth();
                    });
                }
            }

            @Override
            public void onFailed(String reason) {
                // A failed connection clears the flag and broadcasts that first. Only then does
                // the callback hear of the disconnect on the main thread.
                onConnectResult(false);
                if (callback != null) mainHandler.post(callback::onDisconnectPrinterBluetooth);
            }
        });
    }

    /**
     * Closes the streams first, then the socket, and the socket only while it is still connected.
     * An IOException is logged and not rethrown.
     */
    private static void close(BluetoothSocket socket, OutputStream os, InputStream is) {
        try {
            if (os != null) os.close();
            if (is != null) is.close();
            if (socket != null && socket.isConnected()) socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close: " + e);
        }
    }
}
