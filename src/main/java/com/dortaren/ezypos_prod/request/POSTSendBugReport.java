/*
 * Sends a bug report, made of an exception title and a user remark, to the web API together with
 * the current outlet, terminal, app package and version, then notifies the caller. The task's
 * constructor opens the database helper, and doInBackground reads the current cashier and posts
 * the JSON. onPostExecute closes the helper and calls the callback whatever the outcome.
 */
package com.dortaren.ezypos_prod.request;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class POSTSendBugReport {
    private static final String TAG = "POSTSendBugReport";

    public void requestComplete(Context context,ISendBugReport callback, String exceptionTitle, String remark){
        // exceptionTitle and remark arrive in doInBackground as params[0] and params[1], in that
        // order.
        new POSTRequest(context, callback).execute(exceptionTitle, remark);
    }

    public interface ISendBugReport{
        void onSendBugReport();
    }

    class POSTRequest extends AsyncTask<String, Integer, Boolean> {
        private Context context;
        private ISendBugReport callback;
        private String webApiDomain;
        private DownloadedDataSqlHelper dataSqlHelper;
        private String appId;
        private String appVersion;

        public POSTRequest(Context context, ISendBugReport callback){
            this.context = context;
            this.callback = callback;
            this.webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain","");
            this.dataSqlHelper = new DownloadedDataSqlHelper(context);
            // The package name and version are read here, so the background step only needs these
            // strings.
            this.appId = context.getPackageName();
            this.appVersion = EzyPosApplication.getVersionNumOnly();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean isSuccess = false;
            try {
                // Read on the background thread; the helper opened in the constructor is closed
                // only in onPostExecute.
                MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
                JSONObject objMain = new JSONObject();
                objMain.put("outlet_code", cashierInfo.getOutletId());
                objMain.put("terminal", cashierInfo.getTerminal());
                objMain.put("app_id", this.appId);
                objMain.put("app_version", this.appVersion);
                objMain.put("exception", params[0]);
                objMain.put("remark_from_user", params[1]);

                OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(mediaType, objMain.toString());
                Request request = new Request.Builder()
                    .url(webApiDomain + "/api/BugReport")
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();

                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                Log.d(TAG, "DoInBackground: " + response.code());
                // Only status 200 counts as success; the response is not read beyond its code.
                isSuccess = response.code() == 200;
            }catch (JSONException | IOException e){
                Log.e(TAG, "doInBackground: " + e);
            }catch (Exception e){
                Log.e(TAG, "doInBackground unhandle: " + e);
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean response) {
            super.onPostExecute(response);
            // The toast appears only on success; closing the helper and calling the callback
            // happen on every outcome.
            if (response)Toast.makeText(context, "Successfully sending report...", Toast.LENGTH_SHORT).show();
            dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
            callback.onSendBugReport();
        }
    }
}
