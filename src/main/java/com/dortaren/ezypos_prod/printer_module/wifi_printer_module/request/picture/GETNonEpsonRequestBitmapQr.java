/*
 * Prints a bitmap on a networked receipt printer, then a rendered caption ("Scan to view menu and
 * order"), line feeds and a paper cut. requestComplete starts an AsyncTask that shows a
 * non-cancelable progress dialog, sends everything over a raw TCP socket in doInBackground, and
 * dismisses the dialog in onPostExecute. While the job runs, a separate thread cycles the progress
 * bar; the job itself reports no real progress, and the caller gets no result or error.
 */
package com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.picture;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.printer_module.ConstantPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class GETNonEpsonRequestBitmapQr {

    private static final String TAG = "GETNonEpsonRequestBitma";

    public GETNonEpsonRequestBitmapQr() {
    }

    /**
     * urlValue is the printer host name or IP, handed to doInBackground as strings[0]; each call
     * builds a new task because an AsyncTask can be executed only once.
     */
    public void requestComplete(Context context, String urlValue, Bitmap Image) {

        GETRequest getRequest = new GETRequest(context, Image);
        getRequest.execute(urlValue);

    }

    class GETRequest extends AsyncTask<String, Integer, Integer> {

        private Context context;
        /**
         * Written by the animation thread and read by the main-thread posts; it only ever holds 0
         * to 98.
         */
        private int status = 0;
        private Bitmap bitmap;
        /**
         * A single line-feed byte, written six times after the caption to advance the paper before
         * the cut.
         */
        private final byte[] LINE_FEED = {0x0a};

        ProgressBar progressBar;
        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog = null;

        public GETRequest(Context context, Bitmap bitmap) {
            this.context = context;
            this.bitmap = bitmap;
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.loading_unindeterminate_progress_bar, null);
            progressBar = view.findViewById(R.id.progress);
            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(view);
            dialog = dialogBuilder.create();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // Cancel is disabled, so the dialog closes only through onPostExecute.
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (dialog != null) {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Animates the bar on its own thread. status climbs 1..98, resets to 0 at 99, and so
            // never reaches 100; the loop therefore posts updates every 16 ms (about 60 per
            // second) until the task finishes.
            new Thread(() -> {
                // getStatus() is checked on each pass so the thread ends once the task has
                // finished.
                while (status < 100 && getStatus() != AsyncTask.Status.FINISHED) {
                    status += 1;
                    if (status == 99) {
                        status = 0;
                    }

                    // The update is posted to the main looper because views may only be changed on
                    // the UI thread.
                    new Handler(Looper.getMainLooper()).post(() -> progressBar.setProgress(status));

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

            // onProgressUpdate is posted straight to the main thread rather than going through
            // publishProgress; that posted call starts the animation thread.
            new Handler(Looper.getMainLooper()).post(() -> onProgressUpdate(0));

            try {

                int[][] pixels = ConstantPrinter.getPixels(bitmap);

                Socket printSocket = new Socket();
                // Port 9100 is the usual raw-printing port; a connect that takes longer than 5000
                // ms throws an IOException, which lands in the catch below.
                printSocket.connect(new InetSocketAddress(strings[0], 9100), 5000);

                InputStream readInputStream = printSocket.getInputStream();
                OutputStream sendOutPutStream = printSocket.getOutputStream();

                // Center alignment is sent once, before both the image and the caption.
                sendOutPutStream.write(ConstantPrinter.ALIGN_CENTER);
                sendOutPutStream.flush();

                ConstantPrinter.printImage(pixels, sendOutPutStream);
                sendOutPutStream.flush();

                // The caption is drawn into a bitmap (text size 42, width 512) and printed through
                // the same pixel path as the first image.
                bitmap = Utils.createBitmapTextWithWordWrap("Scan to view menu and order", 42, 512, Paint.Align.CENTER);

                pixels = ConstantPrinter.getPixels(bitmap);
                ConstantPrinter.printImage(pixels, sendOutPutStream);
                sendOutPutStream.flush();

                sendOutPutStream.write(LINE_FEED);
                sendOutPutStream.write(LINE_FEED);
                sendOutPutStream.write(LINE_FEED);
                sendOutPutStream.write(LINE_FEED);
                sendOutPutStream.write(LINE_FEED);
                sendOutPutStream.write(LINE_FEED);
                sendOutPutStream.flush();

                sendOutPutStream.write(ConstantPrinter.CUT_PAPER);
                sendOutPutStream.flush();

                readInputStream.close();
                sendOutPutStream.close();
                printSocket.close();

            } catch (IOException e) {
                Log.e(TAG, "doInBackground: " + e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    } // CLASS GET REQUEST


}
