/*
 * Downloads a copy of a terminal's sales as a SQLite database file, attaches it to the local
 * database and merges its rows into the local receipt, product, customer and closing-report
 * tables, plus the modifier and voucher tables when they exist. requestComplete starts a
 * GETRequest task with the customer id and terminal name. The task's constructor builds a loading
 * dialog. onPreExecute shows it, and doInBackground does the HTTP call and the merge through
 * SqLiteCloudHandler. onPostExecute hides the dialog and always notifies the IRestoreSale
 * callback, whatever the outcome. The dialog and mContext are the only state shared across these
 * steps.
 */
package com.dortaren.ezypos_prod.request;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.core.AsyncTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GETRestoreSale {
    private final static String TAG = "GETRestoreSale";

    /**
     * The argument order matters: customer_id becomes params[0], the URL path segment, and
     * pos_name becomes params[1], the terminal query value.
     */
    public void requestComplete(android.content.Context context, IRestoreSale callback, String customer_id, String pos_name){
        new GETRequest(context, callback)
                .execute(customer_id, pos_name);
    }

    /**
     * Its result type is Integer, but doInBackground always returns null, so callers learn only
     * that the restore finished, not whether it merged anything.
     */
    class GETRequest extends AsyncTask<String, Integer, Integer> {
        android.content.Context mContext;
        IRestoreSale callback;
        /**
         * The dialog is built once in the constructor so that onPreExecute and onPostExecute act
         * on the same instance.
         */
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog;

        /**
         * The layout is inflated here rather than in onPreExecute, so the context passed in must
         * already be able to inflate views when the task is created.
         */
        public GETRequest(android.content.Context context, IRestoreSale callback){
            this.mContext = context;
            this.callback = callback;

            View view = LayoutInflater.from(context).inflate(R.layout.loading_anim, null);
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(view);
            dialog = dialogBuilder.create();
            // The dialog cannot be dismissed by the user, so onPostExecute is the only place that
            // closes it.
            dialog.setCancelable(false);
            // The transparent background leaves only the inflated loading layout visible; the
            // window null check guards this call.
            if(dialog.getWindow() != null){
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The screen is kept on for the whole restore; onPostExecute clears the same flag.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The dialog is shown only for an Activity that is neither finishing nor destroyed.
            // With any other context it stays hidden, and the isShowing check in onPostExecute
            // then skips the dismiss.
            if(mContext instanceof Activity){
                if(!((Activity) mContext).isFinishing() && !((Activity) mContext).isDestroyed()){
                    dialog.show();
                }
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient();
            Request build = new Request.Builder()
                    .url("https://sync.example/pos_api/api/RestoreSaleV2/" + params[0] + "?terminal=" + params[1])
                    .build();

            // try-with-resources closes the response on every path. Only IOException and
            // SQLException are caught and logged; any other exception is not handled here.
            try(Response response = FirebasePerfOkHttpClient.execute(client.newCall(build))){
                Log.d(TAG, "doInBackground: " + response.code());
                // The merge runs only on HTTP 200; any other status only has its body logged.
                if(response.code() == 200){
                    if(response.body() != null){
                        InputStream response_stream = response.body().byteStream();
                        SqLiteCloudHandler sqLiteCloudHandler = new SqLiteCloudHandler();
                        // saveDatabase returns null when writing fails, and that skips the whole
                        // merge.
                        File dbFile = sqLiteCloudHandler.saveDatabase(response_stream, "restore_db");

                        if(dbFile != null){
                            DownloadedDataSqlHelper downloadedDataSqlHelper = new DownloadedDataSqlHelper(mContext);
                            SQLiteDatabase sqLiteDatabase = downloadedDataSqlHelper.getWritableDatabase_(TAG);
                            // Attach the downloaded database so its rows can be merged into the local tables
                            sqLiteDatabase.execSQL("ATTACH DATABASE '" + dbFile.getAbsolutePath() + "' AS cloudDb");


                            Log.d(TAG, "doInBackground: =========================================================");
                            // Logs the name of each database on the connection, so the log shows
                            // whether cloudDb attached; the same loop runs again after the detach.
                            Cursor pragmaCursor = sqLiteDatabase.rawQuery("select * from pragma_database_list", null);
                            if(pragmaCursor != null){
                                if(pragmaCursor.moveToFirst()){
                                    while (!pragmaCursor.isAfterLast()){
                                        String fileName = pragmaCursor.getString(pragmaCursor.getColumnIndexOrThrow("name"));
                                        Log.d(TAG, "doInBackground pragma open: " + fileName);
                                        pragmaCursor.moveToNext();
                                    }
                                }
                                pragmaCursor.close();
                            }

                            // Each column list is read from the table_info "name" values, without
                            // item_id.
                            List<String> listColumnReceipt = sqLiteCloudHandler.getListColumn(sqLiteDatabase, "PRAGMA main.table_info(cart_receipt_super_seven)");
                            List<String> listColumnFromCloudDb = sqLiteCloudHandler.getListColumn(sqLiteDatabase, "PRAGMA cloudDb.table_info(cart_receipt_super_seven)");

                            // Only receipt columns found in both schemas are kept, in the main
                            // table's order. Example: main [receipt_id, status, remark_] and cloud
                            // [receipt_id, status] give [receipt_id, status], so the INSERT still
                            // works when the cloud table lacks newer local columns.
                            listColumnReceipt.retainAll(listColumnFromCloudDb);

                            // These three lists are not checked against cloudDb. Every listed
                            // column must also exist in the cloud table, or execSQL throws and the
                            // catch ends the merge at that statement.
                            List<String> listColumnProduct = sqLiteCloudHandler.getListColumn(sqLiteDatabase, "PRAGMA main.table_info(cart_product_super_seven)");
                            List<String> listColumnCustomer = sqLiteCloudHandler.getListColumn(sqLiteDatabase, "PRAGMA main.table_info(cart_customer_super_seven)");
                            List<String> listColumnClosing = sqLiteCloudHandler.getListColumn(sqLiteDatabase, "PRAGMA main.table_info(close_report_super_seven)");

                            // Finds cloud receipts whose receipt_id already exists locally. Only
                            // receipt_id is read back from this result.
                            String sql = "SELECT " +
                                    "cloudTable.receipt_id, " +
                                    "cloudTable.payment_type, " +
                                    "cloudTable.payment_cash_total, " +
                                    "cloudTable.input_non_cash_transaction, " +
                                    "cloudTable.gkash_receipt_reference, " +
                                    "cloudTable.gkash_trxn_no__, " +
                                    "cloudTable.status, " +
                                    "cloudTable.run_no, " +
                                    "cloudTable.is_discount_, " +
                                    "cloudTable.promotion_, " +
                                    "cloudTable.discount_, " +
                                    "cloudTable.closing_no_, " +
                                    "cloudTable.created_dt, " +
                                    "cloudTable.order_no__, " +
                                    "cloudTable.exchange_item, " +
                                    "cloudTable.table_no__, " +
                                    "cloudTable.receipt_sst_, " +
                                    "cloudTable.receipt_service_charge_tax_, " +
                                    "cloudTable.cash__voucher__serial_no_, " +
                                    "cloudTable.cash_voucher_amt__, " +
                                    "cloudTable.remark_ " +
                                    "FROM " +
                                    "cloudDb.cart_receipt_super_seven AS cloudTable JOIN main.cart_receipt_super_seven AS mainTable ON cloudTable.receipt_id = mainTable.receipt_id;";

                            Cursor exist_receipt_cursor = sqLiteDatabase.rawQuery(sql, null);
                            List<String> list_receipt_id = new ArrayList<>();
                            if(exist_receipt_cursor.moveToFirst()){
                                do{
                                    String receipt_id = exist_receipt_cursor.getString(exist_receipt_cursor.getColumnIndexOrThrow("receipt_id"));
                                    // Each id is escaped and quoted so the ids can be joined
                                    // straight into an IN list. Example: ids A1 and B2 join to
                                    // 'A1','B2'.
                                    list_receipt_id.add(DatabaseUtils.sqlEscapeString(receipt_id));
                                }while (exist_receipt_cursor.moveToNext());
                            }
                            exist_receipt_cursor.close();

                            Log.d(TAG, "doInBackground restore receipt total: " + list_receipt_id.size());
                            String receipt_id = TextUtils.join(",", list_receipt_id);

                            // The DELETE is skipped when nothing overlaps, which avoids an empty
                            // IN () clause.
                            if(!list_receipt_id.isEmpty()){
                                // Removing the overlapping local receipts first lets the NOT IN
                                // filter of the next INSERT copy them back from cloudDb, so for a
                                // shared receipt_id the cloud row replaces the local one.
                                String delete_query = "DELETE FROM main.cart_receipt_super_seven WHERE receipt_id IN (" + receipt_id + ") ";

                                sqLiteDatabase.execSQL(delete_query);
                            }

                            // Inserts every cloud receipt whose id is not in main. After the
                            // DELETE this includes the replaced receipts as well as receipts that
                            // are new to this device.
                            sql = "INSERT INTO main.cart_receipt_super_seven ("
                                    + String.join(	",", listColumnReceipt) + ") " +
                                    "SELECT "
                                    + String.join(",", listColumnReceipt) + " " +
                                    "FROM cloudDb.cart_receipt_super_seven " +
                                    "AS localTable " +
                                    " WHERE localTable.receipt_id NOT IN ( " +
                                    " SELECT receipt_id " +
                                    " FROM main.cart_receipt_super_seven);";

                            sqLiteDatabase.execSQL(sql);

                            // A product row is matched on receipt_id, item_code and created_dt_
                            // joined into one string. Local rows with the same key are kept as
                            // they are, not updated.
                            sql= "INSERT INTO main.cart_product_super_seven (" + String.join(",", listColumnProduct) + ") " +
                                    "SELECT " + String.join(",", listColumnProduct) + " " +
                                    "FROM cloudDb.cart_product_super_seven " +
                                    "AS localTable " +
                                    " WHERE localTable.receipt_id || localTable.item_code || localTable.created_dt_ NOT IN ( " +
                                    " SELECT receipt_id || item_code || created_dt_ " +
                                    " FROM main.cart_product_super_seven);";

                            sqLiteDatabase.execSQL(sql);

                            // Customer rows are copied only for receipt ids that have no customer
                            // row locally.
                            sql= "INSERT INTO main.cart_customer_super_seven (" + String.join(",", listColumnCustomer) + ") " +
                                    "SELECT " + String.join(",", listColumnCustomer) + " " +
                                    "FROM cloudDb.cart_customer_super_seven " +
                                    "AS localTable " +
                                    " WHERE localTable.receipt_id NOT IN ( " +
                                    " SELECT receipt_id " +
                                    " FROM main.cart_customer_super_seven);";

                            sqLiteDatabase.execSQL(sql);

                            // Closing reports are matched on closing_no alone, so a report that
                            // already exists locally is left unchanged.
                            sql= "INSERT INTO main.close_report_super_seven (" + String.join(",", listColumnClosing) + ") " +
                                    "SELECT " + String.join(",", listColumnClosing) + " " +
                                    "FROM cloudDb.close_report_super_seven " +
                                    "AS localTable " +
                                    " WHERE localTable.closing_no NOT IN ( " +
                                    " SELECT closing_no " +
                                    " FROM main.close_report_super_seven);";

                            sqLiteDatabase.execSQL(sql);

                            // Only the main schema is checked for this table. Its full column list
                            // is used without being intersected with the cloud columns, and rows
                            // are matched on receipt_id joined with id_product_.
                            if(sqLiteCloudHandler.isExist(sqLiteDatabase, "select * from main.sqlite_master where type = 'table' and name = 'cart_product_modifier'")){
                                List<String> listColumnProductModifier = sqLiteCloudHandler.getListColumn(sqLiteDatabase, "PRAGMA main.table_info(cart_product_modifier)");
                                sql= "INSERT INTO main.cart_product_modifier (" + String.join(",", listColumnProductModifier) + ") " +
                                        "SELECT " + String.join(",", listColumnProductModifier) + " " +
                                        "FROM cloudDb.cart_product_modifier " +
                                        "AS localTable " +
                                        " WHERE localTable.receipt_id || localTable.id_product_ NOT IN ( " +
                                        " SELECT receipt_id || id_product_ " +
                                        " FROM main.cart_product_modifier);";

                                sqLiteDatabase.execSQL(sql);
                            }

                            // Vouchers are merged only when both schemas have the table. The
                            // columns are intersected as for receipts, and rows are matched on
                            // receipt_id, a dash and serial_no.
                            if(sqLiteCloudHandler.isExist(sqLiteDatabase, "select * from main.sqlite_master where type = 'table' and name = 'cart_receipt_voucher'")){
                                if(sqLiteCloudHandler.isExist(sqLiteDatabase, "select * from cloudDb.sqlite_master where type = 'table' and name = 'cart_receipt_voucher'")){
                                    List<String> listColumnReceiptVoucher = sqLiteCloudHandler.getListColumn(sqLiteDatabase, "PRAGMA main.table_info(cart_receipt_voucher)");
                                    List<String> listColumnReceiptVoucherFromCloud = sqLiteCloudHandler.getListColumn(sqLiteDatabase, "PRAGMA cloudDb.table_info(cart_receipt_voucher)");

                                    listColumnReceiptVoucher.retainAll(listColumnReceiptVoucherFromCloud);

                                    sql= "insert into main.cart_receipt_voucher (" + String.join(", ", listColumnReceiptVoucher) + ") select " + String.join(", ", listColumnReceiptVoucher) + " from cloudDb.cart_receipt_voucher as localTable where localTable.receipt_id || '-' || localTable.serial_no NOT IN (select receipt_id || '-' ||serial_no from main.cart_receipt_voucher)";
                                    sqLiteDatabase.execSQL(sql);
                                }
                            }

                            sqLiteDatabase.execSQL("DETACH DATABASE 'cloudDb';");

                            pragmaCursor = sqLiteDatabase.rawQuery("select * from pragma_database_list", null);
                            if(pragmaCursor != null){
                                if(pragmaCursor.moveToFirst()){
                                    while (!pragmaCursor.isAfterLast()){
                                        String fileName = pragmaCursor.getString(pragmaCursor.getColumnIndexOrThrow("name"));
                                        Log.d(TAG, "doInBackground pragma end: " + fileName);
                                        pragmaCursor.moveToNext();
                                    }
                                }
                                pragmaCursor.close();
                            }

                            Log.d(TAG, "doInBackground: =========================================================");
                            // Closing goes through the helper's own methods, both given TAG, first
                            // for the database instance and then for the helper.
                            downloadedDataSqlHelper.closeDatabaseInstance(downloadedDataSqlHelper, sqLiteDatabase, TAG);
                            downloadedDataSqlHelper.closeDatabase(downloadedDataSqlHelper, TAG);
                            // Logs the receipt column list after it was intersected with the cloud
                            // schema.
                            Log.d(TAG, "doInBackground: " + listColumnReceipt);
                        }
                    }
                }else{
                    if(response.body() != null){
                        String responseBody = response.body().string();
                        Log.d(TAG, "doInBackground failed: " + responseBody);
                    }
                }
            } catch (IOException | android.database.SQLException e) {
                Log.e(TAG, "doInBackground: " + e);
            }

            // The result is always null, whether the merge ran, failed or was skipped.
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Clears the keep-screen-on flag added in onPreExecute.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Any exception from dismissing the dialog is swallowed, so the callback below is
            // still reached.
            try{
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
            }catch (Exception ignored){}
            // The callback runs after success, failure and skipped merges alike, with no result
            // passed to it.
            callback.onRestoreSale();
        }

        /**
         * This inner class uses the task's mContext for the package name and leaves all database
         * opening and closing to doInBackground.
         */
        class SqLiteCloudHandler{
            private static final String TAG = "SqLiteCloudHandler";

            public File saveDatabase(InputStream inputStream, String database_name) {
                // The path is appended to Environment.getDataDirectory(). Example: with package
                // com.x the file is /data/data/com.x/databases/restore_db. Opening a
                // FileOutputStream without append truncates any file already there.
                String currentDBPath = "/data/" + mContext.getPackageName() + "/databases/" + database_name;
                File destFile = new File(Environment.getDataDirectory(), currentDBPath);

                try (OutputStream outputStream = new FileOutputStream(destFile)) {
                    // Copies the stream in chunks of up to 1024 bytes until read returns -1,
                    // writing only the bytes actually read each time.
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.flush();
                } catch (IOException e) {
                    Log.e(TAG, "saveDatabase: " + e);
                    // Any write error gives null, and the caller treats null as no download.
                    return null;
                }
                return destFile;
            }

            public List<String> getListColumn(SQLiteDatabase db, String sql){
                List<String> list_column = new ArrayList<>();
                Cursor cursor = db.rawQuery(sql, null);
                if(cursor != null){
                    if(cursor.moveToFirst()){
                        do{
                            // The name is fetched twice per row, once for the item_id test and
                            // once to add it.
                            if(!cursor.getString(cursor.getColumnIndexOrThrow("name")).equals("item_id")){
                                list_column.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                            }
                        }while (cursor.moveToNext());
                    }
                    cursor.close();
                }

                return list_column;
            }

            /**
             * Returns true when the query yields at least one row; it is used with sqlite_master
             * lookups to test whether a table exists.
             */
            public boolean isExist(SQLiteDatabase db, String sql){
                boolean isExist = false;
                Cursor cursor = db.rawQuery(sql, null);
                if(cursor != null){
                    if(cursor.moveToFirst()){
                        isExist = true;
                    }
                    cursor.close();
                }

                return isExist;
            }
        }
    }

    /**
     * Has one method taking no arguments, so the caller gets a completion signal but no count or
     * error.
     */
    public interface IRestoreSale{
        void onRestoreSale();
    }
}
