/*
 * Shows one row per past close report with its closing number, date and sales count. Each row
 * holds a nested CloseReportAdapter for that closing's sales. Tapping expand does not load
 * anything itself. It asks the host through IViewCloseReportCloseReport, and the host answers by
 * calling updateSalesItem, which stores the sales and marks that report as the single expanded
 * one. After laying out the expanded list, the adapter reports its height so the host can size its
 * own list. Collapsing reports a height of 0. Reprint taps on the nested receipts go straight to
 * the IRePrintReceipt passed in.
 */
package com.dortaren.ezypos_prod.ezypos_module.close_report_module.adapter.view_close_report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.adapter.CloseReportAdapter;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.close_report.MdlCloseReport;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists past close reports. Expanding one asks the host for its sales, which are then shown in a
 * nested CloseReportAdapter; only one report is expanded at a time.
 */
public class ViewCloseReportCloseReportAdapter extends RecyclerView.Adapter<ViewCloseReportCloseReportAdapter.ViewCloseReportViewHolder> {
    private final Context context;
    private final IViewCloseReportCloseReport callback;
    /**
     * Handed to every nested CloseReportAdapter, so receipt taps inside any report reach the same
     * listener.
     */
    private final CloseReportAdapter.IRePrintReceipt rePrintReceipt;
    private List<MdlCloseReport> listItem = new ArrayList<>();
    /**
     * -1 means no report is expanded. It is compared with each report's closing number.
     */
    private int expandedClosingNo = -1;

    public ViewCloseReportCloseReportAdapter(Context context, IViewCloseReportCloseReport callback, CloseReportAdapter.IRePrintReceipt rePrintReceipt) {
        this.context = context;
        this.callback = callback;
        this.rePrintReceipt = rePrintReceipt;
    }

    /**
     * The list is kept as given, not copied. The update methods below write into these same report
     * objects.
     */
    public void setListItem(List<MdlCloseReport> listItem) {
        this.listItem = listItem;
        notifyDataSetChanged();
    }

    /**
     * Shows the sales of one closing under its report and expands that report.
     */
    public void updateSalesItem(int closingNo, List<MdlWholePackCart> listSales) {
        // When no report has that closing number, nothing changes and any earlier expansion stays
        // as it was.
        for (int i = 0; i < listItem.size(); i++) {
            if (listItem.get(i).getCloseReport() == closingNo) {
                listItem.get(i).setListReceipt(listSales);
                expandedClosingNo = closingNo;
                notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Replaces a receipt, matched by receipt id, in whichever report holds it.
     */
    public void updateItem(MdlWholePackCart cart) {
        for (int i = 0; i < listItem.size(); i++) {
            List<MdlWholePackCart> listSales = listItem.get(i).getListReceipt();
            // Reports whose sales were never loaded have a null list and are skipped.
            for (int j = 0; listSales != null && j < listSales.size(); j++) {
                // Receipt ids are compared ignoring case. The first match is replaced and the
                // search stops.
                if (listSales.get(j).getReceiptOut().getReceiptID().equalsIgnoreCase(cart.getReceiptOut().getReceiptID())) {
                    listSales.set(j, cart);
                    // Only the report row holding the receipt is rebound, which rebuilds its
                    // nested list.
                    notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    @Override
    public ViewCloseReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewCloseReportViewHolder(LayoutInflater.from(context).inflate(R.layout.item_view_close_report, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewCloseReportViewHolder holder, int position) {
        MdlCloseReport item = listItem.get(position);
        holder.tvClosingNo.setText(String.valueOf(item.getCloseReport()));
        holder.tvDate.setText(item.getCreatedDT());

        // A report is shown expanded only when it is the expanded closing number and its sales
        // have been loaded.
        boolean expanded = item.getCloseReport() == expandedClosingNo && item.getListReceipt() != null;
        holder.listView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        // Collapsed rows get an empty list, so a recycled holder never keeps showing another
        // report's sales.
        holder.adapter.setListItem(expanded ? item.getListReceipt() : new ArrayList<>());
        // The count stays blank until that report's sales have been loaded at least once. After
        // that it shows even when collapsed.
        holder.tvSalesCount.setText(item.getListReceipt() != null ? String.valueOf(item.getListReceipt().size()) : "");

        if (expanded) {
            // The host resizes its list by the height the nested sales take once laid out.
            holder.listView.post(() -> {
                holder.listView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                callback.onSetHeightListCloseReportFromAdapter(holder.listView.getMeasuredHeight());
            });
        }
    }

    @Override
    public int getItemCount() {
        return listItem != null ? listItem.size() : 0;
    }

    public class ViewCloseReportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tvClosingNo, tvDate, tvSalesCount;
        Button btnExpand, btnRePrint;
        RecyclerView listView;
        CloseReportAdapter adapter;

        public ViewCloseReportViewHolder(View itemView) {
            super(itemView);
            tvClosingNo = itemView.findViewById(R.id.tv_closing_no);
            tvDate = itemView.findViewById(R.id.tv_date_item);
            tvSalesCount = itemView.findViewById(R.id.tv_total_sales_item);
            btnExpand = itemView.findViewById(R.id.btn_expand);
            btnRePrint = itemView.findViewById(R.id.btn_re_print);
            listView = itemView.findViewById(R.id.list_view);
            listView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
            adapter = new CloseReportAdapter(context, listView, rePrintReceipt);
            listView.setAdapter(adapter);

            btnExpand.setOnClickListener(this);
            btnRePrint.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps on a holder that is being removed or not yet bound are ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            int closingNo = listItem.get(getAdapterPosition()).getCloseReport();
            switch (v.getId()) {
                case R.id.btn_expand:
                    // Tapping the expanded report collapses it and reports a height of 0. Tapping
                    // another report only asks the host to load its sales, and the expansion
                    // happens when the host calls updateSalesItem.
                    if (closingNo == expandedClosingNo) {
                        expandedClosingNo = -1;
                        callback.onSetHeightListCloseReportFromAdapter(0);
                        notifyDataSetChanged();
                    } else {
                        callback.onLoadCloseReportSales(closingNo);
                    }
                    break;
                case R.id.btn_re_print:
                    // Only the closing number is passed, and the host handles the reprint itself.
                    callback.onReprintCloseReport(closingNo);
                    break;
            }
        }
    }

    public interface IViewCloseReportCloseReport {
        void onLoadCloseReportSales(int closingNo);

        void onSetHeightListCloseReportFromAdapter(int heightIncluded);

        void onReprintCloseReport(int closingNo);
    }
}
