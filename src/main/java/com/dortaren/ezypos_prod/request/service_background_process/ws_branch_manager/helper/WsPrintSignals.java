package com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.helper;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Tiny helper for sending print-job signals via broadcasts.
 * Uses an explicit package so only this app receives them.
 */
public final class WsPrintSignals {
    /**
     * Result broadcasts are matched on this action string, so changing it means changing every
     * receiver filter in the same way.
     */
    public static final String ACTION_TASK_RESULT = "com.dortaren.ezypos_prod.WS_PRINT_SIGNALS";
    public static final String EXTRA_ORDER = "order_no";
    public static final String EXTRA_ID_PRODUCT = "id_product";
    public static final String EXTRA_IP = "product_ip";
    public static final String EXTRA_RESULT_OK = "result_ok"; // boolean
    public static final String EXTRA_RESULT_MESSAGE = "result_message"; // String

    public static final String ACTION_TASK_JOB = "com.dortaren.ezypos_prod.WS_PRINT_JOB";
    // Extras
    public static final String EXTRA_PROCESS="process_type";

    /** Call this from your print path when something finishes or fails. */
    public static void sendJobResult(Context ctx,
                                     String order,String id_product,String ip_product,
                                     String process_type,
                                     boolean ok,
                                     String message) {
        // Both setPackage and the permission on sendBroadcast limit delivery: only components in
        // this package that hold the permission receive it.
        Intent i = new Intent(ACTION_TASK_RESULT)
                .setPackage(ctx.getPackageName()); // <- explicit
        i.putExtra(EXTRA_ORDER, order);
        i.putExtra(EXTRA_ID_PRODUCT, id_product);
        i.putExtra(EXTRA_IP, ip_product);
        i.putExtra(EXTRA_PROCESS, process_type);
        i.putExtra(EXTRA_RESULT_OK, ok);
        i.putExtra(EXTRA_RESULT_MESSAGE, message);
        // A receiver without this permission never gets the result, and the send fails without any
        // error.
        ctx.sendBroadcast(i, "com.dortaren.ezypos_prod.WS_BROADCAST");
    }
    /**
     * Asks the app to start (or continue) processing a job.
     */
    public static void sendJob(Context ctx, String order, String process_type) {
        Log.d("BranchManagerService", "sendJob: " + order+","+process_type);
        // The job extras carry only the order and process type, not product id, IP or result
        // fields.
        Intent i = new Intent(ACTION_TASK_JOB)
                .setPackage(ctx.getPackageName()); // explicit
        i.putExtra(EXTRA_ORDER, order);
        i.putExtra(EXTRA_PROCESS, process_type);
        ctx.sendBroadcast(i, "com.dortaren.ezypos_prod.WS_BROADCAST");
    }
}
