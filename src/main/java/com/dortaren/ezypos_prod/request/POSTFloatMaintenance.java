/*
 * Uploads one float-maintenance record for a cashier. requestComplete executes a POSTRequest task,
 * which shows a non-cancelable "Uploading float cash..." dialog and posts the record as JSON to
 * /api/PosSysFloatMaintenance. On a 201 reply the task marks the returned id as uploaded in the
 * local database through FloatMaintenance_Constant. onPostExecute dismisses the dialog and calls
 * onCompletePOSTFloatMaintenance only on SUCCESS; every other outcome shows one generic API error
 * alert.
 */
package com.dortaren.ezypos_prod.request;

import android.annotation.SuppressLint;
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

import java.util.concurrent.TimeUnit;

import net.tsz.afinal.core.AsyncTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class POSTFloatMaintenance {

    private static final String TAG = "POSTFloatMaintenance";
    /**
     * Called only after the server returned 201 and the local upload status was updated.
     */
    public interface IPOSTFloatMaintenance{
        void onCompletePOSTFloatMaintenance();
    }

    @SuppressLint("StaticFieldLeak")
    class POSTRequest extends AsyncTask<String, Integer, MdlResponseRequest<String>> {

        private Context context;
        private String webApiDomain;
        private IPOSTFloatMaintenance callback;
        private MdlCashierInfo cashierInfo;
        private MdlFloatMaintenance floatMaintenance;
        /**
         * A new DownloadedDataSqlHelper is opened per task and used from the background thread to
         * flag the record as uploaded.
         */
        private DownloadedDataSqlHelper dataSqlHelper;

        ProgressBar progressBar;
        private int status = 0;
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog= null;

        public POSTRequest(Context context, IPOSTFloatMaintenance callback,
                           MdlCashierInfo cashierInfo, MdlFloatMaintenance floatMaintenance){
            this.context = context;
            this.webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain","");
            this.callback=callback;
            this.cashierInfo = cashierInfo;
            this.floatMaintenance = floatMaintenance;
            this.dataSqlHelper = new DownloadedDataSqlHelper(context);

            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.loading_indeterminate_progress_bar, null);
            TextView tv_message = dialogView.findViewById(R.id.tv_message);
            tv_message.setText("Uploading float cash...");
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(dialogView);
            dialogBuilder.setCancelable(false);
            dialog = dialogBuilder.create();
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    POSTRequest.this.onPostExecute(null);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialog!=null && !dialog.isShowing()){
                dialog.show();
            }
        }

        @Override
        protected MdlResponseRequest<String> doInBackground(String... strings) {
            MdlResponseRequest<String> toReturn = new MdlResponseRequest<>();

            // The default is FAILED, so any path that never sets SUCCESS reports failure. For
            // example, a 200 reply or a 201 with no body leaves FAILED.
            toReturn.setResponse(EHttpResponse.FAILED);
            try {
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(10,TimeUnit.SECONDS)
                        .build();
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

                JSONObject obj = new JSONObject();

                // The payload mirrors the local record plus cashier identity, and closingNo is
                // always sent as 0.
                obj.put("id", floatMaintenance.getFloatID());
                obj.put("cashierID", cashierInfo.getId());
                obj.put("terminal", cashierInfo.getTerminal());
                obj.put("shopID", cashierInfo.getOutletId());
                obj.put("floatAction", floatMaintenance.getFloatAction());
                obj.put("floatAmount", floatMaintenance.getFloatVal());
                obj.put("remark", floatMaintenance.getRemark());
                obj.put("createdDT", floatMaintenance.getCreatedDT());
                obj.put("closingNo", 0);

                RequestBody body = RequestBody.create(mediaType, obj.toString());
                Request request = new Request.Builder()
                        .url(this.webApiDomain +"/api/PosSysFloatMaintenance")
                        .method("POST", body)
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();
                Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
                // Only 201 Created counts as acceptance; any other status falls through with the
                // default FAILED.
                if(okHttpResp.code()==201) {
                    ResponseBody responseBody = okHttpResp.body();
                    if (responseBody != null) {
                        JSONObject resObj = new JSONObject(responseBody.string());
                        // The row flagged locally is the one whose id the server echoes back, not
                        // the id that was sent.
                        String floatID = resObj.getString("id");

                        // The local update runs before SUCCESS is set, so an exception here is
                        // caught and the upload reports FAILED even though the server accepted it.
                        FloatMaintenance_Constant.updateUploadStatus(dataSqlHelper,floatID);
                        toReturn.setResponse(EHttpResponse.SUCCESS);
                    }
                }
            }catch (Exception e){
                Log.e(TAG,"doInBackground IO_J: " + e);
                // error is always false here, and onPostExecute checks only the response value.
                toReturn.setError(false);
                toReturn.setResponse(EHttpResponse.FAILED);
                toReturn.setException(e);

                String err = ""+e;
                Log.e(TAG, "doInBackground: " + e.getMessage());
                // Only this match ignores case; the following checks are case-sensitive.
                // onPostExecute treats ERROR_CONNECTION and FAILED alike, so these branches change
                // only the stored response value.
                if (err.toLowerCase().contains("NoRouteToHostException".toLowerCase())) { //No Route to host
                    toReturn.setResponse(EHttpResponse.ERROR_CONNECTION);
                }else if (err.contains("java.net.SocketTimeoutException")) {
                    toReturn.setResponse(EHttpResponse.ERROR_CONNECTION);
                } else if(err.contains("Software caused connection abort")){
                    toReturn.setResponse(EHttpResponse.ERROR_CONNECTION);
                }else if (err.contains( "Unable to resolve host")){
                    toReturn.setResponse(EHttpResponse.ERROR_CONNECTION);
                }
            }

            return toReturn;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<String> res) {
            super.onPostExecute(res);
            if(dialog!=null && dialog.isShowing()){
                dialog.dismiss();
            }

            // Any non-SUCCESS response, whether FAILED or ERROR_CONNECTION, shows the same
            // api_error alert, and the callback is not called.
            if(res.getResponse()!=EHttpResponse.SUCCESS){
                Utils.showAlert(context,context.getString(R.string.attention),context.getString(R.string.api_error));
            }else{
                callback.onCompletePOSTFloatMaintenance();
            }
        }
    }

    /**
     * Each call starts a separate task, dialog and HTTP request for the given record.
     */
    public void requestComplete(Context context, POSTFloatMaintenance.IPOSTFloatMaintenance callback,
                                MdlCashierInfo cashierInfo, MdlFloatMaintenance floatMaintenance){
        new POSTFloatMaintenance.POSTRequest(context, callback, cashierInfo, floatMaintenance).execute();
    }
}
