/*
 * Wraps the printer service reached through the IPrinter binder interface, which PrinterSupport
 * uses for the old service version. initPrinter starts an asynchronous bind, and the IPrinter
 * proxy exists only after conn.onServiceConnected runs. Until then, getPrinterStatus and feedPaper
 * return -6 and printBitmap returns -1. The PrinterInitListener is told true on connect and false
 * on disconnect. Raw codes from the service pass through checkStatus before they are returned, and
 * releasePrinter unbinds and drops the proxy.
 */
package com.cylalix.smartpos.support.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;

import com.cylalix.smartpos.typrintermanager.aidl.IPrinter;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterInitListener;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

public class Printer {
    private final String TAG = Printer.class.getSimpleName();

    private final Context mContext;
    /**
     * This is null until onServiceConnected runs, and null again after releasePrinter or a
     * disconnect. Every public printing call depends on it.
     */
    private IPrinter mPrinter;
    private PrinterInitListener mInitListener;

    public Printer(Context context) {
        this.mContext = context;
    }

    public boolean initPrinter(PrinterInitListener listener) {
        this.mInitListener = listener;
        boolean bindSuccess = false;
        // When already bound, the method returns true at once and stores the new listener without
        // calling it, because onServiceConnected will not run again. A true from bindService means
        // only that the bind was accepted; readiness is reported later through the listener.
        if (mPrinter == null) {
            TYLog.d(TAG, "print service bind");
            Intent intent = new Intent();
            intent.setPackage("com.cylalix.smartpos.typrintermanager");
            intent.setAction("com.cylalix.smartpos.typrintermanager.PRINT_SERVICE");
            bindSuccess = mContext.getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
        } else {
            bindSuccess = true;
            TYLog.d(TAG, "print service has bound");
        }
        return bindSuccess;
    }

    public void releasePrinter() {
        if (mPrinter != null) {
            TYLog.d(TAG, "print service unbind");
            // Android does not call onServiceDisconnected for an explicit unbind, so the proxy is
            // cleared here instead.
            mContext.getApplicationContext().unbindService(conn);
            mPrinter = null;
        } else {
            TYLog.w(TAG, "print service not bound");
        }
    }

    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            TYLog.e(TAG, "onServiceDisconnected");
            Printer.this.mPrinter = null;
            if (mInitListener != null) {
                mInitListener.onPrinterInit(false);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                TYLog.i(TAG, "onServiceConnected");
                mPrinter = IPrinter.Stub.asInterface(service);
                if (mInitListener != null) {
                    mInitListener.onPrinterInit(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // 走纸
    public int feedPaper(int feedPaperMm) {
        int ret = -1;
        if (feedPaperMm < 0) {
            TYLog.e(TAG, "params error !");
            return -5;
        }
        try {
            // getPrinterStatus returns -6 when the service is unbound and a checkStatus code
            // otherwise, so any nonzero status stops the feed and is returned as it is.
            ret = getPrinterStatus();
            if (ret != 0) return ret;
            mPrinter.startPrint();
            mPrinter.feedPaper(feedPaperMm);
            ret = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public int printBitmap(Bitmap bitmap) {
        int ret = -1;
        if(bitmap == null) {
            TYLog.e(TAG, "params is null !");
            return -5;
        }

        try {
            // Here mPrinter is not checked first. An unbound call throws inside the try, ret stays
            // -1, and checkStatus returns -1.
            mPrinter.startPrint();
            ret = mPrinter.printBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return checkStatus(ret);
    }

    
    public int getPrinterStatus() {
        if(mPrinter == null) {
            return -6;
        }
        
        int ret = 0;
        try {
            mPrinter.startPrint();
            ret = mPrinter.getPrinterDeviceStatus();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return checkStatus(ret);
    }
    
    /**
     * Maps raw service codes: 0 stays 0, 1 becomes -2, -1, -2 and -3 become -1, -11 becomes -3 and
     * -12 becomes -4. Any other value is returned unchanged, so -7 stays -7.
     */
    private  int checkStatus(int ret) {
        int result = ret;
        if(ret == 0) {
            result = 0;
        } else if(ret == 1) {
            result = -2;
        } else if(ret == -1 || ret == -2 || ret == -3) {
            result = -1;
        } else if(ret == -11) {
            result = -3;
        } else if(ret == -12) {
            result = -4;
        }
        return result;
    }
}
