/*
 * Activates this device as a POS terminal from a one-time pin. requestComplete starts an AsyncTask
 * whose background step posts the pin and a device-derived id to the server. On success it wipes
 * the locally downloaded cashier, access-control, product, price, promotion and sale data and
 * stores the returned cashier info. It then downloads the outlet's cashier list and the terminal's
 * access-control rules into SQLite, each in one transaction. A non-cancelable progress dialog is
 * shown before this work and dismissed afterwards, when both database helpers are closed and the
 * IActivateTerminal callback or an alert reports the outcome.
 */
package com.dortaren.ezypos_prod.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.AccessControl_Constant;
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

public class GETActivateLicenseOnTerminalOneTimePin {

    /**
     * Log tag, also reused as the owner label when opening and closing writable databases.
     */
    private static final String TAG = "GETActivateLicenseOnTer";

    //[request completed]
    //<editor-fold desc="request completed">
    public void requestComplete(Context context,IActivateTerminal callback, String oneTimePin){
        // A fresh task is built per call because an AsyncTask instance can run only once; the pin
        // arrives as strings[0] in doInBackground.
        GETRequest request = new GETRequest(context, callback);
        request.execute(oneTimePin);
    }
    //</editor-fold>

    class GETRequest extends AsyncTask<String,Integer,MdlResponseRequest<MdlCashierInfo>> {
        private Context context;
        private IActivateTerminal callback;
        /**
         * Base URL for all three requests; read once at construction from the server-config
         * preferences, falling back to a built-in default when the key is absent.
         */
        private String webApiDomain;

        /**
         * Both helpers are created in the constructor and closed in onPostExecute, so all database
         * work in doInBackground and onTerminalSetup must finish before the task returns.
         */
        private final DownloadedDataSqlHelper dataSqlHelper;
        private final ProductDownloadImageDataSqlHelper imageDataSqlHelper;

        AlertDialog dialog =null;
        ProgressBar progressBar;
        AlertDialog.Builder dialogBuilder;
        /**
         * Current value of the looping progress bar, written by the animation thread and read by
         * the runnables it posts to the main thread.
         */
        private int status =0;

        //[constructor]
        //<editor-fold desc="constructor">
        public GETRequest(Context context,IActivateTerminal callback) {
            this.context = context;
            this.callback = callback;
            this.webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain","https://pos-server.example/web_api");

            //[loading circle]
            //<editor-fold desc="loading circle">
            View v = LayoutInflater.from(context).inflate(R.layout.loading_unindeterminate_progress_bar,null);

            // The layout's bar is kept so onProgressUpdate can drive it.
            progressBar = v.findViewById(R.id.progress);
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(v);
            dialog = dialogBuilder.create();
            if(dialog.getWindow()!=null){
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
            // Not cancelable, so the user cannot dismiss it while tables are being wiped and
            // refilled; only onPostExecute closes it.
            dialog.setCancelable(false);
            //</editor-fold>

            dataSqlHelper = new DownloadedDataSqlHelper(context);
            imageDataSqlHelper = new ProductDownloadImageDataSqlHelper(context) ;
        }
        //</editor-fold>

        //[on pre execute]
        //<editor-fold desc="on pre execute">
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the main thread before doInBackground starts; the isShowing check avoids
            // showing it twice.
            if(dialog!=null && !dialog.isShowing()) dialog.show();

        }
        //</editor-fold>

