/*
 * Gathers unclosed cash float movements and posted or refunded receipts from the local SQLite
 * store, builds them into one JSON document and posts it to the configured web API's CloseReport
 * endpoint on an AsyncTask worker thread, while a non-cancelable progress dialog covers the
 * screen. On an HTTP 202 reply it parses the server's close report (totals, sales per payment
 * type, refund summary) and marks the listed receipts closed under their closing numbers. It then
 * passes the closing number to the float and close-report tables and returns the report. When no
 * exception occurs, a copy of the local database file is then uploaded as multipart form data.
 * Back on the UI thread the dialog is dismissed, the helper's database closed, a local backup
 * made, and either the IPOSTCloseReport callback receives the report or an alert is shown.
 */
package com.dortaren.ezypos_prod.ezypos_module.close_report_module.request;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.helper.IPOSTCloseReport;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlDataCloseReport;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlOrderPaymentType;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlOrderSale;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlSimpleSummaryReport;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlFloatMaintenance;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartCustomer_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.others.CloseReport_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.others.FloatMaintenance_Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POSTCloseReport {
    /**
     * Used for closeDatabase and for the logs in onPostLocalDatabase; doInBackground logs under a
     * local tag with the same text.
     */
    private static final String TAG = "POSTCloseReport";
    /**
     * Non-static inner task: the String parameter is the cashier ID, the Integer progress type is
     * never published, and the result wraps the parsed close report together with a response code.
     */
    class POSTRequest extends AsyncTask<String, Integer, MdlResponseRequest<MdlDataCloseReport>> {
        private int status  = 0;
        private Context context;
        private IPOSTCloseReport callback;
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog = null;
        ProgressBar progressBar;
        /**
         * One helper per task, used on the worker thread by doInBackground and
         * onPostLocalDatabase, then closed in onPostExecute.
         */
        private DownloadedDataSqlHelper dataSqlHelper;

        /**
         * Read once at construction; with the empty default the URL becomes just the path, which
         * OkHttp cannot parse, so the request builder throws and the general catch reports FAILED.
         */
        String webApiDomain;

        /**
         * Must run on the UI thread: it inflates the loading layout and shows the dialog right
         * away, before execute is called, so the dialog is already up while the background work
         * starts.
         */
        public POSTRequest(Context context, IPOSTCloseReport callback) {
            this.context        = context;
            this.callback       = callback;
            this.dataSqlHelper  = new DownloadedDataSqlHelper(context);

            SharedPreferences sharedPreferences = EzyPosApplication.getSharedPreferencesServerConfig();
            webApiDomain = sharedPreferences.getString("ezypos_web_api_domain", "");

            View v = LayoutInflater.from(context).inflate(R.layout.loading_indeterminate_progress_bar, null);
            TextView message = v.findViewById(R.id.tv_message);
            message.setText("Uploading Sales...");

            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(v);
            // Not cancelable, so the user cannot dismiss it with back or an outside tap; only
            // onPostExecute dismisses it, after both the close-report post and the database upload
            // have finished.
            dialogBuilder.setCancelable(false);
            dialog = dialogBuilder.create();
            dialog.show();
        }

        /**
         * Runs on the worker thread and always returns a response object. Each outcome sets its
         * own code: SUCCESS with the report on 202, NOT_COMPLETE_UPLOAD on any other status,
         * TIMEOUT or ERROR_CONNECTION on I/O errors, and FAILED on JSON or other exceptions.
         * onPostExecute then turns that code into UI.
         */
        @Override
        protected MdlResponseRequest<MdlDataCloseReport> doInBackground(String... strings) {
            String tag = "POSTCloseReport";

            MdlResponseRequest<MdlDataCloseReport> res = new MdlResponseRequest<>();
            res.setResponse(EHttpResponse.FAILED);

            // Requires at least one argument; requestComplete always passes exactly one.
            String cashierID = strings[0];
            MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
            // Float movements that have no closing yet, fetched separately for the "IN" and "OUT"
            // directions. After a successful close the new closing number is passed to
            // updateClosingNo.
            List<MdlFloatMaintenance> floatMaintenanceIn = FloatMaintenance_Constant.getFloatMaintenanceUnClosed(dataSqlHelper, "IN");
            List<MdlFloatMaintenance> floatMaintenanceOut = FloatMaintenance_Constant.getFloatMaintenanceUnClosed(dataSqlHelper, "OUT");

            try {
                Gson gson = new Gson();

                String cashierInfoJson = gson.toJson(cashierInfo);
                List<MdlCartReceipt> listPostReceipt = CartReceipt_Constant.getReceiptOnStatus(dataSqlHelper, CartReceipt_Constant.STATUS_RECEIPT.POST);

                // Refunded receipts are appended after the posted ones, so the sales array lists
                // all POST receipts first and then all REFUNDED ones.
                List<MdlCartReceipt> listReceiptRefunded = CartReceipt_Constant.getReceiptOnStatus(dataSqlHelper, CartReceipt_Constant.STATUS_RECEIPT.REFUNDED);
                listPostReceipt.addAll(listReceiptRefunded);
                // Attaches each receipt's customer row; the sales loop below reads this customer
                // for the customerInfo object.
                for (int i = 0; i < listPostReceipt.size(); i++) {
                    listPostReceipt.get(i).setCustomerInfo(CartCustomer_Constant.getCustomerOnReceipt(dataSqlHelper, listPostReceipt.get(i).getReceiptID()));
                    listPostReceipt.get(i).setListProduct(CartProduct_Constant.getCartProductOnReceiptID(dataSqlHelper, listPostReceipt.get(i).getReceiptID()));
                }

                Log.d(tag, "doInBackground count sales: " + listPostReceipt.size());

                // The top-level object is assembled as text with three arrays:
                // floatMaintenance_in, floatMaintenance_out and sales. A comma follows every
                // element except the last. For three items, indexes 0 and 1 get one and index 2
                // does not, because 2 + 1 equals the size. An empty list yields "[]".
                StringBuilder sbMainJson = new StringBuilder();
                sbMainJson.append("{");

                //float in
                sbMainJson.append("\"floatMaintenance_in\":[");
                for (int i = 0; i < floatMaintenanceIn.size(); i++) {
                    MdlFloatMaintenance floatMain = floatMaintenanceIn.get(i);
                    // Gson serializes every field of the float record, unlike the sales section,
                    // which copies chosen keys by hand.
                    String fIn = gson.toJson(floatMain);
                    if (i + 1 != floatMaintenanceIn.size()) {
                        fIn += ",";
                    }
                    sbMainJson.append(fIn);
                }
                sbMainJson.append("]");
                sbMainJson.append(",");

                //float out
                sbMainJson.append("\"floatMaintenance_out\":[");
                for (int i = 0; i < floatMaintenanceOut.size(); i++) {
                    MdlFloatMaintenance floatMain = floatMaintenanceOut.get(i);
                    String fOut = gson.toJson(floatMain);
                    if (i + 1 != floatMaintenanceOut.size()) {
                        fOut += ",";
                    }
                    sbMainJson.append(fOut);
                }
                sbMainJson.append("]");

                sbMainJson.append(",");
                //sales
                sbMainJson.append("\"sales\":[");
                // Each sales element is {"cashierInfo": ..., "cart": ...}, and the same cashier
                // JSON is repeated in every element.
                for (int h = 0; h < listPostReceipt.size(); h++) {
                    MdlCartReceipt receipt = listPostReceipt.get(h);
                    // The whole cart is reloaded per receipt to get its totals and the product
                    // lines sent below.
                    MdlWholePackCart wholePackCart = UtilsWholeCart.getCart(dataSqlHelper, receipt.getReceiptID());
                    MdlCustomerInfo customer = receipt.getCustomerInfo();

                    //json cart
                    JSONObject cartObj = new JSONObject();
                    // Totals come from the reloaded cart. receiptOut and the remaining totals are
                    // added after the receipt is built; key order in a JSONObject carries no
                    // meaning.
                    cartObj.put("totalVolume", wholePackCart.getTotalVolume());
                    cartObj.put("totalCharges", wholePackCart.getTotalCharges());
                    cartObj.put("totalNetCharges", wholePackCart.getTotalNetCharges());

                    //json of receipt
                    JSONObject receiptObj = new JSONObject();
                    // Receipt fields are copied one key at a time, so the server receives exactly
                    // these keys; a new model field is sent only if it is added here.
                    receiptObj.put("itemID", receipt.getItemID());
                    receiptObj.put("receiptID", receipt.getReceiptID());
                    receiptObj.put("orderNo", receipt.getOrderNo());
                    receiptObj.put("paymentType", receipt.getPaymentType());
                    receiptObj.put("payment_cash_total", receipt.getPayment_cash_total());
                    receiptObj.put("inputNonCashTransaction", receipt.getInputNonCashTransaction());
                    receiptObj.put("status", receipt.getStatus());
                    receiptObj.put("run_no", receipt.getRun_no());
                    receiptObj.put("closingNo", receipt.getClosingNo());
                    receiptObj.put("createdDate", receipt.getCreatedDate());
                    receiptObj.put("isDiscountInAmount", receipt.isDiscountInAmount());
                    receiptObj.put("amountDiscount", receipt.getAmountDiscount());
                    receiptObj.put("amountPromotion", receipt.getAmountPromotion());

                    //json customer
                    JSONObject customerObj = new JSONObject();
                    customerObj.put("receiptNo", customer.getReceiptNo());
                    customerObj.put("cardNo", customer.getCardNo());
                    customerObj.put("name", customer.getName());
                    customerObj.put("phone", customer.getPhone());
                    customerObj.put("email", customer.getEmail());
                    customerObj.put("dob", customer.getDob());
                    customerObj.put("isWalkInCustomer", customer.isWalkInCustomer());
                    customerObj.put("member_level_name", customer.getMember_level_name());
                    customerObj.put("member_level", customer.getMember_level());
                    receiptObj.put("customerInfo", customerObj);

                    //json listCartProduct
                    JSONArray listCartProductArr = new JSONArray();
                    // Product lines come from the reloaded cart's receiptOut, not from the list
                    // attached to the receipt in the loop above.
                    for (MdlCartProduct cp: wholePackCart.getReceiptOut().getListProduct()){
                        JSONObject cartProductObj = new JSONObject();
                        cartProductObj.put("id", cp.getId());
                        cartProductObj.put("receiptId", cp.getReceiptId());
                        cartProductObj.put("originalPricePerUnit", cp.getOriginalPricePerUnit());
                        cartProductObj.put("orderListNum", cp.getOrderListNum());
                        cartProductObj.put("isWeightItem", cp.isWeightItem());
                        cartProductObj.put("weightType", cp.getWeightType());
                        cartProductObj.put("itemCode", cp.getItemCode());
                        cartProductObj.put("barcode", cp.getBarcode());
                        cartProductObj.put("desc", cp.getDesc());
                        cartProductObj.put("price", cp.getPrice());
                        cartProductObj.put("priceChange", cp.getPriceChange());
                        cartProductObj.put("quantity", cp.getQuantity());
                        cartProductObj.put("status", cp.getStatus());
                        // Add-on name and price are sent under the keys optionName and
                        // optionPrice.
                        cartProductObj.put("optionName", cp.getAddOnName());
                        cartProductObj.put("optionPrice", cp.getAddOnPrice());
                        cartProductObj.put("remark", cp.getRemark());
                        cartProductObj.put("amountPercentDiscount", cp.getAmountPercentDiscount());
                        cartProductObj.put("amountCurrencyDiscount", cp.getAmountCurrencyDiscount());
                        cartProductObj.put("amountPercentPromotion", cp.getAmountPercentPromotion());
                        cartProductObj.put("amountCurrencyPromotion", cp.getAmountCurrencyPromotion());
                        cartProductObj.put("createdDt", cp.getCreatedDt());
                        cartProductObj.put("modifyDt", cp.getModifyDt());

                        //json product, sent empty
                        JSONObject productObj = new JSONObject();
                        cp.getProduct();

                        cartProductObj.put("product", productObj);

                        listCartProductArr.put(cartProductObj);
                    }
                    receiptObj.put("listProduct", listCartProductArr);
                    cartObj.put("receiptOut", receiptObj);

                    cartObj.put("totalServiceCharges", wholePackCart.getTotalServiceCharges());
                    cartObj.put("totalSST", wholePackCart.getTotalSST());
                    cartObj.put("totalRoundingAdjustment", wholePackCart.getTotalRoundingAdjustment());
                    cartObj.put("typePayment", wholePackCart.getTypePayment());
                    cartObj.put("totalPayment", wholePackCart.getTotalPayment());

                    // cartObj is embedded through its JSONObject toString form, next to the Gson
                    // text of the cashier.
                    String cartJson = ""
                            + "{"
                            + "\"cashierInfo\":"
                            + cashierInfoJson
                            + ", \"cart\":"
                            + cartObj
                            + "}"
                            + "";
                    if (h + 1 != listPostReceipt.size()) {
                        cartJson += ",";
                    }

                    sbMainJson.append(cartJson);

                }
                sbMainJson.append("]");

                sbMainJson.append("}");

                // Reparsing the assembled text checks that the hand-joined pieces form valid JSON.
                // A malformed result throws JSONException, which gives FAILED before any network
                // call is made. The parsed sales array is used only to log its count.
                JSONObject NewJsonObj = new JSONObject(sbMainJson.toString());
                JSONArray salesArray = NewJsonObj.getJSONArray("sales");
                Log.d(tag, "doInBackground post sales count: " + salesArray.length());

                // Connect and write timeouts of 20 s and a read timeout of 10 s; an exception
                // whose text contains "timeout" becomes TIMEOUT in the IOException catch.
                OkHttpClient client = new OkHttpClient()
                        .newBuilder()
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .writeTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();

                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                // OkHttp encodes the string with the charset named in the media type, here UTF-8.
                RequestBody body = RequestBody.create(mediaType, sbMainJson.toString());

                Request request = new Request.Builder()
                        .url(webApiDomain + "/api/CloseReport")
                        .method("POST", body)
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();

                // Synchronous call, allowed because this is the worker thread; the Firebase
                // Performance wrapper records the request while executing it.
                Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
                Log.d(tag, "doInBackground: " + okHttpResp.code());
                // Only status 202 counts as success; any other code, 200 included, goes to the
                // NOT_COMPLETE_UPLOAD branch and leaves local data unchanged.
                if (okHttpResp.code() == 202) {
                    // An empty body falls back to "{}", which then fails at new_close_report with
                    // a JSONException and ends as FAILED.
                    String a = "{}";
                    if(okHttpResp.body() != null){
                        a = Objects.requireNonNull(okHttpResp.body()).string();
                    }

                    // The reply must hold new_close_report, list_closing_receipt,
                    // receipt_differ_close_no and report_differ_close_no, or a JSONException gives
                    // FAILED. all_receipt is optional and only logged, but when it is present
                    // listPayment must also be present.
                    JSONObject wholeObj = new JSONObject(a);
                    JSONObject closeReportObj = wholeObj.getJSONObject("new_close_report");
                    JSONArray orderPaymentTypeArr = closeReportObj.getJSONArray("order_payment_type");

                    if(wholeObj.has("all_receipt")){
                        JSONArray all = wholeObj.getJSONArray("all_receipt");
                        Log.d(tag, "doInBackground: " + all.toString(4));
                        JSONArray allPayment = wholeObj.getJSONArray("listPayment");
                        Log.d(tag, "doInBackground: " + allPayment.toString(4));
                    }

                    // The server's closing_no becomes the closing number for the report and for
                    // the float and close-report records written below. Amounts arrive as doubles
                    // and are narrowed to float.
                    MdlDataCloseReport closeReport = new MdlDataCloseReport(closeReportObj.getInt("closing_no"));
                    closeReport.setReportDt(closeReportObj.getString("report_dt"));
                    closeReport.setTotalSale((float) closeReportObj.getDouble("total_sale"));
                    closeReport.setCashSales((float) closeReportObj.getDouble("cash_sales"));
                    closeReport.setCashInDrawer((float) closeReportObj.getDouble("cash_in_drawer"));
                    closeReport.setFloatIn((float) closeReportObj.getDouble("float_in"));
                    closeReport.setFloatOut((float) closeReportObj.getDouble("float_out"));

                    List<MdlOrderPaymentType> listOrderPaymentType = new ArrayList<>();
                    // Each payment type carries a list_pay_sale array of per-date groups with
                    // transaction count, total and average.
                    for (int i = 0; i < orderPaymentTypeArr.length(); i++) {
                        JSONObject orderPaymentTypeObj = orderPaymentTypeArr.getJSONObject(i);

                        MdlOrderPaymentType orderPaymentType = new MdlOrderPaymentType(orderPaymentTypeObj.getString("payment_type"));
                        JSONArray paySaleArr = orderPaymentTypeObj.getJSONArray("list_pay_sale");
                        for (int k = 0; k < paySaleArr.length(); k++) {
                            JSONObject paySaleObj = paySaleArr.getJSONObject(k);

                            MdlOrderSale orderSale = new MdlOrderSale();
                            orderSale.setGroupDt(paySaleObj.getString("group_date"));
                            orderSale.setTotalTrans(paySaleObj.getInt("total_trans"));
                            orderSale.setTotal((float) paySaleObj.getDouble("total"));
                            orderSale.setAvgSales((float) paySaleObj.getDouble("avg_sales"));

                            orderPaymentType.getListPaySale().add(orderSale);
                        }

                        listOrderPaymentType.add(orderPaymentType);
                    }
                    closeReport.setOrderPaymentType(listOrderPaymentType);

                    //refund summary
                    JSONArray refundArr = closeReportObj.getJSONArray("refund_summary");
                    List<MdlSimpleSummaryReport> listRefund = new ArrayList<>();
                    for (int i = 0; i < refundArr.length(); i++){
                        JSONObject refundObj = refundArr.getJSONObject(i);
                        // Refund groups use total_amt for the amount, while pay-sale groups use
                        // total.
                        MdlSimpleSummaryReport refund = new MdlSimpleSummaryReport(
                                refundObj.getString("group_date"),
                                refundObj.getInt("total_trans"),
                                (float) refundObj.getDouble("total_amt")
                        );
                        listRefund.add(refund);
                    }

                    closeReport.setRefund(listRefund);

                    //update status receipt
                    SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(tag);
                    // Receipts closed in this report, with lowercase keys status and runNo. A
                    // "REFUNDED" status maps to REFUNDED_CLOSE and any other value to CLOSE. Each
                    // receipt is matched by run number and given this report's closing number.
                    JSONArray receiptClosed = wholeObj.getJSONArray("list_closing_receipt");
                    Log.d(tag, "doInBackground closed: " + receiptClosed.toString(4));
                    for (int i = 0; i < receiptClosed.length(); i++) {
                        JSONObject receipt = receiptClosed.getJSONObject(i);
                        String status;

                        if(receipt.getString("status").equals("REFUNDED")){
                            status = CartReceipt_Constant.STATUS_RECEIPT.REFUNDED_CLOSE.getValue();
                        }else{
                            status = CartReceipt_Constant.STATUS_RECEIPT.CLOSE.getValue();
                        }

                        // A runNo that is not numeric throws NumberFormatException, which gives
                        // FAILED through the general catch. Updates already written for earlier
                        // entries stay in place.
                        CartReceipt_Constant.updateReceiptStatusForClosingFromRunNo(
                                dbWrite,
                                Integer.parseInt(receipt.getString("runNo")),
                                closeReport.getClosingNo(),
                                status
                        );
                    }
                    // The write handle is closed and reopened between the two update loops through
                    // the helper's own open and close methods.
                    dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, tag);

                    dbWrite = dataSqlHelper.getWritableDatabase_(tag);
                    // Receipts the server already holds under another closing number, with
                    // capitalized keys Status, ReceiptNo and ClosingNo. ReceiptNo is passed as the
                    // run number, and each receipt keeps its own ClosingNo, not the new one.
                    JSONArray receiptAlreadyClose = wholeObj.getJSONArray("receipt_differ_close_no");
                    Log.d(tag, "doInBackground already close: " + receiptAlreadyClose.toString(4));
                    for (int i = 0; i < receiptAlreadyClose.length(); i++) {
                        JSONObject receipt = receiptAlreadyClose.getJSONObject(i);
                        String status;

                        if(receipt.getString("Status").equals("REFUNDED")){
                            status = CartReceipt_Constant.STATUS_RECEIPT.REFUNDED_CLOSE.getValue();
                        }else{
                            status = CartReceipt_Constant.STATUS_RECEIPT.CLOSE.getValue();
                        }

                        CartReceipt_Constant.updateReceiptStatusForClosingFromRunNo(
                                dbWrite,
                                Integer.parseInt(receipt.getString("ReceiptNo")),
                                Integer.parseInt(receipt.getString("ClosingNo")),
                                status
                        );
                    }
                    dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, tag);

                    // Runs only after both receipt loops succeed, so a parse failure above leaves
                    // the float records and close-report table untouched.
                    FloatMaintenance_Constant.updateClosingNo(dataSqlHelper, closeReport.getClosingNo());
                    CloseReport_Constant.insertCloseReport(dataSqlHelper, closeReport.getClosingNo());

                    // Other close reports the server holds under different closing numbers are
                    // recorded locally with their created_dt.
                    JSONArray arrCloseReport = wholeObj.getJSONArray("report_differ_close_no");
                    for (int i = 0; i < arrCloseReport.length(); i++) {
                        JSONObject obj = arrCloseReport.getJSONObject(i);
                        Log.d(tag, "doInBackground: " + obj.toString(4));

                        CloseReport_Constant.insertCloseReportOnDate(dataSqlHelper, Integer.parseInt(obj.getString("ClosingNo")), obj.getString("created_dt"));
                    }

                    // The only path that produces SUCCESS and hands the report to the caller.
                    res.setObj(closeReport);
                    res.setError(false);
                    res.setResponse(EHttpResponse.SUCCESS);

                } else {
                    if(okHttpResp.body() != null){
                        String b = okHttpResp.body().string();
                        Log.d(tag, "doInBackground failed: " + b);
                    }
                    // Not marked as an error, so onPostExecute shows the api_timeout message
                    // rather than exception text.
                    res.setError(false);
                    res.setResponse(EHttpResponse.NOT_COMPLETE_UPLOAD);
                }
                // The database upload follows both HTTP branches but is skipped when an exception
                // jumps to a catch. It runs before onPostExecute, so the dialog stays up for up to
                // its 120 s read timeout.
                onPostLocalDatabase();
            } catch (JSONException je) {
                Log.e(tag, "doInBackground je: " + je);
                res.setError(true);
                res.setResponse(EHttpResponse.FAILED);
                res.setException(je);
            } catch (IOException e) {
                Log.e(tag, "doInBackground io: " + e);
                res.setError(true);
                res.setResponse(EHttpResponse.ERROR_CONNECTION);
                res.setException(e);
                // Timeouts are found by a case-sensitive substring test on the exception's
                // toString. The class name SocketTimeoutException alone does not match because of
                // its capital T, so the message text decides whether TIMEOUT replaces
                // ERROR_CONNECTION.
                String a = "" + e;
                if (a.contains("timeout")) {
                    // Treated as a non-error so the alert shows the api_timeout string rather than
                    // the exception.
                    res.setError(false);
                    res.setResponse(EHttpResponse.TIMEOUT);
                }
            } catch (Exception e) {
                Log.e(tag, "doInBackground general: " + e);
                res.setError(true);
                res.setResponse(EHttpResponse.FAILED);
                res.setException(e);
            }

            return res;
        }

        /**
         * Runs on the UI thread after the worker finishes; it releases the dialog and database
         * before dispatching the result.
         */
        @Override
        protected void onPostExecute(MdlResponseRequest<MdlDataCloseReport> res) {
            super.onPostExecute(res);
            if(dialog != null){
                if(dialog.isShowing()){
                    dialog.dismiss();
                }
            }
            // Safe point to close: the worker thread has finished all database work for this task.
            dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

            //backup local database
            Utils.onBackUpLocalDatabase(context);

            // The callback fires only on SUCCESS. TIMEOUT, NOT_COMPLETE_UPLOAD and
            // ERROR_CONNECTION share one alert, and response codes without a case produce no UI
            // here. When the error flag is set, the exception's toString is shown as the alert
            // message.
            if(!res.isError()){
                switch (res.getResponse()){
                    case SUCCESS:
                        callback.onCloseReport(res.getObj());
                        break;
                    case TIMEOUT:
                    case NOT_COMPLETE_UPLOAD:
                    case ERROR_CONNECTION:
                        Utils.showAlert(context,
                                context.getString(R.string.lbl_alert),
                                context.getString(R.string.api_timeout));
                        break;
                }
            }else {
                Utils.showAlert(context, context.getString(R.string.lbl_alert), "" + res.getException());
            }
        }

        // copies the local database to the app cache folder and uploads that copy
        void onPostLocalDatabase(){
            // Anything thrown before the try below, such as from these string calls, is not caught
            // here. It reaches doInBackground's catch clauses and replaces the response with
            // FAILED.
            MdlCashierInfo cashier = Cashier_Constant.getCashierCurr(dataSqlHelper);

            String dbRealName = "downloaded_data";
            // Upload name joins outlet id and terminal with hyphens turned into underscores; for
            // example outlet "A-1" and terminal "T-2" give "A_1_T_2".
            String databaseFileName = cashier.getOutletId().replaceAll("-", "_") + "_" + cashier.getTerminal().replaceAll("-", "_");
            try {
                File sd = Environment.getDataDirectory();
                // Path of the app's own SQLite file under the platform data directory, joined from
                // the package name and the database name.
                String currentDBPath = "/data/" + context.getPackageName() + "/databases/" + dbRealName;
                File currentDB = new File(sd, currentDBPath);

                File backupDB = new File(context.getCacheDir(), databaseFileName);

                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                // Copies the whole file through channels into the cache directory, so the upload
                // reads a snapshot and not the live file.
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();

                // Reads the cached copy fully into memory in 1024-byte chunks; the whole database
                // is held as one byte array for the request body.
                InputStream iStream = new FileInputStream(backupDB);
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int len = 0;
                while ((len = iStream.read(buffer)) != -1) {
                    byteBuffer.write(buffer, 0, len);
                }
                iStream.close();

                byte[] byteArray = byteBuffer.toByteArray();
                // Short connect and write timeouts but a 120 s read timeout, presumably allowing
                // for a slow server reply to a large upload.
                OkHttpClient client = new OkHttpClient()
                        .newBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(120, TimeUnit.SECONDS)
                        .build();

                // Multipart form with terminal, outlet_id, database_version and the file part
                // local_db, named with the outlet and terminal name built above.
                RequestBody body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("terminal", cashier.getTerminal())
                        .addFormDataPart("outlet_id", cashier.getOutletId())
                        .addFormDataPart("database_version", String.valueOf(76))
                        .addFormDataPart("local_db", databaseFileName, RequestBody.create(MediaType.parse("application/octet-stream"), byteArray))
                        .build();

                Request request = new Request.Builder()
                        .url("https://db-backup.example/backup_api/api/NativeDatabase")
                        .method("POST", body)
                        .build();

                // The upload's outcome is not checked, so it never changes the close-report
                // response.
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                response.code();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "doInBackground: " + e);
            } catch (IOException e) {
                Log.e(TAG, "doInBackground: " + e);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates a new task for every call, because an AsyncTask instance can execute only once. It
     * must be called on the UI thread, since the constructor shows a dialog and AsyncTask.execute
     * requires that thread.
     */
    public void requestComplete(Context context, IPOSTCloseReport callback, String cashierID){
        new POSTRequest(context, callback).execute(cashierID);
    }
}
