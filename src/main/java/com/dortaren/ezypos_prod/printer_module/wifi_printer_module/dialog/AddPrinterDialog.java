/*
 * Collects a Wi-Fi printer's name, remark and IP, and either inserts a new printer or updates the
 * one passed to setCallback in SQLite. The confirm button's label decides which of the two paths
 * runs. setCallback must be called before the dialog is shown, since onCreateView reads the
 * selected printer and confirm calls the callback. The test-print button disables itself and sends
 * a test job by one of two routes. The Epson request reports back through the
 * ICompleteGETEpsonRequest methods, and the non-Epson request reports through inline callbacks.
 * Its receive, cancel and non-Epson callbacks re-enable the button.
 */
package com.dortaren.ezypos_prod.printer_module.wifi_printer_module.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterWifi;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.epson.GETEpsonRequestTestPrinter;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.post_cart.GETNonEpsonTestPrinter;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterWifi_Constant;

import java.util.List;

public class AddPrinterDialog extends DialogFragment implements View.OnClickListener, GETEpsonRequestTestPrinter.ICompleteGETEpsonRequest {
    public static final String TAG = "AddPrinterDialog";

    private IAddPrinter callback;
    private Context context;
    private EditText etName, etPrinterIp, etRemark;
    private TextView tvTestPrinter, tvConfirm;
    /**
     * Null means add mode; otherwise this is the printer being edited, and its id is kept on
     * update.
     */
    private MdlPrinterWifi selectedPrinterWifi;

    public AddPrinterDialog() {
    }

    /**
     * Passing null as the printer selects add mode when the view is created.
     */
    public void setCallback(IAddPrinter callback, MdlPrinterWifi selectedPrinterWifis) {
        this.callback = callback;
        this.selectedPrinterWifi = selectedPrinterWifis;
    }

