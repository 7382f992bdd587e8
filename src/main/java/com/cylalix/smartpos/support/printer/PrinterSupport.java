/*
 * Picks one of two printer implementations from DeviceSupport.isOldVersion and forwards every
 * printer call to it. Printer handles the old version and PrinterV30 handles the rest. Each
 * forwarded call returns that class's own result code. init must run first; until it does,
 * initPrinter returns false and the other calls return -1.
 */
package com.cylalix.smartpos.support.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.cylalix.smartpos.support.DeviceSupport;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterInitListener;

public class PrinterSupport extends DeviceSupport {
    
    private Printer mPrinter;
    private PrinterV30 mPrinterV30;

    public void init(Context context) {
        // A single init sets only one of the two fields, so each else-if chain below reaches at
        // most one implementation.
        if (isOldVersion()) {
            mPrinter = new Printer(context);
        } else {
            mPrinterV30 = new PrinterV30(context);
        }
    }
    
    public boolean initPrinter(PrinterInitListener printerInitListener) {
        if (mPrinter != null) {
            return mPrinter.initPrinter(printerInitListener);
        } else if (mPrinterV30 != null) {
            return mPrinterV30.initPrinter(printerInitListener);
        }
        return false;
    }
    
    public void releasePrinter() {
        // The two fields are checked independently rather than in an else-if, so whichever
        // implementation exists is released.
        if (mPrinter != null) {
            mPrinter.releasePrinter();
        }
        if (mPrinterV30 != null) {
            mPrinterV30.releasePrinter();
        }
    }
    
    public int getPrinterStatus() {
        if (mPrinter != null) {
            return mPrinter.getPrinterStatus();
        } else if (mPrinterV30 != null) {
            return mPrinterV30.getPrinterStatus();
        } 
        return -1;
    }
    
    public int feedPaper(int feedPaperMm) {
        if (mPrinter != null) {
            return mPrinter.feedPaper(feedPaperMm);
        } else if (mPrinterV30 != null) {
            return mPrinterV30.feedPaper(feedPaperMm);
        } 
        return -1;
    }
    
    public int printBitmap(Bitmap bitmap) {
        if (mPrinter != null) {
            return mPrinter.printBitmap(bitmap);
        } else if (mPrinterV30 != null) {
            return mPrinterV30.printBitmap(bitmap);
        }
        return -1;
    }

}
