/*
 * Shows the products of the current cart receipt with image, names, prices and quantity controls,
 * and passes user actions outward. setListItem stores the receipt and list that every click
 * handler reads at click time. The plus and minus buttons go through onActionPostProductAdapter,
 * which writes the change through CartProduct_Constant to the SQLite helper, reloads that
 * product's stored quantity and tells IActionMainPost to refresh the cart or void the product. Row
 * taps, quantity taps and the popup menu go to mainPost or IPostCartAdapter.
 * IScanBarcodeAction.onScanAction fires when an empty list is set and whenever the last row is
 * bound.
 */
package com.dortaren.ezypos_prod.pos_system.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Constant_Sales;
import com.dortaren.ezypos_prod.helper.IScanBarcodeAction;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.pos_system.helper.IActionMainPost;
import com.dortaren.ezypos_prod.pos_system.helper.IActionPostCartAdapter;
import com.dortaren.ezypos_prod.pos_system.helper.IOptionPostCart;
import com.dortaren.ezypos_prod.pos_system.model_helper.MdlCartControlQuantity;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter passes itself to each holder as the IActionPostCartAdapter callback that the plus
 * and minus buttons use.
 */
public class PostCartAdapter extends RecyclerView.Adapter<PostCartAdapter.PostCartViewHolder> implements IActionPostCartAdapter {
    private static final String TAG = "PostCartAdapter";
    /**
     * Maximum special-text length before truncation: a 40-character text shows as its first 30
     * characters followed by "...".
     */
    private static final int LENGTH_TITLE = 30;
    private Context context;
    private List<MdlCartProduct> listItem;
    private IPostCartAdapter iPostCartAdapter;
    private IOptionPostCart optionPostCart;
    private DownloadedDataSqlHelper downloadedDataSqlHelper;
    private IActionMainPost mainPost;
    /**
     * The receipt handed to every callback and used by refreshEditQuantity; it stays null until
     * setListItem runs.
     */
    private MdlCartReceipt receipt;
    private IScanBarcodeAction iScanBarcodeAction;

    public PostCartAdapter(Context context, IPostCartAdapter iPostCartAdapter, IOptionPostCart optionPostCart, IActionMainPost mainPost, IScanBarcodeAction iScanBarcodeAction) {
        this.context = context;
        this.iPostCartAdapter = iPostCartAdapter;
        // The database helper that onActionPostProductAdapter and refreshEditQuantity use for
        // quantity writes and reads.
        downloadedDataSqlHelper = new DownloadedDataSqlHelper(context);
        listItem = new ArrayList<>();
        this.optionPostCart = optionPostCart;
        this.mainPost = mainPost;
        this.iScanBarcodeAction = iScanBarcodeAction;
    }

    public void setListItem(MdlCartReceipt receipt, List<MdlCartProduct> listItem) {
        // Clears the old list in place before swapping, unless the caller passed the list this
        // adapter already holds.
        if (this.listItem != null && this.listItem != listItem) this.listItem.clear();

        this.receipt = receipt;
        this.listItem = listItem;

        // An empty list binds no rows, so the last-row trigger in onBindViewHolder never runs;
        // onScanAction is therefore fired here instead.
        if (listItem != null) {
            notifyDataSetChanged();
            if (listItem.size() == 0) {
                iScanBarcodeAction.onScanAction();
            }
        } else {
            // A null list is logged and still redrawn, and getItemCount then reports 0 rows.
            Log.d(TAG, "setListItem: NULL");
            notifyDataSetChanged();
        }
    }

