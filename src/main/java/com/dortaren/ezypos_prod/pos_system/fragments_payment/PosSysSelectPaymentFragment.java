/*
 * Lets the cashier choose how to settle the current receipt and passes the choice to the
 * IActionPosSysPayment listener given in setActionPosSysPayment. onCreateView builds fixed method
 * buttons and a list of extra payment labels that LoaderPaymentType fills. It hides every non-cash
 * option when the stored cart has products but zero net charges. Most button taps in onClick go to
 * the cash path or first run a GkashTransactionLogin, which the card, tap, QR and DuitNow buttons
 * use, and post its outcome back on the main thread. Picks from the list go to the bypass
 * callback, and picks from NonCashSelectorDialog go to onChangeActionPayment.
 */
package com.dortaren.ezypos_prod.pos_system.fragments_payment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.gkash.MdlTerminalGkash;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.pos_system.adapter.NonCashAdapter;
import com.dortaren.ezypos_prod.pos_system.dialog.NonCashSelectorDialog;
import com.dortaren.ezypos_prod.pos_system.helper.IActionPosSysPayment;
import com.dortaren.ezypos_prod.request.GkashTransactionLogin;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.request.LoaderPaymentType;

import java.util.ArrayList;
import java.util.List;

public class PosSysSelectPaymentFragment extends Fragment implements NonCashSelectorDialog.IPickPaymentType, View.OnClickListener, NonCashAdapter.IClickPaymentType {
    public static final String TAG = "SelectPaymentFragment";

    /**
     * These label strings tell the listener which method a Gkash login was made for: ll_card sends
     * TAG_CREDIT_CARD, ll_paywave TAG_PHONE_PAYWAVE, ll_qr_pay TAG_SCAN_QR_CODE and ll_duit_now
     * TAG_SCAN_DUIT_NOW.
     */
    public static final String TAG_PHONE_PAYWAVE = "Card";
    public static final String TAG_DISPLAY_QR_CODE = "DISPLAY_QR_CODE";
    public static final String TAG_SCAN_QR_CODE = "QR Pay";
    public static final String TAG_SCAN_DUIT_NOW = "DUIT NOW";
    public static final String TAG_CREDIT_CARD = "CREDIT CARD";
    public static final String TAG_E_WALLET = "SelectPaymentFragment_E_WALLET";

    public static final int GKASH_CARD_PAYMENT = 1;
    public static final int GKASH_TAP_TO_PHONE = 2;
    public static final int GKASH_QR_SCANNER = 3;
    public static final int GKASH_DUIT_NOW = 4;

    private Context mContext;
    private IActionPosSysPayment actionPosSysPayment;
    private NonCashAdapter nonCashAdapter;
    /**
     * Receipt whose cart onClick loads for the Gkash request; onCreateView does not use this field
     * and reads its receipt ID from the curr_receipt_id preference instead.
     */
    private String receiptID;

    public PosSysSelectPaymentFragment() {
    }

    /**
     * Must run before any tap or pick reaches the fragment, because every callback dereferences
     * actionPosSysPayment without a null check and onClick passes receiptID to the cart lookup.
     */
    public void setActionPosSysPayment(String receiptID, IActionPosSysPayment actionPosSysPayment) {
        this.receiptID = receiptID;
        this.actionPosSysPayment = actionPosSysPayment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_payment, container, false);
        mContext = v.getContext();

