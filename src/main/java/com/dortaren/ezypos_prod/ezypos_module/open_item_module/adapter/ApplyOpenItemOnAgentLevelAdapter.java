/*
 * Shows one price per agent level for an open item and sends taps on a price back to a listener so
 * the caller can edit it. The caller fills the rows with setListItem, gets the tapped row's level
 * and price through IApplyOpenItemOnAgentLevel, then pushes the new price back with
 * editPriceOnLevel, which changes that row in place and redraws only it. A row whose level number
 * cannot be turned into an E_AGENT_LEVEL is hidden instead of being removed, so positions still
 * match the list.
 */
package com.dortaren.ezypos_prod.ezypos_module.open_item_module.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.E_AGENT_LEVEL;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.pos_system.MdlProductOpenItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ApplyOpenItemOnAgentLevelAdapter extends RecyclerView.Adapter<ApplyOpenItemOnAgentLevelAdapter.ApplyOpenItemOnAgentLevelViewHolder> {
    private Context context;
    private IApplyOpenItemOnAgentLevel iEditListener;
    /**
     * Holds the very list passed to setListItem, not a copy, so a price changed by
     * editPriceOnLevel also shows in the caller's list.
     */
    private List<MdlProductOpenItem> listItem;

    public ApplyOpenItemOnAgentLevelAdapter(Context context, IApplyOpenItemOnAgentLevel iEditListener){
        this.context=context;
        this.iEditListener=iEditListener;
        listItem=new ArrayList<>();
    }

    /**
     * Gives back the live list, creating an empty one if setListItem stored null.
     */
    public List<MdlProductOpenItem> getListItem(){
        if(listItem==null){
            listItem=new ArrayList<>();
        }
        return listItem;
    }

    @Override
    public ApplyOpenItemOnAgentLevelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ApplyOpenItemOnAgentLevelViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_price_with_level,parent,false));
    }

    @Override
    public void onBindViewHolder(ApplyOpenItemOnAgentLevelViewHolder holder, int position) {
        MdlProductOpenItem item=listItem.get(position);
        // Recycled holders may still be hidden from an earlier row whose level failed, so each
        // bind makes the row visible again first.
        holder.itemView.setVisibility(View.VISIBLE);
        try {
            E_AGENT_LEVEL level= Utils.agentLevelOrdinalToEnum(item.getPriceLevel());
            holder.tvLevel.setText(level.getValue());
            holder.tvPrice.setText(Utils.setDecimal2Points(item.getPrice()));
        } catch (IOException e) {
            // hide rows whose level cannot be resolved
            holder.itemView.setVisibility(View.GONE);
        }

    }

    /**
     * Finds the first row whose price level equals level, sets its price and rebinds only that
     * row. For rows with levels [1, 2, 3], level 2 gives pos 1. If no row has that level, nothing
     * changes.
     */
    public void editPriceOnLevel(int level,float priceEdit){
        //start find index to update view
        if(listItem.size()>0){
            int pos=-1;
            for(int i=0;i<listItem.size();i++){
                if (listItem.get(i).getPriceLevel()==level){
                    pos=i;
                    break;
                }
            }
            if(pos>-1){
                listItem.get(pos).setPrice(priceEdit);
                notifyItemChanged(pos);
            }

        }
    }

    @Override
    public int getItemCount() {
        // setListItem can store null, so a null list counts as zero rows.
        if(listItem!=null){
            return listItem.size();
        }
        return 0;
    }

    public void setListItem(List<MdlProductOpenItem> listItem) {
        this.listItem = listItem;
        notifyDataSetChanged();
    }

    public class ApplyOpenItemOnAgentLevelViewHolder extends RecyclerView.ViewHolder{
        private static final String TAG = "ApplyOpenItemOnAgentLev";
        TextView tvLevel,tvPrice;
        public ApplyOpenItemOnAgentLevelViewHolder(@NonNull View itemView) {
            super(itemView);
            tvLevel=itemView.findViewById(R.id.tv_member_level);
            tvPrice=itemView.findViewById(R.id.et_price);
            // Only the price view reacts to taps. The rest of the row does not.
            tvPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition can be NO_POSITION (-1) during a pending layout change;
                    // the tap is ignored then.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    MdlProductOpenItem item=listItem.get(getAdapterPosition());
                    // Sends the row's level and current price rather than the item, which matches
                    // what editPriceOnLevel takes back.
                    iEditListener.onEditOpenItemOnAgentLevel(item.getPriceLevel(),item.getPrice());
                }
            });
        }
    }

    public interface IApplyOpenItemOnAgentLevel{
        void onEditOpenItemOnAgentLevel(int level,float price);
    }
}
