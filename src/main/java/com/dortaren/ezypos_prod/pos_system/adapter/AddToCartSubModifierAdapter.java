/*
 * Lists the options of one modifier group and keeps each choice in that option's selected flag. It
 * uses radio buttons when the group requires exactly one choice and checkboxes otherwise. A click
 * enforces either the single choice or the group maximum, then reports the whole option list and
 * the parent group position through ISubModifierCallback. Rows appear only after setListItem is
 * called.
 */
package com.dortaren.ezypos_prod.pos_system.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlModifier;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlSubModifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;

public class AddToCartSubModifierAdapter extends RecyclerView.Adapter<AddToCartSubModifierAdapter.AddToCartSubModifierViewHolder> {

    private List<MdlSubModifier> listItem;
    private LinkedHashMap<Integer, MdlSubModifier> listItem_;
    private Context mContext;
    private MdlModifier modifier;
    private AddToCartModifierAdapter.ISubModifierCallback callback;
    /**
     * This is the parent group index, passed back unchanged in every callback; it is not this
     * adapter's row index.
     */
    int position;

    public AddToCartSubModifierAdapter(Context context, int position, MdlModifier item, AddToCartModifierAdapter.ISubModifierCallback callback) {
        this.mContext = context;
        this.position = position;
        this.modifier = item;
        this.callback = callback;
        this.listItem = new ArrayList<>();
    }

    @Override
    public AddToCartSubModifierViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_sub_modifier, parent, false);
        return new AddToCartSubModifierViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AddToCartSubModifierViewHolder holder, int position) {
        final MdlSubModifier item = listItem.get(position);
        holder.tvValue.setText(item.getName());
        holder.tvPrice.setText(Utils.setDecimal2Points((float) item.getPrice()));
        // Both controls receive the same state, and only the one made visible in the holder is
        // seen.
        holder.rbChk.setChecked(item.isSelected());
        holder.cbChk.setChecked(item.isSelected());

    }

    @Override
    public int getItemCount() {
        return listItem.size();
    }

    public class AddToCartSubModifierViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        TextView tvValue;
        TextView tvPrice;
        RadioButton rbChk;
        CheckBox cbChk;

        public AddToCartSubModifierViewHolder(final View itemView) {
            super(itemView);
            tvValue = (TextView) itemView.findViewById(R.id.tv_value);
            tvPrice = (TextView) itemView.findViewById(R.id.tv_price);
            rbChk = (RadioButton) itemView.findViewById(R.id.rb_chk);
            cbChk = (CheckBox) itemView.findViewById(R.id.cb_chk);

            // exactly one choice allowed: show radio button, otherwise checkbox
            if (modifier.getMinSelect() == 1 && modifier.getMaxSelect() == 1) {
                rbChk.setVisibility(View.VISIBLE);
                cbChk.setVisibility(View.GONE);
            } else {
                rbChk.setVisibility(View.GONE);
                cbChk.setVisibility(View.VISIBLE);
            }

            rbChk.setOnClickListener(this);
            cbChk.setOnClickListener(this);
        }

        private static final String TAG = "AddToCartSubModifierVie";

        @Override
        public void onClick(View v) {
            // A NO_POSITION click belongs to a row being removed or re-laid out, so it is ignored
            // rather than used as an index.
            int index = getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) return;
            // b holds the control's checked state after the click has already toggled it.
            boolean b = false;

            if (v instanceof CheckBox) {
                b = ((CheckBox) v).isChecked();
            } else if (v instanceof RadioButton) {
                b = ((RadioButton) v).isChecked();
            }

            // For single-choice groups every option is cleared and then the clicked one is
            // selected, so at most one flag stays true.
            if (modifier.getMinSelect() == 1 && modifier.getMaxSelect() == 1 && b) {
                int size = AddToCartSubModifierAdapter.this.getItemCount();
                if (size > 0) {
                    ListIterator<MdlSubModifier> listIterator = listItem.listIterator();
                    while (listIterator.hasNext()) {
                        MdlSubModifier item = listIterator.next();
                        item.setSelected(false);
                    }
                    listItem.get(index).setSelected(true);
                    AddToCartSubModifierAdapter.this.notifyItemRangeChanged(0, size);
                }

            } else {
                final int min = modifier.getMinSelect();
                final int max = modifier.getMaxSelect();
                // Selected options are counted only when checking, because unchecking is never
                // limited.
                int selected = 0;
                if (b) {
                    ListIterator<MdlSubModifier> listIterator = listItem.listIterator();
                    while (listIterator.hasNext()) {
                        MdlSubModifier item = listIterator.next();
                        if (item.isSelected()) {
                            selected++;
                        }
                    }
                }

                // maximum already reached: undo the check and skip the update
                if (b && selected >= max) {
                    // For example, with max 2 and two options already selected, checking a third
                    // gives selected 2 >= 2, so the box is unchecked again; with max 0 every check
                    // is rejected.
                    if (v instanceof CheckBox) {
                        ((CheckBox) v).setChecked(false);
                    }
                    // Returning here skips the parent callback, so the group row is not rebound.
                    return;
                } else {
                    // Unchecking is accepted even when it drops below the minimum; the minimum is
                    // checked only by getSelectedModifier.
                    listItem.get(index).setSelected(b);
                    AddToCartSubModifierAdapter.this.notifyItemChanged(index);
                }
            }
            // Sends the same list object to the parent, which stores it and rebinds the group row.
            callback.onUpdateSubModifier(position, listItem);
        }
    }

    /**
     * Uses the same remove-then-insert pattern as the group adapter: a non-empty list is cleared
     * and reported, then the method recurses once to insert the new list.
     */
    public void setListItem(List<MdlSubModifier> listItem) {
        // clear the current items first, then insert the new list
        if (this.listItem.size() > 0) {
            int prevSize = this.listItem.size();
            this.listItem = new ArrayList<>();
            notifyItemRangeRemoved(0, prevSize);
            setListItem(listItem);
        } else {
            this.listItem = listItem;
            notifyItemRangeInserted(0, listItem.size());
        }
    }
}
