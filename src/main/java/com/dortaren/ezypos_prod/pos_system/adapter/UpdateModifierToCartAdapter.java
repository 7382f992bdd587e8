/*
 * Lists the modifiers attached to a cart product, each with its name and quantity. Plus and minus
 * taps do not change any quantity themselves; they report the modifier, its position and "+" or
 * "-" to the listener given at construction. The listener then applies the change and calls
 * updateItem to replace that row. getAllQuantity sums what is currently shown, for example to
 * total the modifiers chosen.
 */
package com.dortaren.ezypos_prod.pos_system.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.cart.MdlCartProductModifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UpdateModifierToCartAdapter extends RecyclerView.Adapter<UpdateModifierToCartAdapter.UpdateModifierToCartViewHolder> {

    private static final String TAG = "UpdateModifierToCartAda";

    private Context mContext;
    private List<MdlCartProductModifier> listItem;
    /**
     * Required: onClick calls it without a null check.
     */
    private IUpdateModifierToCartClickListener clickListener;

    public UpdateModifierToCartAdapter(Context mContext, IUpdateModifierToCartClickListener clickListener) {
        this.mContext = mContext;
        this.clickListener = clickListener;
        listItem = new ArrayList<>();
    }

    @Override
    public UpdateModifierToCartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UpdateModifierToCartViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_modifier_update_cart, parent, false));
    }

    @Override
    public void onBindViewHolder(UpdateModifierToCartViewHolder holder, int position) {
        MdlCartProductModifier item = listItem.get(position);
        holder.tvName.setText(item.getName());
        holder.etQty.setText(String.valueOf(item.getQuantity()));
    }

    @Override
    public int getItemCount() {
        return listItem.size();
    }

    /**
     * A non-empty adapter first swaps in an empty list and announces the removal of every old row,
     * then calls itself again. The second call finds the list empty and takes the else branch. For
     * example, 3 old rows means positions 0 to 2 are removed, and then the new list is shown. The
     * caller's list is kept by reference.
     */
    public void setListItem(List<MdlCartProductModifier> listItem) {
        if (this.listItem.size() > 0){
            int size_old = this.listItem.size();
            this.listItem = new ArrayList<>();
            notifyItemRangeRemoved(0, size_old);

            setListItem(listItem);
        } else {
            this.listItem = listItem;
            notifyDataSetChanged();
        }

    }

    /**
     * Replaces the modifier at position and redraws only that row; position must be within the
     * current list.
     */
    public void updateItem(MdlCartProductModifier mdl, int position){
        listItem.set(position, mdl);
        notifyItemChanged(position);
    }

    public class UpdateModifierToCartViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView tvName;
        EditText etQty;
        Button btnMinus, btnAdd;

        public UpdateModifierToCartViewHolder(View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tv_name);
            etQty = itemView.findViewById(R.id.tv_item_qty);
            btnMinus = itemView.findViewById(R.id.btn_minus_item);
            btnAdd = itemView.findViewById(R.id.btn_add_item);

            btnAdd.setOnClickListener(this);
            btnMinus.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Only the plus and minus buttons are registered, so the empty default is never passed
            // on in practice.
            String mathAction = "";
            switch (view.getId()) {
                case R.id.btn_add_item:
                    mathAction = "+";
                    break;
                case R.id.btn_minus_item:
                    mathAction = "-";
                    break;
                default:
                    break;
            }

            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            clickListener.UpdateModifierToCartAddMinus(listItem.get(position),
                                                       position,
                                                       mathAction);
        }
    }


    public interface IUpdateModifierToCartClickListener{
        void UpdateModifierToCartAddMinus(MdlCartProductModifier posCartProductModifier, int position, String mathAction);
    }

    /**
     * Returns the total quantity across all modifiers in the current list, and 0 when the list is
     * empty.
     */
    public int getAllQuantity() {
        int val = 0;
        Iterator iterator = listItem.iterator();
        while (iterator.hasNext()) {
            final MdlCartProductModifier posCartProductModifier = (MdlCartProductModifier) iterator.next();
            val+= posCartProductModifier.getQuantity();
        }
        return val;
    }
}
