/*
 * Forwards a log entry to a remote endpoint: enqueueWork queues an Intent carrying an id and a
 * message, onHandleWork passes both to an AsyncTask, and that task POSTs them as a JSON object.
 * The response code is logged and any failure is ignored, so nothing reports back to the caller.
 */
package com.dortaren.ezypos_prod.request.service_background_process;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class NativeLogService extends JobIntentService {
    /**
     * Fixed job id that JobIntentService queues this service's work under.
     */
    static final int JOB_ID = 21736;
    public static final String TAG = "NativeLogService";
    public static final String TAG_ID = "NativeLogServiceId";
    public static final String TAG_MESSAGE = "NativeLogServiceMessage";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, NativeLogService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String id = intent.getStringExtra(TAG_ID);
        String message = intent.getStringExtra(TAG_MESSAGE);

        // execute returns at once, so onHandleWork ends before the POST completes; the id goes
        // first and the message second, as doInBackground reads them.
        new POSTNativeLog().execute(id, message);
    }

    private class POSTNativeLog extends AsyncTask<String, Intent, Intent> {
        public POSTNativeLog() {
        }

        @Override
        protected Intent doInBackground(String... params) {
            String id = params[0];
            String message = params[1];

            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("id", id);
                jsonObj.put("message", message);
            } catch (Exception e){
                // If building the body fails, jsonObj is null and no request is sent.
                jsonObj = null;
            }
            if (jsonObj != null){
                //request okhttp
                OkHttpClient client = new OkHttpClient().newBuilder().build();
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                RequestBody requestBody = RequestBody.create(mediaType, jsonObj.toString());
                Request request = new Request.Builder().url("https://notify-host.example/pos_api/api/EmenuLog")
                        .method("POST", requestBody)
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();
                // Every exception here, network failures included, is swallowed; only a received
                // response produces a log line.
                try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                    Log.d(TAG, "doInBackground posted: " + response.code());
                } catch (Exception e){ /* ignore */ }
            }
            return null;
        }
    }
}