        // The cart is read here, and the helper closed right away, only to decide further down
        // which payment methods to offer.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(mContext);
        String receiptID = EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", "");
        MdlWholePackCart cart = UtilsWholeCart.getCart(dataSqlHelper, receiptID);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        RecyclerView listView = v.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));
        listView.setHasFixedSize(true);
        nonCashAdapter = new NonCashAdapter(mContext, this, new ArrayList<>());
        listView.setAdapter(nonCashAdapter);

        // The callbacks are attached on every creation, so a recreated fragment gets the payment
        // types too; the explicit start is needed only on a fresh creation.
        // LoaderPaymentType.TAG_REQUEST must stay unique within this fragment's LoaderManager,
        // or another loader's data would arrive here.
        LoaderPaymentType loaderPaymentType = (LoaderPaymentType) LoaderManager.getInstance(this).initLoader(LoaderPaymentType.TAG_REQUEST, null, new LoaderManager.LoaderCallbacks<List<String>>() {
            @Override
            public Loader<List<String>> onCreateLoader(int id, Bundle args) {
                return new LoaderPaymentType(mContext);
            }

            @Override
            public void onLoadFinished(Loader<List<String>> loader, List<String> data) {
                // Replaces the adapter's rows with the loaded labels; a tap on a row comes back
                // through onClickPaymentType.
                nonCashAdapter.setLisItem(data);
            }

            @Override
            public void onLoaderReset(Loader<List<String>> loader) {

            }
        });
        if (savedInstanceState == null) {
            loaderPaymentType.startLoading();
        }

        v.findViewById(R.id.ll_cash).setOnClickListener(this);
        v.findViewById(R.id.ll_card).setOnClickListener(this);
        v.findViewById(R.id.ll_paywave).setOnClickListener(this);
        v.findViewById(R.id.ll_qr_pay).setOnClickListener(this);
        v.findViewById(R.id.ll_duit_now).setOnClickListener(this);

        // A cart with products but nothing to charge can only be settled in cash
        if (cart.getReceiptOut().getListProduct().size() > 0 && cart.getTotalNetCharges() == 0) {
            // Example: a receipt with two products and total net charges of 0 hides the four
            // electronic buttons and the label list, leaving ll_cash; a receipt with no products
            // keeps every option, even at 0.
            v.findViewById(R.id.ll_card).setVisibility(View.GONE);
            v.findViewById(R.id.ll_paywave).setVisibility(View.GONE);
            v.findViewById(R.id.ll_qr_pay).setVisibility(View.GONE);
            v.findViewById(R.id.ll_duit_now).setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onPaymentType(String paymentType) {
        actionPosSysPayment.onChangeActionPayment(paymentType);
    }

    @Override
    public void onClick(View v) {
        // Cashier and cart are loaded on every tap, cash included. The helper is closed before any
        // login request starts, so the Gkash request works only from these in-memory copies.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(mContext);
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        MdlWholePackCart mdlWholePackCart = UtilsWholeCart.getCart(dataSqlHelper, receiptID);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        switch (v.getId()) {
            case R.id.ll_cash:
                // Cash goes to the listener at once, with no Gkash login.
                actionPosSysPayment.onChangeActionPayment("PosSysCashPaymentMediat");
                break;

            case R.id.ll_card:
                // The card, DuitNow, tap and QR buttons share this pattern. A Gkash login is
                // requested with the cashier and cart. Success hands the returned terminal details
                // and the method label to onGkashActionPayment. A timeout or a no-content reply
                // both end in onGkashNoActionPayment with the same label.
                new GkashTransactionLogin().requestComplete(mContext, new GkashTransactionLogin.ICompleteGkashLogin() {
                    @Override
                    public void OnGetGkashLogin(MdlTerminalGkash response) {
                        // Posting to the main looper makes the listener run on the UI thread,
                        // whatever thread the login request calls back on.
                        new Handler(Looper.getMainLooper()).post(() -> actionPosSysPayment.onGkashActionPayment(TAG_CREDIT_CARD, response));
                    }

                    @Override
                    public void onTimeOutGkashLogin() {
                        new Handler(Looper.getMainLooper()).post(() -> actionPosSysPayment.onGkashNoActionPayment(TAG_CREDIT_CARD));
                    }

                    @Override
                    public void onNoContentGkashLogin() {
                        new Handler(Looper.getMainLooper()).post(() -> actionPosSysPayment.onGkashNoActionPayment(TAG_CREDIT_CARD));
                    }
                }, cashierInfo, mdlWholePackCart);
                break;

            case R.id.ll_duit_now:
                new GkashTransactionLogin().requestComplete(mContext, new GkashTransactionLogin.ICompleteGkashLogin() {
                    @Override
                    public void OnGetGkashLogin(MdlTerminalGkash response) {
                        new Handler(Looper.getMainLooper()).post(() -> actionPosSysPayment.onGkashActionPayment(TAG_SCAN_DUIT_NOW, response));
                    }

                    @Override
                    public void onTimeOutGkashLogin() {
                        new Handler(Looper.getMainLooper()).post(() -> actionPosSysPayment.onGkashNoActionPayment(TAG_SCAN_DUIT_NOW));
                    }

                    @Override
                    public void onNoContentGkashLogin() {
                        new Handler(Looper.getMainLooper()).post(() -> actionPosSysPayment.onGkashNoActionPayment(TAG_SCAN_DUIT_NOW));
                    }
                }, cashierInfo, mdlWholePackCart);
                break;

            case R.id.ll_paywave:
                new GkashTransactionLogin().requestComplete(mContext, new GkashTransactionLogin.ICompleteGkashLogin() {
                    @Override
                    public void OnGetGkashLogin(MdlTerminalGkash response) {
                        new Handler(Looper.getMainLooper()).post(() -> actionPosSysPayment.onGkashActionPayment(TAG_PHONE_PAYWAVE, response));
                    }

                    @Override
                    public void onTimeOutGkashLogin() {
                        new Handler(Looper.getMainLooper()).post(() -> actionPosSysPayment.onGkashNoActionPayment(TAG_PHONE_PAYWAVE));
                    }

                    @Override
                    public void onNoContentGkashLogin() {
                        new Handler(Looper.getMainLooper()).post(() -> actionPosSysPayment.onGkashNoActionPayment(TAG_PHONE_PAYWAVE));
                    }
                }, cashierInfo, mdlWholePackCart);
                break;

            case R.id.ll_qr_pay:
                new GkashTransactionLogin().requestComplete(mContext, new GkashTransactionLogin.ICompleteGkashLogin() {
                    @Override
                    public void OnGetGkashLogin(MdlTerminalGkash response) {
                        new Handler(Looper.getMainLooper()).post(() -> actionPosSysPayment.onGkashActionPayment(TAG_SCAN_QR_CODE, response));
                    }

                    @Override
                    public void onTimeOutGkashLogin() {
                        new Handler(Looper.getMainLooper()).post(() -> actionPosSysPayment.onGkashNoActionPayment(TAG_SCAN_QR_CODE));
                    }

                    @Override
                    public void onNoContentGkashLogin() {
                        new Handler(Looper.getMainLooper()).post(() -> actionPosSysPayment.onGkashNoActionPayment(TAG_SCAN_QR_CODE));
                    }
                }, cashierInfo, mdlWholePackCart);
                break;

            // These two fixed labels go straight to the bypass callback with no Gkash login, as
            // the rows of the loaded list do.
            case R.id.ll_maybank_grab_bypass:
                actionPosSysPayment.onByPassActionPayment("GRAB Pay");
                break;

            case R.id.ll_maybank_qr_bypass:
                actionPosSysPayment.onByPassActionPayment("MAYBANK QR");
                break;

            default:
                break;
        }
    }

    @Override
    public void onClickPaymentType(String item) {
        actionPosSysPayment.onByPassActionPayment(item);
    }
}
