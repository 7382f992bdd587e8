/*
 * Periodic WorkManager step that starts a cashier sync when GETCashierService is not running and a
 * current cashier with a non-empty id is stored locally. The real work goes to
 * GETCashierSyncService through its enqueueWork, and every path reports success.
 */
package com.dortaren.ezypos_prod.request.service_background_process.sync_cashier;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

public class CashierSyncWorker extends Worker {
    public static final String TAG = "CashierSyncWorker";

    public CashierSyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.d("GETCashierService", "doWork: ");
        Context context = getApplicationContext();
        // Avoids overlapping a cashier request already in progress; success marks this run
        // complete.
        if (Utils.isServiceRunning(context, GETCashierService.class)) {
            return Result.success();
        }

        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        if (cashierInfo == null) {
            return Result.success();
        }
        // A null id counts as empty, so a stored cashier without an id starts nothing.
        String cashierId = (cashierInfo.getId() != null) ? cashierInfo.getId() : "";
        if (cashierId.length() > 0) {
            // start cashier sync
            Intent serviceSyncCashier = new Intent(context, GETCashierSyncService.class);
            serviceSyncCashier.putExtra("GETCashierSyncService_cashier", "");
            GETCashierSyncService.enqueueWork(context, serviceSyncCashier);
        }
        // Returning success on every path means WorkManager never retries this run with backoff.
        return Result.success();
    }
}
