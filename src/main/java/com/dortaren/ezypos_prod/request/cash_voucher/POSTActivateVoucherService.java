/*
 * Activates at most one sponsor voucher for a customer, in the background. Callers put the phone
 * number, net charges and a voucher bundle into an Intent under the three TAG_ keys and pass it to
 * enqueueWork; onHandleWork reads them and starts a POSTRequest AsyncTask. The task takes the
 * first voucher in the bundle's approve list whose minimum amount the net charges reach. It sends
 * that voucher's serial number and the phone number as a PATCH to the same SponsorVoucher URL form
 * the lookup uses. Failures are only logged, and nothing is reported back to the caller.
 */
package com.dortaren.ezypos_prod.request.cash_voucher;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.models.cash_voucher.MdlCashVoucher;
import com.dortaren.ezypos_prod.models.cash_voucher.MdlCashVoucherBundle;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class POSTActivateVoucherService extends JobIntentService {
    private static final String TAG = "POSTActivateVoucherServ";
    /**
     * JobIntentService matches queued work to this id, so every enqueue for this service passes
     * the same value.
     */
    public static final int JOB_ID = 61946;

    public static final String TAG_PHONE = "POSTActivateVoucher_phone";
    public static final String TAG_NET_CHARGES = "POSTActivateVoucher_net_charges";
    public static final String TAG_CASH_VOUCHER = "POSTActivateVoucher_voucher";

    /**
     * This wraps JobIntentService.enqueueWork with this service class and JOB_ID.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, POSTActivateVoucherService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String phone = intent.getStringExtra(TAG_PHONE);
        // A missing extra defaults to 0, which makes the task return without sending anything.
        double netCharges = intent.getDoubleExtra(TAG_NET_CHARGES, 0d);
        MdlCashVoucherBundle voucherBundle = intent.getParcelableExtra(TAG_CASH_VOUCHER);
        // execute returns at once, so onHandleWork finishes while the request still runs on the
        // AsyncTask's thread.
        new POSTRequest(this, voucherBundle).execute(phone, String.valueOf(netCharges));
    }

    class POSTRequest extends AsyncTask<String, Integer, Integer> {
        private final String webApiDomain;
        private final MdlCashierInfo cashierInfo;
        private final MdlCashVoucherBundle voucherBundle;

        /**
         * As in the lookup task, the cashier and API domain are read once here and the database is
         * closed right away.
         */
        public POSTRequest(Context context, MdlCashVoucherBundle voucherBundle) {
            this.voucherBundle = voucherBundle;
            DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
            cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
            dataSqlHelper.closeDatabase(dataSqlHelper, "POSTActivateVoucherServ POSTRequest");

            webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // result stays 1 on every path, and onPostExecute only logs it.
            int result = 1;
            double netCharges = Double.parseDouble(strings[1]);
            // Net charges of exactly zero skip activation, for example 0.0 returns 1 at once.
            if (netCharges == 0) {
                return result;
            }

            MdlCashVoucher cashVoucherActivation = null;
            // The first match in list order wins, and the loop stops there. With minimums 50 and
            // 30 and net charges 40, the second voucher is chosen; with 20, none is chosen.
            for (int i = 0; i < voucherBundle.getListApproveVoucher().size(); i++) {
                MdlCashVoucher voucher = voucherBundle.getListApproveVoucher().get(i);
                // Net charges equal to the minimum qualify, because the test is >=.
                if (netCharges >= voucher.getMinimumAmt()) {
                    cashVoucherActivation = voucher;
                    break;
                }
            }

            Log.d(TAG, "doInBackground: " + netCharges);
            if (cashVoucherActivation != null) {
                Log.d(TAG, "doInBackground: activate voucher");

                // This is the same URL the lookup posts to; the PATCH method is what tells
                // activation apart.
                String URL_VOUCHER = webApiDomain + "/api/SponsorVoucher/" + cashierInfo.getMerchantId();

                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .writeTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .build();

                JSONObject postBody = new JSONObject();
                try {
                    postBody.put("serial_no_voucher", cashVoucherActivation.getSerialNo());
                    // strings[0] is the phone number taken from the intent.
                    postBody.put("phone_no", strings[0]);
                } catch (JSONException e) {
                    // If building the body fails, the task returns and no request is sent.
                    return result;
                }
                Request request = new Request.Builder()
                        .url(URL_VOUCHER)
                        .method("PATCH", RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postBody.toString()))
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();

                // The response content is not used; it is only closed.
                try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                } catch (IOException e) {
                    // An I/O failure is logged only, with no retry, and result stays 1.
                    Log.e(TAG, "doInBackground: " + e);
                }
            } else {
                Log.d(TAG, "doInBackground: no voucher activate");
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            Log.d(TAG, "onPostExecute: done");
        }
    }
}
