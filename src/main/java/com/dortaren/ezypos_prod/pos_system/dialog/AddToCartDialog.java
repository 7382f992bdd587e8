/*
 * A dialog that lets the user pick a quantity and, when the product has them, modifiers, then adds
 * the product to the cart or updates an existing cart line. The arguments carry the product, a
 * list position and, when editing, a cart unique id. When that id is found in the database, the
 * dialog switches to update mode and pre-fills the quantity and the price after promotion and
 * discount. Changes to the quantity field and to the modifier selection both recompute the shown
 * line total. Confirming builds a new MdlCartProduct, derives its unique id, rejects a new
 * duplicate when the product has modifiers, then dismisses and hands the result to the IAddToCart
 * callback.
 */
package com.dortaren.ezypos_prod.pos_system.dialog;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlModifier;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlPromotion;
import com.dortaren.ezypos_prod.pos_system.adapter.AddToCartModifierAdapter;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.request.LoaderProductModifier;

import java.io.File;
import java.util.List;

public class AddToCartDialog  extends DialogFragment implements View.OnClickListener, TextWatcher, AddToCartModifierAdapter.IAddToCartModifierCallback{

    /**
     * Assigned from the inflated view in onCreateView and used later for alerts, the database
     * helper and the loader, so it is null before the view exists.
     */
    private Context context;

    /**
     * TAG is also the argument key under which the product parcelable is read, and the log tag.
     */
    public static final String TAG = "AddToCartDialog";
    public static final String TAG_UNIQUE_ID = "AddToCartUniqueId";
    public static final String TAG_POSITION = "AddToCartPosition";

    //product and position
    private MdlProduct product;
    /**
     * Not used by the dialog itself; it is passed back unchanged in onAddToCart.
     */
    private int position;

    /**
     * Non-null only when uniqueId matched a row in the cart table. That switches the dialog to
     * update mode, stops the minus button going below 1, and is handed to the quantity editor.
     */
    private MdlCartProduct cartProduct = null;

    //unique id, only exist on update product
    private String uniqueId = null;

    //UI
    private TextView tvPrice;
    private TextView tvTtlAddOn;
    private TextView tvPriceChange;
    /**
     * Mirrors etQty through afterTextChanged; the confirm button and the modifier listener read
     * the quantity from here.
     */
    private TextView tvQty;
    /**
     * Holds the quantity as integer text and is parsed with Integer.parseInt by the plus, minus
     * and text-watcher paths. Tapping it opens the quantity editor instead of taking typed input.
     */
    private TextView etQty;
    private TextView tvTotalUp;
    private TextView tvError;
    private RecyclerView listModifier;
    private AddToCartModifierAdapter addToCartModifierAdapter;
    private LinearLayout llPriceAddOn;
    private Button btnUpdateProduct;

    /**
     * Kept so that repeated loadModifier calls reuse the loader created on the first call instead
     * of registering a new one.
     */
    LoaderProductModifier loaderProductModifier = null;

    public AddToCartDialog() {
    }

    //Interface
    private IAddToCart callback;

    public void setCallback(IAddToCart callback) {
        // Must be set before the confirm button is used, because the confirm path calls it without
        // checking for null.
        this.callback = callback;
    }

    public interface IAddToCart{
        void onAddToCart(int position, MdlCartProduct product);
    }
    //End interface

