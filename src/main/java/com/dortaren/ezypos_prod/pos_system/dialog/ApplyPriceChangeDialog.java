/*
 * Reads the price typed in etPrice when submit is pressed. Text that does not parse as a positive
 * number brings up an alert and leaves the dialog open. A valid price closes the dialog and passes
 * the two-decimal text from Utils.setDecimal2Points to the listener set through
 * setApplyPriceChange.
 */
package com.dortaren.ezypos_prod.pos_system.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;

/**
 * Asks for a new unit price for a cart line and hands it back as text with two decimals; the
 * caller stores it.
 */
public class ApplyPriceChangeDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "ApplyPriceChangeDialog";

    public interface IApplyPriceChange {
        void onApplyPriceChange(String finalPrice);
    }

    /**
     * Null until setApplyPriceChange is called; in that case a valid price still closes the dialog
     * but is reported to no one.
     */
    private IApplyPriceChange applyPriceChange;
    private EditText etPrice;

    public void setApplyPriceChange(IApplyPriceChange applyPriceChange) {
        this.applyPriceChange = applyPriceChange;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no dialog window there is nothing to size, so the layout change is skipped.
        if (getDialog() == null || getDialog().getWindow() == null)
            return;
        // Each time the dialog resumes, its window is stretched to the full screen width, sized to
        // its content in height and centred.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.apply_price_change_dialog, container, false);
        etPrice = v.findViewById(R.id.et_price);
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
                    // Empty or non-numeric text throws here, and mapping it to -1 sends it down
                    // the same rejection path as zero and negatives; for example "12.5" passes,
                    // while "0" and "abc" both raise the alert.
                    price = Float.parseFloat(etPrice.getText().toString());
                } catch (NumberFormatException e) {
                    price = -1;
                }
                if (price <= 0) {
                    Utils.showAlert(getContext(), getString(R.string.lbl_alert), getString(R.string.message_invalid_currency_format));
                    // Leaving without dismissing keeps the dialog open so the cashier can type the
                    // price again.
                    break;
                }
                // The dialog is dismissed before the listener runs, and state loss is allowed so a
                // late tap after the host saved its state still closes it.
                dismissAllowingStateLoss();
                if (applyPriceChange != null) applyPriceChange.onApplyPriceChange(Utils.setDecimal2Points(price));
                break;
        }
    }
}
