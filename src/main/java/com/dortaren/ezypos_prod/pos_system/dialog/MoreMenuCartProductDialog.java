/*
 * Shows one cart line's name, barcode, effective unit price, discounted price and remark, and lets
 * the cashier apply a discount, change the price, void the line, or close with Done or Cancel.
 * Discount, price change and void each first show a SupervisorCredentialDialog, and the action
 * runs only from its onAllowed callback. The receipt and product arrive through the fragment
 * arguments and initDetail paints them. The buttons later read the same two fields to address the
 * cart row in SQLite. A new price from the price-change dialog lives only in the price text until
 * Done parses and stores it, and Void and Done report the product barcode through
 * IDoneMoreMenuCartProductDialog.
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
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.dialog.SupervisorCredentialDialog;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlAccessControl;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.AccessControl_Constant;

import java.util.List;

public class MoreMenuCartProductDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "MoreMenuCartProductDial";
    /**
     * Argument keys: the caller stores the receipt and the product parcelables under these two
     * keys before showing the dialog.
     */
    public static final String TAG_RECEIPT = "MoreMenuCartProductDial_r";
    public static final String TAG_PRODUCT = "MoreMenuCartProductDial_p";

    private List<MdlAccessControl> listAccessControl = null;

    private Context mContext;

    private TextView tvName, tvBarcode, tvPrice, tvAmountDiscount;
    private EditText etRemark;

    private Button btnApplyDiscount, btnApplyPriceChange;

    /**
     * Called on Void and on a successful Done without a null check, so it must be set before
     * either button is pressed.
     */
    private IDoneMoreMenuCartProductDialog iDoneMoreMenuCartProductDialog;


    /**
     * The line as passed in the arguments; it is not reassigned after a discount is applied, so
     * Cancel and Done read these values.
     */
    private MdlCartProduct currProduct;
    private MdlCartReceipt currReceipt;

    public interface IDoneMoreMenuCartProductDialog {
        /**
         * Receives the barcode of the product that was voided or repriced.
         */
        void onMoreMenuCartProductDialog(String massCartProductIDs);
    }

    public void setIDoneMoreMenuCartProductDialog(IDoneMoreMenuCartProductDialog iDoneMoreMenuCartProductDialog) {
        this.iDoneMoreMenuCartProductDialog = iDoneMoreMenuCartProductDialog;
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
        View v = inflater.inflate(R.layout.more_menu_cart_product_dialog, container, false);

        mContext = v.getContext();

        tvName = v.findViewById(R.id.tv_name);
        tvBarcode = v.findViewById(R.id.tv_barcode);
        tvPrice = v.findViewById(R.id.tv_amount_change_price);
        tvAmountDiscount = v.findViewById(R.id.tv_amount_discount);
        etRemark = v.findViewById(R.id.et_remark);

        btnApplyDiscount = v.findViewById(R.id.btn_apply_discount);
        btnApplyPriceChange = v.findViewById(R.id.btn_price);

        btnApplyDiscount.setOnClickListener(this);
        btnApplyPriceChange.setOnClickListener(this);

        v.findViewById(R.id.btn_void).setOnClickListener(this);

        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        v.findViewById(R.id.btn_done).setOnClickListener(this);

        // Without arguments both model fields stay null and the detail views stay blank.
        Bundle b = getArguments();
        if (b != null) {
            currReceipt = b.getParcelable(TAG_RECEIPT);
            currProduct = b.getParcelable(TAG_PRODUCT);
            initDetail(currReceipt, currProduct);

            btnApplyPriceChange.setEnabled(true);
            btnApplyDiscount.setEnabled(true);
        }

        // The access-control list is read once per view creation and the database is closed
        // straight after.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(mContext);
        listAccessControl = AccessControl_Constant.getAllAccessControl(dataSqlHelper);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        return v;
    }

    /**
     * The effective unit price is the changed price when it is above zero, otherwise the original
     * per-unit price. A currency discount wins over a percent discount, and the discount view
     * shows the unit price after discount. For example, 10.00 with 15 percent gives 10.00 - 1.50 =
     * 8.50, and a currency discount of 2 gives 8.00. With no discount the view is cleared, and a
     * null product leaves every view unchanged.
     */
    void initDetail(MdlCartReceipt receipt, MdlCartProduct product) {
        if (product != null) {
            tvName.setText(product.getDesc());
            tvBarcode.setText(product.getBarcode());

            float currPrice = product.getPriceChange() > 0f ? product.getPriceChange() : product.getOriginalPricePerUnit();

            tvPrice.setText(Utils.setDecimal2Points(currPrice));
            etRemark.setText(product.getRemark());

            if (product.getAmountCurrencyDiscount() > 0f || product.getAmountPercentDiscount() > 0f) {
                if (product.getAmountCurrencyDiscount() > 0f) {
                    tvAmountDiscount.setText(Utils.setDecimal2Points(currPrice - product.getAmountCurrencyDiscount()));
                } else {
                    float totalCurrency = currPrice * product.getAmountPercentDiscount() / 100.0f;
                    tvAmountDiscount.setText(Utils.setDecimal2Points(currPrice - totalCurrency));

                }
            } else tvAmountDiscount.setText("");
        }
    }


    @Override
    public void onClick(View v) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        SupervisorCredentialDialog supervisorCredentialDialog = new SupervisorCredentialDialog();

        DownloadedDataSqlHelper dataSqlHelper;

        switch (v.getId()) {
            case R.id.btn_apply_discount:
                supervisorCredentialDialog.setCancelable(false);
                supervisorCredentialDialog.setISupervisorCredential(AccessControl_Constant.ACCESS_CONTROL.APPLY_DISCOUNT, new SupervisorCredentialDialog.IResultFromSupervisorCredential() {
                    @Override
                    public void onAllowed(String s) {
                        ApplyDiscountDialog applyDiscountDialog = new ApplyDiscountDialog();
                        applyDiscountDialog.setCancelable(true);
                        applyDiscountDialog.setDataRequired(currReceipt, currProduct);
                        applyDiscountDialog.setSubmitApplyDiscountDialog(new ApplyDiscountDialog.ISubmitApplyDiscountDialog() {
                            @Override
                            public void onSubmitApplyDiscountDialog() {
                                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(mContext);
                                MdlCartProduct product = CartProduct_Constant.getCartProductOnId(dataSqlHelper, currReceipt.getReceiptID(),
                                        currProduct.getId(),
                                        currProduct.getItemCode(),
                                        currProduct.getBarcode());
                                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

                                initDetail(currReceipt, product);
                            }
                        });
                        applyDiscountDialog.show(getChildFragmentManager().beginTransaction(), "ApplyDiscountDialog");
                    }
                });
                supervisorCredentialDialog.show(ft, "SupervisorCredentialDia");
                break;
            case R.id.btn_void:
                supervisorCredentialDialog.setCancelable(false);
                supervisorCredentialDialog.setISupervisorCredential(AccessControl_Constant.ACCESS_CONTROL.VOID_PRODUCT, new SupervisorCredentialDialog.IResultFromSupervisorCredential() {
                    @Override
                    public void onAllowed(String s) {
                        // Voids the row by receipt, id, barcode and exchange-item group, then
                        // dismisses before notifying the listener with the barcode.
                        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(mContext);
                        CartProduct_Constant.voidProduct(dataSqlHelper, currReceipt.getReceiptID(),
                                currProduct.getId(),
                                currProduct.getBarcode(),
                                currProduct.getGroupOfExchangeItem()
                        );
                        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                        dismissAllowingStateLoss();
                        iDoneMoreMenuCartProductDialog.onMoreMenuCartProductDialog(currProduct.getBarcode());
                    }
                });
                supervisorCredentialDialog.show(ft, "SupervisorCredentialDia");
                break;
            case R.id.btn_price:
                supervisorCredentialDialog.setCancelable(false);
                supervisorCredentialDialog.setISupervisorCredential(AccessControl_Constant.ACCESS_CONTROL.APPLY_DISCOUNT, new SupervisorCredentialDialog.IResultFromSupervisorCredential() {
                    @Override
                    public void onAllowed(String s) {
                        ApplyPriceChangeDialog applyPriceChangeDialog = new ApplyPriceChangeDialog();
                        applyPriceChangeDialog.setCancelable(false);
                        applyPriceChangeDialog.setApplyPriceChange(new ApplyPriceChangeDialog.IApplyPriceChange() {
                            @Override
                            public void onApplyPriceChange(String finalPrice) {
                                tvPrice.setText(finalPrice);
                            }
                        });
                        applyPriceChangeDialog.show(getChildFragmentManager().beginTransaction(), "ApplyPriceChangeDialog");
                    }
                });
                supervisorCredentialDialog.show(ft, "SupervisorCredentialDia");
                break;
            case R.id.btn_cancel:
                // Writes the discount values held in currProduct, the ones the dialog opened with,
                // back to the row before closing. The currency amount is used when it is above
                // zero, otherwise the percent amount.
                boolean isAmountDiscount = currProduct.getAmountCurrencyDiscount() > 0f ? true : false;
                float amountDis = isAmountDiscount ? currProduct.getAmountCurrencyDiscount() : currProduct.getAmountPercentDiscount();

                dataSqlHelper = new DownloadedDataSqlHelper(mContext);
                CartProduct_Constant.updateDiscountOnProduct(dataSqlHelper,
                        currReceipt.getReceiptID(),
                        currProduct.getId(),
                        currProduct.getBarcode(),
                        isAmountDiscount,
                        amountDis);
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

                dismissAllowingStateLoss();
                break;
            case R.id.btn_done:
                try {
                    // Both prices are rounded to two decimals before comparing, so float noise
                    // does not trigger a write: 12.345 becomes Math.round(1234.5) = 1235, then
                    // 12.35. The row and the remark are updated only when the two prices differ.
                    float newPrice = Math.round(Float.parseFloat(tvPrice.getText().toString()) * 100f) / 100f;
                    float oldPrice = currProduct.getPriceChange() > 0f ? currProduct.getPriceChange() : currProduct.getOriginalPricePerUnit();
                    oldPrice = Math.round(oldPrice * 100f) / 100f;
                    if (newPrice != oldPrice) {
                        dataSqlHelper = new DownloadedDataSqlHelper(mContext);
                        CartProduct_Constant.updatePrice(dataSqlHelper, currProduct.getId(), currReceipt.getReceiptID(),
                                currProduct.getBarcode(),
                                newPrice,
                                etRemark.getText().toString());
                        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                    }
                } catch (NumberFormatException e) {
                    Utils.showAlert(getContext(), getString(R.string.lbl_alert), getString(R.string.message_invalid_currency_format));
                    break;
                }

                dismissAllowingStateLoss();
                iDoneMoreMenuCartProductDialog.onMoreMenuCartProductDialog(currProduct.getBarcode());
                break;
        }
    }
}