        //[on progress update]
        //<editor-fold desc="on progress update">
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Starts a separate animation thread instead of reporting real progress. status climbs
            // by one every 16 ms and is reset to 0 when it reaches 99, so the bar cycles through
            // 1..98 and the status < 100 test never ends the loop.
            new Thread(() -> {
                while (status < 100) {
                    status++;
                    if(status == 99)
                        status = 0;

                    // Views may only be touched on the main thread, so each step posts the current
                    // status there.
                    new Handler(Looper.getMainLooper()).post(()-> progressBar.setProgress(status));

                    try {
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
        //</editor-fold>

        //[do in background]
        //<editor-fold desc="do in background">
        @Override
        protected MdlResponseRequest<MdlCashierInfo> doInBackground(String... strings) {

            // doInBackground runs off the main thread, so the animation is started by posting
            // onProgressUpdate to the main looper rather than by calling publishProgress.
            new Handler(Looper.getMainLooper()).post(()-> onProgressUpdate(0));

            // The one-time pin passed to requestComplete; it is sent under the qr_value key.
            String from = strings[0];
            MdlResponseRequest<MdlCashierInfo> toRes = new MdlResponseRequest<>();
            try {
                String url = this.webApiDomain+"/api/ActivateLicenseTerminalOneTimePin";

                // Short timeouts for the activation call: 5 s to connect and write, 10 s to read.
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(5,TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();

                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                JSONObject obj = new JSONObject();
                // The identifier built by getUniquePsuedoID travels alongside the pin.
                obj.put("device_id",getUniquePsuedoID());
                obj.put("qr_value",from);
                Log.d(TAG, "doInBackground: "+ obj.toString(4));
                RequestBody body = RequestBody.create(mediaType,obj.toString());

                Request request = new Request.Builder()
                        .url(url)
                        .method("POST", body)
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();

                // Synchronous call through the Firebase Performance wrapper, which records the
                // request and returns the same Response as a plain execute.
                Response okHttpResp = FirebasePerfOkHttpClient.execute( client.newCall(request));
                Log.d(TAG, "doInBackground: "+ okHttpResp.code());
                String responseBody = null;
                // Only 200 and 504 are handled. 504 maps to EXPIRED, and any other status falls
                // through with no response type set.
                switch (okHttpResp.code()){
                    case 200:
                        if (okHttpResp.body() != null) {
                            responseBody = okHttpResp.body().string();
                        }else{
                            // A missing body is treated as an empty object, so the getString calls
                            // below throw JSONException and the result becomes ERROR.
                            responseBody = "{}";
                        }
                        // Every field is read before any local table is deleted. A response
                        // missing a key makes getString, getInt or getDouble throw JSONException,
                        // which aborts to ERROR with the existing data untouched.
                        JSONObject response = new JSONObject(responseBody);

                        // Response:
                        MdlCashierInfo objInfo = new MdlCashierInfo();
                        // Id is left empty. Runno is read as an int and sst as a double, so a
                        // non-numeric value for either also throws.
                        objInfo.setId("");
                        objInfo.setTerminal(response.getString("Terminal"));
                        objInfo.setMerchantId(response.getString("MerchantID"));
                        objInfo.setMerchantName(response.getString("MerchantName"));
                        objInfo.setOutletId(response.getString("OutletId"));
                        objInfo.setOutletName(response.getString("OutletName"));
                        objInfo.setOutletAddress(response.getString("OutletAddress"));
                        objInfo.setOutletTel(response.getString("OutletTel"));
                        objInfo.setOutletFax(response.getString("OutletFax"));
                        objInfo.setRunNo(response.getInt("Runno"));
                        objInfo.setHeaderReceipt1(response.getString("HeaderReceipt1"));
                        objInfo.setHeaderReceipt2(response.getString("HeaderReceipt2"));
                        objInfo.setHeaderReceipt3(response.getString("HeaderReceipt3"));
                        objInfo.setHeaderReceipt4(response.getString("HeaderReceipt4"));
                        objInfo.setHeaderReceipt5(response.getString("HeaderReceipt5"));
                        objInfo.setFooterReceipt1(response.getString("FooterReceipt1"));
                        objInfo.setFooterReceipt2(response.getString("FooterReceipt2"));
                        objInfo.setFooterReceipt3(response.getString("FooterReceipt3"));
                        objInfo.setFooterReceipt4(response.getString("FooterReceipt4"));
                        objInfo.setFooterReceipt5(response.getString("FooterReceipt5"));
                        objInfo.setSst_instance(response.getDouble("sst"));
                        objInfo.setDeviceId(response.getString("DeviceID"));

                        //deleting current transaction
                        //<editor-fold desc="deleting current transaction">
                        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);

                        // Clears cashier, access-control, product, price, promotion, sale and
                        // download records so the terminal holds no data from a previous
                        // activation. The cashier table is emptied last, just before the new row
                        // is inserted.
                        CashierList_Constant.deleteAll(dataSqlHelper);

                        TerminalAccessControl_Constant.deleteTerminalSetup(dataSqlHelper);
                        AccessControl_Constant.deleteAll(dataSqlHelper);

                        //products
                        Product_Constant.deleteAllProduct(dataSqlHelper);
                        Price_Constant.deleteAllPrice(dataSqlHelper);
                        Promotion_Constant.deleteAllPromotion(dataSqlHelper);
                        CartReceipt_Constant.deleteAllSale(dataSqlHelper);
                        ProductDownloadInfo_Constant.deleteDownloadDT(dataSqlHelper);
                        dataSqlHelper.deleteAllRecord();


                        Cashier_Constant.deleteAllCashier(dataSqlHelper);

                        // The newly activated cashier becomes the only row in the cashier table,
                        // which is read back later through getCashierCurr before onTerminalSetup
                        // runs.
                        Cashier_Constant.insertCashier(dataSqlHelper,objInfo);
                        //</editor-fold>

                        toRes.setObj(objInfo);
                        // Resets the config-change flag; commit writes synchronously and apply
                        // runs only when commit reported success.
                        SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
                        editor.putBoolean("app_config_change_", false);
                        if(editor.commit()) {editor.apply();}
                        toRes.setResponse(EHttpResponse.SUCCESS);
                        break;
                    case 504:
                        if (okHttpResp.body() != null) {
                            responseBody = okHttpResp.body().string();
                        }else{
                            responseBody = "{}";
                        }
                        JSONObject resObj = new JSONObject(responseBody);
                        // The 504 body must carry a message key; its text is what onPostExecute
                        // shows in the EXPIRED alert.
                        toRes.setMessage(resObj.getString("message"));
                        toRes.setResponse(EHttpResponse.EXPIRED);
                        break;

                }
            }catch (JSONException je){
                Log.e(TAG, "doInBackground je: "+je );
                toRes.setError(true);
                toRes.setResponse(EHttpResponse.ERROR);
                toRes.setException(je);
            } catch (IOException e) {
                Log.e(TAG, "doInBackground io: "+ e);
                toRes.setError(true);
                toRes.setResponse(EHttpResponse.ERROR);
                toRes.setException(e);
                String strException = e+"";
                // Timeouts are recognised by the exception text containing "timeout". They become
                // TIMEOUT with error set back to false, and onPostExecute shows nothing for that
                // case.
                if(strException.contains("timeout")){
                    toRes.setError(false);
                    toRes.setResponse(EHttpResponse.TIMEOUT);
                }
            }catch (Exception e) {
                Log.e(TAG, "doInBackground general: "+ e);
                toRes.setError(true);
                toRes.setResponse(EHttpResponse.ERROR);
                toRes.setException(e);
            }

            // The cashier list is fetched only after a successful activation, using the outlet id
            // just stored. A non-200 reply skips the insert silently and keeps SUCCESS.
            if(toRes.getResponse()!=null && toRes.getResponse() == EHttpResponse.SUCCESS){
                try {
                    String responseBody;
                    // Separate client with 8 s connect and read timeouts.
                    OkHttpClient client = new OkHttpClient().newBuilder()
                            .connectTimeout(8, TimeUnit.SECONDS)
                            .readTimeout(8,TimeUnit.SECONDS)
                            .build();

                    Request request = new Request.Builder()
                            .url(webApiDomain+"/api/PosSysCashier/"+toRes.getObj().getOutletId())
                            .get()
                            .addHeader("Content-Type", "application/json; charset=utf-8")
                            .build();
                    Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
                    JSONArray arr;
                    if(okHttpResp.code() == 200){
                        if (okHttpResp.body() != null) {
                            responseBody = Objects.requireNonNull(okHttpResp.body()).string();
                        }else{
                            // An absent body is read as an empty array, so nothing is inserted.
                            responseBody = "[]";
                        }
                        arr = new JSONArray(responseBody);

                        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TAG);
                        String QUERY = "INSERT INTO cashier_list_outlet_ezypos(cashier_code__,username_,password) VALUES (?,?,?);";
                        // One precompiled statement is rebound per row inside a single
                        // transaction, so all cashiers are written together; clearBindings drops
                        // the previous row's values.
                        SQLiteStatement sqLiteStatement = dbWrite.compileStatement(QUERY);
                        dbWrite.beginTransaction();

                        JSONObject obj;
                        for(int i=0;i<arr.length();i++) {
                            obj = arr.getJSONObject(i);
                            sqLiteStatement.clearBindings();
                            sqLiteStatement.bindString(1, obj.getString("CashierCode"));
                            sqLiteStatement.bindString(2, obj.getString("Username"));
                            sqLiteStatement.bindString(3, obj.getString("Password"));
                            sqLiteStatement.execute();

                        }
                        // Commits all rows at once; the database instance is then released through
                        // the helper under this task's tag.
                        dbWrite.setTransactionSuccessful();
                        dbWrite.endTransaction();
                        dataSqlHelper.closeDatabaseInstance(dataSqlHelper,dbWrite,TAG);
                    }



                }catch (JSONException je){
                    // A failure while fetching or storing cashiers turns the result into ERROR or
                    // TIMEOUT, even though the activation data written above stays in the
                    // database.
                    Log.e(TAG, "doInBackground je: "+je );
                    toRes.setError(true);
                    toRes.setResponse(EHttpResponse.ERROR);
                    toRes.setException(je);
                } catch (IOException e) {
                    Log.e(TAG, "doInBackground io: "+ e);
                    toRes.setError(true);
                    toRes.setResponse(EHttpResponse.ERROR);
                    toRes.setException(e);
                    String strException = e+"";
                    if(strException.contains("timeout")){
                        toRes.setError(false);
                        toRes.setResponse(EHttpResponse.TIMEOUT);
                    }
                }catch (Exception e) {
                    Log.e(TAG, "doInBackground general: "+ e);
                    toRes.setError(true);
                    toRes.setResponse(EHttpResponse.ERROR);
                    toRes.setException(e);
                }
            }

            try{
                // Terminal setup is attempted whatever the outcome above, using the cashier
                // currently stored. Any exception from the lookup or the request is swallowed, so
                // this step never alters toRes.
                MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);

                onTerminalSetup(cashierInfo);
            }catch (Exception ignored){}

            return toRes;
        }
        //</editor-fold>

        //[on post execute]
        //<editor-fold desc="on post execute">
        @Override
        protected void onPostExecute(MdlResponseRequest<MdlCashierInfo> response) {
            super.onPostExecute(response);

            // Runs on the main thread after doInBackground; the dialog is dismissed and both
            // databases closed before any outcome is reported.
            if(dialog!=null && dialog.isShowing()) dialog.dismiss();

            /**@do close connection*/
            imageDataSqlHelper.closeDatabase(imageDataSqlHelper,TAG);
            dataSqlHelper.closeDatabase(dataSqlHelper,TAG);

            // unhandled status codes leave no response type
            if(response.getResponse() == null) return;

            switch (response.getResponse()){
                case SUCCESS:
                    // The device id returned by the server is stored in the merchant/branch
                    // preferences; the callback fires only when that commit succeeds.
                    SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences_Merchant_Branch().edit();
                    editor.putString("current_device_id",response.getObj().getDeviceId());
                    if(editor.commit()){
                        editor.apply();
                        callback.onSuccessActivateTerminal(response.getObj());
                    }

                    break;
                case EXPIRED:
                    Utils.showAlert(context,context.getString(R.string.lbl_alert),response.getMessage());
                    break;

                case ERROR:
                    // Shows the exception's toString, for example a JSONException message naming
                    // the missing key.
                    Utils.showAlert(context,context.getString(R.string.lbl_alert),response.getException() + "");
                    break;

                // TIMEOUT lands here and shows nothing.
                default:
                    //timeout
                    break;
            }
        }
        //</editor-fold>

        void onTerminalSetup(MdlCashierInfo cashierInfo) throws IOException, JSONException {
            int total_progress = 0;
            //<request api>
            //<editor-fold desc="request api">
            String url  = webApiDomain+"/api/terminalsetup/"+cashierInfo.getTerminal()+"?outlet_code="+cashierInfo.getOutletId();
            // The URL has the form terminalsetup/{terminal}?outlet_code={outlet}. Timeouts are
            // longer than for the activation calls: 60 s to connect and read, 30 s to write.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60,TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();
            Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));

            // Nothing changes unless the reply is 200 and the task is not cancelled; only then are
            // the old access-control rows cleared.
            if(okHttpResp.code() == 200 && !isCancelled() ){

                // Deleted before the body is checked, so a 200 with no body leaves the table
                // empty.
                TerminalAccessControl_Constant.deleteTerminalSetup(dataSqlHelper);

                if (okHttpResp.body() != null) {
                    String response = okHttpResp.body().string();
                    JSONArray arr = new JSONArray(response);

                    SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TAG+" onTerminalSetup");

                    // Each element maps name_action to a text column and is_allow to 1 or 0; for
                    // example {name_action: X, is_allow: true} becomes the row (X, 1).
                    String QUERY = "INSERT INTO terminal_access_control_super_seven (terminal_access_action_name_,is_allowed) VALUES (?,?);";
                    SQLiteStatement sqLiteStatement = dbWrite.compileStatement(QUERY);

                    dbWrite.beginTransaction();
                    JSONObject terminal;
                    // Cancellation stops the loop early, but the transaction below is still marked
                    // successful, so the rows inserted so far are kept.
                    for(int i=0;i<arr.length() && !isCancelled();i++){
                        terminal = arr.getJSONObject(i);
                        sqLiteStatement.clearBindings();
                        sqLiteStatement.bindString(1,terminal.getString("name_action"));
                        sqLiteStatement.bindLong(2,terminal.getBoolean("is_allow")?1:0);
                        sqLiteStatement.execute();

                        total_progress++;
                    }
                    dbWrite.setTransactionSuccessful();
                    dbWrite.endTransaction();
                    dataSqlHelper.closeDatabaseInstance(dataSqlHelper,dbWrite,"terminal_access_control_super_seven");

                }
            }
            //</editor-fold>
        }

