/*
 * Checks a server for a newer app version and, if the server reports one above the caller's,
 * downloads the APK into the app's files directory and hands its path to a callback.
 * requestComplete starts a GETRequest task: doInBackground fetches JSON from the configured
 * domain's /api/AppVersion, compares its "version" with the passed string, and downloads the
 * package; onPostExecute calls the callback only when a path was produced. The domain is read from
 * server-config shared preferences when each task is created.
 */
package com.dortaren.ezypos_prod.request;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.dortaren.ezypos_prod.EzyPosApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GETVersion {

    private static final String TAG = "GETVersion";

    public GETVersion() {
    }

    /**
     * versionCurr must parse as a float. For example, "1.2" against a server version of 1.3
     * downloads the APK, while 1.3 or lower does nothing. A non-numeric value is caught in
     * doInBackground, so no callback is made.
     */
    public void requestComplete(Context context, IGETVersion callback, String versionCurr) {
        GETRequest getRequest = new GETRequest(context, callback);
        getRequest.execute(versionCurr);
    }

    class GETRequest extends AsyncTask<String, Integer, String> {
        private String webApiDomain;
        private Context context;
        private IGETVersion callback;

        public GETRequest(Context context, IGETVersion callback) {
            this.context = context;
            // With the empty default the URL becomes "/api/AppVersion" with no host, which OkHttp
            // rejects; the general catch turns that into an empty result.
            webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... strings) {
            Log.d(TAG, "doInBackground: ");
            String toRes = "";
            try {
                // These timeouts apply only to the version check; the APK download below uses
                // HttpsURLConnection without setting any timeouts.
                final OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(35, TimeUnit.SECONDS)
                        .build();


                Request request = new Request.Builder()
                        .url(webApiDomain + "/api/AppVersion")
                        .get()
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();

                Response okHttpResp = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
                // A non-200 status or a missing body leaves toRes empty, so no callback follows.
                if (okHttpResp.code() == 200) {
                    if (okHttpResp.body() != null) {
                        String responseBodyStr = "{}";

                        if (okHttpResp.body() != null) {
                            responseBodyStr = Objects.requireNonNull(okHttpResp.body()).string();
                        }

                        JSONObject resObj = new JSONObject(responseBodyStr);
                        Log.d(TAG, "doInBackground response check version: " + responseBodyStr);
                        // The double is converted through its string form, so 1.3 becomes "1.3"
                        // and then 1.3f. A missing "version" key throws JSONException.
                        float currVersion = Float.parseFloat(String.valueOf(resObj.getDouble("version")));

                        if ( Float.parseFloat(strings[0]) < currVersion) {
                            Log.d(TAG, "doInBackground: Download");
                            Environment.getDataDirectory();
                            // saved in the app's own storage, where no other app can replace it before install
                            File file = new File(context.getFilesDir(), "my_apk.apk");
                            FileOutputStream fileOutputStream = new FileOutputStream(file);

                            URL u = new URL(webApiDomain + "/raw/app/com.dortaren.ezypos.apk");
                            // The cast requires an https domain; a plain http URL throws
                            // ClassCastException, which the general catch handles.
                            HttpsURLConnection c = (HttpsURLConnection) (URLConnection) FirebasePerfUrlConnection.instrument(u.openConnection());
                            c.setRequestMethod("GET");
                            c.connect();

                            InputStream in = c.getInputStream();
                            byte[] buffer = new byte[1024];
                            int len1 = 0;
                            // Copies the stream in 1024-byte chunks until read returns -1.
                            // FileOutputStream truncated any earlier my_apk.apk, so the file holds
                            // only this download.
                            while ((len1 = in.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, len1);
                            }
                            fileOutputStream.close();

                            String install = file.getAbsolutePath();
                            toRes = install;
                            Log.d(TAG, "doInBackground install: " + install);
                        }
                    }
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "doInBackground io | json: " + e);
                // Any failure, including one partway through the download, resets the result to
                // empty so the callback is skipped.
                toRes = "";
            } catch (Exception e) {
                Log.e(TAG, "doInBackground general: " + e );
                toRes = "";
            }
            return toRes;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the main thread. An empty string means either no newer version or a failure,
            // and neither calls the callback.
            if (!s.equals("")) {
                callback.onComplete(s);
            }
        }
    }

    /**
     * onComplete receives the absolute path of the downloaded APK.
     */
    public interface IGETVersion {
        void onComplete(String path);
    }
}
