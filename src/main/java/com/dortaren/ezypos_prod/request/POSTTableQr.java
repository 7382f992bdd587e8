/*
 * Downloads a table's QR code image over HTTP in a background AsyncTask and passes the decoded
 * Bitmap to a TableQrCallback. requestComplete starts a POSTRequest. Its onPreExecute shows a
 * non-cancelable progress dialog. doInBackground fetches the bytes with getQrCodeTable and decodes
 * them. onPostExecute closes the dialog and calls back on the main thread. While the task runs, a
 * side thread animates the progress bar through the shared status field. The inner class also has
 * helpers that scale a Bitmap and pack its dark pixels into 24-row bands of bit-image bytes
 * written to an OutputStream.
 */
package com.dortaren.ezypos_prod.request;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class POSTTableQr {

    private static final String TAG = "POSTTableQr";

    /**
     * Each call builds a new task with its own dialog. table_code is the only execute argument and
     * is read as strings[0]. isResize ends up in the query string.
     */
    public void requestComplete(Context context, TableQrCallback callback, String table_code, boolean isResize) {
        new POSTTableQr.POSTRequest(context, callback, isResize).execute(table_code);
    }


    class POSTRequest extends AsyncTask<String, Integer, Bitmap> {

        private static final char ESC_CHAR = 0x1B;
        private static final char GS = 0x1D;
        // Aligns
        final byte[] ALIGN_CENTER = new byte[]{ESC_CHAR, 'a', 0x01};

        final byte[] ALIGN_LEFT = new byte[]{ESC_CHAR, 'a', 0x00};

        final byte[] ALIGN_RIGHT = new byte[]{ESC_CHAR, 'a', 0x02};

        // Text Size properties
        final byte[] TEXT_SIZE_NORMAL = new byte[]{ESC_CHAR, '!', 0x00};

        final byte[] TEXT_SIZE_LARGE = new byte[]{ESC_CHAR, '!', 0x30};

        // Colored background printing
        final byte[] INVERTED_COLOR_ON = new byte[]{GS, 'B', 1};

        // Beep
        final byte[] BEEPER = new byte[]{ESC_CHAR, 'B', 0x5, 0x5};

        // Initialize printer
        final byte[] INIT = new byte[]{ESC_CHAR, '@',};

        // Feed form
        private final byte[] LINE_FEED = new byte[]{0x0A};

        private final byte[] CUT_PAPER = new byte[]{GS, 'V', 0x00};

        private final byte[] INIT_PRINTER = new byte[]{0x1B, 0x40};

        // Bit image mode (ESC *, mode 33)
        private byte[] SELECT_BIT_IMAGE_MODE = {0x1B, 0x2A, 33};

        //Set line spacing
        private final byte[] SET_LINE_SPACE_24 = new byte[]{0x1B, 0x33, 24};

        private final byte[] SET_LINE_SPACE_30 = new byte[]{0x1B, 0x33, 30};

        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog = null;

        private Context context;
        /**
         * Shared by the animation thread and the runnables it posts to the main thread. It takes
         * the values 1 through 98 and then resets to 0.
         */
        private int status = 0;
        private TableQrCallback callback;
        private boolean isResize;
        private final String webApiDomain;
        ProgressBar progressBar;

        public POSTRequest(Context context, TableQrCallback callback, boolean resize) {
            this.callback = callback;
            this.isResize = resize;
            // Read once at construction, so a domain changed later only affects tasks created
            // afterwards.
            this.webApiDomain = EzyPosApplication.getSharedPreferencesServerConfig().getString("ezypos_web_api_domain", "");

            // Inflated with a null parent because the AlertDialog supplies the container. The bar
            // found under R.id.progress is the one the animation thread moves.
            View v = LayoutInflater.from(context).inflate(R.layout.loading_unindeterminate_progress_bar, null);

            progressBar = v.findViewById(R.id.progress);

            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(v);
            dialog = dialogBuilder.create();
            if (dialog.getWindow() != null) {
                // A transparent window background means only the inflated layout is visible, not
                // the dialog frame.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (dialog != null && !dialog.isShowing())
                dialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // Does not report real download progress. It starts a thread that steps the bar every
            // 16 ms, and the loop ends only when the task reaches FINISHED, because status wraps
            // before it can reach 100.
            new Thread(() -> {
                while (status < 100 && getStatus() != AsyncTask.Status.FINISHED) {
                    status += 1;

                    // Wrap around so the progress bar keeps cycling
                    if (status == 99) {
                        // Resetting at 99 keeps status below 100, for example 98 → 99 → 0, so the
                        // bar keeps cycling.
                        status = 0;
                    }

                    // The ProgressBar must be updated on the main thread, so each step is posted
                    // to the main looper. The runnable reads status when it runs, so it may show a
                    // later value than the one just set.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        progressBar.setProgress(status);
                    });

                    // Sleep for 16 milliseconds between steps
                    try {
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // Posted to the main thread because doInBackground runs on a worker thread.
            // onProgressUpdate is called directly rather than through publishProgress.
            new Handler(Looper.getMainLooper()).post(() -> {
                onProgressUpdate(0);
            });

            try {
                // Any exception, including an IOException from the network, is logged and leads to
                // a null result.
                byte[] image = getQrCodeTable(strings[0]);
                if (image != null) {
                    Bitmap bmp = byteArrayToBitmap(image);

                    return bmp;
                }
            } catch (Exception e) {
                Log.e(TAG, "doInBackground: " + e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap response) {
            super.onPostExecute(response);

            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

            // response is null when the server did not answer 200, the body was missing or empty,
            // the bytes did not decode, or an exception occurred, so callers must handle null.
            if (callback != null)
                callback.onResponseOnQrImage(response);
        }

        Bitmap byteArrayToBitmap(byte[] imageData) {
            if (imageData != null && imageData.length > 0) {
                // decodeByteArray returns null when the bytes cannot be decoded as an image.
                return BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            } else {
                return null;
            }
        }

        byte[] getQrCodeTable(String code) throws IOException {
            OkHttpClient client = new OkHttpClient();

            // For code "T5" with isResize true, the path is
            // /api/EzyPosQrCodeTableQr/T5?resize=true.
            Request request = new Request.Builder()
                    .url(webApiDomain + "/api/EzyPosQrCodeTableQr/" + code + "?resize=" + (isResize ? "true" : "false"))
                    .build();

            // try-with-resources closes the response and its body on every path. Any code other
            // than 200 falls through to the null return.
            try (Response response = FirebasePerfOkHttpClient.execute(client.newCall(request))) {
                if (response.code() == 200) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        InputStream inputStream = body.byteStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int bytesRead;

                        // Copies the stream in 1 KB chunks until read returns -1, so the whole
                        // image is held in memory.
                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            baos.write(buffer, 0, bytesRead);
                        }

                        byte[] imageData = baos.toByteArray();
                        inputStream.close();
                        return imageData;
                    }
                }
            }

            return null;
        }

        int[][] getPixels(Bitmap bitmap) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            // Indexed [row][column], so pixels.length is the height and each row's length is the
            // width. getPixel takes x first, which is why the call is (j, i).
            int[][] pixels = new int[h][w];

            for (int i = 0; i < h; i++) {
                for (int j = 0; j < w; j++) {
                    pixels[i][j] = bitmap.getPixel(j, i);
                }
            }

            return pixels;
        }

        /**
         * Walks the image in 24-row bands. For each band it writes the bit-image mode bytes, the
         * width as a little-endian byte pair, three bytes per column from recollectSlice, and then
         * a line feed. Line spacing is set to 24 first so the bands join, and is set to 30 at the
         * end.
         */
        private void printImage(int[][] pixels, OutputStream ioStream) throws IOException {
            byte[] tempSelectBitImageMode = SELECT_BIT_IMAGE_MODE;
            ioStream.write(SET_LINE_SPACE_24);

            int offset = 0;
            while (offset < pixels.length) {
                ioStream.write(tempSelectBitImageMode);

                byte[] bytes = new byte[2];
                // For a width of 384 (0x180), the low byte is 0x80 and the high byte is 0x01.
                bytes[0] = (byte) (pixels[offset].length & 0xff);
                bytes[1] = (byte) ((pixels[offset].length & 0xff00) >> 8);
                ioStream.write(bytes);

                for (int x = 0; x < pixels[offset].length; x++) {
                    // for each stripe
                    ioStream.write(recollectSlice(offset, x, pixels));
                }

                ioStream.write(LINE_FEED);
                // The last band may extend past the bottom of the image. recollectSlice leaves
                // those missing rows blank.
                offset += 24;
            }

            ioStream.write(SET_LINE_SPACE_30);
            ioStream.write(LINE_FEED);
        }

        /**
         * Packs the 24 pixels of column x, starting at row y, into three bytes of eight rows each,
         * with the top row in the most significant bit. Rows beyond the image height stay 0.
         */
        private byte[] recollectSlice(int y, int x, int[][] img) {
            byte[] tempSlices = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00};
            int slice = 0;
            for (int yy = y, i = 0; yy < y + 24 && i < 3; yy += 8, i++) {
                byte slices = (byte) 0x00;
                for (int b = 0; b < 8; b++) {
                    int yyy = yy + b;
                    if (yyy >= img.length) {
                        continue;
                    }

                    int col = img[yyy][x];
                    boolean v = shouldPrintColor(col);
                    // When b is 0 the shift sets bit 7, so row yy lands in the high bit and row
                    // yy+7 in bit 0.
                    slices |= (byte) ((v ? 1 : 0) << (7 - b));
                }

                tempSlices[slice] = slices;
                slice += 1;
            }

            return tempSlices;
        }

        /**
         * A pixel becomes a dot only if it is fully opaque and its luminance is below the
         * threshold.
         */
        private boolean shouldPrintColor(int col) {
            final int threshold = 127;
            int a, r, g, b, luminance;
            a = (col >> 24) & 0xff;
            if (a != 0xff) {// ignore pixels that are not fully opaque
                return false;
            }
            r = (col >> 16) & 0xff;
            g = (col >> 8) & 0xff;
            b = col & 0xff;

            // The weighted luminance is truncated to an int. Pure red 0xFFFF0000 gives 0.299×255 ≈
            // 76, which is below 127, so it prints; white gives 255 and does not.
            luminance = (int) (0.299 * r + 0.587 * g + 0.114 * b);

            return luminance < threshold;
        }

        /**
         * Scales each axis independently, so the aspect ratio changes when the target proportions
         * differ; 200×100 to 400×400 uses scaleX 2 and scaleY 4. The result is an ARGB_8888
         * bitmap, and null input returns null.
         */
        Bitmap resizeBitmap(Bitmap originalBitmap, int targetWidth, int targetHeight) {
            if (originalBitmap == null) {
                return null;
            }

            // Get original dimensions
            int originalWidth = originalBitmap.getWidth();
            int originalHeight = originalBitmap.getHeight();

            // Create a new bitmap with the target dimensions
            Bitmap resizedBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

            // Calculate the scale factors
            float scaleX = (float) targetWidth / originalWidth;
            float scaleY = (float) targetHeight / originalHeight;

            // Create a Matrix for scaling
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY);

            // Create a Canvas to draw on the resized bitmap
            Canvas canvas = new Canvas(resizedBitmap);

            // Draw the original bitmap onto the resized bitmap using the matrix
            canvas.drawBitmap(originalBitmap, matrix, null);

            return resizedBitmap;
        }
    }

    /**
     * Receives the decoded QR bitmap on the main thread, or null when fetching or decoding failed.
     */
    public interface TableQrCallback {
        void onResponseOnQrImage(Bitmap response);
    }
}
