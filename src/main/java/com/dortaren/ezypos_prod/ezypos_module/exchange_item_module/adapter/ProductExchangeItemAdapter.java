/*
 * Lists the products of one exchange-item group in a RecyclerView and turns each row's plus and
 * minus buttons into cart writes. updateListItem stores the receipt and appends products. Each
 * view holder's buttons pass the row position, that stored receipt, the product and "+" or "-" to
 * onActionPostProductAdapter. That method builds a one-unit MdlCartProduct tagged with the group
 * and writes it through CartProduct_Constant. It then adjusts the product's in-cart quantity,
 * redraws the row and reports the change through IProductExchangeItem. updateListItem must run
 * before any button press, because the receipt stays null until then and its ID is read on every
 * write.
 */
package com.dortaren.ezypos_prod.ezypos_module.exchange_item_module.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlPromotion;
import com.dortaren.ezypos_prod.pos_system.helper.IActionPostProductAdapter;
import com.dortaren.ezypos_prod.pos_system.model_helper.MdlCartControlQuantity;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProductExchangeItemAdapter extends RecyclerView.Adapter<ProductExchangeItemAdapter.ProductExchangeItemViewHolder> implements IActionPostProductAdapter {

    private static final String TAG = "ProductExchangeItemAdap";
    /**
     * Longest description or special-character text shown before it is cut and given a trailing
     * "...".
     */
    private static final int LENGTH_TITLE = 40;
    private List<MdlProduct> listItem;
    private Context context;
    /**
     * Group label stamped on every cart line written from this adapter; the void call also uses it
     * to find the row.
     */
    private String groupExchangeItem;
    private IProductExchangeItem callback;
    /**
     * Receipt from the latest updateListItem call, handed to onActionPostProductAdapter on each
     * button press.
     */
    private MdlCartReceipt receipt;

    public List<MdlProduct> getListItem() {
        return listItem;
    }

    /**
     * Counts distinct products with a positive in-cart quantity, not units: quantities 3, 0 and 1
     * give 2, and a null list gives 0.
     */
    public int getSizeAdded() {
        if (listItem == null) {
            return 0;
        } else {
            int total = 0;
            for(MdlProduct mdlProduct : listItem) {
                if (mdlProduct.getQuantityInCart() > 0) {
                    total++;
                }
            }

            return total;
        }
    }

    public ProductExchangeItemAdapter(Context context, IProductExchangeItem callback, String groupExchangeItem) {
        this.context = context;
        this.callback = callback;
        this.groupExchangeItem = groupExchangeItem;
        listItem = new ArrayList<>();
    }

    /**
     * The receipt is replaced on every call, including calls that only append.
     */
    public void updateListItem(MdlCartReceipt receipt, List<MdlProduct> list, boolean clear) {
        this.receipt = receipt;
        // Clearing swaps in a fresh list and redraws everything, so the insert notification below
        // starts at position 0.
        if (clear) {
            listItem.clear();
            listItem = new ArrayList<>();

            notifyDataSetChanged();
        }
        // New rows go after the existing ones: with 5 rows and 3 new products, start is 5 and
        // positions 5 to 7 are announced.
        int start = listItem.size();
        listItem.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    @Override
    public ProductExchangeItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProductExchangeItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_post_product, parent, false), this);
    }

    @Override
    public void onBindViewHolder(ProductExchangeItemViewHolder holder, int position) {
        MdlProduct mdl = listItem.get(position);

        String desc = mdl.getShortDesc();

        // A 45-character description shows as its first 40 characters plus "...", 43 characters in
        // all.
        if (desc.length() > LENGTH_TITLE) {
            desc = desc.substring(0, LENGTH_TITLE) + "...";
        }

        String specialCharDesc = mdl.getSpecialChar();
        // The special-character line is hidden for empty text and shown otherwise, so a recycled
        // row never keeps the previous product's value.
        if (specialCharDesc.length() > 0) {
            holder.tvItemNameSpecialChar.setVisibility(View.VISIBLE);
            if (specialCharDesc.length() > LENGTH_TITLE) {
                specialCharDesc = specialCharDesc.substring(0, LENGTH_TITLE) + "...";
            }
            holder.tvItemNameSpecialChar.setText(specialCharDesc);
        } else {
            holder.tvItemNameSpecialChar.setVisibility(View.GONE);
        }

        holder.tvItemTitle.setText(mdl.getBarcode());
        holder.tvItemBarcode.setText(mdl.getBarcode());

        // A placeholder drawable is used when no file exists at the product's image path;
        // otherwise the file is decoded on every bind.
        File imgFile = new File(mdl.getPathImage());
        if (imgFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(mdl.getPathImage());
            holder.ivItem.setImageBitmap(bitmap);
        } else {
            holder.ivItem.setImageResource(R.drawable.ic_no_image);
        }

        holder.tvItemName.setText(desc);
        holder.tvItemPrice.setText(Utils.setDecimal2Points(mdl.getPriceProduct().getPrice()));
        holder.tvQuantity.setText(String.valueOf(mdl.getQuantityInCart()));


        // The promotional unit price row shows only when a promotion is selected and the computed
        // reduction is positive.
        if (mdl.getSelectedPromotionProduct() != null) {
            float pricePromoAndDiscount =   UtilsWholeCart.getPricePromo_and_Dis(mdl.getPriceProduct().getPrice(),
                    mdl.getSelectedPromotionProduct().getCurrencyDiscount(),
                    mdl.getSelectedPromotionProduct().getPercentDiscount());

            if (pricePromoAndDiscount > 0) {
                // The list price minus the computed reduction: a price of 10.00 and a reduction of
                // 2.50 show 7.50.
                float unitPricePromoPromo = mdl.getPriceProduct().getPrice() - pricePromoAndDiscount;

                holder.vUnitPricePromo.setVisibility(View.VISIBLE);
                holder.llUnitPricePromo.setVisibility(View.VISIBLE);
                holder.tvItemUnitPricePromo.setText(Utils.setDecimal2Points(unitPricePromoPromo));
            } else {
                holder.vUnitPricePromo.setVisibility(View.GONE);
                holder.llUnitPricePromo.setVisibility(View.GONE);
            }
        } else {
            holder.vUnitPricePromo.setVisibility(View.GONE);
            holder.llUnitPricePromo.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        if (listItem != null) {
            return listItem.size();
        } else  {
            return 0;
        }
    }

    @Override
    public void onActionReadyPostProductAdapter(int position, MdlCartReceipt receiptInvoice, MdlCartProduct cartProduct) {

    }

    public void addFromScanner(MdlCartReceipt receiptInvoice, MdlProduct product, String mathAction) {

    }

    /**
     * Reports each quantity change to the host; true for an increase, false for a decrease or a
     * void.
     */
    public interface IProductExchangeItem {
        public void onAddOrMinusProduct(boolean added);//addButton = true, minusButton = false
    }

    @Override
    public void onActionPostProductAdapter(int position, MdlCartReceipt receiptInvoice, MdlProduct product, String mathAction) {
        // Builds a cart line from the product, the receipt ID and this adapter's group, copying
        // the selected promotion's percent and currency discounts when one is set.
        MdlCartProduct cartProduct = new MdlCartProduct();
        cartProduct.setReceiptId(receiptInvoice.getReceiptID());
        cartProduct.setItemCode(product.getItemCode());
        cartProduct.setBarcode(product.getBarcode());
        cartProduct.setDesc(product.getLongDesc());
        cartProduct.setSpecialChar(product.getSpecialChar());

        cartProduct.setGroupOfExchangeItem(groupExchangeItem);

        cartProduct.setOriginalPricePerUnit(product.getPriceProduct().getPrice());

        cartProduct.setWeightItem(product.isWeightItem());
        cartProduct.setWeightType(product.getWeightType());

        cartProduct.setPrice(product.getPriceProduct().getPrice());
        // Each press writes a single unit; mathAction tells insertCartProduct whether that unit is
        // added or taken off.
        cartProduct.setQuantity(1f);//always assume post product
        cartProduct.setStatus(1);

        if (product.getSelectedPromotionProduct() != null) {
            MdlPromotion promotion = product.getSelectedPromotionProduct();
            cartProduct.setAmountPercentPromotion(promotion.getPercentDiscount());
            cartProduct.setAmountCurrencyPromotion(promotion.getCurrencyDiscount());
        }

            // A database helper is opened for this one press and closed right after the insert.
            DownloadedDataSqlHelper sqlHelper1 = new DownloadedDataSqlHelper(context);
            MdlCartControlQuantity mdlCartControlQuantity = CartProduct_Constant.insertCartProduct(sqlHelper1,
                    receiptInvoice, cartProduct, mathAction);
            sqlHelper1.closeDatabase(sqlHelper1, "cart_product_super_seven");



            // The local count and the host are updated only after the write reports success.
            if (mdlCartControlQuantity.isSuccess()) {
                if (mathAction.equals("+")) {
                    listItem.get(position).setQuantityInCart(listItem.get(position).getQuantityInCart() + 1);
                    notifyItemChanged(position);
                    callback.onAddOrMinusProduct(true);
                } else {
                    // The local count is lowered only while it is above 1; a product reaches zero
                    // only through the void branch below.
                    if (listItem.get(position).getQuantityInCart() > 1) {
                        listItem.get(position).setQuantityInCart(listItem.get(position).getQuantityInCart() - 1);
                        notifyItemChanged(position);
                        callback.onAddOrMinusProduct(false);
                    }
                }
            } else {
                // When the write fails but flags the line for voiding, the row is voided by its
                // ID, barcode and group, and the product is reset to zero.
                if (mdlCartControlQuantity.isVoidProduct()) {
                    CartProduct_Constant.voidProduct(sqlHelper1, receiptInvoice.getReceiptID(), mdlCartControlQuantity.getId(), cartProduct.getBarcode(), cartProduct.getGroupOfExchangeItem());
                    listItem.get(position).setQuantityInCart(0);
                    notifyItemChanged(position);
                    callback.onAddOrMinusProduct(false);
                }
            }
    }

    /**
     * Kept non-static so the click listeners can read the adapter's receipt and listItem.
     */
    public class ProductExchangeItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvItemTitle;
        TextView tvItemBarcode;
        ImageView ivItem;
        TextView tvItemName;
        TextView tvItemNameSpecialChar;
        TextView tvItemPrice;
        TextView tvQuantity;
        Button btnAddItem;
        Button btnMinusItem;
        View vUnitPricePromo;
        LinearLayout llUnitPricePromo;
        TextView tvItemUnitPricePromo;


        /**
         * Built by onCreateViewHolder with the adapter itself as callback, so both buttons end in
         * onActionPostProductAdapter.
         */
        public ProductExchangeItemViewHolder(View itemView, final IActionPostProductAdapter callback) {
            super(itemView);
            tvItemTitle = itemView.findViewById(R.id.tv_item_title);
            tvItemBarcode = itemView.findViewById(R.id.tv_item_barcode);
            ivItem = itemView.findViewById(R.id.iv_item);
            tvItemName = itemView.findViewById(R.id.tv_item_name);
            tvItemNameSpecialChar = itemView.findViewById(R.id.tv_item_name_special_char);
            tvItemPrice = itemView.findViewById(R.id.tv_item_unit_price);
            tvQuantity = itemView.findViewById(R.id.tv_item_qty);
            btnAddItem = itemView.findViewById(R.id.btn_add_item);
            btnMinusItem = itemView.findViewById(R.id.btn_minus_item);
            vUnitPricePromo = itemView.findViewById(R.id.v_item_unit_price_promo);
            llUnitPricePromo = itemView.findViewById(R.id.ll_item_unit_price_promo);
            tvItemUnitPricePromo = itemView.findViewById(R.id.tv_item_unit_price_promo);

            btnAddItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skips clicks on a row that has no adapter position, such as one being
                    // removed, so listItem.get is never called with -1.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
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


        }
    }
}
