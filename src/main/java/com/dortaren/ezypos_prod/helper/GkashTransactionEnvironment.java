/*
 * Hands a cart payment to an external payment app. createReferenceNo makes a reference from the
 * current time and the receipt ID. Go then builds an ACTION_SEND intent aimed at a fixed activity
 * of that app, carrying the amount, terminal credentials, payment method, an optional email and
 * the return target in this app. The caller passes the reference into Go and starts the returned
 * intent itself. The payment result is returned to the activity named in the ClassName extra.
 */
package com.dortaren.ezypos_prod.helper;

import android.content.Context;
import android.content.Intent;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.gkash.MdlTerminalGkash;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class GkashTransactionEnvironment {
    /**
     * This is one shared SimpleDateFormat with second precision, so two calls within the same
     * second for the same receipt give identical references.
     */
    static final DateFormat DATE_FOR_RECEIPT_REFERENCE = new SimpleDateFormat("ddMMyyyyHHmmss");

    public static String createReferenceNo(MdlWholePackCart cart){
        Date currDT = new Date();
        // Example shape: 14 date-time digits, a hyphen, then the receipt ID.
        return DATE_FOR_RECEIPT_REFERENCE.format(currDT)+ "-" + cart.getReceiptOut().getReceiptID();
    }

    /**
     * Builds the intent that hands the payment over to the Gkash terminal app.
     */
    public static Intent Go(Context context, MdlWholePackCart cart, MdlTerminalGkash terminalGkash, MdlCashierInfo cashierInfo, int paymentType, String referenceNo){
        String packageName = EzyPosApplication.getPackageNameGkash();
        String className = "com.gkash.business.gkashunifiedterminal.view.thirdparty.ThirdPartyActivity";

        String mainToken = terminalGkash.getAuth();
        String terminalID = terminalGkash.getTidGkash();

        // This is null if the Gkash app is not installed, so a plain intent is used instead.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null)
            intent = new Intent();
        // setClassName replaces any component the launch intent carried, so the fixed third-party
        // activity is always the target.
        intent.setClassName(packageName, className);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The amount is sent as a two-decimal string rather than a number.
        String finalAmountIs = Utils.setDecimal2Points(cart.getTotalNetCharges());
        intent.putExtra("amount", finalAmountIs);

        intent.putExtra("DeviceName", terminalGkash.getGkashDeviceName());
        intent.putExtra("mainToken", mainToken);
        intent.putExtra("TerminalID", terminalID);

        // The payment method is put as an int extra.
        intent.putExtra("paymentMethod", paymentType);

        // activity that receives the payment result
        intent.putExtra("ClassName", context.getPackageName() + ".pos_system.GkashPaymentActivity");
        intent.putExtra("PackageName", context.getPackageName());
        intent.putExtra("callbackUrl", "https://pos-callback.example/index.aspx");
        MdlCustomerInfo customerInfo = cart.getReceiptOut().getCustomerInfo();
        // The email is added only for a customer who is not a walk-in and whose email is not
        // empty.
        if (!customerInfo.isWalkInCustomer())
            if (!customerInfo.getEmail().equals(""))
                intent.putExtra("email", customerInfo.getEmail());
        intent.putExtra("reference", referenceNo);

        return intent;
    }
}
