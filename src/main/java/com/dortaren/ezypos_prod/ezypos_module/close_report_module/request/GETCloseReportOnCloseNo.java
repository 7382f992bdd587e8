/*
 * Fetches one past close report by closing number from the web API and hands the parsed report to
 * an IPOSTCloseReport callback. requestComplete starts an AsyncTask whose constructor builds a
 * non-cancelable loading dialog. onPreExecute shows that dialog on the UI thread. doInBackground
 * looks up the current cashier, issues a GET and parses the JSON into an MdlDataCloseReport with
 * its payment-type and refund lists. onPostExecute dismisses the dialog, then either calls the
 * callback or shows an alert; the outcome crosses threads only through the MdlResponseRequest
 * status, object and exception.
 */
package com.dortaren.ezypos_prod.ezypos_module.close_report_module.request;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.helper.IPOSTCloseReport;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlDataCloseReport;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlOrderPaymentType;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlOrderSale;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlSimpleSummaryReport;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class GETCloseReportOnCloseNo {
    private static final String TAG = "GETCloseReportOnCloseNo";

    /**
     * Each call builds a new task, because an AsyncTask instance can run only once; the closing
     * number travels as the task's single varargs argument.
     */
    public void requestComplete(Context context, IPOSTCloseReport callback,
                                int closingNo) {
        new GETRequest(context, callback).execute(closingNo);
    }

    /**
     * The task keeps the context until onPostExecute, because the context serves the inflated
     * views, the dialog, the SQLite helper and the alerts.
     */
    class GETRequest extends AsyncTask<Integer, Integer, MdlResponseRequest<MdlDataCloseReport>> {
        private Context context;
        private IPOSTCloseReport callback;
        String webApiDomain;
        private int status = 0;

        AlertDialog dialog = null;
        AlertDialog.Builder dialogBuilder;
        ProgressBar progressBar;
        private DownloadedDataSqlHelper dataSqlHelper;

        public GETRequest(Context context, IPOSTCloseReport callback) {
            this.context = context;
            this.callback = callback;
            // The domain is read once at construction. An empty value gives a URL with no scheme,
            // which Request.Builder rejects with IllegalArgumentException; that exception is
            // caught below as API_ERROR.
            webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");
            dataSqlHelper = new DownloadedDataSqlHelper(context);

            View progressBarView = LayoutInflater.from(context)
                    .inflate(R.layout.loading_indeterminate_progress_bar, null);
            TextView tvMessage = progressBarView.findViewById(R.id.tv_message);
            tvMessage.setText("Extract data...");

            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(progressBarView);
            dialogBuilder.setCancelable(false);
            // The dialog is built here rather than in onPreExecute, so it already exists when the
            // task starts; setCancelable(false) stops the user from dismissing it while the
            // request runs.
            dialog = dialogBuilder.create();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // If showing fails, the dialog is nulled so onPostExecute skips dismissing it, and the
            // request still runs.
            try {
                if (dialog != null) {
                    if (!dialog.isShowing())
                        dialog.show();
                }
            } catch (Exception ex) {
                dialog = null;
            }
        }

        @Override
        protected MdlResponseRequest<MdlDataCloseReport> doInBackground(Integer... integers) {
            MdlResponseRequest<MdlDataCloseReport> res = new MdlResponseRequest<>();

            // Only the first argument is read, and requestComplete always passes exactly one.
            int closingNo = integers[0];
            // The cashier's terminal becomes the URL path segment and the outlet id becomes the
            // branch query.
            MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
            // A fresh client is built per request: connecting or writing may take up to 10 s, and
            // a read that stalls past 35 s ends in SocketTimeoutException, which is reported as
            // TIMEOUT.
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(35, TimeUnit.SECONDS)
                    .build();
            Request request;
            try {
                request = new Request.Builder()
                        .url(webApiDomain + "/api/CloseReport/" + cashierInfo.getTerminal() +
                                "?branch=" + cashierInfo.getOutletId() + "&no=" + closingNo)
                        .get()
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();
            } catch (IllegalArgumentException ex) {
                res.setResponse(EHttpResponse.API_ERROR);
                res.setException(ex);
                return res;
            }
            // FirebasePerfOkHttpClient.execute runs the call synchronously while recording it for
            // Firebase Performance; try-with-resources closes the response and its body on every
            // path.
            try (Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                Log.d(TAG, "doInBackground: " + okHttpResp.code());
                // Any status other than 200 is reported as NO_RESULT, which onPostExecute shows
                // to the user as an alert.
                if (okHttpResp.code() == 200) {
                    /* response */
                    String resp = "{}";
                    // A missing body leaves "{}", so getJSONObject then throws JSONException,
                    // which lands in the generic catch as API_ERROR.
                    if (okHttpResp.body() != null) {
                        resp = Objects.requireNonNull(okHttpResp.body()).string();
                    }
                    JSONObject jsonObjResp = new JSONObject(resp);
                    // Every key is read with a strict getter, so any missing or mistyped field
                    // aborts parsing and the whole result becomes API_ERROR rather than a partial
                    // report.
                    JSONObject newCloseReportObj = jsonObjResp.getJSONObject("new_close_report");
                    MdlDataCloseReport mdlDataCloseReport = new MdlDataCloseReport(closingNo);
                    mdlDataCloseReport.setReportDt(newCloseReportObj.getString("report_dt"));
                    // Amounts arrive as JSON numbers and are narrowed to float, so values with
                    // many significant digits lose precision.
                    mdlDataCloseReport.setTotalSale((float) newCloseReportObj.getDouble("total_sale"));
                    mdlDataCloseReport.setCashSales((float) newCloseReportObj.getDouble("cash_sales"));
                    mdlDataCloseReport.setCashInDrawer((float) newCloseReportObj.getDouble("cash_in_drawer"));
                    mdlDataCloseReport.setFloatIn((float) newCloseReportObj.getDouble("float_in"));
                    mdlDataCloseReport.setFloatOut((float) newCloseReportObj.getDouble("float_out"));
                    /* order payment type */
                    JSONArray orderPaymentTypeArr = newCloseReportObj.getJSONArray("order_payment_type");
                    List<MdlOrderPaymentType> listOrderPaymentType = new ArrayList<>();
                    for (int orderPaymentTypeIndx = 0; orderPaymentTypeIndx < orderPaymentTypeArr.length(); orderPaymentTypeIndx++) {
                        JSONObject orderPaymentTypeObj = orderPaymentTypeArr.getJSONObject(orderPaymentTypeIndx);
                        // toString(4) pretty-prints each payment-type object into the debug log
                        // and can itself throw JSONException.
                        Log.d(TAG, "doInBackground " + orderPaymentTypeIndx + ": " + orderPaymentTypeObj.toString(4));
                        // Sale rows are appended to the list returned by getListPaySale, so that
                        // list is filled in place for each payment type.
                        MdlOrderPaymentType mdlOrderPaymentType = new MdlOrderPaymentType(
                                orderPaymentTypeObj.getString("payment_type")
                        );
                        JSONArray listPaySaleArr = orderPaymentTypeObj.getJSONArray("list_pay_sale");
                        for (int payTypeIndx = 0; payTypeIndx < listPaySaleArr.length(); payTypeIndx++) {
                            JSONObject paySaleObj = listPaySaleArr.getJSONObject(payTypeIndx);
                            MdlOrderSale mdlOrderSale = new MdlOrderSale();
                            mdlOrderSale.setGroupDt(paySaleObj.getString("group_date"));
                            mdlOrderSale.setTotalTrans(paySaleObj.getInt("total_trans"));
                            mdlOrderSale.setTotal((float) paySaleObj.getDouble("total"));
                            mdlOrderSale.setAvgSales((float) paySaleObj.getDouble("avg_sales"));
                            mdlOrderPaymentType.getListPaySale().add(mdlOrderSale);
                        }
                        listOrderPaymentType.add(mdlOrderPaymentType);
                    }
                    // Payment types keep the server's array order; an empty array yields an empty
                    // list, not null.
                    mdlDataCloseReport.setOrderPaymentType(listOrderPaymentType);
                    /* refund summary */
                    JSONArray refundSummaryArr = newCloseReportObj.getJSONArray("refund_summary");
                    List<MdlSimpleSummaryReport> listRefund = new ArrayList<>();
                    // Refund rows carry their amount under total_amt, whereas sale rows use total.
                    for (int refundIndx = 0; refundIndx < refundSummaryArr.length(); refundIndx++) {
                        JSONObject refundObj = refundSummaryArr.getJSONObject(refundIndx);
                        MdlSimpleSummaryReport mdlSimpleSummaryReport = new MdlSimpleSummaryReport(
                                refundObj.getString("group_date"),
                                refundObj.getInt("total_trans"),
                                (float) refundObj.getDouble("total_amt")
                        );
                        listRefund.add(mdlSimpleSummaryReport);
                    }
                    mdlDataCloseReport.setRefund(listRefund);

                    // The object, setError(false) and SUCCESS are set only here, after every field
                    // has parsed.
                    res.setObj(mdlDataCloseReport);
                    res.setError(false);
                    res.setResponse(EHttpResponse.SUCCESS);
                } else {
                    res.setResponse(EHttpResponse.NO_RESULT);
                }
            } catch (SocketTimeoutException ex) {
                Log.e(TAG, "doInBackground: " + ex);
                res.setResponse(EHttpResponse.TIMEOUT);
            } catch (IOException ex) {
                Log.e(TAG, "doInBackground: " + ex);
                res.setResponse(EHttpResponse.API_ERROR);
                res.setException(ex);
            } catch (Exception ex) {
                res.setResponse(EHttpResponse.API_ERROR);
                res.setException(ex);
            }
            return res;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<MdlDataCloseReport> mdlDataCloseReportMdlResponseRequest) {
            super.onPostExecute(mdlDataCloseReportMdlResponseRequest);
            // The dialog is dismissed before any alert, so the alert never appears behind the
            // loading dialog.
            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }

            // Any response not listed falls through with no feedback to the user.
            switch (mdlDataCloseReportMdlResponseRequest.getResponse()) {
                case SUCCESS:
                    // onPostExecute runs on the UI thread, so the callback can update views
                    // directly.
                    callback.onCloseReport(mdlDataCloseReportMdlResponseRequest.getObj());
                    break;
                case API_ERROR:
                    // The alert text is the exception's toString, meaning its class name plus its
                    // message.
                    Utils.showAlert(context,
                            context.getString(R.string.lbl_alert),
                            mdlDataCloseReportMdlResponseRequest.getException() + "");
                    break;
                case NO_RESULT:
                    Utils.showAlert(context, context.getString(R.string.lbl_alert),
                            "Unable to retrieve the close report.");
                    break;
                // TIMEOUT and FAILED share the timeout message.
                case TIMEOUT:
                case FAILED:
                    Utils.showAlert(context, context.getString(R.string.lbl_alert),
                            context.getString(R.string.api_timeout));
                    break;
            }
        }
    }
}
