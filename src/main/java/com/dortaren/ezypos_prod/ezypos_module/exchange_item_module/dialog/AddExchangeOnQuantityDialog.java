/*
 * A dialog that lets the user choose how many units of an earlier cart line to exchange. The line
 * arrives as a Parcelable argument stored under TAG. The plus and minus buttons keep the value
 * between 1 and the line's quantity. Submit writes the chosen count into that same object and
 * hands it to IAddExchangeOnQuantity, so setCallback must be called before submit is pressed.
 */
package com.dortaren.ezypos_prod.ezypos_module.exchange_item_module.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;

public class AddExchangeOnQuantityDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "AddExchangeOnQuantityDi";
    /**
     * Taken from the inflated view and used for the over-quantity alert.
     */
    private Context context;
    private EditText etVal;
    private MdlCartProduct cartProductToExchange;
    private IAddExchangeOnQuantity callback;
    private Button btnProceed;

    public AddExchangeOnQuantityDialog() {}

    public void setCallback(IAddExchangeOnQuantity callback) {
        this.callback = callback;
    }

    /**
     * Widens the dialog to full width, centres it and resizes it when the keyboard opens; returns
     * early when there is no dialog or window.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null)
            return;
        if (getDialog().getWindow() == null)
            return;

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_exchange_on_quantity_dialog, container, false);
        context = v.getContext();

        // All views and listeners are wired only when arguments were supplied.
        if (getArguments() != null) {
            cartProductToExchange = getArguments().getParcelable(TAG);

            etVal = v.findViewById(R.id.et_val);
            // The float quantity is rounded for display: 2.6 shows as 3 and 2.4 as 2.
            etVal.setText(String.valueOf(Math.round(cartProductToExchange.getQuantity())));

            btnProceed = v.findViewById(R.id.btn_submit);
            btnProceed.setOnClickListener(this);

            //Keyboard "Go" action submits the quantity
            etVal.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_GO) {
                        // findViewById on the button returns the button itself, so this triggers
                        // the submit case in onClick.
                        btnProceed.findViewById(R.id.btn_submit).performClick();
                        return true;
                    }
                    return false;
                }
            });

            v.findViewById(R.id.btn_minus_item).setOnClickListener(this);
            v.findViewById(R.id.btn_add_item).setOnClickListener(this);
            v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        }



        return v;
    }

    @Override
    public void onClick(View v) {
        int valQty;
        // Empty text counts as 0, so minus and submit do nothing and plus raises it to 1.
        if (etVal.getText().toString().equals("")) {
            valQty = 0;
        } else {
            valQty = Integer.parseInt(etVal.getText().toString());
        }

        switch (v.getId()) {
            case R.id.btn_minus_item:
                // Minus never goes below 1.
                if (valQty > 1) {
                    valQty -= 1;
                    etVal.setText(String.valueOf(valQty));
                }
                break;
            case R.id.btn_add_item:
                // Plus stops at the original quantity: with a quantity of 3, a value of 3 stays 3.
                if (valQty < cartProductToExchange.getQuantity()) {
                    valQty += 1;
                    etVal.setText(String.valueOf(valQty));
                }
                break;
            case R.id.btn_cancel:
                dismissAllowingStateLoss();
                break;


            case R.id.btn_submit:
                // Only values from 1 to the original quantity are sent; a larger value shows an
                // alert and keeps the dialog open.
                if (valQty > 0) {
                    if (valQty <= cartProductToExchange.getQuantity()) {
                        // The dialog is dismissed first; the quantity is then overwritten on the
                        // unparcelled object before that object is passed back.
                        dismissAllowingStateLoss();
                        cartProductToExchange.setQuantity(valQty);
                        callback.onSubmitToExchange(cartProductToExchange);
                    } else {
                        Utils.showAlert(context, context.getString(R.string.attention), getString(R.string.message_quantity_is_exceed_from_the_previous_sale));
                    }
                }
                break;
        }

    }

    /**
     * Receives the cart line with its quantity replaced by the chosen exchange count.
     */
    public interface IAddExchangeOnQuantity {
        public void onSubmitToExchange(MdlCartProduct mdlCartProduct);
    }
}
