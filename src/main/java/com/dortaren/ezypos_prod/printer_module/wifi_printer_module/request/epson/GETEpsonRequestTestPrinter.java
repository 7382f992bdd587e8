/*
 * Prints a test receipt on an Epson network printer from a background task. requestPrinterCashOut
 * starts a POSTRequest with the IP, and the task's constructor creates the Printer object.
 * doInBackground connects over TCP and queues the receipt: title, timestamp, separator, a message
 * and a two-column line padded to 48 characters. It then adds a cut and a pulse, sends the job and
 * clears the buffer. Epos2Exception error statuses become readable messages through
 * OnCancelGETEpsonRequest, which is called from the worker thread. The printer's later job result
 * arrives at onPtrReceive, which forwards it with isSuccess.
 */
package com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.epson;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GETEpsonRequestTestPrinter {


    public static final String TAG = GETEpsonRequestTestPrinter.class.getSimpleName();
    public interface ICompleteGETEpsonRequest
    {
        void OnCompleteGETEpsonRequest();
        void OnReceiverPrinter(Printer printer, int code, PrinterStatusInfo status, String printJobId, boolean IsSuccess);
        void OnCancelGETEpsonRequest(String error);
    }

    //==============================================================================================
    // Test Printing part
    //==============================================================================================
    public void requestPrinterCashOut(Context context, ICompleteGETEpsonRequest request, String base_ip)
    {
        new POSTRequest(context, request).execute(base_ip);
    }

    static class POSTRequest  extends AsyncTask<String, Integer, Integer> implements ReceiveListener {

        private Printer printer;
        private final ICompleteGETEpsonRequest request;


        /**
         * If the Printer constructor throws, printer stays null. doInBackground checks for that
         * before any printer call.
         */
        POSTRequest(Context context, ICompleteGETEpsonRequest _request)
        {
            request = _request;
            try {
                printer = new Printer(10, 0, context);
            } catch (Epos2Exception e)
            {
                printer = null;
                e.printStackTrace();
            }
        }


        /**
         * True once sendData returns without an exception. In the catch block it instead reflects
         * whether the connection is still open. It is reported with each job result in
         * onPtrReceive.
         */
        boolean isSuccess = false;

        @Override
        protected Integer doInBackground(String... values) {
            // Cancellation is checked only once, before connecting. A task cancelled later still
            // prints.
            if (isCancelled()) return 0;

            try
            {
                // Reports the constructor failure and returns before any printer call. This also
                // means printer is non-null whenever the catch block below runs.
                if (printer == null) {
                    request.OnCancelGETEpsonRequest("Initialized Printer Failed");
                    return 0;
                }


                // The listener is registered before connect and sendData so that the job result of
                // this send reaches onPtrReceive.
                printer.setReceiveEventListener(this);
                // The connection target is "TCP:" followed by the IP given to
                // requestPrinterCashOut.
                printer.connect("TCP:"+values[0], Printer.PARAM_DEFAULT);

                Log.d(TAG, "onClick: "+printer.getStatus());


                String seperator = "------------------------------------------------\n";

                // A new formatter is built on each call, using the 24-hour pattern for the
                // timestamp line.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date();
                String strDate = dateFormat.format(date);
                // Centering applies to every following addText until left alignment is set before
                // the padded line.
                printer.addTextAlign(Printer.ALIGN_CENTER);
                printer.addText("* Test Printing"+"\n");
                printer.addText(strDate+"\n");
                printer.addText(""+seperator);

                // This text has no newline of its own; addFeedLine(2) ends it.
                printer.addText("Print SuccessFull");
                printer.addFeedLine(2);
                //start create space
                StringBuilder spaceBuilder = new StringBuilder();

                String leftVal = "Hello";
                String rightVal = "Radi";

                int TOTAL_CHAR_IN_RECEIPT = 48;
                // "Hello" and "Radi" give 48 - (5 + 4) = 39 spaces, so the built line is exactly
                // 48 characters.
                int countSpace = (TOTAL_CHAR_IN_RECEIPT - (leftVal.length() + rightVal.length()));

                spaceBuilder.append(leftVal);
                for(int i=0;i < countSpace; i++)
                    spaceBuilder.append(" ");
                spaceBuilder.append(rightVal);
                //end create space
                printer.addTextAlign(Printer.ALIGN_LEFT);
                printer.addText(""+spaceBuilder.toString());
                printer.addFeedLine(3);
                // The add calls only queue commands. Nothing reaches the printer until sendData.
                printer.addCut(Printer.CUT_FEED);
                printer.addPulse(0, 0);
                printer.sendData(Printer.PARAM_DEFAULT);
                // Emptying the buffer after sending keeps this job's commands out of the next send
                // on the same Printer.
                printer.clearCommandBuffer();


                isSuccess = true;
            }
            catch (Epos2Exception e)
            {
                Log.e(TAG,"EPOS2 ERORR: "+e.getMessage());

                // getStatus() is safe to call here because printer is non-null on this path.
                isSuccess = printer.getStatus().getConnection() != Printer.FALSE;
                // No job result follows a failure, so the connection is released here.
                try {
                    printer.disconnect();
                } catch (Epos2Exception ignored) {
                    // it was never connected
                }

                // Error statuses not listed here produce no callback, so the caller may then get
                // neither a cancel message nor a job result.
                switch (e.getErrorStatus())
                {
                    case 1:
                        request.OnCancelGETEpsonRequest("Invalid Parameter or Message");
                        break;

                    case 2:
                        request.OnCancelGETEpsonRequest("Please check your connection");
                        break;

                    case 3:
                        request.OnCancelGETEpsonRequest("Timeout | Please check your connection");
                        break;

                    case 4:
                        request.OnCancelGETEpsonRequest("Something went wrong with printer memory");
                        break;

                    case 5:
                        request.OnCancelGETEpsonRequest("Illegal request");
                        break;

                    case 6:
                    case 13:
                    case 14:
                    case 255:
                        request.OnCancelGETEpsonRequest("Something went wrong with printer");
                        break;

                    case 7:
                        request.OnCancelGETEpsonRequest("Device not found");
                        break;

                    case 8:
                    case 12:
                        request.OnCancelGETEpsonRequest("Device are already in use");
                        break;

                    case 9:
                        request.OnCancelGETEpsonRequest("Invalid device");
                        break;

                    case 10:
                        request.OnCancelGETEpsonRequest("Device has been disconnected");
                        break;

                    case 11:
                        request.OnCancelGETEpsonRequest("Device already in open");
                        break;

                    case 15:
                        request.OnCancelGETEpsonRequest("Device was not supported");
                        break;
                }
            }

            // The return value is ignored, since onPostExecute only logs. Outcomes reach the
            // caller solely through the interface callbacks.
            return 0;
        }



        @Override
        protected void onPostExecute(Integer integer)
        {
            super.onPostExecute(integer);
            Log.d(TAG, "onPostExecute: ");
        }


        @Override
        public void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId) {
            Log.d(TAG, "onPtrReceive: Receive Listener");
            // Forwards the printer's job result and the isSuccess value set in doInBackground.
            request.OnReceiverPrinter(printer, code, status, printJobId, isSuccess);
        }
    }
}
