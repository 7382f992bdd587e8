/*
 * Runs as a background job that sends this terminal's outlet, terminal, device and local receipt
 * count to the server and saves the update flags that come back. enqueueWork schedules it;
 * onHandleWork gathers the values from SQLite and shared preferences and starts a
 * GETCashierService request, passing itself as the receiver of the ICashierChecker and
 * IGETCashierService callbacks below.
 */
package com.dortaren.ezypos_prod.request.service_background_process.sync_cashier;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlResponseCheckDevice;
import com.dortaren.ezypos_prod.request.GETCashier;
import com.dortaren.ezypos_prod.request.downloader_compulsory_data.SyncJobIntentService;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

public class GETCashierSyncService extends JobIntentService implements GETCashier.ICashierChecker, IGETCashierService {
    private static final String TAG = "GETCashierSyncService";
    /**
     * JobIntentService groups all work for this class under this one fixed id.
     */
    public static final int JOB_ID = 10582;
    public static final String TAG_CASHIER_CODE = "GETCashierSyncService_cashier";

    /**
     * Callers use this to schedule a sync, and the intent is then handled by onHandleWork on a
     * background thread.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GETCashierSyncService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // The work is dropped, not retried, while SyncJobIntentService.isRunning is set.
        if(SyncJobIntentService.isRunning){
            Log.e(TAG, "onHandleWork: Downloading on running");
            return;
        }

        intent.getStringExtra(TAG_CASHIER_CODE);

        DownloadedDataSqlHelper SQLiteHelper = new DownloadedDataSqlHelper(this);
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(SQLiteHelper);
        int countReceipt = CartReceipt_Constant.getCountReceipt(SQLiteHelper);

        // The database is closed before the network call, so only the two values read above are
        // used after this point.
        SQLiteHelper.closeDatabase(SQLiteHelper, TAG);

        // A null cashierInfo or any failure while starting the request is swallowed, so the job
        // ends with no flags written.
        try {
            GETCashierService.GETRequest getRequest = new GETCashierService.GETRequest(this, this, false);
            // Values go positionally as strings, and missing preference values are sent as empty
            // strings.
            getRequest.execute(
                    cashierInfo.getOutletId(),
                    cashierInfo.getTerminal(),
                    EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", ""), //Api Base url
                    EzyPosApplication.getSharedPreferences_Merchant_Branch().getString("current_device_id", ""), //deviceId
                    this.getPackageName(),
                    EzyPosApplication.getVersionNumOnly(),
                    String.valueOf(countReceipt) //local sale count
            );

        } catch (Throwable ignored) {}

    }

    /**
     * The three flags overwrite any earlier values under the same keys.
     */
    @Override
    public void onCompleteCheckCashier(@NonNull MdlResponseCheckDevice responseCheckDevice){
        SharedPreferences.Editor shareTerminalValues = EzyPosApplication.getSharedPreferences().edit();

        shareTerminalValues.putBoolean("app_config_change_",responseCheckDevice.isConfigChange());
        shareTerminalValues.putBoolean("app_NEW_UPDATE_",responseCheckDevice.isNewUpdate());
        shareTerminalValues.putBoolean("app_force_UPDATE_", responseCheckDevice.isForceUpdate());

        if(shareTerminalValues.commit()){
            shareTerminalValues.apply();
        }

    }

    /**
     * Idle and failure callbacks do nothing, so a failed check leaves previously stored flags
     * unchanged.
     */
    @Override
    public void onIdle(){}

    @Override
    public void onFailedToUpdate(){}

    @Override
    public void onFinishCashierService() {
        Log.d(TAG, "onFinishCashierService: ");
    }
}
