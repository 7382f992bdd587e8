/*
 * Collects a float-in or float-out cash amount and a remark for the current cashier, stores it as
 * a float maintenance record, and hands the stored record back to the caller. The host must call
 * setUp before the dialog is shown, because onCreateView reads isFromMainView and the submit and
 * skip paths use the cashier and callback that setUp stores. The IN or OUT action arrives
 * separately, through the fragment arguments under the TAG key. On submit the input is validated
 * and a timestamp-based ID is built. The record is inserted, read back by that ID and passed to
 * onDoneFloatMaintenanceDialog before the dialog is dismissed.
 */
package com.dortaren.ezypos_prod.dialog.float_maintenance;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlFloatMaintenance;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.others.FloatMaintenance_Constant;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FloatMaintenanceDialog extends DialogFragment implements View.OnClickListener {

    // ========================================================
    // Static
    // ========================================================
    public static final String TAG = "FloatMaintenanceDialog";

    // ========================================================
    // Bundle
    // ========================================================
    private String floatAction;
    /**
     * Supplies the terminal and outlet ID for each new record and is passed back unchanged in the
     * done callback; it is set only through setUp.
     */
    private MdlCashierInfo cashierInfo;
    private IFloatMaintenanceDialog callback;

    // ========================================================
    // Widget
    // ========================================================
    private EditText etVal, etRemark;
    private Button btnSubmit, btnSkip;

    // ========================================================
    // Variable
    // ========================================================
    private Context context;
    /**
     * Decides whether the Skip button is shown; it is read in onCreateView, so it must be set
     * before the view is created.
     */
    private boolean isFromMainView;

    // ========================================================
    // Life Cycle
    // ========================================================

    public void setUp(MdlCashierInfo cashierInfo,
                      boolean isFromMainView, IFloatMaintenanceDialog callback) {
        // Call this before showing the dialog; it stores the cashier, the skip-button flag and the
        // listener that onClick reports to.
        this.cashierInfo = cashierInfo;
        this.isFromMainView = isFromMainView;
        this.callback = callback;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null) return;

        if (getDialog().getWindow() == null) return;

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        // Phones use the full screen width; tablets use 35% of it, e.g. a 2000-pixel-wide screen
        // gives 2000 - 1300 = 700 pixels.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int widthReduction = (int) (screenWidth * 0.65);
            params.width = screenWidth - widthReduction;
        }

        // Height follows the content, and ADJUST_RESIZE lets the window shrink when the keyboard
        // opens.
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.float_maintenance_dialog, container, false);
        context = v.getContext();

        v.findViewById(R.id.btn_cancel).setOnClickListener(this);

        btnSubmit = v.findViewById(R.id.btn_submit);
        btnSkip = v.findViewById(R.id.btn_skip);

        // Skip is offered only when the dialog is opened from the main view; other callers get
        // only Cancel and Submit.
        if (isFromMainView) btnSkip.setVisibility(View.VISIBLE);
        else btnSkip.setVisibility(View.GONE);

        btnSkip.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

        Bundle bundle = getArguments();
        if (getArguments() != null) {
            TextView tvTitle = v.findViewById(R.id.tv_title_float);
            // The action string is stored under the TAG key; "IN" titles the dialog Float In and
            // any other non-null value titles it Float Out, while a missing value leaves the
            // layout's title and a null action on the record.
            floatAction = bundle.getString(TAG);

            if (floatAction != null) {
                if ("IN".equals(floatAction))
                    tvTitle.setText("Float In");
                else tvTitle.setText("Float Out");
            }
        }

        etVal = v.findViewById(R.id.et_val);
        etRemark = v.findViewById(R.id.et_remark);
        return v;
    }

    // ========================================================
    // Action
    // ========================================================

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismissAllowingStateLoss();
                break;

            case R.id.btn_submit:
                String val = etVal.getText().toString();
                // Newlines become spaces so the remark is stored as one line, e.g. "short\nchange"
                // becomes "short change".
                String remark = etRemark.getText().toString().replaceAll("\n", " ");

                // Both fields must be non-empty; a remark of only spaces passes this check.
                if (!val.equals("") && !remark.equals("")) {
                    try {
                        float floatAmount = Float.parseFloat(val);

                        // Zero and negative amounts get the same alert as unparsable text, but the
                        // typed value is kept here and cleared only on a parse failure.
                        if (floatAmount > 0) {
                            // The ID is "F-" plus month, day, hour, minute and second, so it has
                            // one-second resolution and no year; it is also the key used below to
                            // read the record back.
                            DateFormat DATE_FORMAT_FOR_FLOAT_ID = new SimpleDateFormat("MM-dd-HH-mm-ss");
                            Date createdDT = new Date();
                            String floatID = "F-" + DATE_FORMAT_FOR_FLOAT_ID.format(createdDT);

                            MdlFloatMaintenance floatMaintenance = new MdlFloatMaintenance(floatID,
                                    EzyPosApplication.getSharedPreferences().getString("MEMBER_ID", ""),
                                    cashierInfo.getTerminal(), cashierInfo.getOutletId());
                            floatMaintenance.setFloatAction(floatAction);
                            floatMaintenance.setFloatVal(floatAmount);
                            floatMaintenance.setRemark(remark);

                            // The insert and the read-back each use their own helper, and each
                            // helper is closed with closeDatabase after its single call.
                            DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
                            FloatMaintenance_Constant.insertFloatMaintenance(dataSqlHelper, floatMaintenance);
                            dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

                            // Re-read the stored record so the callback receives the persisted version
                            dataSqlHelper = new DownloadedDataSqlHelper(context);
                            callback.onDoneFloatMaintenanceDialog(cashierInfo,
                                    FloatMaintenance_Constant.getFloatMaintenanceOnID(dataSqlHelper, floatID));
                            dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

                            // Dismissal happens only after a successful insert; every validation
                            // failure leaves the dialog open for correction.
                            dismissAllowingStateLoss();
                        } else {
                            Utils.showAlert(context, context.getString(R.string.lbl_alert),
                                    getString(R.string.message_float_amount_is_invalid));
                        }


                    } catch (NumberFormatException nfe) {
                        // Text that Float.parseFloat cannot read, such as "12a", clears the amount
                        // field before the alert is shown.
                        etVal.setText("");
                        Utils.showAlert(context, context.getString(R.string.lbl_alert),
                                getString(R.string.message_float_amount_is_invalid));

                    }


                } else {
                    Utils.showAlert(context, context.getString(R.string.lbl_alert),
                            getString(R.string.message_please_complete_float_cash_form_action));

                }
                break;
            // Skip closes the dialog first and then tells the listener; no record is written.
            case R.id.btn_skip:
                dismissAllowingStateLoss();
                callback.onSkipFloatMaintenanceDialog();
                break;
        }
    }

    /**
     * Implemented by the caller and passed in through setUp.
     */
    public interface IFloatMaintenanceDialog {
        /**
         * Receives the cashier given to setUp and the record as read back from the database by its
         * generated ID.
         */
        void onDoneFloatMaintenanceDialog(MdlCashierInfo cashierInfo, MdlFloatMaintenance mdlFloatMaintenance);

        /**
         * Called only from the Skip button, which is visible only when isFromMainView was true.
         */
        void onSkipFloatMaintenanceDialog();
    }
}