    @Override
    public void onResume() {
        // The window exists only once the dialog is shown, so sizing is done here; the early
        // returns cover a fragment with no dialog or window.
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
        // Resizes the dialog when the soft keyboard opens, so the bottom controls stay reachable.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.add_to_cart_dialog, container,false);
        this.context = v.getContext();
        v.findViewById(R.id.btn_close).setOnClickListener(this);
        v.findViewById(R.id.btn_minus_item).setOnClickListener(this);
        v.findViewById(R.id.btn_add_item).setOnClickListener(this);
        tvPrice = v.findViewById(R.id.tv_ori_price);
        tvTtlAddOn = v.findViewById(R.id.ttl_add_on);
        tvPriceChange = v.findViewById(R.id.tv_price_change);
        tvQty = v.findViewById(R.id.tv_qty_item);
        etQty = v.findViewById(R.id.et_item_qty);
        tvTotalUp = v.findViewById(R.id.tv_total_up_qty);
        tvError = v.findViewById(R.id.tv_error); tvError.setVisibility(View.GONE);
        listModifier = v.findViewById(R.id.list_modifier);

        llPriceAddOn = v.findViewById(R.id.ll_add_on);
        llPriceAddOn.setVisibility(View.GONE);

        listModifier.setLayoutManager(new LinearLayoutManager(v.getContext(), LinearLayoutManager.VERTICAL, false));

        addToCartModifierAdapter = new AddToCartModifierAdapter(v.getContext(), this);
        listModifier.setAdapter(addToCartModifierAdapter);

        btnUpdateProduct = v.findViewById(R.id.btn_update_product);
        btnUpdateProduct.setOnClickListener(this);

        etQty.setOnClickListener(this);

        // Without arguments, product stays null and none of the price, quantity, image or modifier
        // set-up below runs.
        if(getArguments() != null) {
            product = getArguments().getParcelable(TAG);
            position = getArguments().getInt(TAG_POSITION);
            uniqueId = getArguments().getString(TAG_UNIQUE_ID,null);

            DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(v.getContext());
            if(uniqueId != null) {
                // If no cart row has this id, cartProduct stays null and the dialog behaves as a
                // plain add.
                cartProduct = CartProduct_Constant.getCartProductOnUniqueId(dataSqlHelper,uniqueId);
            }

            ((TextView)v.findViewById(R.id.tv_item_name)).setText(product.getLongDesc());

            // Defaults for add mode: the product's list price, and a reduced price of 0, which
            // means no reduced price is shown.
            float currPrice = product.getPriceProduct().getPrice();
            float priceChange = 0;
            etQty.setText("1");
            if(cartProduct != null) {
                ((TextView)v.findViewById(R.id.tv_title)).setText(R.string.lbl_update_item);
                btnUpdateProduct.setText(R.string.lbl_update_order);

                // The base price is the cart line's changed price when it is positive, otherwise
                // its original unit price.
                currPrice = (cartProduct.getPriceChange() > 0 ? cartProduct.getPriceChange() : cartProduct.getOriginalPricePerUnit());

                //promo
                float ttlPromo = UtilsWholeCart.getPricePromo_and_Dis(currPrice,
                        cartProduct.getAmountCurrencyPromotion(),
                        cartProduct.getAmountPercentPromotion());

                //discount
                float ttlDiscount = UtilsWholeCart.getPricePromo_and_Dis((currPrice-ttlPromo),
                        cartProduct.getAmountCurrencyDiscount(),
                        cartProduct.getAmountPercentDiscount());

                // The discount is computed on the price already reduced by the promotion, so the
                // two stack. With exchangeItem 0, base 10, promotion 2 and discount 1 give 7. With
                // a non-zero exchangeItem the amounts are added instead, giving 13.
                if(ttlPromo > 0 || ttlDiscount > 0) {
                    priceChange = currPrice;
                    priceChange -= (cartProduct.getExchangeItem() == 0 ? ttlPromo : -Math.abs(ttlPromo));
                    priceChange -= (cartProduct.getExchangeItem() == 0 ? ttlDiscount : -Math.abs(ttlDiscount));
                }
                // The stored quantity is a float; it is rounded because the quantity field is
                // later parsed as an integer.
                etQty.setText(String.valueOf(Math.round(cartProduct.getQuantity())));
            } else {
                btnUpdateProduct.setText(getString(R.string.lbl_plus_sign_add_to_order));
                ((TextView)v.findViewById(R.id.tv_title)).setText(getString(R.string.lbl_add_item));
            }

            // The reduced-price row appears only for a positive result, so a reduction down to 0
            // or below also hides it.
            if (priceChange > 0){
                v.findViewById(R.id.line_price_change).setVisibility(View.VISIBLE);
                v.findViewById(R.id.ll_price_change).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.line_price_change).setVisibility(View.GONE);
                v.findViewById(R.id.ll_price_change).setVisibility(View.GONE);
            }

            tvPrice.setText(Utils.setDecimal2Points(currPrice));
            tvPriceChange.setText(Utils.setDecimal2Points(priceChange));
            // The TextWatcher is attached only now that the prices are filled in, and setting the
            // quantity again fires afterTextChanged, which fills in tvQty and the total.
            etQty.addTextChangedListener(this);
            etQty.setText(etQty.getText().toString());

            // Uses the stored image file only when the path is non-empty and the file exists;
            // otherwise it shows the placeholder.
            if(product.getPathImage().length() > 0) {
                if (new File(product.getPathImage()).exists()) {
                    ((ImageView)v.findViewById(R.id.iv_product)).setImageBitmap(BitmapFactory.decodeFile(product.getPathImage()));
                } else {
                    ((ImageView)v.findViewById(R.id.iv_product)).setImageResource(R.drawable.ic_no_image);
                }
            } else {
                ((ImageView)v.findViewById(R.id.iv_product)).setImageResource(R.drawable.ic_no_image);
            }

            // For products with modifiers, confirm stays disabled until the loader delivers a
            // non-null list in onLoadFinished.
            if (product.getCount_modifier() > 0){

                loadModifier();

                btnUpdateProduct.setEnabled(false);
            } else {
                btnUpdateProduct.setEnabled(true);
            }
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                this.dismissAllowingStateLoss();
                break;
            case R.id.btn_minus_item:
                // In update mode the quantity cannot drop below 1, and the user is told to void
                // the line instead. In add mode it can reach 0, and confirm then shows tvError.
                int val = Integer.parseInt(etQty.getText().toString());
                if(val > 0) {
                    if(cartProduct != null) {
                        if(val == 1) {
                            Utils.showAlert(context,getString(R.string.attention), getString(R.string.message_please_void_from_cart));
                        } else {
                            val = val - 1;
                            etQty.setText(String.valueOf(val));
                        }
                    } else {
                        val = val - 1;
                        etQty.setText(String.valueOf(val));
                    }

                }
                break;
            case R.id.btn_add_item:
                // There is no upper bound; each press adds one, and setText triggers the total
                // recompute.
                val = Integer.parseInt(etQty.getText().toString());
                val = val + 1;
                etQty.setText(String.valueOf(val));
                break;
            case R.id.btn_update_product:

                // Only a quantity above 0 proceeds; 0 reveals the error label and leaves the
                // dialog open.
                if(Integer.parseInt(tvQty.getText().toString()) > 0) {

                    // The receipt id comes from shared preferences, with an empty string when none
                    // is stored.
                    String receiptId = EzyPosApplication.getSharedPreferences().getString("curr_receipt_id","");
                    tvError.setVisibility(View.GONE);

                    // A fresh object is built even in update mode. Prices come from the product's
                    // list price rather than the cart line's changed price, and the quantity is
                    // read from tvQty as a float.
                    MdlCartProduct product_update = new MdlCartProduct();

                    product_update.setReceiptId(receiptId);
                    product_update.setItemCode(product.getItemCode());
                    product_update.setBarcode(product.getBarcode());
                    product_update.setDesc(product.getShortDesc());
                    product_update.setSpecialChar(product.getSpecialChar());

                    product_update.setOriginalPricePerUnit(product.getPriceProduct().getPrice());
                    product_update.setWeightItem(product.isWeightItem());
                    product_update.setWeightType(product.getWeightType());

                    product_update.setPrice(product.getPriceProduct().getPrice());
                    product_update.setQuantity(Float.parseFloat(tvQty.getText().toString()));
                    product_update.setStatus(1);

                    // if there are promotion on product, set promotion
                    if(product.getSelectedPromotionProduct() != null) {
                        MdlPromotion promotion = product.getSelectedPromotionProduct();
                        product_update.setAmountPercentPromotion(promotion.getPercentDiscount());
                        product_update.setAmountCurrencyPromotion(promotion.getCurrencyDiscount());
                    }

                    //if product have modifier, needed to add modifier
                    if(product.getCount_modifier() > 0) {

                        //get the value of adapter
                        List<MdlModifier> listModifier = addToCartModifierAdapter.getSelectedModifier();
                        Log.d(TAG, "onClick: " + listModifier);
                        // With modifiers required but none selected, the break leaves the dialog
                        // open without a message.
                        if(listModifier.size() == 0) {
                            break;
                        }
                        product_update.setListModifier(listModifier);
                    }

                    //get unique id
                    String cartProductId = CartProduct_Constant.createCartProductUniqueId(product_update);
                    product_update.setProductCartUniqueId(cartProductId);

                    // Only new products with modifiers are checked. If a cart row already has the
                    // same derived id, an alert is shown and the dialog stays open.
                    if(product.getCount_modifier() > 0 && cartProduct == null) {
                        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
                        MdlCartProduct p = CartProduct_Constant.getCartProductOnUniqueId(dataSqlHelper, cartProductId);
                        if(p != null) {
                            Utils.showAlert(context, getString(R.string.note), "Product already exist in a cart.");
                            break;
                        }
                    }

                    // The dialog is dismissed first, and then the callback receives the original
                    // position and the newly built product.
                    this.dismissAllowingStateLoss();
                    callback.onAddToCart(position, product_update);

                } else {
                    tvError.setVisibility(View.VISIBLE);
                }

                break;
            case R.id.et_item_qty:

                // Opens a non-cancelable child dialog seeded with the current quantity as a float.
                // The integer it returns is written to etQty, which fires afterTextChanged.
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                Bundle bundleQty = new Bundle();

                ApplyQuantityOverCartDialog applyQuantityOverCartDialog = new ApplyQuantityOverCartDialog();
                bundleQty.putFloat("ApplyQuantityOverCartQty",Float.parseFloat(etQty.getText().toString()));
                applyQuantityOverCartDialog.setArguments(bundleQty);

                applyQuantityOverCartDialog.setCancelable(false);
                applyQuantityOverCartDialog.setApplyQuantityOverCart(null, cartProduct, new ApplyQuantityOverCartDialog.IApplyQuantityOverCart() {
                    @Override
                    public void onDoneApplyQuantityOverCart(MdlCartReceipt receipt, MdlCartProduct product, int qty) {
                        etQty.setText(String.valueOf(qty));
                    }
                });
                applyQuantityOverCartDialog.show(ft, "ApplyQuantityOverCart");
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        tvQty.setText(s.toString());
        // Reads the unit price back from the displayed text: the reduced price when it is
        // positive, otherwise the original.
        float price = Float.parseFloat((Float.parseFloat(tvPriceChange.getText().toString()) > 0 ? tvPriceChange : tvPrice ).getText().toString());
        // calculateSelectedModifier gives -1 when nothing is selected, which counts as no add-on.
        price += (float) Math.max(0, addToCartModifierAdapter.calculateSelectedModifier());
        // The total is price times the whole quantity. For example, quantity 3 at 2.50 shows 7.50.
        // The selected modifier add-on is added to the unit price first.
        tvTotalUp.setText(Utils.setDecimal2Points(Integer.parseInt(s.toString()) * price));
    }

