/*
 * Sends this terminal's push token to a remote endpoint. A caller puts a cashier record and the
 * token into an Intent and passes it to enqueueWork; the job builds a JSON body from them on its
 * worker thread and POSTs it synchronously. The reply is only logged, and failures are logged or
 * dropped, not retried.
 */
package com.dortaren.ezypos_prod.request.service_background_process;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDetailPushNotifyService extends JobIntentService {
    public static final String TAG_CASHIER = "DeviceDetailPushNotifyCashier";
    public static final String TAG_TOKEN = "DeviceDetailPushNotifyToken";
    private static final String TAG = "DeviceDetailPushNotifyS";
    /**
     * Fixed id that JobIntentService queues this service's work under; the other services here use
     * different ids.
     */
    public static final int JOB_ID = 21186;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, DeviceDetailPushNotifyService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // If the cashier extra is missing, the getter calls below throw inside the try, jsonObj
        // becomes null and nothing is sent.
        MdlCashierInfo cashierInfo = intent.getParcelableExtra(TAG_CASHIER);
        String token = intent.getStringExtra(TAG_TOKEN);

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("shop_id", cashierInfo.getOutletId());
            jsonObj.put("terminal", cashierInfo.getTerminal());
            jsonObj.put("token", token);
            jsonObj.put("platform", "ANDROID");
            jsonObj.put("service_provider", "GOOGLE");
        } catch (Exception e) {
            jsonObj = null;
        }

        // Timeouts are 45 s to connect, 60 s to write and 40 s to read, bounding how long one
        // stage can hold this worker.
        if (jsonObj != null) {
            //request okhttp
            OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(45, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS).build();
            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, jsonObj.toString());
            Request request = new Request.Builder().url("https://notify-host.example/pos_api/api/DevicePushNotify")
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();

            // A synchronous call is fine here because onHandleWork already runs off the main
            // thread; try-with-resources closes the response.
            try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                Log.d(TAG, "doInBackground response status code upload token: " + response.code());

                if (response.body() != null) {
                    // The body is read once as text and must be a JSON object; a reply in another
                    // format throws JSONException, which is only logged.
                    String responseBody = response.body().string();
                    JSONObject object = new JSONObject(responseBody);
                    Log.d(TAG, "onHandleWork res: " + object.toString(4));
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "doInBackground: " + e);
            }
        }
    }
}
