/*
 * Prints a sale receipt to a Bluetooth printer as plain text laid out on 32-character lines, doing
 * the work off the main thread. requestComplete starts a GETRequest task, and the task's
 * constructor shows a progress dialog that cannot be cancelled. doInBackground then connects over
 * RFCOMM, trying up to three times. It writes the receipt in sections: store header, status title,
 * invoice details, item list, totals and payment, then footer. Each section is built in a
 * StringBuilder and converted with UtilsPrint.convertToByteArray, with command byte arrays written
 * between sections. Progress text reaches the dialog through a main-looper Handler, and
 * onPostExecute closes the dialog and reports the result through the
 * IBluetoothNonEpsonRequestForSale callback.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request;

import android.app.Activity;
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

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Constant_Sales;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsPrint;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Holds no state of its own; each call creates and runs a fresh GETRequest, so separate calls use
 * separate sockets and dialogs.
 */
public class GETBluetoothNonEpsonRequestForSale {
    private static final String TAG = "GETBluetoothNonEpsonReq";

    /**
     * Must be called on the main thread, because the GETRequest constructor shows a dialog and
     * AsyncTask.execute has to run there. The reprint flag travels as "1" or "0" because the
     * task's parameters are Strings, and doInBackground parses it back with Integer.parseInt. The
     * Bluetooth address is passed through unchanged as the first parameter.
     */
    public void requestComplete(Context context, IBluetoothNonEpsonRequestForSale callback, String strBluetoothAddress, MdlCashierInfo cashierInfo, MdlWholePackCart cart, boolean isRePrint) {
        int intIsRePrint = isRePrint ? 1 : 0;
        new GETRequest(context, callback, cashierInfo, cart).execute(strBluetoothAddress, String.valueOf(intIsRePrint));
    }

    /**
     * Result callback; one of the two methods runs on the main thread from onPostExecute, and
     * neither runs when the callback passed in is null.
     */
    public interface IBluetoothNonEpsonRequestForSale {
        void onBluetoothCompleteNonEpsonRequestForSale();

        void onBluetoothNotCompleteNonEpsonRequestForSale();
    }

    /**
     * Single-use task: the retry counter is a field that is never reset, and an AsyncTask instance
     * can be executed only once. The Boolean result is true only when every write, including the
     * final INIT, finishes without an IOException.
     */
    class GETRequest extends AsyncTask<String, Integer, Boolean> {

        /**
         * Column width of one receipt line; createdSpace and countSpaceInBetween pad pairs of
         * strings to this width, and divider rows of '=' or '-' use exactly this many characters.
         */
        private static final int TOTAL_CHAR_LIMIT = 32;

        /**
         * Instance fields rather than static ones, so each task owns its own SimpleDateFormat
         * objects, which hold mutable state while formatting.
         */
        private final DateFormat DATE_FORMAT_ONLY = new SimpleDateFormat("dd/MM/yyyy");
        /**
         * "hh" gives a 12-hour clock and "aa" adds the AM/PM marker, so 14:05:09 prints as
         * 02:05:09 PM in an English locale.
         */
        private final DateFormat DATE_FORMAT_TIME = new SimpleDateFormat("hh:mm:ss aa");

        // Configurations
        final byte[] ALIGN_CENTER = {0x1B, 'a', 0x01};
        final byte[] ALIGN_LEFT = {0x1B, 'a', 0x00};
        final byte[] ALIGN_RIGHT = {0x1B, 'a', 0x02};
        final byte[] TEXT_SIZE_NORMAL = {0x1B, '!', 0x00};
        final byte[] TEXT_SIZE_LARGE = {0x1B, '!', 0x30};
        final byte[] INVERTED_COLOR_ON = {0x1D, 'B', 0x01};
        final byte[] BEEPER = {0x1B, 'B', 0x05, 0x05};
        final byte[] INIT = {0x1B, '@'};

        private IBluetoothNonEpsonRequestForSale callback;
        private Context context;

        /**
         * Created and shown in the constructor; onPreExecute shows it again only if it is hidden,
         * and onPostExecute dismisses it and clears the keep-screen-on flag.
         */
        AlertDialog dialog = null;
        AlertDialog.Builder dialogBuilder;
        /**
         * Message view inside the dialog layout; onProgressUpdate rewrites it as the task moves
         * from connecting to printing.
         */
        TextView tvMessage;

