/*
 * Checks whether a network printer is online before printing, while showing a blocking loading
 * dialog. requestComplete starts a GETRequest, whose constructor builds a transparent,
 * non-cancelable dialog that onPreExecute shows. doInBackground opens a socket to port 9100 with a
 * 3-second limit, sends a real-time status request and reads a single status byte. A clear bit 3
 * counts as online, while a set bit 3, an end of stream or any IOException counts as not online.
 * onPostExecute dismisses the dialog and calls onSuccessPrinterCallback or onFailedPrinterCallback
 * with a message.
 */
package com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.others;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.IPrinterCallback;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class GetWifiPrinterAvailability {

    private static final String TAG = "GetWifiPrinterAvailabil";

    public void requestComplete(Context context, IPrinterCallback callback, String baseIP)
    {
        new GETRequest(context, callback)
                .execute(baseIP);
    }

    /**
     * Not static, so it holds a reference to the enclosing GetWifiPrinterAvailability.
     */
    class GETRequest extends AsyncTask<String, Integer, MdlResponseRequest<Boolean>> {

        IPrinterCallback callback;

        /**
         * The dialog is built here so that it exists before onPreExecute shows it. Like the task
         * itself, this must run on the UI thread because it inflates a view.
         */
        public GETRequest(Context context, IPrinterCallback _callback) {
            callback = _callback;

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.loading_anim, null);

            dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setView(v);
            dialog = dialogBuilder.create();
            // The user cannot dismiss the dialog; only onPostExecute closes it.
            dialog.setCancelable(false);

            // getWindow() can return null, so the transparent background is applied only when a
            // window exists.
            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        }

        AlertDialog.Builder dialogBuilder;
        AlertDialog dialog;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }



        // Asks the printer for its real-time status over the raw port
        @Override
        protected MdlResponseRequest<Boolean> doInBackground(String... base_ip) {

            // These defaults are what the caller gets if connect, write or read throws.
            MdlResponseRequest<Boolean> responseRequest = new MdlResponseRequest<>();
            responseRequest.setObj(false);
            responseRequest.setMessage("Failed to connect to printer");



            Socket isA = null;
            InputStream isOutput = null;
            OutputStream osInstruction = null;

            try {
                isA = new Socket();
                // Port 9100 is the raw printing port; the 3 s limit applies to connect and to
                // read() below.
                isA.connect(new InetSocketAddress(base_ip[0], 9100), 3000); // Connect to IP and port 9100
                isA.setSoTimeout(3000);

                isOutput = isA.getInputStream();
                osInstruction = isA.getOutputStream();

                byte[] instctEnd = new byte[3];
                instctEnd[0] = (byte) 0x10; // DLE (Data Link Escape)
                instctEnd[1] = (byte) 0x04; // EOT, real-time status request
                instctEnd[2] = (byte) 0x01; // Printer status


                osInstruction.write(instctEnd);

                // read() returns -1 at end of stream; -1 has every bit set, so bit 3 is 1 and the
                // result is offline.
                int tag = isOutput.read();


                // Check status byte
                if ((tag & 0x08) == 0) {
                    // For a status byte of 0x16, 0x16 & 0x08 is 0, so the printer counts as
                    // online. For 0x1E, bit 3 is set and the else branch runs.
                    responseRequest.setObj(true);
                }
                else {
                    responseRequest.setObj(false); // Offline
                    responseRequest.setMessage("Printer is offline or not ready.");
                }


            } catch (IOException err) {
                // Connect failures and read timeouts (SocketTimeoutException is an IOException)
                // end up here, leaving the default failure message in place.
                Log.e(TAG, "doInBackground: "+err );
            } finally {
                // Each stream is closed only if it was created. A failure while closing is logged
                // and does not change the result.
                try {
                    if (isOutput != null) {
                        isOutput.close();
                    }
                    if (osInstruction != null) {
                        osInstruction.close();
                    }
                    if (isA != null) {
                        isA.close();
                    }
                } catch (IOException ex) {
                    Log.e(TAG, "Error closing resources: " + ex.getMessage());
                }
            }

            return responseRequest ;
        }


        @Override
        protected void onPostExecute(MdlResponseRequest<Boolean> integer) {
            super.onPostExecute(integer);

            if (dialog.isShowing())
                dialog.dismiss();


            // getObj() is unboxed here. It is never null because doInBackground sets it to false
            // before anything else.
            if (integer.getObj()) {
                callback.onSuccessPrinterCallback();
            } else {
                callback.onFailedPrinterCallback(integer.getMessage());
            }
        }

    }
}
