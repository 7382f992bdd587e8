/*
 * Shows the products of one exchange group as read-only cart rows in a RecyclerView, reusing the
 * item_post_cart layout with its quantity, add, minus and new-price controls hidden. Each bind
 * works out a displayed price from the item's original or changed price, multiplies it by the
 * quantity for weight items, then takes off the promotion and after that the discount. setListItem
 * swaps in the whole list and redraws every row. A tap on a row hands the item and the isPrevSale
 * flag fixed at construction to the listener.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Constant_Sales;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProductExchangeCartAdapter extends RecyclerView.Adapter<ProductExchangeCartAdapter.ProductExchangeCartViewHolder> {

    /**
     * Most characters of the special-character text shown before it is cut and "..." added; a
     * 35-character text shows its first 30 characters followed by "...".
     */
    private static final int LENGTH_TITLE           = 30;           //length of title (name product)

    private Context context;
    private List<MdlCartProduct> listItem;
    private IProductExchangeCart clickListener;
    /**
     * Never used while binding; it is only passed through, unchanged, with each row click.
     */
    private boolean isPrevSale;

    public ProductExchangeCartAdapter(Context context, boolean isPrevSale, IProductExchangeCart clickListener) {
        this.context = context;
        this.isPrevSale = isPrevSale;
        this.clickListener = clickListener;
        // Starts empty so that getItemCount returns 0 until setListItem is called.
        this.listItem = new ArrayList<>();
    }

    /**
     * Keeps the caller's list reference, so later changes to that list appear only after the next
     * notify; a null list shows no rows.
     */
    public void setListItem(List<MdlCartProduct> listItem) {
        this.listItem = listItem;
        notifyDataSetChanged();
    }

    public List<MdlCartProduct> getListItem() {
        return listItem;
    }

    @Override
    public ProductExchangeCartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_post_cart, parent, false);
        return new ProductExchangeCartViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ProductExchangeCartViewHolder holder, int position) {

        MdlCartProduct item = listItem.get(position);
        // A price change replaces the original price only when it is above zero: original 5.00
        // with change 4.50 gives 4.50, with change 0 it stays 5.00.
        float priceUnitMeasure = item.getOriginalPricePerUnit();

        //if got price change
        if(item.getPriceChange() > 0){
            priceUnitMeasure = item.getPriceChange();
        }

        if(item.isWeightItem()){
            // For weight items the shown figure is the line amount, not a per-unit price: 1.5 Kg
            // at 4.50 gives 6.75.
            priceUnitMeasure = item.getQuantity() * priceUnitMeasure;
        }

        //get product
        if(null != item.getProduct()){
            // The image is decoded from disk on every bind; a missing file or product falls back
            // to the placeholder.
            File file = new File(item.getProduct().getPathImage());

            //if file is exist then set bitmap
            if(file.exists()){
                Bitmap bitmap = BitmapFactory.decodeFile(item.getProduct().getPathImage());
                holder.ivItem.setImageBitmap(bitmap);
            }else{
                holder.ivItem.setImageResource(R.drawable.ic_no_image);
            }
        }else {
            holder.ivItem.setImageResource(R.drawable.ic_no_image);
        }

        holder.tvItemName.setText(item.getDesc());

        //tv special character
        String specCharDesc = item.getSpecialChar();
        // The special-character text is read without a null check, so the model must give an empty
        // string when there is none.
        if(specCharDesc.length() > 0){
            holder.tvItemNameSpecialChar.setVisibility(View.VISIBLE);
            if(specCharDesc.length() > LENGTH_TITLE){
                specCharDesc = specCharDesc.substring(0,LENGTH_TITLE) + "...";
            }
            holder.tvItemNameSpecialChar.setText(specCharDesc);
        }else{
            holder.tvItemNameSpecialChar.setVisibility(View.GONE);
        }

        holder.tvBarcode.setText(item.getBarcode());

        holder.tvItemQty.setBackgroundResource(android.R.color.white);
        // This plain number is replaced further down in every branch by the labelled quantity.
        holder.tvItemQty.setText(String.valueOf(item.getQuantity()));

        //view if promo / discount, the discount taken from what the promotion leaves
        //++++++++++ IF GOT AMOUNT PROMO
        float getAmount                   = priceUnitMeasure;
        // The promotion comes off first and the discount off what is left, as in the totals. For
        // example, a price of 10.00 with a 10% promotion and a 10% discount shows 8.10.
        float ttlPricePromo             = UtilsWholeCart.getPricePromo_and_Dis(getAmount, item.getAmountCurrencyPromotion(),item.getAmountPercentPromotion());
        // The discount below is worked out on this reduced amount, not on the starting price.
        getAmount                       = getAmount - ttlPricePromo;

        //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
        //++++++++++ IF GOT AMOUNT DISCOUNT
        float ttlPriceDiscount          = UtilsWholeCart.getPricePromo_and_Dis(getAmount, item.getAmountCurrencyDiscount(),item.getAmountPercentDiscount());
        getAmount                       = getAmount - ttlPriceDiscount;

        holder.tvItemUnitPrice.setText(Utils.setDecimal2Points(getAmount));

        // The new-price and edit-quantity views stay hidden, since these rows can't be changed
        // here.
        holder.tvItemNewUnitPrice.setVisibility(View.GONE);
        holder.vNewPrice.setVisibility(View.GONE);
        holder.llNewPrice.setVisibility(View.GONE);

        holder.tvEditQty.setVisibility(View.GONE);
        // Add is INVISIBLE, so it keeps its space in the layout, while minus is GONE and takes no
        // space; add is also disabled.
        holder.llAddBtn.setVisibility(View.INVISIBLE);
        holder.llAddBtn.setEnabled(false);
        holder.llMinusBtn.setVisibility(View.GONE);
        // Items measured by weight show the raw quantity with "Kg", such as "1.25Kg"; every other
        // item shows a rounded count, so 2.6 becomes "Qty 3".
        if(Constant_Sales.isWeightProduct(item)) {
            if (Constant_Sales.isWeight(item)) {
                holder.tvItemQty.setText(item.getQuantity() + "Kg");
            } else {
                int qty = Math.round(item.getQuantity());
                holder.tvItemQty.setText("Qty " + qty);
            }
        }
        else
            holder.tvItemQty.setText("Qty "+String.valueOf(Math.round(item.getQuantity())));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return listItem != null ? listItem.size() : 0;
    }

    /**
     * Reports a tapped row together with the adapter's isPrevSale flag.
     */
    public interface IProductExchangeCart{
        void onProductExchangeCartClickListener(MdlCartProduct item, boolean isPrevSale);
    }

    public class ProductExchangeCartViewHolder extends RecyclerView.ViewHolder {

        ImageView ivItem;
        TextView tvEditQty;
        TextView tvBarcode;
        TextView tvItemName;
        TextView tvItemNameSpecialChar;
        TextView tvItemUnitPrice;
        TextView tvItemNewUnitPrice;
        TextView tvItemQty;
        Button btnAddItem;
        Button btnMinusItem;
        RelativeLayout llAddBtn;
        RelativeLayout llMinusBtn;
        ImageView ivOption;
        private View vNewPrice;
        private LinearLayout llNewPrice;

        public ProductExchangeCartViewHolder(View itemView) {
            super(itemView);
            ivItem = (ImageView) itemView.findViewById(R.id.iv_item);
            tvEditQty = (TextView) itemView.findViewById(R.id.tv_edit_qty);
            tvBarcode = (TextView) itemView.findViewById(R.id.tv_barcode);
            tvItemName = (TextView) itemView.findViewById(R.id.tv_item_name);
            tvItemNameSpecialChar = (TextView) itemView.findViewById(R.id.tv_item_name_special_char);
            tvItemUnitPrice = (TextView) itemView.findViewById(R.id.tv_item_unit_price);
            tvItemNewUnitPrice = (TextView) itemView.findViewById(R.id.tv_item_new_unit_price);
            tvItemQty = (TextView) itemView.findViewById(R.id.tv_item_qty);
            btnAddItem = (Button) itemView.findViewById(R.id.btn_add_item);
            btnMinusItem = (Button) itemView.findViewById(R.id.btn_minus_item);
            llAddBtn = (RelativeLayout) itemView.findViewById(R.id.ll_add_btn);
            llMinusBtn = (RelativeLayout) itemView.findViewById(R.id.ll_minus_btn);
            ivOption = (ImageView) itemView.findViewById(R.id.iv_option_item);
            vNewPrice = itemView.findViewById(R.id.v_for_new_price);
            llNewPrice = (LinearLayout) itemView.findViewById(R.id.ll_new_price);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    // The position is checked because a row can be tapped while it is being
                    // removed or animated, and then it has no adapter position.
                    if(null != clickListener && position != RecyclerView.NO_POSITION) clickListener.onProductExchangeCartClickListener(listItem.get(position), isPrevSale);
                }
            });
        }
    }
}
