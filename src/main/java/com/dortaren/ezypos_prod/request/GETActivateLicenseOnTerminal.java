/*
 * Activates this terminal's license by posting a scanned QR value and a locally built device
 * identifier to the web API. On success it wipes the local cashier, product, price, promotion,
 * sale, download and image data, then stores the returned outlet and cashier details as the
 * current cashier. Still on the background thread, it downloads the outlet's cashier list and the
 * terminal access permissions into SQLite. A non-cancelable dialog loops a progress bar while it
 * runs, and the result is reported on the UI thread through the callback or an alert.
 */
package com.dortaren.ezypos_prod.request;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.IActivateTerminal;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.ProductDownloadImageDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.CashierList_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.TerminalAccessControl_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Price_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.ProductDownloadInfo_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Product_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Promotion_Constant;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GETActivateLicenseOnTerminal {
    private static final String TAG = "GETActivateLicenseOnTer";

    /**
     * Builds a new task on every call because an AsyncTask instance can run only once; qr_value
     * arrives in doInBackground as data[0].
     */
    public void requestComplete(Context context, IActivateTerminal callback, String qr_value) {
        new GETRequest(context,callback).execute(qr_value);
    }

    /**
     * The result object carries a status enum, the parsed cashier info, a server message and any
     * caught exception, which onPostExecute switches on.
     */
    class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<MdlCashierInfo>> {

        /**
         * Read once at construction and used as the prefix of every URL, so a change to the
         * setting only affects tasks created after it.
         */
        private final String webApiDomain;
        private final Context context;
        private final IActivateTerminal callback;

        /**
         * Both helpers are opened by this task and closed in onPostExecute, so they must not be
         * used after the task finishes.
         */
        private final DownloadedDataSqlHelper dataSqlHelper;
        private final ProductDownloadImageDataSqlHelper imageDataSqlHelper;

        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog = null;
        private ValueAnimator animator;
        ProgressBar progressBar;

        /**
         * Inflates views and builds a dialog, so the task must be constructed on the UI thread
         * with a Context that can host an AlertDialog.
         */
        public GETRequest(Context context,IActivateTerminal callback) {
            this.context = context;
            this.callback = callback;
            webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain","");
            dataSqlHelper = new DownloadedDataSqlHelper(context);
            imageDataSqlHelper = new ProductDownloadImageDataSqlHelper(context);

            View v = LayoutInflater.from(context).inflate(R.layout.loading_unindeterminate_progress_bar, null);

            progressBar = v.findViewById(R.id.progress);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(v);

            dialog = dialogBuilder.create();
            // A transparent window background leaves only the inflated layout visible.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
            // Not cancelable, so the user cannot dismiss the dialog while local data is being
            // wiped and rebuilt.
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Guards against calling show twice on a dialog that is already visible.
            if(!dialog.isShowing()){
                dialog.show();
            }
            startProgressAnimation();
        }

        /**
         * The bar does not track real work: it sweeps 0 to 100 every 2 seconds and repeats without
         * end.
         */
        private void startProgressAnimation() {
            animator = ValueAnimator.ofInt(0, 100);
            animator.setDuration(2000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            // Each frame copies the animated int into the bar; with a linear interpolator, 1
            // second into a cycle sets progress to 50.
            animator.addUpdateListener(animation -> {
                int value = (int) animation.getAnimatedValue();
                progressBar.setProgress(value);
            });
            animator.start();
        }

        @Override
        protected MdlResponseRequest<MdlCashierInfo> doInBackground(String... data) {
            MdlResponseRequest<MdlCashierInfo> toRes = new MdlResponseRequest<>();

            Cashier_Constant.getCashierCurr(dataSqlHelper);

            try {
                // Short timeouts (5 s connect and write, 10 s read) keep the activation call from
                // holding the blocking dialog for long.
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                JSONObject obj = new JSONObject();
                // The device id is computed locally in getUniquePsuedoID and sent with the QR
                // value as the request body.
                obj.put("device_id", getUniquePsuedoID());
                obj.put("qr_value", data[0]);
                Log.d(TAG, "doInBackground: " + obj.toString(4));
                RequestBody body = RequestBody.create(mediaType,obj.toString());

                Request request = new Request.Builder()
                        .url(webApiDomain + "/api/ActivateLicenseTerminal")
                        .method("POST", body)
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();

                Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
                Log.d(TAG, "doInBackground: " + okHttpResp.code());
                // Only 200 and 504 are handled; any other status leaves the response type unset,
                // so onPostExecute does nothing visible.
                switch (okHttpResp.code()){
                    case 200:
                        // Defaults to an empty JSON object, so a missing body makes the first
                        // getString throw JSONException and the result becomes ERROR.
                        String responseBody = "{}";
                        if(okHttpResp.body() != null){
                            responseBody = Objects.requireNonNull(okHttpResp.body()).string();
                        }
                        Log.d(TAG, "doInBackground: "+responseBody);

                        JSONObject responseObj = new JSONObject(responseBody);
                        // Every field is read with a throwing getter before any delete runs, so a
                        // reply missing a key aborts with ERROR while the old local data is left
                        // untouched.
                        MdlCashierInfo cashierInfo = new MdlCashierInfo();
                        cashierInfo.setId("");
                        cashierInfo.setTerminal(responseObj.getString("Terminal"));
                        cashierInfo.setMerchantId(responseObj.getString("MerchantID"));
                        cashierInfo.setMerchantName(responseObj.getString("MerchantName"));
                        cashierInfo.setOutletId(responseObj.getString("OutletId"));
                        cashierInfo.setOutletName(responseObj.getString("OutletName"));
                        cashierInfo.setOutletAddress(responseObj.getString("OutletAddress"));
                        cashierInfo.setOutletTel(responseObj.getString("OutletTel"));
                        cashierInfo.setOutletFax(responseObj.getString("OutletFax"));
                        // Runno must be numeric; getInt throws JSONException when the value cannot
                        // be read as a number.
                        cashierInfo.setRunNo(responseObj.getInt("Runno"));

                        cashierInfo.setHeaderReceipt1(responseObj.getString("HeaderReceipt1"));
                        cashierInfo.setHeaderReceipt2(responseObj.getString("HeaderReceipt2"));
                        cashierInfo.setHeaderReceipt3(responseObj.getString("HeaderReceipt3"));
                        cashierInfo.setHeaderReceipt4(responseObj.getString("HeaderReceipt4"));
                        cashierInfo.setHeaderReceipt5(responseObj.getString("HeaderReceipt5"));

                        cashierInfo.setFooterReceipt1(responseObj.getString("FooterReceipt1"));
                        cashierInfo.setFooterReceipt2(responseObj.getString("FooterReceipt2"));
                        cashierInfo.setFooterReceipt3(responseObj.getString("FooterReceipt3"));
                        cashierInfo.setFooterReceipt4(responseObj.getString("FooterReceipt4"));
                        cashierInfo.setFooterReceipt5(responseObj.getString("FooterReceipt5"));
                        cashierInfo.setSst_instance(responseObj.getDouble("sst"));
                        cashierInfo.setDeviceId(responseObj.getString("DeviceID"));

                        //reset everything as this is new device.
                        CashierList_Constant.deleteAll(dataSqlHelper);
                        // The wipe runs only after a fully parsed 200 reply, so activating a new
                        // device starts from empty tables.
                        TerminalAccessControl_Constant.deleteTerminalSetup(dataSqlHelper);
                        Product_Constant.deleteAllProduct(dataSqlHelper);
                        Price_Constant.deleteAllPrice(dataSqlHelper);
                        Promotion_Constant.deleteAllPromotion(dataSqlHelper);
                        CartReceipt_Constant.deleteAllSale(dataSqlHelper);
                        ProductDownloadInfo_Constant.deleteDownloadDT(dataSqlHelper);
                        dataSqlHelper.deleteAllRecord();
                        imageDataSqlHelper.deleteAllTable(imageDataSqlHelper);
                        //cashier table as well
                        Cashier_Constant.deleteAllCashier(dataSqlHelper);
                        // Inserted after deleteAllCashier so the new activation replaces earlier
                        // cashier rows; onTerminalSetup later reads this row back through
                        // getCashierCurr.
                        Cashier_Constant.insertCashier(dataSqlHelper, cashierInfo);
                        toRes.setObj(cashierInfo);

                        // Clears the app_config_change_ flag in the default preferences as part of
                        // the new activation.
                        SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
                        editor.putBoolean("app_config_change_",false);
                        if (editor.commit()) {
                            editor.apply();
                        }
                        toRes.setResponse(EHttpResponse.SUCCESS);
                        break;

                    // A 504 is reported as EXPIRED with the server's message field; a body without
                    // that field throws and turns the result into ERROR instead.
                    case 504:
                        String responseMsg = "{}";
                        if (okHttpResp.body() != null) {
                            responseMsg = Objects.requireNonNull(okHttpResp.body()).string();
                        }
                        JSONObject resp = new JSONObject(responseMsg);
                        toRes.setMessage(resp.getString("message"));
                        toRes.setResponse(EHttpResponse.EXPIRED);
                        break;

                }
            }catch (JSONException je){
                // JSON errors from either the request building or the reply parsing mark the
                // result as ERROR and keep the exception for the alert.
                Log.e(TAG,"doInBackground je: "+je);
                toRes.setError(true);
                toRes.setResponse(EHttpResponse.ERROR);
                toRes.setException(je);
            }catch (IOException e){
                // I/O failures default to ERROR, but any whose string form contains lowercase
                // "timeout" are turned into TIMEOUT with the error flag cleared; the match is
                // case-sensitive.
                Log.e(TAG,"doInBackground io: "+e);
                toRes.setError(true);
                toRes.setResponse(EHttpResponse.ERROR);
                toRes.setException(e);
                //checking if stream timeout.
                String err = "" + e;
                if(err.contains("timeout")){
                    toRes.setError(false);
                    toRes.setResponse(EHttpResponse.TIMEOUT);
                }
            }catch (Exception e){
                // Any other exception, such as an invalid URL from an empty domain setting, ends
                // up as ERROR.
                Log.e(TAG,"doInBackground general: "+e);
                toRes.setError(true);
                toRes.setResponse(EHttpResponse.ERROR);
                toRes.setException(e);
            }

            //get list of cashier for this outlet
            if (toRes.getResponse() != null) {
                // The cashier list is fetched only after a successful activation; a failure here
                // downgrades the result to ERROR or TIMEOUT even though the wipe and the new
                // cashier row are already saved.
                if (toRes.getResponse()==EHttpResponse.SUCCESS) {
                    try{
                        OkHttpClient client = new OkHttpClient().newBuilder()
                                .connectTimeout(8, TimeUnit.SECONDS)
                                .readTimeout(8, TimeUnit.SECONDS)
                                .build();

                        // Uses the outlet id just parsed from the activation reply, so the list
                        // matches the new outlet.
                        String apiUrl = webApiDomain + "/api/PosSysCashier/" + toRes.getObj().getOutletId();
                        Request request = new Request.Builder()
                                .url(apiUrl)
                                .get()
                                .addHeader("Content-Type", "application/json; charset=utf-8")
                                .build();

                        Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
                        // Any non-200 status is ignored silently: no rows are inserted and the
                        // result stays SUCCESS.
                        if (okHttpResp.code() == 200) {
                            // An empty array default means a missing body inserts nothing.
                            String response = "[]";
                            if(okHttpResp.body() != null) {
                                response = Objects.requireNonNull(okHttpResp.body()).string();
                            }

                            JSONArray arr = new JSONArray(response);

                            SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TAG);
                            String QUERY = "INSERT INTO cashier_list_outlet_ezypos(cashier_code__,username_,password) VALUES (?,?,?);";
                            // One compiled statement is reused for every row, with bindings
                            // cleared before each, inside a single transaction so all rows commit
                            // together at endTransaction.
                            SQLiteStatement sqLiteStatement = dbWrite.compileStatement(QUERY);
                            dbWrite.beginTransaction();
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.getJSONObject(i);
                                sqLiteStatement.clearBindings();
                                // Each element must have CashierCode, Username and Password; a
                                // missing key throws JSONException and is handled by the catch
                                // blocks below.
                                sqLiteStatement.bindString(1,obj.getString("CashierCode"));
                                sqLiteStatement.bindString(2,obj.getString("Username"));
                                sqLiteStatement.bindString(3,obj.getString("Password"));
                                sqLiteStatement.execute();
                            }
                            dbWrite.setTransactionSuccessful();
                            dbWrite.endTransaction();
                            dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG);
                        }
                    }catch (JSONException je){
                        // Same mapping as the activation request: JSON failures become ERROR with
                        // the exception kept.
                        Log.e(TAG,"doInBackground je: "+je);
                        toRes.setError(true);
                        toRes.setResponse(EHttpResponse.ERROR);
                        toRes.setException(je);
                    }catch (IOException e){
                        // Same timeout check as the first request: a lowercase "timeout" in the
                        // exception text gives TIMEOUT instead of ERROR.
                        Log.e(TAG,"doInBackground io: "+e);
                        toRes.setError(true);
                        toRes.setResponse(EHttpResponse.ERROR);
                        toRes.setException(e);
                        //checking if stream timeout.
                        String err = "" + e;
                        if(err.contains("timeout")){
                            toRes.setError(false);
                            toRes.setResponse(EHttpResponse.TIMEOUT);
                        }
                    }catch (Exception e){
                        // Any other failure while saving the list replaces SUCCESS with ERROR.
                        Log.e(TAG,"doInBackground general: "+e);
                        toRes.setError(true);
                        toRes.setResponse(EHttpResponse.ERROR);
                        toRes.setException(e);
                    }
                }
            }

            try {
                // Runs after every outcome and reads whatever cashier row is stored, so a failed
                // activation still refreshes permissions for a previously stored cashier; any
                // failure is swallowed and never alters the returned result.
                MdlCashierInfo mdlCashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
                onTerminalSetup(mdlCashierInfo);
            }catch (Exception ignored){
            }
            return toRes;
        }


        @Override
        protected void onPostExecute(MdlResponseRequest<MdlCashierInfo> response) {
            super.onPostExecute(response);
            if(dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }

            dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
            imageDataSqlHelper.closeDatabase(imageDataSqlHelper, TAG);

            // no response type is set for unhandled status codes
            if (response.getResponse() != null) {
                switch (response.getResponse()){
                    case SUCCESS:
                        //put a flag pref that device is already activate
                        SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences_Merchant_Branch().edit();
                        editor.putString("current_device_id", response.getObj().getDeviceId());
                        // The success callback fires only when the synchronous commit reports that
                        // the preference was written.
                        if (editor.commit()) {
                            editor.apply();
                            callback.onSuccessActivateTerminal(response.getObj());
                        }
                        break;

                    case EXPIRED:
                        // Shows the message taken from the 504 reply body.
                        Utils.showAlert(context, context.getString(R.string.lbl_alert), response.getMessage());
                        break;

                    case ERROR:
                        // Shows the exception's string form, which includes its class name and
                        // message.
                        Utils.showAlert(context, context.getString(R.string.lbl_alert), ""+response.getException());
                        break;
                }
            }
        }

        /**
         * Downloads the permission list for the stored terminal and outlet and replaces the local
         * access-control rows. For terminal T01 and outlet O5 the URL is the domain plus
         * /api/terminalsetup/T01?outlet_code=O5. Longer timeouts (60 s connect and read) allow for
         * a slow list.
         */
        void onTerminalSetup(MdlCashierInfo cashierInfo) throws IOException, JSONException {
            int total_progress = 0;
            String url = webApiDomain+"/api/terminalsetup/"+ cashierInfo.getTerminal()
                    +"?outlet_code="+cashierInfo.getOutletId();
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();

            Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));

            // Old rows are deleted only on a 200 reply while the task is not cancelled; a 200 with
            // no body therefore leaves the table empty.
            if (okHttpResp.code() == 200 && !isCancelled()) {
                TerminalAccessControl_Constant.deleteTerminalSetup(dataSqlHelper);

                if (okHttpResp.body() != null) {
                    String response = okHttpResp.body().string();

                    JSONArray arr = new JSONArray(response);
                    SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TAG+" onTerminalSetup");
                    String QUERY = "INSERT INTO terminal_access_control_super_seven " +
                            "(terminal_access_action_name_,is_allowed) VALUES (?,?);";
                    SQLiteStatement sqLiteStatement = dbWrite.compileStatement(QUERY);
                    dbWrite.beginTransaction();
                    // Cancellation stops the loop early, but the rows inserted so far are still
                    // marked successful and committed.
                    for (int i = 0; i < arr.length() && !isCancelled(); i++) {
                        JSONObject terminal = arr.getJSONObject(i);
                        sqLiteStatement.clearBindings();
                        sqLiteStatement.bindString(1, terminal.getString("name_action"));
                        // The JSON boolean is stored as 1 for allowed and 0 for denied.
                        sqLiteStatement.bindLong(2, ((terminal.getBoolean("is_allow")) ? 1 : 0));
                        sqLiteStatement.execute();
                        total_progress+=1;
                    }

                    dbWrite.setTransactionSuccessful();
                    dbWrite.endTransaction();
                    dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, "terminal_access_control_super_seven");
                }
            }
        }

        /**
         * Builds a device identifier from Build fields and ANDROID_ID, then appends a UUID made
         * from two hashes. The short part is the literal 35 followed by seven digits, each a
         * field's length modulo 10; a 12-character BOARD adds the digit 2. Each read of a field
         * sits in its own try block, so one failure only drops that field.
         */
        public final String getUniquePsuedoID() {
            String deviceID = "";
            try {
                String m_szDevIDShort = "" +
                        "35" +
                        (Build.BOARD.length() % 10) +
                        (Build.BRAND.length() % 10) +
                        (Build.CPU_ABI.length() % 10) +
                        (Build.DEVICE.length() % 10) +
                        (Build.MANUFACTURER.length() % 10) +
                        (Build.MODEL.length() % 10) +
                        (Build.PRODUCT.length() % 10);

                String serial;
                serial = "";
                try {
                    // String concatenation means a null ANDROID_ID is appended as the text null
                    // rather than throwing.
                    serial += Settings.Secure.getString(
                            context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                } catch (Exception e1) {
                }
                boolean serialReadable = true;
                try {
                    // SERIAL is read by reflection from the static field, passing null as the
                    // receiver; a lookup or access failure lands in the catch below.
                    serial += Build.class.getField("SERIAL").get(null)
                            .toString();
                } catch (Exception e) {
                    // serial not readable: start over with a fixed prefix
                    serial = "serial";
                    // Resetting the string to the literal serial drops the ANDROID_ID appended
                    // above, so the id then rests only on the hardware fields.
                    serialReadable = false;
                }
                try {
                    serial += Build.DEVICE;
                } catch (Exception ignored) {
                }
                try {
                    serial += Build.HARDWARE;
                } catch (Exception ignored) {
                }
                try {
                    // ODM_SKU, SKU, SOC_MANUFACTURER and SOC_MODEL exist only from API 31 (S),
                    // hence the version checks before reading them.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
                        serial += Build.ODM_SKU;
                    }
                } catch (Exception ignored) {
                }

                try {
                    serial += Build.RADIO;
                } catch (Exception ignored) {
                }
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
                    try {
                        serial += Build.SKU;
                    } catch (Exception ignored) {
                    }
                }
                try {
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
                        serial += Build.SOC_MANUFACTURER;
                    }
                } catch (Exception ignored) {
                }
                try {
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
                        serial += Build.SOC_MODEL;
                    }
                } catch (Exception ignored) {
                }

                // The collected string is logged only when the serial field was read.
                if (serialReadable) {
                    Log.d(TAG, "getUniquePsuedoID: "+serial);
                }
                // Use a combination of their fake and real ID for good measure
                deviceID = serial +
                        new UUID(m_szDevIDShort.hashCode(), serial
                                .hashCode());
            } catch (Exception e) {
                deviceID = "";
            }

            // fall back to the secure android id when nothing could be built
            if (deviceID.length() == 0) {
                // Reached only when an exception emptied deviceID, since the built string always
                // starts with a non-empty serial; the suffix marks ids taken from ANDROID_ID
                // alone.
                deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (deviceID.length() > 0) {
                    deviceID = deviceID + "_secure_android";
                }
            }
            return deviceID;
        }

    }
}
