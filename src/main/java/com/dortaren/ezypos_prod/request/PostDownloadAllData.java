/*
 * Downloads a branch's master data from the web API into local SQLite tables on an AsyncTask
 * worker thread, and reports progress and the outcome through ICompleteDownloadData.
 * requestComplete starts a POSTRequest. Its doInBackground runs the stages in a fixed chain:
 * products, product image paths and files, prices, categories and departments, promotions, payment
 * types, then access control. Each stage takes and returns the same MdlResponseRequest, and its
 * obj, response and error fields decide whether the next stage runs. Each stage builds its own
 * OkHttp client, and most write their rows in a transaction on DownloadedDataSqlHelper's writable
 * database. Cancellation is checked through both the dialog's cancel flag and
 * AsyncTask.isCancelled, and onPostExecute closes the helpers and picks the callback from the
 * final response.
 */
package com.dortaren.ezypos_prod.request;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Build;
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
import com.dortaren.ezypos_prod.models.pos_system.MdlProductDownloadInfo;
import com.dortaren.ezypos_prod.models.pos_system.MdlProductImageDownloader;
import com.dortaren.ezypos_prod.models.pos_system.MdlTotalDownload;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlPrice;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlPromotion;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.ProductDownloadImageDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.AccessControl_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.others.PaymentType_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.others.ProductImageDownloader_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.ProductDownloadInfo_Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds at most one POSTRequest through postRequest. AsyncTask requires execute to be called on
 * the main thread, so both public methods should be called there.
 */
public class PostDownloadAllData {
    private static final String TAG = "PostDownloadAllData";
    /**
     * Null before the first start and after requestCancel; otherwise it is the last task built,
     * which may already be FINISHED.
     */
    private POSTRequest postRequest;

    /**
     * Starts the download chain for one branch. doInBackground reads the branch code from the
     * second execute argument, so the order cashierCode, branchCode, URL_Save must be kept. The
     * callback and dialog are bound into the task when it is constructed.
     */
    public void requestComplete(String cashierCode, String branchCode, String URL_Save, Context context, ICompleteDownloadData callback, DownloadAllDataDialog downloadDialog) {
        // The task is kept while it is pending or running, and a new one is built once it has
        // finished or requestCancel has cleared it.
        if (postRequest == null || postRequest.getStatus() == AsyncTask.Status.FINISHED) postRequest = new POSTRequest(context, callback, downloadDialog);
        // An AsyncTask instance can be executed only once, so calling this again while the task
        // is still running makes it throw IllegalStateException.
        postRequest.execute(cashierCode, branchCode, URL_Save);
    }

    /**
     * Cancels the current task and drops it, so the next requestComplete builds a fresh one. It
     * throws when no task is held, including on a second call in a row. cancel(true) may interrupt
     * the worker thread, and the stages also poll isCancelled, so their loops stop at the next
     * row. A cancelled AsyncTask delivers its result to onCancelled rather than onPostExecute.
     * None of the outcome callbacks in onPostExecute then fire, and onPostExecute does not close
     * the helpers.
     */
    public void requestCancel() throws Exception {
        if (postRequest == null)
            throw new Exception("Not initializing");
        postRequest.cancel(true);
        postRequest = null;
    }

    /**
     * The three String parameters are cashier code, branch code and save URL. The callback's
     * progress methods are called directly from the worker thread, not the main thread, because
     * this class never uses publishProgress.
     */
    class POSTRequest extends AsyncTask<String, Integer, MdlResponseRequest<Boolean>> {
        private static final int LIMIT = -1;
        private Context context;
        /**
         * Read once at construction, and every endpoint path is appended to it. With an empty
         * value, Request.Builder.url throws IllegalArgumentException, which doInBackground's
         * general catch maps to FAILED.
         */
        private String webApiDomain;
        private ICompleteDownloadData callback;
        /**
         * Its isCancelDownload flag is a second cancel signal alongside isCancelled. The stages
         * check both before starting and inside their insert loops.
         */
        private DownloadAllDataDialog downloadDialog;
        /**
         * Most table writes go through dataSqlHelper's writable database, including the image path
         * rows. imageDataSqlHelper is only used to clear and read the image downloader list.
         * onPostExecute closes both helpers.
         */
        private final DownloadedDataSqlHelper dataSqlHelper;
        private ProductDownloadImageDataSqlHelper imageDataSqlHelper;

        /**
         * Runs on the thread that calls requestComplete, so the preference read and both helper
         * constructions happen before the task starts.
         */
        public POSTRequest(Context context, ICompleteDownloadData callback, DownloadAllDataDialog downloadDialog) {
            this.context = context;
            this.webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");
            this.callback = callback;
            this.downloadDialog = downloadDialog;
            dataSqlHelper = new DownloadedDataSqlHelper(context);
            imageDataSqlHelper = new ProductDownloadImageDataSqlHelper(context);
        }

