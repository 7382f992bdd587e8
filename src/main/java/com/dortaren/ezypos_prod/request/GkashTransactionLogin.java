/*
 * Looks up the Gkash terminal login for a cashier. requestComplete builds a GETRequest task and
 * executes it. The task shows a non-cancelable progress dialog, sends the cashier's terminal and
 * outlet as a JSON POST to /api/GkashTransactionLogin on a background thread, and turns the HTTP
 * status or any exception into an EHttpResponse inside an MdlResponseRequest. Back on the main
 * thread, onPostExecute dismisses the dialog, then either calls an ICompleteGkashLogin method or
 * shows an alert. The server domain is read from the server-config shared preferences when the
 * task is constructed.
 */
package com.dortaren.ezypos_prod.request;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.IRetry;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.gkash.MdlTerminalGkash;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.core.AsyncTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GkashTransactionLogin {

    private static final String TAG = "GkashTransactionLogin";
    public GkashTransactionLogin(){}

    /**
     * Callbacks into the caller: OnGetGkashLogin receives the parsed terminal on a 200 reply, and
     * onNoContentGkashLogin runs both on a 204 reply and from the retry action of the timeout
     * alert.
     */
    public interface ICompleteGkashLogin{
        void onTimeOutGkashLogin();
        void OnGetGkashLogin(MdlTerminalGkash gkash);
        void onNoContentGkashLogin();
    }

    @SuppressLint("StaticFieldLeak")
    class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<MdlTerminalGkash>> {

        private Context context;
        private ICompleteGkashLogin callback;
        private MdlCashierInfo cashierInfo;
        private MdlWholePackCart mdlWholePackCart;
        private String webApiDomain;

        /**
         * The progress bar lives inside the dialog view, and status is its current value; status
         * is written by the animation thread and read by the main-thread posts.
         */
        ProgressBar progressBar;
        private int status = 0;
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog = null;

        public GETRequest(Context context, ICompleteGkashLogin callback, MdlCashierInfo cashierInfo,
                          MdlWholePackCart mdlWholePackCart){

            this.context = context;
            this.callback=callback;
            this.cashierInfo = cashierInfo;
            this.mdlWholePackCart = mdlWholePackCart;

            // If the key is absent, the URL becomes the bare path "/api/GkashTransactionLogin",
            // which OkHttp's Request.Builder rejects; the general catch in doInBackground then
            // reports it as an error alert.
            this.webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain","");

            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.loading_unindeterminate_progress_bar, null);
            progressBar = dialogView.findViewById(R.id.progress);
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(dialogView);
            dialog = dialogBuilder.create();
            if (dialog.getWindow()!=null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // The dialog cannot be dismissed by the user, so it stays up until onPostExecute
            // dismisses it.
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialog!=null && !dialog.isShowing()){
                dialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The values are ignored; a separate thread animates the bar by adding 1 every 16 ms
            // and wrapping 99 back to 0. Because status never reaches 100, the loop ends only once
            // the task reports FINISHED. One sweep takes about 99 × 16 = 1584 ms.
            new Thread(() -> {
                while (status < 100 && getStatus() != AsyncTask.Status.FINISHED) {
                    status += 1;

                    if(status==99){
                        status = 0;
                    }

                    // Update the progress bar on the main thread
                    new Handler(Looper.getMainLooper()).post(() -> progressBar.setProgress(status));
                    try {
                        // Sleep for 16 milliseconds to animate the progress
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start(); //Start the operation
        }

        @Override
        protected MdlResponseRequest<MdlTerminalGkash> doInBackground(String... strings) {
            // Starts the bar animation by posting onProgressUpdate to the main looper rather than
            // running it on this worker thread.
            new Handler(Looper.getMainLooper()).post(() -> onProgressUpdate(0));

            MdlResponseRequest<MdlTerminalGkash> toReturn = new MdlResponseRequest<>();
            try {
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(10,TimeUnit.SECONDS)
                        .build();
                MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

                JSONObject obj = new JSONObject();
                // The request body carries only two fields, terminal and branch, with branch set
                // to the cashier's outlet id.
                obj.put("terminal", cashierInfo.getTerminal());
                obj.put("branch", cashierInfo.getOutletId());

                RequestBody body = RequestBody.create(mediaType, obj.toString());
                Request request = new Request.Builder()
                        .url(this.webApiDomain +"/api/GkashTransactionLogin")
                        .method("POST", body)
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .build();
                // Runs a synchronous call through Firebase Performance's OkHttp wrapper, so the
                // request is recorded as a network trace.
                Response okHttpResp = FirebasePerfOkHttpClient.execute(client.newCall(request));
                Log.d(TAG,"doInBackground: " + okHttpResp.code());
                switch (okHttpResp.code()){
                    case 200:{
                        // If the body is missing, "{}" is parsed, and getJSONObject("terminal")
                        // then throws JSONException; the result is error=true with FAILED.
                        String responseBody = "{}";
                        if(okHttpResp.body()!=null){
                            responseBody = Objects.requireNonNull(okHttpResp.body()).string();
                        }
                        JSONObject mainObj = new JSONObject(responseBody);
                        // The expected shape is a "terminal" object with mid, tid and device_name,
                        // plus a "login_detail" object with Auth, CompanyName and UserID. Any
                        // missing key throws JSONException.
                        JSONObject terminalObj = mainObj.getJSONObject("terminal");
                        JSONObject loginDetailObj = mainObj.getJSONObject("login_detail");

                        MdlTerminalGkash terminalGkash = new MdlTerminalGkash();
                        terminalGkash.setCashierInfo(cashierInfo);
                        terminalGkash.setMidGkash(terminalObj.getString("mid"));
                        terminalGkash.setTidGkash(terminalObj.getString("tid"));
                        terminalGkash.setGkashDeviceName(terminalObj.getString("device_name"));
                        terminalGkash.setAuth(loginDetailObj.getString("Auth"));
                        terminalGkash.setCompanyName(loginDetailObj.getString("CompanyName"));
                        terminalGkash.setUserId(loginDetailObj.getString("UserID"));

                        toReturn.setObj(terminalGkash);
                        toReturn.setError(false);
                        toReturn.setResponse(EHttpResponse.SUCCESS);
                    }
                    break;
                    // 204 means the server has no Gkash setup for this terminal, and it becomes
                    // NO_RESULT.
                    case 204:
                        toReturn.setError(false);
                        toReturn.setResponse(EHttpResponse.NO_RESULT);
                        break;
                    // Any other status, such as 400 or 500, becomes FAILED with error=false, which
                    // shows the "Bad Request" alert.
                    default:
                        toReturn.setError(false);
                        toReturn.setResponse(EHttpResponse.FAILED);
                        break;
                }
            }catch (SocketTimeoutException e){
                // This catch sits before the IOException catch because SocketTimeoutException is
                // an IOException subclass. A timeout maps to TIMEOUT, which offers to continue
                // without the integration.
                toReturn.setError(false);
                toReturn.setResponse(EHttpResponse.TIMEOUT);
                toReturn.setException(e);
            } catch (JSONException je) {
                Log.e(TAG,"doInBackground je: " + je);
                toReturn.setError(true);
                toReturn.setResponse(EHttpResponse.FAILED);
                toReturn.setException(je);

            } catch (IOException e) {
                Log.e(TAG,"doInBackground io: " + e);
                String err = ""+e;
                // An unresolvable host is treated like a timeout, and no exception is attached.
                if(err.contains("java.net.UnknownHostException")){
                    toReturn.setError(false);
                    toReturn.setResponse(EHttpResponse.TIMEOUT);
                }else{
                    toReturn.setError(true);
                    toReturn.setResponse(EHttpResponse.ERROR_CONNECTION);
                    toReturn.setException(e);
                    // Other IOExceptions whose text contains "timeout" are moved from
                    // ERROR_CONNECTION to TIMEOUT, and the exception is kept.
                    if (err.contains("timeout")) {
                        toReturn.setError(false);
                        toReturn.setResponse(EHttpResponse.TIMEOUT);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG,"doInBackground general: " + e);
                toReturn.setError(true);
                toReturn.setResponse(EHttpResponse.FAILED);
                toReturn.setException(e);
            }

            return toReturn;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<MdlTerminalGkash> response) {
            super.onPostExecute(response);
            if (dialog!=null && dialog.isShowing()){
                dialog.dismiss();
            }
            // When error is true, the alert shows the raw exception text instead of a mapped
            // message, for example a JSONException for a malformed reply.
            if(!response.isError()){
                switch (response.getResponse()){
                    case SUCCESS:
                        callback.OnGetGkashLogin(response.getObj());
                        break;
                    case TIMEOUT:{
                        // The timeout alert's retry callback routes to onNoContentGkashLogin, the
                        // same path as a 204. This lets the caller continue without Gkash.
                        Utils.showAlertRetryWithCustomButtonMessage(context, context.getString(R.string.attention),
                                context.getString(R.string.messagenetwork_is_unreachable_continue_without_integration),
                                context.getString(R.string.lbl_continue), context.getString(R.string.dismiss),
                                new IRetry() {
                                    @Override
                                    public void onRetry() {
                                        callback.onNoContentGkashLogin();
                                    }
                                });
                    }
                    break;
                    case NO_RESULT:
                        callback.onNoContentGkashLogin();
                        break;
                    case FAILED:{
                        // Reached for non-200/204 statuses, since parse and general failures carry
                        // error=true and go to the else branch instead.
                        Utils.showAlert(context,context.getString(R.string.lbl_alert), context.getString(R.string.api_error)+" Bad Request");
                    }
                    break;
                    // NOT_COMPLETE_UPLOAD and ERROR_CONNECTION share the api_timeout alert.
                    case NOT_COMPLETE_UPLOAD:
                    case ERROR_CONNECTION:
                        Utils.showAlert(context,context.getString(R.string.lbl_alert),context.getString(R.string.api_timeout));
                        break;
                }
            }else{
                Utils.showAlert(context,context.getString(R.string.lbl_alert),""+response.getException());
            }
        }
    }

    /**
     * Each call creates and executes a new task with its own dialog and HTTP client.
     */
    public void requestComplete(Context context, ICompleteGkashLogin
            callback, MdlCashierInfo cashierInfo , MdlWholePackCart mdlWholePackCart){
        new GkashTransactionLogin.GETRequest(context, callback,
                cashierInfo, mdlWholePackCart).execute();
    }
}
