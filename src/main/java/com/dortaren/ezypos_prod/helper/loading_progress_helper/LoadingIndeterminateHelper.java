/*
 * Shows a spinner dialog that cannot be cancelled while a caller finishes finding and connecting a
 * device, then closes it. Each requestComplete overload builds a GETRequest for one caller type
 * and runs it. Only the ILoadingHelper overload shows a dialog and waits: its constructor builds
 * and shows the dialog, and doInBackground loops until the callback reports isDoneFindConnecting.
 * For the activity overloads, callback and dialog stay null, so the task ends at once and
 * onPostExecute has nothing to dismiss.
 */
package com.dortaren.ezypos_prod.helper.loading_progress_helper;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.CloseReportActivity;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.ViewCloseActivity;
import com.dortaren.ezypos_prod.helper.ILoadingHelper;
import com.dortaren.ezypos_prod.pos_system.MainPosSystemActivity;
import com.dortaren.ezypos_prod.pos_system.PosSystemPaymentActivity;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.BluetoothPrinterSetupActivity;

import net.tsz.afinal.core.AsyncTask;

public class LoadingIndeterminateHelper {
    private static final String TAG = "LoadingIndeterminateHel";

    /**
     * Only the matching constructor sets each caller field; message is set only by the
     * MainPosSystemActivity constructor.
     */
    class GETRequest extends  AsyncTask<String, Integer, Integer>{
        private String message = "";
        private PosSystemPaymentActivity paymentActivity;
        private CloseReportActivity closeReportActivity;
        private MainPosSystemActivity mainPosSystemActivity;
        private BluetoothPrinterSetupActivity activity;
        private Context context;
        private ViewCloseActivity viewCloseActivity;

        private ILoadingHelper callback;
        AlertDialog dialog;
        AlertDialog.Builder dialogBuilder;

        /**
         * This path builds no dialog, so the stored message is not displayed by this class.
         */
        public GETRequest(Context context, MainPosSystemActivity mainPosSystemActivity){
            this.context = context;
            this.mainPosSystemActivity = mainPosSystemActivity;
            message = "Preparing terminal";
        }

        public GETRequest(Context mContext, BluetoothPrinterSetupActivity activity) {
            this.context = mContext;
            this.activity = activity;
        }

        public GETRequest(Context context, PosSystemPaymentActivity paymentActivity) {
            this.context = context;
            this.paymentActivity = paymentActivity;
        }

        public GETRequest(Context context, CloseReportActivity activity){
            this.context = context;
            this.closeReportActivity = activity;
        }

        /**
         * The dialog is shown during construction, before execute, so this must run on the UI
         * thread with a Context that can host a dialog, such as an Activity.
         */
        public GETRequest(Context context, ILoadingHelper callback) {
            this.context = context;
            this.callback = callback;

            View view = LayoutInflater.from(context).inflate(R.layout.loading_indeterminate_progress_bar, null);
            TextView tv_message = (TextView) view.findViewById(R.id.tv_message);
            // message is still "" here because no other constructor ran, so the text is always
            // "Finding Printer...".
            if (message.equals("")){
                tv_message.setText("Finding Printer...");
            }else{
                tv_message.setText(message);
            }

            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(view);
            dialogBuilder.setCancelable(false);
            dialog = dialogBuilder.create();

            dialog.show();
        }

        public GETRequest(Context context, ViewCloseActivity activity) {
            this.context = context;
            this.viewCloseActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // For the callback path a dialog is built and shown here only if the constructor
            // has not already shown one.
            if (callback != null && dialog == null) {
                View view = LayoutInflater.from(context).inflate(R.layout.loading_indeterminate_progress_bar, null);
                TextView tv_message = (TextView) view.findViewById(R.id.tv_message);
                if (message.equals("")) {
                    tv_message.setText("Finding Printer...");
                } else {
                    tv_message.setText(message);
                }

                dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setView(view);
                dialogBuilder.setCancelable(false);
                dialog = dialogBuilder.create();

                dialog.show();
            }
        }

        /**
         * The loop ends at once when callback is null; otherwise it polls isDoneFindConnecting
         * from the background thread, so the value behind it must become visible across threads
         * for the loop to stop.
         */
        @Override
        protected Integer doInBackground(String... strings) {
            // busy-wait on the callback state
            while (callback != null && !callback.isDoneFindConnecting()){

            }
            // onPostExecute ignores this value apart from passing it to super.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // The isShowing check skips dismissing a dialog that was never shown or is already
            // closed.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Entry point for callers that report progress through ILoadingHelper; the dialog appears
     * right away and closes once the callback reports done.
     */
    public void requestComplete(Context context, ILoadingHelper callback){
        GETRequest getRequest = new GETRequest(context, callback);
        getRequest.execute();
    }

    /**
     * Runs the task with no dialog and no wait; the activity reference is only stored.
     */
    public void requestComplete(Context context, PosSystemPaymentActivity activity) {
        GETRequest getRequest = new GETRequest(context, activity);
        getRequest.execute();

    }

    /**
     * Like the other activity overloads, this returns with no visible dialog.
     */
    public void requestComplete(Context context, CloseReportActivity activity) {
        GETRequest getRequest = new GETRequest(context, activity);
        getRequest.execute();
    }

    public void requestComplete(Context context, MainPosSystemActivity activity) {
        GETRequest getRequest = new GETRequest(context, activity);
        getRequest.execute();

    }

    public void requestComplete(Context context, ViewCloseActivity activity) {
        GETRequest getRequest = new GETRequest(context, activity);
        getRequest.execute();
    }
}
