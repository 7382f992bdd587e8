/*
 * Reads the cashier, the table cart and an optional ip from the job intent. It runs the
 * place-order GET request with them and blocks until that request finishes.
 */
package com.dortaren.ezypos_prod.printer_module.service_request;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuTableCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.e_menu.GETNonEpsonForPlaceOrder;

/**
 * Background job that prints the kitchen tickets of a placed e-menu order. Each product goes to the
 * Wi-Fi printers its cart line names, so the extra "ServicePlaceOrder_ip" may be empty.
 */
public class ServicePlaceOrderEMenu extends JobIntentService {
    private static final String TAG = "ServicePlaceOrderEMenu";
    public static final int JOB_ID = 13287;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, ServicePlaceOrderEMenu.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Missing extras arrive as null and are passed to the request as they are.
        MdlCashierInfo cashierInfo = intent.getParcelableExtra("ServicePlaceOrder_cashier");
        MdlEmenuTableCart tableCart = intent.getParcelableExtra("ServicePlaceOrder_cart");
        // May be null or empty; it is passed to execute as given.
        String ip = intent.getStringExtra("ServicePlaceOrder_ip");
        try {
            // Waits for the tickets, so the job stays alive while the printers are written to.
            new GETNonEpsonForPlaceOrder.GETRequest(cashierInfo, tableCart).execute(ip).get();
        } catch (Exception e) {
            // Any failure, including an interrupted wait, is only logged. The job ends either way
            // and is not retried.
            Log.e(TAG, "onHandleWork: " + e);
        }
    }
}
