/*
 * Prints a cash drawer closing report to a Bluetooth printer as background work queued through
 * JobIntentService. Callers put the cashier info, the close report, a re-print flag and the
 * printer entry in an Intent and call enqueueWork. onHandleWork reads them and connects to the
 * printer's address through PrinterBluetoothIndependentConnect.onConnecting. When connected, it
 * builds the whole report as one string and writes it in one go. The report runs from the header
 * and outlet details through cash totals, payment-type groups of daily sales and an optional
 * refund section, to a closing line and a row of dashes. A failed connection is reported by a
 * broadcast from the main thread, while write errors are only logged.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request.job_intent;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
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
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterBluetooth;
import com.dortaren.ezypos_prod.printer_module.ConstantPrinter;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.IPrinterBluetoothConnectingCallback;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.helper.Constant_Var;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.helper.PrinterBluetoothIndependentConnect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterBluetoothCloseJobIntent extends JobIntentService {
    private static final String TAG = "PrinterBluetoothCloseJo";


    /**
     * These are the extra keys read in onHandleWork; the printer entry uses the separate literal
     * key "PrinterBluetoothJobInte".
     */
    public static final String TAG_CASHIER = TAG + "_cashier";
    public static final String TAG_REPORT = TAG + "_report";
    public static final String TAG_IS_RE_PRINT = TAG + "_is_re-print";

    //job ID used when enqueueing work for this service
    private static int JOB_ID = 87631;

    public PrinterBluetoothCloseJobIntent() {
    }

    //enqueues work for this job intent
    public static void enqueueWork(Context context, Intent work) {
        // Every call uses the same JOB_ID, so all work for this service shares one queue and
        // JobIntentService handles the Intents one at a time.
        enqueueWork(context, PrinterBluetoothCloseJobIntent.class, JOB_ID, work);
    }


    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        MdlCashierInfo cashierInfo = intent.getParcelableExtra(TAG_CASHIER);
        MdlDataCloseReport closeReport = intent.getParcelableExtra(TAG_REPORT);
        // A missing flag defaults to true, so the ticket is marked as a re-print unless the caller
        // passes false.
        boolean isRePrint = intent.getBooleanExtra(TAG_IS_RE_PRINT, true);
        // Its address is read right away, so callers must include the printer entry under this
        // key.
        MdlPrinterBluetooth item = intent.getParcelableExtra("PrinterBluetoothJobInte");

        PrinterBluetoothIndependentConnect.onConnecting(this, item.getAddress(), new IPrinterBluetoothConnectingCallback() {
            @Override
            public void onConnected(BluetoothSocket bluetoothSocket, OutputStream outputStream, InputStream inputStream) {
                OutputStream out = null;
                try {
                    // Here every byte is written to the socket's own stream obtained on this line,
                    // while the outputStream passed in is only closed in finally.
                    out = bluetoothSocket.getOutputStream();

                    // The report text is collected here and sent once at the end. If building it
                    // throws, none of the report text reaches the printer, although the size and
                    // alignment commands below have already been written.
                    StringBuilder sbPrint = new StringBuilder();

                    out.write(ConstantPrinter.TEXT_SIZE_NORMAL);
                    out.flush();
                    out.write(ConstantPrinter.ALIGN_LEFT);
                    out.flush();
                    // The re-print marker and a blank line come before the receipt header.
                    if (isRePrint) {
                        sbPrint.append("*Re-Print Copy");
                        sbPrint.append("\n\n");
                    }
                    sbPrint.append(UtilsPrint.createHeaderReceipt(cashierInfo));
                    sbPrint.append("\n");
                    sbPrint.append("Outlet ID   : " + cashierInfo.getOutletId() + "\n");
                    sbPrint.append("Outlet Name : " + cashierInfo.getOutletName() + "\n");
                    sbPrint.append("Terminal    : " + cashierInfo.getTerminal() + "\n");
                    sbPrint.append("Closing No  : " + closeReport.getClosingNo() + "\n");
                    sbPrint.append("\n");
                    sbPrint.append("CASH IN DRAWER REPORT\n\n");
                    // Amounts are formatted through Utils.setDecimal2Points, while the other
                    // fields are appended as their getters return them.
                    sbPrint.append("Total Sales     : " + Utils.setDecimal2Points(closeReport.getTotalSale()) + "\n");
                    sbPrint.append("Float In Amt    : " + Utils.setDecimal2Points(closeReport.getFloatIn()) + "\n");
                    sbPrint.append("Float Out Amt   : " + Utils.setDecimal2Points(closeReport.getFloatOut()) + "\n");
                    sbPrint.append("Cash Sales      : " + Utils.setDecimal2Points(closeReport.getCashSales()) + "\n");
                    sbPrint.append("Cash In Drawer  : " + Utils.setDecimal2Points(closeReport.getCashInDrawer()) + "\n");
                    sbPrint.append("\n");
                    sbPrint.append("PAYMENT TYPE SALES REPORT\n\n");
                    // Worked example: with two payment types of two days each, a blank line
                    // separates the two days within each group and the two groups, but none
                    // follows the last day or the last group.
                    for (int i = 0; i < closeReport.getOrderPaymentType().size(); i++) {
                        MdlOrderPaymentType paySale = closeReport.getOrderPaymentType().get(i);
                        sbPrint.append(paySale.getPaymentType() + " Transactions...\n\n");
                        for (int le = 0; le < paySale.getListPaySale().size(); le++) {
                            MdlOrderSale mdlOrderSale = paySale.getListPaySale().get(le);
                            sbPrint.append("Date        : " + mdlOrderSale.getGroupDt() + "\n");
                            sbPrint.append("Total Trans : " + mdlOrderSale.getTotalTrans() + "\n");
                            sbPrint.append("Total Sales : " + Utils.setDecimal2Points(mdlOrderSale.getTotal()) + "\n");
                            sbPrint.append("AVG Sales   : " + Utils.setDecimal2Points(mdlOrderSale.getAvgSales()) + "\n");
                            if ((le + 1) != paySale.getListPaySale().size())
                                sbPrint.append("\n");
                        }
                        if ((i + 1) != closeReport.getOrderPaymentType().size())
                            sbPrint.append("\n");
                    }
                    // The refund section appears only when the list has entries; the list itself
                    // must not be null, because size() is called on it.
                    if (closeReport.getRefund().size() > 0) {
                        sbPrint.append("\n");
                        sbPrint.append("REFUND REPORT...\n\n");
                        for (int le = 0; le < closeReport.getRefund().size(); le++) {
                            MdlSimpleSummaryReport mdlOrderSale = closeReport.getRefund().get(le);
                            sbPrint.append("Date        : " + mdlOrderSale.getGroupDt() + "\n");
                            sbPrint.append("Total Trans : " + mdlOrderSale.getTotalTrans() + "\n");
                            sbPrint.append("Total Amt   : " + Utils.setDecimal2Points(mdlOrderSale.getTotal()) + "\n");
                            if ((le + 1) != closeReport.getRefund().size())
                                sbPrint.append("\n");
                        }
                    }
                    sbPrint.append("\n");
                    // Closes the text with the report date, and then a row of dashes follows.
                    sbPrint.append("END OF REPORT " + closeReport.getReportDt() + "\n");
                    // The number of dashes is whatever Constant_Var.getCalcMaxChar returns for the
                    // printer's stored width in millimetres.
                    int result = Constant_Var.getCalcMaxChar(item.getSizeWidthMm());
                    for (int i = 0; i < result; i++) {
                        sbPrint.append("-");
                    }
                    // The whole report is converted by UtilsPrint.convertToByteArray and written
                    // in one call, followed by the raw command bytes below.
                    out.write(UtilsPrint.convertToByteArray(sbPrint.toString()));
                    out.flush();
                    out.write(new byte[]{0x1B, 0x64, 0x03});
                    out.write(new byte[]{0x1B, 0x69});
                    out.flush();
                } catch (IOException e) {
                    // Only logged; unlike a failed connection, no broadcast or other signal is
                    // sent.
                    Log.e(TAG, "onConnected: " + e);
                } finally {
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
                        // The socket is closed only while it still reports connected, which
                        // differs from the test tasks, where it is closed whenever it is not null.
                        if (bluetoothSocket != null && bluetoothSocket.isConnected()) {
                            bluetoothSocket.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "onConnected: " + e);
                    }
                }
            }

            @Override
            public void onFailed(String message) {
                // Sent from the main thread; receivers filtering on this action read STATUS as
                // false. onConnected sends no matching broadcast on success.
                new Handler(Looper.getMainLooper()).post(() -> {
                    Intent failIntent = new Intent("com.dortaren.ezypos.PrinterBluetoothJobInte");
                    failIntent.putExtra("com.dortaren.ezypos.PrinterBluetoothJobInte.STATUS", false);
                    sendBroadcast(failIntent);
                });
            }
        });
    }
}
