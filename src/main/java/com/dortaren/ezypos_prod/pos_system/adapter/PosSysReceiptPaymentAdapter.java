/*
 * Shows cart products as rows of a receipt payment list in a RecyclerView. setListItem swaps in
 * the list and redraws every row. For each row, onBindViewHolder picks the unit price, formats the
 * quantity, computes the line total and the discount taken after the promotion, and fills a nested
 * list of add-on options. The holder sets up that nested list's layout once, when the row view is
 * created.
 */
package com.dortaren.ezypos_prod.pos_system.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.adapter.ReceiptProductOptionAdapter;
import com.dortaren.ezypos_prod.helper.Constant_Sales;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;

import java.util.List;

public class PosSysReceiptPaymentAdapter extends RecyclerView.Adapter<PosSysReceiptPaymentAdapter.PosSysReceiptPaymentViewHolder> {
    private List<MdlCartProduct> listItem;
    private Context context;

    public PosSysReceiptPaymentAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list reference and redraws every row; a null list is allowed and makes
     * getItemCount return 0.
     */
    public void setListItem(List<MdlCartProduct> listItem) {
        this.listItem = listItem;
        notifyDataSetChanged();
    }

    @Override
    public PosSysReceiptPaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PosSysReceiptPaymentViewHolder(LayoutInflater.from(context).inflate(R.layout.item_receipt_payment, parent, false));
    }

    @Override
    public void onBindViewHolder(PosSysReceiptPaymentViewHolder vh, int position) {
        MdlCartProduct item = listItem.get(position);
        vh.tvDesc.setText(item.getDesc());
        // getSpecialChar must not be null, because equals is called on it; an empty value hides
        // the second description line.
        if (!item.getSpecialChar().equals("")) {
            vh.tvDescSpecialChar.setVisibility(View.VISIBLE);
            vh.tvDescSpecialChar.setText(item.getSpecialChar());
        } else {
            vh.tvDescSpecialChar.setVisibility(View.GONE);
        }
        vh.tvBarcode.setText(item.getBarcode());
        float currPrice = 0;
        // A price change above zero overrides the stored unit price; zero or a negative value
        // falls back to the original price.
        if (item.getPriceChange() > 0) currPrice = item.getPriceChange();
        else currPrice = item.getOriginalPricePerUnit();

        // The promotion amount is never displayed; it only lowers the base on which the discount
        // below is taken.
        float ttlPromo = UtilsWholeCart.getPricePromo_and_Dis(currPrice, item.getAmountCurrencyPromotion(), item.getAmountPercentPromotion());
        vh.tvPrice.setText(Utils.setDecimal2Points(currPrice));
        // The default is the quantity rounded to a whole number; weight items may overwrite it
        // below.
        vh.tvQty.setText(String.valueOf(Math.round(item.getQuantity())));
        if (item.isWeightItem()) {
            // Weight items that are not sold by weight always show a quantity of 1.
            if (Constant_Sales.isWeight(item)) {
                String qty = Utils.setDecimal2Points(item.getQuantity());
                // A two-decimal text ending in .00 loses its decimals before the weight type is
                // appended: 1.00 shows as 1 plus the weight type, while 1.25 keeps its decimals.
                if (qty.contains(".")) {
                    if (qty.substring(qty.indexOf(".") + 1).equals("00"))
                        qty = qty.substring(0, qty.indexOf(".")) + item.getWeightType();
                    else qty += item.getWeightType();
                } else qty += item.getWeightType();
                vh.tvQty.setText(qty);
            } else vh.tvQty.setText("1");
        }
        // The line total is quantity times the unit price before promotion and discount, for
        // example 2 × 3.50 = 7.00.
        vh.tvPriceQty.setText(Utils.setDecimal2Points(item.getQuantity() * currPrice));
        // The discount is taken on the price minus the promotion. The discount row is shown,
        // prefixed with a minus sign, only when the discount is above zero.
        float ttlDiscount = UtilsWholeCart.getPricePromo_and_Dis((currPrice - ttlPromo), item.getAmountCurrencyDiscount(), item.getAmountPercentDiscount());
        if (ttlDiscount > 0) {
            vh.llDiscount.setVisibility(View.VISIBLE);
            vh.tvDiscount.setText("-" + Utils.setDecimal2Points(ttlDiscount));
        } else vh.llDiscount.setVisibility(View.GONE);

        if (item.getAddOnName().length() > 0) {
            vh.listViewOption.setVisibility(View.VISIBLE);
            // A new option adapter is created on every bind of a row that has add-ons.
            vh.listViewOption.setAdapter(new ReceiptProductOptionAdapter(context, item));
        } else {
            vh.listViewOption.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return listItem != null ? listItem.size() : 0;
    }

    public class PosSysReceiptPaymentViewHolder extends RecyclerView.ViewHolder {
        TextView tvDesc, tvDescSpecialChar, tvBarcode, tvPrice, tvQty, tvPriceQty;
        private RecyclerView listViewOption;
        private LinearLayout llDiscount;
        private TextView tvDiscount;

        public PosSysReceiptPaymentViewHolder(View v) {
            super(v);
            tvDesc = v.findViewById(R.id.tv_desc_item);
            tvDescSpecialChar = v.findViewById(R.id.tv_desc_special_char);
            tvBarcode = v.findViewById(R.id.tv_barcode_item);
            tvPrice = v.findViewById(R.id.tv_price_item);
            tvQty = v.findViewById(R.id.tv_qty_item);
            tvPriceQty = v.findViewById(R.id.tv_price_qty);
            llDiscount = v.findViewById(R.id.ll_discount);
            tvDiscount = v.findViewById(R.id.tv_discount);
            listViewOption = v.findViewById(R.id.list_view_option);
            // The nested option list gets its vertical layout manager once per holder, not on
            // every bind.
            listViewOption.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
            listViewOption.setHasFixedSize(true);
        }
    }
}
