/*
 * Drives the printer service reached through IPrinterInterface, which PrinterSupport uses when the
 * service is not the old version. Binding is asynchronous: initPrinter requests it, then conn
 * stores the proxy, turns on the service's debug mode and tells the PrinterInitListener. Until
 * that happens every call returns -6. Feeding and bitmap printing both describe the job with the
 * shared ReceiptBuilder, send the built ReceiptObject through print, and translate the
 * PrinterResult error code the same way getPrinterStatus does. The codes are 0 for success, -2, -3
 * and -4 for out of paper, low power and overheating, -1 for anything else, and -5 for a bad
 * argument.
 */
package com.cylalix.smartpos.support.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;

import com.cylalix.smartpos.printerreceipt.PrinterResult;
import com.cylalix.smartpos.printerreceipt.ReceiptBuilder;
import com.cylalix.smartpos.printerreceipt.ReceiptObject;
import com.cylalix.smartpos.typrintermanager.IPrinterInterface;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterInitListener;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

public class PrinterV30 {
    private final String TAG = PrinterV30.class.getSimpleName();

    private final Context mContext;
    /**
     * One builder serves every job and holds its settings until they are built into a receipt.
     */
    private ReceiptBuilder builder;
    private IPrinterInterface mPrinterService;
    private PrinterInitListener mInitListener;

    public PrinterV30(Context context) {
        this.mContext = context;
        this.builder = new ReceiptBuilder();
    }

    public boolean initPrinter(PrinterInitListener listener) {
        this.mInitListener = listener;
        boolean bindSuccess = false;
        // When already bound, the method returns true at once and keeps the new listener, which is
        // not called until a later disconnect.
        if (mPrinterService == null && conn != null) {
            TYLog.d(TAG, "print service bind");
            Intent intent = new Intent();
            // The intent names both the package and the service class, while Printer sets only the
            // package.
            intent.setClassName("com.cylalix.smartpos.typrintermanager",
                    "com.cylalix.smartpos.typrintermanager.PrinterService");
            intent.setAction("com.cylalix.smartpos.typrintermanager.PrinterService.ACTION_BIND");
            bindSuccess = mContext.getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
        } else {
            bindSuccess = true;
            TYLog.d(TAG, "print service has bound");
        }
        return bindSuccess;
    }

    public void releasePrinter() {
        if (mPrinterService != null) {
            TYLog.d(TAG, "print service unbind");
            // Unbinding does not trigger onServiceDisconnected, so the proxy is cleared here, and
            // later calls then return -6.
            mContext.getApplicationContext().unbindService(conn);
            mPrinterService = null;
        } else {
            TYLog.d(TAG, "print service not bound");
        }
    }

    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            TYLog.e(TAG, "onServiceDisconnected");
            mPrinterService = null;
            if (mInitListener != null) {
                mInitListener.onPrinterInit(false);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                TYLog.i(TAG, "onServiceConnected");
                mPrinterService = IPrinterInterface.Stub.asInterface(service);
                // If enableDebug throws, the catch below skips the listener call, although
                // mPrinterService is already set.
                mPrinterService.enableDebug(true);
                if (mInitListener != null) {
                    mInitListener.onPrinterInit(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public int feedPaper(int feedPaperMm) {
        int ret = -1;
        // The binding is checked before the argument, so an unbound call with a negative value
        // returns -6, not -5.
        if (mPrinterService == null) {
            return -6;
        }
        if (feedPaperMm < 0) {
            TYLog.e(TAG, "params error !");
            return -5;
        }

        try {
            // For example, feedPaper(10) builds a receipt that carries a feed of 10. The service
            // answers with a PrinterResult, PRINTER_OK gives 0 and an out-of-paper result gives
            // -2.
            ReceiptObject receipt = builder
                    .setFeedPaperMm(feedPaperMm)
                    .build();
            PrinterResult result = mPrinterService.print(receipt);
            int printCode = result.getError();
            result.getMessage();
            // Results are compared by their integer error code rather than by object identity.
            if (printCode == PrinterResult.PRINTER_OK.getError()) {
                ret = 0;
            } else if (printCode == PrinterResult.ERROR_PRINTER_DRIVER_OUT_OF_PAPER.getError()) {
                ret = -2;
            } else if (printCode == PrinterResult.ERROR_PRINTER_DRIVER_PRINT_LOW_POWER.getError()) {
                ret = -3;
            } else if (printCode == PrinterResult.ERROR_PRINTER_DRIVER_PRINT_OVERHEATED.getError()) {
                ret = -4;
            } else {
                ret = -1;
            }
        } catch (Exception e) {
            // Any exception, including a failed remote call, leaves ret at -1.
            e.printStackTrace();
        } finally {
            // The clear runs even after an exception, so settings from a failed job never carry
            // into the next receipt built from the shared builder.
            builder.clearBuilder();
        }
        return ret;
    }

    public int printBitmap(Bitmap bitmap) {
        int ret = -1;
        if (mPrinterService == null) {
            return -6;
        }
        if(bitmap == null) {
            TYLog.e(TAG, "params is null !");
            return -5;
        }

        try {
            ReceiptObject receipt = builder
                    .writeToBuf(0, bitmap)
                    .build();
            PrinterResult result = mPrinterService.print(receipt);
            int printCode = result.getError();
            result.getMessage();
            if (printCode == PrinterResult.PRINTER_OK.getError()) {
                ret = 0;
            } else if (printCode == PrinterResult.ERROR_PRINTER_DRIVER_OUT_OF_PAPER.getError()) {
                ret = -2;
            } else if (printCode == PrinterResult.ERROR_PRINTER_DRIVER_PRINT_LOW_POWER.getError()) {
                ret = -3;
            } else if (printCode == PrinterResult.ERROR_PRINTER_DRIVER_PRINT_OVERHEATED.getError()) {
                ret = -4;
            } else {
                ret = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            builder.clearBuilder();
        }
        return ret;
    }

    public int getPrinterStatus() {
        int ret = -1;
        
        if(mPrinterService == null) {
            TYLog.e(TAG, "print service not bound !");
            return -6;
        }
        
        try {
            // No builder is involved here. The status query's error code goes through the same
            // mapping as the print paths, and an exception leaves -1.
            PrinterResult result = mPrinterService.checkPrinterStatus();
            int printerStatus = result.getError();
            if (printerStatus == PrinterResult.PRINTER_OK.getError()) {
                ret = 0;
            } else if (printerStatus == PrinterResult.ERROR_PRINTER_DRIVER_OUT_OF_PAPER.getError()) {
                ret = -2;
            } else if (printerStatus == PrinterResult.ERROR_PRINTER_DRIVER_PRINT_LOW_POWER.getError()) {
                ret = -3;
            } else if (printerStatus == PrinterResult.ERROR_PRINTER_DRIVER_PRINT_OVERHEATED.getError()) {
                ret = -4;
            } else {
                ret = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

}
