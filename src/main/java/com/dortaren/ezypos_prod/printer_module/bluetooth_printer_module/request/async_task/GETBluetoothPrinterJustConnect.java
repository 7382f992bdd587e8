/*
 * Opens a Bluetooth connection to a printer by address on an AsyncTask worker thread, flushes it
 * once, then closes it and tells an IBluetoothPrinterTest callback whether that worked.
 * requestComplete starts a new GETRequest with the address as its only argument. doInBackground
 * passes the address to PrinterBluetoothIndependentConnect.onConnecting, whose callback either
 * flushes and tears down the socket and streams or reports failure. Success is posted to the main
 * looper only after every stream and the socket have been closed.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request.async_task;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.IPrinterBluetoothConnectingCallback;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.helper.IBluetoothPrinterTest;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.helper.PrinterBluetoothIndependentConnect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GETBluetoothPrinterJustConnect {
    private static final String TAG = "GETBluetoothPrinterJust";


    public GETBluetoothPrinterJustConnect() {
    }

    @SuppressLint("StaticFieldLeak")
    public void requestComplete(Context context, final String address, IBluetoothPrinterTest callback) {
        // Each call builds a new task, since an AsyncTask instance can be executed only once.
        GETRequest GETRequest = new GETRequest(context, callback);
        // The address arrives as strings[0] in doInBackground.
        GETRequest.execute(address);
    }

    @SuppressLint("StaticFieldLeak")
    class GETRequest extends AsyncTask<String, Integer, Integer> {
        Context context;
        IBluetoothPrinterTest callback;

        public GETRequest(Context context, IBluetoothPrinterTest callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(String... strings) {

            PrinterBluetoothIndependentConnect.onConnecting(context, strings[0], new IPrinterBluetoothConnectingCallback() {
                @Override
                public void onConnected(BluetoothSocket bluetoothSocket, OutputStream outputStream, InputStream inputStream) {
                    // Cleared on an IOException so that the finally block does not also post a
                    // success after the failure has been posted.
                    boolean is_allowed = true;
                    OutputStream out = null;


                    try {
                        // The socket's own output stream is kept separately so finally can close
                        // it along with the stream passed in.
                        out = bluetoothSocket.getOutputStream();
                        // This flush is the only I/O done, so an IOException here is what marks
                        // the connection as unusable.
                        outputStream.flush();
                    } catch (IOException e) {
                        Log.d(TAG, "onConnected: " + e);
                        is_allowed = false;
                        // Posting to the main looper runs the callback on the UI thread; the
                        // return below still runs the finally block before leaving.
                        new Handler(Looper.getMainLooper()).post(callback::onFailBluetoothPrinterTest);
                        return;
                    } finally {
                        // All closes share one try, so a failing close is logged and skips the
                        // later closes, but it does not change which outcome is reported.
                        try {
                            if (out != null) {
                                out.close();
                            }
                            if (outputStream != null) {
                                outputStream.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (bluetoothSocket != null) {
                                bluetoothSocket.close();
                                bluetoothSocket.isConnected();
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "onConnected: " + e);
                        }
                        //this last just to complete the process
                        if (is_allowed)
                            new Handler(Looper.getMainLooper()).post(callback::onCompleteBluetoothPrinterTest);
                    }
                }

                @Override
                public void onFailed(String message) {
                    // Unlike the success and IOException paths, this callback is called directly
                    // on whatever thread onConnecting reports from, not posted to the main looper.
                    callback.onFailBluetoothPrinterTest();
                }
            });
            //returning null means the result has already posted
            return null;
        }
    }
}
