/*
 * Unpacks a generic print request and queues it again on the job intent for its job. onHandleWork
 * checks the job type against E_JOB and builds a fresh intent. The printer is always copied into
 * it. The cashier and the cart or report are copied under the target's own keys. Only the sale and
 * close jobs also get the re-print flag, and each branch ends by calling that job intent's
 * enqueueWork.
 */
package com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request.job_intent;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import androidx.core.app.JobIntentService;

/**
 * One entry point for Bluetooth print jobs: the intent names the job under TAG_TYPE (an E_JOB
 * ordinal) and carries the printer under "PrinterBluetoothJobInte", the cashier under "cashier",
 * the cart or report under "cart" / "report" and the re-print flag under "is_re_print". The work
 * is handed to the job intent that prints that job.
 */
public class PrinterBluetoothJobIntent extends JobIntentService {

    private static final String TAG = "PrinterBluetoothJobInte";

    public static final String TAG_PRINTER = "PrinterBluetoothJobInte";
    public static final String TAG_TYPE = "com.dortaren.ezypos.PrinterBluetoothJobInte.TYPE";
    public static final String TAG_CASHIER = "cashier";
    public static final String TAG_CART = "cart";
    public static final String TAG_REPORT = "report";
    public static final String TAG_IS_RE_PRINT = "is_re_print";

    public enum E_JOB {
        SALE,
        X_REPORT,
        CLOSE_REPORT
    }

    /**
     * Every request of this class is queued under this one job id through enqueueWork.
     */
    private static int JOB_ID = 76425;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, PrinterBluetoothJobIntent.class,
                JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A missing type reads as -1, and an ordinal past the last E_JOB value, such as 3, is
        // rejected too. Either way the request is dropped without a trace.
        int type = intent.getIntExtra(TAG_TYPE, -1);
        if (type < 0 || type >= E_JOB.values().length) return;

        Intent work = new Intent();
        // Copied before the switch, so every branch gets the printer under the same key this class
        // uses.
        copy(intent, TAG_PRINTER, work, TAG_PRINTER);
        // An intent without the flag counts as a re-print, because the default is true.
        boolean isRePrint = intent.getBooleanExtra(TAG_IS_RE_PRINT, true);
        switch (E_JOB.values()[type]) {
            case SALE:
                copy(intent, TAG_CASHIER, work, PrinterBluetoothSaleJobIntent.TAG_CASHIER);
                copy(intent, TAG_CART, work, PrinterBluetoothSaleJobIntent.TAG_CART);
                // The sale job gets the flag as a plain boolean extra, not through copy, which
                // only moves Parcelables.
                work.putExtra(PrinterBluetoothSaleJobIntent.TAG_IS_RE_PRINT, isRePrint);
                PrinterBluetoothSaleJobIntent.enqueueWork(this, work);
                break;
            case X_REPORT:
                copy(intent, TAG_CASHIER, work, PrinterBluetoothX_ReportJobIntent.TAG_CASHIER);
                copy(intent, TAG_REPORT, work, PrinterBluetoothX_ReportJobIntent.TAG_REPORT);
                PrinterBluetoothX_ReportJobIntent.enqueueWork(this, work);
                break;
            case CLOSE_REPORT:
                copy(intent, TAG_CASHIER, work, PrinterBluetoothCloseJobIntent.TAG_CASHIER);
                copy(intent, TAG_REPORT, work, PrinterBluetoothCloseJobIntent.TAG_REPORT);
                work.putExtra(PrinterBluetoothCloseJobIntent.TAG_IS_RE_PRINT, isRePrint);
                PrinterBluetoothCloseJobIntent.enqueueWork(this, work);
                break;
        }
    }

    /**
     * getParcelableExtra gives null for an absent key and that null is still put under toKey. So a
     * missing source extra ends up as a null extra on the target intent.
     */
    private static void copy(Intent from, String fromKey, Intent to, String toKey) {
        Parcelable value = from.getParcelableExtra(fromKey);
        to.putExtra(toKey, value);
    }
}
