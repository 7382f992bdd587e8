/*
 * When its view is built, opens the downloaded-data database, reads every payment type except
 * cash, closes it again, and shows the list through NonCashAdapter. A tap on a row comes back
 * through onClickPaymentType, which closes the dialog and forwards the chosen string to the
 * callback. An empty list shows the no-payment-type label, and the close button only dismisses.
 */
package com.dortaren.ezypos_prod.pos_system.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.pos_system.adapter.NonCashAdapter;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.others.PaymentType_Constant;

import java.util.List;

/**
 * Lists the terminal's non-cash payment types and hands the picked one to IPickPaymentType.
 */
public class NonCashSelectorDialog extends DialogFragment implements NonCashAdapter.IClickPaymentType {
    public static final String TAG = "NonCashSelectorDialog";

    public interface IPickPaymentType {
        void onPaymentType(String paymentType);
    }

    private IPickPaymentType callback;

    /**
     * Empty public constructor so the fragment manager can re-create the dialog; a re-created
     * instance has no callback until setCallback is called again.
     */
    public NonCashSelectorDialog() {
    }

    public void setCallback(IPickPaymentType callback) {
        this.callback = callback;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_non_cash_selector, container, false);
        Context context = v.getContext();

        // The list is read once per view creation, and the helper is closed right after the read,
        // before any row is shown.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        List<String> listPaymentType = PaymentType_Constant.getAllPaymentTypeExceptCash(dataSqlHelper);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        RecyclerView listView = v.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        listView.setAdapter(new NonCashAdapter(context, this, listPaymentType));

        // With zero non-cash types the label is shown and the list stays empty; with one or more
        // the label is removed from the layout.
        v.findViewById(R.id.tv_no_payment_type).setVisibility(listPaymentType.isEmpty() ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.btn_close).setOnClickListener(view -> dismissAllowingStateLoss());
        return v;
    }

    @Override
    public void onClickPaymentType(String paymentType) {
        // Closes before reporting; with no callback set, the choice is dropped.
        dismissAllowingStateLoss();
        if (callback != null) {
            callback.onPaymentType(paymentType);
        }
    }
}