    /**
     * Sets the window to full width and content height, centered, and lets it resize when the soft
     * keyboard shows. It returns early when the fragment has no dialog or no window yet.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() == null)
            return;

        if (getDialog().getWindow() == null)
            return;

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;

        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Kept so onClick can look up the error labels inside the inflated layout.
     */
    View mainView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.dialog_add_printer, container, false);

        context = mainView.getContext();
        etName = mainView.findViewById(R.id.et_printer_name);
        etRemark = mainView.findViewById(R.id.et_printer_remark);
        etPrinterIp = mainView.findViewById(R.id.et_printer_ip);

        tvTestPrinter = mainView.findViewById(R.id.tv_test_print);
        tvTestPrinter.setOnClickListener(this);

        tvConfirm = mainView.findViewById(R.id.tv_confirm);
        tvConfirm.setOnClickListener(this);
        mainView.findViewById(R.id.tv_cancel).setOnClickListener(this);

        // Edit mode fills the fields and gives confirm the update label; onClick later compares
        // this label to choose between add and update.
        if (selectedPrinterWifi != null) {
            tvConfirm.setText(getString(R.string.lbl_update_printer).toUpperCase());
            etName.setText(selectedPrinterWifi.getName());
            etRemark.setText(selectedPrinterWifi.getRemark());
            etPrinterIp.setText(selectedPrinterWifi.getDeviceIp());
        } else {
            tvConfirm.setText(getString(R.string.lbl_add_printer).toUpperCase());
        }

        return mainView;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm:
                // The labels are set upper-cased above, so equalsIgnoreCase is needed to match the
                // add label. Any other button text, including the update label, takes the update
                // path.
                if (tvConfirm.getText().toString().equalsIgnoreCase(getString(R.string.lbl_add_printer))) {
                    // All three fields must be non-empty; text made only of spaces counts as
                    // filled.
                    if (etName.getText().toString().length() > 0
                            && etRemark.getText().toString().length() > 0
                            && etPrinterIp.getText().toString().length() > 0) {
                        // A new printer is built with id -1. The id written to preferences below
                        // is read from the object that insertPrinterWifi returns.
                        MdlPrinterWifi printerWifi = new MdlPrinterWifi(
                                -1,
                                etName.getText().toString(),
                                etRemark.getText().toString(),
                                etPrinterIp.getText().toString()
                        );

                        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);

                        // jika belum ada printer wifi yg tersimpan, printer baru dijadikan printer terpilih
                        List<MdlPrinterWifi> listCurrPrinterWifi = PrinterWifi_Constant.getAllPrinterWifi(dataSqlHelper);

                        // A null result is reported as an already existing device IP. The list was
                        // read before the insert, so an empty list means this is the first saved
                        // printer.
                        MdlPrinterWifi insertedPrinterWifi = PrinterWifi_Constant.insertPrinterWifi(dataSqlHelper, printerWifi);
                        if(insertedPrinterWifi != null){
                            if(listCurrPrinterWifi.size() == 0) {
                                SharedPreferences pref = EzyPosApplication.getSharedPreferences();
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putInt("wifi_printer", insertedPrinterWifi.getId());
                                if(editor.commit())
                                    editor.apply();
                            }

                            callback.onAddPrinter(printerWifi);
                            dismissAllowingStateLoss();
                        } else{
                            Toast.makeText(context, getString(R.string.message_device_ip_already_been_exist), Toast.LENGTH_SHORT).show();
                        }

                        // The helper is closed on both outcomes of the insert.
                        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                    } else {
                        Toast.makeText(context, getString(R.string.message_please_complete_out_all_required_field), Toast.LENGTH_SHORT).show();
                        // Each error label is shown only for its empty field and hidden for one
                        // now filled, so repeated attempts keep the labels in step with the input.
                        mainView.findViewById(R.id.tv_err_printer_name).setVisibility(etName.getText().toString().length() > 0 ? View.GONE : View.VISIBLE);
                        mainView.findViewById(R.id.tv_err_printer_remark).setVisibility(etRemark.getText().toString().length() > 0 ? View.GONE : View.VISIBLE);
                        mainView.findViewById(R.id.tv_err_printer_ip).setVisibility(etPrinterIp.getText().toString().length() > 0 ? View.GONE : View.VISIBLE);
                    }
                } else {
                    if (etName.getText().toString().length() > 0
                            && etRemark.getText().toString().length() > 0
                            && etPrinterIp.getText().toString().length() > 0) {
                        // The edited record keeps the selected printer's id, so the update targets
                        // that row.
                        MdlPrinterWifi printerWifi = new MdlPrinterWifi(
                                selectedPrinterWifi.getId(),
                                etName.getText().toString(),
                                etRemark.getText().toString(),
                                etPrinterIp.getText().toString()
                        );

                        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
                        MdlPrinterWifi updatePrinterWifi = PrinterWifi_Constant.updatePrinterWifi(dataSqlHelper, printerWifi);
                        // When updatePrinterWifi returns null the dialog stays open and no message
                        // is shown.
                        if (updatePrinterWifi != null) {
                            callback.onAddPrinter(printerWifi);
                            dismissAllowingStateLoss();
                        }
                    } else {
                        Toast.makeText(context, getString(R.string.message_please_complete_out_all_required_field), Toast.LENGTH_SHORT).show();
                        mainView.findViewById(R.id.tv_err_printer_name).setVisibility(etName.getText().toString().length() > 0 ? View.GONE : View.VISIBLE);
                        mainView.findViewById(R.id.tv_err_printer_remark).setVisibility(etRemark.getText().toString().length() > 0 ? View.GONE : View.VISIBLE);
                        mainView.findViewById(R.id.tv_err_printer_ip).setVisibility(etPrinterIp.getText().toString().length() > 0 ? View.GONE : View.VISIBLE);
                    }
                }
                break;

            case R.id.tv_cancel:
                dismissAllowingStateLoss();
                break;

            case R.id.tv_test_print:
                // An empty IP stops the test before the button is disabled, so the button stays
                // usable.
                if (etPrinterIp.getText().toString().equals("")) return;
                tvTestPrinter.setEnabled(false);
                tvTestPrinter.setBackgroundColor(Color.GRAY);

                // Only a printer being edited and flagged by isTmT82Device takes the Epson path,
                // so new entries always use the non-Epson request. The break skips the non-Epson
                // call.
                if (selectedPrinterWifi != null && selectedPrinterWifi.isTmT82Device()) {
                    new GETEpsonRequestTestPrinter().requestPrinterCashOut(context, this, etPrinterIp.getText().toString());
                    break;
                }

                // Both outcomes restore the button's enabled state and green color; only the
                // failure outcome shows a toast.
                new GETNonEpsonTestPrinter().requestComplete(context, new GETNonEpsonTestPrinter.IDoneNonEpson(){

                    @Override
                    public void onCompleteNonEpson() {
                        tvTestPrinter.setEnabled(true);
                        tvTestPrinter.setBackgroundColor(Color.parseColor("#02b777"));
                    }

                    @Override
                    public void onNoCompleteNonEpson() {
                        Toast.makeText(context, "Printer is not printable", Toast.LENGTH_SHORT).show();
                        tvTestPrinter.setEnabled(true);
                        tvTestPrinter.setBackgroundColor(Color.parseColor("#02b777"));
                    }
                }, etPrinterIp.getText().toString());
                break;
        }
    }

    @Override
    public void OnCompleteGETEpsonRequest() {

    }

    /**
     * The body is posted to the main looper so the toasts and button changes run on the UI thread,
     * whichever thread calls in.
     */
    @Override
    public void OnReceiverPrinter(Printer mPrinter, int code, PrinterStatusInfo status, String errorMsg, boolean isSuccess) {

        new Handler(Looper.getMainLooper())
                .post(() -> {
                    String msg = "";

                    // 0 = success
                    if (code == 0) {
                        Log.d(TAG, "OnReceiverPrinter: SUCCESS");
                        new Handler(Looper.getMainLooper())
                                .post(() -> {
                                    // getContext is read inside the posted task, so a dialog
                                    // already detached shows no toast instead of failing.
                                    Context ctx = getContext();
                                    if (ctx != null)
                                        Toast.makeText(ctx, "Successful connected to printer", Toast.LENGTH_SHORT).show();
                                });
                    } else {
                        // Codes not listed here, such as 3, 11 or 12, leave msg empty, and the
                        // toast then reads "Failed: " alone.
                        switch (code) {
                            case 1:
                                msg = "Timeout";
                                break;
                            case 2:
                                msg = "Device Not Found";
                                break;
                            case 4:
                                msg = "Cover printer is opening";
                                break;
                            case 5:
                                msg = "Something went wrong with printer cutter";
                                break;
                            case 6:
                                msg = "Mechanical issue";
                                break;
                            case 7:
                                msg = "Empty data";
                                break;
                            case 10:
                                msg = "Port is closed";
                                break;
                            case 14:
                                msg = "Something went wrong with printer memory";
                                break;
                            case 15:
                                msg = "Battery low";
                                break;
                            case 8:
                            case 9:
                            case 13:
                            case 255:
                                msg = "Something went wrong";
                                break;
                        }

                        // msg is copied to a local that is never reassigned because the lambda
                        // below can only capture effectively final values.
                        String finalMsg = msg;
                        try {
                            new Handler(Looper.getMainLooper())
                                    .post(() -> {
                                        Context ctx = getContext();
                                        if (ctx != null)
                                            Toast.makeText(ctx, "Failed: " + finalMsg, Toast.LENGTH_SHORT).show();
                                    });
                        } catch (Exception e) {
                            Log.e(TAG, "OnReceiverPrinter: " + e);
                        }
                    }


                    // When isSuccess is true the printer is disconnected, its command buffer
                    // cleared and its listener removed. A failed disconnect is only printed, and
                    // the clearing still runs.
                    if (isSuccess) {
                        try {
                            mPrinter.disconnect();
                        } catch (Epos2Exception e) {
                            e.printStackTrace();
                        }
                        mPrinter.clearCommandBuffer();
                        mPrinter.setReceiveEventListener(null);
                    }


                    // Re-enabling is posted after the result toasts queued above and runs for
                    // every code.
                    new Handler(Looper.getMainLooper())
                            .post(() -> {
                                tvTestPrinter.setEnabled(true);
                                tvTestPrinter.setBackgroundColor(Color.parseColor("#02b777"));
                            });

                });

    }

    /**
     * Cancellation shows the given message and restores the button, so a cancelled test leaves the
     * button usable again.
     */
    @Override
    public void OnCancelGETEpsonRequest(String msg) {
        new Handler(Looper.getMainLooper())
                .post(() -> {
                    Context ctx = getContext();
                    if (ctx != null)
                        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();

                    tvTestPrinter.setEnabled(true);
                    tvTestPrinter.setBackgroundColor(Color.parseColor("#02b777"));
                });
    }

    /**
     * Implemented by the dialog's owner and called after a successful add or update, just before
     * the dialog dismisses itself.
     */
    public interface IAddPrinter {
        void onAddPrinter(MdlPrinterWifi printerWifi);
    }
}
