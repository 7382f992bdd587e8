/*
 * Asks the server for this terminal's cashier configuration, stores what it returns in the local
 * SQLite tables and preferences, and reports the outcome to an ICashierChecker. requestComplete
 * runs with a blocking dialog and delivers the callback from onPostExecute.
 * requestCompleteForBackground runs without a dialog and delivers the callback from onCashier, on
 * doInBackground's thread. Both paths map SUCCESS and CONFIG_CHANGE to onCompleteCheckCashier and
 * all other non-null results to onFailedToUpdate. The constructor reads the stored cashier record,
 * device id, API domain and app version once, and onCashier both sends that cashier record and
 * replaces it.
 */
package com.dortaren.ezypos_prod.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlResponseCheckDevice;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.core.AsyncTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GETCashier {
    private static final String TAG = "GETCashier";

    /**
     * In background mode these methods are called from doInBackground's thread, not from
     * onPostExecute.
     */
    public interface ICashierChecker {
        void onCompleteCheckCashier(MdlResponseCheckDevice resultObj);
        void onFailedToUpdate();
        void onIdle();
    }

    /**
     * Foreground check: shows the "Updating cashier..." dialog and calls back only after the
     * dialog is dismissed.
     */
    public void requestComplete(Context context, ICashierChecker callback, String merchantId) {
        new GETRequest(context, callback, true).execute(merchantId);
    }

    /**
     * Background check: shows no dialog, and the callback runs from onCashier before the task
     * finishes.
     */
    public void requestCompleteForBackground(Context context, ICashierChecker callback, String merchantId) {
        new GETRequest(context, callback, false).execute(merchantId);
    }

    public class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<MdlResponseCheckDevice>> {
        private boolean isForeground;
        private final Context context;
        private final String webApiDomain;
        private final OkHttpClient client;
        private final String deviceID;
        private DownloadedDataSqlHelper dataSqlHelper;
        private ICashierChecker callback;
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog;

        private MdlCashierInfo cashierInfo;
        private final String app_id;
        private final String app_version;


        /**
         * Reads the current cashier record from the local database up front, because its outlet
         * and terminal form the request body. If getCashierCurr returns null, the field access in
         * onCashier throws inside its try and is reported as ERROR. Missing preference values fall
         * back to empty strings.
         */
        public GETRequest(Context context, ICashierChecker callback, boolean isForeground) {
            this.context = context;
            this.callback = callback;
            this.dataSqlHelper = new DownloadedDataSqlHelper(this.context);
            this.cashierInfo = Cashier_Constant.getCashierCurr(this.dataSqlHelper);

            SharedPreferences sharedPreferences = EzyPosApplication.getSharedPreferencesServerConfig();
            this.webApiDomain = sharedPreferences.getString("ezypos_web_api_domain", "");

            sharedPreferences = EzyPosApplication.getSharedPreferences_Merchant_Branch();
            this.deviceID = sharedPreferences.getString("current_device_id", "");

            this.app_id = context.getPackageName();
            this.app_version = EzyPosApplication.getVersionNumOnly();

            this.isForeground = isForeground;

            // Timeouts are 8 s to connect, 4 s to write and 5 s to read; an expiry becomes TIMEOUT
            // in onCashier.
            client = new OkHttpClient().newBuilder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .writeTimeout(4, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();

            // Only foreground tasks build a dialog; otherwise dialog stays null, so onPreExecute
            // shows nothing.
            if (isForeground) {
                View dialogLayout = LayoutInflater.from(context).inflate(R.layout.loading_indeterminate_progress_bar, null);

                TextView tvMessage = dialogLayout.findViewById(R.id.tv_message);
                tvMessage.setText("Updating cashier...");

                dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setView(dialogLayout);
                dialogBuilder.setCancelable(false);
                dialog = dialogBuilder.create();
            }else{
                dialog = null;
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }

        @Override
        protected MdlResponseRequest<MdlResponseCheckDevice> doInBackground(String... mdlRequest) {
            return onCashier(mdlRequest[0], deviceID);
        }

        /**
         * Posts the branch, terminal, device id and package name as JSON and classifies the reply.
         * A 200 parses and stores the returned configuration (SUCCESS), a 404 marks a
         * configuration change, and any other status is FAILED. Exceptions become TIMEOUT or
         * ERROR, so every path sets a response.
         */
        MdlResponseRequest<MdlResponseCheckDevice> onCashier(String reg_merchant_id, String deviceId) {
            MdlResponseCheckDevice res = new MdlResponseCheckDevice();
            MdlResponseRequest<MdlResponseCheckDevice> toReturn = new MdlResponseRequest<>();

            try {
                String url = webApiDomain + "/api/PosSysCashier";

                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

                JSONObject mainObj = new JSONObject();

                // branch carries the stored outlet id of the current cashier record.
                mainObj.put("branch", this.cashierInfo.getOutletId());
                mainObj.put("terminal", this.cashierInfo.getTerminal());
                mainObj.put("device_id", deviceId);
                mainObj.put("app_id", this.app_id);

                Log.d(TAG, "onCashier: " + mainObj.toString(4));

                RequestBody body = RequestBody.create(mediaType, mainObj.toString());

                Request request = new Request.Builder()
                        .url(url)
                        .method("POST", body)
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();

                Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));

                Log.d(TAG, "onCashier: " + okHttpResp.code());
                switch (okHttpResp.code()) {
                    case 200: //http status OK
                        String responseBody;
                        // An empty body becomes "{}", whose first getString call throws
                        // JSONException, so the result is ERROR rather than SUCCESS.
                        if (okHttpResp.body() != null) {
                            responseBody = Objects.requireNonNull(okHttpResp.body()).string();
                        } else {
                            responseBody = "{}";
                        }

                        JSONObject responseObj = new JSONObject(responseBody);
                        Log.d(TAG, "onCashier: " + responseObj.toString(4));
                        // A fresh record is filled from the reply. getString, getInt and getDouble
                        // throw on any missing key, so a partial reply aborts before the
                        // preferences or the database are written.
                        this.cashierInfo = new MdlCashierInfo();

                        this.cashierInfo.setTerminal(responseObj.getString("Terminal"));
                        this.cashierInfo.setMerchantId(responseObj.getString("MerchantID"));
                        this.cashierInfo.setBusinessRegisterId(responseObj.getString("BussinessRegisterId"));

                        this.cashierInfo.setMerchantName(responseObj.getString("MerchantName"));

                        this.cashierInfo.setOutletId(responseObj.getString("OutletId"));
                        this.cashierInfo.setOutletName(responseObj.getString("OutletName"));
                        this.cashierInfo.setOutletAddress(responseObj.getString("OutletAddress"));
                        this.cashierInfo.setOutletTel(responseObj.getString("OutletTel"));
                        this.cashierInfo.setOutletFax(responseObj.getString("OutletFax"));

                        this.cashierInfo.setRunNo(responseObj.getInt("Runno"));

                        this.cashierInfo.setHeaderReceipt1(responseObj.getString("HeaderReceipt1"));
                        this.cashierInfo.setHeaderReceipt2(responseObj.getString("HeaderReceipt2"));
                        this.cashierInfo.setHeaderReceipt3(responseObj.getString("HeaderReceipt3"));
                        this.cashierInfo.setHeaderReceipt4(responseObj.getString("HeaderReceipt4"));
                        this.cashierInfo.setHeaderReceipt5(responseObj.getString("HeaderReceipt5"));

                        this.cashierInfo.setFooterReceipt1(responseObj.getString("FooterReceipt1"));
                        this.cashierInfo.setFooterReceipt2(responseObj.getString("FooterReceipt2"));
                        this.cashierInfo.setFooterReceipt3(responseObj.getString("FooterReceipt3"));
                        this.cashierInfo.setFooterReceipt4(responseObj.getString("FooterReceipt4"));
                        this.cashierInfo.setFooterReceipt5(responseObj.getString("FooterReceipt5"));

                        this.cashierInfo.setSst_instance(responseObj.getDouble("sst"));
                        this.cashierInfo.setDeviceId(responseObj.getString("DeviceID"));

                        // An empty server version means no update. Otherwise plain string
                        // inequality decides: server "1.4.0" against local "1.3.9" sets newUpdate,
                        // and so does server "1.3.0" against "1.4.0". Equal strings skip both
                        // setters, and is_force_update is read only when the versions differ.
                        res.setForceUpdate(false);

                        String version = responseObj.getString("app_version");
                        if (!version.equals("")) {
                            Log.d(TAG, "onCashier: " + version + " ~ " + this.app_version);
                            if (!version.equals(this.app_version)) {
                                res.setNewUpdate(true);
                                boolean isForceLogout = responseObj.getBoolean("is_force_update");
                                res.setForceUpdate(isForceLogout);
                            }
                        }

                        // The three flags are saved to the app preferences. configChange is not
                        // set on this path, so its stored value is whatever MdlResponseCheckDevice
                        // starts with.
                        SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
                        editor.putBoolean("app_config_change_", res.isConfigChange());
                        editor.putBoolean("app_NEW_UPDATE_", res.isNewUpdate());
                        editor.putBoolean("app_force_UPDATE_", res.isForceUpdate());

                        if (editor.commit()) {
                            editor.apply();
                        }

                        // The database is written only after parsing and the version check
                        // succeed. The server's run number passes through Utils.refreshRunNo
                        // before it is stored, and then updateTerminal saves the new record.
                        Cashier_Constant.updateOnSyncRunNoCashierOnId(this.dataSqlHelper, Utils.refreshRunNo(this.dataSqlHelper, this.cashierInfo.getRunNo()));
                        Cashier_Constant.updateTerminal(this.dataSqlHelper, this.cashierInfo);

                        toReturn.setError(false);
                        toReturn.setResponse(EHttpResponse.SUCCESS);

                        break;

                    // A 404 is not treated as an error: it yields CONFIG_CHANGE with configChange
                    // true and no local writes. Callers receive it through onCompleteCheckCashier,
                    // just like SUCCESS.
                    case 404:
                        toReturn.setError(false);
                        toReturn.setResponse(EHttpResponse.CONFIG_CHANGE);

                        res.setConfigChange(true);
                        break;

                    // Any other status, including 5xx, is FAILED with error false, which callers
                    // see as onFailedToUpdate.
                    default:
                        toReturn.setError(false);
                        toReturn.setResponse(EHttpResponse.FAILED);
                        break;
                }

            } catch (SocketTimeoutException e) {
                // This clause comes ahead of the IOException clause because SocketTimeoutException
                // is a subclass and would otherwise be reported as ERROR.
                toReturn.setError(false);
                toReturn.setResponse(EHttpResponse.TIMEOUT);
            } catch (JSONException je) {
                Log.e(TAG, "doInBackground je: " +  je);
                toReturn.setError(true);
                toReturn.setResponse(EHttpResponse.ERROR);
                toReturn.setException(je);
            } catch (IOException e) {
                Log.e(TAG, "doInBackground io: " + e);
                toReturn.setError(true);
                toReturn.setResponse(EHttpResponse.ERROR);
                toReturn.setException(e);
                // Other IOExceptions whose text contains "timeout" are reclassified as TIMEOUT
                // with error cleared, and the exception stays attached.
                if((e + "").contains("timeout")){
                    toReturn.setError(false);
                    toReturn.setResponse(EHttpResponse.TIMEOUT);
                }
            } catch (Exception e) {
                Log.e(TAG, "doInBackground general: " +  e);
                toReturn.setError(true);
                toReturn.setResponse(EHttpResponse.ERROR);
                toReturn.setException(e);
            }

            // obj is set on every path, so callbacks always receive a non-null
            // MdlResponseCheckDevice.
            toReturn.setObj(res);

            // Background tasks deliver the callback here because onPostExecute skips callbacks
            // when isForeground is false; any exception thrown by the callback is discarded.
            if (!isForeground) {
                try {
                    if (toReturn.getResponse() != null) {
                        switch (toReturn.getResponse()) {
                            case SUCCESS:
                            case CONFIG_CHANGE:
                                callback.onCompleteCheckCashier(toReturn.getObj());
                                break;

                            default: // fail
                                callback.onFailedToUpdate();
                                break;
                        }
                    }
                }catch (Exception e){
                }
            }

            return toReturn;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<MdlResponseCheckDevice> req) {
            super.onPostExecute(req);

            // Foreground delivery happens after the dialog is dismissed. If onCompleteCheckCashier
            // throws, the catch also calls onFailedToUpdate, so one request can reach both
            // methods.
            if(isForeground) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                try {
                    if (req.getResponse() != null) {
                        switch (req.getResponse()) {
                            case SUCCESS:
                            case CONFIG_CHANGE:
                                callback.onCompleteCheckCashier(req.getObj());
                                break;

                            default: // fail
                                callback.onFailedToUpdate();
                                break;
                        }
                    }
                }catch (Exception e){
                    callback.onFailedToUpdate();
                }
            }
        }
    }
}
