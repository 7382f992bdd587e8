/*
 * Lists open-item products with image, barcode, name and price, lets the user search them, and
 * forwards taps on each row's apply button to a listener. listItem holds every row loaded through
 * addItem, and filterListItem holds what is shown. The filter rebuilds filterListItem from
 * listItem, and refreshItemOnItemCode writes a new price into the shown row. Adding rows with
 * addItem resets the shown list to the full list, so any search in effect is dropped at that
 * point.
 */
package com.dortaren.ezypos_prod.ezypos_module.open_item_module.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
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

public class ApplyOpenItemPriceAdapter extends RecyclerView.Adapter<ApplyOpenItemPriceAdapter.ApplyOpenItemPriceViewHolder> implements Filterable {
    private static final String TAG = "ApplyOpenItemPriceAdapt";

    private Context context;
    /**
     * listItem is every loaded row and filterListItem is the rows on screen. Positions in
     * getItemCount, binding and clicks all refer to filterListItem.
     */
    private List<MdlProductOpenItem> listItem, filterListItem;
    private IClickApplyOpenItemPrice clickListener;

    public ApplyOpenItemPriceAdapter(Context context, IClickApplyOpenItemPrice clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        listItem = new ArrayList<>();
        filterListItem = new ArrayList<>();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResult = new FilterResults();
                // The match is a case-insensitive substring test on item code, barcode or long
                // description. For example, "ab" matches item code "XAB1".
                String query = constraint.toString().toLowerCase();
                List<MdlProductOpenItem> filteredResult = new ArrayList<>();
                // An empty query puts every loaded row back into a new list, so the shown list is
                // not the same object as listItem afterwards.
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
                Log.d(TAG, "performFiltering: " + filterResult.count);
                return filterResult;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter runs performFiltering off the main thread and this method on it, so
                // swapping the shown list and notifying happen where RecyclerView expects them.
                filterListItem = (List<MdlProductOpenItem>) results.values;
                Log.d(TAG, "publishResults: " + results.count);
                notifyDataSetChanged();
            }
        };
    }

    /*
     * Use to display more item in the list
     * */
    public void addItem(List<MdlProductOpenItem> listItem) {
        // The new rows land at the current end of listItem; if the visible list was narrower, the
        // whole list is refreshed instead.
        int previousSize = this.listItem.size();
        // If 20 rows are loaded and all 20 are shown, adding 10 inserts positions 20 to 29. If
        // only 5 were shown after a search, the shown list jumps to 30 rows, so a full refresh is
        // used instead.
        boolean sameRows = getItemCount() == previousSize;
        this.listItem.addAll(listItem);
        // From here both fields point at one list until the next filter run.
        this.filterListItem = this.listItem;
        if (sameRows) {
            notifyItemRangeInserted(previousSize, listItem.size());
        } else {
            notifyDataSetChanged();
        }
    }

    /*
     *Use to refresh current list
     * */
    public void refreshItemOnItemCode(MdlProductOpenItem item) {
        // Looks up the shown row by item code and copies only the price into it. The first match
        // wins, and if the item is not shown nothing is redrawn. The shown list holds the same
        // item objects as listItem, so the loaded row gets the new price too.
        if (filterListItem.size() > 0) {
            int pos = -1;
            for (int i = 0; i < filterListItem.size(); i++) {
                if (filterListItem.get(i).getItemCode().equals(item.getItemCode())) {
                    pos = i;
                    break;
                }
            }
            if (pos > -1) {
                filterListItem.get(pos).setPrice(item.getPrice());
                notifyItemChanged(pos);
            }

        }
    }

    @Override
    public ApplyOpenItemPriceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ApplyOpenItemPriceViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_apply_open_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ApplyOpenItemPriceViewHolder holder, int position) {
        MdlProductOpenItem item = filterListItem.get(position);
        MdlProduct itemP = item.getProduct();
        // A missing file and a file that fails to decode both fall back to ic_no_image.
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
        holder.tvBarcode.setText(itemP.getBarcode());
        holder.tvName.setText(itemP.getShortDesc());
        holder.tvUnitPrice.setText(Utils.setDecimal2Points(item.getPrice()));
        // A row with a price above zero labels its button "Edit" instead of the layout's text.
        if (item.getPrice() > 0.0f) {
            holder.btnOpenItem.setText("Edit");
        }
    }

    @Override
    public int getItemCount() {
        if (filterListItem != null) {
            return filterListItem.size();
        }
        return 0;
    }

    class ApplyOpenItemPriceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        ImageView ivItem;
        TextView tvBarcode, tvName, tvUnitPrice;
        Button btnOpenItem;

        public ApplyOpenItemPriceViewHolder(@NonNull View itemView) {
            super(itemView);
            ivItem = itemView.findViewById(R.id.iv_item);
            tvBarcode = itemView.findViewById(R.id.tv_barcode);
            tvName = itemView.findViewById(R.id.tv_name);
            tvUnitPrice = itemView.findViewById(R.id.tv_item_unit_price);
            btnOpenItem = itemView.findViewById(R.id.btn_apply);
            btnOpenItem.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_apply) {
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Passes the item at the holder's current position in the shown list, so after a
                // search it is the filtered row that was tapped.
                clickListener.onClickApplyOpenItemPrice(filterListItem.get(getAdapterPosition()));
            }
        }
    }

    public interface IClickApplyOpenItemPrice {
        void onClickApplyOpenItemPrice(MdlProductOpenItem item);
    }
}
