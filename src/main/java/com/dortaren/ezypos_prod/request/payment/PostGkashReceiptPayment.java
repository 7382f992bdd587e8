/*
 * Reports a completed Gkash payment for a cart receipt to the web API and, when the server accepts
 * it, tags the local receipt record with the Gkash reference. requestComplete starts a POSTRequest
 * task. Its constructor reads the API domain and builds a non-cancelable progress dialog, and
 * onPreExecute shows that dialog. doInBackground builds the JSON body from the cart, cashier and
 * Gkash response and posts it. onPostExecute dismisses the dialog, closes the database helper and
 * routes the outcome to the ICompleteGkashReceiptPayment callback or to an alert; the task owns
 * the database helper from construction until onPostExecute.
 */
package com.dortaren.ezypos_prod.request.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.gkash.MdlGkashResponse;
import com.dortaren.ezypos_prod.models.gkash.MdlThirdPartyPaymentResponse;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.core.AsyncTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PostGkashReceiptPayment
{
    private static final String TAG = "PostGkashReceiptPayment";

    /**
     * Result listener: the first method receives the response object after an accepted post, and
     * the second receives the server message when the post is refused with status 417. Timeouts
     * and errors show an alert instead and call neither method.
     */
    public interface ICompleteGkashReceiptPayment{
        void onCompleteGkashReceiptPayment(MdlThirdPartyPaymentResponse response);
        void onNotCompleteGkashReceiptPayment(String message);
    }


    public PostGkashReceiptPayment(){

    }

    /**
     * Each call creates and starts a new task, so one PostGkashReceiptPayment instance can be
     * reused; execute gets no arguments because every input travels through the constructor.
     */
    public void requestComplete(Context context, ICompleteGkashReceiptPayment callback, MdlWholePackCart cart, MdlCashierInfo cashierInfo, MdlGkashResponse gkashResponse){
        new POSTRequest(context ,callback,cart,cashierInfo,gkashResponse).execute();
    }

    /**MAIN PROCESS*/
    class POSTRequest extends AsyncTask<String, Integer, MdlResponseRequest<MdlThirdPartyPaymentResponse>>
    {
        private Context context;
        private ICompleteGkashReceiptPayment callback;
        /**
         * Opened in the constructor and closed in onPostExecute, so it is still open for the local
         * receipt update done in doInBackground.
         */
        private DownloadedDataSqlHelper dataSqlHelper;
        private String webApiDomain;
        private MdlWholePackCart cart;
        private MdlCashierInfo cashierInfo;
        private MdlGkashResponse gkashResponse;
        AlertDialog dialog;
        AlertDialog.Builder dialogBuilder;

        public POSTRequest(Context context, ICompleteGkashReceiptPayment callback, MdlWholePackCart cart, MdlCashierInfo cashierInfo,MdlGkashResponse gkashResponse) {
            this.context = context;
            this.dataSqlHelper = new DownloadedDataSqlHelper(context);
            this.callback = callback;
            this.cart = cart;
            this.cashierInfo = cashierInfo;
            this.gkashResponse = gkashResponse;
            // The server root is read once per task from the server-config preferences, and
            // doInBackground appends the endpoint path to it.
            this.webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");
            View v = LayoutInflater.from(context).inflate(R.layout.loading_indeterminate_progress_bar, null);
            ((TextView) v.findViewById(R.id.tv_message)).setText("Processing payment task...");
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(v);
            // Not cancelable, so the user cannot dismiss the progress dialog while the request
            // runs; only onPostExecute closes it.
            dialogBuilder.setCancelable(false);
            dialog = dialogBuilder.create();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown only if not already visible, which avoids a second show call on the same
            // dialog.
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }

        @Override
        protected MdlResponseRequest<MdlThirdPartyPaymentResponse> doInBackground(String... voids) {
            // Outcome holder handed to onPostExecute: response names the branch taken, error marks
            // failures that should show the exception text, and obj carries the payment response
            // when there is one.
            MdlResponseRequest<MdlThirdPartyPaymentResponse> toRtn = new MdlResponseRequest<>();

            try{
                JSONObject mainObj = new JSONObject();
                // The local receipt ID is sent as referenceNo while the Gkash-side reference goes
                // in gkashReferenceNo; the remaining fields copy the Gkash response as they stand.
                mainObj.put("referenceNo", cart.getReceiptOut().getReceiptID());
                mainObj.put("gkashReferenceNo", gkashResponse.getReceiptReferenceNo());
                mainObj.put("transferDt", gkashResponse.getTransferDate());
                mainObj.put("branch", cashierInfo.getOutletId());
                mainObj.put("mid", gkashResponse.getMid());
                mainObj.put("tid", gkashResponse.getTid());
                mainObj.put("status", gkashResponse.getStatus());
                mainObj.put("authIdResponse", gkashResponse.getAuthIDResponse());
                mainObj.put("transferAmount", gkashResponse.getTransferAmount());
                mainObj.put("poRemId",gkashResponse.getpORemID());
                mainObj.put("traceNo", gkashResponse.getTraceNo());
                mainObj.put("responseOrderNumber", gkashResponse.getResponseOrderNumber());
                mainObj.put("applicationId", gkashResponse.getApplicationId());
                mainObj.put("message", gkashResponse.getMessage());
                mainObj.put("cartId", gkashResponse.getCartId());

                // Payment IDs 3 and 4 are sent with the fixed label QR Pay, whatever paymentType
                // Gkash reported; any other ID sends Gkash's own paymentType value.
                switch(gkashResponse.getPaymentId()) {
                    case 3: case 4:
                        mainObj.put("paymentType", "QR Pay");
                        break;
                    default:
                        mainObj.put("paymentType", gkashResponse.getPaymentType());
                        break;
                }
                mainObj.put("description", gkashResponse.getDescription());

                Log.d(TAG, "doInBackground: "+mainObj.toString(4));
                // Connect, write and read each time out after 10 seconds, and a timeout surfaces
                // as an IOException handled in the catch below.
                OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();

                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(mediaType,mainObj.toString());

                Request request = new Request.Builder()
                    .url(webApiDomain+"/api/GkashReceiptPayment")
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();

                Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
                MdlThirdPartyPaymentResponse paymentResponse = null;
                Log.d(TAG, "doInBackground: "+okHttpResp.code());
                // Only 202 Accepted counts as success and 417 as a refusal; every other status,
                // 200 included, is recorded as TIMEOUT with no payment response object.
                switch (okHttpResp.code()) {
                    // On acceptance the local receipt row matched by the Gkash cart ID is updated
                    // with the pORemID before success is reported, so the local record holds the
                    // Gkash reference by the time the callback runs.
                    case HttpURLConnection.HTTP_ACCEPTED: //202
                        /*-----------------------------------------------------------
                        xxxxx UPDATE TO GKASH REFERENCE XXXXX
                        ------------------------------------------------------------*/
                        CartReceipt_Constant.updateGkashTrxnOnReferenceNo(dataSqlHelper,gkashResponse.getCartId(), gkashResponse.getpORemID());

                        /*-----------------------------------------------------------
                        SET TO DATA MODEL
                        ------------------------------------------------------------*/
                        paymentResponse = new MdlThirdPartyPaymentResponse(true,"");
                        toRtn.setResponse(EHttpResponse.SUCCESS);
                        break;

                    case 417:
                        // A missing body becomes an empty JSON object; then, as with a body
                        // lacking a message key, getString throws a JSONException and the outcome
                        // becomes FAILED instead of NOT_ALLOWED. string() consumes the body, so it
                        // is read just once.
                        String responseBody = okHttpResp.body() != null
                            ? Objects.requireNonNull(okHttpResp.body()).string() : "{}";
                        JSONObject resObj = new JSONObject(responseBody);
                        paymentResponse = new MdlThirdPartyPaymentResponse(true,resObj.getString("message"));
                        toRtn.setResponse(EHttpResponse.NOT_ALLOWED);
                        break;

                    default:
                        toRtn.setResponse(EHttpResponse.TIMEOUT);
                        break;
                }
                // Stays null in the default branch, which is safe for onPostExecute because
                // TIMEOUT only shows an alert and never reads the object.
                toRtn.setObj(paymentResponse);
            }
            catch (JSONException je){
                Log.e(TAG, "doInBackground je: "+je);
                toRtn.setError(true);
                toRtn.setResponse(EHttpResponse.FAILED);
                toRtn.setException(je);
            }
            catch (IOException io){
                Log.e(TAG, "doInBackground io: "+io);
                toRtn.setError(true);
                toRtn.setResponse(EHttpResponse.ERROR_CONNECTION);
                toRtn.setException(io);
                // An IOException whose text contains timeout is turned into a non-error TIMEOUT,
                // so onPostExecute shows the timeout alert rather than the raw exception; other
                // I/O failures keep the error flag and show the exception.
                if ((""+io).contains("timeout")) {
                    toRtn.setError(false);
                    toRtn.setResponse(EHttpResponse.TIMEOUT);
                }
            }
            catch (Exception e){
                // Any other failure, such as a null receipt on the cart, is reported as FAILED
                // with the exception attached for the alert.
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

            // The helper is closed before any callback runs, so callback code cannot use this
            // task's database helper.
            dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
            // Non-error results are dispatched by response kind; errored results show the
            // exception text in an alert and call neither callback method.
            if (!response.isError()) {
                switch (response.getResponse()) {
                    case SUCCESS : callback.onCompleteGkashReceiptPayment(response.getObj()); break;
                    // The object is present here because NOT_ALLOWED is only set in the 417
                    // branch, right after a message was parsed into it.
                    case NOT_ALLOWED: callback.onNotCompleteGkashReceiptPayment(response.getObj().getMessage()); break;
                    case TIMEOUT : Utils.showAlert(context, context.getString(R.string.lbl_alert),context.getString(R.string.api_timeout)); break;
                    case NOT_COMPLETE_UPLOAD:
                    case ERROR_CONNECTION:
                        Utils.showAlert(context, context.getString(R.string.lbl_alert), context.getString(R.string.api_error));
                        break;
                }
            }
            else Utils.showAlert(context, context.getString(R.string.lbl_alert), ""+response.getException());
        }
    }

}
