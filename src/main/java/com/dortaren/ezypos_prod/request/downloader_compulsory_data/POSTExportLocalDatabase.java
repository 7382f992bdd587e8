/*
 * Uploads a copy of the app's local downloaded_data SQLite database file to a backup endpoint, but
 * only when there is at least one stored cart receipt. requestComplete starts the inner task. Its
 * dialog shows stage messages while doInBackground copies the database into the cache directory,
 * reads the copy into memory and sends it as a multipart POST. Every outcome is mapped to an
 * EHttpResponse value. onPostExecute then either shows an alert for that value or, on success with
 * a callback, hands control back to the caller.
 */
package com.dortaren.ezypos_prod.request.downloader_compulsory_data;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class POSTExportLocalDatabase {
    private static final String TAG = "POSTExportLocalDatabase";
    /**
     * Only onResponseExportLocalDatabaseSuccess is defined. It is called only for a SUCCESS result
     * and only when a non-null callback was passed; other outcomes still show alerts.
     */
    public interface IExportLocalDatabase{
        void onResponseExportLocalDatabaseSuccess();
    }

    /**
     * callback = This callback method will only call method if we set it / not null.
     * Use this for UI part which implements this interface/this class.
     * */
    public void requestComplete(@NonNull Context context,
                                @NonNull MdlCashierInfo cashierInfo,
                                @Nullable IExportLocalDatabase callback) {
        new POSTRequest(context, cashierInfo, callback).execute();
    }

    /**
     * The dialog text is the only progress shown. Stage messages are posted to the main looper and
     * fed straight into onProgressUpdate rather than going through publishProgress.
     */
    class POSTRequest extends AsyncTask<String, String, MdlResponseRequest<Boolean>> {
        private Context context;
        private IExportLocalDatabase callback;
        private MdlCashierInfo cashierInfo;
        TextView tvMessage;
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog;
        private DownloadedDataSqlHelper dataSqlHelper;


        @SuppressLint("InflateParams")
        public POSTRequest(@NonNull Context context, @NonNull MdlCashierInfo cashierInfo, @Nullable IExportLocalDatabase callback){
            this.context = context;
            this.callback = callback;
            this.cashierInfo = cashierInfo;
            dataSqlHelper = new DownloadedDataSqlHelper(context);

            //Loading progress dialog
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.loading_indeterminate_progress_bar, null);
            tvMessage = v.findViewById(R.id.tv_message);
            tvMessage.setText("Creating file...");
            dialogBuilder = new AlertDialog.Builder(context);

            dialogBuilder.setView(v);
            dialogBuilder.setCancelable(false);

            AlertDialog mLoadingAndRetryProgressBarDialog = dialogBuilder.create();
            // Keeps the screen on during the long upload; onPostExecute clears the flag again.
            mLoadingAndRetryProgressBarDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dialog = mLoadingAndRetryProgressBarDialog;


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialog != null){
                if (!dialog.isShowing()){
                    dialog.show();
                }
            }
        }

        /**
         * Runs on the main thread here only because doInBackground posts each call through a
         * main-looper Handler. values must hold at least one string.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            String msg = values[0];
            tvMessage.setText(msg);
        }

        @Override
        protected MdlResponseRequest<Boolean> doInBackground(String... strings) {
            MdlResponseRequest<Boolean> res = new MdlResponseRequest<>();

            // Hyphens become underscores in both parts, and an underscore joins them. For example,
            // outlet "AB-12" and terminal "T-01" give "AB_12_T_01". The result names both the
            // cache copy and the uploaded file.
            String databaseFileName = cashierInfo.getOutletId().replaceAll("-","_") + "_" +
                    cashierInfo.getTerminal().replaceAll("-","_");
            try {
                List<MdlCartReceipt> listReceipt = CartReceipt_Constant.getReceipt(
                        dataSqlHelper);
                // With no receipts the export is skipped entirely: no file is copied or sent, and
                // the result is SUSPEND.
                if (listReceipt.size() > 0){
                    File data = Environment.getDataDirectory();
                    // Resolved under Environment.getDataDirectory(), this is the app's private
                    // databases folder followed by the database file name.
                    String currentDBPath = "/data/" + context.getPackageName()
                            + "/databases/" + "downloaded_data";
                    File currentDB = new File(data, currentDBPath);

                    String rootFolder = context.getCacheDir().toString();
                    File backupDB = new File(rootFolder + "/" + databaseFileName);

                    //Copy to new location
                    FileChannel source = new FileInputStream(currentDB).getChannel();
                    // Opening a FileOutputStream truncates any earlier copy of the same name, so
                    // each run overwrites the previous backup in the cache directory.
                    FileChannel destination = new FileOutputStream(backupDB).getChannel();
                    // Copies source.size() bytes starting at position 0, which is the whole
                    // database file as it stands at that moment.
                    destination.transferFrom(source, 0, source.size());
                    source.close();
                    destination.close();

                    //Retrieve file
                    new Handler(Looper.getMainLooper()).post(() -> onProgressUpdate(
                            "Compressing file..."));
                    InputStream stream = new FileInputStream(backupDB);
                    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];
                    int len = 0;
                    // Reads the copy in 1024-byte chunks until read returns -1, holding the whole
                    // file in memory. A 5000-byte file takes four full reads and a final read of
                    // 904 bytes.
                    while ((len = stream.read(buffer)) != -1) {
                        byteBuffer.write(buffer, 0, len);
                    }
                    byte[] byteArray = byteBuffer.toByteArray();

                    //Sending file to server
                    new Handler(Looper.getMainLooper()).post(() -> onProgressUpdate(
                            "Uploading file..."));
                    // Timeouts are far longer than in the download requests because the body is a
                    // whole database file.
                    OkHttpClient client = new OkHttpClient().newBuilder()
                            .connectTimeout(220, TimeUnit.SECONDS)
                            .writeTimeout(220, TimeUnit.SECONDS)
                            .readTimeout(220, TimeUnit.SECONDS)
                            .build();

                    // Sends the terminal, outlet id and a fixed database version as text fields,
                    // with the file bytes as an octet-stream part named local_db.
                    RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("terminal",cashierInfo.getTerminal())
                            .addFormDataPart("outlet_id",cashierInfo.getOutletId())
                            .addFormDataPart("database_version",String.valueOf(76))
                            .addFormDataPart("local_db", databaseFileName,
                                    RequestBody.create(MediaType.parse("application/octet-stream"),
                                            byteArray))
                            .build();
                    Request request = new Request.Builder()
                            .url("https://backup-upload.example/pos_api/api/NativeDatabase")
                            .method("POST", body)
                            .build();
                    Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));

                    Log.d(TAG, "doInBackground: "+ response.code());

                    // Only 202 counts as success; any other code, including 200, is reported as
                    // NOT_EXIST.
                    if (response.code() == 202){
                        res.setResponse(EHttpResponse.SUCCESS);
                    }else {
                        res.setResponse(EHttpResponse.NOT_EXIST);
                    }

                }else {
                    res.setResponse(EHttpResponse.SUSPEND);
                }
            }
            catch (final FileNotFoundException e) {
                Log.e(TAG, "doInBackground file not found: " + e);
                res.setResponse(EHttpResponse.FILE_NOT_FOUND);
                res.setMessage("Backup File Not Found");
            }
            catch (SocketTimeoutException e) {
                res.setResponse(EHttpResponse.TIMEOUT);
                res.setException(e);
            }
            catch(final IOException e) {
                Log.e(TAG, "doInBackground: "+e );
                res.setException(e);
                res.setResponse(EHttpResponse.API_ERROR);
            }catch (final Exception e) {
                res.setException(e);
                res.setResponse(EHttpResponse.API_ERROR);
            }

            return res;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<Boolean> res) {
            super.onPostExecute(res);

            if (dialog != null){
                if (dialog.isShowing()){
                    dialog.dismiss();
                }
                // Clearing the flag is wrapped in try/catch with the exception ignored, so a
                // failure here cannot stop the result handling below.
                try {
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }catch (Exception ignore){
                }
            }

            // Every path in doInBackground sets a response, so in the shown code this check always
            // passes.
            if (res.getResponse() != null){
                // Without a callback every outcome, including success, ends in an alert.
                if (callback == null){//Call from component
                    switch (res.getResponse()){
                        case FILE_NOT_FOUND:
                            Utils.showAlert(context,
                                    context.getString(R.string.lbl_alert),
                                    res.getMessage());
                            break;
                        case SUCCESS:
                            Utils.showAlert(context,
                                    context.getString(R.string.note),
                                    context.getString(R.string.message_thank_you_successfully_export_backup_sales_data));
                            break;
                        case NOT_EXIST:
                            Utils.showAlert(context,
                                    context.getString(R.string.attention),
                                    context.getString(R.string.message_there_sales_to_upload));
                            break;
                        case SUSPEND:
                            Utils.showAlert(context,
                                    context.getString(R.string.lbl_alert),
                                    context.getString(R.string.message_no_sales_to_upload));
                            break;
                        case TIMEOUT:
                        case API_ERROR:
                            Utils.showAlert(context,
                                    context.getString(R.string.lbl_alert),
                                    res.getException()+"");
                            break;
                    }
                }else {//Call from activity/fragment which implements this interface
                    switch (res.getResponse()){
                        case SUCCESS:
                            callback.onResponseExportLocalDatabaseSuccess();
                            break;
                        case NOT_EXIST:
                            Utils.showAlert(context,
                                    context.getString(R.string.attention),
                                    context.getString(R.string.message_there_sales_to_upload));
                            break;
                        case SUSPEND:
                            Utils.showAlert(context,
                                    context.getString(R.string.note),
                                    context.getString(R.string.message_no_sales_to_upload));
                            break;
                        case TIMEOUT:
                        // Timeouts and API errors show the exception's text. FILE_NOT_FOUND
                        // carries no exception and shows the message set in doInBackground
                        // instead.
                        case API_ERROR:
                            Utils.showAlert(context,
                                    context.getString(R.string.lbl_alert),
                                    res.getException()+"");
                            break;
                        case FILE_NOT_FOUND:
                            Utils.showAlert(context,
                                    context.getString(R.string.lbl_alert),
                                    res.getMessage());
                            break;
                    }
                }
            }
        }
    }
}
