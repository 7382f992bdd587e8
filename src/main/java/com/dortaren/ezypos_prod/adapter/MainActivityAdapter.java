/*
 * Draws the main menu as colored cards, one per MainItem, and passes a tapped item to the
 * registered IClickMainActivity. Each card's background comes from the item's color string and its
 * icon from the item's icon array, with a second icon for switch items that are enabled. The SYNC
 * entry also shows how many sales are pending upload, a number fixed at construction.
 * updateMenuItem swaps in a new version of an item matched by its EMenuItem and redraws that card.
 */
package com.dortaren.ezypos_prod.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.EMenuItem;
import com.dortaren.ezypos_prod.models.MainItem;

import java.util.List;

public class MainActivityAdapter extends RecyclerView.Adapter<MainActivityAdapter.MainActivityViewHolder> {

    private Context context;
    private List<MainItem> listItem;
    /**
     * Number of sales still to upload, set only in the constructor, so the card text changes only
     * with a new adapter.
     */
    private int pendingSale;
    public IClickMainActivity clickMainActivity;

    public MainActivityAdapter(Context context, List<MainItem> listItem, int pendingSale) {
        this.context = context;
        this.listItem = listItem;
        this.pendingSale = pendingSale;
    }

    public int ttlPendingPostSale() {
        return pendingSale;
    }

    public void setClickMainActivity(IClickMainActivity clickMainActivity) {
        this.clickMainActivity = clickMainActivity;
    }

    @NonNull
    @Override
    public MainActivityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MainActivityAdapter.MainActivityViewHolder(
                LayoutInflater.from(context).inflate(R.layout.item_main, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MainActivityViewHolder vh, int position) {
        MainItem item = listItem.get(position);
        // Color.parseColor throws IllegalArgumentException when the color string is not in a form
        // it can parse.
        vh.mainItem.setCardBackgroundColor(Color.parseColor(item.getItem_color()));
        vh.tvTitle.setText(item.getItem_name());
        // The string "#ECECEC" is matched case-sensitively, so "#ececec" keeps the layout's
        // default text color.
        if (item.getItem_color().equals("#ECECEC")) {
            vh.tvTitle.setTextColor(Color.parseColor("#000000"));
        }

        // Non-switch items use index 0 of the icon array; switch items use index 1 when enabled
        // and 0 when not, so a switch item needs at least two icons.
        if (!item.isSwitch()) {
            vh.ivItem.setImageResource(item.getItem_icon()[0]);
        } else {
            vh.ivItem.setImageResource(item.isEnable()  ? item.getItem_icon()[1] : item.getItem_icon()[0]);
        }

        if (item.getMenuItem() == EMenuItem.SYNC) {
            vh.llPendingSale.setVisibility(View.VISIBLE);
            // The message is written only for a positive count, e.g. 3 gives "3 Pending sale
            // waiting to be upload".
            if (pendingSale > 0) {
                vh.tvPendingSale.setText(pendingSale +" Pending sale waiting to be upload");
            }
        } else {
            vh.llPendingSale.setVisibility(View.GONE);
        }
    }

    public void updateMenuItem(MainItem item) {
        // Items are matched by their EMenuItem only; the first match is replaced, and an item with
        // no match is ignored.
        int index = -1;
        for (int i=0; i< listItem.size(); i++) {
            if (item.getMenuItem() == listItem.get(i).getMenuItem()) {
                index = i;
                break;
            }
        }
        if (index > -1) {
            listItem.set(index, item);
            notifyItemChanged(index);
        }
    }

    @Override
    public int getItemCount() {
        return listItem != null ? listItem.size() : 0;
    }

    public class MainActivityViewHolder extends RecyclerView.ViewHolder {

        private static final String TAG = "MainActivityViewHolder";
        CardView mainItem;
        ImageView ivItem;
        TextView tvTitle;
        LinearLayout llPendingSale;
        TextView tvPendingSale;

        public MainActivityViewHolder(@NonNull View itemView) {
            super(itemView);
            mainItem = itemView.findViewById(R.id.item_main);
            ivItem = itemView.findViewById(R.id.item_iv);
            tvTitle = itemView.findViewById(R.id.item_tv_title);
            llPendingSale = itemView.findViewById(R.id.ll_pending_post_sale);
            tvPendingSale = itemView.findViewById(R.id.tv_pending_post_sale);

            // listItem is read at click time, so the item passed is the one at the holder's
            // current position, including any replacement made by updateMenuItem.
            mainItem.setOnClickListener(view -> {
                if (clickMainActivity != null) {
                    Log.d(TAG, "MainActivityViewHolder: ");
                    // A NO_POSITION index of -1 after removal or during layout is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    clickMainActivity.OnClickMainActivity(listItem.get(getAdapterPosition()));
                }
            });
        }
    }

    public interface IClickMainActivity {
        void OnClickMainActivity(MainItem item);
    }
}
