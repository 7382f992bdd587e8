/*
 * Binds a list of sales receipts to RecyclerView rows for a closing report, keeping the full list
 * in listItem and the rows actually shown in listItemFilter. setListItem points both fields at the
 * same list, and setIsShowRefunded later replaces only listItemFilter, so row positions always
 * index listItemFilter. At most one row is expanded at a time, tracked by mExpandedPosition;
 * expanding or collapsing reports a detail height to the host through IRePrintReceipt so it can
 * resize the list. Row checkboxes set a check flag on each cart, which getSelectedItem reads back,
 * and the reprint button hands the row's cart to the host.
 */
package com.dortaren.ezypos_prod.ezypos_module.close_report_module.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CloseReportAdapter extends RecyclerView.Adapter<CloseReportAdapter.CloseReportViewHolder> {
    /**
     * Adapter position of the single expanded row, or -1 when no row is expanded.
     */
    private int mExpandedPosition = -1;
    private Context context;
    private IRePrintReceipt rePrintReceipt;
    /**
     * Last state of a "check all" box, reapplied to every row's chkAll on bind so all rows show
     * the same value.
     */
    private boolean isCheckAll = false;
    private boolean isBtnRePrintEnable = true;

    /**
     * Full receipt list; check-all, getSelectedItem and the refund filter all read from it.
     */
    private List<MdlWholePackCart> listItem;
    /**
     * Displayed rows; may be the very same list object as listItem, which onRefreshItem detects by
     * reference.
     */
    private List<MdlWholePackCart> listItemFilter;
    private boolean isSelect;
    private RecyclerView listViewContainer;

    public CloseReportAdapter(Context context,RecyclerView listViewContainer, IRePrintReceipt rePrintReceipt) {
        this.context = context;
        this.rePrintReceipt = rePrintReceipt;
        this.listViewContainer = listViewContainer;
        listItem = new ArrayList<>();
        listItemFilter = new ArrayList<>();
        isBtnRePrintEnable = true;
        mExpandedPosition = -1;
    }

    public void setEnableBtnRePrint(boolean isEnabled) {
        isBtnRePrintEnable = isEnabled;
        notifyDataSetChanged();
    }

    /**
     * Both fields share one list until a refund filter replaces listItemFilter; the expansion
     * resets because old positions no longer match the new data.
     */
    public void setListItem(List<MdlWholePackCart> listItem) {
        this.listItem = listItem;
        this.listItemFilter = listItem;
        mExpandedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * With isShow true the displayed list becomes listItem itself; otherwise it is a new list
     * holding only carts whose receipt status differs from the REFUNDED value. mExpandedPosition
     * is kept, so it may now point at a different row.
     */
    public void setIsShowRefunded(boolean isShow) {
        List<MdlWholePackCart> filteredResult = new ArrayList<>();

        if(isShow){
            filteredResult = listItem;
        } else{
            for(MdlWholePackCart cart: listItem) {
                if(!cart.getReceiptOut().getStatus().equals(CartReceipt_Constant.STATUS_RECEIPT.REFUNDED.getValue())) {
                    filteredResult.add(cart);
                }
            }
        }

        listItemFilter = filteredResult;

        notifyDataSetChanged();
    }

    public void setIsSelect(boolean isSelect) {
        this.isSelect = isSelect;
        notifyDataSetChanged();
    }

    /**
     * Scans listItem rather than the displayed rows, so checked carts hidden by the refund filter
     * are still returned.
     */
    public List<MdlWholePackCart> getSelectedItem() {
        List<MdlWholePackCart> res = new ArrayList<MdlWholePackCart>();
        for (MdlWholePackCart r : listItem) {
            if (r.isCheck()) {
                res.add(r);
            }
        }
        return res;
    }

    @Override
    public CloseReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CloseReportViewHolder(LayoutInflater.from(context).inflate(R.layout.item_close_report, parent, false));
    }

    @Override
    public void onBindViewHolder(final CloseReportViewHolder viewHolder, int position) {
        // The position indexes listItemFilter, the displayed list, not listItem.
        final MdlWholePackCart item = listItemFilter.get(position);
        MdlCartReceipt receipt = item.getReceiptOut();
        // Only the first row shows the column header, so the list reads as one table.
        if (position > 0) {
            viewHolder.llHeader.setVisibility(View.GONE);
        } else {
            viewHolder.llHeader.setVisibility(View.VISIBLE);
        }

        if (isSelect) {
            viewHolder.chkAll.setVisibility(View.VISIBLE);
            viewHolder.chkEach.setVisibility(View.VISIBLE);
        } else {
            viewHolder.chkAll.setVisibility(View.GONE);
            viewHolder.chkEach.setVisibility(View.GONE);
        }

        Date createdDT;
        // A creation date that cannot be parsed falls back to the current time, so the date cell
        // shows "now" instead of failing the bind.
        try {
            createdDT = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.parse(receipt.getCreatedDate());
        } catch (Exception e) {
            createdDT = new Date();
        }

        // Stays "-" when the closing number is zero or negative.
        String closingNo = "-";

        if (createdDT != null) {
            viewHolder.tvDate.setText(Constants.DATE_FORMAT_MINUTE_MYR.format(createdDT));
        } else
            viewHolder.tvDate.setText("-");
        viewHolder.tvReceiptID.setText(receipt.getReceiptID());
        viewHolder.tvSalesTotal.setText(String.format("%.2f", item.getTotalNetCharges()));

        if(receipt.getClosingNo() > 0) {
            closingNo = String.valueOf(receipt.getClosingNo());
        }

        viewHolder.tvClosingNo.setText(closingNo);

        // Underscores are removed for display, so a status "A_B" shows as "AB"; only the PAID
        // status gets the pending-upload suffix.
        String status_sale = receipt.getStatus().replace("_", "");
        if (receipt.getStatus().equals(CartReceipt_Constant.STATUS_RECEIPT.PAID.getValue())) {
            status_sale = status_sale + " (PENDING UPLOAD)";
        }
        viewHolder.tvStatus.setText(status_sale);

        // A receipt with no customer info is shown as a walk-in customer.
        if(receipt.getCustomerInfo() != null) {
            viewHolder.tvCustomerType.setText(!receipt.getCustomerInfo().isWalkInCustomer() ? "Member" : "Walk In Customer");
        } else {
            viewHolder.tvCustomerType.setText("Walk In Customer");
        }

        viewHolder.tvPaymentType.setText(item.getTypePayment());
        viewHolder.chkAll.setChecked(isCheckAll);
        viewHolder.chkEach.setChecked(item.isCheck());

        // Uses the holder's adapter position, the same index the expand click stores, so the check
        // matches what onClick set.
        boolean expanded = viewHolder.getAdapterPosition() == mExpandedPosition;
        viewHolder.llExpandDetail.setVisibility(expanded ? View.VISIBLE : View.GONE);
        viewHolder.ivIsExpand.setImageResource(expanded ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
        viewHolder.llExpandDetail.setActivated(expanded);

        viewHolder.btnRePrint.setEnabled(isBtnRePrintEnable);

        // Report the expanded detail height once the layout has been posted
        viewHolder.llExpandDetail.post(() -> {
            // Unspecified measure specs give the detail's full natural height; posting defers this
            // until after the bind, and only an expanded row reports, so collapsed rows never
            // overwrite the host's height.
            viewHolder.llExpandDetail.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int heightExpand = viewHolder.llExpandDetail.getMeasuredHeight();
            if(expanded)
                rePrintReceipt.onSetHeightListReceiptFromAdapter(heightExpand);
        });
    }

    /**
     * Finds the displayed row by case-insensitive receipt ID and swaps in the new cart; if no
     * displayed row has that ID, nothing changes.
     */
    public void onRefreshItem(MdlWholePackCart cart) {
        int index = -1;
        for(int i=0; i<listItemFilter.size(); i++) {
            if(cart.getReceiptOut().getReceiptID().equalsIgnoreCase(listItemFilter.get(i).getReceiptOut().getReceiptID())){
                index = i;
                break;
            }
        }

        if(index > -1) {
            MdlWholePackCart old = listItemFilter.get(index);
            listItemFilter.set(index, cart);
            // Reference comparison: when both fields are the same list the set above already
            // updated it, otherwise the old cart object is replaced in listItem too so both lists
            // agree.
            if(listItem != listItemFilter) {
                for(int i=0; i<listItem.size(); i++) {
                    if(listItem.get(i) == old) {
                        listItem.set(i, cart);
                        break;
                    }
                }
            }
            notifyItemChanged(index);
        }
    }

    @Override
    public int getItemCount() {
        return listItemFilter != null ? listItemFilter.size() : 0;
    }

    public class CloseReportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout llMainView, llHeader, llExpandDetail;
        TextView tvDate, tvReceiptID, tvSalesTotal, tvClosingNo, tvStatus, tvCustomerType, tvPaymentType;
        Button btnExpand;
        ImageView ivIsExpand;
        CheckBox chkAll, chkEach;
        Button btnRePrint;

        public CloseReportViewHolder(View itemView) {
            super(itemView);
            llMainView = itemView.findViewById(R.id.ll_main_view);
            llHeader = itemView.findViewById(R.id.ll_header_item);
            llExpandDetail = itemView.findViewById(R.id.ll_expand_detail);

            tvDate = itemView.findViewById(R.id.tv_date_item);
            tvReceiptID = itemView.findViewById(R.id.tv_receipt_id_item);
            tvSalesTotal = itemView.findViewById(R.id.tv_total_sales_item);
            tvClosingNo = itemView.findViewById(R.id.tv_receipt_closing_no);
            tvStatus = itemView.findViewById(R.id.tv_status_item);
            tvCustomerType = itemView.findViewById(R.id.tv_type_customer_item);
            tvPaymentType = itemView.findViewById(R.id.tv_type_payment);

            btnExpand = itemView.findViewById(R.id.btn_expand);
            ivIsExpand = itemView.findViewById(R.id.iv_is_expand);
            chkAll = itemView.findViewById(R.id.chk_all_item);
            chkEach = itemView.findViewById(R.id.chk_each_item);
            btnRePrint = itemView.findViewById(R.id.btn_re_print);

            chkAll.setOnClickListener(this);
            chkEach.setOnClickListener(this);
            btnRePrint.setOnClickListener(this);
            btnExpand.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_expand:
                    // Tapping the expanded row collapses it to -1; tapping any other row moves the
                    // expansion there, since only one index is stored.
                    boolean isExpand = getAdapterPosition() == mExpandedPosition;
                    mExpandedPosition = isExpand ? -1 : getAdapterPosition();

                    // A collapse reports height 0 at once; an expand gets its height later from
                    // the posted measure in onBindViewHolder after the full rebind.
                    if(mExpandedPosition < 0)
                        rePrintReceipt.onSetHeightListReceiptFromAdapter(0);

                    notifyDataSetChanged();
                    break;
                case R.id.chk_all_item:
                    // Sets the flag on every cart in listItem, including those hidden by the
                    // refund filter.
                    for (int i = 0; i < listItem.size(); i++) {
                        listItem.get(i).setCheck(((CheckBox) v).isChecked());
                    }
                    isCheckAll = ((CheckBox) v).isChecked();
                    notifyDataSetChanged();
                    break;
                case R.id.chk_each_item:
                    // The holder has no valid position while it is being removed or before layout,
                    // so the click is ignored then.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    // No rebind is needed because the clicked checkbox already shows its new
                    // state.
                    listItemFilter.get(getAdapterPosition()).setCheck(((CheckBox) v).isChecked());

                    break;
                case R.id.btn_re_print:

                    // Same guard as above, so the host never receives a cart from an invalid
                    // index.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    rePrintReceipt.onRePrintReceipt(listItemFilter.get(getAdapterPosition()));
                    break;
            }
        }
    }

    public interface IRePrintReceipt {
        void onRePrintReceipt(MdlWholePackCart item);

        void onSetHeightListReceiptFromAdapter(int heightExpand);
    }
}
