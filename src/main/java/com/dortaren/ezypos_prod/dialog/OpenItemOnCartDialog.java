/*
 * Shows a dialog for adding a product to a cart at a price the user types in. The host must call
 * setBundle before showing it, because onCreateView reads the product for its image and
 * description and onClick reads the receipt id and the callback. On add, a positive price becomes
 * both the unit price and the original price of a new cart line with quantity 1. That line is
 * written to the local SQLite cart table, then the callback fires and the dialog closes. onResume
 * sizes the window to full width on phones and to 40% of the screen width on tablets.
 */
package com.dortaren.ezypos_prod.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlPromotion;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;

import java.io.File;

import me.abhinay.input.CurrencyEditText;

public class OpenItemOnCartDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "OpenItemOnCartDialog";

    public interface IOpenItemOnCartCallback {
        void onOpenItemOnCartCallback();
    }

    private Context context;

    /**
     * The callback, receipt id and product are set only through setBundle and stay null until
     * then.
     */
    private IOpenItemOnCartCallback callback;
    private String receiptId;
    private MdlProduct product;
    CurrencyEditText etVal;
    Button btnAdd;

    public OpenItemOnCartDialog() {
    }

    public void setBundle(IOpenItemOnCartCallback callback, String receiptId, MdlProduct product) {
        this.callback = callback;
        this.receiptId = receiptId;
        this.product = product;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.getDialog() == null) {
            return;
        }
        if (this.getDialog().getWindow() == null) {
            return;
        }

        WindowManager.LayoutParams params = this.getDialog().getWindow().getAttributes();
        // is_tablet is a boolean resource, so the choice between phone and tablet sizing follows
        // the resource qualifiers of the device.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // The dialog keeps the 40% left after removing 60%. For example, 1600 px wide gives
            // widthDiff 960 and a dialog width of 640 px.
            int widthDiff = (int) (displayMetrics.widthPixels * (0.6));
            int xWidth = displayMetrics.widthPixels - widthDiff;
            params.width = xWidth;
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;

        this.getDialog().getWindow().setAttributes(params);
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens, so the price field stays
        // visible instead of being covered.
        this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_open_item_on_cart, container, false);
        context = v.getContext();

        etVal = v.findViewById(R.id.et_val);
        // The field is set up to show no currency symbol and to use decimals with "." as the
        // separator, and it starts at 0.00. The later setDecimals(true) is the value that takes
        // effect.
        etVal.setCurrency("");
        etVal.setDecimals(false);
        etVal.setSpacing(false);
        etVal.setDecimals(true);
        etVal.setSeparator(".");
        etVal.setText("0.00");

        ImageView ivProduct = v.findViewById(R.id.iv_product);
        // A missing image file shows the placeholder drawable. If the file exists but cannot be
        // decoded, the view keeps whatever the layout gave it.
        File f = new File(product.getPathImage());
        if (f.exists()) {
            Bitmap b = BitmapFactory.decodeFile(product.getPathImage());
            if (b != null) {
                ivProduct.setImageBitmap(b);
            }
        } else {
            ivProduct.setImageResource(R.drawable.ic_no_image);
        }
        TextView tvDesc = v.findViewById(R.id.tv_name);
        tvDesc.setText(product.getLongDesc());

        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
        btnAdd = v.findViewById(R.id.btn_add_item);
        btnAdd.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_item:
                // A zero or negative entry makes the click do nothing, and the dialog stays open
                // with no message.
                if (etVal.getCleanDoubleValue() > 0) {
                    double price = etVal.getCleanDoubleValue();
                    MdlCartProduct cartProduct = new MdlCartProduct();
                    cartProduct.setReceiptId(this.receiptId);
                    cartProduct.setItemCode(product.getItemCode());
                    cartProduct.setBarcode(product.getBarcode());
                    cartProduct.setDesc(product.getShortDesc());
                    cartProduct.setSpecialChar(product.getSpecialChar());
                    // The cart model stores floats, so the double from the field is narrowed here.
                    // The same value also becomes the original unit price.
                    cartProduct.setPrice((float) price);
                    cartProduct.setOriginalPricePerUnit((float) price);
                    cartProduct.setWeightItem(product.isWeightItem());
                    cartProduct.setWeightType(product.getWeightType());

                    // Promotion amounts are copied only when the product has a selected promotion.
                    // Otherwise the cart line keeps the defaults of MdlCartProduct.
                    if (product.getSelectedPromotionProduct() != null) {
                        MdlPromotion promotion = product.getSelectedPromotionProduct();
                        cartProduct.setAmountPercentPromotion(promotion.getPercentDiscount());
                        cartProduct.setAmountCurrencyPromotion(promotion.getCurrencyDiscount());
                    }

                    cartProduct.setQuantity(1.0F);

                    cartProduct.setStatus(1);
                    // A helper is opened for this single insert and closed straight after. The tag
                    // passed to closeDatabase labels which caller closed it.
                    DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
                    CartProduct_Constant.insertCartProductMdl(dataSqlHelper, cartProduct);
                    dataSqlHelper.closeDatabase(dataSqlHelper, TAG+" ADD ITEM OPEN ITEM");

                    // The host is notified only after the insert has returned, so any reload it
                    // does can see the new line.
                    callback.onOpenItemOnCartCallback();

                    dismissAllowingStateLoss();
                }
                break;

            case R.id.btn_cancel:
                dismissAllowingStateLoss();
                break;
        }
    }
}
