/*
 * Runs a test print on a network printer at a given IP and reports success or failure through a
 * callback. requestComplete starts a fresh AsyncTask. Its doInBackground writes centred text and a
 * timestamp, then several text blocks rendered to bitmaps and sent through ConstantPrinter, then a
 * separator, a closing line and trailing command bytes. Finally it requests a status reply and
 * reads it once. The isPrintable field carries the outcome from the background thread to
 * onPostExecute, which runs on the main thread and calls exactly one of the two callback methods.
 */
package com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.post_cart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;

import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.printer_module.ConstantPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GETNonEpsonTestPrinter {


    private static final String TAG = "GETNonEpsonTestPrinter";
    private static final int CHAR_LIMIT = 40;


    /**
     * For each request, exactly one of these methods is invoked once, on the main thread, after
     * the background work has finished.
     */
    public interface IDoneNonEpson {
        void onCompleteNonEpson();

        void onNoCompleteNonEpson();
    }


    /**
     * A new task is created per call because an AsyncTask instance can be executed only once.
     * ipAddress arrives in doInBackground as urls[0].
     */
    public void requestComplete(Context context, IDoneNonEpson doneCall, String ipAddress) {
        new GETRequest(context, doneCall).execute(ipAddress);
    }


    class GETRequest extends AsyncTask<String, Integer, Integer> {
        private Context mContext;
        private IDoneNonEpson callback;

        /**
         * Command sequences written directly to the socket. This task keeps its own copies instead
         * of using the ConstantPrinter fields.
         */
        final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
        final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
        final byte[] ALIGN_RIGHT = {0x1B, 0x61, 0x02};
        final byte[] TEXT_SIZE_NORMAL = {0x1B, 0x21, 0x00};
        final byte[] TEXT_SIZE_LARGE = {0x1B, 0x21, 0x30};
        final byte[] INVERTED_COLOR_ON = {0x1D, 0x42, 0x01};
        final byte[] BEEPER = {0x1B, 0x42, 0x05, 0x05};
        final byte[] INIT = {27, 64};
        /**
         * Stays false unless the whole sequence, including the status read and the closes,
         * completes. AsyncTask runs onPostExecute after doInBackground returns, so the value set
         * here is the one read there.
         */
        private boolean isPrintable =false;

        public GETRequest(Context context, IDoneNonEpson doneCall) {
            this.mContext = context;
            this.callback = doneCall;
        }

        @Override
        protected Integer doInBackground(String... urls) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            Socket socket = null;

            try {
                // The 24-hour timestamp gets a newline appended so it prints on its own line.
                SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String currentDate = sfd.format(new Date());
                currentDate = currentDate + "\n";

                socket = new Socket();
                socket.connect(new InetSocketAddress(urls[0], 9100),5000);
                // Limits the status read below to 3000 ms. A silent printer then raises
                // SocketTimeoutException, an IOException, so the test reports failure even if the
                // paper already printed.
                socket.setSoTimeout(3000);
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                outputStream.write(ALIGN_CENTER);
                outputStream.flush();


                String text = "* Test Printing" + "\n";

                String testCh ="\u5927\u5bb6\u65e9\u4e0a\u597d\uff0c\u6211\u4e5f\u662f";

                // GB2312 is used for every text write. An unsupported charset would throw
                // UnsupportedEncodingException, which is an IOException and so also ends as a
                // failure.
                outputStream.write(text.getBytes("GB2312"));
                outputStream.flush();


                outputStream.write(currentDate.getBytes("GB2312"));
                outputStream.flush();

                // Chinese text is printed as a bitmap image
                Bitmap myBitmap = Utils.createBitmapTextWithDynamicWidth(testCh, 18, 40, Paint.Align.LEFT);

                // The bitmap's pixel grid is handed to ConstantPrinter.printImage, which writes to
                // the same socket stream as the text commands.
                int[][] pixels = ConstantPrinter.getPixels(myBitmap);
                ConstantPrinter.printImage(pixels, outputStream);
                outputStream.flush();

                // The same string is rendered again with the second argument changed from 18 to
                // 32, and then to 42 with leading spaces. The third argument stays 40 in all
                // renders.
                Bitmap myBitmap3x = Utils.createBitmapTextWithDynamicWidth(testCh, 32, 40, Paint.Align.LEFT);
                int[][] pixelsCh1 = ConstantPrinter.getPixels(myBitmap3x);
                ConstantPrinter.printImage(pixelsCh1, outputStream);
                outputStream.flush();

                //Chinese text with leading indent
                Bitmap myBitmap20px = Utils.createBitmapTextWithDynamicWidth("      "+testCh, 42, 40, Paint.Align.LEFT);
                int[][] pixelsCh2 = ConstantPrinter.getPixels(myBitmap20px);
                ConstantPrinter.printImage(pixelsCh2, outputStream);
                outputStream.flush();

                // Mixed lines are joined with newlines and rendered as one bitmap, so every line
                // goes out as image data rather than encoded text.
                String order = "Testing Order" + "\n" + testCh;
                String order2 = "     - 大家早上" + "\n" + "     - Say Hello";
                order= order+"\n"+order2;
                Bitmap myBitmap2 = Utils.createBitmapTextWithDynamicWidth(order, 42, 40, Paint.Align.LEFT);

                int[][] pixels2 = ConstantPrinter.getPixels(myBitmap2);
                ConstantPrinter.printImage(pixels2, outputStream);
                outputStream.flush();

                outputStream.write(TEXT_SIZE_NORMAL);
                outputStream.write(ALIGN_LEFT);
                outputStream.flush();
                // Concatenates CHAR_LIMIT dashes, 40 in all, then a newline for the separator
                // line.
                String seperator = "";
                for (int i = 0; i < CHAR_LIMIT; i++) {
                    seperator = seperator + "-";
                }
                seperator = seperator + "\n";
                outputStream.write(seperator.getBytes("GB2312"));
                outputStream.flush();
                outputStream.write(ALIGN_CENTER);
                outputStream.flush();

                String text5 = "Print Successfully" + "\n";

                outputStream.write(text5.getBytes("GB2312"));
                outputStream.flush();
                outputStream.write(new byte[]{0x1D, 0x56, 0x41, 0x10});
                outputStream.flush();
                byte[] kickCommand = {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};
                outputStream.write(kickCommand);
                outputStream.flush();
                // Send initialize (ESC @) command
                outputStream.write(INIT);
                outputStream.flush();
                // Send transmit status (ESC v) command
                byte[] statusCommand = {0x1B, 'v'};
                outputStream.write(statusCommand);
                outputStream.flush();


                // Read and log status response
                byte[] response = new byte[32];
                int bytesRead = inputStream.read(response);
                // Only one read of up to 32 bytes is made. The reply is decoded with the platform
                // default charset and only logged, so its content never affects the result. A
                // return of -1 at end of stream logs nothing and still counts as success.
                if (bytesRead > 0) {
                    String status = new String(response, 0, bytesRead);
                    Log.d(TAG, "doInBackground: "+status);
                }

                inputStream.close();
                outputStream.close();
                socket.close();
                // Set only after every write, the read and the three closes have returned without
                // throwing.
                isPrintable =true;


            } catch (UnknownHostException exception) {
                Log.e(TAG, "UnknownHostException");
                isPrintable = false;
            } catch (IOException exception) {
                Log.e(TAG, "IOException:" + exception);
                isPrintable = false;
            } finally {
                // Close streams and socket
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    Log.e("BranchManagerService", "Error closing resources: " + e.getMessage());
                }
            }

            // The return value is always 0 and is ignored. The outcome travels only through
            // isPrintable.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer s) {
            super.onPostExecute(s);
            // callback must be non-null, otherwise this throws on the main thread.
            if (isPrintable) {
                callback.onCompleteNonEpson();
            } else {
                callback.onNoCompleteNonEpson();
            }

        }
    }

}
