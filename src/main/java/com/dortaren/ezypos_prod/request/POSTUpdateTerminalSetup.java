/*
 * Sends this device's terminal reassignment to the web API and reports success through
 * ICompleteUpdateTerminalStatus. requestComplete starts a POSTRequest, which reads the current
 * cashier row when it is constructed and shows a non-cancelable "Updating terminal status..."
 * dialog. In doInBackground it POSTs the new terminal and branch, together with the previous pair,
 * as JSON. onPostExecute closes the dialog and then either calls the callback or shows an API
 * error alert, so only a 202 reply reaches the callback.
 */
package com.dortaren.ezypos_prod.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class POSTUpdateTerminalSetup {
    private static final String TAG = "POSTUpdateTerminalSetup";

    public void requestComplete(Context context, ICompleteUpdateTerminalStatus callback, String terminal, String branch) {
        // Argument order matters, because doInBackground reads terminal as strings[0] and branch
        // as strings[1].
        new POSTUpdateTerminalSetup.POSTRequest(context, callback).execute(terminal, branch);
    }


    class POSTRequest extends AsyncTask<String, Integer, MdlResponseRequest<String>> {
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog = null;
        ProgressBar progressBar;

        private ICompleteUpdateTerminalStatus callback;


        private String webApiDomain;

        private MdlCashierInfo cashierInfo;

        private Context context;

        public POSTRequest(Context context, ICompleteUpdateTerminalStatus callback) {
            this.context = context;
            this.callback = callback;

            this.webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");

            DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
            // The cashier row is read on the constructing thread before execute runs, so
            // prevTerminal reflects the stored values at that moment.
            this.cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);

            View v = LayoutInflater.from(context).inflate(R.layout.loading_indeterminate_progress_bar, null);

            TextView tv_message = v.findViewById(R.id.tv_message);
            tv_message.setText("Updating terminal status...");

            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(v);
            dialogBuilder.setCancelable(false);
            dialog = dialogBuilder.create();

            // Calls onPostExecute(null) directly, which dismisses the dialog and shows the error.
            // The builder is set non-cancelable, so this runs only if cancel is called in code.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onPostExecute(null);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (dialog != null && !dialog.isShowing())
                dialog.show();
        }

        @Override
        protected MdlResponseRequest<String> doInBackground(String... strings) {
            // Starts without SUCCESS and only the 202 branch sets it, so every failure path
            // returns this object unchanged.
            MdlResponseRequest<String> res = new MdlResponseRequest<>();

            String terminal = strings[0];
            String branch = strings[1];

            try {
                // The client below allows 60 seconds to connect and write, but only 10 seconds to
                // read the reply.
                String url = this.webApiDomain + "/api/PosSysNewUpdateTerminal";

                //generate instance of okhttpclient
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();

                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                JSONObject selfObj = new JSONObject();

                JSONObject newTerminal = new JSONObject();
                newTerminal.put("terminal", terminal);
                newTerminal.put("branch", branch);
                selfObj.put("newTerminal", newTerminal);

                // prevTerminal is an array holding one entry: the terminal and branch that this
                // device holds now, read from the current cashier row.
                JSONObject prevTerminalObj = new JSONObject();
                prevTerminalObj.put("terminal", cashierInfo.getTerminal());
                prevTerminalObj.put("branch", cashierInfo.getOutletId());
                JSONArray prevTerminal = new JSONArray();
                prevTerminal.put(prevTerminalObj);
                selfObj.put("prevTerminal", prevTerminal);

                // For terminal "T2" and branch "B1", the body is
                // {"newTerminal":{"terminal":"T2","branch":"B1"},"prevTerminal":[{"terminal":…,"branch":…}]}.
                RequestBody body = RequestBody.create(mediaType, selfObj.toString());

                //build request
                Request request = new Request.Builder()
                        .url(url)
                        .method("POST", body)
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();

                //perform request
                Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));

                Log.d(TAG, "doInBackground: " + okHttpResp.code());
                // Only 202 counts as success; a 200 or any other code leaves res unset and leads
                // to the error alert.
                if (okHttpResp.code() == 202) {
                    res.setResponse(EHttpResponse.SUCCESS);
                }

            } catch (Exception ex) {
                // Any exception, whether from building the JSON or from the call, is logged here
                // and leaves res without SUCCESS.
                Log.e(TAG, "loadInBackground: " + ex);
            }

            return res;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<String> res) {
            super.onPostExecute(res);

            //Hide progress dialog
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

            // The callback runs only on SUCCESS; any other outcome shows the generic API error. A
            // null callback throws here.
            if (res != null && res.getResponse() == EHttpResponse.SUCCESS) {
                callback.onUpdateTerminalStatus();
            } else {
                Utils.showAlert(context, context.getString(R.string.attention), context.getString(R.string.api_error));
            }
        }
    }

    /**
     * Called on the main thread with no payload; it only signals that the server replied 202.
     */
    public interface ICompleteUpdateTerminalStatus {
        void onUpdateTerminalStatus();
    }
}
