/*
 * Shows the closing numbers in a wrapping grid and hands the one tapped back to the host activity.
 * onCreateView reads the numbers once from the downloaded-data database, closes it, and fills the
 * adapter. The adapter then calls onClickClosingNo when a number is picked. Show all only
 * dismisses the dialog and tells the host nothing.
 */
package com.dortaren.ezypos_prod.ezypos_module.close_report_module.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.adapter.FilterCloseReportAdapter;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.adapter.view_close_report.ViewCloseReportCloseReportAdapter;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;

/**
 * Lists the closing numbers that hold sales; picking one opens that closing's sales on the host
 * screen.
 */
public class FilterCloseReportDialog extends DialogFragment implements FilterCloseReportAdapter.IClickClosingNo {
    /**
     * Also used as the log tag when the database helper is closed.
     */
    public static final String TAG = "FilterCloseReportDialog";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_filter_close_report, container, false);
        v.findViewById(R.id.btn_show_all).setOnClickListener(view -> dismissAllowingStateLoss());

        RecyclerView listView = v.findViewById(R.id.list_view);
        // FlexboxLayoutManager flows the numbers across and wraps them onto new rows, instead of
        // stacking one per row.
        listView.setLayoutManager(new FlexboxLayoutManager(v.getContext()));
        FilterCloseReportAdapter adapter = new FilterCloseReportAdapter(v.getContext(), this);

        // The helper is opened just for this one read and closed before the list is attached, so
        // the adapter already holds every item and never touches the database.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(v.getContext());
        adapter.setListItem(CartReceipt_Constant.getClosingNo(dataSqlHelper));
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
        listView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onClickClosingNo(int closingNo) {
        // The host is told only if it implements the listener, otherwise the pick is dropped; the
        // dialog is dismissed in both cases.
        if (getActivity() instanceof ViewCloseReportCloseReportAdapter.IViewCloseReportCloseReport) {
            ((ViewCloseReportCloseReportAdapter.IViewCloseReportCloseReport) getActivity()).onLoadCloseReportSales(closingNo);
        }
        dismissAllowingStateLoss();
    }
}
