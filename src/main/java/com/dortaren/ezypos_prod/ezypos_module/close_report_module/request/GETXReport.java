/*
 * Fetches a close report for the current cashier's outlet and terminal from the web API and passes
 * the parsed result to a caller-supplied callback. requestComplete reads the cashier record from
 * local SQLite and starts a GETRequest task. That task's constructor builds a non-cancelable
 * loading dialog, and onPreExecute shows it. doInBackground makes the HTTP call and parses the
 * JSON into an MdlDataCloseReport wrapped in an MdlResponseRequest. onPostExecute, on the UI
 * thread, dismisses the dialog, backs up the local database, and then either shows an alert or
 * calls the callback.
 */
package com.dortaren.ezypos_prod.ezypos_module.close_report_module.request;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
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
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class GETXReport {
    private static final String TAG = "GETXReport";
    /**
     * Receives the parsed report on the UI thread, and only after a 200 response whose JSON parsed
     * without error.
     */
    public interface IXReport{
        void onXReportCallback(MdlDataCloseReport data);
    }

    public GETXReport() {

    }

    /**
     * The helper is closed right after the cashier lookup, so no database handle stays open while
     * the network call runs. Outlet is passed first and terminal second, which is the order
     * doInBackground reads them from strings[0] and strings[1].
     */
    public void requestComplete(Context context, IXReport callback){
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        MdlCashierInfo mdlCashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        dataSqlHelper.close();
        new GETRequest(context, callback).execute(mdlCashierInfo.getOutletId(), mdlCashierInfo.getTerminal());
    }

    class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<MdlDataCloseReport>> {

        Context context;
        IXReport callback;

        String webApiDomain;

        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog;

        public GETRequest(Context context, IXReport callback) {
            this.context = context;
            this.callback = callback;
            // The domain is read once, at construction. If the preference is missing it is empty,
            // and the URL built later has no scheme; Request.Builder rejects that with
            // IllegalArgumentException, which is reported as API_ERROR.
            webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");

            View buildingDialogView = LayoutInflater.from(context).inflate(R.layout.loading_anim, null);
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(buildingDialogView);

            dialog = dialogBuilder.create();
            // Because the dialog is non-cancelable, back presses and outside taps cannot dismiss
            // the spinner; only onPostExecute dismisses it.
            dialog.setCancelable(false);
            if(dialog.getWindow() != null){
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected MdlResponseRequest<MdlDataCloseReport> doInBackground(String... strings) {
            MdlResponseRequest<MdlDataCloseReport> result = new MdlResponseRequest<>();
            String outlet = strings[0];
            String terminal = strings[1];

            // Connect and write are capped at 10 seconds and read at 35 seconds. A read that runs
            // longer raises SocketTimeoutException, which is reported as TIMEOUT.
            OkHttpClient httpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(35, TimeUnit.SECONDS)
                    .build();

            Request httpReq;
            try{
                // For example, terminal "T1" and outlet "B2" give
                // <domain>/api/PosXReport/T1?branch=B2.
                httpReq = new Request.Builder()
                        .url(webApiDomain + "/api/PosXReport/" + terminal +"?branch="+ outlet)
                        .get()
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();
            }catch (IllegalArgumentException e){
                result.setResponse(EHttpResponse.API_ERROR);
                result.setException(e);
                return result;
            }

            try(Response httpResp = FirebasePerfOkHttpClient.execute(httpClient.newCall(httpReq))){
                Log.d(TAG, "doInBackground: " + httpResp.code());
                // Any other status, or a missing body, is reported as API_ERROR with the status code.
                if(httpResp.code() == 200 && httpResp.body() != null){
                    String strResponse = httpResp.body().string();
                    JSONObject jObj = new JSONObject(strResponse);
                    Log.d(TAG, "doInBackground: " + jObj.toString(4));

                    // Every field below is read with the throwing getters, so a missing or wrongly
                    // typed key throws JSONException. The generic handler catches it as API_ERROR,
                    // and no partial report reaches the callback.
                    MdlDataCloseReport xReport = new MdlDataCloseReport(0);
                    xReport.setReportDt(jObj.getString("report_dt"));
                    // JSON numbers are narrowed from double to float, so 1234.56789 becomes about
                    // 1234.5679.
                    xReport.setTotalSale((float) jObj.getDouble("total_sale"));
                    xReport.setCashSales((float) jObj.getDouble("cash_sales"));
                    xReport.setCashInDrawer((float) jObj.getDouble("cash_in_drawer"));
                    xReport.setFloatIn((float) jObj.getDouble("float_in"));
                    xReport.setFloatOut((float) jObj.getDouble("float_out"));

                    // Each payment-type entry carries its own list_pay_sale array. Each sale row
                    // is appended to that entry's getListPaySale list before the entry itself is
                    // added, so the nesting mirrors the JSON: payment type, then its per-date sale
                    // groups.
                    JSONArray paymentTypeArr = jObj.getJSONArray("order_payment_type");
                    List<MdlOrderPaymentType> listOrderPayType = new ArrayList<>();
                    for (int i=0; i<paymentTypeArr.length(); i++){
                        JSONObject orderPaymentTypeObj = paymentTypeArr.getJSONObject(i);
                        Log.d(TAG, "doInBackground " + i +": " + orderPaymentTypeObj.toString(4));
                        MdlOrderPaymentType orderPayType = new MdlOrderPaymentType(orderPaymentTypeObj.getString("payment_type"));
                        JSONArray listSaleArr = orderPaymentTypeObj.getJSONArray("list_pay_sale");
                        for (int j=0; j<listSaleArr.length(); j++){
                            JSONObject orderSaleObj = listSaleArr.getJSONObject(j);
                            MdlOrderSale sale = new MdlOrderSale();
                            sale.setGroupDt(orderSaleObj.getString("group_date"));
                            sale.setTotalTrans(orderSaleObj.getInt("total_trans"));
                            sale.setTotal((float) orderSaleObj.getDouble("total"));
                            sale.setAvgSales((float) orderSaleObj.getDouble("avg_sales"));
                            orderPayType.getListPaySale().add(sale);
                        }
                        listOrderPayType.add(orderPayType);
                        Log.d(TAG, "doInBackground: " + orderPayType);
                    }
                    xReport.setOrderPaymentType(listOrderPayType);
                    Log.d(TAG, "doInBackground: " + xReport.getOrderPaymentType());

                    // Refund rows take their amount from total_amt, whereas sale rows use total.
                    JSONArray refundArr = jObj.getJSONArray("refund_summary");
                    List<MdlSimpleSummaryReport> listRefund = new ArrayList<>();
                    for (int i=0; i<refundArr.length(); i++){
                        JSONObject refundObj = refundArr.getJSONObject(i);
                        MdlSimpleSummaryReport mdlSimpleSummary = new MdlSimpleSummaryReport(
                                refundObj.getString("group_date"),
                                refundObj.getInt("total_trans"),
                                (float) refundObj.getDouble("total_amt")
                        );
                        listRefund.add(mdlSimpleSummary);
                    }
                    xReport.setRefund(listRefund);

                    result.setObj(xReport);
                    result.setError(false);
                    result.setResponse(EHttpResponse.SUCCESS);
                }else{
                    result.setResponse(EHttpResponse.API_ERROR);
                    result.setException(new IOException("HTTP " + httpResp.code()));
                }
            }catch (SocketTimeoutException e){
                Log.e(TAG, "doInBackground: " + e);
                result.setResponse(EHttpResponse.TIMEOUT);
            }catch (IOException e){
                Log.e(TAG, "doInBackground: " + e);
                result.setResponse(EHttpResponse.API_ERROR);
                result.setException(e);
            }
            catch (Exception e){
                result.setResponse(EHttpResponse.API_ERROR);
                result.setException(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<MdlDataCloseReport> data) {
            super.onPostExecute(data);
            if(dialog.isShowing()){
                dialog.dismiss();
            }
            // The backup runs on every outcome, before any alert is shown.
            Utils.onBackUpLocalDatabase(context);
            // TIMEOUT and FAILED show the generic timeout message. API_ERROR shows the exception
            // text, such as "java.io.IOException: HTTP 500". Any other response value shows
            // nothing and skips the callback.
            switch (data.getResponse()){
                case TIMEOUT:
                case FAILED:
                    Utils.showAlert(context, context.getString(R.string.lbl_alert), context.getString(R.string.api_timeout));
                    break;
                case API_ERROR:
                    Utils.showAlert(context, context.getString(R.string.lbl_alert), data.getException() + "");
                    break;
                case SUCCESS:
                    callback.onXReportCallback(data.getObj());
                    break;
            }
        }
    }
}
