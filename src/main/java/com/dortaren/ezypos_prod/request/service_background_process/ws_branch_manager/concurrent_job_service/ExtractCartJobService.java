/*
 * Fetches one ordered item for a group from the POS share API and prints it on a Wi-Fi printer
 * from a background job. onHandleWork unpacks the intent extras and calls getProduct, which
 * returns a cart holding that single product. It hands that cart to a place-order printer probe
 * for the given IP. On a successful print it calls updateProductPrint on a fresh thread and
 * reports success through WsPrintSignals; when the printer is not ready it reports failure with a
 * message. If the fetch yields no cart or throws, only a log line may be written and no result is
 * sent.
 */
package com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.concurrent_job_service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuProductCart;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuTableCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.printer_module2.wifi.order.EscWifiPrinterPlaceOrderProbe;
import com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.helper.WsPrintSignals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtractCartJobService extends JobIntentService {
    /**
     * TAG serves both as the log tag and as the extra key for the cashier Parcelable; every other
     * extra key is built by prefixing it.
     */
    public static final String TAG = "ExtractCartJobService";
    public static final String TAG_TERMINAL = TAG + "_terminal_order";
    public static final String TAG_ORDER = TAG + "_order";
    public static final String TAG_ID = TAG + "_id";
    public static final String TAG_IP = TAG + "_ip";
    public static final String TAG_PROCESS = TAG + "_process";
    /**
     * JobIntentService needs one fixed job ID per service class, and all work for this class is
     * queued under it.
     */
    public static final int JOB_ID = 13126;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, ExtractCartJobService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Any extra may be absent and then arrives as null; the values are passed on unchecked to
        // the HTTP calls and the probe.
        MdlCashierInfo cashierInfo = intent.getParcelableExtra(TAG);
        final String order = intent.getStringExtra(TAG_ORDER);
        final String terminal = intent.getStringExtra(TAG_TERMINAL);
        final String id = intent.getStringExtra(TAG_ID);
        final String ip = intent.getStringExtra(TAG_IP);
        final String process = intent.getStringExtra(TAG_PROCESS);
        try {
            // Blocking network work is allowed here because onHandleWork runs on the
            // JobIntentService worker thread; a null cart means a non-200 reply or a missing body,
            // and the job then ends without sending any result.
            MdlEmenuTableCart itemObj = getProduct(id, ip, process);
            if (itemObj != null) {
                // The timeouts 80000 and 3000 go to the probe builder as given; their units are
                // defined by that builder.
                EscWifiPrinterPlaceOrderProbe orderProbe = new EscWifiPrinterPlaceOrderProbe.Builder()
                        .timeouts(80000, 3000).build();
                // The probe checks the printer at ip before printing the cart; the first callback
                // runs on success, the second receives the not-ready reason.
                orderProbe.runIfReady(ip, process, cashierInfo, terminal, itemObj, () -> {
                    // Results are posted to the main looper, and updateProductPrint runs on its
                    // own thread so its blocking HTTP call stays off the main thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        new Thread(() -> updateProductPrint(id, process)).start();
                        WsPrintSignals.sendJobResult(getApplicationContext(),
                                order, id, ip, process, true, "");
                    });
                }, result -> {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        String msg = "accept: Printer " + ip + " not ready: " + result;
                        WsPrintSignals.sendJobResult(getApplicationContext(),
                                order, id, ip, process, false, msg);
                    });
                });
            }
        } catch (IOException | JSONException e) {
            // Network and parse failures end the job with only this log line, so the caller gets
            // no job result for them.
            Log.e(TAG, "onHandleWork: " + e);
        } catch (Exception e) {
            Log.e(TAG, "onHandleWork: " + e);
        }
    }

    /**
     * Sends group_id, ip and process as a JSON POST and maps the reply into a table cart with
     * exactly one product line; returns null if the body cannot be built, the status is not 200 or
     * the body is missing.
     */
    public static MdlEmenuTableCart getProduct(String id, String ip, String process) throws IOException, JSONException {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("group_id", id);
            jsonObject.put("ip", ip);
            jsonObject.put("process", process);
        }catch (Exception e){
            // Setting the object to null turns any put failure into the null return on the next
            // line.
            jsonObject = null;
        }
        if (jsonObject == null) return null;
        MdlEmenuTableCart resObj = null;
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        okhttp3.RequestBody body = okhttp3.RequestBody.create(mediaType, jsonObject.toString());
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url("https://pos-share.example/pos_share_api/api/EMenuExtractPlaceOrder")
                .method("POST", body)
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .build();
        // The Firebase Performance wrapper records the call; execute runs synchronously and throws
        // IOException on transport failure.
        okhttp3.Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
        if (response.code() == 200 && response.body() != null){
            String bodyText = response.body().string();
            JSONObject responseObj = new JSONObject(bodyText);
            // table_desc, orderid, count_guest, date, total_charges and service_charges are read
            // with throwing getters, so a missing key raises JSONException to the caller;
            // total_charges is narrowed from double to float.
            resObj = new MdlEmenuTableCart(responseObj.getString("table_desc"), responseObj.getString("orderid"));
            resObj.setCountGuest(responseObj.getInt("count_guest"));
            resObj.setCreatedDT(responseObj.getString("date"));
            resObj.setTotalAmount((float) responseObj.getDouble("total_charges"));
            resObj.setServiceChargesPercent(responseObj.getDouble("service_charges"));
            // When these optional fields are absent, the order type defaults to STANDARD, the
            // delivery fee to 0.00 and the remark to an empty string, while customer name and
            // contact stay unset.
            if(responseObj.has("order_type")) resObj.setOrderType(responseObj.getString("order_type"));
            else resObj.setOrderType("STANDARD");
            if(responseObj.has("delivery_fee")) resObj.setDeliveryFee(responseObj.getDouble("delivery_fee"));
            else resObj.setDeliveryFee(0.00D);
            if(responseObj.has("remark")) resObj.setRemark(responseObj.getString("remark"));
            else resObj.setRemark("");
            if(responseObj.has("customer_name")) resObj.setCustomerName(responseObj.getString("customer_name"));
            if(responseObj.has("customer_contact")) resObj.setCustomerContact(responseObj.getString("customer_contact"));
            if (responseObj.has("count_guest")) resObj.setCountGuest(responseObj.getInt("count_guest"));
            else resObj.setCountGuest(1);
            // The reply carries one product object, not an array, so the cart list always holds a
            // single entry.
            JSONObject product = responseObj.getJSONObject("product");
            MdlEmenuProductCart emenuProductCart = new MdlEmenuProductCart
                    (product.getString("product_id"),product.getString("product_barcode"),
                            product.getString("product_name"), (float) product.getDouble("price"),
                            (float) product.getDouble("qty"));
            // Every product field except remark is required, and each numeric value is narrowed
            // from the JSON double to float.
            emenuProductCart.setProductCurrencyDiscount((float) product.getDouble("currency_discount"));
            emenuProductCart.setProductPercentDiscount((float) product.getDouble("percent_discount"));
            emenuProductCart.setProductNameSpecialChar(product.getString("product_name_special_char"));
            emenuProductCart.setTotalProductPriceWithQty((float) product.getDouble("total"));
            emenuProductCart.setOptionName(product.getString("options_name"));
            emenuProductCart.setOptionNamePrice(product.getString("price_per_item"));
            emenuProductCart.setOptionPrice((float) product.getDouble("price_option"));
            emenuProductCart.setTotalOptionPrice((float) product.getDouble("total_option"));
            emenuProductCart.setTotalIncludeAll((float) product.getDouble("total_include_all"));
            if (product.has("remark")) emenuProductCart.setRemark(product.getString("remark"));
            emenuProductCart.setIpWifiPrinter(product.getString("ip_printer_wifi"));
            List<MdlEmenuProductCart> listProductCart = new ArrayList<>();
            listProductCart.add(emenuProductCart);
            resObj.setProductCart(listProductCart);
        }
        return resObj;
    }

    /**
     * Called after a successful print; sends a GET to the same endpoint with the id in the path
     * and the upper-cased process, e.g. id 42 and process place_order give
     * .../EMenuExtractPlaceOrder/42?process_type=PLACE_ORDER, and IO errors are only logged.
     */
    public void updateProductPrint(String id, String process_type) {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(35, TimeUnit.SECONDS)
                .build();
        okhttp3.Request request = new Request.Builder()
                .url("https://pos-share.example/pos_share_api/api/EMenuExtractPlaceOrder" + "/" + id + "?process_type=" + process_type.toUpperCase())
                .get()
                .addHeader("Content-Type", "application/json; charset=utf-8")
                .build();
        try {
            okhttp3.Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
            if (okHttpResp != null) {
                // The body is never read, so closing the response releases its connection.
                okHttpResp.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "updateProductPrint: " + e);
        }
    }
}
