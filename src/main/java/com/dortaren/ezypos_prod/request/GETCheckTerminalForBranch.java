/*
 * Checks whether the server has any POS terminals registered for a branch code while a blocking
 * "Checking..." dialog is shown. requestComplete starts a GETRequest task with the branch code.
 * onPreExecute shows the dialog. doInBackground sends an HTTP GET to the domain read from the
 * server-config preferences and turns the outcome into an EHttpResponse code. onPostExecute
 * dismisses the dialog and then either calls the caller's callback or shows an alert. The callback
 * fires only on SUCCESS, meaning a 200 response whose body is a non-empty JSON array; every other
 * outcome ends in an alert dialog.
 */
package com.dortaren.ezypos_prod.request;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;

public class GETCheckTerminalForBranch {
    private static final String TAG = "GETCheckTerminalForBran";
    public GETCheckTerminalForBranch() {    }
    /**
     * Each call creates a fresh task, because an AsyncTask instance can be executed only once.
     */
    public void requestComplete(Context context, IGETCheckTerminalForBranch callback, String branch_code) {
        new GETRequest(context, callback).execute(branch_code);
    }

    /**
     * Takes the branch code as its single parameter and returns a response whose EHttpResponse
     * code alone drives onPostExecute; the shown code never sets the Integer payload.
     */
    class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<Integer>> {

        AlertDialog dialog;
        AlertDialog.Builder dialogBuilder;
        private IGETCheckTerminalForBranch callback;
        private Context context;
        private String webApiDomain;
        public GETRequest (Context context, IGETCheckTerminalForBranch callback) {
            this.context = context;
            // The domain is read once, when the task is built. An empty value produces a URL with
            // no scheme or host, which OkHttp rejects with IllegalArgumentException; the catch
            // below records that as FAILED.
            this.webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");
            this.callback = callback;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The view is inflated with a null root because it is handed straight to the dialog.
            View view = LayoutInflater.from(context).inflate(R.layout.loading_indeterminate_progress_bar, null);
            TextView tvMessage = view.findViewById(R.id.tv_message);
            tvMessage.setText("Checking...");

            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(view);
            // Non-cancelable, so the user cannot close the dialog and act before the check ends;
            // onPostExecute is the only place it is dismissed.
            dialogBuilder.setCancelable(false);
            dialog = dialogBuilder.create();
            dialog.show();
        }

        @Override
        protected MdlResponseRequest<Integer> doInBackground(String... strings) {
            String branch_code = strings[0];
            MdlResponseRequest<Integer> res = new MdlResponseRequest<>();
            // Starts as FAILED, so any path that does not set another code reports failure.
            res.setResponse(EHttpResponse.FAILED);
            try{
                // The branch code becomes the last path segment: for branch code "B01" the path
                // ends in /api/PosSysTerminal/B01.
                String url = webApiDomain + "/api/PosSysTerminal/" + branch_code;
                Log.d(TAG, "loadInBackground: " + url);

                // A new client is built for each request, with 8-second connect and read timeouts.
                // A timeout raises SocketTimeoutException, which the catch maps to
                // ERROR_CONNECTION.
                OkHttpClient.Builder httpBuilder = new OkHttpClient()
                        .newBuilder()
                        .connectTimeout(8L, TimeUnit.SECONDS)
                        .readTimeout(8L, TimeUnit.SECONDS);
                OkHttpClient client = httpBuilder.build();
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();

                // Runs synchronously on the background thread through the Firebase Performance
                // wrapper, which records network metrics for the call.
                Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
                // A non-200 status, or a 200 with a null body, leaves res FAILED.
                if(okHttpResp.code() == 200){
                    ResponseBody responseBody = okHttpResp.body();
                    if(responseBody != null){
                        // The body must be a JSON array. A JSON object or malformed text throws
                        // JSONException, and the result stays FAILED.
                        JSONArray jsonArrayRootObj = new JSONArray(responseBody.string());
                        Log.d(TAG, "loadInBackground: " + jsonArrayRootObj);

                        // Only the element count matters: an array of two terminals gives SUCCESS,
                        // while "[]" gives NO_RESULT.
                        if(jsonArrayRootObj.length() > 0)
                            res.setResponse(EHttpResponse.SUCCESS);
                        else
                            res.setResponse(EHttpResponse.NO_RESULT);
                    }
                }
            }catch (JSONException | IOException | IllegalArgumentException e) {
                Log.e(TAG, "doInBackground IO_J: " + e);
                // Setting error to false sends caught exceptions through the response-code switch
                // in onPostExecute rather than its exception branch.
                res.setError(false);
                res.setResponse(EHttpResponse.FAILED);
                res.setException(e);
                // Concatenating with "" yields the exception's toString, which includes the class
                // name, so checks such as the SocketTimeoutException match can succeed.
                String response_err = "" + e;
                Log.e(TAG, "doInBackground: " +  e.getMessage());
                // The exception's toString is matched against known network messages; any other IO,
                // JSON or URL failure stays FAILED and reaches the default branch.
                if(response_err.toLowerCase().contains("NoRouteToHostException".toLowerCase()))
                    res.setResponse(EHttpResponse.ERROR_CONNECTION);
                else if(response_err.contains("java.net.SocketTimeoutException"))
                    res.setResponse(EHttpResponse.ERROR_CONNECTION);
                else if(response_err.contains("Software caused connection abort"))
                    res.setResponse(EHttpResponse.ERROR_CONNECTION);
                else if(response_err.contains("Unable to resolve host"))
                    res.setResponse(EHttpResponse.ERROR_CONNECTION);

            }
            return res;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<Integer> res) {
            super.onPostExecute(res);
            if(dialog != null && dialog.isShowing())
                dialog.dismiss();

            if(!res.isError()){
                // FAILED is the code most failures keep, and it falls to the default branch, which
                // shows res.getMessage().
                switch (res.getResponse()){
                    case SUCCESS:
                        callback.onGETCheckTerminalForBranch();
                        break;
                    case NO_RESULT:
                        Utils.showAlert(context, context.getString(R.string.lbl_alert),
                                context.getString(R.string.message_there_is_no_terminal_exist_for_this_branch_outlet));
                        break;
                    case NOT_AUTHORIZED:
                        Utils.showAlert(context, context.getString(R.string.lbl_alert),
                                context.getString(R.string.message_no_authorization_to_the_server));
                        break;
                    case TIMEOUT:
                    case ERROR_CONNECTION:
                        Utils.showAlert(context, context.getString(R.string.lbl_alert),
                                context.getString(R.string.api_timeout));
                        break;
                    default:
                        Utils.showAlert(context,context.getString(R.string.lbl_alert), res.getMessage());
                        break;

                }
            }else{
                Utils.showAlert(context, context.getString(R.string.lbl_warning), "" + res.exception);
            }
        }
    }

    /**
     * The caller implements this to continue once the branch has at least one terminal; it takes
     * no arguments because only the existence of terminals is checked.
     */
    public interface IGETCheckTerminalForBranch{
        void onGETCheckTerminalForBranch();
    }
}
