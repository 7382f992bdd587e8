/*
 * Submits a QR credit payment for the cart to the web API and, when the server accepts it, stores
 * the generated reference and marks the local receipt as paid. requestComplete starts a
 * POSTRequest task with the scanned QR value as its single execute argument. onPreExecute shows a
 * non-cancelable progress dialog, and doInBackground builds and posts the JSON body. onPostExecute
 * closes the dialog and the database helper and routes the outcome to the
 * ICompleteSmartKotakPayment callback. Timeouts, connection failures and exceptions also reach
 * onNotCompleteSmartKotakPayment, so the caller hears about most outcomes, not only success and
 * refusal.
 */
package com.dortaren.ezypos_prod.request.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.GkashTransactionEnvironment;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.gkash.MdlThirdPartyPaymentResponse;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PostSmartKotakPayment
{
    private static final String TAG = "PostSmartKotakPayment";

    /**
     * onNotCompleteSmartKotakPayment receives the server message on refusal, the timeout text on
     * TIMEOUT, and an empty string after connection failures or exceptions, where an alert with
     * the details has already been shown.
     */
    public interface ICompleteSmartKotakPayment{
        void onCompleteSmartKotakPayment(MdlThirdPartyPaymentResponse response);
        void onNotCompleteSmartKotakPayment(String message);
    }


    public PostSmartKotakPayment(){

    }

    /**
     * The QR value travels as the task's varargs parameter and is read back as voids[0] in
     * doInBackground; the other inputs go through the constructor.
     */
    public void requestComplete(Context context, ICompleteSmartKotakPayment callback, MdlWholePackCart cart, MdlCashierInfo cashierInfo, String qrPayment){
        new POSTRequest(context ,callback,cart,cashierInfo).execute(qrPayment);
    }

    /**MAIN PROCESS*/
    class POSTRequest extends AsyncTask<String, Integer, MdlResponseRequest<MdlThirdPartyPaymentResponse>>
    {
        private Context context;
        private ICompleteSmartKotakPayment callback;
        private DownloadedDataSqlHelper dataSqlHelper;
        private String webApiDomain;
        private MdlWholePackCart cart;
        private MdlCashierInfo cashierInfo;
        AlertDialog dialog;
        AlertDialog.Builder dialogBuilder;

        public POSTRequest(Context context, ICompleteSmartKotakPayment callback, MdlWholePackCart cart, MdlCashierInfo cashierInfo) {
            this.context = context;
            this.callback = callback;
            this.cart = cart;
            this.cashierInfo = cashierInfo;
            // Opened here and closed in onPostExecute, bracketing the receipt updates made in
            // doInBackground.
            this.dataSqlHelper = new DownloadedDataSqlHelper(context);
            this.webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");
            View v = LayoutInflater.from(context).inflate(R.layout.loading_indeterminate_progress_bar, null);
            ((TextView) v.findViewById(R.id.tv_message)).setText("Processing payment task...");
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(v);
            // The dialog cannot be cancelled, keeping the cashier from acting on the cart until
            // onPostExecute dismisses it.
            dialogBuilder.setCancelable(false);
            dialog = dialogBuilder.create();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Guarded so an already visible dialog is not shown a second time.
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }

        @Override
        protected MdlResponseRequest<MdlThirdPartyPaymentResponse> doInBackground(String... voids) {
            MdlResponseRequest<MdlThirdPartyPaymentResponse> toRtn = new MdlResponseRequest<>();

            try{
                String qrPayment = voids[0];
                MdlCartReceipt receipt = cart.getReceiptOut();
                // Generated once and used both as receipt_no in the request and as the stored
                // reference after acceptance, so the server and the local receipt share the same
                // value.
                String referenceNo = GkashTransactionEnvironment.createReferenceNo(cart);

                JSONObject mainObj = new JSONObject();
                // If filling the body fails, mainObj becomes null; no request is then sent, and
                // toRtn is returned without a response kind set in this method.
                try {
                    mainObj.put("shop_id", cashierInfo.getOutletId());
                    mainObj.put("shop_name", cashierInfo.getOutletName());
                    mainObj.put("terminal_no", cashierInfo.getTerminal());
                    mainObj.put("receipt_no", referenceNo);
                    // The amount sent is the cart's total net charges, not a value taken from the
                    // QR scan.
                    mainObj.put("amount", cart.getTotalNetCharges());
                    mainObj.put("qr_value", qrPayment);
                }
                catch (JSONException je){
                    mainObj = null;
                }

                if (mainObj != null) {
                    Log.d(TAG, "doInBackground: " + mainObj.toString(4));
                    // Each call builds its own client with 10-second connect, write and read
                    // timeouts; a timeout arrives as an IOException.
                    OkHttpClient client = new OkHttpClient().newBuilder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(10, TimeUnit.SECONDS)
                            .build();

                    MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                    RequestBody body = RequestBody.create(mediaType,mainObj.toString());

                    Request request = new Request.Builder()
                            .url(webApiDomain+"/api/SmartKotakSmartCreditPayment")
                            .method("POST", body)
                            .addHeader("Content-Type", "application/json; charset=utf-8")
                            .build();

                    Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
                    MdlThirdPartyPaymentResponse paymentResponse;
                    // Only a 412 response with a non-empty body replaces this empty object with
                    // the parsed one.
                    JSONObject resObj = new JSONObject();

                    Log.d(TAG, "doInBackground code status: "+okHttpResp.code());
                    // Status mapping: 202 is success, 412 is a refusal, and any other status, 200
                    // included, is treated as TIMEOUT with a generic termination message.
                    switch (okHttpResp.code()) {
                        // On acceptance the generated reference is written to the receipt and then
                        // its status is set to PAID, both before success is reported to the
                        // caller.
                        case HttpURLConnection.HTTP_ACCEPTED: //202
                            /*-----------------------------------------------------------
                            xxxxx UPDATE TO KOTAK REFERENCE XXXXX
                            ------------------------------------------------------------*/
                            CartReceipt_Constant.updateGkashReceiptReference(dataSqlHelper,cart.getReceiptOut().getReceiptID(),referenceNo);
                            CartReceipt_Constant.updateReceiptStatus(dataSqlHelper,receipt.getReceiptID(),CartReceipt_Constant.STATUS_RECEIPT.PAID.getValue());

                            /*-----------------------------------------------------------
                            SET TO DATA MODEL
                            ------------------------------------------------------------*/
                            paymentResponse = new MdlThirdPartyPaymentResponse(true,"");
                            toRtn.setResponse(EHttpResponse.SUCCESS);
                            break;

                        case HttpURLConnection.HTTP_PRECON_FAILED:
                            String responseBody = okHttpResp.body() != null
                                    ? Objects.requireNonNull(okHttpResp.body()).string() : "{}";
                            // An absent body becomes {} and falls back to the fixed termination
                            // message; a non-empty body must contain a message key, otherwise
                            // getString throws and the general catch reports FAILED.
                            if (!responseBody.equals("{}")) {
                                resObj = new JSONObject(responseBody);
                                Log.d(TAG, "doInBackground: "+resObj.toString(4));
                                String message = resObj.getString("message");
                                paymentResponse = new MdlThirdPartyPaymentResponse(false, message);
                            }
                            else {
                                paymentResponse = new MdlThirdPartyPaymentResponse(false, "Payment method has terminated");
                            }
                            toRtn.setResponse(EHttpResponse.NOT_ALLOWED);
                            break;

                        default:
                            paymentResponse = new MdlThirdPartyPaymentResponse(false, "Payment method has terminated");
                            toRtn.setResponse(EHttpResponse.TIMEOUT);
                            break;
                    }
                    toRtn.setObj(paymentResponse);
                }
            }
            catch (IOException io){
                Log.e(TAG, "doInBackground io: "+io);
                toRtn.setError(true);
                toRtn.setResponse(EHttpResponse.ERROR_CONNECTION);
                toRtn.setException(io);
                // A timeout IOException becomes a non-error TIMEOUT, which onPostExecute passes to
                // the callback as the timeout text; other I/O failures stay errors and show the
                // exception.
                if ((""+io).contains("timeout")) {
                    toRtn.setError(false);
                    toRtn.setResponse(EHttpResponse.TIMEOUT);
                }
            }
            catch (Exception e){
                // A JSONException from parsing a 412 body also lands here, because this method has
                // no separate JSON catch.
                Log.e(TAG, "doInBackground general: "+e);
                toRtn.setError(true);
                toRtn.setResponse(EHttpResponse.FAILED);
                toRtn.setException(e);
            }

            return toRtn;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<MdlThirdPartyPaymentResponse> response) {
            super.onPostExecute(response);

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // Closed before any callback fires, ending the helper's lifetime that began in the
            // constructor.
            dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
            if (!response.isError()) {
                switch (response.getResponse()) {
                    case SUCCESS : callback.onCompleteSmartKotakPayment(response.getObj()); break;
                    case NOT_ALLOWED: callback.onNotCompleteSmartKotakPayment(response.getObj().getMessage()); break;
                    // Unlike a refusal, the timeout text comes from the string resources, not from
                    // the response object.
                    case TIMEOUT : callback.onNotCompleteSmartKotakPayment(context.getString(R.string.api_timeout)); break;
                    case NOT_COMPLETE_UPLOAD:
                    case ERROR_CONNECTION:
                        Utils.showAlert(context, context.getString(R.string.lbl_alert), context.getString(R.string.api_error));
                        // After the alert the callback still gets an empty message, so the caller
                        // learns that the payment did not complete even though the alert holds the
                        // details.
                        callback.onNotCompleteSmartKotakPayment("");
                        break;
                }
            }
            else {
                // Errored results show the exception text in an alert and then report
                // non-completion with an empty message.
                Utils.showAlert(context, context.getString(R.string.lbl_alert), ""+response.getException());
                callback.onNotCompleteSmartKotakPayment("");
            }
        }
    }

}
