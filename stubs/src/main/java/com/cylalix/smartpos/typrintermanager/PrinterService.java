/*
 * Stand-in for the terminal's printer-manager service (an app on the device, not in this
 * project). It answers both of its AIDL interfaces, the older IPrinter (bound by action
 * ...PRINT_SERVICE) and IPrinterInterface (bound by ...PrinterService.ACTION_BIND), always reports
 * the printer ready, and records what it was asked to print instead of printing.
 */
package com.cylalix.smartpos.typrintermanager;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;

import com.cylalix.smartpos.printerreceipt.PrinterResult;
import com.cylalix.smartpos.printerreceipt.ReceiptObject;
import com.cylalix.smartpos.typrintermanager.aidl.IPrinter;

import java.util.ArrayList;
import java.util.List;

public class PrinterService extends Service {
    public static final String ACTION_PRINT_SERVICE = "com.cylalix.smartpos.typrintermanager.PRINT_SERVICE";

    public final List<Bitmap> printedBitmaps = new ArrayList<>();
    public final List<ReceiptObject> printedReceipts = new ArrayList<>();
    public final List<Integer> feeds = new ArrayList<>();

    private final IPrinter.Stub printer = new IPrinter.Stub() {
        @Override
        public void startPrint() {
        }

        @Override
        public void feedPaper(int mm) {
            feeds.add(mm);
        }

        @Override
        public int printBitmap(Bitmap bitmap) {
            printedBitmaps.add(bitmap);
            return 0;
        }

        @Override
        public int getPrinterDeviceStatus() {
            return 0;
        }
    };

    private final IPrinterInterface.Stub printerV30 = new IPrinterInterface.Stub() {
        @Override
        public void enableDebug(boolean enable) {
        }

        @Override
        public PrinterResult print(ReceiptObject receipt) {
            printedReceipts.add(receipt);
            return PrinterResult.PRINTER_OK;
        }

        @Override
        public PrinterResult checkPrinterStatus() {
            return PrinterResult.PRINTER_OK;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (ACTION_PRINT_SERVICE.equals(intent.getAction())) {
            return printer;
        }
        return printerV30;
    }
}
