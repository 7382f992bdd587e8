/*
 * Price editor for one level. onCreateView reads the level and the starting price from the
 * arguments and shows the price with two decimals. Submit parses the box, rejects bad input with
 * an alert and keeps the dialog open. Valid input closes the dialog and returns the level with the
 * new price.
 */
package com.dortaren.ezypos_prod.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;

/**
 * Edits one decimal price for a price level; the level and the starting price come in the
 * arguments and both go back through IDecimalInput.
 */
public class DecimalInputDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "DecimalInputDialog";
    public static final String TAG_LEVEL = "DecimalInputLevel";
    public static final String TAG_PRICE = "DecimalInputPrice";

    public interface IDecimalInput {
        void iEditDecimalInput(int level, float price);
    }

    private IDecimalInput iEditListener;
    private EditText etVal;
    /**
     * Kept from the arguments so submit can return it with the price; it stays 0 when no arguments
     * are given.
     */
    private int level;

    public void setIEditListener(IDecimalInput iEditListener) {
        this.iEditListener = iEditListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null || getDialog().getWindow() == null)
            return;
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Full width on every device, unlike the tablet sizing in the other dialogs.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.decimal_input_dialog, container, false);
        etVal = v.findViewById(R.id.et_val);
        // Starts at 0 when no arguments were set, so the box opens with zero.
        float price = 0;
        if (getArguments() != null) {
            level = getArguments().getInt(TAG_LEVEL);
            price = getArguments().getFloat(TAG_PRICE);
        }
        ((TextView) v.findViewById(R.id.tv_member_level)).setText(String.valueOf(level));
        etVal.setText(Utils.setDecimal2Points(price));
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        v.findViewById(R.id.btn_submit).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismissAllowingStateLoss();
                break;
            case R.id.btn_submit:
                float price;
                try {
                    // The typed text is parsed as a float. Commas or any other non-numeric input
                    // throw here.
                    price = Float.parseFloat(etVal.getText().toString());
                } catch (NumberFormatException e) {
                    // -1 lets unparseable text, for example "abc" or an empty box, go through the
                    // same alert as a typed negative number.
                    price = -1;
                }
                if (price < 0) {
                    Utils.showAlert(getContext(), getString(R.string.lbl_alert), getString(R.string.message_invalid_currency_format));
                    // break, not dismiss, so the dialog stays open for a correction.
                    break;
                }
                // Closed before the callback, so the callback can show other UI without this
                // dialog still on screen.
                dismissAllowingStateLoss();
                if (iEditListener != null) iEditListener.iEditDecimalInput(level, price);
                break;
        }
    }
}
