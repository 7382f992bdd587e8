/*
 * Shows non-cash payment type names as clickable rows and passes the clicked name to an
 * IClickPaymentType listener. The list can be replaced through setLisItem, and a null list counts
 * as empty.
 */
package com.dortaren.ezypos_prod.pos_system.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;

import java.util.List;

public class NonCashAdapter extends RecyclerView.Adapter<NonCashAdapter.NonCashViewHolder> {

    private IClickPaymentType clickListener;
    private Context context;
    private List<String> listPaymentType;

    public NonCashAdapter(Context context, IClickPaymentType clickListener, List<String> listPaymentType) {
        this.context = context;
        this.clickListener = clickListener;
        this.listPaymentType = listPaymentType;
    }

    /**
     * Replaces the list reference and redraws every row; null is accepted because getItemCount
     * returns 0 for it.
     */
    public void setLisItem(List<String> listPaymentType) {
        this.listPaymentType = listPaymentType;
        notifyDataSetChanged();
    }
    @NonNull
    @Override
    public NonCashViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_payment_type,parent,false);
        return new NonCashViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull NonCashViewHolder holder, int position) {
        holder.tvItem.setText(listPaymentType.get(position));
        // Rows after the first get a 20 pixel top margin to space them apart.
        if (position > 0) {
            RecyclerView.LayoutParams l = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            l.setMargins(0, 20, 0, 0);
            holder.itemView.setLayoutParams(l);
        }
    }

    @Override
    public int getItemCount() {
        return listPaymentType != null ? listPaymentType.size() : 0;
    }

    public class NonCashViewHolder extends RecyclerView.ViewHolder {
        TextView tvItem;

        public NonCashViewHolder(View itemView) {
            super(itemView);
            tvItem = (TextView) itemView.findViewById(R.id.tv_item);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks on a row without a valid adapter position are ignored, so the list is
                    // never indexed with NO_POSITION.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    clickListener.onClickPaymentType(listPaymentType.get(getAdapterPosition()));
                }
            });
        }
    }

    /**
     * Receives the display string of the clicked payment type.
     */
    public interface IClickPaymentType{
        void onClickPaymentType(String temp);
    }
}
