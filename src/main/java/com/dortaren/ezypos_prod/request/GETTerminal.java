/*
 * Loads one branch's terminals from the web API as display strings of the form terminal plus its
 * status in parentheses, using an AsyncTaskLoader. The constructor marks the content as changed,
 * so the first onStartLoading forces a load; stopping cancels it. loadInBackground never throws
 * and returns an empty list on any failure.
 */
package com.dortaren.ezypos_prod.request;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class GETTerminal extends AsyncTaskLoader<List<String>> {

    private String branchCode;
    private static final String TAG = "GETTerminal";
    public static final int TAG_REQUEST = 65284;

    private String webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");

    public GETTerminal(Context context, String branchCode) {
        super(context);
        this.branchCode = branchCode;
        // Without this, takeContentChanged in onStartLoading would return false and forceLoad
        // would never run.
        onContentChanged();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    public List<String> loadInBackground() {
        // An empty list is the result for a non-200 status, a null body, an empty array or any
        // exception, because the catch only logs.
        List<String> toRes = new ArrayList<>();
        try {
            String url = webApiDomain + "/api/PosSysTerminal/" + branchCode;
            Log.d(TAG, "loadInBackground: " + url);
            // The 8-second connect and read timeouts bound how long the loader can wait.
            final OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(8, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .build();


            Response okHttpResp = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
            if (okHttpResp.code() == 200) {
                ResponseBody responseBody = okHttpResp.body();

                if (responseBody != null) {
                    JSONArray arr = new JSONArray(responseBody.string());
                    Log.d(TAG, "loadInBackground: " + arr);
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject object = arr.getJSONObject(i);
                            String terminal = object.getString("Terminal");
                            String status = object.getString("Status");
                            // A status of "CLOSED" is displayed as "IN USE"; other statuses are
                            // shown unchanged. For example, Terminal "A1" with Status "CLOSED"
                            // becomes "A1 (IN USE)".
                            if (status.equals("CLOSED")) {
                                status = "IN USE";
                            }

                            terminal += " (" + status + ")";

                            toRes.add(terminal);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "loadInBackground: " + e );
        }
        return toRes;
    }
}
