/*
 * Sends a short test page to a chosen Bluetooth printer and tells the user when it fails.
 * requestComplete starts an AsyncTask whose constructor shows a progress dialog the user cannot
 * cancel. doInBackground takes the address from the printer model and connects with up to three
 * attempts. It then writes a centered title and timestamp, a dash rule, a success line and a beep
 * command, and resets the printer. onPostExecute shows a toast if printing failed and dismisses
 * the dialog.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterBluetooth;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class GETBluetoothNonEpsonTestPrinter {
    private static final String TAG = "GETBluetoothNonEpsonTes";

    public GETBluetoothNonEpsonTestPrinter() {}

    /**
     * No task parameters are passed, because the printer address comes from the model given to the
     * constructor. Call this on the UI thread, since the constructor shows a dialog.
     */
    public void requestComplete(Context context, MdlPrinterBluetooth mdlPrinterBluetooth) {
        new GETRequest(context, mdlPrinterBluetooth).execute();
    }

    /**
     * Each test gets a new instance, so currentRetryCount starts at zero every time.
     */
    class GETRequest extends AsyncTask<String, Integer, Boolean> {
        private final DateFormat DATE_FORMAT_ONLY = new SimpleDateFormat("d MMMM yy hh:mm aa");
        private final DateFormat DATE_FORMAT_TIME = new SimpleDateFormat("hh:mm:ss aa");
        private static final int TOTAL_CHAR_LIMIT = 32;
        final byte[] ALIGN_CENTER = new byte[]{0x1B, 'a', 0x01};
        final byte[] ALIGN_LEFT = new byte[]{0x1B, 'a', 0x00};
        final byte[] ALIGN_RIGHT = new byte[]{0x1B, 'a', 0x02};
        final byte[] TEXT_SIZE_NORMAL = new byte[]{0x1B, '!', 0x00};
        final byte[] TEXT_SIZE_LARGE = new byte[]{0x1B, '!', 0x30};
        final byte[] INVERTED_COLOR_ON = {0x1D, 'B', 0x01};
        final byte[] BEEPER = {0x1B, 'B', 0x05, 0x05};
        final byte[] INIT = {0x1B, '@'};
        private int status = 0;
        AlertDialog dialog = null;
        ProgressBar progressBar;
        TextView tvMessage;
        AlertDialog.Builder dialogBuilder;

        private Context context;
        private MdlPrinterBluetooth bluetoothDevice;
        private int currentRetryCount = 0;
        private final int maxRetryCount = 3;
        private final int connectionTimeoutMillis = 5000;

        /**
         * Runs on the caller's thread, so the dialog is visible before background work begins;
         * only onPostExecute dismisses it, and it also clears the screen-on flag.
         */
        public GETRequest(Context context, MdlPrinterBluetooth bluetoothDevice) {
            super();
            this.context = context;
            this.bluetoothDevice = bluetoothDevice;

            // Inflate a custom view for the progress dialog
            View view = LayoutInflater.from(context).inflate(R.layout.loading_indeterminate_progress_bar, null);
            tvMessage = view.findViewById(R.id.tv_message);
            tvMessage.setText("Finding Printer...");

            dialogBuilder = new AlertDialog.Builder(context);

            dialogBuilder.setView(view);
            // Make the dialog non-cancelable
            dialogBuilder.setCancelable(false);
            dialog = dialogBuilder.create();
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values[0] < 5) {
                if (values[0] == 1) {
                    tvMessage.setText("Finding Printer");
                } else {
                    tvMessage.setText("Retry " + String.valueOf(values[0] - 1));
                }
            } else {
                tvMessage.setText("Printing...");
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            BluetoothSocket bluetoothSocket = null;
            OutputStream outputStream = null;
            try {
                // The timestamp uses this 24-hour pattern in the device's default time zone.
                SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();

                String msg = dtf.format(date) + "\n";

                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // getRemoteDevice throws IllegalArgumentException for a malformed address, and the
                // catch below handles it.
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(bluetoothDevice.getAddress());

                // Attempt to connect to the Bluetooth printer with retries
                bluetoothSocket = connectToBluetoothPrinter(device);

                // This throws if no attempt succeeded; the catch below then logs the error and the
                // task returns false.
                outputStream = bluetoothSocket.getOutputStream();

                //Run on main thread
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> onProgressUpdate(6));

                // Build the receipt data
                outputStream.write(ALIGN_CENTER);
                outputStream.flush();
                // Text is encoded as GBK; if that charset is unavailable, getBytes throws and the
                // task returns false.
                outputStream.write(("* Test Printing\n").getBytes("GBK"));
                outputStream.flush();
                outputStream.write((msg).getBytes("GBK"));
                outputStream.flush();

                //left
                outputStream.write(ALIGN_LEFT);
                outputStream.flush();
                String seperator1 = "";
                // Builds a rule of TOTAL_CHAR_LIMIT dashes, 32 here, and then adds a newline.
                for (int i = 0; i < TOTAL_CHAR_LIMIT; i++) {
                    seperator1 += "-";
                }

                seperator1 += "\n";
                outputStream.write(seperator1.getBytes("GBK"));
                outputStream.flush();

                //center
                outputStream.write(ALIGN_CENTER);
                outputStream.flush();

                // The two extra newlines feed the paper past the message.
                outputStream.write("Print Successfully\n\n\n".getBytes("GBK"));
                outputStream.flush();

                // The beep command goes out after the last text and before the reset.
                outputStream.write(BEEPER);
                outputStream.flush();

                // Short pause before resetting the printer
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Reset the printer
                outputStream.write(INIT);
                outputStream.flush();

                // The stream is not closed here; the finally block closes the socket and the
                // stream on both outcomes and ignores close errors.
                return true;
            } catch (Exception ex) {
                Log.e(TAG, "doInBackground: " + ex);
            } finally {
                // Close the Bluetooth socket and stream
                if (bluetoothSocket != null) {
                    try {
                        bluetoothSocket.close();
                    } catch (IOException e) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);
            // A false result shows a short toast; the dialog is cleaned up either way.
            if (!res) {
                Toast.makeText(context, "Printer is not printable", Toast.LENGTH_SHORT).show();
            }
            if (dialog != null) {
                // Clear the FLAG_KEEP_SCREEN_ON flag for the dialog
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }

        /**
         * Makes up to maxRetryCount attempts with a one-second wait after each IOException. It
         * returns the connected socket, or the last socket created, unconnected, when all attempts
         * fail.
         */
        private BluetoothSocket connectToBluetoothPrinter(BluetoothDevice device) {
            BluetoothSocket bluetoothSocket = null;
            while (currentRetryCount < maxRetryCount) {
                try {
                    Log.d(TAG, "connectToBluetoothPrinter: " + (currentRetryCount + 1));

                    //Run on main thread
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Posts the attempt number (current count plus one) for onProgressUpdate.
                    handler.post(() -> onProgressUpdate(currentRetryCount + 1));

                    // Attempt to connect to the Bluetooth socket
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Check for BLUETOOTH_CONNECT permission
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            // Only if the permission is granted, create the RFCOMM socket
                            bluetoothSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                            bluetoothSocket.connect();
                        }
                    } else {
                        // For devices running Android versions below Android 12, create the RFCOMM socket without permission check
                        bluetoothSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                        bluetoothSocket.connect();
                    }
                    // Connection successful, break out of the loop
                    break;
                } catch (IOException e) {
                    // Error occurred while trying to establish the connection
                    Log.e(TAG, "Error connecting to Bluetooth socket: " + e.getMessage());
                    currentRetryCount++;
                    try {
                        Thread.sleep(1000); // 1 second delay between retries
                    } catch (InterruptedException ie) {
                    }
                }
            }

            return bluetoothSocket;
        }
    }
}
