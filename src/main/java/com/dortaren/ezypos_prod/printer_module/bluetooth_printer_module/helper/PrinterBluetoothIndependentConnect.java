/*
 * Connects to a Bluetooth printer by address on its own background thread. It first checks the
 * runtime permission, then makes up to MAX_TRIES socket attempts, each of which must get a ready
 * status byte from the printer within two seconds. A failed attempt closes its streams and socket
 * before the next one, and a successful one keeps them open. The result reaches the callback on
 * the worker thread, not the caller's thread: onFailed with a message, or onConnected with the
 * live socket and streams.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.helper;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.IPrinterBluetoothConnectingCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connects to a Bluetooth printer over RFCOMM on a background thread and
 * checks the printer status before handing the connection to the callback.
 */
public final class PrinterBluetoothIndependentConnect {

    private static final String TAG = "PrinterBluetoothIndepen";
    /**
     * Attempts per call; a printer that accepts the link but never answers costs three connects
     * plus up to six seconds of status waiting before onFailed.
     */
    static int MAX_TRIES = 3;

    public static void onConnecting(Context context, String address, IPrinterBluetoothConnectingCallback callback) {
        // A new single-thread pool is made per call, so onConnecting returns at once and the work
        // runs on that pool's thread.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.submit(() -> {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            OutputStream mOutputStream = null;
            InputStream mInputStream = null;
            BluetoothSocket mSocket = null;

            //Android 12 and above need BLUETOOTH_CONNECT, older versions need location permission
            String errorMsg = "";
            // If the permission is missing, the task reports onFailed and returns without
            // attempting a connection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "run: Build.VERSION.SDK_INT >= Build.VERSION_CODES.S");
                    callback.onFailed("Bluetooth permission not granted");
                    return;
                } else {
                    Log.d(TAG, "run: Build.VERSION.SDK_INT >= Build.VERSION_CODES.S not");
                }
            } else {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "run: else");
                    callback.onFailed("Location permission not granted");
                    return;
                } else {
                    Log.d(TAG, "run: else not");
                }
            }

            // Set only when the printer reports ready; the break at the end of that branch also
            // ends the loop.
            AtomicBoolean connected = new AtomicBoolean(false);
            connected.set(false);
            for (int i = 0; i < MAX_TRIES; i++) {
                if (connected.get()) break;

                Log.d(TAG, "onConnecting try: " + (i + 1));
                try {
                    UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                    // A fresh socket is created on every attempt, since a failed one was closed in
                    // the finally block below.
                    mSocket = device.createRfcommSocketToServiceRecord(uuid);
                    if (mSocket != null) {
                        // connect blocks until the link is up or throws IOException, which ends
                        // this attempt through the catch below.
                        mSocket.connect();
                        mOutputStream = mSocket.getOutputStream();
                        mInputStream = mSocket.getInputStream();
                        byte[] DLE_EOT_printer_status = new byte[3];
                        int printerReadyCheck = -1;

                        DLE_EOT_printer_status[0] = (byte) 16;
                        DLE_EOT_printer_status[1] = (byte) 4;
                        // The reply is one status byte. Bit 3 set (offline), or no reply within wait_time,
                        // is treated as not ready.
                        DLE_EOT_printer_status[2] = (byte) 1; //DLE EOT n, n = 1 ==> "Transmit printer status"

                        // Polls available every 50 ms for up to 2000 ms and reads one byte as soon
                        // as it arrives; if nothing is read, printerReadyCheck stays -1.
                        int wait_time = 2000;
                        mOutputStream.write(DLE_EOT_printer_status);
                        mOutputStream.flush();
                        long init = java.lang.System.currentTimeMillis();

                        while (java.lang.System.currentTimeMillis() - init < wait_time) {
                            if (mInputStream.available() > 0) {
                                printerReadyCheck = mInputStream.read();
                                Log.d(TAG, "Printer Response: " + printerReadyCheck + " ~> " + (printerReadyCheck & 0x08));
                                break;
                            }

                            try {
                                Thread.sleep(50); // wait for response
                            } catch (InterruptedException ex) {
                                Log.e(TAG, "Interrupted while waiting for printer response", ex);
                                break;
                            }
                        }
                        // Example: a reply of 18 gives 18 & 0x08 = 0, so the attempt succeeds; 26
                        // gives 8 and, like -1, counts as a failure, so the next try begins.
                        if (printerReadyCheck == -1 || (printerReadyCheck & 0x08) != 0) {
                            errorMsg = "No connection from printer";

                        } else {
                            // Clearing errorMsg matters because an earlier failed attempt may have
                            // set it, and both the finally block and the final report read an
                            // empty message as success.
                            errorMsg = "";
                            connected.set(true);

                            break;
                        }
                    }
                } catch (IOException ex) {
                    Log.e(TAG, "onConnecting: " + ex);
                    errorMsg = "No connection from printer";

                } finally {
                    // On success the streams and socket stay open because they go to onConnected;
                    // only a failed attempt releases them.
                    if (errorMsg.length() > 0) {
                        try {
                            if (mOutputStream != null) {
                                mOutputStream.close();
                                mOutputStream = null;
                            }
                            if (mInputStream != null) {
                                mInputStream.close();
                                mInputStream = null;
                            }
                            if (mSocket != null && mSocket.isConnected()) {
                                mSocket.close();
                                mSocket = null;
                            }
                        } catch (IOException ex) {
                            Log.e(TAG, "onConnected: " + ex);
                        }
                    }
                }
            }
            // errorMsg from the last attempt decides the result; after onConnected the callback
            // owns the open socket and streams, and nothing here closes them.
            if (errorMsg.length() > 0) {
                callback.onFailed(errorMsg);
            } else {
                callback.onConnected(mSocket, mOutputStream, mInputStream);
            }
        });
        // shutdown lets the submitted task finish but accepts no new work, so the pool's thread
        // ends once the attempt is done.
        executor.shutdown();
    }
}
