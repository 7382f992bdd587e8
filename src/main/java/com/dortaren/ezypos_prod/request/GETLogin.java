/*
 * Checks a cashier login against the locally downloaded cashier list rather than calling a server.
 * requestComplete starts a background task that looks up the username and PIN in SQLite while a
 * non-cancelable dialog shows a looping progress bar. On the UI thread the task then hands the
 * found cashier to the caller's IGETLogin callback or shows an alert.
 */
package com.dortaren.ezypos_prod.request;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EHttpResponse;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierOutlet;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.CashierList_Constant;

public class GETLogin {
    private static final String TAG = "GETLogin";
    /**
     * Each call builds a fresh task, because an AsyncTask instance can execute only once.
     * Parameters are passed in the order userName, pin, versionName, versionNo.
     */
    public void requestComplete(String userName, String pin, String versionName, String versionNo, Context context, IGETLogin callback){
        GETRequest getRequest = new GETRequest(context,callback);
        getRequest.execute(new String[]{userName,pin,versionName,versionNo});
    }


    class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<MdlCashierInfo>>{
        private Context context;
        private IGETLogin callback;
        private String webApiDomain;
        private DownloadedDataSqlHelper dataSqlHelper;

        ProgressBar progressBar;
        /**
         * Progress value shared between the animation thread and the main-thread posts. It cycles
         * through 0 to 98 and never reaches 100.
         */
        private int status = 0;
        AlertDialog dialog = null;
        AlertDialog.Builder dialogBuilder;
        public GETRequest (Context context, IGETLogin callback){
            this.context = context;
            webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain","");
            this.callback = callback;
            // The helper created here is closed in onPostExecute, so each task owns its own
            // helper.
            dataSqlHelper = new DownloadedDataSqlHelper(context);

            View v = LayoutInflater.from(context).inflate(R.layout.loading_unindeterminate_progress_bar, null);
            progressBar = (ProgressBar) v.findViewById(R.id.progress);
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(v);
            dialog = dialogBuilder.create();
            // getWindow can be null before the dialog is shown. The transparent background leaves
            // only the inflated progress layout visible.
            if(dialog.getWindow()!=null){
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // The dialog is non-cancelable so the loader cannot be dismissed while the lookup is
            // still running.
            dialog.setCancelable(false);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // This is reached through a main-thread post in doInBackground rather than through
            // publishProgress. It starts a thread that bumps status every 16 ms and posts each
            // value to the progress bar.
            new Thread(() -> {
                while (status < 100 && getStatus() != AsyncTask.Status.FINISHED) {
                    status += 1;
                    // Resetting at 99 means status < 100 always holds, so the loop stops only once
                    // getStatus reports FINISHED. For example, 98 becomes 99 and then 0, so one
                    // sweep takes about 99 × 16 ms ≈ 1.6 s before restarting.
                    if(status==99)
                        status = 0;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        progressBar.setProgress(status);
                    });
                    try {
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        @Override
        protected MdlResponseRequest<MdlCashierInfo> doInBackground(String... params) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                onProgressUpdate(0);
            });
            MdlResponseRequest<MdlCashierInfo> toReturn = new MdlResponseRequest<>();
            /***
             * on login look up the cashier with outlet in the local database
             * by the userName & pin code that the user entered
             ***/

            try{
                // params[0] is the username and params[1] is the PIN, matching the array order
                // built in requestComplete.
                MdlCashierOutlet cashierOutlet  = CashierList_Constant.getCashierOutletOnLogin(dataSqlHelper, params[0],params[1]);
                if(cashierOutlet!=null){
                    MdlCashierInfo cashierInfo = new MdlCashierInfo();
                    // The cashier code becomes the id and the outlet's username becomes the
                    // displayed name.
                    cashierInfo.setId(cashierOutlet.getCashierCode());
                    cashierInfo.setNameCashier(cashierOutlet.getUsername());
                    toReturn.setObj(cashierInfo);
                    toReturn.setResponse(EHttpResponse.SUCCESS);
                }else{
                    toReturn.setResponse(EHttpResponse.NOT_EXIST);
                    toReturn.setMessage(context.getString(R.string.message_cashier_does_not_exist));
                }

            }catch (Exception e){
                // The exception is only logged, so toReturn comes back with no response set. If
                // isError is false, onPostExecute then shows the generic api_error alert.
                Log.e(TAG, "doInBackground: "+e );
            }

            return toReturn;
        }

        @Override
        protected void onPostExecute(MdlResponseRequest<MdlCashierInfo> res) {
            super.onPostExecute(res);

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // The database is closed before any callback or alert, so the callback runs after this
            // task's helper has been released.
            dataSqlHelper.closeDatabase(dataSqlHelper,TAG);
            if(!res.isError()){
                if(res.getResponse()!=null){
                    // The shown background code sets only SUCCESS or NOT_EXIST. NOT_EXIST falls to
                    // the default case and shows the cashier-does-not-exist message stored in
                    // doInBackground.
                    switch (res.getResponse()){
                        case SUCCESS:
                            callback.onGETLogin(res.getObj());
                            break;
                        case FAILED:
                        case ERROR_CONNECTION:
                            Utils.showAlert(this.context,this.context.getString(R.string.lbl_alert), this.context.getString(R.string.api_error));
                            break;
                        case NOT_AUTHORIZED:
                            Utils.showAlert(this.context,this.context.getString(R.string.lbl_alert), this.context.getString(R.string.message_no_authorization_to_the_server));
                            break;
                        case TIMEOUT:
                            Utils.showAlert(this.context,this.context.getString(R.string.lbl_alert), this.context.getString(R.string.api_timeout));
                            break;
                        default:
                            Utils.showAlert(this.context,this.context.getString(R.string.lbl_alert), res.getMessage());
                            break;
                    }
                }else{
                    Utils.showAlert(this.context,this.context.getString(R.string.lbl_alert), this.context.getString(R.string.api_error));
                }

            }else{
                // Concatenating with "" turns a null exception into the text "null" instead of
                // failing.
                Utils.showAlert(this.context,this.context.getString(R.string.lbl_alert), res.exception+"");
            }

        }
    }
    /**
     * Implemented by the caller. onGETLogin is invoked on the main thread and only for a SUCCESS
     * response.
     */
    public interface IGETLogin {
        void onGETLogin(MdlCashierInfo response);

    }
}
