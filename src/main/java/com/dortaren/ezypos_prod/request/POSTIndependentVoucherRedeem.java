/*
 * Redeems a scanned voucher code against the web API and hands the returned URL to a caller's
 * callback. requestComplete reads the current cashier from the local database, closes it, and
 * starts an AsyncTask with the code. The task posts merchant, outlet, terminal, cashier, a device
 * ID and the code as JSON, then packs the outcome into a MdlResponseRequest as a URL, a server
 * message or a status. onPostExecute runs on the UI thread and either calls back with the URL or
 * shows an alert. The device ID is built once per task, in its constructor, from build fields and
 * the secure Android ID.
 */
package com.dortaren.ezypos_prod.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class POSTIndependentVoucherRedeem {
    private static final String TAG = "POSTIndependentVoucherR";

    public void requestComplete(Context context, String qr_code, IIndependentVoucherRedeemCallback callback){
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        // The cashier is read and the database closed before the task starts, so the task works
        // only from this cashierInfo snapshot and never touches the database itself.
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
        // qr_code arrives in doInBackground as qr_codes[0]; execute is called from here, so alerts
        // shown in onPostExecute need this to run on the UI thread.
        new POSTRequest(
            context,
            cashierInfo,
            callback
        ).execute(qr_code);
    }

    class POSTRequest extends AsyncTask<String, Integer, MdlResponseRequest<String>> {
        String webApiDomain;
        String deviceId;
        Context context;
        MdlCashierInfo cashierInfo;
        IIndependentVoucherRedeemCallback callback;

        public POSTRequest(Context context, MdlCashierInfo cashierInfo, IIndependentVoucherRedeemCallback callback){
            this.context = context;
            this.cashierInfo = cashierInfo;
            // With no saved domain this is empty, so the URL built later has no scheme, and the
            // request builder rejects it.
            webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain","");
            // Computed when the task is created rather than in the background step; it reads the
            // ContentResolver through context.
            deviceId = getUniquePsuedoID();
            this.callback = callback;
        }

        @Override
        protected MdlResponseRequest<String> doInBackground(String... qr_codes) {
            // Obj and message start as empty strings so the length checks in onPostExecute never
            // meet null, and the status starts as FAILED so every early return reports failure.
            MdlResponseRequest<String> responseRequest = new MdlResponseRequest<>();
            responseRequest.setObj("");
            responseRequest.setMessage("");
            responseRequest.setResponse(EHttpResponse.FAILED);

            JSONObject postBody = new JSONObject();
            try {
                postBody.put("merchant", cashierInfo.getMerchantId());
                postBody.put("outlet", cashierInfo.getOutletId());
                postBody.put("terminal", cashierInfo.getTerminal());
                postBody.put("cashier", cashierInfo.getId());
                postBody.put("device_id", deviceId);
                postBody.put("voucher_code", qr_codes[0]);
            }catch (Exception ex){
                // Any exception while filling the body, for example from a getter on cashierInfo,
                // skips the request entirely and returns the FAILED default.
                postBody = null;
            }

            if (postBody == null) return responseRequest;
            String URL_VOUCHER = webApiDomain + "/api/PosIndependentVoucher";
            // A new client is built for each call, with 20-second connect, write and read
            // timeouts; the timeout exceptions it raises land in the IOException branch below.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, postBody.toString());
            Request request;
            try {
                request = new Request.Builder()
                        .url(URL_VOUCHER)
                        .method("POST", body)
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();
            } catch (IllegalArgumentException e) {
                // No API domain saved: the URL is not valid, and the result stays FAILED.
                return responseRequest;
            }
            // Try-with-resources closes the response and its body on every path. Only 200 and 400
            // are read; any other code leaves the FAILED default with no message.
            try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                if (response.code() == 200) {
                    if(response.body()!=null){
                        String s_jsonObject = response.body().string();
                        JSONObject obj = new JSONObject(s_jsonObject);
                        Log.d(TAG, "doInBackground: " + obj);
                        // A missing url key makes getString throw JSONException, so the result
                        // becomes ERROR instead of SUCCESS.
                        responseRequest.setObj(obj.getString("url"));
                        responseRequest.setResponse(EHttpResponse.SUCCESS);
                    }
                }else if(response.code() == 400){
                    if(response.body()!=null){
                        String s_jsonObject = response.body().string();
                        JSONObject obj = new JSONObject(s_jsonObject);
                        // The status stays FAILED, but onPostExecute checks the message before the
                        // status, so this text is shown in a Note alert instead of the generic
                        // error.
                        responseRequest.setMessage(obj.getString("message"));
                    }
                }
            } catch (JSONException je) {
                Log.e(TAG, "doInBackground je: " + je);
                responseRequest.setError(true);
                responseRequest.setResponse(EHttpResponse.ERROR);
                responseRequest.setException(je);
            } catch (IOException e) {
                Log.e(TAG, "doInBackground io: " + e);
                responseRequest.setError(true);
                responseRequest.setResponse(EHttpResponse.ERROR);
                responseRequest.setException(e);
                // The match is case-sensitive on the exception's toString, which is the class name
                // plus the message, so only text with a lowercase timeout becomes TIMEOUT with the
                // error flag cleared.
                if ((""+e).contains("timeout")){
                    responseRequest.setError(false);
                    responseRequest.setResponse(EHttpResponse.TIMEOUT);
                }
            } catch (Exception e){
                Log.e(TAG, "doInBackground general: " + e);

                responseRequest.setError(true);
                responseRequest.setResponse(EHttpResponse.ERROR);
                responseRequest.setException(e);

            }
            return responseRequest;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<String> res) {
            super.onPostExecute(res);
            // Order matters: a URL wins over a message, and a message wins over the status, so a
            // 400 that carries a message never reaches the switch.
            if (res.getObj().length() > 0){
                callback.onTIndependentVoucherRedeem(res.getObj());
                return;
            }else if(res.getMessage().length() >0){
                Utils.showAlert(
                   context,
                   "Note",
                   res.getMessage()
                );
                return;
            }


            // The response starts as FAILED, so another status or a 200 without a body gets the
            // api_error alert. A SUCCESS with an empty URL ends with no callback and no alert.
            switch (res.getResponse()){
                case FAILED:
                    Utils.showAlert(
                        context,
                        context.getString(R.string.lbl_error),
                        context.getString(R.string.api_error)
                    );
                    break;
                case TIMEOUT:
                    Utils.showAlert(
                        context,
                        context.getString(R.string.lbl_timeout),
                        context.getString(R.string.api_timeout)
                    );
                    break;
                case ERROR:
                    // Shows the exception's toString, for example a JSONException from a malformed
                    // body.
                    Utils.showAlert(
                        context,
                        context.getString(R.string.lbl_error),
                        res.getException()+"");
                    break;
            }
        }
        /**
         * Builds a device identifier as serial text followed by a UUID, falling back to the secure
         * Android ID with a suffix. The UUID's two halves are the hash codes of the short ID and
         * of the serial text.
         */
        public final String getUniquePsuedoID() {
            String deviceID = "";
            String m_szDevIDShort = null;
            try {
                // Because the expression starts with a String, each term appends one digit instead
                // of being summed. With BOARD, BRAND, CPU_ABI, DEVICE, MANUFACTURER, MODEL and
                // PRODUCT of lengths 8, 6, 11, 5, 6, 12 and 9, the result is 358615629.
                m_szDevIDShort = "35" +
                        Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                        Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
                        Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 +
                        Build.PRODUCT.length() % 10;
            } catch (Exception ignore) {
            }
            if (m_szDevIDShort != null) {
                String serial = "";
                try {
                    // If getString returns null, string concatenation appends the text null.
                    serial += Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Exception ignore) {
                }
                try {
                    // SERIAL is read by reflection; if the field is missing or its value is null,
                    // the exception jumps to the fallback branch below.
                    serial += Build.class.getField("SERIAL").get(null).toString();
                    try {
                        // Each field is appended in its own try block, so one failing read does
                        // not stop the rest.
                        serial += Build.DEVICE;
                    } catch (Exception ignore) {
                    }
                    try {
                        serial += Build.HARDWARE;
                    } catch (Exception ignore) {
                    }
                    // Above API level 31
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                            serial += Build.ODM_SKU;
                        }
                    } catch (Exception ignore) {
                    }
                    try {
                        serial += Build.RADIO;
                    } catch (Exception ignore) {
                    }
                    // Above API level 31
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                        try {
                            serial += Build.SKU;
                        } catch (Exception ignore) {
                        }
                    }
                    // Above API level 31
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                            serial += Build.SOC_MANUFACTURER;
                        }
                    } catch (Exception ignore) {
                    }
                    // Above API level 31
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                            serial += Build.SOC_MODEL;
                        }
                    } catch (Exception ignore) {
                    }
                    Log.d(TAG, "getUniquePsuedoID: " + serial);


                    // Both hash codes are ints widened to long, so each UUID half holds a
                    // sign-extended 32-bit value.
                    UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());
                    // No separator is added: the result is the raw serial text directly followed
                    // by the UUID's 36-character form.
                    String unique_id = serial + deviceUuid;

                    //use the compound ID
                    return unique_id;

                } catch (Exception ignore) {
                    // SERIAL unavailable: build the ID from the remaining build fields
                    serial = "serial";

                    // The fallback restarts from the literal text serial, so the Android ID read
                    // above is not part of this ID.
                    try {
                        serial += Build.DEVICE;
                    } catch (Exception ignore1){
                    }

                    try {
                        serial += Build.HARDWARE;
                    } catch (Exception ignore1){
                    }
                    // Above API level 31
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                            serial += Build.ODM_SKU;
                        }
                    } catch (Exception ignore1) {
                    }
                    try {
                        serial += Build.RADIO;
                    } catch (Exception ignore1){
                    }
                    // Above API level 31
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                        try {
                            serial += Build.SKU;
                        } catch (Exception ignore1) {
                        }
                    }
                    // Above API level 31
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                            serial += Build.SOC_MANUFACTURER;
                        }
                    } catch (Exception ignore1) {
                    }
                    // Above API level 31
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                            serial += Build.SOC_MODEL;
                        }
                    } catch (Exception ignore1) {
                    }

                    //use the compound ID
                    UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());
                    // deviceID is non-empty here, so the last-resort block below is skipped.
                    deviceID = serial + deviceUuid;
                }
            }

            // Last resort: the secure Android ID
            if (deviceID.length() == 0) {
                // Reached only when building the short ID threw, since both branches above produce
                // a non-empty ID.
                deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (deviceID.length() > 0) {
                    deviceID = deviceID + "_secure_android";
                }
            }
            return deviceID;
        }
    }

    /**
     * Implemented by the caller; it receives the url field of a 200 response, and only when that
     * field is non-empty.
     */
    public interface IIndependentVoucherRedeemCallback {
        void onTIndependentVoucherRedeem(String url);
    }

}
