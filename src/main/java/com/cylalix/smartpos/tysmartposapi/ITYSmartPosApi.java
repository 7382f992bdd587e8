/*
 * Collects print elements and paper feeds into one shared queue and prints them through
 * PrinterSupport in the order they were added. Every public method synchronizes on the instance,
 * so the queue, mConnecting and mPrintOnConnect always change together. initPrinter has to run
 * before startPrintElement for a deferred print to apply. The connection callback then calls
 * startPrintElement again, outside the lock.
 */
package com.cylalix.smartpos.tysmartposapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.cylalix.smartpos.support.printer.PrinterSupport;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterInitListener;
import com.cylalix.smartpos.tysmartposapi.modules.printer.util.BitmapUtils;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point to the terminal's built-in printer (the printer part only). Elements and paper feeds
 * are queued in order; startPrintElement renders each run of elements to one bitmap with
 * BitmapUtils and hands bitmaps and feeds to the printer-manager service through PrinterSupport.
 * The service connects asynchronously after initPrinter; a job started before that prints once it
 * has connected.
 */
public class ITYSmartPosApi {
    private static final String TAG = "ITYSmartPosApi";
    /**
     * Extra pixels between lines, passed to BitmapUtils for every rendered run.
     */
    private static final int LINE_SPACE_PIXEL = 4;
    /**
     * The code the class comment gives for a service that is not bound, compared against
     * getPrinterStatus.
     */
    private static final int NOT_BOUND = -6;
    private static ITYSmartPosApi sInstance;

    private final Context mContext;
    private final PrinterSupport mPrinterSupport;
    // PrintElement, or Integer for a paper feed in mm
    private final List<Object> mPending = new ArrayList<>();
    /**
     * True from an accepted bind until the connection callback runs; a print can be deferred only
     * while it holds.
     */
    private boolean mConnecting = false;
    /**
     * Set when a print is asked for while still connecting. The callback clears it once and prints
     * only if the connection succeeded.
     */
    private boolean mPrintOnConnect = false;

    protected ITYSmartPosApi(Context context) {
        this.mContext = context;
        this.mPrinterSupport = new PrinterSupport();
        this.mPrinterSupport.init(context);
    }

    /**
     * One instance per application.
     */
    public static synchronized ITYSmartPosApi get(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context makes a new instance, and whatever was queued on the old
        // one is no longer reachable.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new ITYSmartPosApi(appContext);
        }
        return sInstance;
    }

    /**
     * Binds the printer service; true when the bind request was accepted. The listener hears
     * whether the service connected.
     */
    public synchronized boolean initPrinter(final PrinterInitListener listener) {
        boolean accepted = mPrinterSupport.initPrinter(new PrinterInitListener() {
            @Override
            public void onPrinterInit(boolean returnCode) {
                boolean print;
                synchronized (ITYSmartPosApi.this) {
                    mConnecting = false;
                    // A failed connection clears the deferred request, but the queued items stay
                    // for a later startPrintElement.
                    print = returnCode && mPrintOnConnect;
                    mPrintOnConnect = false;
                }
                if (listener != null) {
                    listener.onPrinterInit(returnCode);
                }
                // Called after leaving the synchronized block, so startPrintElement takes the lock
                // itself on the thread that delivers the callback.
                if (print) {
                    startPrintElement();
                }
            }
        });
        // True only when the bind was accepted and the service is still unbound. If the callback
        // already ran inside initPrinter and connected, the status is no longer -6 and nothing is
        // deferred.
        mConnecting = accepted && mPrinterSupport.getPrinterStatus() == NOT_BOUND;
        return accepted;
    }

    public synchronized void appendPrintElement(PrintElement element) {
        mPending.add(element);
    }

    public synchronized void feedPaper(int feedPaperMm) {
        // The int is boxed to Integer, and that type is how startPrintElement tells a feed from an
        // element.
        mPending.add(feedPaperMm);
    }

    /**
     * Prints what was queued and empties the queue. Returns 0, or the first error code of the
     * printer client (-6 service not bound, -2 out of paper, -1 other). While the service is still
     * connecting, returns 0 and prints on connection.
     */
    public synchronized int startPrintElement() {
        if (mConnecting && mPrinterSupport.getPrinterStatus() == NOT_BOUND) {
            mPrintOnConnect = true;
            return 0;
        }
        int ret = 0;
        List<PrintElement> elements = new ArrayList<>();
        // Consecutive elements are gathered into one bitmap, and each feed first flushes the
        // gathered run. For example, A, B, feed 5, C prints one bitmap for A and B, then feeds 5
        // mm, then prints a bitmap for C.
        for (Object item : mPending) {
            if (item instanceof PrintElement) {
                elements.add((PrintElement) item);
                continue;
            }
            // Only the first nonzero code is kept, but printing goes on, so later items are still
            // sent after a failure.
            ret = firstError(ret, printElements(elements));
            elements.clear();
            ret = firstError(ret, mPrinterSupport.feedPaper((Integer) item));
        }
        ret = firstError(ret, printElements(elements));
        // The queue is emptied even when a step failed, so failed items are not retried.
        mPending.clear();
        if (ret != 0) {
            TYLog.e(TAG, "startPrintElement : " + ret);
        }
        return ret;
    }

    private int printElements(List<PrintElement> elements) {
        if (elements.isEmpty()) {
            return 0;
        }
        Bitmap bitmap = BitmapUtils.buildPrintBitmap(elements, Typeface.MONOSPACE, LINE_SPACE_PIXEL);
        // A null bitmap from BitmapUtils counts as success, and no error is reported for it.
        if (bitmap == null) {
            return 0;
        }
        return mPrinterSupport.printBitmap(bitmap);
    }

    private static int firstError(int current, int next) {
        // For example, firstError(0, -2) is -2, and then firstError(-2, -1) stays -2.
        return current != 0 ? current : next;
    }
}