    /**
     * Called by the adapter when the modifier selection changes. A non-negative add-on total shows
     * the add-on row and recomputes the line total: unit 4.00 plus add-on 1.50 at quantity 2 gives
     * 11.00. A negative total hides the row and leaves the total as it was.
     */
    @Override
    public void onAddToCartModifierListener() {

        if (addToCartModifierAdapter != null){
            double ttl_add = addToCartModifierAdapter.calculateSelectedModifier();
            tvTtlAddOn.setText(Utils.setDecimal2Points((float) ttl_add));

            if (ttl_add >= 0.0){
                double ttl = Float.parseFloat(tvPriceChange.getText().toString()) > 0 ? Float.parseFloat(tvPriceChange.getText().toString()) : Float.parseFloat(tvPrice.getText().toString());
                ttl = ttl + ttl_add;
                ttl = ttl * Integer.parseInt(tvQty.getText().toString());
                tvTotalUp.setText(Utils.setDecimal2Points((float) ttl));

                llPriceAddOn.setVisibility(View.VISIBLE);
            } else {
                llPriceAddOn.setVisibility(View.GONE);
            }
        } else {
            llPriceAddOn.setVisibility(View.GONE);
        }
    }

    /**
     * Registers the loader once with id LoaderProductModifier.TAG_REQUEST, passing the receipt id,
     * the item code and the cart unique id or an empty string, then starts loading on every call.
     */
    void loadModifier(){
        if (loaderProductModifier == null){
            loaderProductModifier = (LoaderProductModifier) LoaderManager.getInstance(this).initLoader(LoaderProductModifier.TAG_REQUEST, null, new LoaderManager.LoaderCallbacks<List<MdlModifier>>() {
                @NonNull
                @Override
                public Loader<List<MdlModifier>> onCreateLoader(int id, @Nullable Bundle args) {
                    return new LoaderProductModifier(context, EzyPosApplication.getSharedPreferences().getString("curr_receipt_id",""), product.getItemCode(), uniqueId != null ? uniqueId : "");
                }

                @Override
                public void onLoadFinished(@NonNull Loader<List<MdlModifier>> loader, List<MdlModifier> data) {
                    // Non-null data enables confirm and fills the adapter. Null data starts the
                    // load again, so loading repeats until a list arrives.
                    if (data != null){
                        btnUpdateProduct.setEnabled(true);
                        addToCartModifierAdapter.addItem(data);
                    } else {
                        loaderProductModifier.startLoading();
                    }
                }

                @Override
                public void onLoaderReset(@NonNull Loader<List<MdlModifier>> loader) {

                }
            });
        }
        loaderProductModifier.startLoading();
    }
}
