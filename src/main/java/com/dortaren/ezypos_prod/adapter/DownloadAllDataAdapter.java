/*
 * Shows the progress of a data download as rows, one per MdlDownloadData, each with a name, a done
 * checkbox and, once done, the count of records fetched. A caller builds the adapter with its list
 * or grows it with addItem, then reports each finished module through updateData by name or
 * updateDataEnum by enum. Both mark the matching row done, store the count and redraw only that
 * row. onBindViewHolder turns the done flag into the checkbox state and the visibility of the
 * count row.
 */
package com.dortaren.ezypos_prod.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EDownloaderModule;
import com.dortaren.ezypos_prod.models.pos_system.MdlDownloadData;

import java.util.ArrayList;
import java.util.List;

public class DownloadAllDataAdapter extends RecyclerView.Adapter<DownloadAllDataAdapter.DownloadAllDataViewHolder> {

    private static final String TAG = "DownloadAllDataAdapter";
    private Context context;
    /**
     * Shared with the caller, and rows are marked done in place, so the caller's list sees the
     * same changes; it may be null until addItem creates it.
     */
    private List<MdlDownloadData> listItem;

    public DownloadAllDataAdapter(Context context, List<MdlDownloadData> listItem) {
        this.context = context;
        this.listItem = listItem;
    }

    public void updateData(String name_data, int total_data) {
        Log.d(TAG, "updateData: " + name_data);
        // Starts at 0 and stays there when no name matches, so an unknown name marks the first row
        // done.
        int position = 0;
        for (int i=0; i< listItem.size(); i++) {
            // equals is called on the stored name, so a row whose name is null throws
            // NullPointerException.
            if (listItem.get(i).getName_data().equals(name_data)) {
                position = i;
                break;
            }
        }
        // An empty list throws IndexOutOfBoundsException here, since position 0 does not exist.
        listItem.get(position).setDone(true);
        listItem.get(position).setCountDone(total_data);
        notifyItemChanged(position);
    }

    public void updateDataEnum(EDownloaderModule name_data, int total_data) {
        Log.d(TAG, "updateData: " + name_data);
        int position = 0;
        for (int i=0; i< listItem.size(); i++) {
            MdlDownloadData data = listItem.get(i);
            // Enum constants are compared by identity, which is exact for enums; as in updateData,
            // no match leaves position at 0.
            if (data.getEnum_name() == name_data) {
                position = i;
                break;
            }
        }
        listItem.get(position).setDone(true);
        listItem.get(position).setCountDone(total_data);
        notifyItemChanged(position);
    }

    public void addItem(MdlDownloadData item) {
        if (listItem == null) {
            listItem = new ArrayList<>();
        }
        listItem.add(item);
        // Redraws every row rather than just the new one.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DownloadAllDataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DownloadAllDataViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_download, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadAllDataViewHolder vh, int position) {
        MdlDownloadData item = listItem.get(position);
        vh.tvItem.setText(item.getName_data());
        vh.chkItem.setChecked(item.isDone());

        // The count row is hidden for rows not yet done, so a recycled holder does not keep the
        // count of an earlier row.
        if (item.isDone()) {
            vh.llCountRes.setVisibility(View.VISIBLE);
            vh.tvCountRes.setText(String.valueOf(item.getCountDone()));
        } else {
            vh.llCountRes.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return listItem != null ? listItem.size() : 0;
    }

    public class DownloadAllDataViewHolder extends RecyclerView.ViewHolder {

        TextView tvItem;
        CheckBox chkItem;
        LinearLayout llCountRes;
        TextView tvCountRes;

        public DownloadAllDataViewHolder(@NonNull View itemView) {
            super(itemView);
            tvItem = itemView.findViewById(R.id.tv_item);
            chkItem = itemView.findViewById(R.id.chk_item);
            llCountRes = itemView.findViewById(R.id.ll_count_res);
            tvCountRes = itemView.findViewById(R.id.tv_count);
        }
    }
}
