/*
 * A dialog that sets or clears a per-item discount on a cart line, as either a fixed amount or a
 * percentage. setDataRequired must run before the view is created, since onCreateView reads the
 * product at once, and the submit callback must be set before reset or submit is pressed. The form
 * is pre-filled from the line's existing discount, and the two radio buttons enable one input and
 * clear the other. Reset and a valid submit both write through CartProduct_Constant, close the
 * database helper, dismiss, and then notify the caller.
 */
package com.dortaren.ezypos_prod.pos_system.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;

public class ApplyDiscountDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "ApplyDiscountDialog";
    private Context context;

    /**
     * The cart line being edited; its id and barcode, together with the receipt id, identify the
     * row in every database call.
     */
    private MdlCartProduct product;
    private Button btnReset;


    private RadioButton rbAmount;
    private RadioButton rbPercent;
    private LinearLayout llAmount;
    private LinearLayout llPercent;
    private EditText etAmount;
    private EditText etPercent;


    /**
     * Used only for its receipt id in the reset and update calls.
     */
    private MdlCartReceipt receipt;

    public ApplyDiscountDialog() {
    }

    /**
     * Both values must be supplied before the dialog is shown.
     */
    public void setDataRequired(MdlCartReceipt receipt, MdlCartProduct product) {
        this.receipt = receipt;
        this.product = product;
    }

    public void setSubmitApplyDiscountDialog(ISubmitApplyDiscountDialog submitApplyDiscountDialog) {
        this.submitApplyDiscountDialog = submitApplyDiscountDialog;
    }

    //Interface
    private ISubmitApplyDiscountDialog submitApplyDiscountDialog;

    public interface ISubmitApplyDiscountDialog{
        void onSubmitApplyDiscountDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null) {
            return;
        }
        if (getDialog().getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.apply_discount_dialog, container,false);
        this.context = v.getContext();

        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        btnReset = v.findViewById(R.id.btn_reset); btnReset.setOnClickListener(this);
        v.findViewById(R.id.btn_submit).setOnClickListener(this);
        llAmount = v.findViewById(R.id.ll_amount);
        llPercent = v.findViewById(R.id.ll_percent);

        etAmount = v.findViewById(R.id.et_amount);
        etPercent = v.findViewById(R.id.et_percent);
        ((TextView)v.findViewById(R.id.tv_item_name)).setText(product.getDesc());
        ((TextView)v.findViewById(R.id.tv_item_unit_price)).setText(Utils.setDecimal2Points(product.getPrice()));

        //radio button
        rbAmount = v.findViewById(R.id.rb_amount);
        rbPercent = v.findViewById(R.id.rb_percent);


        rbAmount.setChecked(true);
        rbPercent.setChecked(false);

        rbAmount.setOnClickListener(this);
        rbPercent.setOnClickListener(this);

        // Reset is offered only when the line already carries an amount or percent discount.
        if(product.getAmountCurrencyDiscount() == 0 && product.getAmountPercentDiscount() == 0) {
            btnReset.setVisibility(View.GONE);
        } else {
            btnReset.setVisibility(View.VISIBLE);
        }


        // performClick runs the same radio handler as a user tap, so the matching input is enabled
        // and the other cleared before the stored value is written in.
        if(product.getAmountCurrencyDiscount() > 0) {
            rbAmount.performClick();
            etAmount.setText(Utils.setDecimal2Points(product.getAmountCurrencyDiscount()));
        } else if(product.getAmountPercentDiscount() > 0) {
            rbPercent.performClick();
            etPercent.setText(Utils.setDecimal2Points(product.getAmountPercentDiscount()));
        } else {
            rbAmount.performClick();
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                this.dismissAllowingStateLoss();
                break;
            case R.id.btn_reset:

                //reset the discount on the product
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
                // Clears the discount by product id, receipt id and barcode, then closes the
                // helper before dismissing and notifying.
                CartProduct_Constant.resetDiscountOnProduct(dataSqlHelper,
                        product.getId(), receipt.getReceiptID(), product.getBarcode());
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

                //close and callback
                this.dismissAllowingStateLoss();
                submitApplyDiscountDialog.onSubmitApplyDiscountDialog();


                break;
            case R.id.btn_submit:


                // Nothing happens when both fields are empty. Because the radio handler clears the
                // inactive field, only the field of the checked button is parsed.
                if(!(etAmount.getText().toString().equals("") && etPercent.getText().toString().equals(""))) {
                    if(rbAmount.isChecked()) {
                        try {
                            float amountDiscount = Float.parseFloat(etAmount.getText().toString());

                            // The amount must be above 0 and no more than the line price. At price
                            // 5.00, 5.00 is accepted, while 5.01 and 0 are rejected.
                            if((amountDiscount > product.getPrice()) ||
                                    (amountDiscount <= 0)) {
                                Utils.showAlert(context,context.getString(R.string.attention),getString(R.string.message_sorry_this_amount_of_discount_cannot_be_apply_to_this_item));
                            } else {
                                dataSqlHelper = new DownloadedDataSqlHelper(context);

                                // The true flag marks the value as a currency amount.
                                CartProduct_Constant.updateDiscountOnProduct(dataSqlHelper, receipt.getReceiptID(),
                                        product.getId(), product.getBarcode(),
                                        true, amountDiscount);

                                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

                                //close and callback
                                this.dismissAllowingStateLoss();
                                submitApplyDiscountDialog.onSubmitApplyDiscountDialog();
                            }
                        } catch (NumberFormatException e) {
                            Toast.makeText(context, context.getString(R.string.message_invalid_currency_format), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        try {
                            float percent = Float.parseFloat(etPercent.getText().toString());

                            // Any percent above 99.99 is rejected with the same alert as an
                            // invalid amount.
                            if(percent > 99.99) {
                                Utils.showAlert(context, context.getString(R.string.attention),
                                        context.getString(R.string.message_sorry_this_amount_of_discount_cannot_be_apply_to_this_item));
                            } else {
                                // The percent base is the changed price when positive, otherwise
                                // the original unit price, and both the base and the result are
                                // rounded to two decimals.
                                float priceOriginal = product.getPriceChange() > 0 ? product.getPriceChange() :
                                        product.getOriginalPricePerUnit();

                                priceOriginal = (float)Math.round(priceOriginal * 100) / 100;
                                float resultDiscount = priceOriginal * percent / 100;

                                resultDiscount = priceOriginal - resultDiscount;
                                resultDiscount = (float) Math.round(resultDiscount * 100) / 100;

                                // The discount is saved only if it changes the rounded price. At
                                // 10.00, 15% gives 8.50 and is saved. At 0.10, 1% gives 0.099,
                                // which rounds back to 0.10 and shows the toast, as a 0% entry
                                // also does.
                                if (resultDiscount != priceOriginal) {
                                    //save to db
                                    dataSqlHelper = new DownloadedDataSqlHelper(context);
                                    // The percent itself is stored, not the computed price, with
                                    // false marking it as a percentage.
                                    CartProduct_Constant.updateDiscountOnProduct(dataSqlHelper, receipt.getReceiptID(),
                                            product.getId(), product.getBarcode(),
                                            false, percent);
                                    dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

                                    //close and callback
                                    this.dismissAllowingStateLoss();
                                    submitApplyDiscountDialog.onSubmitApplyDiscountDialog();
                                } else {
                                    Toast.makeText(context, "Price result is not changeable", Toast.LENGTH_SHORT).show();
                                }
                            }

                        } catch (NumberFormatException e) {
                            Toast.makeText(context, "Invalid number", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                break;
            case R.id.rb_amount:
            case R.id.rb_percent:
                // Selecting one mode clears the other field and sets both check states by hand. It
                // then enables the chosen container and disables the other through
                // Utils.disableEnableControls.
                if(v instanceof RadioButton) {
                    switch (v.getId()) {
                        case R.id.rb_amount:

                            etPercent.setText("");
                            rbAmount.setChecked(true);
                            rbPercent.setChecked(false);
                            Utils.disableEnableControls(true,llAmount);
                            Utils.disableEnableControls(false,llPercent);
                            break;
                        case R.id.rb_percent:
                            etAmount.setText("");
                            rbPercent.setChecked(true);
                            rbAmount.setChecked(false);
                            Utils.disableEnableControls(false,llAmount);
                            Utils.disableEnableControls(true,llPercent);
                            break;
                    }
                }
                break;
        }
    }
}
