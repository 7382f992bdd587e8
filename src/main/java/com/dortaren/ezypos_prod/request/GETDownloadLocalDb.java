/*
 * Downloads a sales backup for one terminal and outlet from the configured web API and replays it
 * into the local SQLite database. requestComplete starts a GETRequest task, which shows a dialog
 * that keeps the screen on and runs the GET off the main thread. On HTTP 200, one transaction
 * deletes the local receipt, customer, product and closing rows listed in the reply, then runs the
 * SQL statements the reply carries. On 204, the current holder receipts are cleared instead.
 * onPostExecute dismisses the dialog, then either reports the outcome to the user or, on first
 * activation, only calls the callback.
 */
package com.dortaren.ezypos_prod.request;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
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
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class GETDownloadLocalDb {
    private static final String TAG = "GETDownloadLocalDb";
    public GETDownloadLocalDb() {

    }

    /**
     * The arguments arrive in doInBackground as strings[0] = terminal and strings[1] = outletID.
     * For outlet "12" and terminal "T1", the URL becomes domain +
     * "/api/importbackup/12?terminal=T1".
     */
    public void requestComplete(Context context, boolean isFirstActivate, IDownloadLocalDb callback, String terminal, String outletID) {
        new GETRequest(context, callback, isFirstActivate).execute(terminal, outletID);
    }

    public interface IDownloadLocalDb {
        /**
         * Called only on the first-activation path, after the dialog is closed, and with no
         * information on whether the import worked.
         */
        void onDownloadLocalDb();
    }

    @SuppressLint("StaticFieldLeak")
    class GETRequest extends AsyncTask<String, String, MdlResponseRequest<Boolean>> {
        private Context context;
        private IDownloadLocalDb callback;
        private boolean isFirstActivate;

        public GETRequest(Context context, IDownloadLocalDb callback, boolean isFirstActivate) {
            this.context = context;
            this.callback = callback;
            webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");
            this.isFirstActivate = isFirstActivate;
            dataSqlHelper = new DownloadedDataSqlHelper(context);

            @SuppressLint("InflateParams")
            View viewLoading = LayoutInflater.from(context).inflate(R.layout.loading_indeterminate_progress_bar, null);
            tvMessage = viewLoading.findViewById(R.id.tv_message);
            progressBar = viewLoading.findViewById(R.id.progress_bar_repeat);
            progressBarValue = viewLoading.findViewById(R.id.progress_bar_value);
            tvMessage.setText("Request file...");
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(viewLoading);
            dialogBuilder.setCancelable(false);
            dialog = dialogBuilder.create();
            // FLAG_KEEP_SCREEN_ON applies to the dialog's window for as long as it is shown, which
            // covers the whole download and import.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        TextView tvMessage;
        int progress = 0;
        ProgressBar progressBar, progressBarValue;
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog;
        private String webApiDomain;
        private long totalBytesRead = 0;

        private DownloadedDataSqlHelper dataSqlHelper;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialog != null) {
                if (!dialog.isShowing())
                    dialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            super.onProgressUpdate(strings);

            String msg = strings[0];
            tvMessage.setText(msg);

        }

        @Override
        protected MdlResponseRequest<Boolean> doInBackground(String... strings) {
            // These defaults are what onPostExecute tests: obj false, an empty message and no
            // response kind. They stay unchanged for any status other than 200 or 204.
            MdlResponseRequest<Boolean> toRes = new MdlResponseRequest<>();
            toRes.setMessage("");
            toRes.setObj(false);
            String url = webApiDomain + "/api/importbackup" + "/" + strings[1] + "?terminal=" + strings[0];
            OkHttpClient clientVersion = new OkHttpClient().newBuilder()
                    .connectTimeout(8800, TimeUnit.SECONDS)
                    .writeTimeout(8800, TimeUnit.SECONDS)
                    .readTimeout(8305, TimeUnit.SECONDS)
                    .build();
            Request requestVersion = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();


            // try-with-resources closes the response, and with it the body, on every path,
            // including when parsing or SQL throws.
            try (Response okHttpResponse = FirebasePerfOkHttpClient.execute(clientVersion.newCall(requestVersion))) {
                Log.d(TAG, "doInBackground: " + okHttpResponse.code());
                // Codes other than 200 and 204 leave the defaults in place. Outside first
                // activation this shows no alert at all.
                switch (okHttpResponse.code()) {


                    case 200:

                        new Handler(Looper.getMainLooper()).post(() -> onProgressUpdate("Importing files..."));
                        if (okHttpResponse.body() != null) {
                            String json = okHttpResponse.body().string();
                            // The reply must hold list_receipt, list_closing_no, receipt_query,
                            // customer_query, product_query and closing_query. A missing key
                            // throws JSONException, which reaches the generic catch.
                            JSONObject mainObj = new JSONObject(json);
                            JSONArray arrReceiptNo = mainObj.getJSONArray("list_receipt");
                            JSONArray arrClosingNo = mainObj.getJSONArray("list_closing_no");

                            SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_("GETDownloadLocalDb");

                            // remove the local rows that are replaced by the backup
                            dbWrite.beginTransaction();
                            try {
                            // For each receipt id, the rows in the receipt, customer and product
                            // tables are removed, with the id bound as a parameter.
                            for (int i = 0; i < arrReceiptNo.length(); i++) {
                                String cmd = "DELETE FROM cart_receipt_super_seven WHERE receipt_id = ?;";
                                dbWrite.execSQL(cmd, new Object[]{arrReceiptNo.getString(i)});
                                String cmd1 = "DELETE FROM cart_customer_super_seven WHERE receipt_id = ?;";
                                dbWrite.execSQL(cmd1, new Object[]{arrReceiptNo.getString(i)});
                                String cmd2 = "DELETE FROM cart_product_super_seven WHERE receipt_id = ?;";
                                dbWrite.execSQL(cmd2, new Object[]{arrReceiptNo.getString(i)});
                            }

                            for (int i = 0; i < arrClosingNo.length(); i++) {
                                // Closing numbers are read with getInt, which throws JSONException
                                // for values that aren't numeric, and are written into the SQL
                                // text.
                                String cmd = "DELETE FROM close_report_super_seven WHERE closing_no = " + arrClosingNo.getInt(i) + ";";
                                dbWrite.execSQL(cmd);
                            }

                            String receipt_query = mainObj.getString("receipt_query");
                            dbWrite.execSQL(receipt_query);
                            String customer_query = mainObj.getString("customer_query");
                            dbWrite.execSQL(customer_query);
                            String product_query = mainObj.getString("product_query");
                            dbWrite.execSQL(product_query);
                            String close_query = mainObj.getString("closing_query");
                            // closing_query is skipped when empty. The other three queries are
                            // always executed, even when empty.
                            if (close_query.length() > 0)
                                dbWrite.execSQL(close_query);


                            dbWrite.setTransactionSuccessful();
                            } finally {
                                dbWrite.endTransaction();
                            }
                            // obj becomes true only after the transaction has committed without an
                            // exception.
                            toRes.setObj(true);

                        }

                        break;
                    case 204:
                        // A 204 leaves obj false and sets a message, so outside first activation
                        // the user sees "There is no backup sales".
                        DownloadedDataSqlHelper.deleteAllCurrentHolderReceipt(dataSqlHelper, "GETDownloadLocalDb");
                        toRes.setMessage("There is no backup sales");
                        break;
                }
            } catch (SocketTimeoutException e) {
                Log.e(TAG, "doInBackground: " + e);
                toRes.setResponse(EHttpResponse.TIMEOUT);
            } catch (IOException e) {
                Log.e(TAG, "doInBackground io | json: " + e);
                toRes.setException(e);
            } catch (Exception e) {
                Log.e(TAG, "doInBackground: " + e);
                toRes.setException(e);
            }

            return toRes;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<Boolean> response) {
            super.onPostExecute(response);
            if (dialog != null) {
                if (dialog.isShowing()) dialog.dismiss();
            }

            // Only the first matching alert in this chain is shown: success, then a non-empty
            // message, then an exception. A timeout matches none of them, because obj is false,
            // the message is empty and no exception is recorded, so it is reported only by the
            // separate TIMEOUT check.
            if (!isFirstActivate) {
                if (response.getObj())
                    Utils.showAlert(context, context.getString(R.string.attention), context.getString(R.string.message_imported_done));
                else if (!response.getMessage().equals(""))
                    Utils.showAlert(context, context.getString(R.string.attention), response.getMessage());
                else if (response.getException() != null)
                    Utils.showAlert(context, context.getString(R.string.lbl_error), "" + response.getException());
                if (response.getResponse() != null) {
                    if (response.getResponse() == EHttpResponse.TIMEOUT)
                        Utils.showAlert(context, context.getString(R.string.lbl_alert), context.getString(R.string.api_timeout));

                }
            }

            // On first activation no alert is shown, and the callback runs whatever the outcome,
            // as long as one was supplied.
            if (isFirstActivate) {
                if (callback != null)
                    callback.onDownloadLocalDb();
            }
        }

        /**
         * Streams the body into the public Downloads folder under fileName, 4096 bytes at a time,
         * and counts the bytes into totalBytesRead. It returns the written File, or null if any
         * exception occurs.
         */
        private File saveFile(ResponseBody body, String fileName) {
            File res;
            try {
                InputStream inputStream = body.byteStream();
                OutputStream outputStream;
                // Files.newOutputStream needs API level 26 (O) or higher, so older devices use
                // FileOutputStream on the same path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    outputStream =
                            Files.newOutputStream(
                                    Paths.get((Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName)));
                } else {
                    outputStream =
                            new FileOutputStream((Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName));
                }

                byte[] buffer = new byte[4096];
                int bytesRead;

                // Reset for each call, so the count covers only this file.
                totalBytesRead = 0;
                body.contentLength();
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;

                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();

                String rootFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                res = new File(rootFolder + "/" + fileName);
            } catch (IOException e) {
                Log.e(TAG, "saveFile: " + e);
                res = null;
            } catch (Exception ignored) {
                res = null;
            }
            return res;
        }


    }
}
