/*
 * Displays one row per modifier group, and each row hosts a nested AddToCartSubModifierAdapter for
 * that group's options. The nested adapter reports clicks to the row's view holder. The holder
 * writes the returned option list into the shared listItem, notifies the outer callback and
 * rebinds the row. getSelectedModifier checks each group's minimum, stores a per-group error
 * message that appears on the next bind, and returns copies that hold only the selected options.
 * calculateSelectedModifier sums the prices of every selected option across all groups.
 */
package com.dortaren.ezypos_prod.pos_system.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlModifier;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlSubModifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

public class AddToCartModifierAdapter extends RecyclerView.Adapter<AddToCartModifierAdapter.AddToCartModifierViewHolder> {

    /**
     * Fired on every selection change in any group, after the new option list has been stored.
     */
    public interface IAddToCartModifierCallback {
        void onAddToCartModifierListener();
    }

    /**
     * Implemented by the row view holder; position is the group index in this adapter, not an
     * option index.
     */
    public interface ISubModifierCallback {
        void onUpdateSubModifier(int position, List<MdlSubModifier> listSub);
    }

    private List<MdlModifier> listItem;
    private Context mContext;
    private IAddToCartModifierCallback callback;

    public AddToCartModifierAdapter(Context context, IAddToCartModifierCallback callback) {
        this.mContext = context;
        this.callback = callback;
        this.listItem = new ArrayList<>();
    }

    /**
     * A non-empty list is first swapped for an empty one and reported as removed, then the method
     * recurses once and takes the else branch. The given list is kept by reference, so option
     * selections mutate the caller's modifier objects.
     */
    public void addItem(List<MdlModifier> listItem) {
        // clear the current items first, then insert the new list
        if (this.listItem.size() > 0) {
            int prevSize = this.listItem.size();
            this.listItem = new ArrayList<>();
            notifyItemRangeRemoved(0, prevSize);
            addItem(listItem);
        } else {
            this.listItem = listItem;
            notifyItemRangeInserted(0, listItem.size());
        }


    }

    @Override
    public AddToCartModifierViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_group_modifier, parent, false);
        return new AddToCartModifierViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AddToCartModifierViewHolder holder, int position) {
        final MdlModifier item = listItem.get(position);
        holder.tvName.setText(item.getName());
        // The message is set by getSelectedModifier, and an empty message hides the error line.
        holder.tvError.setVisibility(item.getMessage().length() > 0 ? View.VISIBLE : View.GONE);
        holder.tvError.setText(item.getMessage());
        // Each bind rebuilds the nested adapter from the group's current option list.
        holder.bindList(position, item);

    }

    @Override
    public int getItemCount() {
        return listItem.size();
    }

    /**
     * For example, a group with min 1 and nothing selected gets an error message, so the whole
     * call returns an empty list. A group with min 0, max 2 and three options selected passes
     * validation but is left out of the result.
     */
    public List<MdlModifier> getSelectedModifier() {
        List<MdlModifier> listModifier = new ArrayList<>();
        // The array holds one entry per group. With no groups, allMatch on the empty stream is
        // true, so an empty list is returned.
        Boolean[] bs = new Boolean[listItem.size()];
        int pos = 0;
        ListIterator<MdlModifier> m_listIterator = listItem.listIterator();
        while (m_listIterator.hasNext()) {
            MdlModifier m = m_listIterator.next();
            int min = m.getMinSelect();
            int max = m.getMaxSelect();
            List<MdlSubModifier> listSubModifier = new ArrayList<>();
            ListIterator<MdlSubModifier> subModifierListIterator = m.getListSubModifier().listIterator();
            while (subModifierListIterator.hasNext()) {
                MdlSubModifier s = subModifierListIterator.next();
                if (s.isSelected()) {
                    listSubModifier.add(s);
                }
            }

            if (min > 0 && listSubModifier.size() < min) {
                bs[pos] = false;
                m.setMessage("Minimum selection limit not met. Please choose at least "+min+" option(s)");
            } else {
                bs[pos] = true;
                m.setMessage("");
            }

            // Only groups whose selected count lies within min and max are copied; a group with
            // min 0 and no selection yields a copy with an empty option list.
            if (listSubModifier.size() >= min && listSubModifier.size() <= max) {
                MdlModifier mNew = new MdlModifier(m.getId(), m.getName());
                mNew.setMinSelect(m.getMinSelect());
                mNew.setMaxSelect(m.getMaxSelect());
                mNew.setListSubModifier(new ArrayList<>());
                mNew.setListSubModifier(listSubModifier);
                listModifier.add(mNew);
            }
            pos++;
        }
        boolean result = Arrays.stream(bs).filter(Objects::nonNull).allMatch(b -> b);
        // All rows are rebound so that the error messages just set, or cleared, become visible.
        notifyItemRangeChanged(0, listItem.size());
        if (result) {
            return listModifier;
        } else {
            return new ArrayList<>();
        }
    }

    // returns -1 when no sub modifier is selected
    public double calculateSelectedModifier() {
        // The flag turns true on the first selected option, so selected options whose prices add
        // up to 0 return 0 rather than -1. Group min and max limits are not applied here.
        boolean calc_modifier = false;
        double ttl = 0;
        List<MdlModifier> listModifier = new ArrayList<>();
        Boolean[] bs = new Boolean[listItem.size()];
        ListIterator<MdlModifier> m_listIterator = listItem.listIterator();
        while (m_listIterator.hasNext()) {
            MdlModifier m = m_listIterator.next();
            int min = m.getMinSelect();
            int max = m.getMaxSelect();
            List<MdlSubModifier> listSubModifier = new ArrayList<>();
            ListIterator<MdlSubModifier> subModifierListIterator = m.getListSubModifier().listIterator();
            while (subModifierListIterator.hasNext()) {
                MdlSubModifier s = subModifierListIterator.next();
                if (s.isSelected()) {
                    calc_modifier = true;
                    ttl += s.getPrice();
                }
            }

        }
        return calc_modifier ? ttl : -1;
    }

    public class AddToCartModifierViewHolder extends RecyclerView.ViewHolder implements ISubModifierCallback {
        TextView tvName;
        TextView tvError;
        RecyclerView listView;
        AddToCartSubModifierAdapter adapterSubModifier;

        public AddToCartModifierViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvError = (TextView) itemView.findViewById(R.id.tv_error);
            listView = (RecyclerView) itemView.findViewById(R.id.list_view_sub);
            listView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        }

        /**
         * A fresh nested adapter gets this group's position and the modifier itself, which it uses
         * to choose radio or checkbox and to enforce the maximum.
         */
        public void bindList(int position, MdlModifier item) {
            List<MdlSubModifier> listItem = item.getListSubModifier();
            adapterSubModifier = new AddToCartSubModifierAdapter(mContext, position, item, this);
            listView.setAdapter(adapterSubModifier);
            adapterSubModifier.setListItem(listItem);
        }

        @Override
        public void onUpdateSubModifier(int position, List<MdlSubModifier> listItem) {
            // The list is stored back into the group at this position. notifyItemChanged then
            // rebinds the row, which creates a new nested adapter from that list.
            AddToCartModifierAdapter.this.listItem.get(position).setListSubModifier(listItem);
            callback.onAddToCartModifierListener();
            notifyItemChanged(position);
        }
    }
}
