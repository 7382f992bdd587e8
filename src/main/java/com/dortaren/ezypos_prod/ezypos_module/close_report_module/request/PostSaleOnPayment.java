/*
 * Uploads a finished sale to the web API and records locally whether the upload was accepted.
 * requestComplete starts a POSTRequest task with the cashier ID. The task's constructor shows a
 * blocking progress dialog. doInBackground builds the JSON body from the cart, POSTs it, and
 * writes the receipt status to SQLite. onPostExecute closes the database, backs it up, broadcasts
 * a PAYMENT command, fires the callback and, unless the upload succeeded, shows a pending-status
 * alert.
 */
package com.dortaren.ezypos_prod.ezypos_module.close_report_module.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;
import com.dortaren.ezypos_prod.models.cart.MdlSpecialVoucher;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostSaleOnPayment {

    private final static String TAG = "PostSaleOnPayment";
    public interface IPostSaleOnPayment {
        void onCompletePostSaleOnPayment();
    }

    /**
     * Each call builds a new task, because an AsyncTask can run only once. Call it on the UI
     * thread: AsyncTask.execute needs that, and the constructor inflates and shows a dialog.
     * cashierID becomes args[0] in doInBackground and replaces the ID of the current cashier
     * record.
     */
    public void requestComplete(MdlWholePackCart wholePackCart, String cashierID, Context context, IPostSaleOnPayment iLoginListener) {
        POSTRequest postRequest = new POSTRequest(context, wholePackCart, iLoginListener);
        postRequest.execute(cashierID);
    }

    /**
     * An inner (non-static) class. Its type parameters are the cashier ID as input, an unused
     * Integer progress value, and a MdlResponseRequest whose response field carries an
     * EHttpResponse outcome.
     */
    class POSTRequest extends AsyncTask<String, Integer, MdlResponseRequest<String>> {
        private final DownloadedDataSqlHelper dataSqlHelper;
        private final MdlWholePackCart wholePackCart;
        private final Context context;
        String deviceID;
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog = null;
        private IPostSaleOnPayment callback;
        String webApiDomain;

        public POSTRequest(Context context, MdlWholePackCart wholePackCart, IPostSaleOnPayment iListener) {
            this.context = context;
            this.callback = iListener;
            SharedPreferences preferencesServerConfig = EzyPosApplication.getSharedPreferencesServerConfig();
            // An empty default leaves the request URL as just the endpoint path. OkHttp rejects
            // such a URL when the Request is built, which lands in the generic catch and yields
            // FAILED.
            webApiDomain = preferencesServerConfig.getString("ezypos_web_api_domain", "");
            // This helper is used by doInBackground for the cashier lookup and the status update,
            // and is closed in onPostExecute.
            dataSqlHelper = new DownloadedDataSqlHelper(context);
            deviceID = EzyPosApplication.getSharedPreferences_Merchant_Branch().getString("current_device_id", "");
            this.wholePackCart = wholePackCart;
            JSONObject jsonObj = new JSONObject();

            SharedPreferences preferencesServer = EzyPosApplication.getSharedPreferencesServerConfig();



            // Any failure to inflate or show the dialog is swallowed. dialog may then stay null,
            // which is why onPostExecute checks it before dismissing.
            try {
                View progress = LayoutInflater.from(context).inflate(R.layout.loading_indeterminate_progress_bar, null);
                ((TextView) progress.findViewById(R.id.tv_message)).setText(R.string.message_uploading_sales);
                dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setView(progress);
                // With cancelling turned off, back-press and outside taps should not close the
                // dialog while the upload is in flight.
                dialogBuilder.setCancelable(false);
                dialog = dialogBuilder.create();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling would run the completion path directly with a null result.
                        // That path treats null like a failed upload and shows the pending-status
                        // alert.
                        onPostExecute(null);
                    }
                });
                dialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        protected MdlResponseRequest<String> doInBackground(String... args) {
            publishProgress(0);

            MdlResponseRequest<String> res = new MdlResponseRequest<>();

            String cashierID = args[0];

            // PAID is the fallback status. Any path that does not reach a 202 response writes
            // PAID, so only a confirmed upload moves the receipt to POST.
            String statusReceipt = CartReceipt_Constant.STATUS_RECEIPT.PAID.getValue();

            MdlCartReceipt receipt = wholePackCart.getReceiptOut();

            MdlCustomerInfo cus = receipt.getCustomerInfo();

            MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);

            try {

                // cashier according to receipt not the staff who log in
                cashierInfo.setId(cashierID);

                Gson gson = new Gson();
                String strCashier = gson.toJson(cashierInfo);

                // The cart object mirrors MdlWholePackCart. It holds the top-level totals, a
                // nested receiptOut containing customerInfo, listSpecialVoucher and listProduct,
                // and further totals added after the receipt is attached.
                JSONObject jsCart = new JSONObject();
                jsCart.put("totalVolume", wholePackCart.getTotalVolume());
                jsCart.put("totalCharges", wholePackCart.getTotalCharges());
                jsCart.put("totalNetCharges", wholePackCart.getTotalNetCharges());
                JSONObject jsReceiptOut = new JSONObject();
                jsReceiptOut.put("itemID", receipt.getItemID());
                jsReceiptOut.put("receiptID", receipt.getReceiptID());
                jsReceiptOut.put("orderNo", receipt.getOrderNo());
                jsReceiptOut.put("paymentType", receipt.getPaymentType());
                jsReceiptOut.put("payment_cash_total", receipt.getPayment_cash_total());
                jsReceiptOut.put("inputNonCashTransaction", receipt.getInputNonCashTransaction());
                jsReceiptOut.put("status", receipt.getStatus());
                jsReceiptOut.put("run_no", receipt.getRun_no());
                jsReceiptOut.put("closingNo", receipt.getClosingNo());
                jsReceiptOut.put("deliveryFee", receipt.getDeliveryFee());
                jsReceiptOut.put("orderType", receipt.getOrderType());
                jsReceiptOut.put("createdDate", receipt.getCreatedDate());
                jsReceiptOut.put("isDiscountInAmount", receipt.isDiscountInAmount());
                jsReceiptOut.put("amountDiscount", receipt.getAmountDiscount());
                jsReceiptOut.put("amountPromotion", receipt.getAmountPromotion());
                jsReceiptOut.put("cashVoucherSerialNo", receipt.getCashVoucherSerialNo());
                jsReceiptOut.put("cashVoucherAmount", receipt.getCashVoucherAmount());
                jsReceiptOut.put("specialVoucherAmount", receipt.getSpecialVoucherEvent());
                jsReceiptOut.put("sstPercent", receipt.getSst_percent());
                jsReceiptOut.put("serviceChargesPercent", receipt.getServiceCharges());
                jsReceiptOut.put("gkashReceiptReferenceNo", receipt.getGkashReceiptReferenceNo());

                // receipt customer
                JSONObject jsCustomer = new JSONObject();
                jsCustomer.put("receiptNo", cus.getReceiptNo());
                jsCustomer.put("cardNo", cus.getCardNo());
                jsCustomer.put("name", cus.getName());
                jsCustomer.put("phone", cus.getPhone());
                jsCustomer.put("email", cus.getEmail());
                jsCustomer.put("dob", cus.getDob());
                jsCustomer.put("isWalkInCustomer", cus.isWalkInCustomer());
                jsCustomer.put("member_level_name", cus.getMember_level_name());
                jsCustomer.put("member_level", cus.getMember_level());
                jsReceiptOut.put("customerInfo", jsCustomer);
                // end customer info

                JSONArray jsListSpecialVoucher = new JSONArray();
                // Each voucher becomes an object with serial_no and amount. An empty voucher list
                // is sent as an empty array, not omitted.
                for (MdlSpecialVoucher sv : wholePackCart.getListSpecialVoucher()) {
                    JSONObject jsSpec = new JSONObject();
                    String serial_no = sv.getSerial_no();
                    jsSpec.put("serial_no", serial_no);
                    jsSpec.put("amount", sv.getAmount());
                    jsListSpecialVoucher.put(jsSpec);

                }
                jsReceiptOut.put("listSpecialVoucher", jsListSpecialVoucher);
                // cart product
                JSONArray jsListProducts = new JSONArray();
                // Products come from the receipt's own list, one JSON object per cart line, in
                // list order. orderListNum is sent so the server can keep the line ordering.
                for (MdlCartProduct product : wholePackCart.getReceiptOut().getListProduct()) {
                    JSONObject jsProduct = new JSONObject();
                    jsProduct.put("id", product.getId());
                    jsProduct.put("receiptId", product.getReceiptId());
                    jsProduct.put("originalPricePerUnit", product.getOriginalPricePerUnit());
                    jsProduct.put("orderListNum", product.getOrderListNum());

                    jsProduct.put("isWeightItem", product.isWeightItem());
                    jsProduct.put("weightType", product.getWeightType());

                    jsProduct.put("itemCode", product.getItemCode());
                    jsProduct.put("barcode", product.getBarcode());
                    jsProduct.put("desc", product.getDesc());
                    jsProduct.put("price", product.getPrice());
                    jsProduct.put("priceChange", product.getPriceChange());

                    jsProduct.put("quantity", product.getQuantity());
                    jsProduct.put("status", product.getStatus());
                    jsProduct.put("optionName", product.getAddOnName());
                    jsProduct.put("optionPrice", product.getAddOnPrice());
                    jsProduct.put("remark", product.getRemark());
                    jsProduct.put("amountPercentDiscount", product.getAmountPercentDiscount());

                    jsProduct.put("amountCurrencyDiscount", product.getAmountCurrencyDiscount());
                    jsProduct.put("amountPercentPromotion", product.getAmountPercentPromotion());
                    jsProduct.put("amountCurrencyPromotion", product.getAmountCurrencyPromotion());

                    jsProduct.put("createdDt", product.getCreatedDt());
                    jsProduct.put("modifyDt", product.getModifyDt());

                    product.getProduct();

                    JSONObject jsProductInfo = new JSONObject();

                    jsProduct.put("product", jsProductInfo);
                    jsListProducts.put(jsProduct);

                }
                jsReceiptOut.put("listProduct", jsListProducts);
                jsCart.put("receiptOut", jsReceiptOut);

                jsCart.put("totalServiceCharges", wholePackCart.getTotalServiceCharges());
                jsCart.put("totalSST", wholePackCart.getTotalSST());
                jsCart.put("totalRoundingAdjustment", wholePackCart.getTotalRoundingAdjustment());
                jsCart.put("typePayment", wholePackCart.getTypePayment());
                jsCart.put("totalPayment", wholePackCart.getTotalPayment());
                // add cart to object parent
                String strBody = "{\"cashierInfo\":" + strCashier + ", " +
                        "\"cart\":" + jsCart +"}";

                Log.d(TAG, "doInBackground: "+strBody);

                // Connect, write and read each get 45 seconds. A slow server can therefore keep
                // the dialog up for well over a minute before an IOException reaches the generic
                // catch.
                OkHttpClient client = new OkHttpClient()
                        .newBuilder()
                        .connectTimeout(45, TimeUnit.SECONDS)
                        .writeTimeout(45, TimeUnit.SECONDS)
                        .readTimeout(45, TimeUnit.SECONDS)
                        .build();
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                RequestBody
                        body = RequestBody.create(mediaType, strBody);
                // Production builds post to the V2 endpoint and all other builds to the older one.
                // Both are appended to the configured domain, for example a domain plus
                // /api/SaleOnPaymentV2.
                String endPointSale = "/api/SaleOnPaymentV2";
                if (!EzyPosApplication.isProd()) {
                    endPointSale = "/api/SaleOnPayment";
                }
                Request request = new Request.Builder()
                        .url(webApiDomain + endPointSale)
                        .method("POST", body)
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();
                // A synchronous call, allowed here because doInBackground runs off the UI thread.
                // The Firebase wrapper only adds performance tracing around the OkHttp call.
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                Log.d(TAG, "doInBackground: "+response.code());
                // Only status 202 counts as accepted. A 200 or 201 from the server takes the else
                // branch and leaves the receipt at PAID with a FAILED result.
                if (response.code() == 202) {
                    // Sale posted to server successfully
                    if (response.body() != null) {
                        // The body is parsed only so it can be logged. If it is not valid JSON, a
                        // JSONException jumps to the JSON catch before the status is set to POST.
                        // The receipt is then written as PAID even though the server answered 202.
                        String strRes = response.body().string();
                        JSONObject jsonResult = new JSONObject(strRes);
                        Log.d(TAG, "doInBackground res: "+jsonResult.toString(4));
                    }

                    statusReceipt = CartReceipt_Constant.STATUS_RECEIPT.POST.getValue();
                    res.setResponse(EHttpResponse.SUCCESS);

                } else {
                    // Failed to post sale to server
                    statusReceipt = CartReceipt_Constant.STATUS_RECEIPT.PAID.getValue();
                    res.setResponse(EHttpResponse.FAILED);
                }
                // The status is persisted against the receipt ID before returning. On the normal
                // path, POST or PAID is therefore stored by the time onPostExecute runs.
                CartReceipt_Constant.updateReceiptStatus(dataSqlHelper, wholePackCart.getReceiptOut().getReceiptID(), statusReceipt);
                return res;

            } catch (JSONException e) {
                Log.e(TAG, "doInBackground json: "+e );
                String s = ""+e;
                if (s.contains("Socket closed")) {
                    res.setResponse(EHttpResponse.SOCKET_CLOSED);
                } else if (s.contains("Network error IOException")) {
                    res.setResponse(EHttpResponse.SOCKET_CLOSED);
                }
                // This catch always ends with PAID stored and FAILED returned, the same outcome as
                // a rejected upload.
                statusReceipt = CartReceipt_Constant.STATUS_RECEIPT.PAID.getValue();
                res.setResponse(EHttpResponse.FAILED);
                CartReceipt_Constant.updateReceiptStatus(dataSqlHelper, wholePackCart.getReceiptOut().getReceiptID(), statusReceipt);
                return res;
            } catch (Exception ex) {
                // Network errors, timeouts and a malformed URL end here. Execution then falls
                // through to the status write below, using whatever statusReceipt held when the
                // exception was thrown, normally the PAID default.
                Log.e(TAG, "doInBackground general: "+ex );
                res.setResponse(EHttpResponse.FAILED);
            }
            CartReceipt_Constant.updateReceiptStatus(dataSqlHelper, wholePackCart.getReceiptOut().getReceiptID(), statusReceipt);
            return res;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<String> result) {
            super.onPostExecute(result);
            // isShowing guards against dismissing a dialog that was never shown, or that has
            // already been closed.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Closing happens only after doInBackground has written the status, because
            // onPostExecute runs after it on the UI thread.
            dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
            // The local database is backed up after every upload attempt, successful or not, so
            // the backup includes the new receipt status.
            Utils.onBackUpLocalDatabase(context);


            // Other components listening for this action receive a JSON payload
            // {"command":"PAYMENT"}. The broadcast goes out on every completion, including
            // failures and cancellation.
            Intent serviceBroadcast = new Intent("com.dortaren.ezypos.BranchManagerService.CLIENT");
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("command", "PAYMENT");
            } catch (Exception i) {
                jsonObject = null;
            }
            if (null != jsonObject) {
                serviceBroadcast.putExtra("com.dortaren.ezypos.BranchManagerService.CLIENT_DATA", jsonObject.toString());
                EzyPosApplication.getContext().sendBroadcast(serviceBroadcast);
            }
            // The callback fires before any alert is shown and regardless of the outcome. Callers
            // cannot tell success from failure through it.
            if (null != callback) {
                callback.onCompletePostSaleOnPayment();
            }

            // The same pending-status message is shown for a null result, SOCKET_CLOSED and
            // FAILED. A SUCCESS result shows nothing.
            if (result == null) {
                Utils.showAlert(context, context.getString(R.string.attention), context.getString(R.string.message_unstable_network_uploading_this_sale_is_on_pending_status));
            } else if (result.getResponse() == EHttpResponse.SOCKET_CLOSED) {
                // showAlert is wrapped because context may no longer be able to host a dialog when
                // the task finishes. Exceptions from it are dropped.
                try {
                    Utils.showAlert(context, context.getString(R.string.attention),context.getString(R.string.message_unstable_network_uploading_this_sale_is_on_pending_status));

                } catch (Exception e) {
                }
            }
            else if (result.getResponse() == EHttpResponse.FAILED) {
                try {
                   Utils.showAlert(context, context.getString(R.string.attention), context.getString(R.string.message_unstable_network_uploading_this_sale_is_on_pending_status));

                } catch (Exception e) {
                }
            }
        }
    }
}
