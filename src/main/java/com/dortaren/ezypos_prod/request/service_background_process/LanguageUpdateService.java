/*
 * Tells the server which language a terminal uses. onHandleWork reads the outlet and terminal from
 * the Intent and the current language from the application, then hands all three to an AsyncTask.
 * That task POSTs the outlet and terminal as JSON to the configured web API, with the language
 * code as the last path segment, and logs only the status code.
 */
package com.dortaren.ezypos_prod.request.service_background_process;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LanguageUpdateService extends JobIntentService {
    private static final String TAG = "LanguageUpdateService";
    public static final String TAG_OUTLET = "LanguageUpdateOutlet";
    public static final String TAG_TERMINAL = "LanguageUpdateTerminal";
    public static final int JOB_ID = 23986;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, LanguageUpdateService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String outlet = intent.getStringExtra(TAG_OUTLET);
        String terminal = intent.getStringExtra(TAG_TERMINAL);
        // The language is read when the job is handled, not when it was queued, so a change made
        // in between is what gets sent.
        String langCode = EzyPosApplication.getLingual();

        // Argument order must match doInBackground: outlet is params[0], terminal params[1],
        // language params[2]. execute returns at once, so onHandleWork ends without waiting for
        // the request.
        new POSTLanguageUpdate().execute(outlet, terminal, langCode);
    }

    @SuppressLint("StaticFieldLeak")
    class POSTLanguageUpdate extends AsyncTask<String, Integer, Integer> {
        //sp config server
        private final String webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");

        public POSTLanguageUpdate(){}

        @Override
        protected Integer doInBackground(String... params) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("branch", params[0]);
                jsonObj.put("terminal", params[1]);
            } catch (Exception e) {
                jsonObj = null;
            }

            if (jsonObj != null) {
                //request okhttp
                OkHttpClient client = new OkHttpClient().newBuilder().build();
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
                RequestBody requestBody = RequestBody.create(mediaType, jsonObj.toString());

                // A domain D and language code L give D/api/EzyPosUpdateLanguage/L, while the body
                // carries branch and terminal.
                Request request = new Request.Builder().url(webApiDomain + "/api/EzyPosUpdateLanguage/" + params[2])
                        .method("POST", requestBody)
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();

                try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                    Log.d(TAG, "doInBackground response status code upload token: " + response.code());
                } catch (IOException e) {
                    Log.e(TAG, "doInBackground: " + e);
                }
            }
            // The result is always null and onPostExecute is not overridden, so the outcome shows
            // only in the log.
            return null;
        }
    }
}
