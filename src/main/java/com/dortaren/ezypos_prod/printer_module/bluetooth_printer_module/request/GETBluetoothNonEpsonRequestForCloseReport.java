/*
 * Prints a shift close report to a Bluetooth printer found by its address, and shows a blocking
 * progress dialog while it runs. requestComplete packs the address and the reprint flag into
 * string parameters for an AsyncTask. That task's constructor shows the dialog on the calling
 * thread. doInBackground connects with up to three attempts, streams a plain-text report built
 * from the cashier and close-report models, and returns whether every write completed.
 * onPostExecute shows a toast on failure and dismisses the dialog. Dialog text changes by posting
 * onProgressUpdate to the main looper rather than through publishProgress.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsPrint;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlDataCloseReport;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlOrderPaymentType;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlOrderSale;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlSimpleSummaryReport;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class GETBluetoothNonEpsonRequestForCloseReport {
    private static final String TAG = "GETBluetoothNonEpsonReq";

    public GETBluetoothNonEpsonRequestForCloseReport() {}

    /**
     * Call this on the UI thread, because the task's constructor creates and shows a dialog and
     * AsyncTask must be executed from the main thread. The flag travels as the string "1" for a
     * reprint and "0" otherwise. doInBackground reads strings[0] as the address and strings[1] as
     * that flag.
     */
    public void requestComplete(Context context, String bluetoothAddress, MdlCashierInfo mdlCashierInfo, MdlDataCloseReport mdlDataCloseReport, boolean isReprint) {
        new GETRequest(context, mdlCashierInfo, mdlDataCloseReport).execute(bluetoothAddress, String.valueOf(isReprint ? 1 : 0));  // Ensure the order: macAddress, then isReprint
    }

    /**
     * Each print job gets a new instance, since AsyncTask runs an instance only once, so
     * currentRetryCount and the dialog fields start fresh for every report.
     */
    class GETRequest extends AsyncTask<String, Integer, Boolean> {
        /**
         * Only the closing dash rule uses this width, so the rule is 32 dashes long.
         */
        private static final int TOTAL_CHAR_LIMIT = 32;
        /**
         * Raw control sequences written around the text; this report sends only TEXT_SIZE_NORMAL,
         * ALIGN_LEFT and INIT.
         */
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
        TextView tvMessage;
        AlertDialog.Builder dialogBuilder;

        private Context context;
        private MdlCashierInfo mdlCashierInfo;
        private MdlDataCloseReport mdlDataCloseReport;
        /**
         * Counts failed connection attempts; connectToBluetoothPrinter stops once this reaches
         * maxRetryCount, so at most three attempts are made per job.
         */
        private int currentRetryCount = 0;
        private final int maxRetryCount = 3;
        private final int connectionTimeoutMillis = 5000;

        /**
         * Runs on the caller's thread before execute, so the dialog is already visible when
         * background work starts; the user cannot cancel it, and only onPostExecute dismisses it.
         */
        public GETRequest(Context context, MdlCashierInfo mdlCashierInfo, MdlDataCloseReport mdlDataCloseReport) {
            super();
            this.context = context;
            this.mdlCashierInfo = mdlCashierInfo;
            this.mdlDataCloseReport = mdlDataCloseReport;

            // Inflate a custom view for the progress dialog
            View view = LayoutInflater.from(context).inflate(R.layout.loading_indeterminate_progress_bar, null);
            tvMessage = view.findViewById(R.id.tv_message);
            tvMessage.setText("Finding Printer...");

            dialogBuilder = new AlertDialog.Builder(context);

            dialogBuilder.setView(view);
            // Make the dialog non-cancelable
            dialogBuilder.setCancelable(false);
            dialog = dialogBuilder.create();
            // Keeps the screen awake while connecting and printing; onPostExecute clears the flag
            // again.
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
            String bluetoothAddress = strings[0];
            // requestComplete only sends "1" or "0" here; this parse sits before the try, so it is
            // not covered by the catch below.
            boolean isReprint = Integer.parseInt(strings[1]) == 1;
            try {
                StringBuilder sbPrint = new StringBuilder();
                Log.d(TAG, "doInBackground: " + bluetoothAddress);
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(bluetoothAddress);

                // Attempt to connect to the Bluetooth printer with retries
                bluetoothSocket = connectToBluetoothPrinter(device);

                // bluetoothSocket is null when no socket was ever created; the
                // NullPointerException this throws is caught below and the task returns false.
                outputStream = bluetoothSocket.getOutputStream();

                //Run on main thread
                Handler handler = new Handler(Looper.getMainLooper());
                // Stage 6 switches the dialog to "Printing...".
                handler.post(() -> onProgressUpdate(6));

                // Build the receipt data
                outputStream.write(TEXT_SIZE_NORMAL);
                outputStream.flush();

                outputStream.write(ALIGN_LEFT);
                outputStream.flush();

                if (isReprint) {
                    sbPrint.append("*Re-Print Copy").append("\n\n");
                }

                sbPrint.append(UtilsPrint.createHeaderReceipt(mdlCashierInfo)).append("\n");
                sbPrint.append("Outlet ID   : " + mdlCashierInfo.getOutletId() + "\n");
                sbPrint.append("Outlet Name : " + mdlCashierInfo.getOutletName() + "\n");
                sbPrint.append("Terminal    : " + mdlCashierInfo.getTerminal() + "\n");
                sbPrint.append("Closing No  : " + mdlDataCloseReport.getClosingNo() + "\n");

                //summary
                sbPrint.append("\n");
                sbPrint.append("CASH IN DRAWER REPORT\n\n");
                sbPrint.append("Total Sales     : " + Utils.setDecimal2Points(mdlDataCloseReport.getTotalSale()) + "\n");
                sbPrint.append("Float In Amt    : " + Utils.setDecimal2Points(mdlDataCloseReport.getFloatIn()) + "\n");
                sbPrint.append("Float Out Amt   : " + Utils.setDecimal2Points(mdlDataCloseReport.getFloatOut()) + "\n");
                sbPrint.append("Cash Sales      : " + Utils.setDecimal2Points(mdlDataCloseReport.getCashSales()) + "\n");
                sbPrint.append("Cash In Drawer  : " + Utils.setDecimal2Points(mdlDataCloseReport.getCashInDrawer()) + "\n");

                sbPrint.append("\n");
                sbPrint.append("PAYMENT TYPE SALES REPORT\n\n");
                // Each payment type gets a heading and one block per sale group. Blocks and types
                // are separated by one blank line with none after the last, so three groups get
                // two gaps.
                for (int j = 0; j < mdlDataCloseReport.getOrderPaymentType().size(); j++) {
                    MdlOrderPaymentType mdlOrderPaymentType = mdlDataCloseReport.getOrderPaymentType().get(j);
                    sbPrint.append(mdlOrderPaymentType.getPaymentType() + " Transactions...\n\n");
                    for (int k = 0; k < mdlOrderPaymentType.getListPaySale().size(); k++) {
                        MdlOrderSale mdlOrderSale = mdlOrderPaymentType.getListPaySale().get(k);
                        sbPrint.append("Date        : " + mdlOrderSale.getGroupDt() + "\n");
                        sbPrint.append("Total Trans : " + mdlOrderSale.getTotalTrans() + "\n");
                        sbPrint.append("Total Sales : " + Utils.setDecimal2Points(mdlOrderSale.getTotal()) + "\n");
                        sbPrint.append("AVG Sales   : " + Utils.setDecimal2Points(mdlOrderSale.getAvgSales()) + "\n");

                        if (k + 1 != mdlOrderPaymentType.getListPaySale().size()) {
                            sbPrint.append("\n"); //gap next line
                        }

                    }

                    if (j + 1 != mdlDataCloseReport.getOrderPaymentType().size()) {
                        sbPrint.append("\n"); //gap next line
                    }
                }

                //refund
                if (mdlDataCloseReport.getRefund().size() > 0) {
                    sbPrint.append("\n");
                    sbPrint.append("REFUND REPORT...\n\n");
                    for (int i = 0; i < mdlDataCloseReport.getRefund().size(); i++) {
                        MdlSimpleSummaryReport mdlSimpleSummaryReport = mdlDataCloseReport.getRefund().get(i);
                        sbPrint.append("Date        : " + mdlSimpleSummaryReport.getGroupDt() + "\n");
                        sbPrint.append("Total Trans : " + mdlSimpleSummaryReport.getTotalTrans() + "\n");
                        sbPrint.append("Total Amt   : " + Utils.setDecimal2Points(mdlSimpleSummaryReport.getTotal()) + "\n");

                        if (i + 1 != mdlDataCloseReport.getRefund().size()) {
                            sbPrint.append("\n"); //gap next line
                        }
                    }
                }

                //end
                sbPrint.append("\n");
                sbPrint.append("END OF REPORT " + mdlDataCloseReport.getReportDt() + "\n");
                // Closes the body with a dash rule and no trailing newline; the feed lines written
                // next follow it directly.
                for (int i = 0; i < TOTAL_CHAR_LIMIT; i++) {
                    sbPrint.append("-");
                }

                outputStream.write(UtilsPrint.convertToByteArray(sbPrint.toString()));
                outputStream.flush();

                // Four newlines feed the paper past the last printed row.
                outputStream.write(UtilsPrint.convertToByteArray("\n\n\n\n"));
                outputStream.flush();

                // Short pause before resetting the printer
                try {
                    // An interrupt during the pause is only logged, so the reset still follows.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Reset the printer
                outputStream.write(INIT);
                outputStream.flush();

                // Close streams after writing
                outputStream.close();

                // The finally block still runs, closes the socket and then the already-closed
                // stream, and ignores errors from both so they cannot turn a success into false.
                return true;
            } catch (Exception e) {
                Log.e(TAG, "doInBackground: " + e);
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
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // A false result shows a toast; the dialog and its screen-on flag are cleared either
            // way, so the screen is not left blocked.
            if (!aBoolean) {
                Toast.makeText(context, "Failed to print close report", Toast.LENGTH_LONG).show();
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
         * Tries to connect up to maxRetryCount times and waits one second after each IOException;
         * an interrupt during that wait is swallowed and the next attempt still runs. On success
         * it breaks out with a connected socket. If every attempt fails, it returns the last
         * socket created, unconnected, or null if none was created.
         */
        private BluetoothSocket connectToBluetoothPrinter(BluetoothDevice device) {
            BluetoothSocket bluetoothSocket = null;
            while (currentRetryCount < maxRetryCount) {
                try {
                    Log.d(TAG, "connectToBluetoothPrinter: " + (currentRetryCount + 1));

                    //Run on main thread
                    Handler handler = new Handler(Looper.getMainLooper());
                    // Posts the attempt number (current count plus one) as the stage for
                    // onProgressUpdate.
                    handler.post(() -> onProgressUpdate(currentRetryCount + 1));

                    // Attempt to connect to the Bluetooth socket
                    bluetoothSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                    // connect() blocks this background thread until it succeeds or throws
                    // IOException.
                    bluetoothSocket.connect();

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
