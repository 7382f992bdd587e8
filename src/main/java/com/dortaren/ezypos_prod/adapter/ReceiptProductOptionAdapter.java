/*
 * Lists the modifiers of one cart product on a receipt, each with its name and its price times the
 * product quantity. The constructor splits the product's add-on names and add-on prices, both
 * comma-separated strings, and pairs them by index into MdlModifierInReceipt entries. After that
 * the list and quantity stay fixed, and each bind only formats one entry.
 */
package com.dortaren.ezypos_prod.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;

import java.util.ArrayList;
import java.util.List;

public class ReceiptProductOptionAdapter extends RecyclerView.Adapter<ReceiptProductOptionAdapter.ReceiptProductOptionViewHolder> {

    private Context context;
    private List<MdlModifierInReceipt> listItem;
    private float quantity;

    public ReceiptProductOptionAdapter(Context context, MdlCartProduct cart) {
        this.context = context;

        String modifier = cart.getAddOnName();
        this.listItem = new ArrayList<>();
        // A name string without a comma becomes a single entry paired with the whole price string
        // parsed as one number.
        if (modifier.contains(",")) {
            String[] listModifier = modifier.split(",");
            // Prices must line up with names: "Cheese,Egg" with "1.5,2" gives Cheese 1.5 and Egg
            // 2; fewer prices than names throws ArrayIndexOutOfBoundsException, and a non-numeric
            // price throws NumberFormatException.
            String[] listModifierPrice = cart.getAddOnNamePrice().split(",");
            for (int j=0; j<listModifier.length; j++) {
                String mr = listModifier[j];
                float pr = Float.parseFloat(listModifierPrice[j]);
                listItem.add(new MdlModifierInReceipt(mr, pr));
            }
        } else {
            this.listItem.add(new MdlModifierInReceipt(modifier, Float.parseFloat(cart.getAddOnNamePrice())));
        }
        this.quantity = cart.getQuantity();
    }

    @NonNull
    @Override
    public ReceiptProductOptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ReceiptProductOptionViewHolder(LayoutInflater.from(context).inflate(R.layout.item_modifier_receipt, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ReceiptProductOptionViewHolder holder, int position) {
        MdlModifierInReceipt item = listItem.get(position);
        holder.tvName.setText(item.getName());
        // With quantity 3 and price 1.5 the row shows 4.5, formatted by Utils.setDecimal2Points.
        holder.tvPrice.setText(Utils.setDecimal2Points(item.getPrice() * quantity));
    }

    @Override
    public int getItemCount() {
        return listItem != null ? listItem.size() : 0;
    }

    public class ReceiptProductOptionViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        TextView tvPrice;

        public ReceiptProductOptionViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            tvPrice = itemView.findViewById(R.id.tv_price);
        }
    }

    /**
     * Holds the name and price for one modifier row; as an inner class, each instance holds a
     * reference to its adapter.
     */
    public class MdlModifierInReceipt {

        private String name;
        private float price;

        public MdlModifierInReceipt(String name, float price) {
            this.name = name;
            this.price = price;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public float getPrice() {
            return price;
        }

        public void setPrice(float price) {
            this.price = price;
        }
    }
}
