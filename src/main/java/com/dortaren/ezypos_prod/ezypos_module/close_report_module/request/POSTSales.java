/*
 * Uploads every locally stored PAID sales receipt to the web API in one batch, then resyncs the
 * terminal's cashier record from the server. requestComplete starts a POSTRequest task whose
 * constructor shows a non-cancelable progress dialog. doInBackground reads receipts, customers and
 * cart lines through the shared SQLite helper, builds a JSON array with one cashier-plus-cart
 * object per receipt, posts it, and on HTTP 202 marks those receipts POST. Whatever the upload
 * outcome, it then calls onCashier to refresh the run number and terminal details, and
 * onPostExecute dismisses the dialog, closes the database and reports through ICompletePOSTSales
 * or an alert. onPostLocalDatabase separately copies the local database file and posts it as a
 * multipart upload.
 */
package com.dortaren.ezypos_prod.ezypos_module.close_report_module.request;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Constant_Sales;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartCustomer_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Product_Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.core.AsyncTask;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POSTSales {
    private static final String TAG = "POSTSales";

    /**
     * Callbacks run from onPostExecute after the dialog is dismissed; neither is called when the
     * task ends as FAILED or with a connection error, which instead produce no callback or an
     * alert.
     */
    public interface ICompletePOSTSales {
        /**
         * Called when the server answers the sales bundle with any status other than 202, so every
         * receipt is still PAID and will be sent again next time.
         */
        void onNotFullCompleteUploadSale();
        /**
         * Called only after a 202 reply, once every sent receipt has been marked POST locally.
         */
        void onCompletePOSTSales();
    }

    /**
     * Must be called on the UI thread, because the task's constructor inflates and shows a dialog
     * with ctx before execute runs. The cashierInfo passed here is kept only for
     * onPostLocalDatabase; the sales upload reloads the cashier from the database.
     */
    public void requestComplete(String URL_SAVE, String cashierID, MdlCashierInfo cashierInfo, Context ctx, ICompletePOSTSales iRequestComplete) {
        new POSTSales.POSTRequest(ctx, iRequestComplete, cashierInfo).execute(cashierID, URL_SAVE);
    }

    /**
     * The EHttpResponse value set on the result in doInBackground is what picks the callback or
     * alert in onPostExecute.
     */
    class POSTRequest extends AsyncTask<String,Integer, MdlResponseRequest<Boolean>> {
        /**
         * Both are read from preferences once in the constructor, so later preference changes are
         * not seen by a running task.
         */
        String deviceID,webApiDomain;
        /**
         * Opened in the constructor, shared by doInBackground and onCashier, and closed in
         * onPostExecute, so it must not be used after the task finishes.
         */
        private DownloadedDataSqlHelper dataSqlHelper;
        /**
         * Holds the MEMBER_ID preference value, which replaces the id of the stored cashier record
         * in the uploaded JSON.
         */
        private String cashierID;
        private ICompletePOSTSales callback;
        /**
         * Read only by onPostLocalDatabase, for the backup file name and the terminal and outlet
         * form fields.
         */
        private MdlCashierInfo cashierInfo;
        /**
         * Must be a context that can host dialogs, since it is used for the progress dialog and
         * for alerts in onPostExecute.
         */
        private Context context;

        public POSTRequest(Context context, ICompletePOSTSales callback, MdlCashierInfo cashierInfo) {
            this.context = context;
            this.callback = callback;
            // Falls back to an empty string when MEMBER_ID is absent, and that empty id is then
            // sent with every receipt.
            cashierID = EzyPosApplication.getSharedPreferences().getString("MEMBER_ID","");
            webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain","");
            this.cashierInfo = cashierInfo;
            deviceID = EzyPosApplication.getSharedPreferences_Merchant_Branch().getString("current_device_id", "");
            // The helper is created per task; onPostExecute closes it under the name POSTSales.
            dataSqlHelper = new DownloadedDataSqlHelper(context);
            View v = LayoutInflater.from(context).inflate(R.layout.loading_indeterminate_progress_bar, null);
            ((TextView) v.findViewById(R.id.tv_message)).setText("Uploading Sales...");
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(v);
            // Non-cancelable so the dialog cannot be dismissed while the upload runs; only
            // onPostExecute dismisses it.
            dialogBuilder.setCancelable(false);
            dialog = dialogBuilder.create();
            dialog.show();
        }
        /**
         * These null initializers run before the constructor body, so the dialog built in the
         * constructor is not overwritten.
         */
        AlertDialog.Builder dialogBuilder = null;
        AlertDialog dialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The constructor already showed the dialog, so this only shows it again if it was
            // hidden between construction and execute.
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }

        @Override
        protected MdlResponseRequest<Boolean> doInBackground(String... strings) {
            // The result starts as FAILED; a network I/O exception becomes ERROR_CONNECTION, and any
            // other exception in the try block reaches onPostExecute as FAILED and falls to the
            // default branch with no callback and no alert.
            MdlResponseRequest<Boolean> res = new MdlResponseRequest<>();
            res.setResponse(EHttpResponse.FAILED);
            Response okHttpResp = null;
            try {
                // The stored cashier is reloaded here rather than taken from the constructor
                // argument, and its id is replaced before Gson serializes it once for all
                // receipts.
                MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
                cashierInfo.setId(cashierID);
                Gson gson = new Gson();
                String cashierInfoJson = gson.toJson(cashierInfo);

                // Only PAID receipts are selected; receipts already set to POST by an earlier 202
                // reply are skipped, while a failed upload leaves the same receipts to be sent
                // again.
                List<MdlCartReceipt> receiptList = CartReceipt_Constant.getReceiptOnStatus(dataSqlHelper, CartReceipt_Constant.STATUS_RECEIPT.PAID);
                for (int i = 0; i < receiptList.size(); i++) {
                    // The customer attached here is what customerInfo is built from below; if this
                    // lookup yields null, the member-level call below throws and the whole batch
                    // ends as FAILED.
                    receiptList.get(i).setCustomerInfo(CartCustomer_Constant.getCustomerOnReceipt(dataSqlHelper, receiptList.get(i).getReceiptID()));
                    receiptList.get(i).setListProduct(CartProduct_Constant.getCartProductOnReceiptID(dataSqlHelper, receiptList.get(i).getReceiptID()));
                }

                // The array is assembled as text because each element splices the Gson cashier
                // string beside an org.json cart object.
                StringBuilder sbMainJson = new StringBuilder();
                sbMainJson.append("[");
                for (int h = 0; h < receiptList.size(); h++) {
                    MdlCartReceipt receipt = receiptList.get(h);
                    // Line items for the JSON come from this freshly loaded cart, not from the
                    // product list attached to the receipt above.
                    MdlWholePackCart wholePackCart = UtilsWholeCart.getCart(dataSqlHelper, receipt.getReceiptID());
                    MdlCustomerInfo customer = receipt.getCustomerInfo();
                    for (int i = 0; i < wholePackCart.getReceiptOut().getListProduct().size(); i++) {
                        MdlCartProduct cartProduct = wholePackCart.getReceiptOut().getListProduct().get(i);
                        // The lookup is made at the customer's member level; null means the exact
                        // barcode is not found in the local product table.
                        MdlProduct product = Product_Constant.getProductByBarcode(dataSqlHelper, cartProduct.getBarcode(), customer.getMember_level());
                        if (product == null) {
                            // Retry with the base barcode of a weighed item
                            String extractWeightProductBarcode = Constant_Sales.extractBarcodeForWeight(cartProduct.getBarcode());
                            // An empty string means no base barcode could be derived, so the
                            // product stays null and null is set on the cart line.
                            if (!extractWeightProductBarcode.equals("")) {
                                product = Product_Constant.getProductByBarcode(dataSqlHelper, extractWeightProductBarcode, customer.getMember_level());
                            }
                        }

                        wholePackCart.getReceiptOut().getListProduct().get(i).setProduct(product);
                    }
                    // The key names in these objects are what the SalesBundle endpoint receives,
                    // so renaming a key changes the uploaded data.
                    JSONObject cartObj = new JSONObject();
                    cartObj.put("totalVolume", wholePackCart.getTotalVolume());
                    cartObj.put("totalCharges", wholePackCart.getTotalCharges());
                    cartObj.put("totalNetCharges", wholePackCart.getTotalNetCharges());

                    JSONObject receiptObj = new JSONObject();
                    receiptObj.put("itemID", receipt.getItemID());
                    receiptObj.put("receiptID", receipt.getReceiptID());
                    receiptObj.put("orderNo", receipt.getOrderNo());

                    receiptObj.put("paymentType", receipt.getPaymentType());
                    receiptObj.put("payment_cash_total", receipt.getPayment_cash_total());
                    receiptObj.put("inputNonCashTransaction", receipt.getInputNonCashTransaction());
                    receiptObj.put("status", receipt.getStatus());
                    receiptObj.put("run_no", receipt.getRun_no());
                    receiptObj.put("closingNo", receipt.getClosingNo());
                    receiptObj.put("deliveryFee", receipt.getDeliveryFee());
                    receiptObj.put("orderType", receipt.getOrderType());
                    receiptObj.put("createdDate", receipt.getCreatedDate());


                    receiptObj.put("isDiscountInAmount", receipt.isDiscountInAmount());
                    receiptObj.put("amountDiscount", receipt.getAmountDiscount());
                    receiptObj.put("amountPromotion", receipt.getAmountPromotion());
                    receiptObj.put("gkashReceiptReferenceNo", receipt.getGkashReceiptReferenceNo());
                    receiptObj.put("cashVoucherSerialNo", receipt.getCashVoucherSerialNo());
                    receiptObj.put("cashVoucherAmount", receipt.getCashVoucherAmount());
                    receiptObj.put("sstPercent", receipt.getSst_percent());
                    receiptObj.put("serviceChargesPercent", receipt.getServiceCharges());

                    // Customer fields are nested under receiptOut as customerInfo, not placed at
                    // cart level.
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

                    JSONArray listCartProductArr = new JSONArray();

                    // This second pass over the same cart lines serializes them after the product
                    // lookups above.
                    for (MdlCartProduct cp: wholePackCart.getReceiptOut().getListProduct()) {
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
                        // The line's add-on name and price are sent under the keys optionName and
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
                        cp.getProduct();
                        JSONObject productObj = new JSONObject();
                        cartProductObj.put("product", productObj);

                        listCartProductArr.put(cartProductObj);
                    }

                    receiptObj.put("listProduct", listCartProductArr);

                    // The receipt object, with its customer and line items, is nested inside the
                    // cart as receiptOut, beside the cart totals.
                    cartObj.put("receiptOut", receiptObj);

                    cartObj.put("totalServiceCharges", wholePackCart.getTotalServiceCharges());
                    cartObj.put("totalSST", wholePackCart.getTotalSST());
                    cartObj.put("totalRoundingAdjustment", wholePackCart.getTotalRoundingAdjustment());
                    cartObj.put("typePayment", wholePackCart.getTypePayment());
                    cartObj.put("totalPayment", wholePackCart.getTotalPayment());
                    // Each element pairs the same cashier JSON with one cart, giving text such as
                    // {"cashierInfo":{...}, "cart":{...}}.
                    String cartJson =  "{\"cashierInfo\":" + cashierInfoJson + ", \"cart\":" + cartObj + "}";
                    // The comma goes after every element but the last: with three receipts, commas
                    // follow h = 0 and h = 1, giving [a,b,c].
                    if (h + 1 != receiptList.size()) {
                        cartJson += ",";
                    }
                    sbMainJson.append(cartJson);
                }
                // With no PAID receipts the body is just [] and is still posted.
                sbMainJson.append("]");
                Log.d(TAG, "doInBackground: " + sbMainJson.toString());

                // A connect or write wait over 20 seconds, or a read wait over 10, raises an
                // IOException that becomes ERROR_CONNECTION.
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .writeTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(mediaType, sbMainJson.toString());
                Request request = new Request.Builder()
                        .url(webApiDomain + "/api/SalesBundle")
                        .method("POST", body)
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();
                okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
                Log.d(TAG, "doInBackground: " + okHttpResp.code());
                // Only 202 counts as success; any other status, including 200, leaves every
                // receipt PAID and reports NOT_COMPLETE_UPLOAD.
                if (okHttpResp.code() == 202) {
                    // Receipts are marked POST from the same list that was serialized, so receipts
                    // paid during the upload are not marked.
                    for (int h = 0; h < receiptList.size(); h++) {
                        MdlCartReceipt receipt = receiptList.get(h);
                        CartReceipt_Constant.updateReceiptStatus(dataSqlHelper, receipt.getReceiptID(), CartReceipt_Constant.STATUS_RECEIPT.POST.getValue());
                    }
                    res.setResponse(EHttpResponse.SUCCESS);
                } else {
                    res.setResponse(EHttpResponse.NOT_COMPLETE_UPLOAD);
                }
            } catch (JSONException je) {
                Log.e(TAG, "doInBackground json: " + je);
            } catch (IOException ioe) {
                Log.e(TAG, "doInBackground io: " + ioe);
                res.setResponse(EHttpResponse.ERROR_CONNECTION);
            } catch (Exception e) {
                Log.e(TAG, "doInBackground general: " + e);
            }
            // Runs after the try block whatever its outcome, so the cashier sync happens even when
            // the sales upload failed, and it finishes before onPostExecute closes the database.
            onCashier("", deviceID);
            return res;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<Boolean> res) {
            super.onPostExecute(res);
            // Dismissed first so any alert shown below is not hidden behind the progress dialog.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Closed only after doInBackground returns, because both the upload and onCashier read
            // through this helper.
            dataSqlHelper.closeDatabase(dataSqlHelper, "POSTSales");
            // FAILED matches no case, so a JSON or general failure ends silently with neither
            // callback fired.
            if (!res.isError()) {
                switch (res.getResponse()) {
                    case SUCCESS: {
                        callback.onCompletePOSTSales();
                        break;
                    }
                    case NOT_COMPLETE_UPLOAD: {
                        callback.onNotFullCompleteUploadSale();
                        break;
                    }
                    case ERROR_CONNECTION: {
                        // A timeout or other network I/O failure shows the API timeout message and
                        // calls neither callback.
                        Utils.showAlert(context, context.getString(R.string.lbl_alert), context.getString(R.string.api_timeout));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } else {
                // The alert text is the result's exception converted with string concatenation, so
                // a null exception shows as null.
                Utils.showAlert(context, context.getString(R.string.lbl_alert), res.getException() + "");
            }
        }

        /**
         * Posts branch, terminal and device id to PosSysCashier and, on HTTP 200, rewrites the
         * local cashier's run number and terminal details from the reply; any other status leaves
         * the local record as it was, and JSON or I/O errors are only logged.
         */
        void onCashier (String cashierCode, String deviceId) {
            Response okHttpResp = null;

            // Stays {} when the 200 reply has no body, in which case the first getString throws
            // JSONException and nothing is written.
            String responseBody = "{}";
            // The request fields come from the stored cashier record, not from the one passed to
            // the constructor.
            MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
            try {
                String url = webApiDomain + "/api/PosSysCashier";
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .build();
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

                JSONObject mainObj = new JSONObject();

                mainObj.put("branch", cashierInfo.getOutletId());
                mainObj.put("terminal", cashierInfo.getTerminal());
                mainObj.put("device_id", deviceId);
                Log.d(TAG, "onCashier: " + mainObj.toString(4));
                RequestBody body = RequestBody.create(mediaType,mainObj.toString());
                Request request = new Request.Builder()
                        .url(url)
                        .method("POST", body)
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();
                okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));

                switch (okHttpResp.code()) {
                    case 200 :
                        if (okHttpResp.body() != null) {
                            responseBody = Objects.requireNonNull(okHttpResp.body()).string();
                        }

                        JSONObject responseObj = new JSONObject(responseBody);

                            // Every key is read with getString or getInt, which throw on a missing
                            // key, so a reply missing any field skips both database updates below.
                            cashierInfo = new MdlCashierInfo();
                            cashierInfo.setTerminal             (responseObj.getString("Terminal"));
                            cashierInfo.setMerchantId           (responseObj.getString("MerchantID"));
                            cashierInfo.setMerchantName         (responseObj.getString("MerchantName"));
                            cashierInfo.setOutletId             (responseObj.getString("OutletId"));
                            cashierInfo.setBusinessRegisterId   (responseObj.getString("BussinessRegisterId"));
                            cashierInfo.setOutletName           (responseObj.getString("OutletName"));
                            cashierInfo.setOutletAddress        (responseObj.getString("OutletAddress"));
                            cashierInfo.setOutletTel            (responseObj.getString("OutletTel"));
                            cashierInfo.setOutletFax            (responseObj.getString("OutletFax"));
                            cashierInfo.setRunNo                (responseObj.getInt("Runno"));
                            cashierInfo.setHeaderReceipt1       (responseObj.getString("HeaderReceipt1"));
                            cashierInfo.setHeaderReceipt2       (responseObj.getString("HeaderReceipt2"));
                            cashierInfo.setHeaderReceipt3       (responseObj.getString("HeaderReceipt3"));
                            cashierInfo.setHeaderReceipt4       (responseObj.getString("HeaderReceipt4"));
                            cashierInfo.setHeaderReceipt5       (responseObj.getString("HeaderReceipt5"));
                            cashierInfo.setFooterReceipt1       (responseObj.getString("FooterReceipt1"));
                            cashierInfo.setFooterReceipt2       (responseObj.getString("FooterReceipt2"));
                            cashierInfo.setFooterReceipt3       (responseObj.getString("FooterReceipt3"));
                            cashierInfo.setFooterReceipt4       (responseObj.getString("FooterReceipt4"));
                            cashierInfo.setFooterReceipt5       (responseObj.getString("FooterReceipt5"));
                            cashierInfo.setDeviceId             (responseObj.getString("DeviceID"));
                            // The server's run number passes through Utils.refreshRunNo before it
                            // is stored, and it is written before the terminal details are
                            // updated.
                            Cashier_Constant.updateOnSyncRunNoCashierOnId(dataSqlHelper, Utils.refreshRunNo(dataSqlHelper, cashierInfo.getRunNo()));
                            Cashier_Constant.updateTerminal(dataSqlHelper, cashierInfo);

                        break;
                    default:
                        break;
                }

            } catch (JSONException | IOException e) {
                Log.e(TAG, "onPriceCount: " + e);
            } finally {
                // Closed in finally so the connection is released on every path, including JSON
                // errors after the reply arrived.
                if (okHttpResp != null) {
                    okHttpResp.close();
                }
            }
        }

        /**
         * Copies the local downloaded_data database into the cache directory under a name built
         * from outlet and terminal, reads that copy fully into memory, and posts it as multipart
         * form data; every exception is caught, and only file and I/O errors are logged.
         */
        void onPostLocalDatabase() {
            // Hyphens become underscores, so outlet A-1 with terminal T-02 gives the file name
            // A_1_T_02.
            String databaseFileName = cashierInfo.getOutletId().replaceAll("-","_") + "_" + cashierInfo.getTerminal().replaceAll("-","_");
            try {
                File data = Environment.getDataDirectory();
                // Resolves under the system data directory to the app's databases folder, where
                // the local database file is named downloaded_data.
                String currentDBPath= "/data/"+ context.getPackageName() +"/databases/downloaded_data";
                File currentDB = new File(data, currentDBPath);
                String rootFolder = context.getCacheDir().toString();
                File backupDB = new File(rootFolder + "/" + databaseFileName);
                // transferFrom copies from position 0 for the source's full size, replacing any
                // earlier copy with the same name.
                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                // The copy is read in 1024-byte chunks into one array, so the whole database is
                // held in memory while the upload runs.
                InputStream inputStream = new FileInputStream(backupDB);
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];

                int len = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                    byteBuffer.write(buffer, 0, len);
                }
                byte[] byteArray = byteBuffer.toByteArray();
                // Connect and write give up after 5 seconds, while the server gets up to 120
                // seconds to respond.
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(120, TimeUnit.SECONDS)
                        .build();
                // The form carries terminal, outlet_id, a fixed database_version of 76 and the
                // file bytes as local_db with the built file name.
                RequestBody body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("terminal", cashierInfo.getTerminal())
                        .addFormDataPart("outlet_id", cashierInfo.getOutletId())
                        .addFormDataPart("database_version", String.valueOf(76))
                        .addFormDataPart("local_db",databaseFileName,RequestBody.create(MediaType.parse("application/octet-stream"),byteArray))
                        .build();
                Request request = new Request.Builder()
                        .url("https://dbupload.example/pos_api/api/NativeDatabase")
                        .method("POST", body)
                        .build();
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                response.code();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "doInBackground: " + e );
            } catch (IOException e) {
                Log.e(TAG, "doInBackground: " + e );
            } catch (Exception e) {

            }
        }

    }
}
