/*
 * Builds a plain-text closing report from cashier and closing-report models, prints it on a
 * networked receipt printer, and reports the outcome through a callback. requestComplete encodes
 * the reprint flag as a string and starts an AsyncTask. Its doInBackground builds the whole report
 * in one StringBuilder, opens a TCP socket to port 9100, and sends mode bytes, the text, a cut
 * command and a reset. Failures set two flags that onPostExecute reads on the main thread. A
 * connect failure also shows a "printer not found" alert, and any I/O failure calls onNotComplete
 * instead of onComplete.
 */
package com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.post_cart;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsPrint;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlDataCloseReport;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlOrderPaymentType;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlOrderSale;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlSimpleSummaryReport;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class GETNonEpsonRequestForCloseReport {

    private static final String TAG = "GETNonEpsonRequestForCl";

    /**
     * Called on the main thread from onPostExecute; exactly one of the two methods runs per print
     * job.
     */
    public interface INonEpsonRequestForCloseReport {
        void onCompleteNonEpsonRequestForCloseReport();
        void onNotCompleteNonEpsonRequestForCloseReport();
    }

    public GETNonEpsonRequestForCloseReport() {
    }

    public void requestComplete(Context context, INonEpsonRequestForCloseReport iNonEpsonRequestForCloseReport, String urlValue, MdlCashierInfo mdlCashierInfo, MdlDataCloseReport mdlDataCloseReport, boolean isReprint) {

        // AsyncTask parameters are all Strings, so the flag travels as "1" or "0" and is parsed
        // back in doInBackground; e.g. isReprint true gives "1", and parseInt("1") == 1 restores
        // true.
        int isReprintInt = 0;
        if (isReprint) {
            isReprintInt = 1;
        }

        GETRequest getRequest = new GETRequest(context, iNonEpsonRequestForCloseReport, mdlCashierInfo, mdlDataCloseReport);
        getRequest.execute(urlValue, String.valueOf(isReprintInt));

    }

    /**
     * Static nested class, so it holds no reference to the outer object; everything it needs comes
     * through the constructor.
     */
    static class GETRequest extends AsyncTask<String, Integer, Integer> {

        private Context context;
        private MdlCashierInfo cashierInfo;
        private MdlDataCloseReport closingReport;
        private INonEpsonRequestForCloseReport callback;

        /**
         * Receipt width in characters; it sets the length of the closing dash rule and is used by
         * both spacing helpers.
         */
        private int TOTAL_CHAR_IN_RECEIPT = 40;
        private int TOTAL_SPACE_IN_RECEIPT_RM_TITLE = 39;

        private final DateFormat DATE_FORMAT_ONLY = new SimpleDateFormat("d MMMM yy hh:mm aa");
        private final DateFormat DATE_FORMAT_TIME = new SimpleDateFormat("hh:mm:ss aa");

        final byte[] ALIGN_CENTER = new byte[]{0x1B, 0x61, 0x01};
        final byte[] ALIGN_LEFT = new byte[]{0x1B, 0x61, 0x00};
        final byte[] ALIGN_RIGHT = new byte[]{0x1B, 0x61, 0x02};
        final byte[] TEXT_SIZE_NORMAL = new byte[]{0x1B, 0x21, 0x00};
        final byte[] TEXT_SIZE_LARGE = new byte[]{0x1B, 0x21, 0x30}; //Text 2x Large
        final byte[] INVERTED_COLOR_ON = new byte[]{0x1D, 0x42, 0x01};
        final byte[] BEEPER = new byte[]{0x1B, (byte) 0x42, 0x05, 0x05};
        final byte[] INIT = {(byte) 0x1B, 0x40}; // RESET
        /**
         * Both flags are set on the background thread and read only in onPostExecute, which
         * AsyncTask runs after doInBackground returns.
         */
        boolean isConnectFailed = false;
        boolean isPrintFailed = false;

        public GETRequest(Context context, INonEpsonRequestForCloseReport callback, MdlCashierInfo mdlCashierInfo, MdlDataCloseReport mdlDataCloseReport) {
            this.context = context;
            this.callback = callback;
            this.cashierInfo = mdlCashierInfo;
            this.closingReport = mdlDataCloseReport;
        }

        @Override
        protected Integer doInBackground(String... strings) {

            // strings[0] is the printer host; strings[1] is the reprint flag encoded by
            // requestComplete.
            boolean isReprint = Integer.parseInt(strings[1]) == 1;
            Socket printSocket = null;
            InputStream readInputStream = null;
            OutputStream sendOutPutStream = null;

            try {
                StringBuilder sbPrint = new StringBuilder();

                printSocket = new Socket();
                printSocket.connect(new InetSocketAddress(strings[0], 9100), 5000);
                readInputStream = printSocket.getInputStream();
                sendOutPutStream = printSocket.getOutputStream();

                // Normal size and left alignment are sent before any text, so the report does not
                // depend on a mode an earlier job left on the printer.
                sendOutPutStream.write(TEXT_SIZE_NORMAL);
                sendOutPutStream.flush();
                sendOutPutStream.write(ALIGN_LEFT);
                sendOutPutStream.flush();

                // The reprint marker is the first line of the printout, above the header.
                if (isReprint) {
                    sbPrint.append("*Re-Print Copy");
                    sbPrint.append("\n\n");
                }

                sbPrint.append(UtilsPrint.createHeaderReceipt(cashierInfo));
                sbPrint.append("\n");
                sbPrint.append("Outlet ID   : " + cashierInfo.getOutletId() + "\n");
                sbPrint.append("Outlet Name : " + cashierInfo.getOutletName() + "\n");
                sbPrint.append("Terminal    : " + cashierInfo.getTerminal() + "\n");

                sbPrint.append("Closing No  : " + closingReport.getClosingNo() + "\n");

                sbPrint.append("\n");

                sbPrint.append("CASH IN DRAWER REPORT" + "\n\n");
                sbPrint.append(
                        "Total Sales     : " +
                        Utils.setDecimal2Points(closingReport.getTotalSale()) + "\n");
                sbPrint.append(
                        "Float In Amt    : " +
                        Utils.setDecimal2Points(closingReport.getFloatIn()) + "\n");
                sbPrint.append(
                        "Float Out Amt   : " +
                        Utils.setDecimal2Points(closingReport.getFloatOut()) + "\n");

                sbPrint.append(
                        "Cash Sales      : " +
                        Utils.setDecimal2Points(closingReport.getCashSales()) + "\n");
                sbPrint.append(
                        "Cash In Drawer  : " +
                        Utils.setDecimal2Points(closingReport.getCashInDrawer()) + "\n");

                sbPrint.append("\n");

                sbPrint.append("PAYMENT TYPE SALES REPORT" + "\n\n");
                // Each payment type gets a heading, then one block per sale group. Blank lines go
                // only between blocks, so three sale groups get two separators and nothing follows
                // the last one.
                for (int indexPaymentType = 0; indexPaymentType < closingReport.getOrderPaymentType().size(); indexPaymentType++) {
                    MdlOrderPaymentType orderPaymentType = closingReport.getOrderPaymentType().get(indexPaymentType);

                    sbPrint.append(orderPaymentType.getPaymentType() + " Transactions..." + "\n\n");

                    for (int indexOrderSale = 0; indexOrderSale < orderPaymentType.getListPaySale().size(); indexOrderSale++) {
                        MdlOrderSale mdlOrderSale = orderPaymentType.getListPaySale().get(indexOrderSale);

                        sbPrint.append("Date        : " + mdlOrderSale.getGroupDt() + "\n");
                        sbPrint.append("Total Trans : " + mdlOrderSale.getTotalTrans() + "\n");
                        sbPrint.append("Total Sales : " + Utils.setDecimal2Points(mdlOrderSale.getTotal()) + "\n");
                        sbPrint.append("AVG Sales   : " + Utils.setDecimal2Points(mdlOrderSale.getAvgSales()) + "\n");

                        if (indexOrderSale + 1 != orderPaymentType.getListPaySale().size())
                            sbPrint.append("\n");
                    }
                    // The same rule one level up: a blank line between payment types, but none
                    // after the last.
                    if (indexPaymentType + 1 != closingReport.getOrderPaymentType().size())
                        sbPrint.append("\n");
                }

                // The refund section, with its leading blank line and title, is printed only when
                // there is at least one refund entry.
                if (closingReport.getRefund().size() > 0) {
                    sbPrint.append("\n");
                    sbPrint.append("REFUND REPORT..." + "\n\n");
                    for (int indexRefund = 0; indexRefund < closingReport.getRefund().size(); indexRefund++) {
                        MdlSimpleSummaryReport refundItem = closingReport.getRefund().get(indexRefund);

                        sbPrint.append("Date        : " + refundItem.getGroupDt() + "\n");
                        sbPrint.append("Total Trans : " + refundItem.getTotalTrans() + "\n");
                        sbPrint.append("Total Amt   : " + Utils.setDecimal2Points(refundItem.getTotal()) + "\n");

                        if (indexRefund + 1 != closingReport.getRefund().size())
                            sbPrint.append("\n");
                    }
                }

                sbPrint.append("\n");

                sbPrint.append("END OF REPORT " + closingReport.getReportDt() + "\n");
                // Ends the report with a rule of 40 dashes.
                for (int i = 0; i < TOTAL_CHAR_IN_RECEIPT; i++) {
                    sbPrint.append("-");
                }

                // The whole report goes out in one write; the three trailing newlines advance the
                // paper before the cut command.
                sendOutPutStream.write(UtilsPrint.convertToByteArray(sbPrint.toString() + "\n\n\n")); //PRINT
                sendOutPutStream.flush();
                // The cut is sent only after the text has been flushed, so it follows all printed
                // lines.
                sendOutPutStream.write(new byte[] {
                        0x1D, 0x56, 65, 16  // feed and cut
                });
                sendOutPutStream.flush();
                // The reset returns the printer to default modes for the next job.
                sendOutPutStream.write(INIT); // RESET
                sendOutPutStream.flush();

                // On success the streams and socket are closed here; the finally block closes them
                // again, and closing an already closed socket has no effect.
                readInputStream.close();
                sendOutPutStream.close();
                printSocket.close();

            } catch (IOException e) {

                // The exception's string form (class name and message) is what the connect check
                // below matches.
                String errorResponse = "" + e;
                isPrintFailed = true;
                // A connect failure is detected by matching the exception text; any I/O error
                // ends in the not-complete callback.
                if (errorResponse.contains("failed to connect")) {
                    isConnectFailed = true;
                }

            } finally {

                // Closes whatever was opened when an exception skipped the closes above; each
                // object is null-checked because the failure can happen before it is created.
                try {
                    if (readInputStream != null) {
                        readInputStream.close();
                    }
                    if (sendOutPutStream != null) {
                        sendOutPutStream.close();
                    }
                    if (printSocket != null) {
                        printSocket.close();
                    }
                } catch (IOException e) {
                    Log.e("BranchManagerService", "Error closing resources: " + e.getMessage());
                }

            }

            // The return value is not used; the outcome travels through the two flags.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            if (isConnectFailed) {
                try {
                    // The alert is skipped while the Activity is finishing. Any exception here,
                    // such as a ClassCastException when the context is not an Activity, is
                    // swallowed, so the callback below still runs.
                    if (!((Activity) context).isFinishing()) {
                        Utils.showAlert(context,
                                context.getString(R.string.lbl_alert),
                                context.getString(R.string.message_printer_does_not_found));
                    }
                } catch (Exception e) {}
            }

            // The completion callback fires only when printing succeeded; otherwise onNotComplete
            // is called.
            if (isPrintFailed) {
                callback.onNotCompleteNonEpsonRequestForCloseReport();
            } else {
                callback.onCompleteNonEpsonRequestForCloseReport();
            }
        }

        /**
         * Counts the spaces that would right-align val2 after val1 on a 40-character line; e.g.
         * "Total" and "10.00" give 40 − (5 + 5) = 30, and the result is negative when both strings
         * together exceed 40 characters.
         */
        int countSpaceInBetween(String val1, String val2) {
            return TOTAL_CHAR_IN_RECEIPT - (val1.length() + val2.length());
        }

        /**
         * Returns that many spaces as a string; when the count is zero or negative the loop does
         * not run and an empty string is returned.
         */
        String createdSpace(String val1, String val2) {
            StringBuilder sbSpace = new StringBuilder();
            int countSpaceInBetween = TOTAL_CHAR_IN_RECEIPT - (val1.length() + val2.length());
            for (int i = 0; i < countSpaceInBetween; i++) {
                sbSpace.append(" ");
            }
            return sbSpace.toString();
        }
    }


}
