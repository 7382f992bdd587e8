/*
 * Restores a terminal's sales history from a web API into the local SQLite cart and close-report
 * tables, off the UI thread, while a non-cancelable progress dialog is shown. Callers use
 * requestComplete, which builds a GETRequest and runs it as an AsyncTask. The background step
 * first fetches per-table counts, then pulls receipt pages 0, 1, 2… until a page has no receipts
 * or the server stops with another reply, and finally fetches closing reports. Each page and the
 * close-report batch are written in their own database transaction. Progress goes to an optional
 * IRestoreLocalData listener; with no listener a completion alert is shown instead.
 */
package com.dortaren.ezypos_prod.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.MdlRestoreInfo;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point holding the listener contract; it keeps no state of its own, so each requestComplete
 * call starts an independent restore task.
 */
public class GETRestoreLocalData {

    /**
     * Log tag, also passed to the SQLite helper when opening and closing the writable database.
     */
    private static final String TAG = "GETRestoreLocalData";

    /**
     * Listener for restore progress; the task calls every method except onRestorePageDone from the
     * background thread, so implementations that touch views must post to the UI thread
     * themselves.
     */
    public interface IRestoreLocalData{
        void onExtractSizeListRestoreLocalData(List<MdlRestoreInfo> restoreInfoList);
        void onExtractSizeRestoreLocalData(MdlRestoreInfo restoreInfo);
        void onUpdateRestore(String name, int progress);
        void onRestoreUpdateCurrentProcess(String message);
        void onRestorePageDone();
    }

    /**
     * Must be called from the UI thread, because the task's constructor inflates and builds the
     * dialog and AsyncTask.execute requires the main thread.
     */
    public void requestComplete(Context context, IRestoreLocalData callback){
        new GETRequest(context, callback).execute();
    }

    /**
     * Runs the restore as one AsyncTask: onPreExecute shows the dialog, doInBackground does all
     * network and database work and returns a result whose response is set to TIMEOUT on a socket
     * timeout, and onPostExecute dismisses the dialog and notifies the listener.
     */
    class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<Boolean>>{

        private Context context;
        /**
         * One helper per task, used to read the current cashier and to open and close the writable
         * database for each page.
         */
        private final DownloadedDataSqlHelper dataSqlHelper;
        private final String webApiDomain;
        private final IRestoreLocalData callback;
        AlertDialog.Builder dialogBuilder;
        /**
         * Built in the constructor rather than in onPreExecute so the same instance can be shown
         * and later dismissed.
         */
        AlertDialog dialog;
        TextView tvMessage;
        ProgressBar progressBar;
        ProgressBar progressBarValue;

