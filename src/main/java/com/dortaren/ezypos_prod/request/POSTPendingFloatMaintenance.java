/*
 * Uploads float-cash records not yet sent to the server, then marks the ones the server accepts as
 * uploaded in the local database. requestComplete starts a task whose constructor builds a
 * non-cancelable loading dialog, and onPreExecute shows it. doInBackground reads the pending
 * records, posts them as one JSON array with the given cashier's ID, terminal and outlet, and
 * marks each ID returned in a 201 response. onPostExecute dismisses the dialog and shows a single
 * alert for any result other than SUCCESS. The task extends the AsyncTask class from
 * net.tsz.afinal.core.
 */
package com.dortaren.ezypos_prod.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlFloatMaintenance;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.others.FloatMaintenance_Constant;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.core.AsyncTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class POSTPendingFloatMaintenance {
    private static final String TAG = "POSTPendingFloatMainten";

    public void requestComplete(Context context, MdlCashierInfo cashierInfo){
        // execute takes no arguments; doInBackground reads everything it posts from the database
        // and from cashierInfo.
        new POSTRequest(
            context,
            cashierInfo
        ).execute();
    }

    class POSTRequest extends AsyncTask<String, Integer, MdlResponseRequest<String>> {
        private Context context;
        private String webApiDomain;
        private MdlCashierInfo cashierInfo;
        private DownloadedDataSqlHelper dataSqlHelper;
        ProgressBar progressBar;
        private int status = 0;
        AlertDialog dialog = null;
        AlertDialog.Builder dialogBuilder;

        public POSTRequest(Context context, MdlCashierInfo cashierInfo){
            this.context = context;
            this.webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain","");

            this.cashierInfo = cashierInfo;

            // The helper opened here serves the background step for both reading the pending
            // records and updating their upload status.
            this.dataSqlHelper = new DownloadedDataSqlHelper(context);

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.loading_indeterminate_progress_bar, null);
            TextView tv_message = v.findViewById(R.id.tv_message);
            tv_message.setText("Uploading float cash...");
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(v);
            dialogBuilder.setCancelable(false);
            dialog = dialogBuilder.create();
            // If the dialog is ever cancelled, a FAILED result goes through onPostExecute, which
            // dismisses the dialog and shows the alert.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    MdlResponseRequest<String> toReturn = new MdlResponseRequest<>();
                    toReturn.setResponse(EHttpResponse.FAILED);
                    onPostExecute(toReturn);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The guard keeps a second call from showing the dialog again.
            if (dialog!=null && !dialog.isShowing())dialog.show();
        }

        @Override
        protected MdlResponseRequest<String> doInBackground(String... strings) {
            MdlResponseRequest<String> toReturn = new MdlResponseRequest<>();
            toReturn.setResponse(EHttpResponse.FAILED);
            try{
                OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(50, TimeUnit.SECONDS)
                    .build();
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                // Every pending record goes into a single request; with none, an empty array is
                // still posted.
                List<MdlFloatMaintenance> listFloat = FloatMaintenance_Constant.getFloatMaintenanceNotUpload(dataSqlHelper);
                JSONArray array = new JSONArray();
                for(MdlFloatMaintenance floatMaintenance: listFloat){
                    JSONObject obj = new JSONObject();
                    // Each element carries the record's own fields plus the cashier's ID, terminal
                    // and outlet, with the outlet sent as shopID.
                    obj.put("id", floatMaintenance.getFloatID());
                    obj.put("cashierID", cashierInfo.getId());
                    obj.put("terminal", cashierInfo.getTerminal());
                    obj.put("shopID", cashierInfo.getOutletId());
                    obj.put("floatAction", floatMaintenance.getFloatAction());
                    obj.put("floatAmount", floatMaintenance.getFloatVal());
                    obj.put("remark", floatMaintenance.getRemark());
                    obj.put("createdDT", floatMaintenance.getCreatedDT());
                    obj.put("closingNo", floatMaintenance.getClosingNo());

                    array.put(obj);
                }
                Log.d(TAG, "doInBackground: " + array);
                RequestBody body = RequestBody.create(mediaType, array.toString());
                Request request = new Request.Builder()
                    .url(webApiDomain+"/api/PosSysBundleFloatMaintenance")
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();
                Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
                // Only a 201 with a body counts as success; any other code leaves FAILED with no
                // exception, which still triggers the alert.
                if (okHttpResp.code() == 201){
                    ResponseBody responseBody = okHttpResp.body();
                    if (responseBody != null){
                        JSONArray resJson = new JSONArray(responseBody.string());
                        // The server answers with an array of float IDs, and only those rows are
                        // marked uploaded. Records it leaves out stay pending and are posted again
                        // on the next run.
                        for(int i = 0; i < resJson.length(); i++){
                            String floatID = resJson.getString(i);
                            Log.d(TAG, "doInBackground " +i+ ": "+ floatID);
                            FloatMaintenance_Constant.updateUploadStatus(dataSqlHelper, floatID);
                        }
                        toReturn.setResponse(EHttpResponse.SUCCESS);
                    }
                }
            }catch (Exception e){
                // Every failure ends here, including JSON and database errors as well as network
                // ones, as FAILED with the error flag cleared.
                Log.e(TAG, "doInBackground IO_J: "+ e);
                toReturn.setError(false);
                toReturn.setResponse(EHttpResponse.FAILED);
                toReturn.setException(e);
                String err_str = ""+ e;
                Log.e(TAG, "doInBackground: " + e.getMessage());

                // Connection-type failures are recognised by text in the exception's toString and
                // become ERROR_CONNECTION. The first check is case-insensitive; the other three
                // are case-sensitive.
                if (err_str.toLowerCase().contains("NoRouteToHostException".toLowerCase())){
                    toReturn.setResponse(EHttpResponse.ERROR_CONNECTION);
                }else if (err_str.contains("java.net.SocketTimeoutException")) {
                    toReturn.setResponse(EHttpResponse.ERROR_CONNECTION);
                }else if (err_str.contains("Software caused connection abort")) {
                    toReturn.setResponse(EHttpResponse.ERROR_CONNECTION);
                }else if (err_str.contains("Unable to resolve host")) {
                    toReturn.setResponse(EHttpResponse.ERROR_CONNECTION);
                }
            }
            return toReturn;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<String> res) {
            super.onPostExecute(res);
            if(dialog!=null && dialog.isShowing()) dialog.dismiss();
            // FAILED and ERROR_CONNECTION both get the same api_timeout alert; a null result shows
            // nothing.
            if (res!=null && res.getResponse() != EHttpResponse.SUCCESS){
                Utils.showAlert(
                    context,
                    context.getString(R.string.attention),
                    context.getString(R.string.api_timeout)
                );
            }
        }
    }
}
