/*
 * Asks the web API to remove an order for a split bill, then calls back whatever the server
 * answers. The POSTRequest constructor builds and shows a loading dialog immediately rather than
 * in onPreExecute. doInBackground sends a GET to RemoveOrderForSplitBill with the order number and
 * only logs the status. onPostExecute dismisses the dialog and calls onRemoveOrderSplitBill.
 */
package com.dortaren.ezypos_prod.ezypos_module.close_report_module.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class POSTRemoveOrderSplitBill {
    private static final String TAG = "POSTRemoveOrderSplitBil";
    public interface IRemoveOrderSplitBillCallback{
        void onRemoveOrderSplitBill();
    }

    public void requestComplete(Context context, String orderNo, IRemoveOrderSplitBillCallback callback){
        new POSTRemoveOrderSplitBill.POSTRequest(context, callback).execute(orderNo);
    }

    class POSTRequest extends AsyncTask<String, Integer, Integer>{

        private Context context;
        private IRemoveOrderSplitBillCallback callback;
        String webApiDomain;

        AlertDialog.Builder dialogBuilder;
        /**
         * Stays null if inflating, building or showing the dialog throws, because the constructor
         * swallows the exception. onPostExecute checks for null before dismissing.
         */
        AlertDialog dialog = null;
        String deviceID;

        public POSTRequest(Context context, IRemoveOrderSplitBillCallback callback) {
            this.context = context;
            this.callback = callback;
            webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");

            try {
                View buildingDialogView = LayoutInflater.from(context).inflate(R.layout.loading_indeterminate_progress_bar, null);
                ((TextView)buildingDialogView.findViewById(R.id.tv_message)).setText("Uploading Sales...");
                dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setView(buildingDialogView);
                dialogBuilder.setCancelable(false);
                dialog = dialogBuilder.create();

                // If the dialog is cancelled, this listener runs the same completion path with a
                // null result: it dismisses the dialog and calls back.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onPostExecute(null);
                    }
                });
                dialog.show();
            }catch (Exception ex){

            }
        }

        @Override
        protected Integer doInBackground(String... strings) {
            String orderNo = strings[0];
            String url = webApiDomain + "/api/RemoveOrderForSplitBill/" + orderNo;
            // A default client, so OkHttp's default timeouts apply instead of the custom limits
            // set in the other requests.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            try (Response resp = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                Log.d(TAG, "doInBackground: " + resp.code());

            } catch (IOException e) {
                Log.e(TAG, "doInBackground: " + e );
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(dialog !=null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Runs on every completion, including HTTP error statuses and network failures.
            callback.onRemoveOrderSplitBill();
        }
    }

}
