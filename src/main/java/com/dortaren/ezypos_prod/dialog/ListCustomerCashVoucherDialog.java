/*
 * Inflates the customer cash voucher list layout and returns it; it extends plain Fragment rather
 * than DialogFragment, so a host attaches it like any fragment and no dialog window is created.
 */
package com.dortaren.ezypos_prod.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dortaren.ezypos_prod.R;

public class ListCustomerCashVoucherDialog extends Fragment {

    public static final String TAG = "ListCustomerCashVoucher";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_list_customer_cash_voucher, container, false);

        return v;
    }
}
