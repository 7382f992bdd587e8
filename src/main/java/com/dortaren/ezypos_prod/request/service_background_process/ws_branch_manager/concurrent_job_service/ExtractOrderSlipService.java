/*
 * Reads the latest saved order JSON from a given path and, from a background job, drives printing
 * of its items and of the order slip. Products in the compiled cart are split by whether they name
 * a Wi-Fi printer IP. Those without one go straight to
 * BranchManager2Service.onExtractCartToPrinter; those with one are dispatched at once, or after
 * the slip probe finishes when a slip is requested. With slip printing on, the IP-bound items are
 * dispatched only for the PLACE_ORDER process, whether the slip succeeds or fails.
 */
package com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.concurrent_job_service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.dortaren.ezypos_prod.helper.OrderJsonStore;
import com.dortaren.ezypos_prod.models.cart.MdlOrderCartWithIp;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuProductCart;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuTableCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterWifi;
import com.dortaren.ezypos_prod.printer_module2.wifi.order.EscWifiPrinterOrderSlipProbe;
import com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.BranchManager2Service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtractOrderSlipService extends JobIntentService {
    private static final String TAG = "ExtractOrderSlipService";
    public static final String TAG_ORDER = TAG + "_" + "order";
    public static final String TAG_CASHIER = TAG + "_" + "cashier";
    public static final String TAG_PROCESS = TAG + "_" + "process";
    public static final String TAG_JSON_PATH = TAG + "_" + "json_path";
    /**
     * A boolean extra defaulting to false, so the slip is skipped unless the sender sets it.
     */
    public static final String TAG_PRINT_ORDER_SLIP = TAG + "_" + "print_order_slip";
    public static final String TAG_PRINTER_WIFI = TAG + "_" + "printer_wifi";
    public static final int JOB_ID = 13926;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, ExtractOrderSlipService.class, JOB_ID, intent);
    }
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        final String order = intent.getStringExtra(TAG_ORDER);
        final MdlCashierInfo cashierInfo = intent.getParcelableExtra(TAG_CASHIER);
        final String process = intent.getStringExtra(TAG_PROCESS);
        final String json_source = intent.getStringExtra(TAG_JSON_PATH);
        final boolean isPrintOrderSlip = intent.getBooleanExtra(TAG_PRINT_ORDER_SLIP, false);
        final MdlPrinterWifi printerWifi = intent.getParcelableExtra(TAG_PRINTER_WIFI);
        try {
            // A null result ends the job with nothing dispatched or printed.
            JSONObject checkoutOrderSlip = OrderJsonStore.readLatestObject(this, json_source);
            if (checkoutOrderSlip != null) {
                MdlEmenuTableCart itemObj = OrderJsonStore.compileTableMenuCart(checkoutOrderSlip);
                List<MdlOrderCartWithIp> listWithIp = new ArrayList<>();
                List<MdlOrderCartWithIp> listWithoutIp = new ArrayList<>();
                for (MdlEmenuProductCart c : itemObj.getProductCart()) {
                    // An empty IP string puts the product in the no-IP list; both lists keep the
                    // group id and the IP for dispatch.
                    if (c.getIpWifiPrinter().length() > 0) listWithIp.add(new MdlOrderCartWithIp(c.getGroup_id(), c.getIpWifiPrinter()));
                    else listWithoutIp.add(new MdlOrderCartWithIp(c.getGroup_id(), c.getIpWifiPrinter()));
                }
                // Items without a printer IP are dispatched before the slip probe runs, so they
                // never wait on the slip.
                for (MdlOrderCartWithIp productCart: listWithoutIp) {
                    BranchManager2Service.onExtractCartToPrinter(getApplicationContext(), cashierInfo, order, cashierInfo.getTerminal(), productCart.getId(), productCart.getIp(), process);
                }
                EscWifiPrinterOrderSlipProbe slipProbe = new EscWifiPrinterOrderSlipProbe.Builder().timeouts(80000, 3000).build();
                // This handler is bound to the main looper; both probe callbacks post the dispatch
                // of IP-bound items through it.
                Handler handler = new Handler(getMainLooper());
                if (isPrintOrderSlip){
                    // The fourth argument is true for every process other than PLACE_ORDER.
                    slipProbe.runIfReady(printerWifi.getDeviceIp(), cashierInfo, itemObj, !process.equals("PLACE_ORDER"), () -> {
                        // Only PLACE_ORDER forwards the IP-bound items after the slip; for other
                        // processes with slip printing on, they are not dispatched by this job.
                        if (process.equals("PLACE_ORDER")){
                            handler.post(() -> { for (MdlOrderCartWithIp productCart: listWithIp) {
                                BranchManager2Service.onExtractCartToPrinter(getApplicationContext(), cashierInfo, order, cashierInfo.getTerminal(), productCart.getId(), productCart.getIp(), process);
                            }});
                        }
                    }, result -> {
                        // The failure path mirrors success: the slip error is logged, and
                        // PLACE_ORDER items still go to their printers.
                        Log.e(TAG, "onHandleWork slip: " + result);
                        if (process.equals("PLACE_ORDER")){
                            handler.post(() -> { for (MdlOrderCartWithIp productCart: listWithIp) {
                                BranchManager2Service.onExtractCartToPrinter(getApplicationContext(), cashierInfo, order, cashierInfo.getTerminal(), productCart.getId(), productCart.getIp(), process);
                            }});
                        }
                    });
                } else {
                    // Without slip printing, IP-bound items are dispatched at once for every
                    // process.
                    for (MdlOrderCartWithIp productCart: listWithIp) {
                        BranchManager2Service.onExtractCartToPrinter(getApplicationContext(), cashierInfo, order, cashierInfo.getTerminal(), productCart.getId(), productCart.getIp(), process);
                    }
                }
            }
        } catch (IOException e) {
            // Store read errors and JSON errors end the job with only a log line.
            Log.e(TAG, "onHandleWork: " + e);
        } catch (JSONException e) {
            Log.e(TAG, "onHandleWork json: " + e);
        }
    }
}
