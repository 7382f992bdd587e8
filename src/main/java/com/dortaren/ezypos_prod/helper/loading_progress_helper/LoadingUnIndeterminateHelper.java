/*
 * Shows a transparent dialog with a determinate progress bar, which cannot be cancelled and loops
 * its animation while a login, main or payment screen finishes, then closes it. Each
 * requestComplete overload builds a GETRequest whose constructor inflates the layout and creates
 * the dialog, and execute shows it in onPreExecute. doInBackground posts onProgressUpdate to the
 * main thread, which starts a thread that steps the bar, then spins until the stored login or
 * payment screen reports isDoneFindConnecting. The main-screen case ends at once because its
 * reference is not null. onPostExecute closes the dialog.
 */
package com.dortaren.ezypos_prod.helper.loading_progress_helper;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.login.LoginActivity;
import com.dortaren.ezypos_prod.pos_system.MainPosSystemActivity;
import com.dortaren.ezypos_prod.pos_system.PosSystemPaymentActivity;

import net.tsz.afinal.core.AsyncTask;

public class LoadingUnIndeterminateHelper {
    private static final String TAG = "LoadingHelper";

    /**
     * status is written by the animation thread and read by the lambdas posted to the main thread.
     */
    class GETRequest extends  AsyncTask<String, Integer, Integer>{
        ProgressBar progressBar;
        private int status = 0;
        private PosSystemPaymentActivity posSystemPaymentActivity;
        private Context context;
        private LoginActivity loginActivity;
        private MainPosSystemActivity mainPosSystemActivity;
        AlertDialog dialog = null;

        AlertDialog.Builder dialogBuilder;

        /**
         * All three constructors build the same dialog and differ only in which screen reference
         * they store; the transparent window background leaves only the layout content visible.
         */
        public GETRequest(Context context, PosSystemPaymentActivity posSystemPaymentActivity){
            this.context = context;
            this.posSystemPaymentActivity = posSystemPaymentActivity;
            View view = LayoutInflater.from(context).inflate(R.layout.loading_unindeterminate_progress_bar, null);
            progressBar = view.findViewById(R.id.progress);
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(view);
            dialog = dialogBuilder.create();
            if (dialog.getWindow() != null){
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // Because the dialog itself is not cancelable, back presses and outside taps do not
            // close it.
            dialog.setCancelable(false);
        }

        public GETRequest(Context context, MainPosSystemActivity mainPosSystemActivity){
            this.context = context;
            this.mainPosSystemActivity = mainPosSystemActivity;

            View view = LayoutInflater.from(context).inflate(R.layout.loading_unindeterminate_progress_bar, null);
            progressBar = view.findViewById(R.id.progress);
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(view);
            dialog = dialogBuilder.create();
            if (dialog.getWindow() != null){
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setCancelable(false);
        }

        public GETRequest(Context context, LoginActivity loginActivity) {
            this.context = context;
            this.loginActivity = loginActivity;

            View view = LayoutInflater.from(context).inflate(R.layout.loading_unindeterminate_progress_bar, null);
            progressBar = view.findViewById(R.id.progress);
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(view);
            dialog = dialogBuilder.create();
            if (dialog.getWindow() != null){
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This runs on the calling thread before doInBackground, so the dialog is up before
            // the wait starts; show is skipped if it is already visible.
            if (dialog != null){
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        }

        /**
         * Reached through the post in doInBackground rather than publishProgress, and values is
         * not read; each call starts a new animation thread.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            new Thread(() -> {
                // status wraps from 99 back to 0, so the loop never reaches 100. The bar cycles
                // through 0 to 98 about every 1.6 s (98 steps of 16 ms), and the thread stops
                // once the task finishes.
                while (status < 100 && getStatus() != AsyncTask.Status.FINISHED) {
                    status += 1;
                    if(status == 99){
                        status = 0;
                    }
                    // The ProgressBar must be updated on the UI thread; the posted lambda reads
                    // status when it runs, so it may show a later value than the one at posting
                    // time.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        progressBar.setProgress(status);
                    });
                    // An interrupt only prints the stack trace, and the loop goes on.
                    try {
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                        e.printStackTrace();

                    }
                }
            }).start();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // onProgressUpdate is posted to the main thread, so the animation can start slightly
            // after the wait has begun.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                onProgressUpdate(0);
            });
            // wait until the login or payment screen is done, or straight away for the main screen
            while ((loginActivity == null || !loginActivity.isDoneFindConnecting()) && (mainPosSystemActivity == null) && (posSystemPaymentActivity == null || !posSystemPaymentActivity.isDoneFindConnecting())){

            }
            // onPostExecute uses this value only to pass it to super.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Dismisses the dialog; the animation thread started in onProgressUpdate ends with the task.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Each overload builds and runs a new task; call it from the UI thread, since the constructor
     * creates the dialog and execute runs onPreExecute on the calling thread.
     */
    public void requestComplete(Context context, LoginActivity activity){
        GETRequest getRequest = new GETRequest(context, activity);
        getRequest.execute();
    }

    public void requestComplete(Context context, MainPosSystemActivity activity){
        GETRequest getRequest = new GETRequest(context, activity);
        getRequest.execute();
    }

    public void requestComplete(Context context, PosSystemPaymentActivity activity){
        GETRequest getRequest = new GETRequest(context, activity);
        getRequest.execute();
    }
}
