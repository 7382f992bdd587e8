/*
 * Prints a cash-in-drawer closing report over Bluetooth as queued background work. onHandleWork
 * reads the cashier, report data and saved printer from the intent, then connects through
 * PrinterBluetoothIndependentConnect. On success, the whole report is built in one StringBuilder
 * and sent in a single write, followed by a line feed and a cut command, and the streams and
 * socket are then closed. The sections run in a fixed order: header and outlet info, drawer
 * totals, sales grouped by payment type, an optional refund block, and an end line with a dashed
 * rule sized to the printer's paper width. If the connection fails, a false status is broadcast
 * from the main thread.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request.job_intent;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsPrint;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlDataCloseReport;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlOrderPaymentType;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlOrderSale;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlSimpleSummaryReport;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterBluetooth;
import com.dortaren.ezypos_prod.printer_module.ConstantPrinter;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.IPrinterBluetoothConnectingCallback;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.helper.Constant_Var;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.helper.PrinterBluetoothIndependentConnect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterBluetoothX_ReportJobIntent  extends JobIntentService {

    private static final String TAG = "PrinterBluetoothX_Repor";

    public static final String  TAG_CASHIER =
            "PrinterBluetoothX_Repor_cashier";

    public static final String  TAG_REPORT =
            "PrinterBluetoothX_Repor_report";

    /**
     * The fixed job id is handed to JobIntentService for every report enqueued through
     * enqueueWork.
     */
    static int JOB_ID = 874631;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, PrinterBluetoothX_ReportJobIntent.class,
                JOB_ID, work);
    }


    @Override
    protected void onHandleWork(Intent intent) {

        /** 1. initial extras */
        MdlCashierInfo cashierInfo =
                intent.getParcelableExtra(TAG_CASHIER);
        MdlDataCloseReport closingReport =
                intent.getParcelableExtra(TAG_REPORT);
        // The printer is read under the same literal key the sale job uses. It must be present,
        // because its address and paper width are both dereferenced later.
        MdlPrinterBluetooth mdlPrinterCurrentSaved =
                intent.getParcelableExtra("PrinterBluetoothJobInte");

        /** 2. initial independent bluetooth connection handler */
        PrinterBluetoothIndependentConnect.onConnecting(
                this, mdlPrinterCurrentSaved.getAddress(),
                new IPrinterBluetoothConnectingCallback() {
                    @Override
                    public void onConnected(BluetoothSocket socket, OutputStream os, InputStream is) {

                        OutputStream osWrite = null;
                        try {
                            // The report is written through this socket stream, and the finally
                            // block closes it together with the callback's os and is.
                            osWrite = socket.getOutputStream();

                            StringBuilder sbPrint = new StringBuilder();
                            // Size and alignment commands are sent and flushed before any text, so
                            // the report body starts in normal size and left aligned.
                            osWrite.write(ConstantPrinter.TEXT_SIZE_NORMAL); /// 1. set size of text first
                            osWrite.flush();
                            osWrite.write(ConstantPrinter.ALIGN_LEFT); /// 2. reset alignment to left
                            osWrite.flush();

                            /// create header of receipt report
                            sbPrint.append(UtilsPrint.createHeaderReceipt(cashierInfo)); sbPrint.append("\n");

                            sbPrint.append("Outlet ID   : " + cashierInfo.getOutletId() + "\n");
                            sbPrint.append("Outlet Name : " + cashierInfo.getOutletName() + "\n");
                            sbPrint.append("Terminal    : " + cashierInfo.getTerminal() + "\n");
                            sbPrint.append("\n");

                            sbPrint.append("CASH IN DRAWER REPORT" + "\n");
                            sbPrint.append("\n");

                            // Each figure is taken as stored in the report and only formatted by
                            // setDecimal2Points. This method computes no totals itself.
                            sbPrint.append("Total Sales     : " + Utils.setDecimal2Points(closingReport.getTotalSale()) + "\n");
                            sbPrint.append("Float In Amt    : " + Utils.setDecimal2Points(closingReport.getFloatIn()) + "\n");
                            sbPrint.append("Float Out Amt   : " + Utils.setDecimal2Points(closingReport.getFloatOut()) + "\n");
                            sbPrint.append("Cash Sales      : " + Utils.setDecimal2Points(closingReport.getCashSales()) + "\n");
                            sbPrint.append("Cash In Drawer  : " + Utils.setDecimal2Points(closingReport.getCashInDrawer()) + "\n");

                            sbPrint.append("\n");
                            sbPrint.append("PAYMENT TYPE SALES REPORT" + "\n");
                            sbPrint.append("\n");

                            MdlOrderPaymentType payTypeSale;
                            MdlOrderSale orderSale;
                            // Payment types form the outer loop, and each lists its per-date sale
                            // rows. For example, Cash with two dates prints its title line, a
                            // blank line, then two four-line blocks.
                            for (int i = 0; i < closingReport.getOrderPaymentType().size(); i++) {
                                payTypeSale = closingReport.getOrderPaymentType().get(i);
                                sbPrint.append(payTypeSale.getPaymentType() + " Transactions...");
                                sbPrint.append("\n");
                                sbPrint.append("\n");

                                for (int k = 0; k < payTypeSale.getListPaySale().size(); k++) {
                                    orderSale = payTypeSale.getListPaySale().get(k);
                                    sbPrint.append("Date        : " + orderSale.getGroupDt() + "\n");
                                    sbPrint.append("Total Trans : " + orderSale.getTotalTrans() + "\n");
                                    sbPrint.append("Total Sales : " + Utils.setDecimal2Points(orderSale.getTotal()) + "\n");
                                    sbPrint.append("AVG Sales   : " + Utils.setDecimal2Points(orderSale.getAvgSales()) + "\n");

                                    // A blank line separates sale blocks but is not added after
                                    // the last one. With three rows, it follows k=0 and k=1 but
                                    // not k=2.
                                    if (k+1 != payTypeSale.getListPaySale().size()) {
                                        sbPrint.append("\n");
                                    }
                                }

                                // Payment-type groups use the same rule: a blank line goes between
                                // groups, with none after the final group.
                                if (i+1 != closingReport.getOrderPaymentType().size()) {
                                    sbPrint.append("\n");
                                }
                            }

                            MdlSimpleSummaryReport simpleRefundSale;
                            // The refund section, heading included, is left out entirely when the
                            // refund list is empty. The list itself must not be null, because size
                            // is called on it.
                            if (closingReport.getRefund().size() > 0) {
                                sbPrint.append("\n");
                                sbPrint.append("REFUND REPORT..." + "\n");
                                sbPrint.append("\n");

                                for (int i = 0; i < closingReport.getRefund().size(); i++) {
                                    simpleRefundSale = closingReport.getRefund().get(i);
                                    sbPrint.append("Date        : " + simpleRefundSale.getGroupDt() + "\n");
                                    sbPrint.append("Total Trans : " + simpleRefundSale.getTotalTrans() + "\n");
                                    sbPrint.append("Total Amt   : " + Utils.setDecimal2Points(simpleRefundSale.getTotal()) + "\n");

                                    // Refund blocks are separated the same way, with no blank line
                                    // after the last entry.
                                    if (i+1 != closingReport.getRefund().size()) {
                                        sbPrint.append("\n");
                                    }
                                }
                            }

                            sbPrint.append("\n");
                            sbPrint.append("END OF REPORT " + closingReport.getReportDt() + "\n");

                            // The dash count comes from Constant_Var.getCalcMaxChar applied to the
                            // saved printer's width in millimetres, so the rule matches the
                            // characters per line for that paper size.
                            int countWidth = Constant_Var.getCalcMaxChar(mdlPrinterCurrentSaved.getSizeWidthMm());
                            for (int i = 0; i < countWidth; i++) {
                                sbPrint.append("-");
                            }

                            // execute printing ...
                            osWrite.write(UtilsPrint.convertToByteArray(sbPrint.toString() + "\n"));
                            // All report text, including the dashed rule and a trailing newline,
                            // is sent in one write before the paper commands.
                            osWrite.flush();

                            // ESC d n = 27 100 n : feed n lines
                            byte[] spaceNow = {27, (byte) 100, 2};
                            // The feed and cut commands are written back to back, and the single
                            // flush after them pushes both out together.
                            osWrite.write(spaceNow);

                            // ESC i : cut the paper on printers that support it
                            byte[] spaceNow2 = {0x1B,0x69};
                            osWrite.write(spaceNow2);

                            osWrite.flush();

                        } catch (IOException e) {
                            // A write failure is logged and the remaining commands are skipped.
                            // The finally block still closes the streams and the socket.
                            Log.e(TAG, "onConnected: " + e );
                        } finally {
                            try {
                                // Streams are closed before the socket. An IOException partway
                                // through stops the remaining closes and is only logged.
                                if (osWrite != null) osWrite.close();
                                if (os != null) os.close();
                                if (is != null) is.close();
                                if (socket != null && socket.isConnected()) socket.close();
                            } catch (IOException e) {
                                Log.e(TAG, "onConnected: " + e );
                            }
                        }
                    }

                    @Override
                    public void onFailed(String failedMsg) {
                        // A failed connection is reported only as a broadcast with STATUS false,
                        // posted on the main looper, and no report is printed.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            Intent intent1 =
                                    new Intent("com.dortaren.ezypos.PrinterBluetoothJobInte");
                            intent1.putExtra("com.dortaren.ezypos.PrinterBluetoothJobInte.STATUS", false);
                            sendBroadcast(intent1);
                        });
                    }
                });
    }

}
