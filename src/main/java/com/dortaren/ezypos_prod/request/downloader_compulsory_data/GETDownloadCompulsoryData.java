/*
 * Downloads the outlet's cashier list and cashier access-control rules from the configured web API
 * and replaces the matching local SQLite tables with them, showing a blocking progress dialog
 * meanwhile. A caller invokes requestComplete, which starts the inner task. The constructor builds
 * the dialog, onPreExecute shows it, and doInBackground runs the cashier download and then the
 * access-control download on a worker thread. Both downloads push progress text to the dialog
 * through the main looper. onPostExecute closes the dialog and shows either a completion alert or
 * the first exception raised.
 */
package com.dortaren.ezypos_prod.request.downloader_compulsory_data;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.pos_system.MdlProductDownloadInfo;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.AccessControl_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.CashierList_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.ProductDownloadInfo_Constant;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GETDownloadCompulsoryData {
    private static final String TAG = "GETDownloadCompulsoryDa";
    public interface IDownloadCompulsoryData {
    }

    /**
     * Starts one GETRequest per call. AsyncTask.execute must be called on the main thread, and the
     * task's constructor inflates views there too.
     */
    public void requestComplete(@NonNull Context context,
                                @NonNull MdlCashierInfo cashierInfo) {
        new GETRequest(context, cashierInfo).execute();
    }

    /**
     * Holds the dialog views shared by the progress helpers and the two download steps. The task
     * only reports success or failure through the exception slot of MdlResponseRequest; the
     * Boolean result is never set.
     */
    class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<Boolean>> {
        private Context context;
        private String webApiDomain;
        private DownloadedDataSqlHelper dataSqlHelper;
        private MdlCashierInfo cashierInfo;
        TextView tvMessage;
        ProgressBar progressBar, progressBarValue;
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog;
        int progress = 0;


        @SuppressLint("InflateParams")
        public GETRequest(@NonNull Context context, @NonNull MdlCashierInfo cashierInfo){
            this.context = context;
            this.cashierInfo = cashierInfo;
            // An unset server domain yields an empty prefix, so request URLs become relative paths
            // and the OkHttp request builder rejects them. That exception surfaces through
            // doInBackground as an error alert.
            webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");
            dataSqlHelper = new DownloadedDataSqlHelper(context);

            //Loading progress dialog
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.loading_indeterminate_progress_bar, null);
            tvMessage = v.findViewById(R.id.tv_message);
            progressBar = v.findViewById(R.id.progress_bar_repeat);
            progressBarValue = v.findViewById(R.id.progress_bar_value);
            tvMessage.setText("Preparing data...");
            dialogBuilder = new AlertDialog.Builder(context);

            dialogBuilder.setView(v);
            dialogBuilder.setCancelable(false);

            AlertDialog mLoadingAndRetryProgressBarDialog = dialogBuilder.create();
            // Keeps the screen awake while the dialog exists, so the device does not sleep during
            // a long download.
            mLoadingAndRetryProgressBarDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dialog = mLoadingAndRetryProgressBarDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialog != null){
                if (!dialog.isShowing()){
                    dialog.show();
                }
            }
        }

        /**
         * Called from the worker thread, so all view changes are posted to the main looper. It
         * swaps the indeterminate spinner for the determinate bar and sets its position and
         * maximum.
         */
        void onShowProgress(final String message, final int progress, final int max) {
            new Handler(Looper.getMainLooper()).post(() -> {
                progressBar.setVisibility(View.GONE);
                progressBarValue.setVisibility(View.VISIBLE);
                tvMessage.setText(message);
                progressBarValue.setProgress(progress);
                progressBarValue.setMax(max);
            });
        }
        /**
         * Switches back to the indeterminate spinner for phases whose length is unknown, such as
         * waiting on a request. Like onShowProgress, it posts to the main looper.
         */
        void onHideProgress(final String message) {
            new Handler(Looper.getMainLooper()).post(() -> {
                tvMessage.setText(message);
                progressBar.setVisibility(View.VISIBLE);
                progressBarValue.setVisibility(View.GONE);
            });
        }

        @Override
        protected MdlResponseRequest<Boolean> doInBackground(String... strings) {
            MdlResponseRequest<Boolean> res = new MdlResponseRequest<>();

            // The two steps run in order, and any exception from the first skips the second. A
            // cashier download failure therefore leaves access-control data as it was and reports
            // only that first error.
            try{
                onCashierInOutlet(cashierInfo.getOutletId());
                onAccessControl(cashierInfo.getOutletId());
            }catch (Exception e){
                Log.e(TAG, "doInBackground: " + e);
                res.setException(e);
            }
            return res;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<Boolean> response) {
            super.onPostExecute(response);

            if (dialog != null){
                if (dialog.isShowing()){
                    dialog.dismiss();
                }
            }

            // A null exception means both steps finished, even when a server answered with a
            // non-200 code and nothing was stored.
            if (response.getException() == null){
                Utils.showAlert(context,
                        context.getString(R.string.attention),
                        context.getString(R.string.message_download_completed));
            }else {
                Utils.showAlert(context, context.getString(R.string.lbl_error), response.getException()+"");
            }
        }


        /** *************************Start Mobile Cashier Configuration Data*********************************/
        /*Fetch Cashier data based on branch code provided*/
        void onCashierInOutlet(String branchCode) throws SocketTimeoutException, IOException, JSONException {
            onHideProgress("Preparing cashier data...");
            OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .build();
            Request request = new Request.Builder()
                    .url(webApiDomain+"/api/PosSysCashier/"+ branchCode)
                    .get()
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();
            Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
            if (okHttpResp.code() == 200){

                // A missing body is treated as an empty array. The cashier table is then cleared
                // and nothing is inserted.
                String responseBody = "[]";
                if (okHttpResp.body() != null) {
                    responseBody = Objects.requireNonNull(okHttpResp.body()).string();
                }
                JSONArray arr = new JSONArray(responseBody);
                // This first pass only reads the three required keys so that a malformed entry
                // throws JSONException before deleteAll. The existing cashier rows are kept in
                // that case.
                for(int i=0; i<arr.length(); i++){
                    JSONObject obj = arr.getJSONObject(i);
                    obj.getString("CashierCode");
                    obj.getString("Username");
                    obj.getString("Password");
                }
                CashierList_Constant.deleteAll(dataSqlHelper);

                // Progress starts at zero and counts one per inserted row. For 3 cashiers the bar
                // shows 0/3, then 1/3, 2/3 and 3/3.
                onShowProgress("Downloading cashier data...", 0, arr.length());
                int totalDownloaded = 0;
                String QUERY = "INSERT INTO cashier_list_outlet_ezypos(cashier_code__,username_,password) VALUES (?,?,?);";

                SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TAG+" onCashierInOutlet");
                SQLiteStatement sqLiteStatement = dbWrite.compileStatement(QUERY);
                // The inserts share one transaction. If any bind or execute throws, endTransaction
                // in the finally block runs without setTransactionSuccessful and rolls back every
                // insert from this run.
                dbWrite.beginTransaction();
                try {
                for(int i=0; i<arr.length(); i++){
                    JSONObject obj = arr.getJSONObject(i);

                    // Clears the previous row's values so that no stale binding carries into the
                    // next execute of the reused statement.
                    sqLiteStatement.clearBindings();
                    sqLiteStatement.bindString(1, obj.getString("CashierCode"));
                    sqLiteStatement.bindString(2, obj.getString("Username"));
                    sqLiteStatement.bindString(3, obj.getString("Password"));
                    sqLiteStatement.execute();

                    totalDownloaded++;
                    onShowProgress("Downloading cashier data...", totalDownloaded, arr.length());
                }
                dbWrite.setTransactionSuccessful();
                } finally {
                dbWrite.endTransaction();
                dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG);
                }
            }
            onHideProgress(context.getString(R.string.message_completing_data));
        }

        /**
         * Works like onCashierInOutlet with longer timeouts, but an empty array leaves the
         * existing access-control rows untouched. It also records the download in the
         * product-download-info table.
         */
        void onAccessControl(String branchCode) throws IOException, JSONException {
            onHideProgress(context.getString(R.string.message_preparing_access_control_data));
            // The branch code is upper-cased only for this endpoint; the cashier endpoint uses it
            // as given.
            String endpoint_url = webApiDomain+ "/api/AccessControl/" + branchCode.toUpperCase();
            String currentDownloadDt = "";

            OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            Request request = new Request.Builder()
                .url(endpoint_url)
                .get()
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .build();
            Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
            if (okHttpResp.code() == 200){
                if (okHttpResp.body() != null){
                    String response = okHttpResp.body().string();
                    JSONArray arr = new JSONArray(response);
                    if (arr.length() > 0){
                        // A validation pass, as in the cashier step: an entry missing a key or
                        // with a non-integer is_allow throws before the old rows are deleted.
                        for(int i=0; i<arr.length(); i++){
                            JSONObject accessControlObj = arr.getJSONObject(i);
                            accessControlObj.getString("modify_date");
                            accessControlObj.getString("cashier_id");
                            accessControlObj.getString("action_name");
                            accessControlObj.getInt("is_allow");
                        }
                        AccessControl_Constant.deleteAll(dataSqlHelper);
                        String QUERY = "INSERT INTO cashier_access_control_super_seven (cashier_id__,access_action__,is_allowed) VALUES (?,?,?);";
                        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TAG+" onAccessControl");
                        SQLiteStatement statement = dbWrite.compileStatement(QUERY);
                        dbWrite.beginTransaction();
                        try {
                        int totalDownload = 0;
                        onShowProgress(context.getString(R.string.message_downloading_access_control_data), totalDownload, arr.length());
                        for(int i=0; i<arr.length(); i++){
                            JSONObject accessControlObj = arr.getJSONObject(i);
                            // Overwritten on every row, so it ends as the last row's modify_date.
                            // For rows with dates A then B, B is recorded.
                            currentDownloadDt = accessControlObj.getString("modify_date");

                            statement.bindString(1, accessControlObj.getString("cashier_id"));
                            statement.bindString(2, accessControlObj.getString("action_name"));
                            // is_allow is read as an int and stored as a long integer column
                            // value.
                            statement.bindLong(3, accessControlObj.getInt("is_allow"));
                            statement.execute();

                            totalDownload++;
                            onShowProgress(context.getString(R.string.message_downloading_access_control_data), totalDownload, arr.length());
                        }
                        dbWrite.setTransactionSuccessful();
                        } finally {
                        dbWrite.endTransaction();
                        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, "cashier_access_control_super_seven");
                        }
                    }
                }
            }
            onHideProgress(context.getString(R.string.message_completing_data));

            // Stays empty unless at least one row was processed, so a non-200 response, a missing
            // body or an empty array records no download info.
            if (!currentDownloadDt.equals("")){
                // The same timestamp is used for both created and modified times. The download
                // time is the server's modify_date, not the device clock.
                String createdDT = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());
                MdlProductDownloadInfo downloadInfo = new MdlProductDownloadInfo();
                downloadInfo.setDataCategory("ACCESS_CONTROL");
                downloadInfo.setCreatedDT(createdDT);
                downloadInfo.setModifiedDT(createdDT);
                downloadInfo.setDownloadDT(currentDownloadDt);
                ProductDownloadInfo_Constant.insertProductDownloadInfo(dataSqlHelper, downloadInfo);
            }
        }
        /** *************************End Mobile Cashier Configuration Data*********************************/
    }
}