        /**
         * Runs the stages in order and passes res through each one. Each gate combines the
         * previous stage's obj, response or error fields with the cancel checks, so a stage that
         * fails or is cancelled skips every later stage and res keeps what the last stage set.
         * IOException and JSONException end the chain with obj false and TIMEOUT or FAILED. Any
         * other exception, such as NumberFormatException from a price, gives FAILED.
         */
        @Override
        protected MdlResponseRequest<Boolean> doInBackground(String... parameter) {
            MdlResponseRequest<Boolean> res = new MdlResponseRequest<>();
            String s = parameter[0];
            String branchCode = parameter[1];
            try {
                // When a cancel was requested before the worker started, nothing is deleted or
                // downloaded and res is returned as constructed.
                if (!downloadDialog.isCancelDownload() && !isCancelled()) {
                    // Runs once per task, before any network call, and only when neither cancel
                    // signal is set.
                    dataSqlHelper.deleteAllRecord();
                    Log.d(TAG, "doInBackground: start");

                    if (!downloadDialog.isCancelDownload() && !isCancelled()) {
                        Log.d(TAG, "doInBackground: DOWNLOAD PRODUCT");
                        res = onProduct(res, callback, branchCode);
                        // This runs whatever onProduct returned. On every normal return it sets
                        // the response to SUCCESS and leaves obj as onProduct set it, so the next
                        // gates mostly turn on obj.
                        res = onProduct_Image(res, branchCode);
                        if (res.getResponse() != EHttpResponse.NO_RESULT) {
                            Log.d(TAG, "doInBackground: FINISHED DOWNLOADED PRODUCT");
                            // obj is true after product rows were inserted or when the server
                            // reported a count of zero. It is false after a non-200 reply.
                            if (res.getObj() && !isCancelled()) {
                                Log.d(TAG, "doInBackground: DOWNLOAD PRICE");
                                // onPrice sets obj from the last page that returned a body, so the
                                // category stage needs that page to have succeeded.
                                res = onPrice(res, callback, branchCode);
                                Log.d(TAG, "doInBackground: FINISHED DOWNLOADED PRICE");
                                if (res.getObj() && !isCancelled() && !downloadDialog.isCancelDownload() && !isCancelled()) {
                                    Log.d(TAG, "doInBackground: DOWNLOAD CATEGORY & DEPARTMENT");
                                    res = onCategoryDepartment(res, callback, branchCode);
                                    Log.d(TAG, "doInBackground: FINISHED DOWNLOAD CATEGORY & DEPARTMENT");
                                    // Only a 200 reply with a body in onCategoryDepartment sets
                                    // INSERTED. If the group request fails, promotions, payment
                                    // types and access control are all skipped.
                                    if (!res.isError() && res.getResponse() == EHttpResponse.INSERTED && !isCancelled()) {
                                        Log.d(TAG, "doInBackground: DOWNLOAD PROMOTION");
                                        res = onPromotion(res, callback, branchCode);
                                        // onPaymentType runs right after promotions without a
                                        // check of its own. On every normal return it sets error
                                        // false and response SUCCESS, which overwrites whatever
                                        // onPromotion left.
                                        res = onPaymentType(res);
                                        // Since onPaymentType always leaves SUCCESS, only a cancel
                                        // seen here skips access control.
                                        if (!res.isError() && res.getResponse() == EHttpResponse.SUCCESS && !isCancelled()) {
                                            res = onAccessControl(res, branchCode);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "doInBackground: not start");
                    }
                } else {
                    Log.d(TAG, "doInBackground: not start");
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "doInBackground: " + e);
                // The match runs on the exception's toString, which is the class name plus the
                // message, and it is case sensitive. For example,
                // "java.net.SocketTimeoutException: connect timed out" matches, but a message
                // without either phrase falls to FAILED.
                String err = "" + e;
                res.setObj(false);
                if (err.contains("timeout") || err.contains("connect timed out"))
                    res.setResponse(EHttpResponse.TIMEOUT);
                else
                    res.setResponse(EHttpResponse.FAILED);
            } catch (Exception e) {
                // In this branch obj is cleared as well, so onPostExecute does not take the
                // success path.
                res.setObj(false);
                res.setResponse(EHttpResponse.FAILED);
                Log.e(TAG, "doInBackground general: " + e);
            }
            return res;
        }

        /**
         * Runs on the main thread after doInBackground returns normally. It closes both helpers
         * before reporting. A true obj goes to onComplete. Otherwise TIMEOUT shows an alert,
         * NO_RESULT calls onByPassEmptyProduct, and any other response, FAILED included, calls
         * onCancelDownload.
         */
        @Override
        protected void onPostExecute(MdlResponseRequest<Boolean> response) {
            super.onPostExecute(response);
            dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
            imageDataSqlHelper.closeDatabase(imageDataSqlHelper, TAG);
            if (response.getObj())
                callback.onComplete(response.getObj());
            else {
                // For example, a price page answered with a non-200 code sets NO_RESULT with obj
                // false. That stops the chain, and the result ends up in the NO_RESULT case.
                switch (response.getResponse()) {
                    case TIMEOUT:
                        Utils.showAlert(context, context.getString(R.string.lbl_alert), context.getString(R.string.api_timeout));
                        break;
                    case NO_RESULT:
                        callback.onByPassEmptyProduct();
                        break;
                    default:
                        callback.onCancelDownload();
                        break;
                }
            }
        }

        /**
         * Fetches payment types for the current cashier's outlet, so it depends on
         * Cashier_Constant.getCashierCurr returning a cashier from dataSqlHelper. The stored list
         * is replaced only after a 200 reply whose body parses as a JSON array. With any other
         * status the old rows stay and the method still returns SUCCESS. A body that is not an
         * array throws JSONException before anything is deleted.
         */
        private MdlResponseRequest<Boolean> onPaymentType(MdlResponseRequest<Boolean> res) throws IOException, JSONException {
            int total_data = 0;
            MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
            String url = webApiDomain + "/api/PosSysPaymentType/" + cashierInfo.getOutletId();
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
            // FirebasePerfOkHttpClient.execute runs the call synchronously on this worker thread
            // and records it for performance monitoring.
            Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
            Log.d(TAG, "onPaymentType: " + okHttpResp.code());
            if (okHttpResp.code() == 200 && !isCancelled()) {
                ResponseBody body  = okHttpResp.body();
                if(body != null) {
                    String response = okHttpResp.body().string();
                    Log.d(TAG, "onPaymentType: " + response);
                    JSONArray arr = new JSONArray(response);
                    PaymentType_Constant.deleteAllPaymentType(dataSqlHelper);
                    callback.onStartProgress("Payment Type", arr.length());
                    for (int i = 0; i < arr.length(); i++) {
                        // arr.getString coerces each element to a string, so an object element is
                        // passed on as its JSON text.
                        PaymentType_Constant.insertPaymentType(dataSqlHelper, arr.getString(i));
                        total_data += 1;
                        callback.onProgressing(total_data);
                    }
                    callback.onCompleteProgress("Payment Type", total_data);
                }
            }
            res.setError(false);
            res.setResponse(EHttpResponse.SUCCESS);
            return res;
        }

        /**
         * Downloads the branch's products with one GET to PosSysProduct/{BRANCH}, with the code in
         * upper case. It expects a body like {"c": 2, "dt": [...]}, where c sizes the progress bar
         * and dt holds the rows. Each field is read with getString, so a missing key throws
         * JSONException. All rows are inserted in one transaction through a compiled statement.
         */
        MdlResponseRequest<Boolean> onProduct(MdlResponseRequest<Boolean> res, ICompleteDownloadData callback, String branchCode) throws IOException, JSONException {
            // If the body is null, "{}" is parsed and getInt("c") throws JSONException, which
            // doInBackground turns into FAILED.
            String strResponseBody = "{}";
            String url = webApiDomain + "/api/PosSysProduct/" + branchCode.toUpperCase();
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();
            Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
            Log.d(TAG, "onProduct: " + okHttpResp.code());
            if (okHttpResp.code() == 200) {
                if (okHttpResp.body() != null)
                    strResponseBody = Objects.requireNonNull(okHttpResp.body()).string();

                if (!isCancelled()) {
                    JSONObject object = new JSONObject(strResponseBody);
                    int total_data = object.getInt("c");
                    // A count of zero is not an error: no rows are written, obj is set true and
                    // response is set to NO_RESULT.
                    if (total_data > 0) {
                        callback.onStartProgress("Product", total_data);
                        JSONArray arrProduct = object.getJSONArray("dt");
                        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " PRODUCT DOWNLOAD");
                        String QUERY = "INSERT INTO product_super_seven(item_code,barcode,long_desc,short_desc,special_char_description,category_code__,department_code__,is_weight_item__,weight_type__)VALUES (?,?,?,?,?,?,?,?,?);";
                        // The statement is compiled once and rebound for each row, so the SQL is
                        // not parsed again for every product.
                        SQLiteStatement sqLiteStatement = dbWrite.compileStatement(QUERY);
                        dbWrite.beginTransaction();
                        // Either cancel signal also ends this loop. The rows inserted so far are
                        // still committed below, and the stage still reports INSERTED.
                        for (int i = 0; i < arrProduct.length() && !downloadDialog.isCancelDownload() && !isCancelled(); i++) {
                            JSONObject product = arrProduct.getJSONObject(i);
                            sqLiteStatement.clearBindings();
                            sqLiteStatement.bindString(1, product.getString("Item_Code"));
                            sqLiteStatement.bindString(2, product.getString("Barcode"));
                            sqLiteStatement.bindString(3, product.getString("LongDesc"));
                            sqLiteStatement.bindString(4, product.getString("ShortDesc"));
                            sqLiteStatement.bindString(5, product.getString("SpecialChar"));
                            sqLiteStatement.bindString(6, product.getString("Category_Code"));
                            sqLiteStatement.bindString(7, product.getString("Department_Code"));
                            sqLiteStatement.bindString(8, product.getString("IsWeightItem"));
                            sqLiteStatement.bindString(9, product.getString("WeightType"));
                            sqLiteStatement.execute();
                            callback.onProgressing(i + 1);
                        }
                        dbWrite.setTransactionSuccessful();
                        dbWrite.endTransaction();
                        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, "product_super_seven");
                        // Completion reports the array length, which can differ from c when the
                        // server's count and list disagree or when the loop stopped early.
                        callback.onCompleteProgress("Product", arrProduct.length());
                        res.setObj(true);
                        res.setResponse(EHttpResponse.INSERTED);
                    } else {
                        res.setObj(true);
                        res.setResponse(EHttpResponse.NO_RESULT);
                    }
                }
            } else {
                // A non-200 reply sets NO_RESULT with obj false.
                res.setResponse(EHttpResponse.NO_RESULT);
                res.setObj(false);
            }
            okHttpResp.close();
            return res;
        }

        /**
         * Runs in two phases. First it fetches the branch's image list, and if the list is not
         * empty it replaces the downloader rows with one row per item, each with the flag 0 and
         * the same timestamp. Then, whatever the first phase did, it reads the downloader list
         * back and saves image files under filesDir/product_image, linking each saved file to its
         * product row. It never changes obj and sets response SUCCESS on every normal return.
         */
        MdlResponseRequest<Boolean> onProduct_Image(MdlResponseRequest<Boolean> res, String branchCode) throws IOException, JSONException {
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(35, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(webApiDomain + "/api/ProductImage/" + branchCode)
                    .get()
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();
            Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
            int total_data = 0;
            // A non-200 reply, a null body or an empty list goes straight to the file phase, which
            // then works from whatever rows the downloader table already holds.
            if (okHttpResp.code() == 200) {
                ResponseBody responseBody = okHttpResp.body();
                if (responseBody != null) {
                    String strResponseBody = okHttpResp.body().string();
                    Log.d(TAG, "onProduct_Image: " + strResponseBody);
                    JSONArray arr = new JSONArray(strResponseBody);
                    if (arr.length() > 0) {
                        // The old list is cleared through imageDataSqlHelper, but the new rows go
                        // in through dataSqlHelper's writable database.
                        ProductImageDownloader_Constant.deleteAll(imageDataSqlHelper);
                        total_data = arr.length();
                        callback.onStartProgress("Initial Product Image Path", total_data);
                        // One timestamp, formatted down to milliseconds, serves as both created
                        // and modified time for every row in this batch.
                        String createdDT = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());
                        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " PRODUCT IMAGE");
                        String QUERY = "INSERT INTO product_image_downloader_ezypos(item_code,image_path__,is_downloaded__,created_dt__,modified_dt__) VALUES (?,?,?,?,?)";
                        SQLiteStatement statement = dbWrite.compileStatement(QUERY);
                        dbWrite.beginTransaction();
                        // All five parameters are rebound on each row, so no clearBindings call is
                        // needed between executes.
                        for (int i = 0; i < arr.length() && !downloadDialog.isCancelDownload() && !isCancelled(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            statement.bindString(1, obj.getString("Item_Code"));
                            statement.bindString(2, obj.getString("Thumbnail"));
                            statement.bindLong(3, 0);
                            statement.bindString(4, createdDT);
                            statement.bindString(5, createdDT);
                            statement.execute();
                            callback.onProgressing(i + 1);
                        }
                        dbWrite.setTransactionSuccessful();
                        dbWrite.endTransaction();
                        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG);
                        // This list is read back only to log its size.
                        List<MdlProductImageDownloader> listImage = ProductImageDownloader_Constant.getProductImageDownloader(imageDataSqlHelper, false);
                        Log.d(TAG, "doInBackground size: " + listImage.size());
                    }
                }
            }
            res.setResponse(EHttpResponse.SUCCESS);
            callback.onCompleteProgress("Initial Product Image Path", total_data);

            // The file phase takes the rows returned here in list order, using the same false
            // argument as the read above.
            List<MdlProductImageDownloader> listImage = ProductImageDownloader_Constant.getProductImageDownloader(imageDataSqlHelper, false);
            File internalStorageDir = context.getFilesDir();
            final File dirRootFolder = new File(internalStorageDir, "product_image");
            Log.d(TAG, "doInBackground: " + dirRootFolder.getAbsolutePath());
            int numberOfImageDownloaded = 0;
            // One transaction spans the whole file loop, so the path and flag updates for every
            // image are committed together after the loop.
            SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " PRODUCT IMAGE (DOWNLOAD FILE)");
            dbWrite.beginTransaction();
            if (!dirRootFolder.exists())
                dirRootFolder.mkdir();
            callback.onStartProgress("Download Product Image", listImage.size());
            // Besides the cancel checks, the break below caps each call at 50 items. Skipped and
            // failed items count toward the cap because the counter rises after the try.
            for (int i = 0; i < listImage.size() && !downloadDialog.isCancelDownload() && !isCancelled(); i++) {
                MdlProductImageDownloader imageDownloader = listImage.get(i);
                // Any exception for one image is caught at the bottom of the loop and only logged,
                // so a bad URL or file does not stop the remaining items.
                try {
                    URL url = new URL(imageDownloader.getImagePath());

                    HttpURLConnection c = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    // Connect and read timeouts of 3000 ms each limit how long one slow image can
                    // hold up the loop.
                    c.setConnectTimeout(3000);
                    c.setReadTimeout(3000);
                    c.setDoInput(true);
                    c.connect();

                    InputStream inputStream = c.getInputStream();
                    OutputStream output;
                    int bytesRead;
                    byte[] buffer = new byte[4096];

                    // getContentLength returns -1 when the length is unknown, as with chunked
                    // replies. A length of -1 or 0 skips the write and leaves the item's flag at
                    // 0.
                    if (c.getContentLength() > 0) {
                        String[] l = imageDownloader.getImagePath().split("\\.");
                        String fileName = imageDownloader.getItemCode() + "." + l[l.length - 1];
                        File outFile = new File(dirRootFolder.getAbsolutePath(), fileName);
                        // Rejects names whose canonical path leaves the folder, such as an item
                        // code containing ../. The IOException is caught below, so the item is
                        // skipped but still counted.
                        if (!isInsideFolder(dirRootFolder, outFile)) {
                            inputStream.close();
                            throw new IOException("Invalid image file name: " + fileName);
                        }
                        Log.d(TAG, "doInBackground: " + outFile.getAbsolutePath());
                        // API 26 and later use Files.newOutputStream and older devices use
                        // FileOutputStream. Both truncate an existing file of the same name, so a
                        // fresh download replaces it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            output = Files.newOutputStream(Paths.get(outFile.getAbsolutePath()));
                        else
                            output = new FileOutputStream(outFile);

                        while ((bytesRead = inputStream.read(buffer)) != -1)
                            output.write(buffer, 0, bytesRead);

                        output.flush();
                        output.close();

                        // Update to product table
                        String QUERY = "UPDATE product_super_seven SET path_image = ? WHERE item_code = ?;";
                        // Both updates run only after the whole file has been written and closed,
                        // and they become visible only when the loop's transaction commits.
                        dbWrite.execSQL(QUERY, new Object[]{outFile.getAbsolutePath(), imageDownloader.getItemCode()});
                        // Update to product download image table
                        String QUERY_2 = "UPDATE product_image_downloader_ezypos SET is_downloaded__ = 1 WHERE item_code = ?;";
                        dbWrite.execSQL(QUERY_2, new Object[]{imageDownloader.getItemCode()});
                    }
                    inputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "doInBackground: " + e);
                }
                // Counts every item attempted, whether it was saved, skipped or failed.
                numberOfImageDownloaded++;
                callback.onProgressing(numberOfImageDownloaded);
                if(numberOfImageDownloaded == 50) break;
            }
            dbWrite.setTransactionSuccessful();
            dbWrite.endTransaction();
            dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG);
            callback.onCompleteProgress("Download Product Image", numberOfImageDownloaded);

