/*
 * Shows one row per restore category, with a capitalised name, a progress bar and a pair of
 * numbers for current progress and maximum, all read from a list the caller owns. Rows are found
 * by exact name: updateItem swaps in a new object and updateProgress changes the progress on the
 * stored one, and each then asks RecyclerView to rebind only that row. Both touch the list the
 * RecyclerView reads and call notifyItemChanged, so they belong on the main thread.
 */
package com.dortaren.ezypos_prod.setting_module.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.MdlRestoreInfo;

import java.util.List;

public class RestoreLocalDataAdapter extends RecyclerView.Adapter<RestoreLocalDataAdapter.RestoreLocalDataViewHolder> {
    private Context context;
    /**
     * Stored as given, not copied, so updates made here also change the caller's list.
     */
    private List<MdlRestoreInfo> listItem;

    public RestoreLocalDataAdapter(Context context, List<MdlRestoreInfo> listItem) {
        this.context = context;
        this.listItem = listItem;
    }

    @NonNull
    @Override
    public RestoreLocalDataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RestoreLocalDataViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_restore_data, parent,false));
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(@NonNull RestoreLocalDataViewHolder holder, int position) {
        MdlRestoreInfo item = listItem.get(position);

        // Needs a non-empty name, since substring(0,1) takes the first character; for example
        // "receipts" becomes "Receipts".
        holder.tvName.setText(item.getName().substring(0,1).toUpperCase() + item.getName().substring(1));
        holder.progressBar.setProgress(item.getProgress());
        holder.progressBar.setMax(item.getMax());
        // With progress 40 and max 120, the two labels show "40" and "120" next to the bar.
        holder.tvProgress.setText(String.valueOf(item.getProgress()));
        holder.tvTotal.setText(String.valueOf(item.getMax()));
        // A negative qty hides the whole progress row, while zero or more shows it, so a recycled
        // holder always gets its visibility set again.
        if (item.getQty() < 0){
            holder.llShowProgress.setVisibility(View.GONE);
        } else holder.llShowProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return listItem.size();
    }

    /**
     * Linear search by name where the first equal name wins; an item whose name matches no row is
     * dropped without any notice.
     */
    public void updateItem(MdlRestoreInfo item) {
        int index = -1;
        for (int i = 0; i < listItem.size(); i++) {
            if (listItem.get(i).getName().equals(item.getName())) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            // Replaces the stored object itself, so later updateProgress calls act on this new
            // instance.
            listItem.set(index, item);
            notifyItemChanged(index);
        }
    }

    public void updateProgress(String itemName, int progress) {
        int index = -1;
        for (int i = 0; i < listItem.size(); i++) {
            if (listItem.get(i).getName().equals(itemName)) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            // Changes the stored object in place, then notifyItemChanged makes onBindViewHolder
            // read it again.
            listItem.get(index).setProgress(progress);
            notifyItemChanged(index);
        }
    }

    /**
     * Looks up the five views once per inflated row, so binding a recycled row skips findViewById.
     */
    public class RestoreLocalDataViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvProgress, tvTotal;
        ProgressBar progressBar;
        RelativeLayout llShowProgress;

        public RestoreLocalDataViewHolder(@NonNull View itemView) {
            super(itemView);

            tvName = itemView.findViewById(R.id.tv_name);
            tvProgress = itemView.findViewById(R.id.tv_progress);
            tvTotal = itemView.findViewById(R.id.tv_total);
            progressBar = itemView.findViewById(R.id.progress_bar_value);
            // The result is assigned to a RelativeLayout field, so the ll_show_progress view in
            // item_restore_data must be a RelativeLayout at runtime.
            llShowProgress = itemView.findViewById(R.id.ll_show_progress);
        }
    }
}
