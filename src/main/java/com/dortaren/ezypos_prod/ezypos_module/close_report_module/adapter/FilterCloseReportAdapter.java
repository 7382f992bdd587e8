/*
 * Shows a list of integer closing numbers as tappable items in a RecyclerView and reports the
 * tapped number to the host through IClickClosingNo. When the items are laid out by a
 * FlexboxLayoutManager, each one keeps its own width and aligns to the end of its line.
 * setListItem only stores the list, so a change appears only after the caller notifies the
 * adapter.
 */
package com.dortaren.ezypos_prod.ezypos_module.close_report_module.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignSelf;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.dortaren.ezypos_prod.R;

import java.util.ArrayList;
import java.util.List;

public class FilterCloseReportAdapter extends RecyclerView.Adapter<FilterCloseReportAdapter.FilterCloseReportViewHolder> {
    private Context context;
    private List<Integer> listItem;
    private IClickClosingNo clickClosingNoListener;

    public FilterCloseReportAdapter(Context context, IClickClosingNo clickClosingNoListener) {
        this.context = context;
        listItem = new ArrayList<>();
        this.clickClosingNoListener = clickClosingNoListener;
    }

    @Override
    public FilterCloseReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FilterCloseReportViewHolder(LayoutInflater.from(context).inflate(R.layout.item_filter_close_report, parent, false));
    }

    @Override
    public void onBindViewHolder(FilterCloseReportViewHolder viewHolder, int position) {
        int item = listItem.get(position);

        viewHolder.tvItem.setText(String.valueOf(item));

        // Only Flexbox layout params are adjusted; under any other layout manager the params are
        // left as they are.
        ViewGroup.LayoutParams lp = viewHolder.mainView.getLayoutParams();
        if (lp instanceof FlexboxLayoutManager.LayoutParams) {
            FlexboxLayoutManager.LayoutParams flLp = (FlexboxLayoutManager.LayoutParams) lp;
            // Flex grow 0 keeps each item at its own width instead of stretching to fill the line.
            flLp.setFlexGrow(0.f);
            flLp.setAlignSelf(AlignSelf.FLEX_END);
        }
    }

    @Override
    public int getItemCount() {
        return listItem != null ? listItem.size() : 0;
    }

    /**
     * Replaces the list by reference and triggers no RecyclerView update.
     */
    public void setListItem(List<Integer> listItem) {
        this.listItem = listItem;
    }

    public class FilterCloseReportViewHolder extends RecyclerView.ViewHolder {
        FlexboxLayout mainView;
        TextView tvItem;

        public FilterCloseReportViewHolder(View itemView) {
            super(itemView);
            mainView = itemView.findViewById(R.id.ll_main_view);
            tvItem = itemView.findViewById(R.id.tv_item);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps while the holder has no valid position, such as during removal;
                    // otherwise sends the closing number stored at that position.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    clickClosingNoListener.onClickClosingNo(listItem.get(getAdapterPosition()));
                }
            });
        }
    }

    public interface IClickClosingNo {
        void onClickClosingNo(int closingNo);
    }
}