        private int status = 0;
        // Define the maximum number of retry attempts and the timeout period for each attempt
        private final int maxRetryCount = 3;
        /**
         * Counts failed connection attempts; connectToBluetoothPrinter stops once it reaches
         * maxRetryCount (3), and the value plus one is the progress code shown on the dialog.
         */
        private int currentRetryCount = 0;
        private final int connectionTimeoutMillis = 5000; // 5 seconds

        private MdlCashierInfo cashierInfo;
        private MdlWholePackCart cart;

        /**
         * Runs on the caller's thread, so the dialog is already visible before execute is called.
         * The layout must contain a TextView with id tv_message. FLAG_KEEP_SCREEN_ON keeps the
         * display awake until onPostExecute clears it, and the dialog is not cancelable, so the
         * user cannot close it while the task runs.
         */
        public GETRequest(Context context, IBluetoothNonEpsonRequestForSale callback, MdlCashierInfo cashierInfo, MdlWholePackCart cart) {
            this.context = context;
            this.callback = callback;
            this.cashierInfo = cashierInfo;
            this.cart = cart;

            View dialogLayout = LayoutInflater.from(context).inflate(R.layout.loading_indeterminate_progress_bar, null);
            tvMessage = (TextView) dialogLayout.findViewById(R.id.tv_message);
            tvMessage.setText("Finding Printer...");

            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(dialogLayout);
            dialogBuilder.setCancelable(false);

            dialog = dialogBuilder.create();
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dialog.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // The cast assumes the context is an Activity; any exception here, including a
                // failed cast, is swallowed and the task goes on without showing the dialog again.
                if (!((Activity) context).isFinishing() && !dialog.isShowing()) {
                    dialog.show();
                }
            } catch (Exception e) {

            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Progress codes: 1 is the first connection attempt, 2 to 4 are retries (code 3 shows
            // "Retry 2"), and 5 or more means the socket is open and printing has begun.
            // doInBackground sends 6 for printing.
            int val = values[0];

            if (val < 5) {
                if (val == 1) {
                    tvMessage.setText("Finding Printer");
                } else {
                    tvMessage.setText("Retry " + (val - 1));
                }
            } else {
                tvMessage.setText("Printing...");
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            // strings[0] is the printer address and strings[1] the reprint flag from
            // requestComplete; any value other than "1" gives an original print.
            String strBluetoothAddress = strings[0];
            int isRePrintInt = Integer.parseInt(strings[1]);

            boolean isRePrint = isRePrintInt == 1;

            MdlCartReceipt cardReceipt = cart.getReceiptOut();
            List<MdlCartProduct> listProduct = cardReceipt.getListProduct();

            // onProgressUpdate is posted straight to the main looper instead of going through
            // publishProgress, which still keeps every TextView change on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> onProgressUpdate(1));

            StringBuilder sbPrint = new StringBuilder();

            Log.d(TAG, "doInBackground: " + strBluetoothAddress);

            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // getRemoteDevice only builds a device object from the address. The connection is made
            // in connectToBluetoothPrinter, which blocks this background thread for up to three
            // attempts, pausing one second after each failure.
            BluetoothDevice printerDevice = mBluetoothAdapter.getRemoteDevice(strBluetoothAddress);
            BluetoothSocket socket = connectToBluetoothPrinter(printerDevice);
            // A null socket ends the task with false, which onPostExecute turns into
            // onBluetoothNotCompleteNonEpsonRequestForSale.
            if (socket == null) {
                return false;
            }

            // try-with-resources closes the output stream on every exit path; an IOException from
            // any write or flush skips the rest of the receipt and returns false.
            try (OutputStream outputStream = socket.getOutputStream()) {
                handler.post(() -> onProgressUpdate(6));

                // Normal size and left alignment are sent before the store header, so the header
                // prints with those settings.
                outputStream.write(TEXT_SIZE_NORMAL);
                outputStream.flush();
                outputStream.write(ALIGN_LEFT);
                outputStream.flush();

                /////////// DIV HEADER 2 - START ///////////

                if (isRePrint) {
                    // A reprint starts with a marker line followed by a blank line at the very top
                    // of the receipt.
                    sbPrint.append("*Re-Print Copy");
                    sbPrint.append("\n");
                    sbPrint.append("\n");
                }

                sbPrint.append(cashierInfo.getOutletName());
                sbPrint.append("\n");
                sbPrint.append("\n");
                // Each of the five header lines is appended as is, with a newline only when it is
                // non-empty, so an empty header leaves no blank row. These getters must not return
                // null, because equals is called on each result.
                sbPrint.append(cashierInfo.getHeaderReceipt1());
                if (!cashierInfo.getHeaderReceipt1().equals("")) {
                    sbPrint.append("\n");
                }
                sbPrint.append(cashierInfo.getHeaderReceipt2());
                if (!cashierInfo.getHeaderReceipt2().equals("")) {
                    sbPrint.append("\n");
                }
                sbPrint.append(cashierInfo.getHeaderReceipt3());
                if (!cashierInfo.getHeaderReceipt3().equals("")) {
                    sbPrint.append("\n");
                }
                sbPrint.append(cashierInfo.getHeaderReceipt4());
                if (!cashierInfo.getHeaderReceipt4().equals("")) {
                    sbPrint.append("\n");
                }
                sbPrint.append(cashierInfo.getHeaderReceipt5());
                if (!cashierInfo.getHeaderReceipt5().equals("")) {
                    sbPrint.append("\n");
                }
                // The telephone and fax lines always print, even when their values are empty.
                sbPrint.append("TEL:").append(cashierInfo.getOutletTel());
                sbPrint.append("\n");
                sbPrint.append("FAX:").append(cashierInfo.getOutletFax());
                sbPrint.append("\n");

                // The first write sends the whole header block; sbPrint is then replaced with a
                // new builder for later sections, so no text is sent twice.
                outputStream.write(UtilsPrint.convertToByteArray(sbPrint.toString()));
                outputStream.flush();
                /////////// DIV HEADER 2 - END ///////////

                /////////// DIV HEADER - START ///////////
                String receiptStatus = "INVOICE";
                // Both refunded states print the single REFUNDED label, and the comparison ignores
                // case; every other status prints INVOICE.
                if (cart.getReceiptOut().getStatus().equalsIgnoreCase(CartReceipt_Constant.STATUS_RECEIPT.REFUNDED.getValue())
                        || cart.getReceiptOut().getStatus().equalsIgnoreCase(CartReceipt_Constant.STATUS_RECEIPT.REFUNDED_CLOSE.getValue())) {
                    receiptStatus = CartReceipt_Constant.STATUS_RECEIPT.REFUNDED.getValue();
                }

                sbPrint = new StringBuilder();
                // The status title is centred, and alignment returns to left before the invoice
                // details that follow.
                outputStream.write(ALIGN_CENTER);
                outputStream.flush();
                sbPrint.append(receiptStatus);
                sbPrint.append("\n");

                outputStream.write(UtilsPrint.convertToByteArray(sbPrint.toString()));
                outputStream.flush();
                /////////// DIV HEADER - END ///////////

                /////////// DIV RECEIPT NO - START ///////////
                sbPrint = new StringBuilder();
                outputStream.write(ALIGN_LEFT);
                outputStream.flush();
                // createdSpace pads the pair to 32 columns: "INVOICE NO:1234" (15 characters) and
                // "COUNTER:T1" (10 characters) leave 7 spaces. When the pair is longer than 32, no
                // spaces are added and the two texts run together.
                String titleReceiptNo = "INVOICE NO:" + cardReceipt.getRun_no();
                String titleCounter = "COUNTER:" + cashierInfo.getTerminal();
                sbPrint.append(titleReceiptNo);
                sbPrint.append(createdSpace(titleReceiptNo, titleCounter));
                sbPrint.append(titleCounter);
                sbPrint.append("\n");
                // The table line appears only when the receipt has a non-empty table number.
                if (!cardReceipt.getTableNo().equals("")) {
                    String tableNoForFnb = "TABLE:" + cardReceipt.getTableNo();
                    sbPrint.append(tableNoForFnb);
                    sbPrint.append("\n");
                }
                // A name of up to 32 characters prints in full; a longer name is cut to its first
                // 10 characters.
                String textOperator = "OPERATOR:" + (cashierInfo.getNameCashier().length() > TOTAL_CHAR_LIMIT ? cashierInfo.getNameCashier().substring(0, 10) : cashierInfo.getNameCashier());
                sbPrint.append(textOperator);
                sbPrint.append("\n");
                // A member line prints only when customer info exists and is not marked as a
                // walk-in customer.
                if (cart.getReceiptOut().getCustomerInfo() != null) {
                    MdlCustomerInfo customerInfo = cart.getReceiptOut().getCustomerInfo();
                    if (!customerInfo.isWalkInCustomer()) {
                        String titleMember = "Member:";
                        String valueMemberName = customerInfo.getName();
                        sbPrint.append(titleMember);
                        sbPrint.append(valueMemberName);
                        sbPrint.append("\n");
                    }
                }
                /////////// DIV RECEIPT NO - END ///////////

                /////////// DIV DATE - START ///////////
                Date dtReceipt = null;
                // The created date must match Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS; if
                // parsing fails the exception is ignored and both date and time print as "-".
                try {
                    dtReceipt = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.parse(cardReceipt.getCreatedDate());
                } catch (
                        ParseException e) {

                }

                String titleDate = "-";
                String titleTime = "-";
                if (dtReceipt != null) {
                    titleDate = DATE_FORMAT_ONLY.format(dtReceipt);
                    titleTime = DATE_FORMAT_TIME.format(dtReceipt);
                }

                sbPrint.append(titleDate);
                sbPrint.append(createdSpace(titleDate, titleTime));
                sbPrint.append(titleTime);
                sbPrint.append("\n");
                // Column heading for the item list, with the amount column labelled in RM at the
                // right edge.
                sbPrint.append("Item/Barcode");
                sbPrint.append(createdSpace("Item/Barcode", "(RM)"));
                sbPrint.append("(RM)");
                sbPrint.append("\n");
                for (int i = 0; i < TOTAL_CHAR_LIMIT; i++) {
                    sbPrint.append("=");
                }
                sbPrint.append("\n");
                // Two rows of 32 '=' characters frame the item list; createListProduct supplies
                // the rows between them.
                sbPrint.append(createListProduct(listProduct));
                for (int i = 0; i < TOTAL_CHAR_LIMIT; i++) {
                    sbPrint.append("=");
                }
                sbPrint.append("\n");
                /////////// DIV DATE - END ///////////

                //////////// LINE QUANTITY - START ///////////
                int totalQuantity = 0;
                // A weight item adds 1 however much it weighs, and any other item adds its
                // quantity; 3 units of one product plus one weighed item give QUANTITY:4.
                for (MdlCartProduct product : listProduct) {
                    if (product.isWeightItem()) {
                        totalQuantity += 1;
                    } else
                        totalQuantity += product.getQuantity();
                }
                sbPrint.append("QUANTITY:").append(totalQuantity);
                sbPrint.append("\n");
                for (int i = 0; i < TOTAL_CHAR_LIMIT; i++) {
                    sbPrint.append("-");
                }
                sbPrint.append("\n");
                //////////// LINE QUANTITY - END ///////////

                //////////// LINE PAYMENT - START ///////////

                String titleTotalSales = "Total Sales";
                // Total Sales shows cart.getTotalCharges() formatted by Utils.setDecimal2Points,
                // while Rounding Adjustment prints the cart's string value as returned, without
                // reformatting.
                String valueTotalSales = Utils.setDecimal2Points(cart.getTotalCharges());
                sbPrint.append(titleTotalSales);
                sbPrint.append(createdSpace(titleTotalSales, valueTotalSales));
                sbPrint.append(valueTotalSales);
                sbPrint.append("\n");

                String titleRoundingAdjustment = "Rounding Adjustment";
                String valueRoundingAdjustment = cart.getTotalRoundingAdjustment();
                sbPrint.append(titleRoundingAdjustment);
                sbPrint.append(createdSpace(titleRoundingAdjustment, valueRoundingAdjustment));
                sbPrint.append(valueRoundingAdjustment);
                sbPrint.append("\n");

                // A cash voucher line appears only when the voucher serial number is non-empty,
                // and its amount prints with a leading minus sign.
                if (cardReceipt.getCashVoucherSerialNo().length() > 0) {
                    String titleNetTotal = "Voucher";
                    String valueVoucher = Utils.setDecimal2Points((float) cardReceipt.getCashVoucherAmount());
                    sbPrint.append(titleNetTotal);
                    sbPrint.append(createdSpace(titleNetTotal, valueVoucher));
                    sbPrint.append("-" + Utils.setDecimal2Points((float) cardReceipt.getCashVoucherAmount()));
                    sbPrint.append("\n");
                }

                // The special voucher line appears only for a positive amount, which also prints
                // as a negative.
                if (cardReceipt.getSpecialVoucherEvent() > 0) {
                    String titleNetTotal = "Special Voucher";
                    String valueVoucher = Utils.setDecimal2Points((float) cardReceipt.getSpecialVoucherEvent());
                    sbPrint.append(titleNetTotal);
                    sbPrint.append(createdSpace(titleNetTotal, valueVoucher));
                    sbPrint.append("-" + Utils.setDecimal2Points((float) cardReceipt.getSpecialVoucherEvent()));
                    sbPrint.append("\n");
                }

                // Net Total is read from the cart as is, not recomputed from the lines above it.
                String titleNetTotal = "Net Total";
                String valueNetTotal = Utils.setDecimal2Points(cart.getTotalNetCharges());
                sbPrint.append(titleNetTotal);
                sbPrint.append(createdSpace(titleNetTotal, valueNetTotal));
                sbPrint.append(valueNetTotal);
                sbPrint.append("\n");

                String typePayment = "Payment Method";
                String valueTypePayment = cart.getTypePayment();
                sbPrint.append(typePayment);
                sbPrint.append(createdSpace(typePayment, valueTypePayment));
                sbPrint.append(valueTypePayment);
                sbPrint.append("\n");

                // The transaction number prints under the label "Trxn No" when present. Otherwise
                // the receipt reference number prints under the same label, and nothing prints
                // when both are empty.
                if (cart.getReceiptOut().getGkashTrxnNo().equals("") == false) {
                    String typePaymentTrx = "Trxn No";
                    String valueTypePaymentTrx = cart.getReceiptOut().getGkashTrxnNo();
                    sbPrint.append(typePaymentTrx);
                    sbPrint.append(createdSpace(typePaymentTrx, valueTypePaymentTrx));
                    sbPrint.append(valueTypePaymentTrx);
                    sbPrint.append("\n");
                } else {
                    if (cart.getReceiptOut().getGkashReceiptReferenceNo().equals("") == false) {
                        String typePaymentTrx = "Trxn No";
                        String valueTypePaymentTrx = cart.getReceiptOut().getGkashReceiptReferenceNo();
                        sbPrint.append(typePaymentTrx);
                        sbPrint.append(createdSpace(typePaymentTrx, valueTypePaymentTrx));
                        sbPrint.append(valueTypePaymentTrx);
                        sbPrint.append("\n");
                    }
                }

                // The cash lines appear only when the payment type equals "CASH" exactly,
                // including case. Change is payment minus net charges, so paying 50.00 against a
                // net of 43.70 gives 6.30.
                if (cart.getTypePayment().equals("CASH")) {

                    String receivedCash = "Received Cash";
                    String valueReceivedCash = Utils.setDecimal2Points(cart.getTotalPayment());
                    sbPrint.append(receivedCash);
                    sbPrint.append(createdSpace(receivedCash, valueReceivedCash));
                    sbPrint.append(valueReceivedCash);
                    sbPrint.append("\n");

                    String change = "Change";
                    String valueChange = Utils.setDecimal2Points((cart.getTotalPayment() - cart.getTotalNetCharges()));
                    sbPrint.append(change);
                    sbPrint.append(createdSpace(change, valueChange));
                    sbPrint.append(Utils.setDecimal2Points((cart.getTotalPayment() - cart.getTotalNetCharges())));
                    sbPrint.append("\n");
                }

                for (int i = 0; i < TOTAL_CHAR_LIMIT; i++) {
                    sbPrint.append("-");
                }
                sbPrint.append("\n");
                //////////// LINE PAYMENT - END ///////////

                //////////// LINE FOOTER - START ///////////
                String strFooter1st = cashierInfo.getFooterReceipt1();
                String strFooter2nd = cashierInfo.getFooterReceipt2();
                String strFooter3rd = cashierInfo.getFooterReceipt3();
                String strFooter4th = cashierInfo.getFooterReceipt4();
                String strFooter5th = cashierInfo.getFooterReceipt5();
                // Footer lines follow the same rule as the header: an empty one adds no text and
                // no newline.
                sbPrint.append(strFooter1st);
                if (strFooter1st.equals("") == false) {
                    sbPrint.append("\n");
                }
                sbPrint.append(strFooter2nd);
                if (strFooter2nd.equals("") == false) {
                    sbPrint.append("\n");
                }
                sbPrint.append(strFooter3rd);
                if (strFooter3rd.equals("") == false) {
                    sbPrint.append("\n");
                }
                sbPrint.append(strFooter4th);
                if (strFooter4th.equals("") == false) {
                    sbPrint.append("\n");
                }
                sbPrint.append(strFooter5th);
                if (strFooter5th.equals("") == false) {
                    sbPrint.append("\n");
                }
                // The closing dashed row is followed by three newlines, which advance the paper
                // past the last printed row.
                for (int i = 0; i < TOTAL_CHAR_LIMIT; i++) {
                    sbPrint.append("-");
                }
                //////////// LINE FOOTER - END ///////////

                sbPrint.append("\n\n\n");

                // The whole body, from invoice details through the footer, goes out in this single
                // write.
                outputStream.write(UtilsPrint.convertToByteArray(sbPrint.toString()));
                outputStream.flush();
                // A 100 ms pause separates the body from the INIT command; an interrupt only
                // prints a stack trace, and the task goes on.
                try {
                    Thread.sleep(100);
                } catch (
                        InterruptedException e) {
                    e.printStackTrace();
                }

                // Reset the printer after the receipt body
                outputStream.write(INIT);
                outputStream.flush();

                // True is returned only after the INIT write and flush have succeeded.
                return true;
            } catch (IOException e) {
                Log.d(TAG, "doInBackground: " + e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean status) {
            // Runs on the main thread after doInBackground; the dialog is closed before the
            // callback fires, so callback code runs with the progress dialog already gone.
            super.onPostExecute(status);

            if (dialog != null) {
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            if (callback != null) {
                if (status)
                    callback.onBluetoothCompleteNonEpsonRequestForSale();
                else
                    callback.onBluetoothNotCompleteNonEpsonRequestForSale();
            }

        }

        /**
         * Returns the spaces needed to right-align val2 after val1 on a 32-column line; a negative
         * count gives an empty string. For example, "Total Sales" (11 characters) and "45.60" (5
         * characters) get 16 spaces.
         */
        String createdSpace(String val1, String val2) {
            StringBuilder sb = new StringBuilder();
            int countSpace = TOTAL_CHAR_LIMIT - (val1.length() + val2.length());
            for (int i = 0; i < countSpace; i++) {
                sb.append(" ");
            }
            return sb.toString();
        }

        /**
         * Gives the same count as createdSpace but as a number, for callers that append the spaces
         * themselves; the result can be negative, and then their loops add nothing.
         */
        int countSpaceInBetween(String val1, String val2) {
            return TOTAL_CHAR_LIMIT - (val1.length() + val2.length());
        }

        private BluetoothSocket connectToBluetoothPrinter(BluetoothDevice printerDevice) {
            BluetoothSocket socket = null;
            // Makes up to maxRetryCount attempts, and each attempt posts its progress code (1 to
            // 3) before trying. On an IOException the counter goes up and the thread sleeps one
            // second before the next attempt.
            while (currentRetryCount < maxRetryCount) {
                try {
                    Log.d(TAG, "connectToBluetoothPrinter: " + (currentRetryCount + 1));
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> onProgressUpdate(currentRetryCount + 1));

                    // Each attempt creates a fresh RFCOMM socket for the fixed service UUID;
                    // connect blocks until it succeeds or throws, and the socket is returned as
                    // soon as it connects.
                    socket = printerDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                    socket.connect();
                    // Connection successful
                    return socket;
                } catch (IOException e) {
                    Log.e(TAG, "Error connecting to Bluetooth socket: " + e.getMessage());
                    currentRetryCount++;
                    try {
                        Thread.sleep(1000); // Wait a bit before retrying
                    } catch (InterruptedException ex) {
                        // Handle interruption
                    }
                }
            }
            return socket;
        }

        /**
         * Builds the rows for every product, in list order, as one string. Each product gets its
         * description cut to 20 characters, an optional special-text line also cut to 20, the
         * barcode, a price line, an optional discount line and any add-on lines. A blank line
         * separates products, and an empty list gives an empty string.
         */
        String createListProduct(List<MdlCartProduct> listProduct) {
            StringBuilder sb = new StringBuilder();
            for (int h = 0; h < listProduct.size(); h++) {
                MdlCartProduct product = listProduct.get(h);

                String desc = product.getDesc();
                if (desc.length() > 20) {
                    desc = desc.substring(0, 20);
                }
                sb.append(desc);
                sb.append("\n");

                float ttlFinalPrice = 0;

                String special = product.getSpecialChar();
                if (special.equals("") == false) {
                    if (special.length() > 20) {
                        special = special.substring(0, 20);
                    }
                    sb.append(special);
                    sb.append("\n");
                }
                sb.append(product.getBarcode());
                sb.append("\n");
                float currPrice;
                // A positive changed price replaces the original unit price in every later
                // calculation for this row.
                if (product.getPriceChange() > 0) {
                    currPrice = product.getPriceChange();
                } else {
                    currPrice = product.getOriginalPricePerUnit();
                }
                // Products that are not weight products get promotion handling:
                // UtilsWholeCart.getPricePromo_and_Dis turns the currency and percent promotion
                // into a per-unit amount that is subtracted from the price. With a price of 10.00,
                // a promotion amount of 1.00 and quantity 3, the line reads "9.00*3" with a total
                // of 27.00.
                if (!Constant_Sales.isWeightProduct(product)) {
                    float ttlPromo = UtilsWholeCart.getPricePromo_and_Dis(currPrice, product.getAmountCurrencyPromotion(), product.getAmountPercentPromotion());
                    String unitPrice = Utils.setDecimal2Points(currPrice - ttlPromo);
                    String unitPriceQuantityTtl = unitPrice + "*" + Math.round(product.getQuantity());
                    String totalPrice = Utils.setDecimal2Points((product.getQuantity() * currPrice) - (product.getQuantity() * ttlPromo));
                    sb.append(unitPriceQuantityTtl);
                    int countSpace = countSpaceInBetween(unitPriceQuantityTtl, totalPrice);
                    for (int i = 0; i < countSpace; i++) {
                        sb.append(" ");
                    }
                    sb.append(totalPrice);
                    sb.append("\n");
                    // The discount is computed on the promotion-reduced unit price and printed
                    // times the quantity, so a 0.90 unit discount at quantity 3 shows -2.70; no
                    // line appears when it is zero.
                    ttlFinalPrice = currPrice - ttlPromo;

                    // Calculate Discount
                    float ttlDiscount = UtilsWholeCart.getPricePromo_and_Dis(
                            ttlFinalPrice, product.getAmountCurrencyDiscount(), product.getAmountPercentDiscount());

                    if (ttlDiscount > 0) {
                        String titleDiscount = "Discount amount";
                        String valueTtlDiscount = "-" + Utils.setDecimal2Points((product.getQuantity() * ttlDiscount));
                        sb.append(titleDiscount);
                        int countSpace1 = countSpaceInBetween(titleDiscount, valueTtlDiscount);
                        for (int i = 0; i < countSpace1; i++) {
                            sb.append(" ");
                        }
                        sb.append(valueTtlDiscount);
                        sb.append("\n");
                    }
                } else {
                    // Get Quantity
                    String qty;
                    if (Constant_Sales.isWeight(product)) {
                        qty = Utils.setDecimal2Points(product.getQuantity());
                    } else {
                        qty = String.valueOf(Math.round(product.getQuantity()));
                    }


                    float unitPrice = currPrice;

                    // A weighed quantity is formatted to two decimals with the weight type
                    // appended, and a ".00" fraction is dropped: 2.00 becomes "2" plus the type,
                    // while 1.35 stays "1.35" plus the type. Any other quantity prints as "1".
                    if (Constant_Sales.isWeightProduct(product)) {
                        if (Constant_Sales.isWeight(product)) {
                            qty = Utils.setDecimal2Points(product.getQuantity());
                            if (qty.contains(".")) {
                                String withoutDot = qty.substring(qty.indexOf(".") + 1);
                                if (withoutDot.equals("00")) {
                                    qty = qty.substring(0, qty.indexOf(".")) + product.getWeightType();
                                } else {
                                    qty = qty + product.getWeightType();
                                }
                            } else {
                                qty = qty + product.getWeightType();
                            }
                        } else {
                            qty = "1";
                        }
                    }

                    // No promotion is applied in this branch; the unit price is shown unchanged,
                    // followed by the formatted quantity.
                    String unitPriceQuantityTtl = Utils.setDecimal2Points(unitPrice) + "*" + qty;
                    // The line total here uses the current unit price times the raw quantity, as
                    // does the discount below.
                    String totalPrice = Utils.setDecimal2Points((product.getQuantity() * unitPrice));
                    sb.append(unitPriceQuantityTtl);
                    int countSpace = countSpaceInBetween(unitPriceQuantityTtl, totalPrice);
                    for (int i = 0; i < countSpace; i++) {
                        sb.append(" ");
                    }
                    sb.append(totalPrice);

                    // A discount line appears when either discount amount is positive. Its value
                    // comes from the unit price alone, so unlike in the other branch it is not
                    // multiplied by quantity. The row's newline is appended in both branches of
                    // this check.
                    if (product.getAmountCurrencyDiscount() > 0 || product.getAmountPercentDiscount() > 0) {
                        sb.append("\n");

                        String titleDiscount = "Discount amount";
                        float pDiscount = UtilsWholeCart.getPricePromo_and_Dis(currPrice, product.getAmountCurrencyDiscount(), product.getAmountPercentDiscount());
                        String totalCurrencyDiscount = Utils.setDecimal2Points(pDiscount);
                        String valueTtlDiscount = "-" + totalCurrencyDiscount;
                        sb.append(titleDiscount);
                        int countSpace1 = countSpaceInBetween(titleDiscount, valueTtlDiscount);
                        for (int i = 0; i < countSpace1; i++) {
                            sb.append(" ");
                        }
                        sb.append(valueTtlDiscount);
                        sb.append("\n");
                    } else {
                        sb.append("\n");
                    }
                }

                // Add-on names and prices are comma-separated lists paired by position, so the
                // price list needs at least as many entries as the names, and each price must
                // parse as a float. Each add-on prints indented three spaces, with its price times
                // the quantity, laid out by Utils.createdSpaceWithWord at 32 columns.
                if (product.getAddOnName().length() > 0) {
                    float addOnPrice = product.getAddOnPrice() * product.getQuantity();

                    String valueModifier = product.getAddOnName();

                    if (valueModifier.contains(",")) {
                        String[] listModifier = valueModifier.split(",");
                        String[] listModifierPrice = product.getAddOnNamePrice().split(",");
                        for (int i = 0; i < listModifier.length; i++) {
                            String modifierName = "   " + listModifier[i];
                            String modifierPrice = Utils.setDecimal2Points(Float.parseFloat(listModifierPrice[i]) * product.getQuantity());
                            String label = Utils.createdSpaceWithWord(modifierName, modifierPrice, TOTAL_CHAR_LIMIT);
                            sb.append(label);
                            sb.append("\n");
                        }
                    } else {
                        String modifierName = "   " + valueModifier;
                        String modifierPrice = Utils.setDecimal2Points(Float.parseFloat(product.getAddOnNamePrice()) * product.getQuantity());

                        String label = Utils.createdSpaceWithWord(modifierName, modifierPrice, TOTAL_CHAR_LIMIT);
                        sb.append(label);
                        sb.append("\n");
                    }
                }

                // Adds the blank separator only between products, never after the last one.
                if ((h + 1) != listProduct.size()) {
                    sb.append("\n");
                }
            }

            return sb.toString();
        }
    }
}
