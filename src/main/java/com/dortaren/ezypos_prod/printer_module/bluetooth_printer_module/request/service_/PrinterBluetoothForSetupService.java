/*
 * Tests whether a Bluetooth printer answers a status request, and prints a test slip, each over an
 * RFCOMM socket opened on a background thread. Callers either start the service with an address
 * extra or bind through LocalBinder and call startConnectDevice. Both paths store the address in
 * deviceAddress and hand it to connectToDevice, whose result comes back as a broadcast carrying
 * status, address and message. connectToDevice makes up to MAX_RETRIES attempts, sends DLE EOT 1
 * and treats a reply byte with bit 0x08 clear as connected, closing the socket afterwards.
 * onPrintTest goes through onConnecting instead, which accepts any reply byte, then writes the
 * slip and reports back on the main thread, while onCheck does the status exchange synchronously
 * and only logs it.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request.service_;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.dortaren.ezypos_prod.helper.UtilsPrint;
import com.dortaren.ezypos_prod.printer_module.ConstantPrinter;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.IPrinterBluetoothConnectingCallback;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.IPrinterBluetoothUseCallback;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.PrinterBluetoothConnectionCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class PrinterBluetoothForSetupService extends Service {

    /**
     * Returned from every onBind call, so every client bound in the same process reaches this one
     * service instance through getService.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Period, in seconds, of the keep-alive schedule; the unit comes from TimeUnit.SECONDS in
     * startKeepAlive.
     */
    private static final int KEEP_ALIVE_INTERVAL = 30;
    /**
     * Number of passes connectToDevice makes before reporting failure; each pass that gets a
     * socket can wait up to 2 s for a reply, and an IOException adds a 500 ms pause.
     */
    private int MAX_RETRIES = 3;

    /**
     * Replaced by startKeepAlive and set to null by stopKeepAlive, so null means no schedule
     * exists.
     */
    private ScheduledExecutorService keepAliveExecutor;
    /**
     * Last address given to onStartCommand or startConnectDevice; read by the broadcast callbacks,
     * reconnect and onCheck.
     */
    private String deviceAddress;
    private static final String TAG = "PrinterBluetoothForSetu";
    /**
     * Written by the worker thread in connectToDevice and cleared by disconnectDevice; each
     * connectToDevice run resets it to false before its first pass.
     */
    private boolean isDeviceConnected = false;
    private final AtomicBoolean isBeingUse = new AtomicBoolean(false);

    /**
     * Used both as the broadcast action and as the key of its boolean connected extra.
     */
    public static final String TAG_CONNECT_STATUS = "com.dortaren.ezypos.setup.CONNECT_STATUS";
    /**
     * Extra key for the printer address, read from the start intent and written into each status
     * broadcast.
     */
    public static final String TAG_ADDRESS = "Printer_DEVICE_ADDRESS";
    /**
     * Extra key for connectToDevice's message, which stays empty when the first pass succeeds.
     */
    public static final String TAG_CONNECT_MESSAGE = "com.dortaren.ezypos.setup.CONNECT_MESSAGE";

    /**
     * Gives a bound client a direct reference to the service, which only works when client and
     * service share a process.
     */
    public class LocalBinder extends Binder {
        public PrinterBluetoothForSetupService getService() {
            return PrinterBluetoothForSetupService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            Log.d(TAG, "onStartCommand: " + intent.getStringExtra(TAG_ADDRESS));

            // The callbacks read this field when the attempt finishes, so the broadcast carries
            // whatever address was stored last.
            deviceAddress = intent.getStringExtra(TAG_ADDRESS);

            // connectToDevice returns at once and works on its own thread, so this try only
            // catches errors raised before that thread starts, such as a null intent at the log
            // line; failures inside the thread never reach it.
            connectToDevice(intent.getStringExtra(TAG_ADDRESS), new PrinterBluetoothConnectionCallback() {
                @Override
                public void onConnectionSuccess(boolean isConnected, String connectMassage) {
                    Log.d(TAG, "onConnectionSuccess: inStartCommand " + isConnected);
                    // Receivers filter on the action and read connected status, address and
                    // message from the extras; sendBroadcast runs on the worker thread.
                    Intent intent = new Intent(TAG_CONNECT_STATUS);
                    intent.putExtra(TAG_CONNECT_STATUS, isConnected);
                    intent.putExtra(TAG_ADDRESS, deviceAddress);
                    intent.putExtra(TAG_CONNECT_MESSAGE, connectMassage);
                    sendBroadcast(intent);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "onStartCommand: " + e);
        }

        return START_NOT_STICKY; // Service will not be recreated if killed
    }

    /**
     * Same flow as onStartCommand for a client bound through LocalBinder: stores the address,
     * starts connectToDevice and broadcasts its result.
     */
    public void startConnectDevice(String address) {

        deviceAddress = address;

        connectToDevice(address, new PrinterBluetoothConnectionCallback() {
            @Override
            public void onConnectionSuccess(boolean isConnected, String connectMassage) {
                Log.d(TAG, "onConnectionSuccess: in startConnectDevice " + isConnected);

                Intent intent = new Intent(TAG_CONNECT_STATUS);
                intent.putExtra(TAG_CONNECT_STATUS, isConnected);
                intent.putExtra(TAG_ADDRESS, deviceAddress);
                intent.putExtra(TAG_CONNECT_MESSAGE, connectMassage);
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Replaces any existing schedule with a fresh single-thread executor whose task runs at once
     * and then every KEEP_ALIVE_INTERVAL seconds.
     */
    private void startKeepAlive() {
        // Shutting down the old executor first keeps two schedules from running side by side.
        if (keepAliveExecutor != null && !keepAliveExecutor.isShutdown()) {
            keepAliveExecutor.shutdownNow();
        }

        keepAliveExecutor = Executors.newScheduledThreadPool(1);
        keepAliveExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
            }
        }, 0, KEEP_ALIVE_INTERVAL, TimeUnit.SECONDS);
    }

    /**
     * Does nothing when no executor exists; nulling the field makes a second call a no-op and lets
     * startKeepAlive create a new one.
     */
    private void stopKeepAlive() {
        if (keepAliveExecutor != null) {
            keepAliveExecutor.shutdownNow();
            keepAliveExecutor = null;
            Log.d(TAG, "stopKeepAlive: ");
        }
    }

    /**
     * A null or empty stored address skips the new attempt; otherwise the result arrives as the
     * usual status broadcast.
     */
    private void reconnect() {
        stopKeepAlive();
        if (deviceAddress != null && deviceAddress.length() > 0)
            startConnectDevice(deviceAddress);
    }

    /**
     * Runs the whole attempt sequence on a new thread and calls onConnectionSuccess from that
     * thread with the final flag and message, for failure as well as success. A missing permission
     * makes run return before the callback, so nothing is reported then.
     */
    void connectToDevice(String address, PrinterBluetoothConnectionCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // socket and outputStream live across passes so each pass can drop the previous
                // socket and the code after the loop can close the last ones.
                BluetoothSocket socket = null;
                OutputStream outputStream = null;
                InputStream inputStream;

                // Reset first so a flag left true by an earlier run does not end this loop before
                // any pass.
                isDeviceConnected = false;
                // Stays empty unless a pass fails; each failure overwrites it, so the callback
                // gets the most recent failure text.
                String message = "";

                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // getRemoteDevice throws IllegalArgumentException for a null or malformed address;
                // thrown here on the worker thread, it escapes run and no callback is made.
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

                // Each pass opens a fresh socket; a pass whose reply shows the printer online sets
                // the flag and breaks, every other outcome falls through to the next pass.
                for (int i = 0; i < MAX_RETRIES; i++) {
                    if (isDeviceConnected) break;


                    // Close runs only while the previous socket still reports connected.
                    if (socket != null) {
                        if (socket.isConnected()) {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                Log.e(TAG, "connectToDevice: " + e);
                            }
                        }

                        socket = null;

                    }
                    try {
                        // Checked on every pass; API S and later need BLUETOOTH_CONNECT for the
                        // socket calls, older versions are gated here on ACCESS_FINE_LOCATION.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            if (ActivityCompat.checkSelfPermission(PrinterBluetoothForSetupService.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                Log.d(TAG, "run: Build.VERSION.SDK_INT >= Build.VERSION_CODES.S");
                                // Leaves run entirely, skipping the remaining passes and the
                                // callback.
                                return;
                            }
                            Log.d(TAG, "run: Build.VERSION.SDK_INT >= Build.VERSION_CODES.S not");
                        } else {
                            if (ActivityCompat.checkSelfPermission(PrinterBluetoothForSetupService.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                Log.d(TAG, "run: else");
                                return;
                            }
                            Log.d(TAG, "run: else not");
                        }


                        // Serial Port Profile UUID, the same one onConnecting and onCheck use.
                        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

                        socket = device.createRfcommSocketToServiceRecord(uuid);

                        if (socket != null) {
                            // Connect and check for response
                            socket.connect();
                            // Reached only if connect returned; a failed connect throws
                            // IOException and skips to the catch without taking any stream.
                            outputStream = socket.getOutputStream();
                            inputStream = socket.getInputStream();

                            // Wait and verify response from the printer
                            byte[] checkCommand = new byte[]{0x10, 0x04, 0x01}; // DLE EOT 1: real-time status request
                            outputStream.write(checkCommand);
                            outputStream.flush();

                            // Poll for the printer's reply until the timeout expires
                            long startTime = System.currentTimeMillis();
                            // The window is measured from just after the flush; polling
                            // available() instead of calling read() keeps a silent printer from
                            // blocking this thread past 2 s.
                            int timeout = 2000; // 2 seconds
                            // -1 marks that no byte arrived; a byte from read() is 0 to 255, so
                            // the two never clash.
                            int response = -1;

                            // Read the response with a timeout
                            while (System.currentTimeMillis() - startTime < timeout) {
                                // Only the first reply byte is used; with 50 ms sleeps the 2 s
                                // window allows about 40 checks.
                                if (inputStream.available() > 0) {
                                    response = inputStream.read();
                                    Log.d(TAG, "Printer Response: " + response + " ~> " + (response & 0x08));
                                    break;
                                }
                                try {
                                    Thread.sleep(50); // Small delay before checking again
                                } catch (InterruptedException e) {
                                    Log.e(TAG, "Interrupted while waiting for printer response", e);
                                    // Interruption ends the wait with response still -1, so the
                                    // pass counts as no reply.
                                    break;
                                }
                            }

                            // Handle the response
                            if (response == -1) {
                                Log.e(TAG, "No response from printer within timeout");
                                message = "No response from printer within timeout";
                                isDeviceConnected = false;
                            } else if ((response & 0x08) == 0) {
                                // Bit 3 clear counts as online, matching onCheck: a reply of 0x12
                                // gives 0x12 & 0x08 = 0 and connects, while 0x1A gives 0x08 and
                                // takes the else branch.
                                Log.d(TAG, "connectToDevice: connected " + (response & 0x08));

                                isDeviceConnected = true;
                                // Leaves the loop with the socket still open; it is closed after
                                // the loop.
                                break;
                            } else {
                                Log.e(TAG, "No response from printer within timeout");
                                message = "No response from printer within timeout";
                                isDeviceConnected = false;
                            }


                            // Reached only by a pass that did not connect; the output stream of
                            // the last pass is closed once after the loop.
                            inputStream.close();
                        } else {
                            Log.d(TAG, "run: trying");
                        }


                    } catch (IOException e) {
                        // Covers a failed connect, write or read, then pauses 500 ms before the
                        // next pass.
                        Log.e(TAG, "connectToDevice: " + e);
                        message = "No connection from printer";
                        isDeviceConnected = false; // Connection failed
                        try {
                            Thread.sleep(500); // Adjust the sleep time as needed
                        } catch (InterruptedException ex) {
                            // Ignored
                        }
                    }

                    Log.d(TAG, "run connect: " + i);
                    // Runs at the end of each pass that did not break out; an active discovery
                    // scan is cancelled before the next connect.
                    if (bluetoothAdapter.isDiscovering()) {
                        bluetoothAdapter.cancelDiscovery();
                    }

                }

                Log.d(TAG, "run: " + isDeviceConnected);
                // After a failed run the reference is dropped, so the close below only reaches the
                // socket a successful pass left open.
                if (!isDeviceConnected) {
                    socket = null;
                }

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "connectToDevice: " + e);
                    }
                }
                if (socket != null) {
                    try {
                        if (socket.isConnected()) {
                            socket.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "connectToDevice: " + e);
                    }
                }

                // Reached once per run that gets past every permission check, with the flag and
                // whatever message the passes left.
                callback.onConnectionSuccess(isDeviceConnected, message);
            }
        }).start();
    }

    /**
     * Opens one connection with a 1 s reply window and no retries. On any reply, ownership of the
     * socket and streams passes to onConnected, which must close them. Otherwise onFailed is
     * called with a non-empty message. If the socket is null, neither callback runs.
     */
    void onConnecting(String address, IPrinterBluetoothConnectingCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                BluetoothSocket socket = null;

                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                String message = "";
                // Half the window connectToDevice allows; with 50 ms sleeps that is about 20
                // checks.
                int timeout = 1000; // 1 second

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(PrinterBluetoothForSetupService.this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "run: Build.VERSION.SDK_INT >= Build.VERSION_CODES.S");
                        // Here a missing permission is reported through onFailed before returning.
                        callback.onFailed("Bluetooth permission not granted");
                        return;
                    }
                    Log.d(TAG, "run: Build.VERSION.SDK_INT >= Build.VERSION_CODES.S not");
                } else {
                    if (ActivityCompat.checkSelfPermission(PrinterBluetoothForSetupService.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "run: else");
                        callback.onFailed("Location permission not granted");
                        return;
                    }
                    Log.d(TAG, "run: else not");
                }

                try {
                    UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

                    socket = device.createRfcommSocketToServiceRecord(uuid);

                    if (socket != null) {
                        // Connect and check for response
                        socket.connect();
                        OutputStream outputStream = socket.getOutputStream();
                        InputStream inputStream = socket.getInputStream();

                        // Wait and verify response from the printer
                        byte[] checkCommand = new byte[]{0x10, 0x04, 0x01}; // DLE EOT 1: real-time status request
                        outputStream.write(checkCommand);
                        outputStream.flush();

                        // Poll for the printer's reply until the timeout expires
                        long startTime = System.currentTimeMillis();

                        int response = -1;

                        // Read the response with a timeout
                        while (System.currentTimeMillis() - startTime < timeout) {
                            if (inputStream.available() > 0) {
                                response = inputStream.read();
                                Log.d(TAG, "Printer Response: " + response + " ~> " + (response & 0x01));
                                break;
                            }
                            try {
                                Thread.sleep(50); // Small delay before checking again
                            } catch (InterruptedException e) {
                                Log.e(TAG, "Interrupted while waiting for printer response", e);
                                break;
                            }
                        }


                        // Any reply byte counts, whatever its status bits, whereas connectToDevice
                        // requires bit 0x08 clear.
                        if (response != -1) {
                            message = "";
                            // onConnected runs synchronously on this worker thread; message stays
                            // empty, so onFailed is not called once it returns.
                            callback.onConnected(socket, outputStream, inputStream);
                        } else {
                            message = "No connection from printer";
                            // If this close throws, the catch below tries to close the socket
                            // again and sets the same message.
                            socket.close();
                        }

                    }


                } catch (IOException e) {
                    Log.e(TAG, "onConnecting: " + e);
                    message = "No connection from printer";
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ex) {
                            Log.e(TAG, "onConnecting: " + ex);
                        }
                    }
                }

                // One check covers both the no-reply and the IOException paths; the permission
                // paths already called onFailed and returned.
                if (message.length() > 0) {
                    callback.onFailed(message);
                }


            }
        }).start();
    }

    /**
     * Stops the keep-alive schedule and clears the flag; the class keeps no socket between calls,
     * so nothing else needs closing.
     */
    private void disconnectDevice() {

        stopKeepAlive();
        isDeviceConnected = false;
    }

    /**
     * Runs on the caller's thread and blocks in connect and read, so a call from the main thread
     * holds the UI until the printer answers or the socket fails; the status found goes only to
     * the log.
     */
    public void onCheck() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // An address that was never set, or is malformed, makes getRemoteDevice throw
        // IllegalArgumentException here, outside the try and its IOException handler.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);

        OutputStream outputStream = null;
        InputStream inputStream = null;

        BluetoothSocket socket = null;
        try {
            // Stop when the required permissions are missing
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On S and later this returns when BLUETOOTH_CONNECT is denied, since connect()
                // needs it.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // The finally block still runs on this return, but all three references are
                    // null, so nothing is closed.
                    return;
                }
            } else {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            // Open a connection socket
            socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")); // Use SPP UUID

            // Connect to the printer
            socket.connect();

            // Get input and output streams for communication
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            // Construct the raw ESC/POS command to get printer status
            byte[] command = {0x10, 0x04, 0x01}; // Command to get printer status

            // Write the command to the printer
            outputStream.write(command);

            // Read the response from the printer
            int response = inputStream.read();
            // read() blocks with no timeout and returns -1 at end of stream; -1 & 0x08 is 0x08, so
            // a closed stream is logged as offline.
            Log.d(TAG, "Printer Response: " + response + " ~> " + (response & 0x08));
            if ((response & 0x08) == 0) {
                Log.d(TAG, "Printer is online and ready.");
            } else {
                Log.d(TAG, "Printer is offline or not ready.");
            }

        } catch (IOException e) {
            // Log the exception
            Log.e(TAG, "Error communicating with Bluetooth printer: " + e.getMessage());
        } finally {
            // Close the streams and socket
            try {
                // Each close is guarded by a null check because the exception may come before that
                // resource was assigned.
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
                if (socket != null) socket.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing Bluetooth resources: " + e.getMessage());
            }
        }

    }

    /**
     * Opens its own connection through onConnecting and prints a fixed test slip; onDoneJob
     * follows whenever onConnected runs, onJobFailed when the connection fails, and both run on
     * the main thread.
     */
    public void onPrintTest(String address, int paperSize, IPrinterBluetoothUseCallback callback) {

        onConnecting(address, new IPrinterBluetoothConnectingCallback() {
            @Override
            public void onConnected(BluetoothSocket socket, OutputStream os, InputStream inputStream) {

                OutputStream os__ = null;

                try {

                    // Asks the socket for its output stream again instead of writing to os; both
                    // are closed in the finally block.
                    os__ = socket.getOutputStream();

                    // paperSize 58 gives 58 * 203 = 11774, (int)(11774 / 30.6) = 384, then 384 /
                    // 12 = 32 characters per line; 80 gives 530 / 12 = 44; 0 gives 0.
                    int paperMaxChar = ((int) (paperSize * 203 / 30.6) / 12);

                    isBeingUse.set(true);

                    Log.d(TAG, "onPrintTest max char limit: " + paperMaxChar);

                    // With no locale given, the format uses the device's default locale and time
                    // zone; the pattern gives 24-hour time with seconds.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String dateTime = dateFormat.format(new Date());

                    // Size and alignment commands go first so every line below prints at normal
                    // size from the left; centring is left to createCenterText with a space fill
                    // and the line width.
                    os__.write(ConstantPrinter.TEXT_SIZE_NORMAL);
                    os__.flush();

                    os__.write(ConstantPrinter.ALIGN_LEFT);
                    os__.flush();

                    // GBK encodes ASCII text to the same single bytes, so these English lines
                    // reach the printer unchanged.
                    os__.write(UtilsPrint.createCenterText("* Test Printing", paperMaxChar, " ").getBytes("GBK"));
                    os__.flush();
                    os__.write(ConstantPrinter.LINE_FEED);

                    Log.d(TAG, "onPrintTest: " + dateTime);

                    os__.write(UtilsPrint.createCenterText(dateTime, paperMaxChar, " ").getBytes("GBK"));
                    os__.flush();
                    os__.write(ConstantPrinter.LINE_FEED);
                    os__.flush();

                    // One '=' per character of line width, for example 32 for paperSize 58; it is
                    // written without a following LINE_FEED.
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < paperMaxChar; i++) {
                        stringBuilder.append("=");
                    }

                    os__.write(stringBuilder.toString().getBytes("GBK"));
                    os__.flush();

                    os__.write(UtilsPrint.createCenterText("Print Successfully", paperMaxChar, " ").getBytes("GBK"));
                    os__.flush();


                    // ESC d n prints the buffer and feeds n lines, here 3, before the cut command.
                    byte[] feedPaper = new byte[]{0x1B, 0x64, 0x03};
                    os__.write(feedPaper); // ESC d 3 for feeding paper

                    byte[] cut = new byte[]{0x1B, 0x69};
                    os__.write(cut); // ESC i for full cut
                    os__.flush();

                    os__.write(ConstantPrinter.BEEPER);
                    os__.flush();


                    Log.d(TAG, "onConnectionSuccess: ----------------------------------");

                } catch (IOException e) {
                    // Write errors are only logged; the finally block still posts onDoneJob, so it
                    // is reported for failed writes too.
                    Log.e(TAG, "onConnected: " + e);
                } finally {
                    try {
                        // os__ and os both come from the socket onConnecting handed over; closing
                        // them and then the socket ends that connection.
                        if (os__ != null) os__.close();
                        if (os != null) os.close();
                        if (inputStream != null) inputStream.close();
                        if (socket != null) {
                            if (socket.isConnected()) socket.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "onConnected: " + e);
                    }
                    // Posting to the main looper moves onDoneJob off the worker thread, 500 ms
                    // after the socket was closed.
                    new Handler(Looper.getMainLooper()).postDelayed(callback::onDoneJob, 500);
                }

            }

            @Override
            public void onFailed(String message) {
                // Failures arrive on onConnecting's worker thread and are forwarded to the main
                // thread without delay.
                new Handler(Looper.getMainLooper()).post(() -> callback.onJobFailed(message));
            }
        });

    }

}