        public GETRequest(Context context, IRestoreLocalData callback) {
            this.context = context;
            this.callback = callback;
            dataSqlHelper = new DownloadedDataSqlHelper(context);
            // Base address read once per task; every restore URL in getRestoreInfo and the page
            // loop is prefixed with it.
            webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain","");;

            // Inflated with a null parent because the view is handed straight to the dialog
            // builder, which attaches it.
            View view = LayoutInflater.from(context).inflate(R.layout.loading_indeterminate_progress_bar, null);
            tvMessage = view.findViewById(R.id.tv_message);
            progressBar = view.findViewById(R.id.progress_bar_repeat);
            progressBarValue = view.findViewById(R.id.progress_bar_value);
            tvMessage.setText("Requesting remote data...");

            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(view);
            dialogBuilder.setCancelable(false);

            dialog = dialogBuilder.create();
            // Keeps the screen on while the dialog exists so the device does not sleep during a
            // long restore.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (!((Activity) context).isFinishing()) {
                    if (dialog != null && !dialog.isShowing()) {
                        dialog.show();
                    }
                }
            } catch (Exception ignored) {}
        }

        @Override
        protected MdlResponseRequest<Boolean> doInBackground(String... strings) {
            // Returned to onPostExecute; only the TIMEOUT response is ever set on it here, so any
            // other outcome leaves its default response.
            MdlResponseRequest<Boolean> result = new MdlResponseRequest<>();
            // The outlet id and terminal from the current cashier scope every URL and make up the
            // prefix of each restored receipt id.
            MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);

            if (callback != null) {
                callback.onRestoreUpdateCurrentProcess("Extracting data information...");
            }
            // Returns null on a network or parse failure, or an empty list on a non-200 reply; in
            // both cases the counts below stay null and no per-table progress is reported.
            List<MdlRestoreInfo> restoreInfoList = getRestoreInfo(cashierInfo.getOutletId(), cashierInfo.getTerminal());
            MdlRestoreInfo restoreInfoReceipts = null;
            MdlRestoreInfo restoreInfoProducts = null;

            // Receipt and product counters are looked up by name from the count list, so per-row
            // progress is only reported when the server listed those names and a listener exists.
            if (callback != null && restoreInfoList != null) {
                restoreInfoReceipts = Utils.getRestoreInfo(restoreInfoList, "receipts");
                restoreInfoProducts = Utils.getRestoreInfo(restoreInfoList, "products");
                callback.onExtractSizeListRestoreLocalData(restoreInfoList);
            }

            // Page numbers start at 0 and rise by one per loop pass, after the reply is handled.
            int page_request = 0;
            // The @PAGE_REQUEST marker is replaced on each pass; for page 2 the path ends in
            // "/RestoreLocalData/<outlet>/2?terminal=<terminal>".
            String RESTORE_URL_SALE = webApiDomain + "/api/RestoreLocalData/" + cashierInfo.getOutletId() + "/@PAGE_REQUEST?terminal=" + cashierInfo.getTerminal();
            boolean isConnected = false;
            // The loop exits after a 417 reply, a socket timeout, a page with no receipts, another
            // status code, or a parse or IO error. A 200 reply with receipts moves on to the next page.
            while(true){
                // Substitutes the current page number into the template; the template itself is
                // never changed, so each pass starts from the same marker.
                final String URL_REQUEST = RESTORE_URL_SALE.replace("@PAGE_REQUEST", String.valueOf(page_request));
                if (callback != null)
                    callback.onRestoreUpdateCurrentProcess("Extracting receipt...");

                int status;
                String dataResponse = "";

                // A fresh client is built for every page; the timeouts are given in seconds, so
                // each limit runs to hours.
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(8800, TimeUnit.SECONDS)
                        .writeTimeout(8800, TimeUnit.SECONDS)
                        .readTimeout(8305, TimeUnit.SECONDS).build();

                Request request = new Request.Builder()
                        .url(URL_REQUEST)
                        .get()
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();

                // try-with-resources closes the response, and with it the body stream, whether the
                // page is written or an exception leaves the block.
                try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                    Log.d(TAG, "Request DoInBackground: " + response.code());
                    status = response.code();

                    switch (status){
                        case HttpURLConnection.HTTP_OK:
                            // A 200 reply with no body leaves isConnected false, so the loop goes
                            // on to the next page number.
                            if (response.body() != null) {
                                dataResponse = response.body().string();

                                // Both arrays are required keys; if either is absent getJSONArray
                                // throws JSONException, which is caught below and ends the loop.
                                JSONObject mainObject = new JSONObject(dataResponse);
                                JSONArray receiptList = mainObject.getJSONArray("receipts");
                                JSONArray productList = mainObject.getJSONArray("products");

                                // An empty receipts array marks the last page; a non-empty one is
                                // written in full and the loop continues.
                                if (receiptList.length() > 0) {
                                    String receipt_id;
                                    // The database is opened per page and closed in the finally
                                    // block, so no connection is held between page requests.
                                    SQLiteDatabase sqLiteDatabase = dataSqlHelper.getWritableDatabase_(TAG);
                                    sqLiteDatabase.beginTransaction();
                                    try {
                                    // Each receipt first removes any existing receipt, customer
                                    // and product rows with the same id, so restoring again
                                    // replaces earlier rows rather than duplicating them.
                                    for (int i = 0; i < receiptList.length(); i++){
                                        JSONObject objectReceipt = receiptList.getJSONObject(i);
                                        // ReceiptNo arrives as a string and is parsed to the run
                                        // number, which both builds the receipt id and is stored
                                        // in run_no.
                                        int run_no = Integer.parseInt(objectReceipt.getString("ReceiptNo"));
                                        receipt_id = cashierInfo.getOutletId() + "-" + cashierInfo.getTerminal() + "-" +
                                                Utils.generateReceiptIDWithoutUniqueCode(run_no, 6);

                                        // These deletes are bound by id and run inside the page's
                                        // transaction, so they are undone too if any later row in
                                        // the page fails.
                                        String query_deleteTempReceipt = "DELETE FROM cart_receipt_super_seven WHERE receipt_id = ?;";
                                        sqLiteDatabase.execSQL(query_deleteTempReceipt, new Object[]{receipt_id});
                                        String query_deleteTempCustomer = "DELETE FROM cart_customer_super_seven WHERE receipt_id = ?;";
                                        sqLiteDatabase.execSQL(query_deleteTempCustomer, new Object[]{receipt_id});
                                        String query_deleteTempProduct = "DELETE FROM cart_product_super_seven WHERE receipt_id = ?;";
                                        sqLiteDatabase.execSQL(query_deleteTempProduct, new Object[]{receipt_id});

                                        // An empty ClosingNo means the receipt was never closed
                                        // and stays 0; otherwise it is parsed as an integer.
                                        int closing_No = 0;
                                        if (!objectReceipt.getString("ClosingNo").equals("")){
                                            closing_No = Integer.parseInt(objectReceipt.getString("ClosingNo"));
                                        }
                                        // Status is derived in order: "POSTED" by default,
                                        // "CLOSED" when the closing number is non-zero, and a
                                        // REFUNDED server status overrides both; for example
                                        // ClosingNo "12" with Status "REFUNDED" gives "REFUNDED_",
                                        // and ClosingNo "" with Status "REFUNDED" gives
                                        // "REFUNDED".
                                        String status_ = "POSTED";

                                        if (closing_No != 0) {
                                            status_ = "CLOSED";
                                        }
                                        // refunded receipts keep a separate status once closed
                                        if (objectReceipt.getString("Status").equals("REFUNDED")) {
                                            status_ = closing_No != 0 ? "REFUNDED_" : "REFUNDED";
                                        }

                                        //Insert receipt
                                        String query_cart_receipt = "insert into cart_receipt_super_seven (" +
                                                "receipt_id, " +
                                                "payment_type, " +
                                                "payment_cash_total, " +
                                                "input_non_cash_transaction, " +
                                                "gkash_receipt_reference, " +
                                                "gkash_trxn_no__, " +
                                                "status, " +
                                                "run_no, " +
                                                "is_discount_, " +
                                                "promotion_, " +
                                                "discount_, " +
                                                "closing_no_, " +
                                                "created_dt, " +
                                                "order_no__, " +
                                                "table_no__, " +
                                                "exchange_item," +
                                                "cash__voucher__serial_no_," +
                                                "cash_voucher_amt__," +
                                                "receipt_sst_," +
                                                "receipt_service_charge_tax_" +
                                                ") values (" +
                                                "?, " +
                                                "?, " +
                                                "?, " +
                                                "'" + "" + "', " +
                                                "?, " +
                                                "?, " +
                                                "?,  " +
                                                run_no + ",  " +
                                                "0" + ", " +
                                                "'" + "0.0" + "', " +
                                                "'" + "0.0" + "',  " +
                                                closing_No + ", " +
                                                "?, " +
                                                "?, " +
                                                "?, " +
                                                 0 +
                                                ",?" +
                                                ",?" +
                                                ",?" +
                                                ",?" +
                                                ");";
                                        // Binds the 13 placeholders by position; fixed values
                                        // (empty non-cash input, no discount or promotion,
                                        // exchange flag 0) and the two integers run_no and
                                        // closing_No are written into the SQL text, so the
                                        // argument order must match the column order exactly, and
                                        // ReceiptReferenceNo lands in gkash_receipt_reference
                                        // while GkashReferenceNo lands in gkash_trxn_no__.
                                        sqLiteDatabase.execSQL(query_cart_receipt, new Object[]{
                                                receipt_id,
                                                objectReceipt.getString("PaymentType"),
                                                objectReceipt.getString("CashPayTotal"),
                                                objectReceipt.getString("ReceiptReferenceNo"),
                                                objectReceipt.getString("GkashReferenceNo"),
                                                status_,
                                                objectReceipt.getString("dt"),
                                                objectReceipt.getString("OrderCode"),
                                                objectReceipt.getString("TableOrder"),
                                                objectReceipt.getString("voucher_serial_no"),
                                                String.valueOf(objectReceipt.getDouble("VoucherAmount")),
                                                String.valueOf(objectReceipt.getDouble("PercentSst")),
                                                String.valueOf(objectReceipt.getDouble("PercentServiceCharges"))
                                        });

                                        //Insert customer
                                        query_cart_receipt = "insert into cart_customer_super_seven (" +
                                                "receipt_id, " +
                                                "card_no, " +
                                                "name_cus, " +
                                                "phone_, " +
                                                "email_, " +
                                                "dob_, " +
                                                "member_level_, " +
                                                "member_level_name_, " +
                                                "is_walk_in_customer" +
                                                ") values (" +
                                                "?, " +
                                                "?, " +
                                                "?, " +
                                                "'" + "" + "', " +
                                                "'" + "" + "', " +
                                                "'" + "" + "', " +
                                                "2" + ", " +
                                                "'" + "" + "', " +
                                                "1" + ");";
                                        // Only the customer code and name come from the server;
                                        // phone, email, birth date and level name are stored
                                        // empty, member level as 2 and the walk-in flag as 1.
                                        sqLiteDatabase.execSQL(query_cart_receipt, new Object[]{
                                                receipt_id,
                                                objectReceipt.getString("CustomerCode"),
                                                objectReceipt.getString("CustomerName")
                                        });

                                        // The listener is told the count after this row before the
                                        // counter is advanced, so a counter at 4 reports 5 and
                                        // then stores 5.
                                        if (callback != null && restoreInfoReceipts != null)
                                            callback.onUpdateRestore("receipts", restoreInfoReceipts.getProgress() + 1);

                                        // Kept apart from the listener check so the counter still
                                        // advances when there is no listener, though it is only
                                        // created when one exists.
                                        if (restoreInfoReceipts != null)
                                            restoreInfoReceipts.setProgress(restoreInfoReceipts.getProgress() + 1);
                                    }


                                    //Insert product
                                    for (int j = 0; j < productList.length(); j++){
                                        // Products are inserted after all receipts of the page,
                                        // and each is attached to a receipt by rebuilding the same
                                        // id from its own ReceiptNo.
                                        JSONObject objectProduct = productList.getJSONObject(j);
                                        int run_no = Integer.parseInt(objectProduct.getString("ReceiptNo"));
                                        receipt_id = cashierInfo.getOutletId() + "-" + cashierInfo.getTerminal() + "-" +
                                                Utils.generateReceiptIDWithoutUniqueCode(run_no, 6);

                                        // Status is fixed at 1, the exchange flag at 0, and
                                        // OrderListItemNum plus the weight flag are written into
                                        // the SQL text; the weight flag is 0 only when Weight_Item
                                        // is exactly "NO" and 1 for any other value.
                                        String query_cart_product_json = "insert into cart_product_super_seven (" +
                                                "receipt_id, " +
                                                "item_code, " +
                                                "barcode, " +
                                                "description, " +
                                                "price, " +
                                                "price_change__, " +
                                                "quantity, " +
                                                "status, " +
                                                "discount_currency, " +
                                                "discount_percent, " +
                                                "promotion_currency, " +
                                                "promotion_percent, " +
                                                "created_dt_, " +
                                                "modify_dt_, " +
                                                "order_lst_item_num__, " +
                                                "original_price_per_unit__, " +
                                                "is_weight__, " +
                                                "is_weight_type__, " +
                                                "add_on_name__, " +
                                                "add_on_price__, " +
                                                "special_char_description, " +
                                                "exchange_item_, " +
                                                "add_on_name_price__" +
                                                ") values (" +
                                                "?, " +
                                                "?, " +
                                                "?, " +
                                                "?, " +
                                                "?, " +
                                                "?, " +
                                                "?, " +
                                                1 + ", " +
                                                "?, " +
                                                "?, " +
                                                "?, " +
                                                "?, " +
                                                "?, " +
                                                "?,  " +
                                                objectProduct.getInt("OrderListItemNum") + ", " +
                                                "?,  " +
                                                (objectProduct.getString("Weight_Item").equals("NO")? 0 : 1) + ", " +
                                                "?, " +
                                                "?, " +
                                                "?, " +
                                                "?, " +
                                                0 + ", " +
                                                "?);";

                                        // Numeric fields are stored as the string form of the
                                        // parsed double, so a price of 5 is written as "5.0";
                                        // CreatedDT fills both the created and modified dates.
                                        sqLiteDatabase.execSQL(query_cart_product_json, new Object[]{
                                                receipt_id,
                                                objectProduct.getString("ItemCode"),
                                                objectProduct.getString("Barcode"),
                                                objectProduct.getString("ItemDesc"),
                                                String.valueOf(objectProduct.getDouble("Price")),
                                                String.valueOf(objectProduct.getDouble("PriceChangeTotal")),
                                                String.valueOf(objectProduct.getDouble("Quantity")),
                                                String.valueOf(objectProduct.getDouble("CurrencyDiscount")),
                                                String.valueOf(objectProduct.getDouble("PercentDiscount")),
                                                String.valueOf(objectProduct.getDouble("CurrencyPromo")),
                                                String.valueOf(objectProduct.getDouble("PercentPromo")),
                                                objectProduct.getString("CreatedDT"),
                                                objectProduct.getString("CreatedDT"),
                                                String.valueOf(objectProduct.getDouble("NormalPrice")),
                                                objectProduct.getString("Weight_Type"),
                                                objectProduct.getString("OptionNames"),
                                                String.valueOf(objectProduct.getDouble("TotalOptionPrice")),
                                                objectProduct.getString("other_desc"),
                                                objectProduct.getString("OptionNamesPrice")
                                        });

                                        // Same progress order as for receipts: report the next
                                        // count, then store it.
                                        if (callback != null && restoreInfoProducts != null)
                                            callback.onUpdateRestore("products", restoreInfoProducts.getProgress() + 1);

                                        if (restoreInfoProducts != null)
                                            restoreInfoProducts.setProgress(restoreInfoProducts.getProgress() + 1);
                                    }

                                    // Reached only if every receipt and product of the page was
                                    // written; an exception skips it, so endTransaction rolls back
                                    // the whole page.
                                    sqLiteDatabase.setTransactionSuccessful();
                                    } finally {
                                    // Ends the transaction even when a row throws, committing only
                                    // if it was marked successful above.
                                    sqLiteDatabase.endTransaction();

                                    // Closes through the helper so each page releases the database
                                    // it opened.
                                    dataSqlHelper.closeDatabaseInstance(dataSqlHelper, sqLiteDatabase, TAG);
                                    }

                                }else{
                                    // A page with no receipts is the end of the data, so the
                                    // loop stops.
                                    isConnected = true;
                                    break;
                                }
                            }
                            // Leaves the switch only; the loop continues because isConnected is
                            // still false.
                            break;

                        // 417 is treated as the server reporting no more data and stops the loop
                        // without touching the database.
                        case 417:
                            Log.d(TAG, "doInBackground: EMPTY");
                            isConnected = true;
                            break;

                        // Any other status also stops the loop with nothing written for that page.
                        default:
                            isConnected = true;
                            break;
                    }
                }  catch (SocketTimeoutException e) {
                    // A timeout stops paging and marks the result, which also skips the
                    // close-report request below.
                    isConnected = true;
                    result.setResponse(EHttpResponse.TIMEOUT);
                } catch (IOException | JSONException e) {
                    // A malformed page or a read error stops paging; pages already committed stay
                    // in the database.
                    Log.e(TAG, "doInBackground: " + e);
                    isConnected = true;
                }

                // The page number advances on every pass, including the last, before the exit
                // check is made.
                page_request = page_request + 1;
                // Breaks inside the switch only leave the switch, so this flag is what ends the
                // while loop.
                if (isConnected){
                    break;
                }else{
                    if (result.getResponse() == EHttpResponse.TIMEOUT){
                        break;
                    }
                }
            }


            // Closing reports are fetched once, after paging, whenever no timeout was recorded,
            // including after a failed or empty page.
            if (result.getResponse() != EHttpResponse.TIMEOUT) {
                //Close Report Receipts
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(8800, TimeUnit.SECONDS)
                        .writeTimeout(8800, TimeUnit.SECONDS)
                        .readTimeout(8305, TimeUnit.SECONDS).build();

                // This request takes no page number: all closing reports for the outlet and
                // terminal arrive in one JSON array.
                Request request = new Request.Builder()
                        .url("https://backup-host.example/share_api/api/RestoreLocalData/" + cashierInfo.getOutletId() + "?terminal=" + cashierInfo.getTerminal())
                        .get()
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();

                try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        if (response.body() != null) {
                            // The body must be a top-level JSON array; anything else throws
                            // JSONException, which is logged and leaves the result unchanged.
                            JSONArray arrBody = new JSONArray(response.body().string());
                            MdlRestoreInfo restoreInfoCloseReport = null;
                            // The close-report counter is created and announced only when a
                            // listener exists; its maximum is the array length, so an empty array
                            // announces a maximum of 0.
                            if (callback != null) {
                                int max = arrBody.length();
                                restoreInfoCloseReport = new MdlRestoreInfo("close report", max);
                                restoreInfoCloseReport.setMax(max);
                                callback.onExtractSizeRestoreLocalData(restoreInfoCloseReport);
                            }

                            // An empty array opens no database and writes nothing.
                            if (arrBody.length() > 0) {
                                SQLiteDatabase sqLiteDatabase = dataSqlHelper.getWritableDatabase_(TAG);
                                sqLiteDatabase.beginTransaction();
                                try {
                                for(int i = 0; i < arrBody.length(); i++){
                                    JSONObject objBody = arrBody.getJSONObject(i);

                                    // Deleting by closing number before inserting makes a repeated
                                    // restore replace each closing report rather than duplicate
                                    // it.
                                    String query_delete = "DELETE FROM close_report_super_seven WHERE closing_no = ?;";
                                    sqLiteDatabase.execSQL(query_delete, new Object[]{objBody.getString("ClosingNo")});
                            
                                    String query_insert = "insert into close_report_super_seven" +
                                            "(" +
                                            "closing_no, " +
                                            "created_dt_" +
                                            ") " +
                                            "VALUES (?, ?);";
                            
                                    // Stores only the closing number and its creation date from
                                    // each element.
                                    sqLiteDatabase.execSQL(query_insert, new Object[]{objBody.getString("ClosingNo"), objBody.getString("CreatedDT")});
                            
                                    // The counter is only touched under the same listener check
                                    // that created it, so it is never null here.
                                    if (callback != null) {
                                        callback.onUpdateRestore("close report", restoreInfoCloseReport.getProgress() + 1);
                                        restoreInfoCloseReport.setProgress(restoreInfoCloseReport.getProgress() + 1);
                                    }
                                }
                                // Marked successful only after every element is written; a parse
                                // failure rolls back the whole close-report batch.
                                sqLiteDatabase.setTransactionSuccessful();
                                } finally {
                                sqLiteDatabase.endTransaction();

                                dataSqlHelper.closeDatabaseInstance(dataSqlHelper, sqLiteDatabase, TAG);
                                }
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    result.setResponse(EHttpResponse.TIMEOUT);
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "doInBackground: " + e);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<Boolean> booleanMdlResponse) {
            // Runs on the UI thread; the result object is not read here, so a timeout and a full
            // restore end the same way.
            super.onPostExecute(booleanMdlResponse);
            try {
                //check if activity is active
                if (!((Activity) context).isFinishing()) {
                    //dismiss the loading dialog
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            } catch (Exception ignored) { }

            // With a listener the caller decides what to show; without one, a note alert reports
            // completion if the activity is still alive.
            if (callback != null) {
                callback.onRestorePageDone();
            }else{
                // The same Activity cast as in onPreExecute; any failure is swallowed, so no alert
                // is shown.
                try {
                    //check if activity is active
                    if (!((Activity) context).isFinishing()) {
                        Utils.showAlert(context, context.getString(R.string.note), context.getString(R.string.message_your_data_has_been_back_up));
                    }
                } catch (Exception ignored) { }
            }
        }

        /**
         * Fetches how many rows each table holds for the terminal so the listener can size its
         * progress bars before any data is restored.
         */
        List<MdlRestoreInfo> getRestoreInfo(String outlet_id_, String terminal_){
            List<MdlRestoreInfo> restoreInfoList = new ArrayList<>();

            // Unlike the page URL, this one has no page segment: one request returns all counts.
            final String URL_REQUEST = webApiDomain + "/api/RestoreLocalInfo/" + outlet_id_ + "?terminal=" + terminal_;
            int status;
            String dataResponse = "";

            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(8800, TimeUnit.SECONDS)
                    .writeTimeout(8800, TimeUnit.SECONDS)
                    .readTimeout(8305, TimeUnit.SECONDS).build();

            Request request = new Request.Builder()
                    .url(URL_REQUEST)
                    .get()
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();

            // The response is closed when the block ends, including on the early null returns in
            // the catch clauses.
            try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))){

                status = response.code();
                // Only 200 is handled; any other status falls through and returns the empty list
                // built above.
                switch (status){
                    case HttpURLConnection.HTTP_OK:
                        if (response.body() != null) {
                            dataResponse = response.body().string();

                            // Counts are read from the "sales" array; each element must carry a
                            // "name" and an integer "count_data".
                            JSONObject mainObject = new JSONObject(dataResponse);
                            String name;
                            int countData;
                            JSONArray objectArray = mainObject.getJSONArray("sales");
                            JSONObject objectData;

                            // Builds one info object per element in server order; duplicate names
                            // are all kept, and the lookups in doInBackground decide which entry
                            // is used.
                            for (int i = 0; i < objectArray.length(); i++){
                                objectData = objectArray.getJSONObject(i);
                                name = objectData.getString("name");
                                countData = objectData.getInt("count_data");
                                MdlRestoreInfo restoreInfo = new MdlRestoreInfo(name, countData);
                                Log.d(TAG, "getRestoreInfo: " + restoreInfo.getName());
                                // The maximum is set to the same count passed to the constructor,
                                // so progress runs from the start up to count_data.
                                restoreInfo.setMax(objectData.getInt("count_data"));
                                restoreInfoList.add(restoreInfo);
                            }
                        }

                        break;
                }

            } catch (IOException | JSONException e) {
                // A read or parse failure returns null rather than a partial list, so the caller
                // treats the counts as unavailable.
                Log.e(TAG, "getRestoreInfo: " + e);
                return null;
            } catch (Exception e){
                // Any other exception, such as a bad URL built from an empty domain, also yields
                // null.
                return null;
            }

            // Empty when the reply was not 200 or had no body.
            return restoreInfoList;
        }
    }
}