            return res;
        }

        /**
         * Compares canonical paths, which resolve .. segments and symbolic links. A separator is
         * appended to the base so a sibling folder such as product_image2 does not pass the prefix
         * test for product_image.
         */
        private boolean isInsideFolder(File folder, File file) throws IOException {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }

        /**
         * Fetches prices page by page. onPriceCount supplies the page count and the total used for
         * the progress bar. Page numbers in the URL are 1-based, so loop index 0 requests /1. Each
         * page body is read as {"dt": {"product": [...]}}, and its rows go into price_super_seven
         * in one transaction per page.
         */
        MdlResponseRequest<Boolean> onPrice(MdlResponseRequest<Boolean> res, ICompleteDownloadData callback, String branchCode) throws IOException, JSONException {
            boolean isDone = false;
            int total_data = 0, global_progress = 0;
            String dateModifyProduct = "";
            MdlTotalDownload count_page = onPriceCount(branchCode);
            callback.onStartProgress("Price", count_page.getTotal_price());
            // The loop covers total_page pages unless either cancel signal fires first.
            for (int page = 0; page < count_page.getTotal_page() && !isDone && !downloadDialog.isCancelDownload() && !isCancelled(); page++) {
                String url = webApiDomain + "/api/PosSysPrice/" + branchCode.toUpperCase() + "/" + (page + 1);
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
                Log.d(TAG, "onPrice: " + okHttpResp.code());
                if (okHttpResp.code() == 200 && !isCancelled()) {
                    ResponseBody responseBody = okHttpResp.body();
                    if (responseBody != null && !isCancelled()) {
                        JSONObject objectData = new JSONObject(responseBody.string()).getJSONObject("dt");
                        JSONArray arrProduct = objectData.getJSONArray("product");

                        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " PRICE");
                        dbWrite.beginTransaction();
                        for (int i = 0; i < arrProduct.length() && !downloadDialog.isCancelDownload() && !isCancelled(); i++) {
                            JSONObject product = arrProduct.getJSONObject(i);
                            MdlPrice dataPrice = new MdlPrice();
                            dataPrice.setItemCode(product.getString("Item_Code"));
                            // sell_price arrives as text, is parsed with Float.parseFloat, and is
                            // stored as text again, so "12.50" becomes 12.5f and is written as
                            // "12.5". A non-numeric value throws NumberFormatException, which
                            // doInBackground maps to FAILED.
                            dataPrice.setPrice(Float.parseFloat(product.getString("sell_price")));
                            dataPrice.setPriceLevel(product.getInt("price_level"));
                            Log.d(TAG, "onPrice dt: " + product.getString("modify_date"));
                            // Keeps the modify_date of the last row processed across all pages,
                            // and that value is what gets recorded below.
                            dateModifyProduct = product.getString("modify_date");
                            String cmd = "INSERT INTO price_super_seven(item_code,price,price_level)VALUES ";
                            cmd += "(?,?,?);";
                            dbWrite.execSQL(cmd, new Object[]{dataPrice.getItemCode(), String.valueOf(dataPrice.getPrice()), dataPrice.getPriceLevel()});

                            global_progress++;
                            callback.onProgressing(global_progress);
                        }
                        dbWrite.setTransactionSuccessful();
                        dbWrite.endTransaction();
                        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, "price_super_seven");
                        // total_data adds the page's full array length only if the task was not
                        // cancelled, while global_progress counts the rows actually inserted.
                        if(!isCancelled()) total_data += arrProduct.length();
                        res.setObj(true);
                        // Completion is reported after each page with the running total, so the
                        // callback receives it once per page.
                        callback.onCompleteProgress("Price", total_data);
                    }
                } else {
                    // A non-200 page sets NO_RESULT with obj false, but the loop goes on. A later
                    // page that succeeds sets obj back to true while the response stays NO_RESULT.
                    res.setResponse(EHttpResponse.NO_RESULT);
                    res.setObj(false);
                }
                okHttpResp.close();
            }
            // A PRODUCT download-info row is written only when at least one price row was read.
            // Its download time is the server's modify_date, and its created and modified times
            // are now.
            if(!dateModifyProduct.equals("")) {
                String createdDT = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());
                MdlProductDownloadInfo downloadInfo = new MdlProductDownloadInfo();
                downloadInfo.setDataCategory("PRODUCT");
                downloadInfo.setCreatedDT(createdDT);
                downloadInfo.setModifiedDT(createdDT);
                downloadInfo.setDownloadDT(dateModifyProduct);
                ProductDownloadInfo_Constant.insertProductDownloadInfo(dataSqlHelper, downloadInfo);
            }
            return res;
        }

        /**
         * One GET to ProductGroupInfo/{BRANCH} returns both lists as {"category": [...],
         * "department": [...]}. Each non-empty list is inserted in its own transaction. These
         * loops do not poll either cancel signal, so once the body is parsed both lists are
         * written in full. INSERTED, with obj true and error false, is set only on a 200 reply
         * with a body; otherwise res is returned as received.
         */
        MdlResponseRequest<Boolean> onCategoryDepartment(MdlResponseRequest<Boolean> res, ICompleteDownloadData callback, String branchCode) throws IOException, JSONException {
            int progress = 0;
            String dateCategoryModifyProduct = "", dateDepartmentModifyProduct = "";
            String url = webApiDomain + "/api/ProductGroupInfo/" + branchCode.toUpperCase();
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();
            Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
            if (okHttpResp.code() == 200 && okHttpResp.body() != null) {
                String strResponseBody = okHttpResp.body().string();
                JSONObject wholeObj = new JSONObject(strResponseBody);
                JSONArray categoryArr = wholeObj.getJSONArray("category");
                JSONArray departmentArr = wholeObj.getJSONArray("department");
                // Start progress is reported even for an empty list, but completion only when rows
                // were inserted.
                callback.onStartProgress("Category", categoryArr.length());
                if (categoryArr.length() > 0) {
                    SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " CATEGORY DEPARTMENT (Category)");
                    String QUERY = "INSERT INTO product_category_super_seven(category_code_,desc_) VALUES (?,?);";
                    SQLiteStatement sqLiteStatement = dbWrite.compileStatement(QUERY);
                    dbWrite.beginTransaction();
                    for (int i = 0; i < categoryArr.length(); i++) {
                        JSONObject obj = categoryArr.getJSONObject(i);
                        dateCategoryModifyProduct = obj.getString("Modified_DT");
                        sqLiteStatement.clearBindings();
                        sqLiteStatement.bindString(1, obj.getString("Category_Code"));
                        sqLiteStatement.bindString(2, obj.getString("Category_Description"));
                        sqLiteStatement.execute();

                        progress++;
                        callback.onProgressing(progress);
                    }
                    dbWrite.setTransactionSuccessful();
                    dbWrite.endTransaction();
                    dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, "product_category_super_seven");
                    callback.onCompleteProgress("Category", progress);
                }
                // The counter is reset so department progress starts again at one.
                progress = 0;
                callback.onStartProgress("Department", departmentArr.length());
                if (departmentArr.length() > 0) {
                    SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " CATEGORY DEPARTMENT (Department)");
                    String QUERY = "INSERT INTO product_department_super_seven(department_code_,desc_) VALUES (?,?);";
                    SQLiteStatement sqLiteStatement = dbWrite.compileStatement(QUERY);
                    dbWrite.beginTransaction();
                    for (int i = 0; i < departmentArr.length(); i++) {
                        JSONObject obj = departmentArr.getJSONObject(i);
                        dateDepartmentModifyProduct = obj.getString("Modified_DT");
                        sqLiteStatement.clearBindings();
                        sqLiteStatement.bindString(1, obj.getString("Department_Code"));
                        sqLiteStatement.bindString(2, obj.getString("Department_Description"));
                        sqLiteStatement.execute();

                        progress++;
                        callback.onProgressing(progress);
                    }
                    dbWrite.setTransactionSuccessful();
                    dbWrite.endTransaction();
                    dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, "product_department_super_seven");
                    callback.onCompleteProgress("Department", progress);
                }
                res.setError(false);
                res.setObj(true);
                res.setResponse(EHttpResponse.INSERTED);
            }
            // Each list that had rows records its own download-info row, CATEGORY_PRODUCT or
            // DEPARTMENT_PRODUCT, using the Modified_DT of the last element of that list.
            if(!dateCategoryModifyProduct.equals("")) {
                String createdDT = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());
                MdlProductDownloadInfo downloadInfo = new MdlProductDownloadInfo();
                downloadInfo.setDataCategory("CATEGORY_PRODUCT");
                downloadInfo.setCreatedDT(createdDT);
                downloadInfo.setModifiedDT(createdDT);
                downloadInfo.setDownloadDT(dateCategoryModifyProduct);
                ProductDownloadInfo_Constant.insertProductDownloadInfo(dataSqlHelper, downloadInfo);
            }
            if(!dateDepartmentModifyProduct.equals("")) {
                String createdDT = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());
                MdlProductDownloadInfo downloadInfo = new MdlProductDownloadInfo();
                downloadInfo.setDataCategory("DEPARTMENT_PRODUCT");
                downloadInfo.setCreatedDT(createdDT);
                downloadInfo.setModifiedDT(createdDT);
                downloadInfo.setDownloadDT(dateDepartmentModifyProduct);
                ProductDownloadInfo_Constant.insertProductDownloadInfo(dataSqlHelper, downloadInfo);
            }
            return res;
        }

        /**
         * Reads promotions from the same paged PosSysPrice endpoint as prices, and calls
         * onPriceCount again for the page count and the promotion total. Each page's dt.promotion
         * array goes into promotion_super_seven in one transaction. On success it sets obj but not
         * response, so res keeps the response from earlier stages.
         */
        MdlResponseRequest<Boolean> onPromotion(MdlResponseRequest<Boolean> res, ICompleteDownloadData callback, String branchCode) throws IOException, JSONException {
            int total_data = 0, global_progress = 0;
            boolean isDone = false;
            MdlTotalDownload count_page = onPriceCount(branchCode);
            Log.d(TAG, "onPromotion page: " + count_page.getTotal_promotion());
            callback.onStartProgress("Promotion", count_page.getTotal_promotion());
            for (int page = 0; page < count_page.getTotal_page() && !isDone && !downloadDialog.isCancelDownload() && !isCancelled(); page++) {
                String url = webApiDomain + "/api/PosSysPrice/" + branchCode.toUpperCase() + "/" + (page + 1);
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .build();
                MediaType.parse("application/json; charset=utf-8");
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .addHeader("Content-Type", "application/json;charset=utf-8")
                        .build();
                Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
                if (okHttpResp.code() == 200 && !isCancelled()) {
                    ResponseBody responseBody = okHttpResp.body();
                    if (responseBody != null && !isCancelled()) {
                        JSONObject objectData = new JSONObject(okHttpResp.body().string()).getJSONObject("dt");
                        JSONArray arrPromotion = objectData.getJSONArray("promotion");

                        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " PROMOTION");
                        dbWrite.beginTransaction();
                        for (int i = 0; i < arrPromotion.length() && !downloadDialog.isCancelDownload() && !isCancelled(); i++) {
                            JSONObject promotion = arrPromotion.getJSONObject(i);
                            MdlPromotion dataPromotion = new MdlPromotion(promotion.getString("Item_Code"));
                            dataPromotion.setLevel(promotion.getInt("level"));
                            // Both discounts arrive as text, are parsed to float and are written
                            // back as text. The insert passes percent before currency, matching
                            // the column order percentage_, currency.
                            dataPromotion.setCurrencyDiscount(Float.parseFloat(promotion.getString("CurrencyDis")));
                            dataPromotion.setPercentDiscount(Float.parseFloat(promotion.getString("PercentDis")));
                            dataPromotion.setFromDT(promotion.getString("PromoFromDT"));
                            dataPromotion.setToDT(promotion.getString("PromoToDT"));
                            String cmd = "INSERT INTO promotion_super_seven(item_code,item_level_,percentage_,currency,from_dt_,to_dt_)VALUES ";
                            cmd += "(?,?,?,?,?,?)";
                            dbWrite.execSQL(cmd, new Object[]{dataPromotion.getItemCode(), dataPromotion.getLevel(),
                                    String.valueOf(dataPromotion.getPercentDiscount()),
                                    String.valueOf(dataPromotion.getCurrencyDiscount()),
                                    dataPromotion.getFromDT(), dataPromotion.getToDT()});

                            global_progress++;
                            callback.onProgressing(global_progress);
                        }
                        dbWrite.setTransactionSuccessful();
                        dbWrite.endTransaction();
                        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG);
                        if(!isCancelled()) total_data += arrPromotion.length();
                        okHttpResp.close();
                        res.setObj(true);
                    }
                } else {
                    // A non-200 page sets NO_RESULT with obj false, and the loop continues with
                    // the next page.
                    res.setResponse(EHttpResponse.NO_RESULT);
                    res.setObj(false);
                }
            }
            // Completion is reported once, after all pages, with the total of the uncancelled
            // pages' array lengths.
            callback.onCompleteProgress("Promotion", total_data);
            return res;
        }

        /**
         * Fetches per-cashier access rules for the branch. The table is cleared and refilled only
         * when the reply is 200 with a non-empty array and no cancel is pending; otherwise the
         * existing rules stay. res is returned unchanged, so the chain's final response stays
         * SUCCESS from onPaymentType.
         */
        private MdlResponseRequest<Boolean> onAccessControl(MdlResponseRequest<Boolean> res, String branchCode) throws IOException, JSONException {
            int totalDownload = 0;
            String currentDownloadDt = "";
            String url = webApiDomain + "/api/AccessControl/" + branchCode.toUpperCase();
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            MediaType.parse("application/json; charset=utf-8");
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();
            Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
            Log.d(TAG, "onAccessControl: " + okHttpResp.code());
            if (okHttpResp.code() == 200 && okHttpResp.body() != null && !downloadDialog.isCancelDownload() && !isCancelled()) {
                String response = okHttpResp.body().string();
                Log.d(TAG, "onAccessControl: " + response);
                JSONArray arr = new JSONArray(response);
                if(arr.length() > 0) {
                    AccessControl_Constant.deleteAll(dataSqlHelper);
                    String QUERY = "INSERT INTO cashier_access_control_super_seven (cashier_id__,access_action__,is_allowed) VALUES (?,?,?);";
                    SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " ACCESS CONTROL");
                    SQLiteStatement statement = dbWrite.compileStatement(QUERY);
                    dbWrite.beginTransaction();
                    // Start progress is reported only for a non-empty list. Completion below is
                    // reported in every case, with 0 when nothing was stored.
                    callback.onStartProgress("Access Control", arr.length());
                    for (int i = 0; i < arr.length() && !downloadDialog.isCancelDownload() && !isCancelled(); i++) {
                        JSONObject accessControlObj = arr.getJSONObject(i);
                        currentDownloadDt = accessControlObj.getString("modify_date");
                        statement.bindString(1, accessControlObj.getString("cashier_id"));
                        statement.bindString(2, accessControlObj.getString("action_name"));
                        // is_allow must be readable as an int (getInt), and it is stored as a long
                        // in is_allowed.
                        statement.bindLong(3, accessControlObj.getInt("is_allow"));
                        statement.execute();
                        totalDownload += 1;
                        callback.onProgressing(totalDownload);
                    }
                    dbWrite.setTransactionSuccessful();
                    dbWrite.endTransaction();
                    dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, "cashier_access_control_super_seven");
                }
            }
            callback.onCompleteProgress("Access Control", totalDownload);
            // The ACCESS_CONTROL download-info row takes the modify_date of the last rule stored.
            if(!currentDownloadDt.equals("")) {
                String createdDT = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());
                MdlProductDownloadInfo downloadInfo = new MdlProductDownloadInfo();
                downloadInfo.setDataCategory("ACCESS_CONTROL");
                downloadInfo.setCreatedDT(createdDT);
                downloadInfo.setModifiedDT(createdDT);
                downloadInfo.setDownloadDT(currentDownloadDt);
                ProductDownloadInfo_Constant.insertProductDownloadInfo(dataSqlHelper, downloadInfo);
            }
            return res;
        }

        /**
         * Fetches the paging summary from PosSysPrice/{BRANCH} without a page number: total_page,
         * total_price and total_promotion. On a non-200 reply, a null body or a cancelled task,
         * the returned object keeps the values its constructor gave it.
         */
        MdlTotalDownload onPriceCount(String branchCode) throws IOException, JSONException {
            MdlTotalDownload res = new MdlTotalDownload();
            String url = webApiDomain + "/api/PosSysPrice/" + branchCode.toUpperCase();
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            MediaType.parse("application/json; charset=utf-8");
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();
            Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
            if (okHttpResp.code() == 200 && !isCancelled()) {
                ResponseBody responseBody = okHttpResp.body();
                if (responseBody != null) {
                    JSONObject object = new JSONObject(responseBody.string());
                    res.setTotal_page(object.getInt("total_page"));
                    res.setTotal_price(object.getInt("total_price"));
                    res.setTotal_promotion(object.getInt("total_promotion"));
                }
            }
            return res;
        }
    }
}
