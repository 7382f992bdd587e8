/*
 * Collects a special voucher serial number and amount and reports them through IAddSpecialVoucher;
 * the serial can be typed or scanned with QrScannerActivity. Passing an existing voucher to
 * setCallback opens the dialog in edit mode, filled in and with a Delete button, while passing
 * null starts it empty with Delete hidden. Add and the keyboard Done action on the amount field
 * report the same pair, and both need an amount above zero.
 */
package com.dortaren.ezypos_prod.pos_system.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.activities.QrScannerActivity;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.cart.MdlSpecialVoucher;

import java.lang.ref.WeakReference;

import me.abhinay.input.CurrencyEditText;

public class SpecialVoucherDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "SpecialVoucherDialog";

    /**
     * Held weakly and used only to build the scanner intent.
     */
    private WeakReference<Context> mContext;
    private MdlSpecialVoucher specialVoucher;

    // view
    private EditText etSerialNo;
    private CurrencyEditText etAmount;
    private ImageButton ibScanner;
    private ActivityResultLauncher<Intent> qrScannerLauncher;

    private IAddSpecialVoucher callback;

    /**
     * Must be called before the view is created, since onCreateView reads the voucher to choose
     * edit or new mode; Add, Delete and the Done action use the callback without null checks.
     */
    public void setCallback(MdlSpecialVoucher specialVoucher, IAddSpecialVoucher callback) {
        this.specialVoucher = specialVoucher;
        this.callback = callback;
    }

    public interface IAddSpecialVoucher {
        void onCompleteSpecialVoucher(String serialNo, double amount);

        void onDeleteSpecialVoucher();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getDialog() == null)
            return;
        if(getDialog().getWindow() == null)
            return;
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_special_voucher, container, false);

        mContext = new WeakReference<Context>(v.getContext());

        etSerialNo = v.findViewById(R.id.et_serial_no);
        etAmount = v.findViewById(R.id.et_amount);
        ibScanner = v.findViewById(R.id.btn_scanner);

        if (specialVoucher != null) {
            etSerialNo.setText(specialVoucher.getSerial_no());
            etAmount.setText(Utils.setDecimal2Points((float) specialVoucher.getAmount()));

            v.findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
        } else {
            etSerialNo.setText("");
            etAmount.setText("0.00");

            v.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        }

        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        v.findViewById(R.id.btn_delete).setOnClickListener(this);
        v.findViewById(R.id.btn_add).setOnClickListener(this);

        ibScanner.setOnClickListener(this);

        // Keyboard Done on the amount field acts like Add: it reports and closes only for an
        // amount above zero, and otherwise returns false so the default handling runs.
        etAmount.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_DONE) {
                String serialNo = etSerialNo.getText().toString();
                double amount = etAmount.getCleanDoubleValue();

                if (amount > 0) {
                    callback.onCompleteSpecialVoucher(serialNo, amount);
                    dismissAllowingStateLoss();
                    return true;
                }
            }
            return false;
        });

        // Registered while the view is created, before the scanner button can be pressed. A
        // successful result with data puts the scanned text in the serial field, moves focus to
        // the amount with the cursor at the end and forces the keyboard open. A cancelled scan or
        // missing data changes nothing.
        qrScannerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == AppCompatActivity.RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    String resultScan = data.getStringExtra("Scanner_Result");

                    // Set the result to the EditText
                    etSerialNo.setText(resultScan);

                    etAmount.requestFocus();
                    if (etAmount.getText() != null) {
                        etAmount.setSelection(etAmount.getText().length());
                    }
                    InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(etAmount, InputMethodManager.SHOW_FORCED);
                    }

                }
            }
        });

        return v;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                dismissAllowingStateLoss();
                break;
            case R.id.btn_delete:
                // Delete is visible only in edit mode; the caller decides what removing the
                // voucher means.
                callback.onDeleteSpecialVoucher();
                dismissAllowingStateLoss();
                break;
            case R.id.btn_add:
                String serialNo = etSerialNo.getText().toString();
                // An amount of zero or below leaves the dialog open with nothing reported; the
                // serial number is not checked and may be empty.
                double amount = etAmount.getCleanDoubleValue();

                if (amount > 0) {
                    callback.onCompleteSpecialVoucher(serialNo, amount);
                    dismissAllowingStateLoss();
                }
                break;
            case R.id.btn_scanner:
                // Scanner_Result is sent with a label string and read back from the result under
                // the same key.
                Intent intent = new Intent(mContext.get(), QrScannerActivity.class);
                intent.putExtra("Scanner_Result", "Special Voucher Qr Code");
                qrScannerLauncher.launch(intent);
                break;
        }
    }
}
