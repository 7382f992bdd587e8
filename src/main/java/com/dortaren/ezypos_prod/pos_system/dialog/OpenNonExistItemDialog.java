/*
 * Builds a hand-entered cart product from a typed name, price and remark, marked with the fixed
 * code OPEN ITEM, and hands it to IOpenNonExistItem before closing. Nothing is stored here; the
 * callback receives a fully populated model.
 */
package com.dortaren.ezypos_prod.pos_system.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;

import me.abhinay.input.CurrencyEditText;

public class OpenNonExistItemDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "OpenNonExistItemDialog";

    public interface IOpenNonExistItem {
        void onOpenNonExistItemCallback(MdlCartProduct cartProduct);
    }

    Button btnAdd;
    EditText etName, etRemark;
    CurrencyEditText etVal;
    /**
     * Optional; when it is unset, Add still closes the dialog but the item goes nowhere.
     */
    private IOpenNonExistItem callback;

    public void setCallback(IOpenNonExistItem callback) {
        this.callback = callback;
    }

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

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_open_non_exist_item_dialog, container, false);

        etName = v.findViewById(R.id.et_name);
        etRemark = v.findViewById(R.id.et_remark);
        etVal = v.findViewById(R.id.et_val);
        etVal.setCurrency("");
        etVal.setDecimals(false);
        etVal.setSpacing(false);
        // this part is for formatting amount
        etVal.setDecimals(true);
        // The amount field shows no currency symbol, uses a dot separator and starts at 0.00.
        etVal.setSeparator(".");
        etVal.setText("0.00");

        v.findViewById(R.id.btn_cancel).setOnClickListener(this);

        btnAdd = v.findViewById(R.id.btn_add_item);
        btnAdd.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_item:
                // Add needs a non-empty name and a price above zero; otherwise the click does
                // nothing and the dialog stays open.
                String name = etName.getText().toString();
                if (name.length() > 0) {
                    double price = etVal.getCleanDoubleValue();
                    if (price > 0) {
                        MdlCartProduct cartProduct = new MdlCartProduct();
                        // The receipt id comes from shared preferences and falls back to an empty
                        // string when none is stored.
                        cartProduct.setReceiptId(EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", ""));
                        // Item code and barcode both carry the fixed marker OPEN ITEM, so every
                        // open item shares them.
                        cartProduct.setItemCode("OPEN ITEM");
                        cartProduct.setBarcode("OPEN ITEM");
                        cartProduct.setDesc(name);
                        cartProduct.setSpecialChar("");
                        // The entered price is both the price and the original per-unit price,
                        // with price change zero, so the effective price is the entered amount.
                        // The line starts at quantity 1, sold by piece, with no add-on or
                        // promotion.
                        cartProduct.setPrice((float) price);
                        cartProduct.setPriceChange(0f);
                        cartProduct.setRemark(etRemark.getText().toString());
                        cartProduct.setOriginalPricePerUnit((float) price);
                        cartProduct.setWeightItem(false);
                        cartProduct.setWeightType("PCS");
                        cartProduct.setAddOnName("");
                        cartProduct.setAddOnPrice(0f);
                        cartProduct.setAddOnNamePrice("");
                        cartProduct.setAmountPercentPromotion(0f);
                        cartProduct.setAmountCurrencyPromotion(0f);
                        cartProduct.setQuantity(1f);
                        cartProduct.setStatus(1);

                        if (callback != null) callback.onOpenNonExistItemCallback(cartProduct);
                        dismissAllowingStateLoss();
                    }
                }
                break;
            case R.id.btn_cancel:
                dismissAllowingStateLoss();
                break;
        }
    }
}
