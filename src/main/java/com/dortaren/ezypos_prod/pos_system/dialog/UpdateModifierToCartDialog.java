/*
 * Expects an MdlProduct parcel in its arguments under the key TAG; without one the title stays
 * blank and no rows load. With a product, a loader reads that item's modifier rows for the receipt
 * named in the "curr_receipt_id" preference and fills UpdateModifierToCartAdapter. A plus or minus
 * on a row is written to the cart tables, read back and redrawn, and the changed line's unique id
 * is remembered. Done reports the item code, the adapter's total quantity and that id; New order
 * hands the product back so the caller can start another line.
 */
package com.dortaren.ezypos_prod.pos_system.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartProductModifier;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.pos_system.adapter.UpdateModifierToCartAdapter;
import com.dortaren.ezypos_prod.pos_system.model_helper.MdlCartControlQuantity;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.request.LoaderCartModifierItem;

import java.util.List;

/**
 * Lists the cart lines of one product that carry modifiers, one row per modifier choice, and
 * lets the cashier change each line's quantity or start a new line with other modifiers.
 */
public class UpdateModifierToCartDialog extends DialogFragment implements View.OnClickListener, UpdateModifierToCartAdapter.IUpdateModifierToCartClickListener {
    public static final String TAG = "UpdateModifierToCartDia";

    public interface IUpdateModifierToCartCallback {
        void UpdateModifierToCartRefreshCartCallback(String itemCode, float qty, String uniqueId);

        void createNewOrderUpdateModifierToCartRefreshCart(MdlProduct mdlProduct);
    }

    /**
     * Taken from the inflated view and reused later by the loader and by each database helper.
     */
    private Context context;
    private IUpdateModifierToCartCallback callback;
    private MdlProduct product;
    private UpdateModifierToCartAdapter adapter;
    /**
     * Starts as the product's cart unique id and is replaced after each successful plus or minus,
     * so Done reports the last line changed; if nothing is changed, the product's own id is sent.
     */
    private String lastUniqueId = "";

    public void setCallback(IUpdateModifierToCartCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null || getDialog().getWindow() == null)
            return;
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.update_modifier_to_cart_dialog, container, false);
        context = v.getContext();
        // The caller must store the product under TAG, the same string used as the fragment tag.
        if (getArguments() != null) product = getArguments().getParcelable(TAG);

        RecyclerView listView = v.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        listView.setAdapter(adapter = new UpdateModifierToCartAdapter(context, this));

        v.findViewById(R.id.btn_new_order).setOnClickListener(this);
        v.findViewById(R.id.btn_done).setOnClickListener(this);

        if (product != null) {
            ((TextView) v.findViewById(R.id.tv_item_name)).setText(product.getLongDesc());
            lastUniqueId = product.getCartUniqueId();
            // The receipt id is read once, when the view is built, and the loader uses it for its
            // whole life.
            String receiptId = EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", "");
            // initLoader reuses a loader already registered under this id, so onCreateLoader runs
            // only when none exists; results are delivered to onLoadFinished.
            LoaderManager.getInstance(this).initLoader(LoaderCartModifierItem.TAG_REQUEST, null, new LoaderManager.LoaderCallbacks<List<MdlCartProductModifier>>() {
                @NonNull
                @Override
                public Loader<List<MdlCartProductModifier>> onCreateLoader(int id, @Nullable Bundle args) {
                    return new LoaderCartModifierItem(context, receiptId, product.getItemCode());
                }

                @Override
                public void onLoadFinished(@NonNull Loader<List<MdlCartProductModifier>> loader, List<MdlCartProductModifier> data) {
                    // A null result leaves the list as it was, which is empty on the first load.
                    if (data != null) adapter.setListItem(data);
                }

                @Override
                public void onLoaderReset(@NonNull Loader<List<MdlCartProductModifier>> loader) {

                }
            });
        }
        return v;
    }

    @Override
    public void UpdateModifierToCartAddMinus(MdlCartProductModifier item, int position, String mathAction) {
        MdlCartProduct line = item.getCartProduct();
        // The last unit of a line is removed only by voiding it from the cart.
        if (mathAction.equals("-") && item.getQuantity() <= 1) {
            Utils.showAlert(context, getString(R.string.attention), getString(R.string.message_please_void_from_cart));
            return;
        }
        // One helper serves the receipt read, the write and the re-read, and it is closed at the
        // end whether the write worked or not.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        MdlCartReceipt receipt = CartReceipt_Constant.getReceiptOnId(dataSqlHelper, line.getReceiptId());
        // The "+" or "-" is passed through unchanged; on failure the row, its quantity and
        // lastUniqueId all stay as they were.
        MdlCartControlQuantity res = CartProduct_Constant.insertCartProduct(dataSqlHelper, receipt, line, mathAction);
        if (res.isSuccess()) {
            MdlCartProduct updated = CartProduct_Constant.getCartProductOnId(dataSqlHelper, line.getReceiptId(), line.getId(), line.getItemCode(), line.getBarcode());
            if (updated != null) {
                // The stored float quantity is rounded for the row, so 2.0 shows as 2 and 2.5 as
                // 3.
                item.setQuantity(Math.round(updated.getQuantity()));
                item.setCartProduct(updated);
            }
            // Taken from the line as it was before the write.
            lastUniqueId = line.getProductCartUniqueId();
            adapter.updateItem(item, position);
        }
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_new_order:
                // Both buttons dismiss first and then call back.
                dismissAllowingStateLoss();
                if (callback != null) callback.createNewOrderUpdateModifierToCartRefreshCart(product);
                break;
            case R.id.btn_done:
                dismissAllowingStateLoss();
                if (callback != null)
                    callback.UpdateModifierToCartRefreshCartCallback(product.getItemCode(), adapter.getAllQuantity(), lastUniqueId);
                break;
        }
    }
}
