/*
 * Prints the top of a sale receipt over Bluetooth as queued background work. onHandleWork reads
 * the cashier, cart, re-print flag and saved printer from the intent extras, then asks
 * PrinterBluetoothIndependentConnect to connect to the printer's address. When the connection
 * succeeds, the callback sends text-size and left-align commands, the outlet header block and a
 * centred INVOICE or REFUNDED title, then closes its stream, the given streams and the socket.
 * When it fails, the callback broadcasts a false status from the main thread and prints nothing.
 * Callers must fill all four extras before calling enqueueWork.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request.job_intent;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.dortaren.ezypos_prod.helper.UtilsPrint;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterBluetooth;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.IPrinterBluetoothConnectingCallback;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.helper.Constant_Var;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.helper.PrinterBluetoothIndependentConnect;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterBluetoothSaleJobIntent  extends JobIntentService {

    private static final String TAG = "PrinterBluetoothSaleJob";

    /**
     * The extra keys are public so callers can fill the intent passed to enqueueWork; each must
     * match the key read in onHandleWork.
     */
    public static final String  TAG_CASHIER =
            "PrinterBluetoothSaleJob_cashier";

    public static final String  TAG_CART =
            "PrinterBluetoothSaleJob_cart";

    public static final String TAG_IS_RE_PRINT =
            "PrinterBluetoothSaleJob_is_re-print";

    /**
     * The fixed job id is handed to JobIntentService, so every request enqueued through this class
     * shares it.
     */
    private static int JOB_ID = 76426;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, PrinterBluetoothSaleJobIntent.class,
                JOB_ID, work);
    }


    @Override
    protected void onHandleWork(Intent intent) {

        /** 1. initial extras */
        MdlCashierInfo cashierInfo =
                intent.getParcelableExtra(TAG_CASHIER);
        MdlWholePackCart cartWholePack = intent.getParcelableExtra(TAG_CART);
        // A missing re-print flag defaults to true, so the receipt is marked as a re-print unless
        // the caller explicitly puts false.
        boolean isRePrint =
                intent.getBooleanExtra(TAG_IS_RE_PRINT, true);
        // The printer is read under a literal key rather than a TAG_ constant. It must be present,
        // because its address is dereferenced just below.
        MdlPrinterBluetooth mdlPrinterCurrentSaved =
                intent.getParcelableExtra("PrinterBluetoothJobInte");

        /** 2. initial independent bluetooth connection handler */
        PrinterBluetoothIndependentConnect.onConnecting(
                PrinterBluetoothSaleJobIntent.this, mdlPrinterCurrentSaved.getAddress(),
                new IPrinterBluetoothConnectingCallback() {
                    @Override
                    public void onConnected(BluetoothSocket socket, OutputStream os, InputStream is) {

                        Log.d(TAG, "onConnected: " + isRePrint);

                        StringBuilder sbPrint;
                        OutputStream outputStream = null;

                        /// build first print string
                        /**  print
                         * 1. header
                         * 2. receipt title*/
                        try {
                            // Text goes through a stream taken from the socket rather than through
                            // the os parameter, and the finally block closes both.
                            outputStream = socket.getOutputStream();
                            outputStream.write(Constant_Var.TEXT_SIZE_NORMAL); /// 1. set size of text first
                            outputStream.flush();
                            outputStream.write(Constant_Var.ALIGN_LEFT); /// 2. reset alignment to left
                            outputStream.flush();

                        /// 3. create header and re_print tag
                        sbPrint = new StringBuilder();
                        if (isRePrint) {
                            sbPrint.append("*Re-Print Copy");
                            sbPrint.append("\n\n");
                        }
                        sbPrint.append(cashierInfo.getOutletName());
                        sbPrint.append("\n\n");
                        // Each header line is appended as it is, but gets its newline only when
                        // non-empty, so blank headers leave no empty rows. Because equals is
                        // called on each getter's result, none may return null.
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

                        // TEL and FAX are always printed with their labels, even when the values
                        // are empty.
                        sbPrint.append("TEL:").append(cashierInfo.getOutletTel());
                        sbPrint.append("\n");
                        sbPrint.append("FAX:").append(cashierInfo.getOutletFax());
                        sbPrint.append("\n");

                        // The whole header goes out as one write while alignment is still left,
                        // before the title switches it to centre.
                        outputStream.write(UtilsPrint.convertToByteArray(sbPrint.toString()));
                        outputStream.flush();


                        String statusPrint = "INVOICE";
                        // Either refund status, compared ignoring case, prints REFUNDED's value as
                        // the title. For example, a receipt in REFUNDED_CLOSE prints REFUNDED, and
                        // any other status keeps INVOICE.
                        if (cartWholePack.getReceiptOut().getStatus().equalsIgnoreCase(CartReceipt_Constant.STATUS_RECEIPT.REFUNDED.getValue()) ||
                                cartWholePack.getReceiptOut().getStatus().equalsIgnoreCase(CartReceipt_Constant.STATUS_RECEIPT.REFUNDED_CLOSE.getValue())) {

                            statusPrint = CartReceipt_Constant.STATUS_RECEIPT.REFUNDED.getValue();
                        }

                        sbPrint = new StringBuilder();
                        // The centre alignment applies to the title written next, and nothing in
                        // this method resets it afterwards.
                        outputStream.write(Constant_Var.ALIGN_CENTER);
                        outputStream.flush();
                        sbPrint.append(statusPrint);
                        sbPrint.append("\n");
                        outputStream.write(UtilsPrint.convertToByteArray(sbPrint.toString()));
                        outputStream.flush();

                        } catch (Exception e) {
                            // printing errors are ignored; the streams are closed below
                        } finally {
                            try {
                                // The locally opened stream is closed first, then the callback's
                                // streams, then the socket if it is still connected. One
                                // IOException skips the remaining closes and is only logged.
                                if (outputStream != null) outputStream.close();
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
                        // The failure reaches listeners only as a broadcast with STATUS false,
                        // posted on the main looper, and failedMsg is not included in it.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            Intent intent1 = new Intent(
                                    "com.dortaren.ezypos.PrinterBluetoothJobInte");
                            intent1.putExtra("com.dortaren.ezypos.PrinterBluetoothJobInte.STATUS", false);
                            sendBroadcast(intent1);
                        });
                    }
                });
    }


}
