/*
 * Shows a dialog where the user types a whole-number quantity for a cart product and hands it back
 * through IApplyQuantityOverCart. The caller passes receipt, product and listener through
 * setApplyQuantityOverCart before submit is tapped, and may preset the field with a float argument
 * under TAG_QTY. onCreateView fills the field, onResume sizes the window, and onClick checks the
 * text, dismisses, then reports the quantity.
 */
package com.dortaren.ezypos_prod.pos_system.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;

public class ApplyQuantityOverCartDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "ApplyQuantityOverCart";
    /**
     * Argument key read with getFloat in onCreateView, so callers must store a float under it.
     */
    public static final String TAG_QTY = "ApplyQuantityOverCartQty";

    private EditText etVal;
    private IApplyQuantityOverCart applyQuantityOverCart;

    private MdlCartReceipt receipt;
    private MdlCartProduct product;
    private Context context;


    /**
     * Receives the receipt and product given to setApplyQuantityOverCart together with the checked
     * quantity, which is always above zero.
     */
    public interface IApplyQuantityOverCart {
        void onDoneApplyQuantityOverCart(MdlCartReceipt receipt, MdlCartProduct product, int qty);
    }

    public void setApplyQuantityOverCart(MdlCartReceipt receipt, MdlCartProduct product, IApplyQuantityOverCart applyQuantityOverCart) {
        this.receipt = receipt;
        this.product = product;
        this.applyQuantityOverCart = applyQuantityOverCart;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() == null)
            return;
        if (getDialog().getWindow() == null)
            return;

        // giu cho luc mo dailog keyboard se o tren
        android.view.WindowManager.LayoutParams params = getDialog().getWindow()
                .getAttributes();
        // Full width and content height, centered, while the soft-input mode resizes the window so
        // the field is not covered.
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.apply_quantity_over_cart_dialog, container, false);
        context = v.getContext();
        etVal = v.findViewById(R.id.et_val);
        if (getArguments() != null) {
            // The float is truncated, so 2.7 shows as 2; a stored value of zero or below leaves
            // the field as the layout defines it, while no arguments at all shows 0.
            int qty = (int) getArguments().getFloat(TAG_QTY, 0);
            if (qty > 0){
                etVal.setText(String.valueOf(qty));
            }
        } else {
            etVal.setText("0");
        }

        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        v.findViewById(R.id.btn_submit).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_cancel:
                dismissAllowingStateLoss();
                break;
            case R.id.btn_submit:
                // Empty text does nothing; text that is not an int, such as 1.5, shows an alert;
                // zero or negative values return silently; all three leave the dialog open.
                if (!etVal.getText().toString().equals(""))
                {
                    int qty = 0;
                    try
                    {
                        qty = Integer.parseInt(etVal.getText().toString());
                        if (qty <= 0){
                            return;
                        }
                    }catch (Exception e){
                        Utils.showAlert(context, context.getString(R.string.lbl_alert), context.getString(R.string.lbl_invalid_quantity));
                        return;
                    }
                    // Dismissal comes before the callback, and the listener is called with no null
                    // check, so setApplyQuantityOverCart must have run first.
                    dismissAllowingStateLoss();
                    applyQuantityOverCart.onDoneApplyQuantityOverCart(receipt, product, qty);
                }
                break;
            default:
                break;
        }
    }
}
