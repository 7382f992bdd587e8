/*
 * Prints a short test ticket on a Bluetooth printer chosen by MAC address, sizing the text to the
 * paper width given in millimetres, and reports the outcome to an IBluetoothPrinterTest callback
 * on the main thread. onComplete passes the address and the width as text to a single-use
 * GETRequest. Its doInBackground parses the width back and connects through
 * PrinterBluetoothIndependentConnect.onConnecting. Once connected, it writes formatting commands,
 * a centred title, the current timestamp, a row of '=' and a closing line, then closes every
 * stream and the socket. Success is posted only after cleanup and only if no write threw.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request.async_task;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dortaren.ezypos_prod.helper.UtilsPrint;
import com.dortaren.ezypos_prod.printer_module.ConstantPrinter;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.IPrinterBluetoothConnectingCallback;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.helper.IBluetoothPrinterTest;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.helper.PrinterBluetoothIndependentConnect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GETBluetoothPrinterTest {
    private static final String TAG = "GETBluetoothPrinterTest";


    public GETBluetoothPrinterTest() {
    }


    public void onComplete(Context context, final String mac_address, final int width_mm, IBluetoothPrinterTest callback) {
        GETRequest GETRequest = new GETRequest(context, callback);
        // AsyncTask arguments here are all strings, so the width travels as text and is parsed
        // back in doInBackground.
        GETRequest.execute(mac_address, String.valueOf(width_mm));
    }

    class GETRequest extends AsyncTask<String, Integer, Integer> {
        Context context;
        IBluetoothPrinterTest callback;

        public GETRequest(Context context, IBluetoothPrinterTest callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(String... strings) {

            // For tasks started by onComplete this is the text from String.valueOf, so it parses
            // back to the same int.
            int width_mm_print = Integer.parseInt(strings[1]);


            PrinterBluetoothIndependentConnect.onConnecting(context, strings[0], new IPrinterBluetoothConnectingCallback() {
                @Override
                public void onConnected(BluetoothSocket bluetoothSocket, OutputStream outputStream, InputStream inputStream) {
                    boolean is_allowed = true;
                    OutputStream out = null;


                    try {
                        // Nothing is written to this stream; it is kept only so the finally block
                        // can close it. All ticket bytes go to the outputStream passed in.
                        out = bluetoothSocket.getOutputStream();

                        int dpi_printer = 203;
                        // Worked example: a width of 58 gives 203 * 58 = 11774, divided by 30.6 is
                        // about 384.8, and the cast truncates it to 384 px.
                        int width_px = (int) ((dpi_printer * width_mm_print) / 30.6);
                        // Each character is taken as 12 px wide, so 384 px gives 32 columns, used
                        // both for centring and for the length of the '=' row.
                        int charLimit = width_px / 12;
                        Log.d(TAG, "onPrintTest max char limit: " + charLimit);

                        // Current local time in the form yyyy-MM-dd HH:mm:ss, printed centred as
                        // the second line of the ticket.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date();
                        String str_date = formatter.format(date);

                        outputStream.write(ConstantPrinter.TEXT_SIZE_NORMAL);
                        outputStream.flush();
                        outputStream.write(ConstantPrinter.ALIGN_LEFT);
                        outputStream.flush();
                        // Each text line is centred within charLimit columns, padded with spaces,
                        // and encoded as GBK before sending.
                        outputStream.write(UtilsPrint.createCenterText("* Test Printing", charLimit, " ").getBytes("GBK"));
                        outputStream.flush();
                        outputStream.write(ConstantPrinter.LINE_FEED);
                        Log.d(TAG, "onPrintTest: " + str_date);
                        outputStream.write(UtilsPrint.createCenterText(str_date, charLimit, " ").getBytes("GBK"));
                        outputStream.flush();
                        outputStream.write(ConstantPrinter.LINE_FEED);
                        outputStream.flush();
                        // Builds exactly charLimit '=' characters, for example 32 for a 58 mm
                        // width.
                        StringBuilder line = new StringBuilder();
                        for (int i = 0; i < charLimit; i++) {
                            line.append("=");
                        }
                        outputStream.write(line.toString().getBytes("GBK"));
                        outputStream.flush();
                        outputStream.write(UtilsPrint.createCenterText("Print Successfully", charLimit, " ").getBytes("GBK"));
                        outputStream.flush();
                        outputStream.write(new byte[]{0x1B, 0x64, 0x03});
                        outputStream.write(new byte[]{0x1B, 0x69});
                        outputStream.flush();
                        outputStream.write(ConstantPrinter.BEEPER);
                        outputStream.flush();
                    } catch (IOException e) {
                        Log.d(TAG, "onConnected: " + e);
                        // Cleared so the finally block does not post a success after this failure;
                        // the return still runs finally first.
                        is_allowed = false;
                        new Handler(Looper.getMainLooper()).post(callback::onFailBluetoothPrinterTest);
                        return;
                    } finally {
                        // Both streams are closed, then the socket; a close error is logged, skips
                        // the remaining closes and leaves the reported outcome unchanged.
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
                    Log.d(TAG, "onFailed: " + message);
                    // Posted to the main looper like the write-failure path, so the callback
                    // always runs on the UI thread in this class.
                    new Handler(Looper.getMainLooper()).post(callback::onFailBluetoothPrinterTest);
                }
            });
            // This value carries no outcome; results reach the caller only through the callback.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Only logs; the callback is not notified here.
            Log.d(TAG, "onPostExecute");
        }
    }
}
