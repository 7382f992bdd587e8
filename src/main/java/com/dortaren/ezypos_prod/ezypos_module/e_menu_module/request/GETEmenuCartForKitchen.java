/*
 * Fetches an e-menu order's cart from the web API for kitchen printing. requestComplete packs its
 * arguments into strings for an AsyncTask. While the request runs, a non-cancellable progress
 * dialog is shown whenever a Context is given. doInBackground calls the API with OkHttp and parses
 * the JSON into an MdlEmenuTableCart with its product lines. It records the outcome as an
 * EHttpResponse code. onPostExecute closes the dialog, then either shows an alert for the failure
 * or passes the cart and the print settings back through IEmenuCartForKitchen.
 */
package com.dortaren.ezypos_prod.ezypos_module.e_menu_module.request;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuProductCart;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuTableCart;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GETEmenuCartForKitchen {
    private static final String TAG = "GETEmenuCartForKitchen";

    /**
     * AsyncTask takes only strings, so the boolean is encoded as "1" or "0" and decoded back in
     * doInBackground. Each call creates a fresh task, because an AsyncTask instance can run only
     * once.
     */
    public void requestComplete(Context context,
                                IEmenuCartForKitchen callback,
                                String orderNo,
                                String type_print,
                                String ipPrinter,
                                boolean isOutsidePrinter) {
        new GETRequest(context,callback)
                .execute(new String[]{
                        orderNo,type_print,ipPrinter,(isOutsidePrinter) ? "1":"0"
                });

    }
    /**
     * Called on the main thread, and only on success, with the print type, printer IP and
     * outside-printer flag echoed back exactly as passed in.
     */
    public interface IEmenuCartForKitchen {
        void onReceiveEmenuCartForKitchen(
                MdlEmenuTableCart table,
                String typePrint,
                String ipPrinter,
                boolean isOutsidePrinter);
    }
    /**
     * Inner class, so each task also holds a reference to the enclosing GETEmenuCartForKitchen.
     */
    class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<MdlEmenuTableCart>> {
        /**
         * context drives the dialog and alerts and may be null; applicationContext comes from the
         * application and is used only for the native log call.
         */
        private final Context context, applicationContext;
        private IEmenuCartForKitchen callback;
        private ProgressBar progressBar;
        private int status = 0;
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog = null;
        /**
         * The defaults for typePrint and ipPrinterWifi are replaced in doInBackground before
         * onPostExecute reads them.
         */
        private String webApiDomain, typePrint = "place_order",ipPrinterWifi = "";
        boolean isOutsidePrinter = false;

        /**
         * The dialog and progressBar are created only when context is non-null, so every later UI
         * step checks context or dialog first.
         */
        public GETRequest(Context context, IEmenuCartForKitchen callback) {
            applicationContext = EzyPosApplication.getContext();
            this.context = context;
            this.callback = callback;
            webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain","");
            if (context != null) {
                View v = LayoutInflater.from(context).inflate(R.layout.loading_unindeterminate_progress_bar, null);
                progressBar = (ProgressBar) v.findViewById(R.id.progress);
                dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setView(v);
                dialog = dialogBuilder.create();
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.setCancelable(false);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (context != null) {
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        }

        /**
         * Runs on the main thread but starts a background thread that steps status every 16 ms and
         * posts it to progressBar. Status wraps from 99 back to 0, so the bar cycles 0 to 98 and
         * the status < 100 test never ends the loop. The loop stops only once the task reports
         * FINISHED.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            new Thread(() -> {
                while (status < 100 && getStatus() != AsyncTask.Status.FINISHED) {
                    status += 1;
                    if (status == 99) status = 0;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        progressBar.setProgress(status);
                    });
                    try {
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        @Override
        protected MdlResponseRequest<MdlEmenuTableCart> doInBackground(String... params) {
            // onProgressUpdate is posted straight to the main looper instead of going through
            // publishProgress. It is skipped without a context because progressBar would then be
            // null.
            if (context != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    onProgressUpdate(0);
                });
            }
            final MdlResponseRequest<MdlEmenuTableCart> toRtn = new MdlResponseRequest<>();
            // Stored in fields so that onPostExecute, which receives only the response, can hand
            // them to the callback.
            typePrint = params[1];
            ipPrinterWifi = params[2];
            isOutsidePrinter = params[3].equals("1");
            try {
                String orderNo = params[0];
                // Example: domain + "/api/EmenuExtractCart/" + "A123" + "?type_print=place_order"
                // in production; the Develop path is used otherwise.
                String url = webApiDomain + ( (EzyPosApplication.isProd()) ? "/api/EmenuExtractCart/" : "/api/EmenuExtractCartDevelop/") + orderNo + "?type_print=" + typePrint;

                // A connect or read that exceeds 5 seconds raises SocketTimeoutException, which is
                // mapped to TIMEOUT below.
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder().url(url).get()
                        .addHeader("Content-Type", "application/json; charset=utf-8").build();
                // Goes through FirebasePerfOkHttpClient so Firebase Performance records the call;
                // it blocks this background thread until the response arrives.
                Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
                Log.d(TAG, "doInBackground: " + okHttpResp.code());
                // Only HTTP 200 fills in toRtn here; any other status code passes through the
                // switch without setting a response.
                switch (okHttpResp.code()) {
                    case HttpURLConnection.HTTP_OK:
                        if (okHttpResp.body() != null) {

                            String responseBody = okHttpResp.body().string();
                            Log.d(TAG, "doInBackground: " + responseBody);
                            JSONObject responseObj = new JSONObject(responseBody);
                            // table_desc, orderid, date, total_charges, service_charges and
                            // products are required: if any is missing, getString or getDouble
                            // throws JSONException and the whole result becomes ERROR.
                            MdlEmenuTableCart tableCart = new MdlEmenuTableCart(responseObj.getString("table_desc"), responseObj.getString("orderid"));
                            tableCart.setCreatedDT(responseObj.getString("date"));
                            tableCart.setTotalAmount((float) responseObj.getDouble("total_charges"));
                            tableCart.setServiceChargesPercent(responseObj.getDouble("service_charges"));
                            // Optional header fields fall back to defaults: order_type STANDARD,
                            // delivery_fee 0, remark empty, count_guest 1. customer_name and
                            // customer_contact are left unset when absent.
                            if (responseObj.has("order_type")) {
                                tableCart.setOrderType(responseObj.getString("order_type"));
                            }else {
                                tableCart.setOrderType("STANDARD");
                            }

                            if (responseObj.has("delivery_fee")) {
                                tableCart.setDeliveryFee(responseObj.getDouble("delivery_fee"));
                            }else {
                                tableCart.setDeliveryFee(0);
                            }

                            if (responseObj.has("remark")) {
                                tableCart.setRemark(responseObj.getString("remark"));
                            }else {
                                tableCart.setRemark("");
                            }

                            if (responseObj.has("customer_name")) {
                                tableCart.setCustomerName(responseObj.getString("customer_name"));
                            }

                            if (responseObj.has("customer_contact")) {
                                tableCart.setCustomerContact(responseObj.getString("customer_contact"));
                            }

                            if (responseObj.has("count_guest")) {
                                tableCart.setCountGuest(responseObj.getInt("count_guest"));
                            }else {
                                tableCart.setCountGuest(1);
                            }

                            List<MdlEmenuProductCart> listProductCart = new ArrayList<>();
                            JSONArray productArr = responseObj.getJSONArray("products");
                            // Sends the order number, the print type in braces, the product count
                            // and the raw body in brackets to the native log.
                            Utils.PostNativeLog(applicationContext,tableCart.getOrderNo(),"{" +
                                    params[1] + "}" + "Size JSONArr: " + productArr.length() + "[" + responseBody + "]");
                            // A valid header with an empty products array yields NO_RESULT, so no
                            // cart reaches the callback.
                            if (productArr.length() > 0) {
                                for (int i = 0; i < productArr.length(); i++) {
                                    JSONObject productObj = productArr.getJSONObject(i);
                                    // Apart from remark, every product field is read with a
                                    // throwing getter, so a single incomplete product aborts the
                                    // whole parse.
                                    MdlEmenuProductCart productCart = new MdlEmenuProductCart(
                                    productObj.getString("product_id"),
                                    productObj.getString("product_barcode"),
                                    productObj.getString("product_name"),
                                            (float) productObj.getDouble("price"),
                                            (float) productObj.getDouble("qty"));
                                    productCart.setProductCurrencyDiscount((float) productObj.getDouble("currency_discount"));
                                    productCart.setProductPercentDiscount((float) productObj.getDouble("percent_discount"));
                                    productCart.setProductNameSpecialChar(productObj.getString("product_name_special_char"));
                                    productCart.setTotalProductPriceWithQty((float) productObj.getDouble("total"));
                                    productCart.setOptionName(productObj.getString("options_name"));
                                    productCart.setOptionNamePrice(productObj.getString("price_per_item"));
                                    productCart.setOptionPrice((float) productObj.getDouble("price_option"));
                                    productCart.setTotalOptionPrice((float) productObj.getDouble("total_option"));
                                    productCart.setTotalIncludeAll((float) productObj.getDouble("total_include_all"));
                                    if (productObj.has("remark")) {
                                        productCart.setRemark(productObj.getString("remark"));
                                    }
                                    productCart.setIpWifiPrinter(productObj.getString("ip_printer_wifi"));
                                    listProductCart.add(productCart);
                                }
                                tableCart.setProductCart(listProductCart);
                                Log.d(TAG, "doInBackground: " + tableCart);
                                toRtn.setObj(tableCart);
                                toRtn.setResponse(EHttpResponse.SUCCESS);
                            } else {
                                toRtn.setResponse(EHttpResponse.NO_RESULT);
                            }
                        }else {
                            // A 200 with no body becomes NOT_EXIST, which is shown with a "203: "
                            // prefix.
                            toRtn.setResponse(EHttpResponse.NOT_EXIST);
                        }

                        break;
                }

            } catch (SocketTimeoutException e) {
                toRtn.setException(e);
                toRtn.setResponse(EHttpResponse.TIMEOUT);
            }catch (JSONException je){
                Log.e(TAG, "doInBackground je: " +je );
                toRtn.setError(true);
                toRtn.setResponse(EHttpResponse.ERROR);
                toRtn.setException(je);
            } catch (IOException e) {
                Log.e(TAG, "doInBackground io: " +e );
                toRtn.setError(true);
                toRtn.setResponse(EHttpResponse.ERROR);
                toRtn.setException(e);
                // Any other IOException whose text contains "timeout" is also reclassified as
                // TIMEOUT, with the error flag reset to false.
                String strE = "" + e;
                if (strE.contains("timeout")) {
                    toRtn.setError(false);
                    toRtn.setResponse(EHttpResponse.TIMEOUT);
                }
            } catch (Exception e) {
                Log.e(TAG, "doInBackground general: " +e );
                toRtn.setError(true);
                toRtn.setResponse(EHttpResponse.ERROR);
                toRtn.setException(e);
            }

            return toRtn;
        }

        /**
         * Runs on the main thread. The dialog is dismissed first so it never stays over an alert
         * or over the callback's UI.
         */
        @Override
        protected void onPostExecute(MdlResponseRequest<MdlEmenuTableCart> response) {
            super.onPostExecute(response);
            if (context != null && dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Every failure case shows an alert only when a context exists; without one, failures
            // produce no feedback.
            switch (response.getResponse()) {

                case API_ERROR:
                    if (context != null) {
                        Utils.showAlert(context, context.getString(R.string.lbl_alert),
                                context.getString(R.string.api_error));
                    }
                    break;
                case NO_RESULT:
                    if (context != null) {
                        Utils.showAlert(context, context.getString(R.string.lbl_alert),
                                context.getString(R.string.message_product_empty));
                    }
                    break;
                case NOT_EXIST:
                    if (context != null) {
                        Utils.showAlert(context, context.getString(R.string.lbl_alert),
                                "203: " + context.getString(R.string.message_product_empty));
                    }
                    break;
                case TIMEOUT:
                    if (context != null) {
                        Utils.showAlert(context, context.getString(R.string.lbl_alert),
                                context.getString(R.string.api_timeout));
                    }
                    break;
                // The alert text is the exception's toString, as captured in doInBackground.
                case ERROR:
                    if (context != null) {
                        Utils.showAlert(context, context.getString(R.string.lbl_alert),
                                "" + response.getException());
                    }
                    break;
                // The parsed cart goes to the callback together with typePrint, ipPrinterWifi and
                // isOutsidePrinter captured in doInBackground. Nothing happens when callback is
                // null.
                case SUCCESS:
                    if (callback != null) {
                        Log.d(TAG, "onPostExecute: " + response.getResponse() + " " + ipPrinterWifi + "=");
                        callback.onReceiveEmenuCartForKitchen(response.getObj(), typePrint,ipPrinterWifi,isOutsidePrinter);
                    }
            }
        }
    }
}
