/*
 * Runs the close-report print request as an AsyncTask with the printer's IP. requestPrinterCashOut
 * turns computerOption into a "1"/"0" string and starts a POSTRequest with the IP and that flag.
 * The task's constructor builds the Epson Printer object, and doInBackground parses the flag back.
 * onPtrReceive relays each printer job result, with the task's isSuccess flag, to the caller's
 * ICompleteGETEpsonCloseReportRequest. countSpaceInBetween and createdSpace compute the padding
 * that puts two values at opposite edges of a 48-character line.
 */
package com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.epson;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlDataCloseReport;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class GETEpsonRequestForCloseReport {

    public static final String TAG = GETEpsonRequestForCloseReport.class.getSimpleName();

    public interface ICompleteGETEpsonCloseReportRequest
    {
        void OnReceiverPrinter(Printer printer, int code, PrinterStatusInfo status, String printJobId, boolean IsSuccess);
        void OnCancelGETEpsonRequest(String error);
    }

    //==============================================================================================
    // Printing part - close report
    //==============================================================================================
    public void requestPrinterCashOut(
            Context context,
            ICompleteGETEpsonCloseReportRequest request,
            String base_ip,
            MdlCashierInfo cashInfo,
            MdlDataCloseReport closingReport,
            boolean computerOption)
    {
        // AsyncTask parameters are Strings, so the flag travels as "1" (computerOption true) or
        // "0" and is parsed back in doInBackground.
        int reports = 1;
        if (!computerOption)
            reports = 0;

        // Parameter order matters: values[0] is the IP and values[1] is the flag.
        new POSTRequest(context, request, cashInfo, closingReport)
                .execute(base_ip, String.valueOf(reports));
    }

    /**
     * Static, so the task keeps no reference to the outer instance. Its ReceiveListener role lets
     * printer job results reach onPtrReceive.
     */
    static class POSTRequest  extends AsyncTask<String, Integer, Integer> implements ReceiveListener {

        private Printer printer;
        private final ICompleteGETEpsonCloseReportRequest request;

        private MdlCashierInfo cashierInfo;
        private MdlDataCloseReport closingReport;


        POSTRequest(
                Context context,
                ICompleteGETEpsonCloseReportRequest _request,
                MdlCashierInfo cash_Info,
                MdlDataCloseReport closing_report)
        {
            request = _request;
            cashierInfo = cash_Info;
            closingReport = closing_report;

            // If the Printer constructor throws, printer is left null, so any code that uses it
            // must check for null first.
            try {
                printer = new Printer(10, 0, context);
            } catch (Epos2Exception e)
            {
                printer = null;
                e.printStackTrace();
            }
        }


        /**
         * Passed unchanged to the caller with every job result in onPtrReceive.
         */
        boolean isSuccess = false;
        /**
         * Width of one receipt line in characters, used by countSpaceInBetween.
         */
        private int TOTAL_CHAR_IN_RECEIPT = 48;
        private int TOTAL_SPACE_IN_RECEIPT_RM_TITLE = 41;

        @Override
        protected Integer doInBackground(String... values) {

            // Only "1" or "0" arrive from requestPrinterCashOut. Any other string would throw
            // NumberFormatException here.
            int reports = Integer.parseInt(values[1]);

            if (reports == 1)
            {

            }

            return 0;
        }


        /**
         * For "Total" and "12.00" this gives 48 - (5 + 5) = 38. The result goes negative when the
         * two values together exceed 48 characters.
         */
        int countSpaceInBetween(String val1, String val2) {
            return (TOTAL_CHAR_IN_RECEIPT - (val1.length() + val2.length()));
        }

        private static final DateFormat DATE_FORMAT_ONLY      = new SimpleDateFormat("d MMMM yy hh:mm aa");
        private static final DateFormat DATE_FORMAT_TIME      = new SimpleDateFormat("hh:mm:ss aa");

        /**
         * Returns only the padding, not the values, so the caller places it between val1 and val2.
         * A zero or negative count skips the loop and yields an empty string.
         */
        String createdSpace(String val1, String val2)
        {
            StringBuilder spaceBuilder = new StringBuilder();

            int countSpace = countSpaceInBetween(val1, val2);

            for(int i=0;i < countSpace; i++)
                spaceBuilder.append(" ");

            return spaceBuilder.toString();
        }


        @Override
        protected void onPostExecute(Integer integer)
        {
            super.onPostExecute(integer);
            // Runs on the UI thread and only logs. The caller hears nothing here and learns of
            // results only through onPtrReceive.
            Log.d(TAG, "onPostExecute: ");
        }


        @Override
        public void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId) {
            Log.d(TAG, "onPtrReceive: Receive Listener");
            // Hands the printer's job result, together with the current isSuccess value, to the
            // caller.
            request.OnReceiverPrinter(printer, code, status, printJobId, isSuccess);
        }
    }
}
