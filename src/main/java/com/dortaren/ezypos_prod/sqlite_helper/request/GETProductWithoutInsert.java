/*
 * Looks up a product by barcode and price level without touching the cart, while a non-cancelable
 * progress dialog is shown. requestComplete starts GETSqlite; doInBackground performs the single
 * lookup and closes the database, and onPostExecute dismisses the dialog and calls one of the two
 * callbacks depending on whether a product was found.
 */
package com.dortaren.ezypos_prod.sqlite_helper.request;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Product_Constant;

import java.util.concurrent.atomic.AtomicInteger;

public class GETProductWithoutInsert {
    private static final String TAG = "GETProductWithoutInsert";

    public void requestComplete(Context context, IGETProductWithoutInsert callback, MdlCartReceipt receipt, String barcode, int itemPriceLevel) {
        // The price level travels as a string and is parsed back in doInBackground.
        new GETSqlite(context, callback).execute(barcode, String.valueOf(itemPriceLevel));
    }
    public interface IGETProductWithoutInsert {
        void onGETProductWithoutInsert(MdlProduct p);
        void onGETProductWithoutInsertNotFound();
    }

    class GETSqlite extends AsyncTask<String, Integer, MdlProduct> {
        private Context context;
        private IGETProductWithoutInsert callback;
        private DownloadedDataSqlHelper dataSqlHelper;
        AlertDialog dialog = null;
        ProgressBar progressBar;
        /**
         * An AtomicInteger because the animation thread updates it while the posts it sends to the
         * main thread read it.
         */
        AtomicInteger status = new AtomicInteger(0);
        AlertDialog.Builder dialogBuilder;

        public GETSqlite(Context context, IGETProductWithoutInsert callback) {
            this.context = context;
            this.callback = callback;
            dataSqlHelper = new DownloadedDataSqlHelper(context);

            View progressBarLayout = LayoutInflater.from(context).inflate(R.layout.loading_unindeterminate_progress_bar, null);
            progressBar = progressBarLayout.findViewById(R.id.progress);
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(progressBarLayout);
            dialog = dialogBuilder.create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // Non-cancelable, so back or an outside tap cannot close it during the lookup.
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            } catch (Exception e) {
                // Dropping the reference after a failed show makes onPostExecute skip dismissal.
                dialog = null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Progress loop: the value wraps from 99 to 0 and the loop guard of 100 is never met,
            // so the loop runs until the task has finished.
            new Thread(() -> {
                while (status.get() < 100 && getStatus() != AsyncTask.Status.FINISHED) {
                    status.incrementAndGet();
                    // Update the progress bar and display the current value of the progress bar(task is going one)
                    if (status.get() == 99) {
                        status.set(0);
                    }
                    // The posted lambda reads the counter when it runs on the main thread, so the
                    // shown value can differ from the one just set.
                    new Handler(Looper.getMainLooper()).post(() -> progressBar.setProgress(status.get()));

                    try {
                        // Sleep the Thread for some time to let it show the progress for some time
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }).start();
        }

        @Override
        protected MdlProduct doInBackground(String... strings) {
            // Calling onProgressUpdate through a main-looper post starts the animation thread; it
            // stops once getStatus reports FINISHED.
            new Handler(Looper.getMainLooper()).post(() -> {
                onProgressUpdate(0);
            });

            // strings[0] is the barcode and strings[1] the price level; null means no product
            // matched.
            MdlProduct mdlProduct = Product_Constant.getProductByBarcode(dataSqlHelper, strings[0], Integer.parseInt(strings[1]));
            // The helper's database is closed right after the lookup, since this task does nothing
            // else with it.
            dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
            return mdlProduct;
        }

        @Override
        protected void onPostExecute(MdlProduct result) {
            super.onPostExecute(result);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Null reports not found; any product goes to onGETProductWithoutInsert.
            if (result != null) {
                callback.onGETProductWithoutInsert(result);
            } else {
                callback.onGETProductWithoutInsertNotFound();
            }
        }
    }

}
