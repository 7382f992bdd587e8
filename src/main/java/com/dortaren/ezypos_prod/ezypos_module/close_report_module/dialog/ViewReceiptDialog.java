/*
 * Shows a stored sale's receipt in a near-full-screen dialog fragment and lets the user reprint
 * it, exchange its items or refund it. The cart arrives as a parcelable argument under TAG, and a
 * boolean under TAG_REFUND decides whether refund is offered. onCreateView fills the receipt
 * layout from that cart plus the current cashier's outlet details read from the local database.
 * Button presses go through onClick: reprint and the post-refund reprint go to the host through
 * IViewReceipt. Exchange and refund each ask for confirmation and then supervisor approval in a
 * child SupervisorCredentialDialog, and refund first tries to upload PAID sales through
 * uploadSale.
 */
package com.dortaren.ezypos_prod.ezypos_module.close_report_module.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.dialog.SupervisorCredentialDialog;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.request.POSTRefundSale;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.request.POSTSales;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlFloatMaintenance;
import com.dortaren.ezypos_prod.pos_system.adapter.PosSysReceiptPaymentAdapter;
import com.dortaren.ezypos_prod.request.POSTPendingFloatMaintenance;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.AccessControl_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.others.FloatMaintenance_Constant;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ViewReceiptDialog extends DialogFragment implements View.OnClickListener{
    /**
     * Used as the argument key for the parcelable cart, as the tag passed to every closeDatabase
     * call here, and as the log-style identifier of this dialog.
     */
    public static final String TAG = "ViewReceiptDialog";
    /**
     * Argument key for a boolean; when it is false or absent the refund button starts hidden, and
     * later checks can only hide it further, never show it.
     */
    public static final String TAG_REFUND = "ViewReceiptRefund";

    /**
     * Formats for the receipt's date and 12-hour time with an AM/PM marker, e.g. a receipt created
     * at 14:05:09 shows its time as 02:05:09 PM.
     */
    private static final DateFormat DATE_FORMAT_ONLY = new SimpleDateFormat("dd/MM/yyyy");
    private static final DateFormat DATE_FORMAT_TIME = new SimpleDateFormat("hh:mm:ss aa");

    /**
     * Implemented by the host; setCallback must be called before any reprint, exchange or refund
     * path runs, since each calls it directly.
     */
    public interface IViewReceipt {
        void onViewReceiptRePrint(MdlWholePackCart wholePackCart);
        void onExchangeItemViewReceipt(String receiptId);
        void onRefreshViewReceiptRePrint(String receiptId);
    }

    /**
     * Taken from the inflated view and reused by onClick, the refund callbacks and uploadSale to
     * build dialogs and database helpers.
     */
    private Context context;

    /**
     * The sale being shown, read from the arguments; after a successful refund it is replaced by a
     * copy reloaded from the database.
     */
    private MdlWholePackCart wholePackCart;

    private Button btnRePrint, btnRefund, btnExchangeItem;

    private boolean isRefunded = false;

    private IViewReceipt callback;
    public void setCallback(IViewReceipt callback) {
        this.callback = callback;
    }

    /**
     * Sizes the window here rather than in onCreateView because window attributes are applied to
     * the dialog once it exists. The window keeps 95% of the screen in each direction, e.g.
     * 1080x1920 pixels gives margins of 54 and 96 and a 1026x1824 dialog, centred.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Returns early when there is no dialog or no window to size.
        if (getDialog() == null)
            return;

        if (getDialog().getWindow() == null)
            return;

        //Get the screen size
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        //Calculate the width and height minus the borders
        int maxWidth = (int)(((double)width)*0.05d);
        int maxHeight = (int)(((double)height)*0.05d);

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = width - maxWidth;
        params.height = height - maxHeight;
        params.gravity = Gravity.CENTER;

        getDialog().getWindow().setAttributes(params);
        // A transparent window background lets the layout's own background and shape show, and
        // ADJUST_RESIZE shrinks the window when the soft keyboard opens.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        // Builds the whole receipt once at creation: buttons, the product list, outlet header and
        // footer, totals, and a payment section that depends on the payment type. Nothing is
        // filled when the arguments or the cart are missing, leaving the layout's default text.
        View v = inflater
                .inflate(R.layout.view_receipt_dialog, container,false);
        context = v.getContext();
        v.findViewById(R.id.btn_dismiss).setOnClickListener(this);

        btnRePrint = v.findViewById(R.id.btn_re_print);
        btnRefund = v.findViewById(R.id.btn_refund);
        btnExchangeItem = v.findViewById(R.id.btn_exchange_item);

        btnRePrint.setOnClickListener(this);
        btnExchangeItem.setOnClickListener(this);
        btnRefund.setOnClickListener(this);

        RecyclerView listView = v.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(v.getContext(),
                LinearLayoutManager.VERTICAL, false));
        // The list's size does not change with its content, so RecyclerView can skip re-measuring
        // it when items are set.
        listView.setHasFixedSize(true);
        PosSysReceiptPaymentAdapter adapter = new PosSysReceiptPaymentAdapter(v.getContext());
        listView.setAdapter(adapter);

        if (getArguments() != null) {
            wholePackCart = getArguments().getParcelable(TAG);

            if (wholePackCart != null) {

                // Button visibility is settled in order: refund starts from the TAG_REFUND flag, a
                // REFUNDED receipt hides refund and exchange and retitles the dialog, otherwise
                // exchange is hidden once the receipt's exchange count is above zero. Last, a net
                // total of zero hides refund whatever came before.
                btnRefund.setVisibility(getArguments().getBoolean(TAG_REFUND) ? View.VISIBLE : View.GONE);
                if (wholePackCart.getReceiptOut().getStatus().equals(CartReceipt_Constant.STATUS_RECEIPT.REFUNDED.getValue())) {
                    ((TextView)v.findViewById(R.id.tv_title)).setText(CartReceipt_Constant.STATUS_RECEIPT.REFUNDED.getValue());
                    btnRefund.setVisibility(View.GONE);
                    btnExchangeItem.setVisibility(View.GONE);
                } else {
                    btnExchangeItem.setVisibility(wholePackCart.getReceiptOut().getExchangeItem() > 0 ? View.GONE : View.VISIBLE);
                }

                if (wholePackCart.getTotalNetCharges() == 0)
                    btnRefund.setVisibility(View.GONE);

                // The cashier row is read once and the database closed at once; the returned info
                // is used for the rest of this method.
                DownloadedDataSqlHelper downloadedDataSqlHelper = new DownloadedDataSqlHelper(v.getContext());
                MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(downloadedDataSqlHelper);
                downloadedDataSqlHelper.closeDatabase(downloadedDataSqlHelper, TAG);

                TextView tvCompanyName = (TextView)v.findViewById(R.id.tv_company_name);
                TextView tvCompanyAddress = (TextView)v.findViewById(R.id.tv_company_address);
                tvCompanyName.setText(cashierInfo.getOutletName());
                String header = "";
                header +=  cashierInfo.getHeaderReceipt1().equals("") ? "" : cashierInfo.getHeaderReceipt1();
                header += cashierInfo.getHeaderReceipt2().equals("") ? "" : "\n" + cashierInfo.getHeaderReceipt2();
                header += cashierInfo.getHeaderReceipt3().equals("") ? "" : "\n" + cashierInfo.getHeaderReceipt3();
                header += cashierInfo.getHeaderReceipt4().equals("") ? "" : "\n" + cashierInfo.getHeaderReceipt4();
                header += cashierInfo.getHeaderReceipt5().equals("") ? "" : "\n" + cashierInfo.getHeaderReceipt5();
                tvCompanyAddress.setText(header);
                ((TextView)v.findViewById(R.id.tv_company_tel)).setText(cashierInfo.getOutletTel());
                ((TextView)v.findViewById(R.id.tv_company_fax)).setText(cashierInfo.getOutletFax());

                //RECEIPT
                Date dtReceipt = null;
                // The created date is stored with milliseconds; if it cannot be parsed, dtReceipt
                // stays null and the date and time fields are left untouched.
                try {
                    dtReceipt = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS
                            .parse(wholePackCart.getReceiptOut().getCreatedDate());
                } catch (ParseException e) {
                    // an unparseable date leaves the date and time fields as they are
                }

                if (dtReceipt != null) {
                    ((TextView)v.findViewById(R.id.tv_date_receipt))
                            .setText(DATE_FORMAT_ONLY.format(dtReceipt));
                    ((TextView)v.findViewById(R.id.tv_time_receipt))
                            .setText(DATE_FORMAT_TIME.format(dtReceipt));
                }
                ((TextView)v.findViewById(R.id.tv_receipt_id))
                        .setText(String.valueOf(wholePackCart.getReceiptOut().getRun_no()));
                ((TextView)v.findViewById(R.id.tv_terminal)).setText(cashierInfo.getTerminal());
                //cart
                if (!wholePackCart.getReceiptOut().getTableNo().equals("")) {
                    // The table row is shown only for receipts that carry a table number; an empty
                    // string hides it.
                    v.findViewById(R.id.ll_table).setVisibility(View.VISIBLE);
                    ((TextView)v.findViewById(R.id.tv_table_code))
                            .setText(wholePackCart.getReceiptOut().getTableNo());
                } else {
                    v.findViewById(R.id.ll_table).setVisibility(View.GONE);
                }
                ((TextView)v.findViewById(R.id.tv_cashier_name)).setText(cashierInfo.getNameCashier());
                ((TextView)v.findViewById(R.id.tv_ttl_volume_cart))
                        .setText(String.valueOf(wholePackCart.getTotalVolume()));
                ((TextView)v.findViewById(R.id.tv_receipt_ttl_volume_cart))
                        .setText(String.valueOf(wholePackCart.getTotalVolume()));
                ((TextView)v.findViewById(R.id.tv_ttl_sales_cart))
                        .setText(Utils.setDecimal2Points(wholePackCart.getTotalCharges()));
                ((TextView)v.findViewById(R.id.tv_receipt_ttl_sales_cart))
                        .setText(Utils.setDecimal2Points(wholePackCart.getTotalCharges()));
                ((TextView)v.findViewById(R.id.tv_ttl_round_adjust))
                        .setText(wholePackCart.getTotalRoundingAdjustment());
                ((TextView)v.findViewById(R.id.tv_receipt_ttl_round_adjust))
                        .setText(wholePackCart.getTotalRoundingAdjustment());
                //service charge
                ((TextView)v.findViewById(R.id.tv_percentage_service_charge))
                        .setText(Utils.setDecimalShow(Double.valueOf(wholePackCart.getReceiptOut().getServiceCharges())));
                ((TextView)v.findViewById(R.id.tv_receipt_ttl_service_charge))
                        .setText(Utils.setDecimal2Points(wholePackCart.getTotalServiceCharges()));
                //sst
                ((TextView)v.findViewById(R.id.tv_percentage_sst))
                        .setText(Utils.setDecimalShow(Double.valueOf(wholePackCart.getReceiptOut().getSst_percent())));
                ((TextView)v.findViewById(R.id.tv_ttl_sst)).setText(Utils.setDecimal2Points(wholePackCart.getTotalSST()));
                //voucher
                ((TextView)v.findViewById(R.id.tv_title_voucher))
                        .setVisibility(wholePackCart.getReceiptOut().getCashVoucherSerialNo().length() > 0 ? View.VISIBLE : View.GONE);
                ((TextView)v.findViewById(R.id.tv_receipt_voucher_total))
                        .setVisibility(wholePackCart.getReceiptOut().getCashVoucherSerialNo().length() > 0 ? View.VISIBLE : View.GONE);
                ((TextView)v.findViewById(R.id.tv_receipt_voucher_total))
                        .setText("-" + Utils.setDecimal2Points((float) wholePackCart.getReceiptOut().getCashVoucherAmount()));

                ((TextView)v.findViewById(R.id.tv_net_total))
                        .setText(Utils.setDecimal2Points(wholePackCart.getTotalNetCharges()));
                ((TextView)v.findViewById(R.id.tv_receipt_net_total))
                        .setText(Utils.setDecimal2Points(wholePackCart.getTotalNetCharges()));
                //payment
                ((TextView)v.findViewById(R.id.tv_payment_method))
                        .setText(wholePackCart.getTypePayment());

                // Only a payment type of exactly "CASH" shows received and change amounts. Change
                // is payment minus net total, e.g. 50.00 paid on a net total of 42.30 shows 7.70,
                // and the transaction number views are hidden.
                if (wholePackCart.getTypePayment().equals("CASH")) {
                    v.findViewById(R.id.ll_calc_change).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.tv_title_received_cash).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.tv_title_change_cash).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.tv_title_trxn_no).setVisibility(View.GONE);
                    v.findViewById(R.id.tv_received_cash).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.tv_receipt_received_cash).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.tv_receipt_change_cash).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.tv_change_cash).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.tv_title_trxn_no).setVisibility(View.GONE);
                    v.findViewById(R.id.tv_trxn_no).setVisibility(View.GONE);

                    ((TextView)v.findViewById(R.id.tv_received_cash))
                            .setText(Utils.setDecimal2Points(wholePackCart.getTotalPayment()));
                    ((TextView)v.findViewById(R.id.tv_receipt_received_cash))
                            .setText(Utils.setDecimal2Points(wholePackCart.getTotalPayment()));

                    ((TextView)v.findViewById(R.id.tv_change_cash))
                            .setText(Utils.setDecimal2Points(wholePackCart.getTotalPayment()
                                    - wholePackCart.getTotalNetCharges()));
                    ((TextView)v.findViewById(R.id.tv_receipt_change_cash))
                            .setText(Utils.setDecimal2Points(wholePackCart.getTotalPayment()
                                    - wholePackCart.getTotalNetCharges()));
                } else {
                    // Non-cash payments hide the received and change rows and show a transaction
                    // number instead.
                    v.findViewById(R.id.ll_calc_change).setVisibility(View.GONE);
                    v.findViewById(R.id.tv_title_received_cash).setVisibility(View.GONE);
                    v.findViewById(R.id.tv_title_change_cash).setVisibility(View.GONE);
                    v.findViewById(R.id.tv_receipt_received_cash).setVisibility(View.GONE);
                    v.findViewById(R.id.tv_receipt_change_cash).setVisibility(View.GONE);

                    // The transaction number prefers the Gkash transaction number, then the Gkash
                    // receipt reference; when both are empty the title and value are hidden and
                    // the value is set to an empty string.
                    String trxnNo = "";
                    if (!wholePackCart.getReceiptOut().getGkashTrxnNo().equals(""))
                        trxnNo = wholePackCart.getReceiptOut().getGkashTrxnNo();
                    else if (!wholePackCart.getReceiptOut().getGkashReceiptReferenceNo().equals("")) {
                        trxnNo = wholePackCart.getReceiptOut().getGkashReceiptReferenceNo();
                    } else {
                        v.findViewById(R.id.tv_title_trxn_no).setVisibility(View.GONE);
                        v.findViewById(R.id.tv_trxn_no).setVisibility(View.GONE);
                    }

                    ((TextView)v.findViewById(R.id.tv_trxn_no))
                            .setText(trxnNo);
                }

                // Hands the receipt's product list to the adapter created above, which fills the
                // RecyclerView.
                adapter.setListItem(wholePackCart.getReceiptOut().getListProduct());

                //footer
                String footer = "";
                // Footer lines are joined by the same rule as the header: empty lines skipped, a
                // newline before each line after the first.
                footer +=  cashierInfo.getFooterReceipt1().equals("") ? "" : cashierInfo.getFooterReceipt1();
                footer += cashierInfo.getFooterReceipt2().equals("") ? "" : "\n" + cashierInfo.getFooterReceipt2();
                footer += cashierInfo.getFooterReceipt3().equals("") ? "" : "\n" + cashierInfo.getFooterReceipt3();
                footer += cashierInfo.getFooterReceipt4().equals("") ? "" : "\n" + cashierInfo.getFooterReceipt4();
                footer += cashierInfo.getFooterReceipt5().equals("") ? "" : "\n" + cashierInfo.getFooterReceipt5();
                ((TextView)v.findViewById(R.id.tv_company_footer)).setText(footer);
            }
        }

        return v;
    }

    /**
     * Each click builds a fresh AlertDialog and opens a database helper, and that helper is closed
     * after the switch whichever case ran. The dialog callbacks run later and open their own
     * helpers where they need one.
     */
    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog alert = builder.create();

        DownloadedDataSqlHelper downloadedDataSqlHelper = new DownloadedDataSqlHelper(context);
        // Read at click time and captured by the refund flow, so the refund request uses the
        // cashier current when refund was pressed.
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(downloadedDataSqlHelper);

        switch (v.getId()) {
            case R.id.btn_dismiss:
                // Allowing state loss lets the dismiss go through even after the host has saved
                // its state.
                dismissAllowingStateLoss();
                break;
            case R.id.btn_re_print:
                // Reprint and refund stay disabled after this until enableAction(true) is called;
                // nothing in this class calls it with true.
                enableAction(false);
                callback.onViewReceiptRePrint(wholePackCart);
                break;
            case R.id.btn_exchange_item:
                // setButton and setButton2 fill the positive and negative buttons of the old
                // AlertDialog API; only the positive one leads on to supervisor approval.
                alert.setTitle("Attention");
                alert.setMessage("Are you sure want to do exchange item for this sale.");
                alert.setCancelable(true);

                alert.setButton("exchange item", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        alert.dismiss();

                        // A child transaction ties the credential dialog to this fragment, so it
                        // is shown over the receipt. It cannot be cancelled, so the user must
                        // finish or leave the credential step.
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        SupervisorCredentialDialog supervisorCredentialDialog = new SupervisorCredentialDialog();
                        supervisorCredentialDialog.setCancelable(false);
                        // Exchange needs the EXCHANGE_ITEM access right; on approval this dialog
                        // closes first and then the host gets the receipt ID to start the
                        // exchange.
                        supervisorCredentialDialog.setISupervisorCredential(AccessControl_Constant.ACCESS_CONTROL.EXCHANGE_ITEM, new SupervisorCredentialDialog.IResultFromSupervisorCredential() {
                            @Override
                            public void onAllowed(String value) {
                                dismissAllowingStateLoss();
                                callback.onExchangeItemViewReceipt(wholePackCart.getReceiptOut().getReceiptID());
                            }
                        });
                        supervisorCredentialDialog.show(ft, "SupervisorCredentialDia");
                    }
                });

                alert.setButton2("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alert.dismiss();
                    }
                });

                alert.show();
                break;
            case R.id.btn_refund:
                //upload pending paid sales first
                if (CartReceipt_Constant.getReceiptOnStatus(downloadedDataSqlHelper, CartReceipt_Constant.STATUS_RECEIPT.PAID).size() > 0) {
                    uploadSale();
                }

                if (CartReceipt_Constant.getReceiptOnStatus(downloadedDataSqlHelper, CartReceipt_Constant.STATUS_RECEIPT.PAID).size() > 0)
                    break;

                alert.setTitle("Attention");
                // The prompt shows the receipt ID and the net total in RM, the amount that would
                // be refunded.
                alert.setMessage("Are you sure want to do refund for this sale "
                        + wholePackCart.getReceiptOut().getReceiptID() + " with \nRM " + Utils
                        .setDecimal2Points(wholePackCart.getTotalNetCharges()));
                alert.setCancelable(true);

                alert.setButton("refund", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        alert.dismiss();

                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        SupervisorCredentialDialog supervisorCredentialDialog = new SupervisorCredentialDialog();
                        supervisorCredentialDialog.setCancelable(false);
                        // Refund needs the REFUND access right; on approval POSTRefundSale is sent
                        // with the cart and the cashier info captured when refund was pressed.
                        supervisorCredentialDialog.setISupervisorCredential(AccessControl_Constant.ACCESS_CONTROL.REFUND, new SupervisorCredentialDialog.IResultFromSupervisorCredential() {
                            @Override
                            public void onAllowed(String value) {
                                new POSTRefundSale().requestComplete(context, new POSTRefundSale.IRefundSale() {
                                    @Override
                                    public void onRefundSale(String receiptId) {
                                        // On success this dialog closes and the host is told to
                                        // refresh. The cart is then reloaded by the returned ID
                                        // and marked REFUNDED in memory, so the reprint carries
                                        // the refunded status even if the stored row is not yet
                                        // updated.
                                        dismissAllowingStateLoss();
                                        callback.onRefreshViewReceiptRePrint(receiptId);

                                        DownloadedDataSqlHelper downloadedDataSqlHelper = new DownloadedDataSqlHelper(context);
                                        wholePackCart = UtilsWholeCart.getCart(downloadedDataSqlHelper, receiptId);
                                        wholePackCart.getReceiptOut().setStatus(CartReceipt_Constant.STATUS_RECEIPT.REFUNDED.getValue());
                                        downloadedDataSqlHelper.closeDatabase(downloadedDataSqlHelper, TAG);

                                        enableAction(false);
                                        callback.onViewReceiptRePrint(wholePackCart);
                                    }
                                }, wholePackCart, cashierInfo);
                            }
                        });
                        supervisorCredentialDialog.show(ft, "SupervisorCredentialDia");
                    }
                });

                alert.setButton2("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alert.dismiss();
                    }
                });

                alert.show();
                break;
        }

        // Closes the click's helper after every case, including the early break when PAID receipts
        // remain.
        downloadedDataSqlHelper.closeDatabase(downloadedDataSqlHelper, TAG);
    }

    /**
     * Turns only reprint and refund on or off; the exchange button is not affected.
     */
    public void enableAction(boolean isEnable) {
        btnRePrint.setEnabled(isEnable);
        btnRefund.setEnabled(isEnable);
    }

    /**
     * Uploads sales through POSTSales with an empty first argument and the member ID from shared
     * preferences, empty when none is stored. The cashier row is read and the database closed
     * before the request starts.
     */
    void uploadSale() {
        DownloadedDataSqlHelper downloadedDataSqlHelper = new DownloadedDataSqlHelper(context);
        final MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(downloadedDataSqlHelper);
        downloadedDataSqlHelper.closeDatabase(downloadedDataSqlHelper, TAG);

        new POSTSales().requestComplete("", EzyPosApplication.getSharedPreferences().getString("MEMBER_ID", ""), cashierInfo, context, new POSTSales.ICompletePOSTSales() {
            @Override
            public void onCompletePOSTSales() {
                // Runs after the sales upload reports completion, opening a fresh helper for the
                // follow-up queries.
                DownloadedDataSqlHelper downloadedDataSqlHelper = new DownloadedDataSqlHelper(context);
                // Loads receipts now in POST status and attaches each one's products from the cart
                // product table by receipt ID.
                List<MdlCartReceipt> listReceipt_PAID = CartReceipt_Constant.getReceiptOnStatus(downloadedDataSqlHelper, CartReceipt_Constant.STATUS_RECEIPT.POST);
                for (int i = 0; i < listReceipt_PAID.size(); i++) {
                    listReceipt_PAID.get(i).setListProduct(CartProduct_Constant.getCartProductOnReceiptID(downloadedDataSqlHelper, listReceipt_PAID.get(i).getReceiptID()));
                }

                // Pending float maintenance records are uploaded only when at least one POST
                // receipt exists and at least one float record is not yet uploaded.
                if (listReceipt_PAID.size() > 0) {
                    List<MdlFloatMaintenance> listPendingFloatCash = FloatMaintenance_Constant.getFloatMaintenanceNotUpload(downloadedDataSqlHelper);
                    if (listPendingFloatCash.size() > 0) {
                        new POSTPendingFloatMaintenance().requestComplete(context, cashierInfo);
                    }
                }
            }

            // A partial sales upload triggers nothing here; the PAID check in the refund case then
            // decides whether refund may go on.
            @Override
            public void onNotFullCompleteUploadSale() {

            }
        });

    }
}
