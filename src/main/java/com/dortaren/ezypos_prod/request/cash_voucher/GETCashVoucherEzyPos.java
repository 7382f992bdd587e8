/*
 * Looks up the sponsor vouchers a customer can use, given a receipt amount and phone number, while
 * a blocking progress dialog is shown. requestComplete starts a GETRequest AsyncTask. Its
 * constructor reads the current cashier from the local SQLite store and the API domain from shared
 * preferences, then shows the dialog, so it must run on the UI thread. doInBackground POSTs JSON
 * to the SponsorVoucher endpoint for the merchant, splits the returned vouchers into two lists by
 * IsValid, and sorts each list by amount, highest first. onPostExecute closes the dialog, then
 * either shows an alert for FAILED, TIMEOUT or ERROR or passes the bundle to the callback on
 * SUCCESS.
 */
package com.dortaren.ezypos_prod.request.cash_voucher;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.cash_voucher.MdlCashVoucher;
import com.dortaren.ezypos_prod.models.cash_voucher.MdlCashVoucherBundle;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GETCashVoucherEzyPos {
    private static final String TAG = "GETCashVoucherEzyPos";

    /**
     * The receipt amount travels to the worker as a string and is parsed back there, for example
     * 12.5 becomes "12.5"; the phone number is sent unchanged.
     */
    public void requestComplete(Context context, IGETCashVoucherEzyPos callback, double receiptAmt, String phoneNo) {
        new GETRequest(context, callback).execute(String.valueOf(receiptAmt), phoneNo);
    }

    /**
     * The constructor and onPostExecute run on the caller's thread and doInBackground on a worker
     * thread, so the dialog and callback fields are only touched outside the worker.
     */
    class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<MdlCashVoucherBundle>> {
        private Context context;
        private IGETCashVoucherEzyPos callback;

        private final String webApiDomain;
        TextView tvMessage;
        ProgressBar progressBar;
        ProgressBar progressBarValue;
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog;

        /**
         * Its merchant id becomes the last path segment of the request URL.
         */
        private MdlCashierInfo cashierInfo;

        public GETRequest(Context context, IGETCashVoucherEzyPos callback) {
            this.context = context;
            this.callback = callback;

            // The cashier is read once, at construction, and the helper is closed right after, so
            // the worker thread never uses the database.
            DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
            cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
            dataSqlHelper.closeDatabase(dataSqlHelper, "GETCashVoucherEzyPos GETRequest");

            webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");

            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View dialogLayout = layoutInflater.inflate(R.layout.loading_indeterminate_progress_bar, null);
            tvMessage = dialogLayout.findViewById(R.id.tv_message);
            progressBar = dialogLayout.findViewById(R.id.progress_bar_repeat);
            progressBarValue = dialogLayout.findViewById(R.id.progress_bar_value);
            tvMessage.setText("Checking customer...");

            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(dialogLayout);
            // The user cannot dismiss the dialog; onPostExecute is the only place that closes it.
            dialogBuilder.setCancelable(false);
            dialog = dialogBuilder.create();
            // This keeps the screen awake while waiting; onPostExecute clears the flag before
            // dismissing.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dialog.show();
        }

        @Override
        protected MdlResponseRequest<MdlCashVoucherBundle> doInBackground(String... strings) {
            // The response state starts as FAILED and is replaced only by SUCCESS, TIMEOUT or ERROR
            // below. The early JSON return and a non-200 code or empty body leave it FAILED.
            MdlResponseRequest<MdlCashVoucherBundle> toRtn = new MdlResponseRequest<>();
            toRtn.setObj(new MdlCashVoucherBundle());
            toRtn.setResponse(EHttpResponse.FAILED);

            // For example, merchant id 7 gives "<domain>/api/SponsorVoucher/7".
            String URL_VOUCHER = webApiDomain + "/api/SponsorVoucher/" + cashierInfo.getMerchantId();

            // A new client is built for each request, with 20-second connect, write and read
            // timeouts.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .build();

            JSONObject postBody = new JSONObject();
            double receiptAmount = Double.parseDouble(strings[0]);
            try {
                postBody.put("receipt_amount", receiptAmount);
                postBody.put("phone_no", strings[1]);
            } catch (JSONException e) {
                return toRtn;
            }
            Request request = new Request.Builder()
                    .url(URL_VOUCHER)
                    .method("POST", RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postBody.toString()))
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();

            // The call runs synchronously on the worker thread, and try-with-resources closes the
            // response after its body is read.
            try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                Log.d(TAG, "doInBackground status code: " + response.code());
                // Any status other than 200 falls through with the response state still FAILED.
                if (response.code() == 200) {
                    if (response.body() != null) {
                        // SUCCESS is set before parsing. A JSONException thrown later overwrites
                        // it with ERROR in the catch below, so partly filled lists are never sent
                        // to the callback.
                        toRtn.setResponse(EHttpResponse.SUCCESS);
                        String strResponse = response.body().string();
                        // The body must be a top-level JSON array; an object or malformed text
                        // throws JSONException and ends as ERROR.
                        JSONArray responseArr = new JSONArray(strResponse);
                        Log.d(TAG, "doInBackground: " + responseArr.toString(4));
                        for (int i = 0; i < responseArr.length(); i++) {
                            JSONObject obj = responseArr.getJSONObject(i);

                            // getString, getDouble and getInt throw when a key is missing, which
                            // abandons the whole response rather than skipping one voucher.
                            String serialNo = obj.getString("SerialNo");
                            String description = obj.getString("Description");

                            MdlCashVoucher voucher = new MdlCashVoucher(serialNo, description);
                            voucher.setVoucherType(obj.getString("Voucher_Type"));
                            voucher.setStatus(obj.getString("STATUS"));

                            voucher.setAmount(obj.getDouble("Amount"));
                            voucher.setMinimumAmt(obj.getDouble("MinimumAmt"));

                            // A date that is present but cannot be parsed becomes null and the
                            // voucher is still kept; a missing key still throws.
                            try {
                                voucher.setStartDT(Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.parse(obj.getString("StartDT")));
                            } catch (ParseException e) {
                                voucher.setStartDT(null);
                            }
                            try {
                                voucher.setEndDT(Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.parse(obj.getString("EndDT")));
                            } catch (ParseException e) {
                                voucher.setEndDT(null);
                            }
                            voucher.setPeriodDay(obj.getInt("Period_Days"));
                            voucher.setCreateDT(obj.getString("CreateDT"));
                            // Only IsValid equal to 1 counts as valid.
                            voucher.setValid(obj.getInt("IsValid") == 1);

                            // Only IsValid values 1 and 0 are kept: 1 goes to the customer list
                            // and 0 to the approve list, while a value such as 2 is dropped from
                            // both.
                            if (obj.getInt("IsValid") == 1 || obj.getInt("IsValid") == 0) {
                                if (voucher.isValid()) {
                                    toRtn.getObj().getListCustomerVoucher().add(voucher);
                                } else {
                                    toRtn.getObj().getListApproveVoucher().add(voucher);
                                }
                            }
                        }

                        // Sorting is descending by amount, so amounts 5, 20, 10 become 20, 10, 5
                        // and index 0 holds the largest voucher.
                        Collections.sort(toRtn.getObj().getListCustomerVoucher(), new Comparator<MdlCashVoucher>() {
                            @Override
                            public int compare(MdlCashVoucher o1, MdlCashVoucher o2) {
                                return Double.compare(o2.getAmount(), o1.getAmount());
                            }
                        });

                        // The approve list uses the same descending order.
                        Collections.sort(toRtn.getObj().getListApproveVoucher(), new Comparator<MdlCashVoucher>() {
                            @Override
                            public int compare(MdlCashVoucher o1, MdlCashVoucher o2) {
                                return Double.compare(o2.getAmount(), o1.getAmount());
                            }
                        });
                    }
                }
            } catch (SocketTimeoutException e) {
                // SocketTimeoutException is a subclass of IOException, so it must be caught first
                // to be reported as TIMEOUT instead of ERROR.
                Log.e(TAG, "doInBackground: " + e);
                toRtn.setResponse(EHttpResponse.TIMEOUT);
            } catch (IOException | JSONException e) {
                Log.e(TAG, "doInBackground: " + e);
                toRtn.setResponse(EHttpResponse.ERROR);
                // The exception is kept so onPostExecute can show its text.
                toRtn.setException(e);
            }

            return toRtn;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<MdlCashVoucherBundle> response) {
            super.onPostExecute(response);
            // The dialog is closed before any alert appears or the callback runs.
            if (dialog != null) {
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            // Only SUCCESS reaches the callback; the other states end with an alert, and the
            // caller gets no notice.
            switch (response.getResponse()) {
                case FAILED:
                    Utils.showAlert(context, context.getString(R.string.lbl_error), context.getString(R.string.api_error));
                    break;
                case TIMEOUT:
                    Utils.showAlert(context, context.getString(R.string.lbl_timeout), context.getString(R.string.api_timeout));
                    break;
                case ERROR:
                    // The message is the exception's toString, for example its class name and
                    // message.
                    Utils.showAlert(context, context.getString(R.string.lbl_error), "" + response.getException());
                    break;
                case SUCCESS:
                    callback.onGETCashVoucherEzyPos(response.getObj());
                    break;
            }
        }
    }

    /**
     * onGETCashVoucherEzyPos is called from onPostExecute with both lists already filtered and
     * sorted.
     */
    public interface IGETCashVoucherEzyPos {
        void onGETCashVoucherEzyPos(MdlCashVoucherBundle cashVoucherBundle);
    }
}