        //[get unique device id]
        //<editor-fold desc="get unique device id">
        public final String getUniquePsuedoID() {
            // Short id built from the lengths of the device's build properties
            String m_szDevIDShort;
            // Builds a digit string from a fixed prefix followed by each build property's length
            // modulo 10; for example, a BOARD of length 12 contributes 2.
            try {
                m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
                        + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
            }catch (Exception e){
                // Any failure here yields an empty id for the whole method.
                return "";
            }

            String serial = "";
            try {
                // ANDROID_ID is appended first; string concatenation turns a null result into the
                // text "null", and a thrown exception is ignored.
                serial += Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }catch (Exception ignored){}

            // When the serial cannot be read, everything collected so far is replaced by a fixed prefix
            boolean serialRead = true;
            try {
                // Build.SERIAL is read by reflection. The catch covers both a missing field and a
                // null value, since calling toString on null throws.
                serial += Build.class.getField("SERIAL").get(null).toString();
            }catch (Exception ignored){
                serial = "serial";
                serialRead = false;
            }

            try {
                serial += Build.DEVICE;
            }catch (Exception ignored){}
            try {
                serial += Build.HARDWARE;
            }catch (Exception ignored){}
            try {
                // ODM_SKU, SKU, SOC_MANUFACTURER and SOC_MODEL exist only from
                // Build.VERSION_CODES.S, hence the version checks. Each addition is wrapped on its
                // own, so one failure does not drop the rest.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    serial += Build.ODM_SKU;
                }
            }catch (Exception ignored){}
            try {
                serial += Build.RADIO;
            }catch (Exception ignored){}
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    serial += Build.SKU;
                }catch (Exception ignored){}
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    serial += Build.SOC_MANUFACTURER;
                }
            }catch (Exception ignored){}
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    serial += Build.SOC_MODEL;
                }
            }catch (Exception ignored){}

            // The collected serial is logged only when Build.SERIAL was read.
            if (serialRead) {
                Log.d(TAG, "getUniquePsuedoID: "+serial);
            }

            // The result is the serial text followed by a UUID built from two hash codes, each
            // sign-extended to a long. The high 64 bits come from the short id and the low 64 bits
            // from the serial, so equal inputs always give the same id.
            return serial + new UUID((long) m_szDevIDShort.hashCode(), serial.hashCode());
        }
        //</editor-fold>

    }
}
