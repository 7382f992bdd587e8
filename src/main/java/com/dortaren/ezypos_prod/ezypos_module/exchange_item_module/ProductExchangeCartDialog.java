/*
 * Runs an exchange against an earlier sale: the earlier receipt's id arrives in the arguments, and
 * a fresh receipt is created for the current cashier, with its id stored under "curr_receipt_id"
 * in the app's shared preferences. Every later step reads that preference key to find the new
 * receipt. Tapping an earlier item writes a negative-priced exchange line into the new receipt,
 * grouped as "<old receipt id>-<old item id>", then opens ProductExchangeItemDialog to choose
 * replacements. After each change, onRefreshTotalRefunded reloads both carts from the database. It
 * shows how much of each earlier item is still exchangeable and sums the groups' net charges.
 * Proceed hands off to the host only when the new cart has lines and its net total is not
 * negative.
 */
package com.dortaren.ezypos_prod.ezypos_module.exchange_item_module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.exchange_item_module.adapter.ProductExchangeCartAdapter;
import com.dortaren.ezypos_prod.ezypos_module.exchange_item_module.adapter.ProductExchangeCartGroupAdapter;
import com.dortaren.ezypos_prod.ezypos_module.exchange_item_module.dialog.AddExchangeOnQuantityDialog;
import com.dortaren.ezypos_prod.helper.Constant_Sales;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;
import com.dortaren.ezypos_prod.models.cart.MdlExchangeItemGroup;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartCustomer_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductExchangeCartDialog extends DialogFragment
        implements View.OnClickListener, ProductExchangeCartAdapter.IProductExchangeCart,
        ProductExchangeCartGroupAdapter.IProductExchangeCartGroup {
    /**
     * Used as the Bundle key for the earlier receipt id and as the label passed to database open
     * and close calls.
     */
    public static final String TAG = "ProductExchangeCartDial";

    /**
     * Taken from the inflated view in onCreateView; the database helpers and alerts below depend
     * on it.
     */
    private Context context;
    private TextView tvNotFound, tvTotalRefunded;
    private Button btnProceed;

    private RecyclerView listViewCurrent;
    /**
     * Lists the earlier receipt's items that still have quantity left, rebuilt by
     * onRefreshTotalRefunded.
     */
    private ProductExchangeCartAdapter adapterPrev;
    /**
     * Lists the exchange groups stored on the new receipt.
     */
    private ProductExchangeCartGroupAdapter adapterCurrent;

    /**
     * Id of the earlier receipt being exchanged; it prefixes every exchange group id.
     */
    private String receiptIdForExchangeItem;

    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() == null) {
            return;
        }

        if (getDialog().getWindow() == null) {
            return;
        }

        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        // Trims 5% from each side of the screen size, cast down to whole pixels. For example, a
        // 1080x1920 screen gives 54 and 96, so the dialog is 1026x1824.
        int reduceWidth = (int) (width * 0.05);
        int reduceHeight = (int) (height * 0.05);

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = width - reduceWidth;
        params.height = height - reduceHeight;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /////////////////
    /// CALL BACK ///
    /////////////////

    private IProductExchangeCart callback;

    /**
     * Implemented by the host to continue once the exchange cart passes the Proceed checks.
     */
    public interface IProductExchangeCart {
        void onProductExchangeCartProceed();
    }

    /**
     * Must be set before Proceed is pressed, because onClick calls the callback directly.
     */
    public void setCallback(IProductExchangeCart callback) {
        this.callback = callback;
    }

    ////////////////////////
    //// CONSTRUCT VIEW ////
    ////////////////////////

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_product_exchange_cart, container, false);

        context = v.getContext();

        tvNotFound = v.findViewById(R.id.tv_not_found);
        tvTotalRefunded = v.findViewById(R.id.tv_total_refunded);
        btnProceed = v.findViewById(R.id.btn_proceed);
        btnProceed.setOnClickListener(this);
        v.findViewById(R.id.btn_dismiss).setOnClickListener(this);

        RecyclerView listViewPrev = v.findViewById(R.id.list_view_prev);
        listViewPrev.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        listViewPrev.setHasFixedSize(true);
        // Exchangeable items from the earlier receipt; taps come back through
        // onProductExchangeCartClickListener.
        listViewPrev.setAdapter(adapterPrev = new ProductExchangeCartAdapter(context, true, this));

        listViewCurrent = v.findViewById(R.id.list_view);
        listViewCurrent.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        listViewCurrent.setHasFixedSize(true);
        // The same fragment acts as both listeners, so edit, void and quantity actions on a group
        // return here.
        listViewCurrent.setAdapter(adapterCurrent = new ProductExchangeCartGroupAdapter(context, this, this));

        // Setup runs only on first creation. receiptIdForExchangeItem is read from the arguments
        // every time, including after a state restore.
        if (getArguments() != null) {
            receiptIdForExchangeItem = getArguments().getString(ProductExchangeCartDialog.TAG);
        }
        // A restored dialog skips this block, so it keeps the receipt id already stored under
        // "curr_receipt_id" instead of creating another receipt.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
                MdlWholePackCart mdlWholePackCart = UtilsWholeCart.getCart(dataSqlHelper, receiptIdForExchangeItem);
                MdlCustomerInfo customerInfo = mdlWholePackCart.getReceiptOut().getCustomerInfo();
                MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);

                ((TextView) v.findViewById(R.id.tv_receipt_no)).setText(mdlWholePackCart.getReceiptOut().getReceiptID());
                ((TextView) v.findViewById(R.id.tv_net_total)).setText(Utils.setDecimal2Points(mdlWholePackCart.getTotalNetCharges()));

                // The new receipt's id must be saved before anything else runs, because all later
                // reads and writes find the new receipt through "curr_receipt_id".
                MdlCartReceipt receipt = CartReceipt_Constant.createNewReceipt(dataSqlHelper, cashierInfo);
                SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
                editor.putString("curr_receipt_id", receipt.getReceiptID());
                // Customer copying and the first refresh only run if the synchronous commit
                // reports success.
                if (editor.commit()) {
                    editor.apply();

                    CartCustomer_Constant.createCustomerForNewReceipt(dataSqlHelper, receipt.getReceiptID(),
                            customerInfo.getName(), customerInfo.getPhone());
                    // The customer row is created from name and phone, then updated with the full
                    // customer info from the earlier receipt. It is read back so the receipt model
                    // holds the stored row.
                    CartCustomer_Constant.updateCustomerForCurrReceipt(dataSqlHelper, receipt.getReceiptID(), mdlWholePackCart.getReceiptOut().getCustomerInfo());
                    MdlCustomerInfo newCustomer = CartCustomer_Constant.getCustomerOnReceipt(dataSqlHelper, receipt.getReceiptID());
                    receipt.setCustomerInfo(newCustomer);

                    // Fills both lists and the total; it needs the preference written above to
                    // find the new receipt.
                    onRefreshTotalRefunded();
                }

                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
            }
        }

        return v;
    }

    /**
     * Shows either the exchange group list or the not-found text, never both.
     */
    void showCart(boolean isCartAvailable) {
        tvNotFound.setVisibility(isCartAvailable ? View.GONE : View.VISIBLE);
        listViewCurrent.setVisibility(isCartAvailable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);

        switch (v.getId()) {
            case R.id.btn_proceed:
                // Loads the new receipt fresh from the database, so the check reflects every
                // insert and void made so far.
                MdlWholePackCart mdlWholePackCart = UtilsWholeCart.getCart(dataSqlHelper,
                        EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", ""));

                if (mdlWholePackCart.getReceiptOut().getListProduct().size() > 0) {
                    // The replacements must at least cover the refunded lines: a net of 0.00
                    // proceeds, while -5.00 shows the insufficient-exchange alert.
                    if (mdlWholePackCart.getTotalNetCharges() >= 0.00) {
                        callback.onProductExchangeCartProceed();
                    } else {
                        Utils.showAlert(context, context.getString(R.string.lbl_alert),
                                getString(R.string.message_exchange_is_insufficient_please_add_more_item));
                    }
                } else {
                    Utils.showAlert(context, context.getString(R.string.lbl_alert),
                            context.getString(R.string.message_cart_is_empty));
                }
                break;

            case R.id.btn_dismiss:
                dismissAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onProductExchangeCartClickListener(MdlCartProduct item, boolean isPrevSale) {
        // Net charge of this one line; an item whose charge is zero or negative cannot be
        // exchanged.
        float nettCharges = Constant_Sales.calculateNetChargesForListOfProduct(Collections.singletonList(item));

        if (nettCharges > 0) {
            // Weighed items skip the quantity prompt and are exchanged with their whole recorded
            // quantity.
            if (Constant_Sales.isWeight(item)) {
                onAddItemToCart(item);
            } else {
                // With more than one unit, AddExchangeOnQuantityDialog lets the user pick how
                // many; its result comes back into onAddItemToCart.
                if (item.getQuantity() > 1) {
                    final String tag = "AddExchangeOnQuantityDi";
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(tag, item);

                    final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    AddExchangeOnQuantityDialog addExchangeOnQuantity = new AddExchangeOnQuantityDialog();
                    addExchangeOnQuantity.setArguments(bundle);
                    addExchangeOnQuantity.setCancelable(false);
                    addExchangeOnQuantity.setCallback(new AddExchangeOnQuantityDialog.IAddExchangeOnQuantity() {
                        @Override
                        public void onSubmitToExchange(MdlCartProduct item) {
                            onAddItemToCart(item);
                        }
                    });
                    addExchangeOnQuantity.show(ft, tag);
                } else {
                    onAddItemToCart(item);
                }
            }
        } else {
            Utils.showAlert(context, context.getString(R.string.lbl_alert),
                    getString(R.string.message_invalid_price_to_be_exchange_item));
        }
    }

    /**
     * Writes one exchange line into the new receipt, then opens the replacement picker for it. A
     * quantity of zero or less only shows the invalid-quantity alert.
     */
    void onAddItemToCart(MdlCartProduct cartProduct) {
        if (cartProduct.getQuantity() > 0.0f) {
            MdlCartProduct newItem = new MdlCartProduct();
            newItem.setReceiptId(EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", ""));
            newItem.setItemCode(cartProduct.getItemCode());
            newItem.setBarcode(cartProduct.getBarcode());
            newItem.setDesc(cartProduct.getDesc());
            newItem.setSpecialChar(cartProduct.getSpecialChar());

            // Each price is forced negative whatever its sign, so 12.50 and -12.50 both become
            // -12.50. onRefreshTotalRefunded only counts lines with a negative price against the
            // earlier quantity.
            float price = -Math.abs(cartProduct.getPrice());
            float oriPrice = -Math.abs(cartProduct.getOriginalPricePerUnit());
            float addOnPrice = -Math.abs(cartProduct.getAddOnPrice());
            float qty = cartProduct.getQuantity();
            // The group id joins the earlier receipt id and the earlier line's id, e.g. "R100" and
            // 7 give "R100-7". onEditProductExchangeCartGroup splits the id back apart the same
            // way.
            String groupEExchangeItem = receiptIdForExchangeItem + "-" + cartProduct.getId();

            newItem.setPrice(price);
            newItem.setOriginalPricePerUnit(oriPrice);
            newItem.setAddOnPrice(addOnPrice);
            newItem.setQuantity(qty);
            newItem.setExchangeItem(1);
            newItem.setGroupOfExchangeItem(groupEExchangeItem);

            // INSERT ITEM //
            DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);

            // The line is inserted under the receipt found through "curr_receipt_id", not the
            // earlier receipt.
            MdlCartReceipt receipt = CartReceipt_Constant.getReceiptOnId(dataSqlHelper,
                    EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", ""));
            CartProduct_Constant.insertCartProductWithQty(dataSqlHelper, receipt, newItem);

            dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

            // DISPLAY DIALOG //
            final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ProductExchangeItemDialog productExchangeItem = new ProductExchangeItemDialog();
            productExchangeItem.setCancelable(false);

            Bundle bundle = new Bundle();
            // Passes the picker the new receipt id, the earlier receipt id and the earlier line's
            // id, so it can work on the matching group.
            bundle.putString("ProductExchangeItemDial",
                    EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", ""));
            bundle.putString("ProductExchangeItemDial_For_Exchange", receiptIdForExchangeItem);
            bundle.putInt("ProductExchangeItemDial_Selected", cartProduct.getId());
            productExchangeItem.setArguments(bundle);
            productExchangeItem.setCallback(new ProductExchangeItemDialog.IProductExchangeItem() {
                @Override
                public void onDismissProductExchangeItem(int selected_id) {
                    onRefreshTotalRefunded();
                }
            });
            productExchangeItem.show(ft, "ProductExchangeItemDial");
        } else {
            Utils.showAlert(context, context.getString(R.string.lbl_alert),
                    context.getString(R.string.lbl_invalid_quantity));
        }
    }

    @Override
    public void onRefreshProductExchangeCartGroup() {
        onRefreshTotalRefunded();
    }

    @Override
    public void onEditProductExchangeCartGroup(MdlExchangeItemGroup itemGroup) {
        // Recovers the earlier line's id by removing the "<earlier receipt id>-" prefix, e.g.
        // "R100-7" gives 7. A group id without that prefix makes parseInt throw
        // NumberFormatException.
        int prevSelectedId = Integer.parseInt(itemGroup.getGroupId().replace(receiptIdForExchangeItem + "-", ""));

        Bundle bundle = new Bundle();
        bundle.putString("ProductExchangeItemDial",
                EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", ""));
        bundle.putString("ProductExchangeItemDial_For_Exchange", receiptIdForExchangeItem);
        bundle.putInt("ProductExchangeItemDial_Selected", prevSelectedId);
        final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ProductExchangeItemDialog productExchangeItem = new ProductExchangeItemDialog();
        productExchangeItem.setCancelable(false);
        productExchangeItem.setArguments(bundle);
        productExchangeItem.setCallback(new ProductExchangeItemDialog.IProductExchangeItem() {
            @Override
            public void onDismissProductExchangeItem(int selected_id) {
                onRefreshTotalRefunded();
            }
        });
        productExchangeItem.show(ft, "ProductExchangeItemDial");
    }

    /**
     * Reopens the quantity prompt for an existing line; the submitted quantity goes through
     * onAddItemToCart, which inserts a line and opens the picker again.
     */
    @Override
    public void onEditQuantityProductExchangeCartGroup(MdlCartProduct item) {
        final String tag = "AddExchangeOnQuantityDi";
        Bundle bundle = new Bundle();
        bundle.putParcelable(tag, item);

        final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        AddExchangeOnQuantityDialog addExchangeOnQuantity = new AddExchangeOnQuantityDialog();
        addExchangeOnQuantity.setArguments(bundle);
        addExchangeOnQuantity.setCancelable(false);
        addExchangeOnQuantity.setCallback(new AddExchangeOnQuantityDialog.IAddExchangeOnQuantity() {
            @Override
            public void onSubmitToExchange(MdlCartProduct item) {
                onAddItemToCart(item);
            }
        });
        addExchangeOnQuantity.show(ft, tag);
    }

    /**
     * Asks for confirmation before removing a whole exchange group from the new receipt.
     */
    @Override
    public void onVoidProductExchangeCartGroup(MdlExchangeItemGroup itemGroup) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alert = builder.create();
        alert.setTitle("Attention");
        alert.setMessage("Do you wish to discard this exchange cart?");
        alert.setCancelable(true);

        alert.setButton("yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alert.dismiss();

                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
                // Only the group with this id on the current new receipt is voided; the earlier
                // receipt is not touched.
                CartProduct_Constant.voidExchangeGroupProduct(dataSqlHelper,
                        EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", ""),
                        itemGroup.getGroupId());
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

                // Rebuilds the lists so the earlier item's quantity becomes available again.
                onRefreshTotalRefunded();
            }
        });

        alert.setButton2("no", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alert.dismiss();
            }
        });

        alert.show();
    }

    /////////////////////////
    //// CUSTOM FUNCTION ////
    /////////////////////////

    void onRefreshTotalRefunded() {
        // Rebuilds both lists and the total from the database. It works out what remains
        // exchangeable by comparing the earlier receipt with the exchange lines already on the new
        // one.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        MdlWholePackCart oldCart = UtilsWholeCart.getCart(dataSqlHelper, receiptIdForExchangeItem);
        MdlWholePackCart newCart = UtilsWholeCart.getCart(dataSqlHelper,
                EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", ""));

        List<MdlCartProduct> listItemOld = oldCart.getReceiptOut().getListProduct();
        List<MdlCartProduct> listItemNew = newCart.getReceiptOut().getListProduct();
        List<MdlCartProduct> newListItem = new ArrayList<>();

        // Keep only previous-sale items that still have quantity left after the exchanges made so far
        for (int index = 0; index < listItemOld.size(); index++) {
            MdlCartProduct i = listItemOld.get(index);
            boolean isPass = true;

            String groupExchangeId = receiptIdForExchangeItem + "-" + i.getId();

            for (MdlCartProduct j : listItemNew) {
                boolean isMatch = groupExchangeId.equals(j.getGroupOfExchangeItem()) && j.getPrice() < 0.00f;

                if (isMatch) {
                    float balance = i.getQuantity() - j.getQuantity();

                    if (balance > 0) {
                        // Changing the loaded earlier line in place means a second matching
                        // exchange line subtracts from the reduced quantity, not the original.
                        listItemOld.get(index).setQuantity(balance);
                    } else {
                        // Once a match uses up the quantity, the line stays excluded even if later
                        // matches are checked.
                        isPass = false;
                    }
                }
            }

            if (isPass) {
                newListItem.add(i);
            }
        }

        adapterPrev.setListItem(newListItem);
        // Shows the group list whenever the new receipt has any line, even if no group was
        // returned.
        showCart(newCart.getReceiptOut().getListProduct().size() > 0);

        List<MdlExchangeItemGroup> listGroupExchangeItem = CartProduct_Constant.getGroupExchangeItem(dataSqlHelper,
                EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", ""));
        adapterCurrent.setListItem(listGroupExchangeItem);

        float totalPayment = 0.00f;

        // Each group adds the net charge of its own product list plus its exchange product. With a
        // negative-priced exchange line, a group's value can be below zero.
        for (MdlExchangeItemGroup i : listGroupExchangeItem) {
            float val = Constant_Sales.calculateNetChargesForListOfProduct(i.getListProduct());
            val += Constant_Sales.calculateNetChargesForListOfProduct(Collections.singletonList(i.getProductExchange()));
            totalPayment += val;
        }

        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        // An empty new receipt shows "-" instead of a 0.00 total.
        if (newCart.getReceiptOut().getListProduct().size() > 0) {
            tvTotalRefunded.setText(Utils.setDecimal2Points(totalPayment));
        } else {
            tvTotalRefunded.setText("-");
        }
    }

    /**
     * Increments the exchange_item counter on the earlier receipt's row in
     * cart_receipt_super_seven, then closes the dialog. The new receipt is left as it is.
     */
    public void dismissExchange() {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        SQLiteDatabase dbWrite = dataSqlHelper.getWritableDatabase_(TAG + " dismissExchange");

        String QUERY = "UPDATE cart_receipt_super_seven SET exchange_item = exchange_item+1 WHERE receipt_id = ?;";
        // The receipt id is bound as a parameter rather than concatenated into the SQL.
        dbWrite.execSQL(QUERY, new Object[]{receiptIdForExchangeItem});

        dataSqlHelper.closeDatabaseInstance(dataSqlHelper, dbWrite, TAG);
        // dismissAllowingStateLoss lets the dialog close even after the host has saved its state.
        dismissAllowingStateLoss();
    }

}
