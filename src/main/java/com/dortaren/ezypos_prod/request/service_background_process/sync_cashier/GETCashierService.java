/*
 * Fetches the current terminal's cashier configuration from the web API and writes it into the
 * local database and shared preferences. onCreate loads the API domain, device id and app version.
 * onStartCommand reads the stored cashier and local receipt count, then runs GETRequest with seven
 * positional string arguments. GETRequest posts them as JSON, maps the reply into an
 * MdlCashierInfo, records update flags, refreshes the run number and terminal row, then calls
 * onFinishCashierService, which broadcasts and stops the service. With isUiThread true the same
 * task also drives a progress dialog.
 */
package com.dortaren.ezypos_prod.request.service_background_process.sync_cashier;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlResponseCheckDevice;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class GETCashierService extends Service implements IGETCashierService {
    private static final String TAG = "GETCashierService";
    /**
     * Filled in onCreate, which the system runs before the first onStartCommand; missing
     * preferences leave them empty.
     */
    private String deviceID, webApiDomain,app_version;


    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences sharedPreferencesServerConfig = EzyPosApplication.getSharedPreferencesServerConfig();
        webApiDomain = sharedPreferencesServerConfig.getString("ezypos_web_api_domain", "");
        deviceID = EzyPosApplication.getSharedPreferences_Merchant_Branch().getString("current_device_id", "");
        app_version = EzyPosApplication.getVersionNumOnly();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        // The database is read and closed before the task starts; GETRequest opens its own helper
        // for its later writes.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        MdlCashierInfo cashierInfo=Cashier_Constant.getCashierCurr(dataSqlHelper);
        int countSaleOnLocal = CartReceipt_Constant.getCountReceipt(dataSqlHelper);
        dataSqlHelper.closeDatabase(dataSqlHelper, "cashier_ezypos ~> GETCashierService");
        // Order is fixed and read by index in doInBackground: 0 outlet id, 1 terminal, 2 API
        // domain, 3 device id, 4 package name, 5 app version, 6 local receipt count.
        new GETRequest(this,this,false).execute(
                cashierInfo.getOutletId(),
                cashierInfo.getTerminal(),
                webApiDomain, deviceID,
                getPackageName(),
                app_version,
                String.valueOf(countSaleOnLocal));
        // START_STICKY asks the system to recreate the service if it is killed; the service ends
        // itself through onFinishCashierService.
        return START_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFinishCashierService() {
        // Called from the task's background thread; the broadcast tells listeners for this
        // package-specific action that the request ended, then stopSelf ends the sticky service.
        String appId = getPackageName() + ".EzyPosApplicationCommand";
        Intent i = new Intent(appId);
        sendBroadcast(i);
        this.stopSelf();
    }

    /**
     * One cashier request: doInBackground makes the HTTP call and database writes, while the
     * main-thread steps run the optional progress dialog and close the helper. status holds the
     * animation value.
     */
    public static class GETRequest extends AsyncTask<String, Integer, Integer> {
        private DownloadedDataSqlHelper dataSqlHelper;
        private IGETCashierService callback;
        private boolean isUiThread;
        ProgressBar progressBar;
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog = null;
        private int status = 0;

        /**
         * With isUiThread true the constructor inflates and shows a non-cancelable,
         * transparent-window dialog right away, so the context must be able to host a dialog; with
         * false no view is touched.
         */
        public GETRequest(Context context,IGETCashierService callback,boolean isUiThread) {
            dataSqlHelper = new DownloadedDataSqlHelper(context);
            this.callback = callback;
            this.isUiThread = isUiThread;
            if (isUiThread) {
                LayoutInflater inflater = LayoutInflater.from(context);
                View processBar = inflater.inflate(R.layout.loading_unindeterminate_progress_bar, null);
                progressBar = processBar.findViewById(R.id.progress);
                dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setView(processBar);
                dialog = dialogBuilder.create();
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.setCancelable(false);
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isUiThread) {
                // Views may only change on the main looper, so each value is posted there; the
                // loop stops once the task status becomes FINISHED.
                new Thread(() -> {
                    while (status < 100 && getStatus() != AsyncTask.Status.FINISHED) {
                        // One cycle from 1 to 98 at 16 ms per step takes about 1.6 seconds.
                        status += 1;
                        // The counter goes back to 0 on reaching 99, so status never reaches 100;
                        // the loop ends when the task finishes.
                        if (status == 99) {
                            status = 0;
                        }
                        new Handler(Looper.getMainLooper()).post(() -> {
                            progressBar.setProgress(status);
                        });
                        try {
                            Thread.sleep(16);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }

        @Override
        protected Integer doInBackground(String... mData) {
            try {
                            // An empty or malformed domain makes the request build throw, which
                            // lands in the outer catch before any call is made.
                            String url = mData[2] + "/api/PosSysCashier";
                            String app_version = mData[5];
                            // The count travels as a string and is parsed back; a non-numeric
                            // value throws before any request.
                            int countSaleOnLocal = Integer.parseInt(mData[6]);
                            OkHttpClient client = new OkHttpClient().newBuilder()
                                    .connectTimeout(8, TimeUnit.SECONDS)
                                    .writeTimeout(8, TimeUnit.SECONDS)
                                    .readTimeout(8, TimeUnit.SECONDS)
                                    .build();
                            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                            // branch carries the outlet id, and app_id carries the package name.
                            JSONObject mainObj = new JSONObject();
                            mainObj.put("branch", mData[0]);
                            mainObj.put("terminal", mData[1]);
                            mainObj.put("device_id", mData[3]);
                            mainObj.put("count_local_sale", countSaleOnLocal);
                            mainObj.put("app_id", mData[4]);

                            Log.d(TAG, "doInBackground: "+mainObj);
                            RequestBody body = RequestBody.create(mediaType, mainObj.toString());
                            Request request = new Request.Builder()
                                    .url(url)
                                    .method("POST", body)
                                    .addHeader("Content-Type", "application/json; charset=utf-8")
                                    .build();
                            try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                                Log.d(TAG, "onStartCommand: " + response.code());
                                int responseCode = response.code();
                                if (responseCode == 200) {
                                    if (response.body() != null) {
                                        String responseBody = response.body().string();
                                        JSONObject obj = new JSONObject(responseBody);
                                        Log.d(TAG, "doInBackground: " + obj.toString(4));
                                        // Each field is read with a getter that throws when its
                                        // key is missing or unconvertible; one bad key aborts the
                                        // rest, so no preferences or rows are written for that
                                        // reply.
                                        MdlCashierInfo mdlCashierInfo = new MdlCashierInfo();
                                        mdlCashierInfo.setTerminal(obj.getString("Terminal"));
                                        mdlCashierInfo.setMerchantId(obj.getString("MerchantID"));
                                        mdlCashierInfo.setBusinessRegisterId(obj.getString("BussinessRegisterId"));
                                        mdlCashierInfo.setMerchantName(obj.getString("MerchantName"));

                                        mdlCashierInfo.setOutletId(obj.getString("OutletId"));
                                        mdlCashierInfo.setOutletName(obj.getString("OutletName"));

                                        mdlCashierInfo.setOutletAddress(obj.getString("OutletAddress"));
                                        mdlCashierInfo.setOutletTel(obj.getString("OutletTel"));
                                        mdlCashierInfo.setOutletFax(obj.getString("OutletFax"));

                                        mdlCashierInfo.setRunNo(obj.getInt("Runno"));

                                        mdlCashierInfo.setHeaderReceipt1(obj.getString("HeaderReceipt1"));
                                        mdlCashierInfo.setHeaderReceipt2(obj.getString("HeaderReceipt2"));
                                        mdlCashierInfo.setHeaderReceipt3(obj.getString("HeaderReceipt3"));
                                        mdlCashierInfo.setHeaderReceipt4(obj.getString("HeaderReceipt4"));
                                        mdlCashierInfo.setHeaderReceipt5(obj.getString("HeaderReceipt5"));

                                        mdlCashierInfo.setFooterReceipt1(obj.getString("FooterReceipt1"));
                                        mdlCashierInfo.setFooterReceipt2(obj.getString("FooterReceipt2"));
                                        mdlCashierInfo.setFooterReceipt3(obj.getString("FooterReceipt3"));
                                        mdlCashierInfo.setFooterReceipt4(obj.getString("FooterReceipt4"));
                                        mdlCashierInfo.setFooterReceipt5(obj.getString("FooterReceipt5"));

                                        mdlCashierInfo.setSst_instance(obj.getDouble("sst"));
                                        mdlCashierInfo.setDeviceId(obj.getString("DeviceID"));

                                        // An empty server version leaves the update flags at their
                                        // defaults. A version different from the local app_version
                                        // sets a new update and takes the force flag from
                                        // is_force_update; an equal version changes nothing.
                                        MdlResponseCheckDevice res = new MdlResponseCheckDevice();
                                        res.setForceUpdate(false);
                                        String version = obj.getString("app_version");
                                        if (!version.equals("")) {
                                            Log.d(TAG, "onCashier: " + version+" ~ "+app_version);
                                            if (!version.equals(app_version)) {
                                                res.setNewUpdate(true);
                                                res.setForceUpdate(obj.getBoolean("is_force_update"));
                                            }
                                        }
                                        // The config-change flag comes from the model's default
                                        // here, since only the update flags were set.
                                        SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
                                        editor.putBoolean("app_config_change_", res.isConfigChange());
                                        editor.putBoolean("app_NEW_UPDATE_", res.isNewUpdate());
                                        editor.putBoolean("app_force_UPDATE_", res.isForceUpdate());
                                        if (editor.commit()) {
                                            editor.apply();
                                        }

                                        // The local count is read again after the call, so it
                                        // includes receipts added meanwhile; the cloud count is
                                        // only logged.
                                        int countSaleOnCloud = obj.getInt("count_sale");
                                        countSaleOnLocal = CartReceipt_Constant.getCountReceipt(dataSqlHelper);
                                        Log.d(TAG, "doInBackground: " + countSaleOnCloud + " = " + countSaleOnLocal);
                                        // The server run number passes through Utils.refreshRunNo
                                        // before being stored; then the terminal row is updated
                                        // from the mapped model.
                                        Cashier_Constant.updateOnSyncRunNoCashierOnId(dataSqlHelper, Utils.refreshRunNo(dataSqlHelper, mdlCashierInfo.getRunNo()));
                                        Cashier_Constant.updateTerminal(dataSqlHelper, mdlCashierInfo);
                                    }
                                } else {
                                    // A 404 marks the configuration as changed; other non-200
                                    // codes write nothing.
                                    if (response.code() == 404) {
                                        SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
                                        editor.putBoolean("app_config_change_", true);
                                        if (editor.commit()) {
                                            editor.apply();
                                        }
                                    }
                                }
                            }catch (Exception e){
                                Log.e(TAG, "doInBackground: "+e );
                            }
            }catch (Exception e){
                Log.e(TAG, "doInBackground: "+e );
            }
            // The callback fires on every path, success or failure, from the background thread and
            // before onPostExecute.
            if (this.callback != null) {
                callback.onFinishCashierService();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Runs on the main thread after the background step, closing the helper used for the
            // writes and dismissing the dialog the constructor showed.
            if (dataSqlHelper != null) {
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
            }
            if (isUiThread) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    }
}
