/*
 * Builds a plain-text cash-in-drawer report from a cashier record and a close-report model and
 * streams it to a network printer over a raw TCP socket. Callers queue work through enqueueWork
 * with an Intent holding the cashier info, the report and the printer IP under the three key
 * constants. onHandleWork unpacks them on the JobIntentService worker thread and passes them to
 * GETRequest. GETRequest connects, sends formatting bytes, builds the whole report in one
 * StringBuilder, writes it in a single call, then sends trailing command bytes. I/O failures are
 * only logged, and the finally block closes whatever was opened.
 */
package com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.post_cart;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsPrint;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlDataCloseReport;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlOrderPaymentType;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlOrderSale;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlSimpleSummaryReport;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.printer_module.ConstantPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class GETNonEpsonRequestForXReport extends JobIntentService {
    private static final String TAG = "GETNonEpsonRequestForXR";
    /**
     * The same id must be used for every enqueue of this service class, because JobIntentService
     * groups work by id.
     */
    public static final int JOB_ID =23981;
    /**
     * Callers must store values under these three keys. A missing cashier or report extra arrives
     * as null, and the NullPointerException from dereferencing it is not caught by the IOException
     * handler.
     */
    public static final String TAG_CASHIER_INFO ="RequestForXR_Cashier";
    public static final String TAG_REPORT ="RequestForXR_Report";
    public static final String TAG_PRINTER ="RequestForXR_Printer";
    /**
     * Number of dashes in the closing rule, so the rule spans 40 characters.
     */
    private int TOTAL_CHAR_IN_RECEIPT = 40;

    public static void enqueueWork(Context context, Intent intent){
        enqueueWork(context, GETNonEpsonRequestForXReport.class, JOB_ID,intent);
    }


    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        MdlCashierInfo cashierInfo = intent.getParcelableExtra(TAG_CASHIER_INFO);
        MdlDataCloseReport mdlDataCloseReport = intent.getParcelableExtra(TAG_REPORT);
        String ip = intent.getStringExtra(TAG_PRINTER);
        GETRequest(cashierInfo,mdlDataCloseReport,ip);
    }

    /**
     * Returns nothing, so success or failure is visible only on the printer and in the debug log.
     * The connect waits at most 5000 ms. No read timeout is set because the input stream is never
     * read here.
     */
    void GETRequest(MdlCashierInfo cashierInfo, MdlDataCloseReport closingReport, String ip) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        Socket socket = null;

        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, 9100),5000);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();


            // The report is buffered in full so it reaches the printer in one write after
            // conversion, rather than line by line.
            StringBuilder sbPrint = new StringBuilder();
            outputStream.write(ConstantPrinter.TEXT_SIZE_NORMAL);
            outputStream.flush();
            outputStream.write(ConstantPrinter.ALIGN_LEFT);
            outputStream.flush();

            String headerReceipt = UtilsPrint.createHeaderReceipt(cashierInfo);
            sbPrint.append(headerReceipt);
            sbPrint.append("\n");
            sbPrint.append("Outlet ID   : " + cashierInfo.getOutletId() + "\n");
            sbPrint.append("Outlet Name : " + cashierInfo.getOutletName() + "\n");
            sbPrint.append("Terminal    : " + cashierInfo.getTerminal() + "\n");
            sbPrint.append("\n");
            sbPrint.append("CASH IN DRAWER REPORT\n\n");
            // Labels are padded to a common width so the colons line up in a fixed-width printer
            // font. Every amount goes through Utils.setDecimal2Points.
            sbPrint.append("Total Sales     : "+Utils.setDecimal2Points(closingReport.getTotalSale())+"\n");
            sbPrint.append("Float In Amt    : "+Utils.setDecimal2Points(closingReport.getFloatIn())+"\n");
            sbPrint.append("Float Out Amt   : "+Utils.setDecimal2Points(closingReport.getFloatOut())+"\n");
            sbPrint.append("Cash Sales      : "+Utils.setDecimal2Points(closingReport.getCashSales())+"\n");
            sbPrint.append("Cash In Drawer  : "+Utils.setDecimal2Points(closingReport.getCashInDrawer())+"\n");
            sbPrint.append("\n");
            sbPrint.append("PAYMENT TYPE SALES REPORT\n\n");

            // Two nested levels: one header per payment type, then one four-line block per sale
            // group within it.
            for (int i =0;i<closingReport.getOrderPaymentType().size();i++){
                MdlOrderPaymentType paymentSale = closingReport.getOrderPaymentType().get(i);
                sbPrint.append(paymentSale.getPaymentType()+" Transactions...\n\n");
                for (int k=0;k<paymentSale.getListPaySale().size();k++){
                    MdlOrderSale sale = paymentSale.getListPaySale().get(k);

                    String group = "Date        : "+sale.getGroupDt();
                    String total = "Total Trans : "+sale.getTotalTrans();
                    String total2= "Total Sales : "+Utils.setDecimal2Points(sale.getTotal());
                    String total3= "AVG Sales   : "+Utils.setDecimal2Points(sale.getAvgSales());

                    sbPrint.append(group+"\n");
                    sbPrint.append(total+"\n");
                    sbPrint.append(total2+"\n");
                    sbPrint.append(total3+"\n");

                    // A blank line goes only between blocks, never after the last. For example,
                    // three sale groups get two separating blank lines, and the same rule applies
                    // between payment types and between refunds.
                    if (k+1 != paymentSale.getListPaySale().size()){
                        sbPrint.append("\n");
                    }
                }

                if (i+1 != closingReport.getOrderPaymentType().size()){
                    sbPrint.append("\n");
                }
            }

            // The refund section, with its heading, is printed only when at least one refund entry
            // exists. getRefund must not return null.
            if(closingReport.getRefund().size()>0){
                sbPrint.append("\n");
                sbPrint.append("REFUND REPORT...\n\n");

                for (int i =0;i<closingReport.getRefund().size();i++){
                    MdlSimpleSummaryReport refundReport = closingReport.getRefund().get(i);

                    String group = "Date        : "+refundReport.getGroupDt();
                    String totalTrans = "Total Trans : "+refundReport.getTotalTrans();
                    String total= "Total Amt   : "+Utils.setDecimal2Points(refundReport.getTotal());

                    sbPrint.append(group+"\n");
                    sbPrint.append(totalTrans+"\n");
                    sbPrint.append(total+"\n");

                    if (i+1 != closingReport.getRefund().size()){
                        sbPrint.append("\n");
                    }

                }
            }

            sbPrint.append("\n");
            sbPrint.append("END OF REPORT "+closingReport.getReportDt()+"\n");
            for (int i =0;i< TOTAL_CHAR_IN_RECEIPT;i++){
                sbPrint.append("-");
            }

            // Three trailing newlines advance the paper past the last line before the following
            // command bytes are sent.
            outputStream.write(UtilsPrint.convertToByteArray(sbPrint.toString()+"\n\n\n"));
            outputStream.flush();
            outputStream.write(new byte[]{0x1D, 0x56, 0x41, 0x10});
            outputStream.flush();
            // INIT is sent last so the printer is back in its default state before the next job.
            outputStream.write(ConstantPrinter.INIT);
            outputStream.flush();

            // Closing here on success means the finally block closes them again. Closing an
            // already closed socket or stream is a no-op.
            inputStream.close();
            outputStream.close();
            socket.close();

        } catch (IOException exception) {
            String exc = exception+"";
            Log.d(TAG, "GETRequest: "+exception);
            exc.contains("failed to connect");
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
                Log.e("BranchManagerService", "Error closing resources: " + e.getMessage());
            }
        }
    }
}