    @Override
    public PostCartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PostCartViewHolder(LayoutInflater.from(context).inflate(R.layout.item_post_cart, parent, false), this);
    }

    @Override
    public void onBindViewHolder(PostCartViewHolder vh, int position) {
        MdlCartProduct item = listItem.get(position);
        float oriPrice = 0;
        // For weight items the price becomes a line price: a price of 12.00 with a quantity of 0.5
        // gives 6.00. Other items keep the unit price.
        if (item.getPriceChange() > 0) oriPrice = item.getPriceChange();
        else oriPrice = item.getOriginalPricePerUnit();
        if (item.isWeightItem()) oriPrice = oriPrice * item.getQuantity();

        if (item.getProduct() != null) {
            // The image is decoded from its file path on each bind. A missing product or a missing
            // file shows the placeholder image.
            if (new File(item.getProduct().getPathImage()).exists()) {
                vh.ivItem.setImageBitmap(BitmapFactory.decodeFile(item.getProduct().getPathImage()));
            } else vh.ivItem.setImageResource(R.drawable.ic_no_image);
        } else {
            vh.ivItem.setImageResource(R.drawable.ic_no_image);
        }

        vh.tvItemName.setText(item.getDesc());
        String specialCharDesc = item.getSpecialChar();
        if (specialCharDesc.length() > 0) {
            vh.tvItemNameSpecialChar.setVisibility(View.VISIBLE);
            // getSpecialChar must not be null, because its length is read.
            if (specialCharDesc.length() > LENGTH_TITLE)
                specialCharDesc = specialCharDesc.substring(0, LENGTH_TITLE) + "...";
            vh.tvItemNameSpecialChar.setText(specialCharDesc);
        } else vh.tvItemNameSpecialChar.setVisibility(View.GONE);

        vh.tvBarcode.setText(item.getBarcode());
        vh.tvAddOn.setText(item.getAddOnName());
        // The add-on line is hidden when its name is empty; getAddOnName must not be null.
        vh.tvAddOn.setVisibility(item.getAddOnName().length() > 0 ? View.VISIBLE : View.GONE);

        vh.tvItemQty.setText(String.valueOf(item.getQuantity()));

        float currPrice = oriPrice;
        // The promotion comes off first and the discount off what is left, as in the totals. For
        // example, a price of 10 with a 10% promotion and a 10% discount gives 8.10.
        float ttlPromotion = UtilsWholeCart.getPricePromo_and_Dis(oriPrice, item.getAmountCurrencyPromotion(), item.getAmountPercentPromotion());
        if (ttlPromotion > 0) {
            currPrice = currPrice - ttlPromotion;
            vh.tvItemUnitPrice.setText(String.format("%.2f", currPrice));
        }

        float ttlDiscount = UtilsWholeCart.getPricePromo_and_Dis(oriPrice - ttlPromotion, item.getAmountCurrencyDiscount(), item.getAmountPercentDiscount());
        if (ttlDiscount > 0) {
            currPrice = currPrice - ttlDiscount;
        }
        // The add-on price is added after the promotion and discount, so it is never reduced. For
        // example, 8.10 plus an add-on of 2 gives a new price of 10.10 against an original of
        // 12.00.
        currPrice = currPrice + item.getAddOnPrice();
        oriPrice = oriPrice + item.getAddOnPrice();
        vh.tvItemUnitPrice.setText(Utils.setDecimal2Points(oriPrice));
        vh.tvItemNewUnitPrice.setText(Utils.setDecimal2Points(currPrice));

        // The separator and the new-price row appear only when a promotion or discount changed the
        // price; they are compared as exact float values.
        vh.vNewPrice.setVisibility(currPrice != oriPrice ? View.VISIBLE : View.GONE);
        vh.llNewPrice.setVisibility(currPrice != oriPrice ? View.VISIBLE : View.GONE);
        // Weight products lose the plus and minus controls. The add button is made invisible
        // rather than gone, so it keeps its space in the row.
        if (Constant_Sales.isWeightProduct(item)) {
            vh.tvEditQty.setVisibility(View.GONE);
            vh.llAddBtn.setVisibility(View.INVISIBLE);
            vh.llAddBtn.setEnabled(false);
            vh.llMinusBtn.setVisibility(View.GONE);
            if (Constant_Sales.isWeight(item)) {
                // Items sold by weight show the raw float quantity followed by "Kg"; other weight
                // items show the rounded quantity after "Qty".
                vh.tvItemQty.setText(item.getQuantity() + "Kg");
            } else {
                int qty = Math.round(item.getQuantity());
                vh.tvItemQty.setText("Qty " + qty);
            }
        } else {
            // Non-weight items show the quantity rounded to a whole number and get both buttons
            // back, since holders are reused.
            vh.tvItemQty.setText(String.valueOf(Math.round(item.getQuantity())));
            vh.tvEditQty.setVisibility(View.VISIBLE);
            vh.llAddBtn.setVisibility(View.VISIBLE);
            vh.llAddBtn.setEnabled(true);
            vh.llMinusBtn.setVisibility(View.VISIBLE);
        }
        vh.tvEditQty.setVisibility(View.GONE);
        // Runs every time the last position is bound, including rebinds after scrolling or
        // notifyItemChanged, so onScanAction can fire many times.
        if (position + 1 == listItem.size()) {
            iScanBarcodeAction.onScanAction();
        }
    }

    @Override
    public int getItemCount() {
        return listItem != null ? listItem.size() : 0;
    }

    @Override
    public void onActionPostProductAdapter(int position, MdlCartReceipt receipt, MdlCartProduct product, String math_action) {
        // math_action is "+" or "-" from the row buttons. If the write fails and the product is
        // not voided, nothing happens.
        MdlCartControlQuantity isInsert = CartProduct_Constant.insertCartProduct(downloadedDataSqlHelper, receipt, product, math_action);
        if (isInsert.isSuccess()) {
            // The stored quantity is read back by receipt ID, item ID, item code and barcode, so
            // the row shows what the database holds. Only this row is redrawn before the cart
            // refresh.
            MdlCartProduct updateProduct = CartProduct_Constant.getCartProductOnId(downloadedDataSqlHelper, receipt.getReceiptID(), product.getId(), product.getItemCode(), product.getBarcode());
            listItem.get(position).setQuantity(updateProduct.getQuantity());
            notifyItemChanged(position);
            mainPost.updateResponseCart(receipt, product, math_action, 0, false, false);
        } else if (isInsert.isVoidProduct()) {
            // When the change voids the product, this adapter leaves its list untouched and hands
            // the product to mainPost.
            mainPost.onVoidProductFromList(receipt, product);
        }
    }

    /**
     * Reads the product under the receipt held by the adapter, so setListItem must have run first.
     * It redraws every row and then refreshes the cart with no product and an empty action.
     */
    public void refreshEditQuantity(int position, String receiptID, int itemId, String itemCode, String barcode) {
        MdlCartProduct updateProduct = CartProduct_Constant.getCartProductOnId(downloadedDataSqlHelper, receipt.getReceiptID(), itemId, itemCode, barcode);
        listItem.get(position).setQuantity(updateProduct.getQuantity());
        notifyDataSetChanged();
        mainPost.updateResponseCart(receipt, null, "", 0, false, false);
    }

    /**
     * An inner class, so its click handlers read the adapter's current list and receipt at click
     * time instead of the values present at bind time.
     */
    public class PostCartViewHolder extends RecyclerView.ViewHolder {
        ImageView ivItem, ivOption;
        TextView tvEditQty, tvBarcode, tvItemName, tvItemNameSpecialChar, tvItemUnitPrice, tvItemNewUnitPrice, tvAddOn,
                tvItemQty;
        Button btnAddItem, btnMinusItem;
        RelativeLayout llAddBtn, llMinusBtn;
        private View vNewPrice;
        private LinearLayout llNewPrice;

        public PostCartViewHolder(View itemView, IActionPostCartAdapter callback) {
            super(itemView);
            ivItem = itemView.findViewById(R.id.iv_item);
            tvEditQty = itemView.findViewById(R.id.tv_edit_qty);
            tvBarcode = itemView.findViewById(R.id.tv_barcode);
            tvItemName = itemView.findViewById(R.id.tv_item_name);
            tvItemNameSpecialChar = itemView.findViewById(R.id.tv_item_name_special_char);
            tvItemUnitPrice = itemView.findViewById(R.id.tv_item_unit_price);
            tvItemNewUnitPrice = itemView.findViewById(R.id.tv_item_new_unit_price);
            tvAddOn = itemView.findViewById(R.id.tv_add_on);
            tvItemQty = itemView.findViewById(R.id.tv_item_qty);
            btnAddItem = itemView.findViewById(R.id.btn_add_item);
            btnMinusItem = itemView.findViewById(R.id.btn_minus_item);
            llAddBtn = itemView.findViewById(R.id.ll_add_btn);
            llMinusBtn = itemView.findViewById(R.id.ll_minus_btn);
            ivOption = itemView.findViewById(R.id.iv_option_item);
            vNewPrice = itemView.findViewById(R.id.v_for_new_price);
            llNewPrice = itemView.findViewById(R.id.ll_new_price);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row that is being removed or animated has no adapter position; the click
                    // is ignored rather than indexing the list with -1.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    mainPost.onCartProduct(receipt, listItem.get(getAdapterPosition()));
                }
            });

            tvItemQty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick: ");
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // Tapping the quantity opens the editor only for items that are not weight
                    // items.
                    if (!listItem.get(getAdapterPosition()).isWeightItem()) {
                        iPostCartAdapter.onEditQuantity(getAdapterPosition(), receipt, listItem.get(getAdapterPosition()));
                    }
                }
            });

            btnAddItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // "+" and "-" are passed on unchanged as the math_action given to
                    // CartProduct_Constant.insertCartProduct.
                    callback.onActionPostProductAdapter(getAdapterPosition(), receipt, listItem.get(getAdapterPosition()), "+");
                }
            });

            btnMinusItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    callback.onActionPostProductAdapter(getAdapterPosition(), receipt, listItem.get(getAdapterPosition()), "-");
                }
            });

            ivOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new popup menu is built on each tap of the option icon.
                    PopupMenu popupMenu = new PopupMenu(context, v);
                    popupMenu.inflate(R.menu.option_menu_cart);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_promotion:
                                    // The promotion entry only shows an alert and changes nothing.
                                    Utils.showAlert(context, context.getString(R.string.attention), context.getString(R.string.message_coming_soon));
                                    return true;
                                case R.id.action_discount:
                                    // The menu returns true even when the row is gone, so the
                                    // click still counts as handled.
                                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return true;
                                    mainPost.onApplyDiscount(receipt, listItem.get(getAdapterPosition()));
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });
                    popupMenu.show();
                }
            });

        }
    }

    /**
     * Implemented by the host, which is given the row position, receipt and product when the
     * quantity of an item that is not a weight item is tapped.
     */
    public interface IPostCartAdapter {
        void onEditQuantity(int pos, MdlCartReceipt receipt, MdlCartProduct item);
    }
}
