/*
 * Asks the web API whether a supervisor's credentials authorise a cashier action, and shows a
 * non-cancelable "Checking..." dialog while the request runs on an AsyncTask. requestComplete
 * starts a GETRequest with five strings in a fixed order. doInBackground posts them as JSON,
 * stores an approved action as a local terminal log, and maps HTTP codes and exceptions to an
 * EHttpResponse. onPostExecute then dismisses the dialog and either calls the
 * ISupervisorForAccessControl listener or shows an alert. Each call needs a fresh GETRequest,
 * because an AsyncTask runs only once.
 */
package com.dortaren.ezypos_prod.request;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.MdlTerminalLog;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.AccessControl_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.others.TerminalLog_Constant;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class GETSupervisorForAccessControl {
    private static final String TAG = "GETSupervisorForAccessC";

    public GETSupervisorForAccessControl() {
    }

    /**
     * The argument order must match the indices read in doInBackground: username, password,
     * branch, terminal, then the action's value. AsyncTask.execute must be called on the UI
     * thread.
     */
    public void requestComplete(Context context, ISupervisorForAccessControl callback, String username, String password, String branch, String terminal, AccessControl_Constant.ACCESS_CONTROL access_control) {
        GETRequest getRequest = new GETRequest(context, callback);
        getRequest.execute(username, password, branch, terminal, access_control.getValue());
    }

    /**
     * Holds the dialog, callback and SQLite helper for one request; the background step fills an
     * MdlResponseRequest whose response code and error flag decide the UI reaction.
     */
    class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<String>> {
        private String webApiDomain;
        ProgressBar progressBar;
        private Context context;
        private ISupervisorForAccessControl callback;
        AlertDialog dialog = null;
        AlertDialog.Builder dialogBuilder;
        private DownloadedDataSqlHelper dataSqlHelper;

        /**
         * The dialog is built here so that onPreExecute only has to show it. The API domain is
         * read once from the server-config preferences and defaults to an empty string; that
         * default makes the URL invalid and leads to the catch block.
         */
        public GETRequest(Context context, ISupervisorForAccessControl callback) {
            this.context = context;
            webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");
            this.callback = callback;
            dataSqlHelper = new DownloadedDataSqlHelper(context);

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.loading_indeterminate_progress_bar, null);
            TextView tvMessage = v.findViewById(R.id.tv_message);
            tvMessage.setText("Checking...");

            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(v);
            dialogBuilder.setCancelable(false);
            dialog = dialogBuilder.create();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialog != null) {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        }

        @Override
        protected MdlResponseRequest<String> doInBackground(String... strings) {
            // The result starts as FAILED with no error flag. So another status code, or a null
            // body on 200/404/405, reaches onPostExecute as FAILED and shows the generic API error
            // alert.
            MdlResponseRequest<String> res = new MdlResponseRequest<>();
            res.setResponse(EHttpResponse.FAILED);
            Response okHttpResp = null;
            String username = strings[0];
            String password = strings[1];
            // Terminal is index 3 and branch is index 2, matching the order requestComplete
            // passes.
            String terminal = strings[3];
            String branch = strings[2];
            String action = strings[4];

            // default/curr logged-in cashier
            MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);

            // The log ID is "LI-" plus the creation time to the second. The created time is also
            // kept separately with milliseconds.
            DateFormat DATE_FORMAT_FOR_ID = new SimpleDateFormat("yyMMdd-HHmmss");
            Date createdDT = new Date();

            MdlTerminalLog terminalLog = new MdlTerminalLog();
            terminalLog.setLogID(String.format("LI-%s", DATE_FORMAT_FOR_ID.format(createdDT)));
            terminalLog.setAction(action);
            terminalLog.setCreatedDT(Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(createdDT));
            // The log starts as not uploaded; only updateTerminalLog below marks it otherwise,
            // after a successful upload.
            terminalLog.setUpload(false);

            try {
                OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient().newBuilder();
                // The timeouts are 30 s to connect, 60 s to write and 50 s to read, so a stalled
                // server leaves the dialog up for up to about that long.
                final OkHttpClient okHttpClient = okHttpClientBuilder
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(50, TimeUnit.SECONDS)
                        .build();
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                JSONObject postObj = new JSONObject();
                postObj.put("username", username);
                postObj.put("password", password);
                postObj.put("branch", branch);
                postObj.put("terminal", terminal);
                postObj.put("action", action);

                RequestBody body = RequestBody.create(JSON, postObj.toString());
                Request request = new Request.Builder()
                        .url(new StringBuilder().append(webApiDomain).append("/api/PosSysCashierAccessControl").toString())
                        .method("POST", body)
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();

                // Runs the call synchronously on this background thread while Firebase Performance
                // records the network metrics.
                okHttpResp = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
                ResponseBody responseBody = okHttpResp.body();
                switch (okHttpResp.code()) {
                    case 200:
                        if (responseBody != null) {
                            JSONObject obj = new JSONObject(responseBody.string());
                            // getString throws JSONException if "supervisor_id" is absent. The
                            // catch then marks the result as an error, and the exception text is
                            // shown as a warning.
                            res.setObj(obj.getString("supervisor_id"));
                            res.setResponse(EHttpResponse.SUCCESS);

                            terminalLog.setApprovedBy(obj.getString("supervisor_id"));
                            // The log is saved locally before the upload attempt, so it persists
                            // if the upload fails. Only a successful upload leads to marking it
                            // and then deleting it.
                            TerminalLog_Constant.insertTerminalLog(dataSqlHelper, terminalLog);

                            // drop the local log once it has been uploaded
                            if (Utils.isSuccessUploadTerminalLog(cashierInfo, terminalLog, 3)) {
                                TerminalLog_Constant.updateTerminalLog(dataSqlHelper, terminalLog.getLogID());

                                List<String> terminalLocalID = new ArrayList<>();
                                terminalLocalID.add(terminalLog.getLogID());
                                // deleteTerminalLog takes a list of IDs, so the single log ID is
                                // wrapped in one.
                                TerminalLog_Constant.deleteTerminalLog(dataSqlHelper, terminalLocalID);
                            }
                        }
                        break;
                    // Both 404 and 405 mean the request was refused. The server's "message" field
                    // is kept and later shown in an attention alert.
                    case 404:
                    case 405:
                        if (responseBody != null) {
                            JSONObject jsError = new JSONObject(responseBody.string());
                            String msgError = jsError.getString("message");
                            res.setMessage(msgError);
                            res.setResponse(EHttpResponse.NOT_ALLOWED);
                        }
                        break;
                }
            } catch (JSONException| IOException | IllegalArgumentException e) {
                Log.e(TAG, "doInBackground IO_J: " + e);
                res.setError(true);
                res.setResponse(EHttpResponse.FAILED);
                res.setException(e);

                String err = "" + e;
                Log.e(TAG, "doInBackground: " + e.getMessage());
                // Only this test ignores case; the later ones are case-sensitive substring
                // matches.
                if (err.toLowerCase().contains("NoRouteToHostException".toLowerCase())) {
                    res.setError(false);
                    res.setResponse(EHttpResponse.ERROR_CONNECTION);
                } else if (err.contains("java.net.SocketTimeoutException")) {
                    res.setError(false);
                    res.setResponse(EHttpResponse.ERROR_CONNECTION);
                } else if (err.contains("timeout")) {
                    res.setError(false);
                    res.setResponse(EHttpResponse.TIMEOUT);
                } else if (err.contains("Software caused connection abort")) {
                    res.setError(false);
                    res.setResponse(EHttpResponse.ERROR_CONNECTION);
                } else if (err.contains("Unable to resolve host")) {
                    res.setError(false);
                    res.setResponse(EHttpResponse.ERROR_CONNECTION);
                }
            } finally {
                // Closing releases the connection on every path; the body has already been read as
                // a string where it was needed.
                if (okHttpResp != null) {
                    okHttpResp.close();
                }
            }
            return res;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<String> res) {
            super.onPostExecute(res);
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            // isError stays true only for exceptions that none of the text tests matched. The raw
            // exception text is then shown as a warning.
            if (!res.isError()) {
                switch (res.getResponse()) {
                    case SUCCESS:
                        callback.onSupervisorForAccessControlAllow(res.getObj());
                        break;
                    // onSupervisorForAccessControlFail is called only for NOT_ALLOWED. FAILED,
                    // ERROR_CONNECTION and TIMEOUT show an alert without calling the listener.
                    case NOT_ALLOWED:
                        callback.onSupervisorForAccessControlFail();
                        Utils.showAlert(context, context.getString(R.string.attention), res.getMessage());
                        break;
                    case FAILED:
                    case ERROR_CONNECTION:
                        Utils.showAlert(context, context.getString(R.string.lbl_alert), context.getString(R.string.api_error));
                        break;
                    case TIMEOUT:
                        Utils.showAlert(context, context.getString(R.string.lbl_alert), context.getString(R.string.api_timeout));
                        break;
                    case NO_RESULT:
                        if (!res.getMessage().equals("")) {
                            Utils.showAlert(context, context.getString(R.string.lbl_alert), res.getMessage());
                        } else {
                            Utils.showAlert(context, context.getString(R.string.lbl_alert), context.getString(R.string.message_member_card_does_not_exist));
                        }
                        break;
                }
            } else {
                Utils.showAlert(context, context.getString(R.string.lbl_warning), "" + res.exception);
            }
        }
    }

    /**
     * onSupervisorForAccessControlAllow receives the server's supervisor_id, even though its
     * parameter is named message.
     */
    public interface ISupervisorForAccessControl {
        void onSupervisorForAccessControlAllow(String message);

        void onSupervisorForAccessControlFail();
    }
}
