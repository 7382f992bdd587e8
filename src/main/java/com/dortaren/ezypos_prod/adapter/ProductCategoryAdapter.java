/*
 * Shows product categories as a list of tappable labels. The selected label is drawn white on the
 * primary button background and the rest black on gray. A tap clears the current selection, marks
 * the tapped category, redraws both rows and reports the category to
 * IClickListenerProductCategory. The list starts empty and is replaced whole by setListItem;
 * getSelectedCategory and getSelectedCategoryIndex find the first selected entry, and
 * resetSelected clears it.
 */
package com.dortaren.ezypos_prod.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.pos_system.filter.MdlCategoryDepartment;

import java.util.ArrayList;
import java.util.List;

public class ProductCategoryAdapter extends RecyclerView.Adapter<ProductCategoryAdapter.ProductCategoryViewHolder> {

    private Context mContext;
    /**
     * Starts as an empty list so the lookup methods can call size() before any setListItem; after
     * setListItem(null) those calls throw NullPointerException.
     */
    private List<MdlCategoryDepartment> listItem;
    private IClickListenerProductCategory clickListener;

    public ProductCategoryAdapter(Context mContext, IClickListenerProductCategory clickListener) {
        this.mContext = mContext;
        this.clickListener = clickListener;
        this.listItem = new ArrayList<>();
    }

    @NonNull
    @Override
    public ProductCategoryAdapter.ProductCategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ProductCategoryViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_product_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ProductCategoryViewHolder holder, int position) {
        MdlCategoryDepartment item = listItem.get(position);
        holder.tvItem.setText(item.getDesc());

        if (item.isSelected()) {
            holder.tvItem.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
            holder.tvItem.setBackgroundResource(R.drawable.btn_primary_no_radius);
        } else {
            holder.tvItem.setTextColor(ContextCompat.getColor(mContext, android.R.color.black));
            holder.tvItem.setBackgroundResource(R.color.gray_notification_unread);
        }

        // Exactly one of the two views is visible per row, chosen by what Utils.isEven returns for
        // the position.
        holder.vEven.setVisibility(Utils.isEven(position) ? View.VISIBLE : View.GONE);
        holder.vOdd.setVisibility(Utils.isEven(position) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return listItem != null ? listItem.size() : 0;
    }

    /**
     * Keeps the given list rather than copying it, so selection changes show up in the caller's
     * list too.
     */
    public void setListItem(List<MdlCategoryDepartment> listItem) {
        this.listItem = listItem;
        notifyDataSetChanged();
    }

    /**
     * Returns the first entry flagged selected, or null when none is or the list is empty.
     */
    public MdlCategoryDepartment getSelectedCategory() {
        MdlCategoryDepartment categorySelected = null;
        if (listItem.size() > 0) {
            for (MdlCategoryDepartment c: listItem) {
                if (c.isSelected()) {
                    categorySelected = c;
                    break;
                }
            }
        }
        return categorySelected;
    }

    /**
     * Clears only the first selected entry found; with none selected nothing changes.
     */
    public void resetSelected() {
        if (getSelectedCategoryIndex() > -1) {
            int indexSelected = getSelectedCategoryIndex();
            listItem.get(indexSelected).setSelected(false);
            notifyItemChanged(indexSelected);
        }
    }

    public int getSelectedCategoryIndex() {
        int index = -1;
        if (listItem.size() > 0) {
            for (int i = 0; i < listItem.size(); i++) {
                if (listItem.get(i).isSelected()) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    public class ProductCategoryViewHolder extends RecyclerView.ViewHolder {

        TextView tvItem;
        View vEven, vOdd;

        public ProductCategoryViewHolder(@NonNull View itemView) {
            super(itemView);
            tvItem = itemView.findViewById(R.id.tv_item);
            vEven = itemView.findViewById(R.id.v_even);
            vOdd = itemView.findViewById(R.id.v_odd);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The old selection is cleared before the new one is set, so tapping the
                    // selected row leaves it selected instead of toggling it off.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    //RESET
                    resetSelected();

                    //SET PRESS CATEGORY TO TRUE
                    int indexSelected = getAdapterPosition();
                    listItem.get(indexSelected).setSelected(true);
                    notifyItemChanged(indexSelected);

                    if (clickListener != null) {
                        // The position is read again after the updates; both redraws are
                        // notifyItemChanged, which does not move rows, so it names the same
                        // category as indexSelected.
                        clickListener.onClickCategoryProduct(listItem.get(getAdapterPosition()));
                    }
                }
            });
        }
    }

    public interface IClickListenerProductCategory {
        void onClickCategoryProduct(MdlCategoryDepartment category);
    }
}
