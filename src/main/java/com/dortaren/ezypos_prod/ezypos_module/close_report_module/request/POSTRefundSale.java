/*
 * Asks a refund service to refund a sale identified by run number, terminal and outlet, and marks
 * the local receipt REFUNDED when the service accepts. requestComplete takes the receipt ID and
 * run number from the cart and the terminal and outlet from the cashier, and passes them to a
 * POSTRequest task in the order doInBackground unpacks them. The task opens a
 * DownloadedDataSqlHelper at construction and uses it on the background thread only on success.
 * onPostExecute closes the helper, backs up the database, and then either alerts or calls
 * onRefundSale with the receipt ID.
 */
package com.dortaren.ezypos_prod.ezypos_module.close_report_module.request;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class POSTRefundSale {
    private static final String TAG = "POSTRefundSale";

    public interface IRefundSale{
        /**
         * Receives the receipt ID of the refunded sale; it is called only for a 202 response.
         */
        void onRefundSale(String receipt_id);
    }

    public POSTRefundSale() {

    }

    public void requestComplete(Context context, IRefundSale callback, MdlWholePackCart cart, MdlCashierInfo cashier){
        // The run number is converted to a string because the task takes only string parameters.
        // Position 0 is the receipt ID, 1 the run number, 2 the terminal and 3 the outlet.
        new POSTRequest(context, callback).execute(
                cart.getReceiptOut().getReceiptID(),
                String.valueOf(cart.getReceiptOut().getRun_no()),
                cashier.getTerminal(),
                cashier.getOutletId());
    }

    class POSTRequest extends AsyncTask<String, Integer, MdlResponseRequest<String>>{
        private Context context;
        private IRefundSale callback;
        /**
         * Opened in the constructor and closed in onPostExecute, so it stays open for the whole
         * task.
         */
        private DownloadedDataSqlHelper dataSqlHelper;

        public POSTRequest(Context context, IRefundSale callback) {
            this.context = context;
            this.callback = callback;
            this.dataSqlHelper = new DownloadedDataSqlHelper(context);
        }

        @Override
        protected MdlResponseRequest<String> doInBackground(String... strings) {
            MdlResponseRequest<String> result = new MdlResponseRequest<>();
            String refundReceipt = strings[0], run_no = strings[1], terminal = strings[2], branch = strings[3];

            // The read timeout is 5 seconds, shorter than the 10-second connect and write limits,
            // so a slow reply is reported as TIMEOUT sooner.
            OkHttpClient httpClientVersion = new OkHttpClient().newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();

            // Only the run number, terminal and outlet are sent, and the receipt ID stays local.
            // For example, run number 57, terminal "T1" and outlet "B2" give
            // .../RefundSale/57?terminal=T1&outlet=B2.
            Request httpReqVersion = new Request.Builder()
                    .url("https://refund-api.example/share_api/api/RefundSale/" + run_no +"?terminal=" + terminal + "&outlet=" + branch)
                    .get()
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();

            try (Response httpRespVersion = FirebasePerfOkHttpClient.execute(httpClientVersion.newCall(httpReqVersion))){
                Log.d(TAG, "doInBackground: " + httpRespVersion.code());
                // Only 202 counts as success; any other status except 400 is reported as API_ERROR
                // with the status code.
                switch (httpRespVersion.code()){
                    case 400: //bad request
                        result.setResponse(EHttpResponse.NO_RESULT);
                        break;
                    case 202:
                        // The receipt is marked REFUNDED on the background thread, before
                        // onPostExecute runs and before the callback fires.
                        CartReceipt_Constant.updateReceiptStatus(dataSqlHelper, refundReceipt, CartReceipt_Constant.STATUS_RECEIPT.REFUNDED.getValue());
                        result.setObj(refundReceipt);
                        result.setResponse(EHttpResponse.SUCCESS);
                        break;
                    default:
                        result.setResponse(EHttpResponse.API_ERROR);
                        result.setException(new IOException("HTTP " + httpRespVersion.code()));
                        break;
                }
            }catch (SocketTimeoutException e){
                Log.e(TAG, "doInBackground: " + e );
                result.setResponse(EHttpResponse.TIMEOUT);
            }catch (IOException e){
                Log.e(TAG, "doInBackground: " + e );
                result.setResponse(EHttpResponse.API_ERROR);
                result.setException(e);
            }catch (Exception e){
                result.setResponse(EHttpResponse.API_ERROR);
                result.setException(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<String> data) {
            super.onPostExecute(data);
            dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
            Utils.onBackUpLocalDatabase(context);
            // A 400 maps to NO_RESULT and shows the same timeout message as a real timeout or
            // ERROR_CONNECTION. Statuses other than 202 and 400 show "HTTP <code>" through
            // API_ERROR.
            switch (data.getResponse()){
                case TIMEOUT:
                case NO_RESULT:
                case ERROR_CONNECTION:
                    Utils.showAlert(context, context.getString(R.string.lbl_alert), context.getString(R.string.api_timeout));
                    break;
                case API_ERROR:
                    Utils.showAlert(context, context.getString(R.string.lbl_alert), data.getException() + "");
                    break;
                case SUCCESS:
                    callback.onRefundSale(data.getObj());
                    break;
            }
        }
    }
}
