/*
 * Checks the server for a newer app package and, when one is offered, downloads it to a Downloads
 * folder while a modal dialog shows progress, then hands the file to the caller's callback.
 * requestComplete turns the dotted version into an underscore path segment and starts GETRequest.
 * Its constructor builds the dialog, onPreExecute shows it, doInBackground performs the GET and
 * streams the body through saveFile, and onPostExecute dismisses the dialog and chooses between
 * the callback and an alert. The worker thread and the main thread share totalBytesRead and the
 * dialog views, so saveFile posts view changes to the main looper rather than touching them
 * directly.
 */
package com.dortaren.ezypos_prod.request;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GETAppUpdate {
    /**
     * Receives the downloaded package on the main thread from onPostExecute; the file may be null
     * when the download could not be written.
     */
    public interface ICompleteAppUpdate {
        void onAppUpdate(File fileApk);
    }

    private static final String TAG = "GETAppUpdate";

    /**
     * Dots become underscores before the version is sent, so "2.1.5" is requested as
     * /api/AppUpdate/2_1_5. is_prod picks the is_prod=1 or is_prod=0 query flag, and isAlert
     * controls whether an up-to-date result is announced.
     */
    public void requestComplete(Context context, ICompleteAppUpdate callback, String version, boolean is_prod, boolean isAlert) {
        new GETRequest(context, callback, is_prod, isAlert).execute(version.replace(".", "_"));
    }

    class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<File>> {
        private ICompleteAppUpdate callback;
        private final String webApiDomain;
        private Context context;
        private boolean isProd;
        private boolean isAlert;
        /**
         * Running byte count written by saveFile on the worker thread and read by runnables posted
         * to the main thread; it is reset to zero before each copy loop.
         */
        private long totalBytesRead = 0L;
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog = null;
        TextView tvMessage;
        ProgressBar progressBar;
        ProgressBar progressBarValue;

        /**
         * Reads the API domain from the server-config preferences, falling back to an empty
         * string, and builds a non-cancelable dialog from the indeterminate-progress layout.
         * progressBar is the spinner shown first, and progressBarValue is the determinate bar that
         * saveFile swaps in once the download begins.
         */
        public GETRequest(Context _context, ICompleteAppUpdate _callback, boolean is_prod, boolean isAlert) {
            this.context = _context;
            this.callback = _callback;
            this.isProd = is_prod;
            this.isAlert = isAlert;
            SharedPreferences sharedPreferences = EzyPosApplication.getSharedPreferencesServerConfig();
            webApiDomain = sharedPreferences.getString("ezypos_web_api_domain", "");

            View dialogLayout = LayoutInflater.from(_context).inflate(R.layout.loading_indeterminate_progress_bar, null);

            tvMessage = dialogLayout.findViewById(R.id.tv_message);
            tvMessage.setText("Extract data...");
            progressBar = dialogLayout.findViewById(R.id.progress_bar_repeat);
            progressBarValue = dialogLayout.findViewById(R.id.progress_bar_value);
            dialogBuilder = new AlertDialog.Builder(_context);
            dialogBuilder.setView(dialogLayout);
            dialogBuilder.setCancelable(false);
            dialog = dialogBuilder.create();
        }

        /**
         * Runs on the main thread before doInBackground, so the dialog is visible for the whole
         * request.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // values[0] is the total number of bytes written so far, measured against the maximum
            // set from the content length.
            progressBarValue.setProgress(values[0]);
        }

        @Override
        protected MdlResponseRequest<File> doInBackground(String... mdlRequest) {
            int ERROR = 0;
            MdlResponseRequest<File> res = new MdlResponseRequest<>();
            File fileApk = null;

            String strIsProd = "0";
            if(isProd) strIsProd = "1";

            // A client with OkHttp's default timeouts; the call is made through
            // FirebasePerfOkHttpClient.execute so that Firebase Performance traces it.
            OkHttpClient client = new OkHttpClient();


            // With version 2_1_5 and isProd true, the configured domain is followed by
            // /api/AppUpdate/2_1_5?is_prod=1.
            Request request = new Request.Builder().url(webApiDomain + "/api/AppUpdate/" + mdlRequest[0] + "?is_prod=" + strIsProd)
                    .build();

            // try-with-resources closes the response, so saveFile must consume the whole body
            // before this block ends.
            try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                Log.d(TAG, "doInBackground: " + response.code());
                // Only two codes are mapped: 200 means no update (NO_RESULT) and 202 means an
                // update exists (SUCCESS), whose body is the package, saved for the callback. Any
                // other code, or an IOException, leaves the response null, so onPostExecute shows
                // nothing and calls nothing.
                switch (response.code()) {
                    case 200:
                        res.setResponse(EHttpResponse.NO_RESULT);
                        break;

                    case 202:
                        // saveFile reports TIMEOUT through its response when the socket fails
                        // mid-download; otherwise its response is null and SUCCESS is used.
                        MdlResponseRequest<File> saved = saveFile(response.body(), "com.dortaren.ezypos.apk");
                        res.setObj(saved.getObj());
                        res.setResponse(saved.getResponse() != null ? saved.getResponse() : EHttpResponse.SUCCESS);
                        break;

                    default:
                        break;
                }
            } catch (IOException e) {
                Log.e(TAG, "doInBackground: " + e);
            }
            if (ERROR != 0){
                res.setObj(fileApk);
                res.setResponse(EHttpResponse.SUCCESS);
            }
            return res;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<File> response) {
            super.onPostExecute(response);
            // The dialog is closed on every outcome, including results that lead to neither an
            // alert nor a callback.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (response.getResponse() != null){
                switch (response.getResponse()){
                    case SUCCESS:
                        // The callback receives the saved package, or null when it could not be
                        // written.
                        if (callback != null){
                            callback.onAppUpdate(response.getObj());
                        }
                        break;

                    case NO_RESULT:
                        // Only checks with isAlert true announce that no update exists; other
                        // checks end without a message.
                        if (this.isAlert){
                            Utils.showAlert(context, context.getString(R.string.attention),context.getString(R.string.message_your_system_is_up_to_date));
                        }

                        break;

                    case TIMEOUT:
                        // The cast requires the context to be an Activity whenever a timeout is
                        // reported; the alert is skipped if that Activity is already finishing.
                        if (!((Activity)this.context).isFinishing())
                            Utils.showAlert(context, context.getString(R.string.lbl_alert),context.getString(R.string.api_timeout));
                        break;

                    default:
                        break;
                }
            }
        }

        /**
         * Copies the response body to fileName in a Downloads directory and returns the resulting
         * File in obj. The response is set only on socket errors, to TIMEOUT. Other failures leave
         * both obj and the response null, which doInBackground then treats as SUCCESS with no
         * file.
         */
        private MdlResponseRequest<File> saveFile(ResponseBody body, String fileName) {
            MdlResponseRequest<File> toRes = new MdlResponseRequest<>();

            File res = null;

            InputStream inputStream;
            OutputStream outputStream;

            byte[] buffer;
            int bytesRead;

            try {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG,"saveFile: requestPermissions 1");
                }

                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG,"saveFile: requestPermissions 2");
                }

                inputStream = body.byteStream();

                // Android 10 (Q) and later write to the app-specific Downloads directory from
                // getExternalFilesDir. Earlier releases write to the shared public Downloads
                // folder, with Files.newOutputStream available from API 26 (O).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    res = new File(downloadDir, fileName);
                    outputStream = new FileOutputStream(res);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    outputStream = Files.newOutputStream(Paths.get(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName));
                } else {
                    outputStream = new FileOutputStream(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName);
                }

                buffer = new byte[4096];
                totalBytesRead = 0;

                // The declared body length in bytes becomes the determinate bar's maximum, so
                // progress reads as bytes written out of total bytes.
                long fileSize = body.contentLength();

                // saveFile runs on the worker thread, so view changes are posted to the main
                // looper: the label changes, the spinner is hidden, and the determinate bar is
                // shown starting at 0.
                new Handler(android.os.Looper.getMainLooper())
                        .post(() -> {
                            tvMessage.setText(R.string.message_downloading_file);
                            progressBar.setVisibility(View.GONE);
                            progressBarValue.setVisibility(View.VISIBLE);
                            progressBarValue.setMax ((int) fileSize);
                            progressBarValue.setProgress(0);
                        });

                // Copies in 4096-byte chunks until read returns -1 at end of stream. A 10,000-byte
                // body takes reads of 4096, 4096 and 1808 bytes, leaving totalBytesRead at 10,000.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;

                    // One runnable is posted per chunk. It reads totalBytesRead when it runs
                    // rather than when it is posted, so the bar may jump ahead of the chunk that
                    // queued it.
                    new Handler(android.os.Looper.getMainLooper())
                            .post(() -> {
                                onProgressUpdate((int) totalBytesRead);
                            });
                }

                // The streams are flushed and closed before the File is returned, so the callback
                // sees the complete package.
                outputStream.flush();
                outputStream.close();
                inputStream.close();

                String rootFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                // Only the pre-Q branches leave res unset; they wrote to the public Downloads
                // folder, so the File is rebuilt from that same path.
                if (res == null) res = new File(rootFolder + "/" + fileName);
            } catch (SocketException | SocketTimeoutException e) {
                toRes.setResponse(EHttpResponse.TIMEOUT);
            } catch (IOException e) {
                Log.e(TAG, "saveFile io: " + e);
                res = null;
            } catch (Exception e) {
                Log.d(TAG, "saveFile general: " + e);
                res = null;
            }

            toRes.setObj(res);

            return toRes;
        }
    }

}
