/*
 * Resynchronises a POS terminal's local SQLite data from the web API on an AsyncTask background
 * thread. PostReDownloadAll keeps at most one POSTRequest: requestComplete starts it and
 * requestCancel cancels it. doInBackground first copies the downloaded_data database file into the
 * app's files directory. It then runs the sync steps in a fixed chain: cashier, terminal setup,
 * product and price (which also pulls categories, departments and images), access control, payment
 * types, and finally the terminal-log upload. Each step runs only while the shared
 * MdlResponseRequest has no error flag, is marked SUCCESS and the task is not cancelled. Steps
 * report through the ICompleteDownloadData callback, and onPostExecute closes both SQLite helpers
 * and dispatches the final result.
 */
package com.dortaren.ezypos_prod.request;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.dialog.DownloadAllDataDialog;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.ICompleteDownloadData;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.MdlTerminalLog;
import com.dortaren.ezypos_prod.models.pos_system.MdlProductDownloadInfo;
import com.dortaren.ezypos_prod.models.pos_system.MdlProductImageDownloader;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlPrice;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlPromotion;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.ProductDownloadImageDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.CashierList_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.TerminalAccessControl_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.others.PaymentType_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.others.ProductImageDownloader_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.others.TerminalLog_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Price_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.ProductDownloadInfo_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Product_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Promotion_Constant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostReDownloadAll {
    /**
     * The current task, kept between requestComplete and requestCancel; it is null before the
     * first request and after a cancel.
     */
    private POSTRequest postRequest = null;
    private static final String TAG = "PostReDownloadAll";

    public void requestComplete(String cashierCode, String branchCode,
                                String URL_Save,
                                Context context,
                                ICompleteDownloadData callback,
                                DownloadAllDataDialog downloadDialog) {
        // An AsyncTask instance can execute only once, so a new POSTRequest is built when none
        // exists or the previous one has FINISHED. Callers must not call this while a task is
        // still PENDING or RUNNING, because execute on that same instance throws
        // IllegalStateException.
        if (postRequest == null || postRequest.getStatus() == AsyncTask.Status.FINISHED) postRequest = new POSTRequest(context, callback, downloadDialog);
        // The three strings reach doInBackground as params[0], params[1] and params[2]; the sync
        // steps take the branch code from params[1].
        postRequest.execute(cashierCode, branchCode, URL_Save);
    }

    /**
     * Throws when no task has been started, or when a previous cancel has already cleared the
     * field; otherwise it forgets the task so that the next requestComplete builds a fresh one.
     */
    public void requestCancel() throws Exception {
        if (postRequest == null) {
            Log.d(TAG, "requestCancel: not init");
            throw new Exception("Not initializing");
        }
        // cancel(true) interrupts the worker thread, and the step loops poll isCancelled() to stop
        // between rows. After a cancel, AsyncTask calls onCancelled instead of onPostExecute, so
        // the helper-closing code in onPostExecute does not run.
        postRequest.cancel(true);
        postRequest = null;
    }

    /**
     * Background task whose String params are cashier code, branch code and save URL, in that
     * order. Progress goes straight to the callback rather than through publishProgress, so the
     * callback's start, progress and complete methods are invoked on the worker thread.
     */
    class POSTRequest extends AsyncTask<String, Integer, MdlResponseRequest<Boolean>> {

        /**
         * The main downloaded-data helper; every step writes through it, including the
         * image-downloader rows and product image paths.
         */
        private final DownloadedDataSqlHelper dataSqlHelper;
        /**
         * Used only for the downloader count, the pending-image list and deleteAll; the image rows
         * themselves are written through dataSqlHelper's writable database.
         */
        private final ProductDownloadImageDataSqlHelper imageDataSqlHelper;
        /**
         * Read once at construction from the merchant/branch preferences, with an empty string
         * when the key is absent; onCashier sends it as device_id.
         */
        private String deviceID;
        private ICompleteDownloadData callback;
        private Context context;
        /**
         * Base URL for every endpoint, read from the server-config preferences when the task is
         * built; a later preference change affects only tasks built afterwards.
         */
        private String webApiDomain;
        /**
         * Its isCancelDownload() flag is polled together with isCancelled() in the row loops, so
         * the dialog can stop a step between rows.
         */
        private DownloadAllDataDialog downloadDialog;
        /**
         * Runs on the calling thread, capturing both preference values and creating the two SQLite
         * helpers before doInBackground starts.
         */
        public POSTRequest(Context context,
                           ICompleteDownloadData callback,
                           DownloadAllDataDialog downloadDialog) {
            this.context = context;
            this.webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");
            this.callback = callback;
            this.downloadDialog = downloadDialog;
            dataSqlHelper = new DownloadedDataSqlHelper(context);
            imageDataSqlHelper = new ProductDownloadImageDataSqlHelper(context);
            this.deviceID = EzyPosApplication.getSharedPreferences_Merchant_Branch().getString("current_device_id", "");
        }

        /**
         * The single MdlResponseRequest is passed through every step and changed in place; its
         * error flag and response value decide whether the next step runs.
         */
        @Override
        protected MdlResponseRequest<Boolean> doInBackground(String... params) {
            MdlResponseRequest<Boolean> res = new MdlResponseRequest<>();
            String s = params[0];
            String branchCode = params[1];
            try{
                // The task can be cancelled before it starts; in that case the default result is
                // returned untouched.
                if(!isCancelled()){
                    MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
                    // Hyphens in both parts are replaced before the parts are joined with an
                    // underscore. For example, outlet id "A-01" and terminal "T-2" give the backup
                    // name "A_01_T_2".
                    String databaseFileName = cashierInfo.getOutletId().replaceAll("-","_") + "_" + cashierInfo.getTerminal().replaceAll("-","_");
                    File data = Environment.getDataDirectory();
                    // Path of the downloaded_data file in the app's databases directory, taken
                    // relative to the system data directory.
                    String currentDBPath = "/data/" + context.getPackageName() + "/databases/downloaded_data";
                    File currentDB = new File(data, currentDBPath);
                    String rootFolder = context.getFilesDir().toString();
                    File backupDB = new File(rootFolder + "/" + databaseFileName);
                    // The copy is made before any step changes the tables, and it overwrites an
                    // earlier backup of the same name. A copy failure is only logged, and the sync
                    // continues without a backup.
                    try {
                        FileChannel source = new FileInputStream(currentDB).getChannel();
                        FileChannel destination = new FileOutputStream(backupDB).getChannel();
                        // transferFrom copies source.size() bytes into the destination, starting
                        // at position 0, in one call.
                        destination.transferFrom(source, 0, source.size());
                        source.close();
                        destination.close();
                    }catch(IOException e){
                        Log.e(TAG, "doInBackground: " + e);
                    }


                    // Cashier sync runs first. A 404 here gives CONFIG_CHANGE and any other
                    // non-200 code gives FAILED, and either one stops the chain before the later
                    // steps touch their tables.
                    res = onCashier(res,deviceID);
                    if (!res.isError() && res.getResponse() == EHttpResponse.SUCCESS && !isCancelled()){
                        // Receives the cashier info read before onCashier updated the terminal
                        // row, so its terminal and outlet id are the values from before the sync.
                        res = onTerminalSetup(res,cashierInfo);
                        if (!res.isError() && res.getResponse() == EHttpResponse.SUCCESS && !isCancelled()) {
                            // onProduct_Price also runs onCategoryDepartment and the product-image
                            // sync before it returns.
                            res = onProduct_Price(res, branchCode);
                            if (!res.isError() && res.getResponse() == EHttpResponse.SUCCESS && !isCancelled()) {
                                if(!res.isError() && res.getResponse() == EHttpResponse.SUCCESS && !isCancelled()){
                                    // Access control and payment types run only while the result
                                    // is still SUCCESS. The return value of onPaymentType is not
                                    // kept, because that method works on the same shared result
                                    // object.
                                    res = onAccessControl(res,branchCode);
                                    if(!res.isError() && res.getResponse() == EHttpResponse.SUCCESS && !isCancelled()) {
                                        onPaymentType(res);
                                    }
                                }
                                // Pending terminal logs are uploaded last, after all downloads,
                                // and the result is checked once more before that.
                                if(!res.isError() && res.getResponse() == EHttpResponse.SUCCESS && !isCancelled())
                                    onTerminalLog(res);
                            }
                        }
                    }
                }
            }catch(JSONException | IOException je) {
                // Only JSONException and IOException are turned into an error result. The
                // exception is kept so that onPostExecute can show its text in a warning alert,
                // and every later step is skipped.
                res.setError(true);
                res.setException(je);
            }
            return res;
        }

        /**
         * Uploads each pending terminal log through Utils. Each accepted log is updated, counted
         * and has its id collected, and the collected ids are then deleted in one call. Rejected
         * logs are neither updated nor deleted. Progress counts only accepted logs: with 10
         * pending and 7 accepted, the bar ends at 7 of 10. Completion always reports 0.
         */
        private void onTerminalLog(MdlResponseRequest<Boolean> res) {
            MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
            /*
            Upload the pending terminal logs
             */
            List<MdlTerminalLog> listTerminal = TerminalLog_Constant.getAllTerminalLogOnPending(dataSqlHelper);
            // Passed unchanged to Utils.isSuccessUploadTerminalLog for every log.
            final int logState = 5;
            callback.onStartProgress("Log",listTerminal.size());
            int index = 0;
            if(listTerminal.size() > 0){
                List<String> listTerminalId = new ArrayList<>();
                for(MdlTerminalLog terminalLog : listTerminal){
                    if(Utils.isSuccessUploadTerminalLog(cashierInfo,terminalLog,logState)){
                        TerminalLog_Constant.updateTerminalLog(dataSqlHelper,terminalLog.getLogID());
                        listTerminalId.add(terminalLog.getLogID());
                        callback.onProgressing(index + 1);
                        index++;
                    }
                }
                // Receives an empty list when no upload was accepted.
                TerminalLog_Constant.deleteTerminalLog(dataSqlHelper,listTerminalId);
            }
            callback.onCompleteProgress("Log",0);
        }

        /**
         * Replaces the terminal access rules with the array from GET
         * /api/terminalsetup/{terminal}?outlet_code={outlet}. Whatever the HTTP code, it ends by
         * setting the result to SUCCESS, so a failed call only reports zero progress and the chain
         * continues.
         */
        MdlResponseRequest<Boolean> onTerminalSetup(MdlResponseRequest<Boolean> res, MdlCashierInfo cashierInfo) throws IOException, JSONException {
            int total_progress = 0;
            String URL = webApiDomain + "/api/terminalsetup/" + cashierInfo.getTerminal() + "?outlet_code=" + cashierInfo.getOutletId();
            // Each step builds its own OkHttpClient. This one allows 60 s to connect, 30 s to
            // write and 60 s to read.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(30,TimeUnit.SECONDS)
                    .readTimeout(60,TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(URL)
                    .get()
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();

            Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
            if (okHttpResp.code() == 200 && !isCancelled()) {
                // Existing setup rows are removed as soon as a 200 arrives, before the body is
                // checked, so the table stays empty if no body follows.
                TerminalAccessControl_Constant.deleteTerminalSetup(dataSqlHelper);
                if(okHttpResp.body() != null){
                    String response = okHttpResp.body().string();
                    JSONArray arr = new JSONArray(response);
                    callback.onStartProgress("Terminal Setup",arr.length());
                    SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(
                            "PostReDownloadAll TERMINAL"
                    );
                    String QUERY = "INSERT INTO terminal_access_control_super_seven (terminal_access_action_name_,is_allowed) VALUES (?,?);";
                    // The statement is compiled once and rebound for each row; clearBindings
                    // resets both parameters before each bind.
                    SQLiteStatement sqLiteStatement = dbWrite.compileStatement(QUERY);
                    // All inserts share one transaction, so the whole array is committed at once.
                    dbWrite.beginTransaction();
                    for(int i = 0; i < arr.length();i++){
                        // On cancel the loop stops, but the transaction is still marked successful
                        // below, so the rows inserted up to that point are committed.
                        if (!isCancelled()){
                            JSONObject terminal = arr.getJSONObject(i);
                            sqLiteStatement.clearBindings();
                            sqLiteStatement.bindString(1,terminal.getString("name_action"));
                            // For example, {"name_action":"X","is_allow":true} inserts ("X", 1),
                            // and false stores 0. getBoolean throws JSONException when the key is
                            // missing or not a boolean, which ends the whole sync with an error.
                            sqLiteStatement.bindLong(2,terminal.getBoolean("is_allow") ? 1L : 0L);
                            sqLiteStatement.execute();
                            total_progress++;
                            callback.onProgressing(total_progress);
                        }else
                            break;
                    }
                    dbWrite.setTransactionSuccessful();
                    dbWrite.endTransaction();
                    // Completion reports the number of rows actually inserted, which is smaller
                    // than the array length after a cancel.
                    dataSqlHelper.closeDatabaseInstance(dataSqlHelper,dbWrite,"terminal_access_control_super_seven");
                    callback.onCompleteProgress("Terminal Setup",total_progress);
                }
            }else{
                callback.onCompleteProgress("Terminal Setup", total_progress);
            }
            res.setError(false);
            res.setResponse(EHttpResponse.SUCCESS);
            return res;
        }

        /**
         * Replaces payment types with the string array from GET /api/PosSysPaymentType/{outletId}.
         * Each element is inserted through PaymentType_Constant one call at a time, with no shared
         * transaction and no cancellation check. The method always returns SUCCESS; a non-200 code
         * only reports zero.
         */
        private MdlResponseRequest<Boolean> onPaymentType(MdlResponseRequest<Boolean> res) throws IOException, JSONException {
            int total_data = 0;
            // Reads the current cashier row again here instead of reusing the one loaded in
            // doInBackground.
            MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
            String URL = webApiDomain + "/api/PosSysPaymentType/" + cashierInfo.getOutletId();
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(30,TimeUnit.SECONDS)
                    .readTimeout(60,TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(URL)
                    .get()
                    .addHeader(
                            "Content-Type", "application/json; charset=utf-8"
                    )
                    .build();
            Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
            Log.d(TAG, "onPaymentType: " + okHttpResp.code());
            if(okHttpResp.code() == 200 && !isCancelled()){
                if(okHttpResp.body() != null){
                    String response = okHttpResp.body().string();
                    Log.d(TAG, "onPaymentType: " + response);
                    JSONArray arr = new JSONArray(response);
                    // Old rows are deleted only after the body has parsed as a JSON array, so a
                    // malformed body leaves the existing payment types in place.
                    PaymentType_Constant.deleteAllPaymentType(dataSqlHelper);
                    callback.onStartProgress("Payment Type",arr.length());
                    for(int i = 0; i < arr.length(); i++){
                        PaymentType_Constant.insertPaymentType(dataSqlHelper,arr.getString(i));
                        total_data++;
                        callback.onProgressing(total_data);
                    }
                    callback.onCompleteProgress("Payment Type",total_data);
                }
            }else{
                callback.onCompleteProgress("Payment Type",total_data);
            }
            res.setError(false);
            res.setResponse(EHttpResponse.SUCCESS);
            return res;
        }

        /**
         * Incremental product sync. It POSTs the branch and the stored PRODUCT checkpoint to
         * /api/PosSysProduct, then upserts products and prices, inserts promotions, syncs image
         * paths and files, stores a new checkpoint and finally calls onCategoryDepartment. The
         * response must be an object with an int "c" and the arrays "product", "product_images",
         * "price" and "promotion"; a missing key throws JSONException and fails the sync.
         */
        MdlResponseRequest<Boolean> onProduct_Price(MdlResponseRequest<Boolean> res, String branchCode) throws IOException, JSONException {
            MdlProductDownloadInfo downloadInfo = ProductDownloadInfo_Constant.getDownloadInfoByCategory(
                    dataSqlHelper,
                    "PRODUCT"
            );
            // Ends up holding the modify_date of the last record processed across the product,
            // price and promotion loops, in that order. It stays empty when nothing was processed,
            // and then no checkpoint is written.
            String strDownloadInfo = "";
            String currentDownloadDtInfo;
            if (downloadInfo != null) {
                currentDownloadDtInfo = downloadInfo.getDownloadDT();
            }else{
                // Fallback sent as last_modified_dt when no PRODUCT download-info row exists yet.
                currentDownloadDtInfo = "1999-01-01 00:00:00.000";
            }
            //load the product info from web api.
            String URL = webApiDomain + "/api/PosSysProduct";
            JSONObject obj = new JSONObject();
            obj.put("branch",branchCode);
            obj.put("last_modified_dt", currentDownloadDtInfo);
            Log.d(TAG, "onProduct_Price: " + obj.toString(4));
            // Shorter timeouts than the other steps: 20 s to connect, 20 s to write and 35 s to
            // read.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20,TimeUnit.SECONDS)
                    .readTimeout(35,TimeUnit.SECONDS)
                    .build();
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            okhttp3.RequestBody body = okhttp3.RequestBody.create(mediaType, obj.toString());
            Request request = new Request.Builder()
                    .url(URL)
                    .method("POST",body)
                    .addHeader(
                            "Content-Type", "application/json; charset=utf-8"
                    )
                    .build();
            Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
            Log.d(TAG, "onProduct_Price reponse code: " + okHttpResp.code());
            if(okHttpResp.code() == 200 && !isCancelled()) {
                okhttp3.ResponseBody responseBody = okHttpResp.body();
                if(responseBody != null && !isCancelled()){
                    JSONObject object2 = new JSONObject(responseBody.string());
                    // The value of "c" is discarded, but the call still requires the key to exist
                    // and hold an int; otherwise a JSONException aborts the sync.
                    object2.getInt("c");
                    JSONArray arrProduct = object2.getJSONArray("product");
                    Log.d(TAG, "onProduct_Price: " + arrProduct);
                    JSONArray arrProductImage = object2.getJSONArray("product_images");
                    JSONArray arrPrice = object2.getJSONArray("price");
                    JSONArray arrPromotion = object2.getJSONArray("promotion");
                        /*
                        The code below is using the delete and insert approach
                         */
                    callback.onStartProgress("Product",arrProduct.length());
                    // Each product is deleted and then inserted, so a re-sent item replaces its
                    // row. The image path is reset to an empty string and is filled in later by
                    // the image download.
                    for (int i = 0; i < arrProduct.length(); i++) {
                        if (downloadDialog.isCancelDownload() || isCancelled()) break;
                        JSONObject product = arrProduct.getJSONObject(i);
                        MdlProduct dataProduct = new MdlProduct(0,product.getString("Item_Code"),product.getString("Barcode"));
                        dataProduct.setCategoryCode(product.getString("Category_Code"));
                        dataProduct.setDepartmentCode(product.getString("Department_Code"));
                        dataProduct.setLongDesc(product.getString("LongDesc"));
                        dataProduct.setShortDesc(product.getString("ShortDesc"));
                        dataProduct.setSpecialChar(product.getString("SpecialChar"));
                        dataProduct.setPathImage("");
                        strDownloadInfo = product.getString("modify_date");
                        // Only the exact string "YES" marks a weight item; "yes" or "Y" give
                        // false.
                        dataProduct.setWeightItem(product.getString("IsWeightItem").equals("YES"));
                        dataProduct.setWeightType(product.getString("WeightType"));
                        Product_Constant.deleteProduct(dataSqlHelper,dataProduct);
                        Product_Constant.insertProduct(dataSqlHelper,dataProduct);
                        // Progress uses i+1, the 1-based position. The completion call after the
                        // loop reports the full array length even when the loop broke early.
                        callback.onProgressing(i+1);
                    }
                    callback.onCompleteProgress("Product", arrProduct.length());
                    callback.onStartProgress("Price",arrPrice.length());
                    for (int i = 0; i < arrPrice.length(); i++) {
                        if (downloadDialog.isCancelDownload() || isCancelled()) break;
                        JSONObject price = arrPrice.getJSONObject(i);
                        MdlPrice dataPrice = new MdlPrice();
                        dataPrice.setItemCode(price.getString("Item_Code"));
                        // sell_price arrives as a string and is parsed with Float.parseFloat; for
                        // example, "12.50" becomes 12.5f.
                        dataPrice.setPrice(Float.parseFloat(price.getString("sell_price")));
                        dataPrice.setPriceLevel(price.getInt("price_level"));
                        strDownloadInfo = price.getString("modify_date");
                        // Rows are replaced by item code and price level, so each item keeps one
                        // price per level.
                        Price_Constant.deletePrice(dataSqlHelper, dataPrice.getItemCode(), dataPrice.getPriceLevel());
                        Price_Constant.insertPrice(dataSqlHelper,dataPrice);
                        callback.onProgressing(i+1);
                    }
                    callback.onCompleteProgress("Price", arrPrice.length());
                    callback.onStartProgress("Promotion",arrPromotion.length());
                    for (int i = 0; i < arrPromotion.length(); i++) {
                        if (downloadDialog.isCancelDownload() || isCancelled()) break;
                        JSONObject promotion = arrPromotion.getJSONObject(i);
                        MdlPromotion dataPromotion = new MdlPromotion(promotion.getString("Item_Code"));
                        dataPromotion.setLevel(promotion.getInt("level"));
                        dataPromotion.setCurrencyDiscount(Float.parseFloat(promotion.getString("CurrencyDis")));
                        dataPromotion.setPercentDiscount(Float.parseFloat(promotion.getString("PercentDis")));
                        dataPromotion.setFromDT(promotion.getString("PromoFromDT"));
                        dataPromotion.setToDT(promotion.getString("PromoToDT"));
                        strDownloadInfo = promotion.getString("modify_date");
                        // Promotions are inserted without a prior delete, unlike products and
                        // prices.
                        Promotion_Constant.insertPromotion(dataSqlHelper,dataPromotion);
                        callback.onProgressing(i+1);
                    }
                    callback.onCompleteProgress("Promotion",arrPromotion.length());
                    // Set only when a body was read. When the request returns another code, the
                    // result keeps the SUCCESS left by onTerminalSetup, so onCategoryDepartment
                    // still runs.
                    res.setError(false);
                    // A non-zero count of downloader rows selects the incremental image path
                    // below; zero sends the full image sync to onProduct_Image.
                    int countAllProductImage = ProductImageDownloader_Constant.getCountAllProductImageDownloader(imageDataSqlHelper);
                    /*
                    There are product that exist before, then we will check if we need to update.
                     */
                    if (countAllProductImage > 0){
                        callback.onStartProgress("Initial Product Image Path", arrProductImage.length());
                        // One timestamp is shared by every row touched in this pass.
                        String currentDt = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());
                        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(
                                "PostReDownloadAll PRODUCT PRICE"
                        );
                        dbWrite.beginTransaction();
                        Log.d(TAG, "onProduct_Price: " + arrProductImage.toString(4));
                        // For each product_images entry, an existing item_code row gets the new
                        // path with is_downloaded__ reset to 0. Otherwise a new row is inserted
                        // with created and modified times both set to now. Either way, the row
                        // ends with is_downloaded__ at 0.
                        for(int i = 0; i < arrProductImage.length(); i++){
                            if (downloadDialog.isCancelDownload() || isCancelled()) break;
                            JSONObject objImage = arrProductImage.getJSONObject(i);
                            String QUERY = "SELECT item_code FROM product_image_downloader_ezypos WHERE item_code = ?;";
                            // The query runs inside the open transaction, so it sees rows written
                            // earlier in this loop; a duplicate item_code in the array updates the
                            // row just inserted.
                            Cursor c = dbWrite.rawQuery(QUERY, new String[]{objImage.getString("item_code")});
                            boolean isExist = false;
                            if(c != null){
                                if(c.moveToFirst()){
                                    isExist = true;
                                }
                                c.close();
                            }

                            Object[] args;
                            if(isExist){
                                QUERY = "UPDATE product_image_downloader_ezypos SET image_path__ = ?, is_downloaded__ = 0, modified_dt__ = ? WHERE item_code = ?;";
                                args = new Object[]{objImage.getString("image_path"), currentDt, objImage.getString("item_code")};
                            }else{
                                QUERY = "INSERT INTO product_image_downloader_ezypos (item_code,image_path__,is_downloaded__,created_dt__,modified_dt__) VALUES (?,?,0,?,?);";
                                args = new Object[]{objImage.getString("item_code"), objImage.getString("image_path"), currentDt, currentDt};
                            }
                            dbWrite.execSQL(QUERY, args);
                            callback.onProgressing(i+1);
                        }
                        // After a cancel break, the rows written so far are still committed.
                        dbWrite.setTransactionSuccessful();
                        dbWrite.endTransaction();
                        dataSqlHelper.closeDatabaseInstance(dataSqlHelper,dbWrite,"PostReDownloadAll");
                        callback.onCompleteProgress("Initial Product Image Path", arrProductImage.length());
                        // ProductImageDownloader_Constant is asked for entries with false. Each
                        // entry returned is fetched below, and one that is saved gets
                        // is_downloaded__ set to 1.
                        List<MdlProductImageDownloader> listImage = ProductImageDownloader_Constant.getProductImageDownloader(
                                imageDataSqlHelper,false
                        );
                        File internalStorageDir = context.getFilesDir();
                        File imageFolder = new File(internalStorageDir,"product_image");
                        // A second transaction wraps every path update made during the download
                        // pass.
                        SQLiteDatabase dbWriteImage = dataSqlHelper.getWritableDatabase_(
                                "PostReDownloadAll PRODUCT IMAGE"
                        );
                        dbWriteImage.beginTransaction();
                        // Creates the product_image folder under the app's files directory on
                        // first use.
                        if(!imageFolder.exists()){
                            imageFolder.mkdir();
                        }
                        callback.onStartProgress("Download Product Image", listImage.size());
                        for(int i = 0; i < listImage.size();i++){
                            if (downloadDialog.isCancelDownload() || isCancelled()) break;
                            MdlProductImageDownloader imageDownloader = listImage.get(i);
                            try{
                                URL url = new URL(imageDownloader.getImagePath());
                                HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                                // Connect and read timeouts of 3 s keep one slow image from
                                // holding up the loop; a timeout lands in the catch below, and the
                                // next image is tried.
                                urlConnection.setConnectTimeout(3000);
                                urlConnection.setReadTimeout(3000);
                                urlConnection.setDoInput(true);
                                urlConnection.connect();

                                InputStream is = urlConnection.getInputStream();

                                byte[] buffer = new byte[4096];
                                int bytesRead = -1;
                                int contentLength = urlConnection.getContentLength();
                                // Nothing is written when the length is unknown (-1) or zero, so
                                // such images keep is_downloaded__ at 0.
                                if(contentLength > 0){
                                    String[] imgName = imageDownloader.getImagePath().split("\\.");
                                    // The file name is the item code plus the text after the last
                                    // dot in the URL. For example, a path ending in "p1.png" for
                                    // item A1 gives "A1.png". An existing file of that name is
                                    // truncated and rewritten.
                                    String fullImageName = imageDownloader.getItemCode() + "." + imgName[imgName.length - 1];
                                    File dest = new File(imageFolder.getAbsolutePath(), fullImageName);
                                    // Canonical paths are compared, so a name that resolves
                                    // outside the folder, such as one built from an item code
                                    // containing "../", is refused. The IOException is caught
                                    // below, and only that image is skipped.
                                    if(!isInsideFolder(imageFolder, dest)){
                                        throw new IOException("Image path outside image folder: " + fullImageName);
                                    }
                                    Log.d(TAG, "doInBackground: " + dest.getAbsolutePath());
                                    OutputStream os;
                                    // Files.newOutputStream needs API level 26 (O); older devices
                                    // use FileOutputStream instead.
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                        os = Files.newOutputStream(Paths.get(dest.getAbsolutePath()));
                                    }else{
                                        os = new FileOutputStream(dest);
                                    }

                                    while ((bytesRead = is.read(buffer)) != -1) {
                                        os.write(buffer, 0, bytesRead);
                                    }
                                    os.flush();
                                    os.close();
                                    String QUERY = "UPDATE product_super_seven SET path_image = ? WHERE item_code = ?;";
                                    // The product row gets the absolute file path, and then the
                                    // downloader row is flagged as downloaded; both updates commit
                                    // with the surrounding transaction.
                                    dbWriteImage.execSQL(QUERY, new Object[]{dest.getAbsolutePath(), imageDownloader.getItemCode()});
                                    QUERY = "UPDATE product_image_downloader_ezypos SET is_downloaded__ = 1 WHERE item_code = ?;";
                                    dbWriteImage.execSQL(QUERY, new Object[]{imageDownloader.getItemCode()});
                                }
                                is.close();
                                urlConnection.disconnect();
                            }catch(Exception e){
                                Log.e(TAG, "doInBackground: " + e);
                            }
                            callback.onProgressing(i + 1);
                        }
                        // The transaction is marked successful even after a cancel break, so
                        // completed downloads keep their new paths.
                        dbWriteImage.setTransactionSuccessful();
                        dbWriteImage.endTransaction();
                        dataSqlHelper.closeDatabaseInstance(dataSqlHelper,dbWriteImage,"PostReDownloadAll");
                        callback.onCompleteProgress("Download Product Image", listImage.size());
                    }else{
                        /*
                        There are no product before, then download everything
                         */
                        onProduct_Image(res,branchCode);
                    }
                }
            }
            // Stores a new PRODUCT download-info row holding the last processed modify_date, and
            // the next run sends it as last_modified_dt. This also happens after a cancel break.
            // Example: if products end at date P and prices end at date Q, with no promotions, Q
            // is stored.
            if(!strDownloadInfo.equals("")){
                Log.d(TAG, "onProduct_Price: " + strDownloadInfo);
                MdlProductDownloadInfo newDownloadInfo = new MdlProductDownloadInfo();
                newDownloadInfo.setDataCategory("PRODUCT");
                String createdDT = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());
                newDownloadInfo.setCreatedDT(createdDT);
                newDownloadInfo.setModifiedDT(createdDT);
                newDownloadInfo.setDownloadDT(strDownloadInfo);
                ProductDownloadInfo_Constant.insertProductDownloadInfo(
                        dataSqlHelper,
                        newDownloadInfo
                );
            }
            // Category and department sync runs here, after the product checkpoint has been
            // written.
            if(!res.isError() && res.getResponse() == EHttpResponse.SUCCESS && !isCancelled())
                onCategoryDepartment(res,callback,branchCode);
            return res;
        }

        /**
         * Full image sync, used when no downloader rows exist. GET /api/ProductImage/{branch}
         * replaces every downloader row with Item_Code/Thumbnail pairs flagged as not downloaded.
         * It then downloads pending images, at most 50 per call. The download part runs whatever
         * the HTTP code, and the method always sets SUCCESS.
         */
        MdlResponseRequest<Boolean> onProduct_Image(MdlResponseRequest<Boolean> res, String branchCode) throws IOException, JSONException {
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10,TimeUnit.SECONDS)
                    .readTimeout(35,TimeUnit.SECONDS)
                    .build();
            Request request = new Request
                    .Builder()
                    .url(webApiDomain + "/api/ProductImage/" + branchCode)
                    .get()
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();
            Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
            int total_data = 0;
            if(okHttpResp.code() == 200) {
                if (okHttpResp.body() != null) {
                    String strResponseBody = okHttpResp.body().string();
                    Log.d(TAG, "onProduct_Image: " + strResponseBody);
                    JSONArray arr = new JSONArray(strResponseBody);
                    // An empty array keeps the existing downloader rows; deleteAll runs only when
                    // there are rows to replace them.
                    if(arr.length() > 0) {
                        ProductImageDownloader_Constant.deleteAll(imageDataSqlHelper);
                        total_data = arr.length();
                        callback.onStartProgress("Initial Product Image Path",total_data);
                        String createdDT = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());
                        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(
                                "PostReDownloadAll onProduct_Image"
                        );
                        String QUERY = "INSERT INTO product_image_downloader_ezypos(item_code,image_path__,is_downloaded__,created_dt__,modified_dt__) VALUES (?,?,?,?,?)";
                        SQLiteStatement statement = dbWrite.compileStatement(QUERY);
                        dbWrite.beginTransaction();
                        // clearBindings is not needed here, because all five parameters are
                        // rebound for every row.
                        for (int i = 0; i < arr.length(); i++) {
                            if(downloadDialog.isCancelDownload() || isCancelled()) break;
                            JSONObject obj = arr.getJSONObject(i);
                            statement.bindString(1,obj.getString("Item_Code"));
                            statement.bindString(2,obj.getString("Thumbnail"));
                            statement.bindLong(3,0L);
                            statement.bindString(4,createdDT);
                            statement.bindString(5,createdDT);
                            statement.execute();
                            callback.onProgressing(i+1);
                        }
                        dbWrite.setTransactionSuccessful();
                        dbWrite.endTransaction();
                        dataSqlHelper.closeDatabaseInstance(dataSqlHelper,dbWrite,"PostReDownloadAll");
                        // This list is only logged; the download pass below reads the list again.
                        List<MdlProductImageDownloader> listImage = ProductImageDownloader_Constant.getProductImageDownloader(imageDataSqlHelper,false);
                        Log.d(TAG, "doInBackground size: " + listImage.size());
                    }
                }
            }
            res.setResponse(EHttpResponse.SUCCESS);
            // Reports the number of rows received, even if the insert loop stopped early on a
            // cancel.
            callback.onCompleteProgress("Initial Product Image Path", total_data);
            List<MdlProductImageDownloader> listImage = ProductImageDownloader_Constant.getProductImageDownloader(imageDataSqlHelper,false);
            File internalStorageDir = context.getFilesDir();
            File dirRootFolder = new File(internalStorageDir,"product_image");
            Log.d(TAG, "doInBackground: " + dirRootFolder.getAbsolutePath());
            SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(
                    "PostReDownloadAll onProduct_Image"
            );

            dbWrite.beginTransaction();
            if(!dirRootFolder.exists()){
                dirRootFolder.mkdir();
            }
            callback.onStartProgress("Download Product Image", listImage.size());
            int numberOfImageDownloaded = 0;
            // Runs whether or not the list request above succeeded, so images queued by an earlier
            // call are retried.
            for(int i = 0; i < listImage.size() ;i++){
                if(downloadDialog.isCancelDownload() || isCancelled()) break;
                MdlProductImageDownloader imageDownloader = listImage.get(i);
                try{
                    URL url = new URL(imageDownloader.getImagePath());
                    HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

                    urlConnection.setConnectTimeout(3000);
                    urlConnection.setReadTimeout(3000);
                    urlConnection.setDoInput(true);
                    urlConnection.connect();
                    InputStream is = urlConnection.getInputStream();
                    byte[] buffer = new byte[4096];
                    int bytesRead = -1;
                    int contentLength = urlConnection.getContentLength();
                    if(contentLength > 0){
                        String[] imgName = imageDownloader.getImagePath().split("\\.");
                        String fullImageName = imageDownloader.getItemCode() + "." + imgName[imgName.length - 1];
                        File dest = new File(dirRootFolder.getAbsolutePath(),fullImageName);
                        if(!isInsideFolder(dirRootFolder, dest)){
                            throw new IOException("Image path outside image folder: " + fullImageName);
                        }
                        Log.d(TAG, "doInBackground: " + dest.getAbsolutePath());
                        OutputStream os;
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            os = Files.newOutputStream(Paths.get(dest.getAbsolutePath()));
                        }else{
                            os = new FileOutputStream(dest);
                        }
                        while ((bytesRead = is.read(buffer)) != -1) {
                            os.write(buffer, 0, bytesRead);
                        }
                        os.flush();
                        os.close();
                        String QUERY = "UPDATE product_super_seven SET path_image = ? WHERE item_code = ?;";
                        dbWrite.execSQL(QUERY, new Object[]{dest.getAbsolutePath(), imageDownloader.getItemCode()});
                        QUERY = "UPDATE product_image_downloader_ezypos SET is_downloaded__ = 1 WHERE item_code = ?;";
                        dbWrite.execSQL(QUERY, new Object[]{imageDownloader.getItemCode()});
                    }
                    is.close();
                }catch(Exception e){
                    Log.e(TAG, "doInBackground: " + e);
                }
                // The counter advances for every attempted image, whether it succeeded or failed,
                // so the cap counts attempts. With 120 pending, one call tries 50, and the rest
                // keep is_downloaded__ at 0.
                numberOfImageDownloaded++;
                callback.onProgressing(numberOfImageDownloaded);
                // Stops after the 50th attempt; the transaction below still commits the paths
                // already updated.
                if(numberOfImageDownloaded == 50 ){
                    /*
                    Process at most 50 images per run.
                     */
                    break;
                }
            }
            dbWrite.setTransactionSuccessful();
            dbWrite.endTransaction();
            dataSqlHelper.closeDatabaseInstance(dataSqlHelper,dbWrite,"PostReDownloadAll");
            callback.onCompleteProgress("Download Product Image", numberOfImageDownloaded);
            return res;
        }

        /**
         * Pulls categories and departments from POST /api/productgroupinfo and inserts them into
         * their two tables, one transaction per array, without deleting earlier rows. It is the
         * only step that sets the result's obj to true, and onPostExecute passes that obj to
         * callback.onComplete. The callback parameter shadows the field; onProduct_Price passes
         * the field itself.
         */
        MdlResponseRequest<Boolean> onCategoryDepartment(MdlResponseRequest<Boolean> res,
                                                            ICompleteDownloadData callback,
                                                            String branchCode) throws IOException, JSONException {
            String dateCategoryModifyProduct = "";
            String dateDepartmentModifyProduct = "";
            String url = webApiDomain + "/api/productgroupinfo";
            int progress = 0;
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30,TimeUnit.SECONDS)
                    .readTimeout(30,TimeUnit.SECONDS)
                    .build();
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            MdlProductDownloadInfo downloadCategoryInfo = ProductDownloadInfo_Constant.getDownloadInfoByCategory(
                    dataSqlHelper,
                    "CATEGORY_PRODUCT"
            );
            MdlProductDownloadInfo downloadDepartmentInfo = ProductDownloadInfo_Constant.getDownloadInfoByCategory(
                    dataSqlHelper,
                    "DEPARTMENT_PRODUCT"
            );
            JSONObject obj = new JSONObject();
            obj.put("branch",branchCode);
            // Both checkpoints travel in one field: the category checkpoint, an underscore, then
            // the department checkpoint. A missing checkpoint uses the same fallback as the
            // product step.
            obj.put("last_modified_dt",(downloadCategoryInfo != null ? downloadCategoryInfo.getDownloadDT() : "1999-01-01 00:00:00.000") + "_" + (downloadDepartmentInfo != null ? downloadDepartmentInfo.getDownloadDT() : "1999-01-01 00:00:00.000"));
            RequestBody body = RequestBody.create(mediaType, obj.toString());
            Request request = new Request
                    .Builder()
                    .url(url)
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();
            Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
            Log.d(TAG, "onCategoryDepartment: " + okHttpResp.code());
            if(okHttpResp.code() == 200){
                if(okHttpResp.body() != null){
                    String strResponseBody = okHttpResp.body().string();
                    JSONObject wholeObj = new JSONObject(strResponseBody);
                    Log.d(TAG, "onCategoryDepartment: " + wholeObj.toString(4));
                    JSONArray categoryArr = wholeObj.getJSONArray("category");

                    JSONArray departmentArr = wholeObj.getJSONArray("department");

                    // Start is always reported, but completion is reported only when the array is
                    // non-empty. The same pattern repeats for departments.
                    callback.onStartProgress("Category",categoryArr.length());
                    if(categoryArr.length() > 0){
                        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(
                                "PostReDownloadAll onCategoryDepartment"
                        );
                        String QUERY = "INSERT INTO product_category_super_seven(category_code_,desc_) VALUES (?,?);";
                        SQLiteStatement sqLiteStatement = dbWrite.compileStatement(QUERY);
                        dbWrite.beginTransaction();
                        for(int i = 0; i < categoryArr.length(); i++){
                            JSONObject categoryObj = categoryArr.getJSONObject(i);
                            // The Modified_DT of the last row becomes the new category checkpoint.
                            dateCategoryModifyProduct = categoryObj.getString("Modified_DT");
                            sqLiteStatement.clearBindings();
                            sqLiteStatement.bindString(1,categoryObj.getString("Category_Code"));
                            sqLiteStatement.bindString(2,categoryObj.getString("Category_Description"));
                            sqLiteStatement.execute();
                            progress++;
                            callback.onProgressing(progress);
                        }
                        dbWrite.setTransactionSuccessful();
                        dbWrite.endTransaction();
                        dataSqlHelper.closeDatabaseInstance(
                                dataSqlHelper,
                                dbWrite,
                                "product_category_super_seven"
                        );
                        callback.onCompleteProgress("Category", progress);
                    }
                    /*
                    Below is department
                     */

                    int departmentProgress = 0;
                    callback.onStartProgress("Department",departmentArr.length());
                    if(departmentArr.length() > 0){
                        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(
                                "PostReDownloadAll onCategoryDepartment"
                        );
                        String QUERY = "INSERT INTO product_department_super_seven(department_code_,desc_) VALUES (?,?);";
                        SQLiteStatement sqLiteStatement = dbWrite.compileStatement(QUERY);
                        dbWrite.beginTransaction();
                        for(int i = 0; i < departmentArr.length(); i++){
                            JSONObject departmentObj = departmentArr.getJSONObject(i);
                            // The Modified_DT of the last row becomes the new department
                            // checkpoint.
                            dateDepartmentModifyProduct = departmentObj.getString("Modified_DT");
                            sqLiteStatement.clearBindings();
                            sqLiteStatement.bindString(1,departmentObj.getString("Department_Code"));
                            sqLiteStatement.bindString(2,departmentObj.getString("Department_Description"));
                            sqLiteStatement.execute();
                            departmentProgress++;
                            callback.onProgressing(departmentProgress);
                        }
                        dbWrite.setTransactionSuccessful();
                        dbWrite.endTransaction();
                        dataSqlHelper.closeDatabaseInstance(
                                dataSqlHelper,
                                dbWrite,
                                "product_department_super_seven"
                        );
                        callback.onCompleteProgress("Department", departmentProgress);
                    }
                }
            }
            // Set whatever the HTTP code, so a failed call here does not stop the later steps.
            res.setError(false);
            res.setObj(true);
            res.setResponse(EHttpResponse.SUCCESS);
            // A checkpoint row is written only when at least one row arrived, and each of the two
            // categories gets its own download-info row.
            if(!dateCategoryModifyProduct.equals("")){
                String currentDt = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());
                MdlProductDownloadInfo downloadInfo = new MdlProductDownloadInfo();
                downloadInfo.setDataCategory("CATEGORY_PRODUCT");
                downloadInfo.setCreatedDT(currentDt);
                downloadInfo.setModifiedDT(currentDt);
                downloadInfo.setDownloadDT(dateCategoryModifyProduct);
                ProductDownloadInfo_Constant.insertProductDownloadInfo(dataSqlHelper,downloadInfo);
            }
            if(!dateDepartmentModifyProduct.equals("")){
                String currentDt = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());
                MdlProductDownloadInfo downloadInfo = new MdlProductDownloadInfo();
                downloadInfo.setDataCategory("DEPARTMENT_PRODUCT");
                downloadInfo.setCreatedDT(currentDt);
                downloadInfo.setModifiedDT(currentDt);
                downloadInfo.setDownloadDT(dateDepartmentModifyProduct);
                ProductDownloadInfo_Constant.insertProductDownloadInfo(dataSqlHelper,downloadInfo);
            }
            return res;
        }

        /**
         * POSTs branch, terminal and device id to /api/PosSysCashier. A 200 rebuilds the cashier
         * info from the body, refreshes the run number, updates the terminal row and marks
         * SUCCESS. A 404 gives CONFIG_CHANGE and any other code gives FAILED, neither with an
         * error flag. Only on SUCCESS is the outlet's cashier list replaced.
         */
        MdlResponseRequest<Boolean> onCashier(MdlResponseRequest<Boolean> res, String deviceId) throws IOException, JSONException {
            MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
            String url = webApiDomain + "/api/PosSysCashier";
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(30,TimeUnit.SECONDS)
                    .readTimeout(60,TimeUnit.SECONDS)
                    .build();
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            JSONObject mainObj = new JSONObject();
            mainObj.put("branch",cashierInfo.getOutletId());
            mainObj.put("terminal",cashierInfo.getTerminal());
            mainObj.put("device_id",deviceId);
            Log.d(TAG, "onCashier: " + mainObj.toString(4));
            okhttp3.RequestBody body = okhttp3.RequestBody.create(mediaType, mainObj.toString());
            Request request = new Request
                    .Builder()
                    .url(url)
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();

            Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
            Log.d(TAG, "onCashier: " + okHttpResp.code());
            switch (okHttpResp.code()){
                case 200:
                    // A missing body becomes "{}", whose getString("Terminal") throws
                    // JSONException and ends the sync with an error alert.
                    String responseBody = okHttpResp.body() != null ? Objects.requireNonNull(okHttpResp.body()).string() : "{}";
                    JSONObject responseObj = new JSONObject(responseBody);
                    cashierInfo = new MdlCashierInfo();
                    cashierInfo.setTerminal(responseObj.getString("Terminal"));
                    cashierInfo.setMerchantId(responseObj.getString("MerchantID"));
                    cashierInfo.setMerchantName(responseObj.getString("MerchantName"));
                    cashierInfo.setOutletId(responseObj.getString("OutletId"));
                    cashierInfo.setOutletName(responseObj.getString("OutletName"));
                    cashierInfo.setOutletAddress(responseObj.getString("OutletAddress"));
                    cashierInfo.setBusinessRegisterId(responseObj.getString("BussinessRegisterId"));
                    cashierInfo.setOutletTel(responseObj.getString("OutletTel"));
                    cashierInfo.setOutletFax(responseObj.getString("OutletFax"));
                    // "Runno" must be an int. The value goes through Utils.refreshRunNo, and
                    // updateOnSyncRunNoCashierOnId stores the result.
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
                    cashierInfo.setDeviceId(responseObj.getString("DeviceID"));
                    Cashier_Constant.updateOnSyncRunNoCashierOnId(
                            dataSqlHelper,
                            Utils.refreshRunNo(
                                    dataSqlHelper,
                                    cashierInfo.getRunNo()
                            )
                    );
                    Cashier_Constant.updateTerminal(dataSqlHelper,cashierInfo);
                    res.setError(false);
                    res.setResponse(EHttpResponse.SUCCESS);
                    // Only the 200 branch reports Cashier progress, and no start call is sent for
                    // this step.
                    callback.onCompleteProgress("Cashier",1);
                    break;
                case 404:
                    res.setError(false);
                    res.setResponse(EHttpResponse.CONFIG_CHANGE);
                    break;
                default:
                    res.setError(false);
                    // FAILED carries no error flag, so onPostExecute neither completes nor shows
                    // an alert for it.
                    res.setResponse(EHttpResponse.FAILED);
                    break;
            }
            // The outlet id for the list request comes from the 200 body, not from the stored row.
            if(res.getResponse() != null && res.getResponse() == EHttpResponse.SUCCESS){
                // Every failure in this block is logged and swallowed, so the result keeps SUCCESS
                // whatever happens here.
                try{
                    OkHttpClient clientCashierList = new OkHttpClient().newBuilder()
                            .connectTimeout(8,TimeUnit.SECONDS)
                            .readTimeout(8,TimeUnit.SECONDS).build();
                    Request requestCashierList = new Request
                            .Builder()
                            .url(webApiDomain + "/api/PosSysCashier/" + cashierInfo.getOutletId())
                            .get()
                            .addHeader("Content-Type","application/json; charset=utf-8")
                            .build();
                    Response okHttpResp1 = FirebasePerfOkHttpClient.execute(clientCashierList.newCall(requestCashierList)) ;
                    if(okHttpResp1.code() == 200) {
                        String responseBody = okHttpResp1.body() != null ? Objects.requireNonNull(okHttpResp1.body()).string() : "[]";

                        JSONArray arr = new JSONArray(responseBody);
                        // An empty array leaves the stored list untouched; otherwise the table is
                        // cleared and refilled in one transaction.
                        if(arr.length() > 0){
                            CashierList_Constant.deleteAll(dataSqlHelper);
                            SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(
                                    "PostReDownloadAll onCashier"
                            );
                            String QUERY = "INSERT INTO cashier_list_outlet_ezypos(cashier_code__,username_,password) VALUES (?,?,?);";
                            SQLiteStatement sqLiteStatement = dbWrite.compileStatement(QUERY);
                            dbWrite.beginTransaction();
                            for(int i = 0; i < arr.length(); i++){
                                JSONObject cashierObj = arr.getJSONObject(i);
                                sqLiteStatement.clearBindings();
                                sqLiteStatement.bindString(1,cashierObj.getString("CashierCode"));
                                sqLiteStatement.bindString(2,cashierObj.getString("Username"));
                                sqLiteStatement.bindString(3,cashierObj.getString("Password"));
                                sqLiteStatement.execute();
                            }
                            dbWrite.setTransactionSuccessful();
                            dbWrite.endTransaction();
                            dataSqlHelper.closeDatabaseInstance(dataSqlHelper,dbWrite,"PostReDownloadAll");
                        }
                    }
                }catch(JSONException je){
                    Log.e(TAG, "doInBackground je: " + je);
                }catch(IOException ioe){
                    Log.e(TAG, "doInBackground io: " + ioe);
                }catch(Exception ee){ Log.e(TAG, "doInBackground general: " + ee); }
            }
            return res;
        }

        /**
         * Incremental per-cashier permission sync. It POSTs the branch and the ACCESS_CONTROL
         * checkpoint to /api/AccessControl and replaces each (cashier_id, action_name) row with
         * the received is_allow. It then stores the last modify_date as the new checkpoint. It
         * never changes the result, so the chain continues whatever the HTTP code.
         */
        MdlResponseRequest<Boolean> onAccessControl(MdlResponseRequest<Boolean> res,String branchCode) throws IOException, JSONException {
            MdlProductDownloadInfo downloadInfo = ProductDownloadInfo_Constant.getDownloadInfoByCategory(
                    dataSqlHelper,
                    "ACCESS_CONTROL"
            );
            String currentDownloadDtInfo;
            if (downloadInfo != null) {
                currentDownloadDtInfo = downloadInfo.getDownloadDT();
            }else{
                currentDownloadDtInfo = "1999-01-01 00:00:00.000";
            }
            String url = webApiDomain + "/api/AccessControl";
            String currentDownloadDt = "";
            JSONObject obj = new JSONObject();
            obj.put("branch",branchCode);
            obj.put("last_modified_dt", currentDownloadDtInfo);
            Log.d(TAG, "onProduct_Price: " + obj.toString(4));
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20,TimeUnit.SECONDS)
                    .readTimeout(35,TimeUnit.SECONDS)
                    .build();

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            okhttp3.RequestBody body = okhttp3.RequestBody.create(mediaType, obj.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .method("POST",body)
                    .addHeader(
                            "Content-Type", "application/json; charset=utf-8"
                    )
                    .build();
            int totalDownload = 0;
            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
            // The cancel flags are checked before the body is read, so a cancel requested earlier
            // skips the whole array.
            if(response.code() == 200 && response.body() != null){
                if(!downloadDialog.isCancelDownload() && !isCancelled()){
                    String strResponse = response.body().string();
                    JSONArray arr = new JSONArray(strResponse);
                    if(arr.length() > 0){
                        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(
                                "PostReDownloadAll onAccessControl"
                        );
                        dbWrite.beginTransaction();
                        callback.onStartProgress("Access Control", arr.length());
                        for(int i = 0; i < arr.length();i++){
                            if(downloadDialog.isCancelDownload() || isCancelled()) break;
                            JSONObject accessControlObj = arr.getJSONObject(i);
                            currentDownloadDt = accessControlObj.getString("modify_date");
                            // Deleting and then inserting each pair keeps one row per cashier and
                            // action; is_allow is read with getInt, so it must be numeric.
                            String QUERY = "DELETE FROM cashier_access_control_super_seven WHERE cashier_id__ = ? AND access_action__ = ?;";
                            dbWrite.execSQL(QUERY, new Object[]{
                                    accessControlObj.getString("cashier_id"),
                                    accessControlObj.getString("action_name")});
                            QUERY = "INSERT INTO cashier_access_control_super_seven(cashier_id__,access_action__,is_allowed) VALUES (?,?,?);";
                            dbWrite.execSQL(QUERY, new Object[]{
                                    accessControlObj.getString("cashier_id"),
                                    accessControlObj.getString("action_name"),
                                    accessControlObj.getInt("is_allow")});
                            totalDownload++;
                            callback.onProgressing(totalDownload);
                        }
                        dbWrite.setTransactionSuccessful();
                        dbWrite.endTransaction();
                        dataSqlHelper.closeDatabaseInstance(
                                dataSqlHelper,
                                dbWrite,
                                "cashier_access_control_super_seven"
                        );
                    }
                }
            }

            // Completion is reported even when no start call was sent, for example on a non-200
            // response or an empty array.
            callback.onCompleteProgress("Access Control", totalDownload);
            // After a cancel break, this still stores the modify_date of the last row written.
            if (!currentDownloadDt.equals("")) {
                String createdDT = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());
                MdlProductDownloadInfo newDownloadInfo = new MdlProductDownloadInfo();
                newDownloadInfo.setDataCategory("ACCESS_CONTROL");
                newDownloadInfo.setCreatedDT(createdDT);
                newDownloadInfo.setModifiedDT(createdDT);
                newDownloadInfo.setDownloadDT(currentDownloadDt);
                ProductDownloadInfo_Constant.insertProductDownloadInfo(
                        dataSqlHelper,
                        newDownloadInfo
                );
            }
            return res;
        }

        /**
         * Appends the separator to the canonical folder path, so a sibling folder such as
         * product_image2 does not pass the prefix test for product_image. Canonical paths resolve
         * ".." and symbolic links before the comparison. Throws IOException when a canonical path
         * cannot be computed.
         */
        private boolean isInsideFolder(File folder, File file) throws IOException {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }

        /**
         * Runs on the main thread after doInBackground; it is not reached after a cancel. It
         * closes both helpers first and then branches on the result. SUCCESS calls onComplete with
         * the result's obj, CONFIG_CHANGE calls onTerminalConfigChange, FAILED does nothing, and
         * an error shows a warning alert with the exception text.
         */
        @Override
        protected void onPostExecute(MdlResponseRequest<Boolean> response) {
            super.onPostExecute(response);
            dataSqlHelper.closeDatabase(dataSqlHelper,"PostReDownloadAll");
            imageDataSqlHelper.closeDatabase(imageDataSqlHelper,"PostReDownloadAll");
            if(!response.isError()){
                if (response.getResponse() == EHttpResponse.SUCCESS)
                    callback.onComplete(response.getObj());
                else if (response.getResponse() == EHttpResponse.CONFIG_CHANGE)
                    callback.onTerminalConfigChange();
            }else{
                Utils.showAlert(
                        context,
                        context.getString(R.string.lbl_warning),"" + response.exception
                );
            }
        }
    }
}
