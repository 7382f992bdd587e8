/*
 * Shows whether the built-in printer came up and lets the user run a test print. onCreate asks
 * ITYSmartPosApi to initialise the printer and writes Connecting, Connected or Not Connected into
 * the status label. It does this from the immediate return value, and the init listener writes the
 * same label when it reports. The test button stays disabled until six seconds after a successful
 * start. onTestPrinter queues one padded date-and-time row, feeds paper and starts printing, while
 * onPause releases the IWoyouService binding when the bound flag is set.
 */
package com.dortaren.ezypos_prod.printer_module.module_built_in_printer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterInitListener;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrinterListener;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class BuiltInPrinterConfigActivity extends AppCompatActivity {

    private IWoyouService woyouService;
    private boolean isBoundWoyouService = false;
    private TextView tvPrinterStatus;
    private Button btnTestPrint;
    private static final String TAG = "BuiltInPrinterConfigAct";
    /**
     * Receipt width in characters; createdSpace pads its rows against this value.
     */
    public static final int CHAR_LIMIT_LENGTH = 32;
    private static final DateFormat DATE_FORMAT_ONLY = new SimpleDateFormat("dd/MM/yyyy");
    private static final DateFormat DATE_FORMAT_TIME = new SimpleDateFormat("hh:mm:ss aa");
    private ITYSmartPosApi tyApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_built_in_printer_config);
        tvPrinterStatus = findViewById(R.id.tv_printer_status);
        btnTestPrint = findViewById(R.id.btn_test_printer);
        // Disabled first so nothing can be printed before init has been tried; it is re-enabled
        // only on the success path below.
        btnTestPrint.setEnabled(false);
        tvPrinterStatus.setText("Connecting");
        tyApi = ITYSmartPosApi.get(this); // Get the instance of ITYSmartPosApi
        BuiltInPrinterInitListener printerInitListener = new BuiltInPrinterInitListener();
        // The listener's onPrinterInit also writes the status label, so whichever report comes
        // last decides the text shown.
        boolean res = tyApi.initPrinter(printerInitListener);
        if(res) {
            tvPrinterStatus.setText("Connected");
            // Handler() takes the current thread's looper, which is the UI thread in onCreate, so
            // the delayed enable touches the button on that thread 6000 ms later.
            new Handler().postDelayed(() -> btnTestPrint.setEnabled(true), 6000);
        } else {
            tvPrinterStatus.setText("Not Connected");
        }
    }

    /**
     * Wraps the binder as an IWoyouService proxy on connect and clears it on disconnect, keeping
     * the status label in step.
     */
    private ServiceConnection woyouConnService = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            tvPrinterStatus.setText("Connected");
            woyouService = IWoyouService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            tvPrinterStatus.setText("Not Connected");
            woyouService = null;
        }
    };

    class BuiltInPrinterInitListener implements PrinterInitListener {

        /**
         * 打印机初始化状态
         *
         * @param returnCode true if the printer was initialised
         */
        @Override
        public void onPrinterInit(boolean returnCode) {
            if (returnCode) {
                tvPrinterStatus.setText("Connected");
                //打印机初始化完成
            } else {
                tvPrinterStatus.setText("Not Connected");
                //打印机初始化失败
            }
        }
    }

    /**
     * Logs each print lifecycle callback under the tag PrinterDevice and keeps no state.
     */
    static class BuiltInPrinterListener implements PrinterListener {

        @Override
        public void onPrinterOutOfPaper() {
            TYLog.i("PrinterDevice", "onPrinterOutOfPaper");
        }

        @Override
        public void onPrinterStart(String templateName) {
            TYLog.i("PrinterDevice", "onPrinterStart");
            TYLog.i("PrinterDevice", "templateName : " + templateName);
        }

        @Override
        public void onPrinterEnd(String s) {
            TYLog.i("PrinterDevice", "onPrinterEnd");
            TYLog.i("PrinterDevice", "templateName : " + s);
        }

        @Override
        public void onPrinterError(int errorCode, String errorMsg) {
            TYLog.i("PrinterDevice", "onPrinterError");
            TYLog.i("PrinterDevice", "errorCode : " + errorCode);
            TYLog.i("PrinterDevice", "errorMsg : " + errorMsg);
        }
    }

    /**
     * Puts val1 at the left and val2 at the right of a 32-character row, but writes one space
     * fewer than the gap, so the row is 31 characters. For the test values, 10 + 13 = 23 leaves a
     * gap of 9 and 8 spaces are written. When the two values reach 32 or more, the loop writes
     * nothing and they are joined directly.
     */
    String createdSpace(String val1, String val2) {
        int countSpace = CHAR_LIMIT_LENGTH - (val1.length() + val2.length());
        StringBuilder sb = new StringBuilder();
        sb.append(val1);
        for (int i = 0; i < countSpace; i++) {
            if((i+1) != countSpace) {
                sb.append(" ");
            }
        }
        sb.append(val2);
        return sb.toString();
    }

    public void onTestPrinter(View view) {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        Cashier_Constant.getCashierCurr(dataSqlHelper);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < CHAR_LIMIT_LENGTH; i++) {
            sb.append("-");
        }

        String dateR = "24/05/2023";
        String timeR = "03:25:39 p.m.";
        // Queues a single row with the fixed date at the left and the fixed time at the right.
        tyApi.appendPrintElement(new PrintElement(createdSpace(dateR, timeR), 1));

        // The queued row and the paper feed are started together by the next call, so
        // startPrintElement comes last.
        tyApi.feedPaper(30); // Add some space after the printing content
        tyApi.startPrintElement();
    }

    /**
     * Left-pads s toward the middle of width: with padding = (len + width) / 2 the loop starts at
     * 1 and writes padding - len - 1 spaces. For example, a 4-character s in 32 columns gives
     * padding 18 and 13 spaces. When s is as wide as width or wider, no spaces are written.
     */
    String centeredString(String s, int width) {
        int padding = (s.length() + width) / 2;
        StringBuilder sb = new StringBuilder();
        for(int i = 1; i < padding - s.length(); i++) {
            sb.append(" ");
        }
        sb.append(s);
        return sb.toString();
    }

    @Override
    public void onPause() {

        // unbindService throws IllegalArgumentException for a connection that is not bound, so it
        // is guarded by the flag. Clearing the flag stops a later pause from unbinding again.
        if (isBoundWoyouService) {
            unbindService(woyouConnService);
            isBoundWoyouService = false;
        }

        super.onPause();
    }
}
