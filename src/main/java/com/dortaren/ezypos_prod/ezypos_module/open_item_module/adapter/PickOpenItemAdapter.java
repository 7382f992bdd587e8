/*
 * Lets the user search open items and pick one that has a price. Tapping a row hands its item to
 * IPickOpenItem, and rows without a price are greyed out and ignore taps. setListItem makes the
 * full and shown lists the same list, and the filter then replaces the shown list with a new one
 * built from the full list. The row reuses the apply layout with its button hidden, so the whole
 * row is the tap target. Of the listener's two methods, this adapter only calls onPickOpenItem.
 */
package com.dortaren.ezypos_prod.ezypos_module.open_item_module.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.pos_system.MdlProductOpenItem;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PickOpenItemAdapter extends RecyclerView.Adapter<PickOpenItemAdapter.PickOpenItemViewHolder> implements Filterable {
    private Context context;
    /**
     * listItem is the full set that searches run over, and filterListItem is what is on screen.
     * Binding and taps use positions in filterListItem.
     */
    private List<MdlProductOpenItem> listItem, filterListItem;
    private IPickOpenItem pickListener;

    public PickOpenItemAdapter(Context context, IPickOpenItem pickListener){
        this.context=context;
        this.pickListener=pickListener;
        listItem=new ArrayList<>();
        filterListItem=new ArrayList<>();
    }

    /**
     * Swaps the receiver of picks. Taps after this go to the new listener, including taps on
     * holders already created.
     */
    public void setPickListener(IPickOpenItem pickListener) {
        this.pickListener = pickListener;
    }

    @Override
    public PickOpenItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PickOpenItemViewHolder(LayoutInflater.from(context).
                inflate(R.layout.item_apply_open_item,parent,false));
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResult = new FilterResults();
                // Matches the lower-cased query as a substring of item code, barcode or long
                // description. For example, "12" matches barcode "8851234".
                String query = constraint.toString().toLowerCase();
                List<MdlProductOpenItem> filteredResult = new ArrayList<>();
                // An empty query copies every row back, so the shown list becomes its own list and
                // no longer shares listItem's object.
                if (query.length() == 0) {
                    filteredResult.addAll(listItem);
                } else {
                    for (MdlProductOpenItem item : listItem) {
                        if (item.getItemCode().toLowerCase().contains(query)
                                || item.getProduct().getBarcode().toLowerCase().contains(query)
                                || item.getProduct().getLongDesc().toLowerCase().contains(query)) {
                            filteredResult.add(item);
                        }
                    }
                }
                filterResult.values = filteredResult;
                filterResult.count = filteredResult.size();
                return filterResult;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filterListItem = (List<MdlProductOpenItem>) results.values;
                // An empty result clears the rows too, so none is left pointing past the list.
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(PickOpenItemViewHolder holder, int position) {
        MdlProductOpenItem item=filterListItem.get(position);
        MdlProduct p=item.getProduct();
        // Falls back to ic_no_image when the image file is missing or cannot be decoded.
        if (new File(item.getProduct().getPathImage()).exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(item.getProduct().getPathImage());
            if (bitmap != null) {
                holder.ivItem.setImageBitmap(bitmap);
            } else {
                holder.ivItem.setImageResource(R.drawable.ic_no_image);
            }

        } else {
            holder.ivItem.setImageResource(R.drawable.ic_no_image);
        }
        holder.tvBarcode.setText(p.getBarcode());
        holder.tvName.setText(p.getShortDesc());
        holder.tvUnitPrice.setText(Utils.setDecimal2Points(item.getPrice()));
        // Both branches set a background, so a recycled row never keeps the colour of the row it
        // showed before.
        if(item.getPrice()>0){
            holder.llMain.setBackgroundResource(R.color.white);
        }else {
            holder.llMain.setBackgroundResource(R.color.gray_light);
        }
    }

    @Override
    public int getItemCount() {
        if(filterListItem!=null){
            return filterListItem.size();
        }
        return 0;
    }

    /**
     * Both fields point at the given list, which ends any earlier search until the filter runs
     * again.
     */
    public void setListItem(List<MdlProductOpenItem> listItem) {
        this.listItem=listItem;
        this.filterListItem=listItem;
        notifyDataSetChanged();
    }

    public class PickOpenItemViewHolder extends RecyclerView.ViewHolder{
        LinearLayout llMain;
        ImageView ivItem;
        TextView tvBarcode,tvName,tvUnitPrice;
        public PickOpenItemViewHolder(View v){
            super(v);
            llMain=v.findViewById(R.id.item_main);
            ivItem=v.findViewById(R.id.iv_item);
            tvBarcode=v.findViewById(R.id.tv_barcode);
            tvName=v.findViewById(R.id.tv_name);
            tvUnitPrice=v.findViewById(R.id.tv_item_unit_price);
            // The apply button from the shared layout is hidden because picking is done by tapping
            // the row.
            v.findViewById(R.id.btn_apply).setVisibility(View.GONE);

            llMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    MdlProductOpenItem item=filterListItem.get(getAdapterPosition());
                    // A tap on an item priced zero or less is ignored without telling the
                    // listener.
                    if(item.getPrice()>0){
                        pickListener.onPickOpenItem(item);
                    }
                }
            });
        }
    }

    public interface IPickOpenItem{
        void onPickOpenItem(MdlProductOpenItem item);
        void onSearchOpenItem();
    }
}
