/*
 * Holds the payment screen, the cart and two flags (print allowed and reprint) for work done on
 * its own thread. All four are assigned once in the constructor, and no setter replaces them
 * afterwards.
 */
package com.dortaren.ezypos_prod.printer_connection_helper;

import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.pos_system.PosSystemPaymentActivity;

public class PosPaymentPrinterConnection extends Thread {
    private static final String TAG = "PosPaymentPrinterConnec";

    private PosSystemPaymentActivity activity;
    private MdlWholePackCart cart;
    private boolean isAllowPrint;
    private boolean isRePrint;

    public PosPaymentPrinterConnection(PosSystemPaymentActivity activity, MdlWholePackCart cart, boolean isAllowPrint, boolean isRePrint) {
        this.activity = activity;
        this.cart = cart;
        this.isAllowPrint = isAllowPrint;
        this.isRePrint = isRePrint;
    }

    @Override
    public void run() {
    }

}
