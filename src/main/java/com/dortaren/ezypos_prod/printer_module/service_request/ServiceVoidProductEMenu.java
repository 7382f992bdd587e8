/*
 * Reads the cashier and table cart from the job intent, then runs the void-product GET request and
 * blocks until it completes.
 */
package com.dortaren.ezypos_prod.printer_module.service_request;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuTableCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.e_menu.GETNonEpsonForVoidProduct;

/**
 * Background job that prints the void slips of an e-menu order on the Wi-Fi printers its cart
 * lines name.
 */
public class ServiceVoidProductEMenu extends JobIntentService {
    private static final String TAG = "ServiceVoidProductEMenu";
    public static final int JOB_ID = 13288;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, ServiceVoidProductEMenu.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // The keys start with this class's name, unlike the keys of the place-order job. Missing
        // extras come through as null.
        MdlCashierInfo cashierInfo = intent.getParcelableExtra("ServiceVoidProductEMenu_cashier");
        MdlEmenuTableCart tableCart = intent.getParcelableExtra("ServiceVoidProductEMenu_cart");
        try {
            // Waits for the slips, so the job stays alive while the printers are written to.
            new GETNonEpsonForVoidProduct.GETRequest(cashierInfo, tableCart).execute().get();
        } catch (Exception e) {
            // Any failure, including an interrupted wait, is only logged; the job ends and is not
            // retried.
            Log.e(TAG, "onHandleWork: " + e);
        }
    }
}
