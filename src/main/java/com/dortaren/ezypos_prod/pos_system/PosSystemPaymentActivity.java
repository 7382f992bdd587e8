/*
 * Runs the checkout for one saved receipt, from choosing a payment to returning RESULT_OK. The
 * receipt id arrives as the TAG extra and is also written to shared preferences, where the payment
 * fragment and the external payment screens read it. Cash is settled inside this screen. Non-cash
 * types either ask for a reference number or finish at once. Gkash and SmartKotak run on separate
 * screens and report back through a shared success flag that onResume checks. Every path ends in
 * onSalePaid, which moves the run number on, activates any approved cash vouchers, posts the sale,
 * optionally prints it and then calls onDonePayment.
 */
package com.dortaren.ezypos_prod.pos_system;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi;
import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.activities.QrScannerActivity;
import com.dortaren.ezypos_prod.dialog.PaymentReferenceNoDialog;
import com.dortaren.ezypos_prod.dialog.PhoneNoInputDialog;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.request.PostSaleOnPayment;
import com.dortaren.ezypos_prod.helper.EPickerPrinter;
import com.dortaren.ezypos_prod.helper.GkashTransactionEnvironment;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.cart.MdlSpecialVoucher;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.cash_voucher.MdlCashVoucher;
import com.dortaren.ezypos_prod.models.cash_voucher.MdlCashVoucherBundle;
import com.dortaren.ezypos_prod.models.gkash.MdlTerminalGkash;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterBluetooth;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterWifi;
import com.dortaren.ezypos_prod.pos_system.adapter.PosSysReceiptPaymentAdapter;
import com.dortaren.ezypos_prod.pos_system.dialog.NonCashSelectorDialog;
import com.dortaren.ezypos_prod.pos_system.dialog.SpecialVoucherDialog;
import com.dortaren.ezypos_prod.pos_system.fragments_payment.PosSysSelectPaymentFragment;
import com.dortaren.ezypos_prod.pos_system.helper.GETPermissionToAskPrint;
import com.dortaren.ezypos_prod.pos_system.helper.IActionPosSysPayment;
import com.dortaren.ezypos_prod.printer_module.bluetooth_printer_module.request.GETBluetoothNonEpsonRequestForSale;
import com.dortaren.ezypos_prod.printer_module.module_built_in_printer.GETTianyuPrintSale;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.epson.GETEpsonRequestForSale;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.post_cart.GETNonEpsonRequestForSale;
import com.dortaren.ezypos_prod.request.POSTIndependentVoucherRedeem;
import com.dortaren.ezypos_prod.request.cash_voucher.GETCashVoucherEzyPos;
import com.dortaren.ezypos_prod.request.cash_voucher.POSTActivateVoucherService;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceiptVoucher_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterBluetooth_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterWifi_Constant;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;

/**
 * Payment screen for one receipt (extra TAG = receipt id). The cashier picks a payment in
 * PosSysSelectPaymentFragment; the sale is then saved as PAID, the run number moves on, the sale is
 * posted, the receipt printed on the picked printer and RESULT_OK returned to the caller.
 */
public class PosSystemPaymentActivity extends AppCompatActivity implements IActionPosSysPayment, View.OnClickListener {
    /**
     * Serves as the intent extra key for the receipt id, as the log tag and as the tag passed when
     * closing each database helper.
     */
    public static final String TAG = "PosSystemPaymentActivit";
    /**
     * Preference key that onDonePayment sets to true just before returning RESULT_OK.
     */
    public static final String TAG_DONE = TAG + "_Done";
    /**
     * Payment type that, when reported through onChangeActionPayment, switches to the cash panel
     * instead of taking a non-cash path.
     */
    public static final String TAG_CASH_PAYMENT = "PosSysCashPaymentMediat";
    /**
     * Payment type stored on the receipt when the sale is settled by the cash panel.
     */
    public static final String TYPE_CASH = "CASH";
    /**
     * Matched ignoring case and after spaces are removed, so "Smart Kotak" also selects the QR
     * flow.
     */
    public static final String TYPE_SMART_KOTAK = "SMARTKOTAK";

    /**
     * Static and assigned only when the configured printer is BUILT_IN, so it outlives this
     * activity and is shared by every instance; nothing here clears it.
     */
    public static ITYSmartPosApi builtTianyuInPrinter;

    /**
     * Volatile so a read from another thread sees the value; onCreate sets it true once the
     * printer handle has been prepared.
     */
    private volatile boolean isDoneFindConnecting = false;
    /**
     * Set just before an external payment screen is started and cleared in onResume once the
     * shared success flag is seen. It is a plain field, so a recreated activity starts with it
     * false.
     */
    private boolean isWaitingThirdParty = false;
    /**
     * Holds the type of the external payment that is awaited; it is only written to the log when
     * that payment completes.
     */
    private String thirdPartyPaymentType = "";

    private String receiptID;
    /**
     * Reloaded from the database by refreshCart, onGkashActionPayment and onSalePaid, so amounts
     * shown, charged and printed come from the saved receipt.
     */
    private MdlWholePackCart cart;

    private PosSysReceiptPaymentAdapter receiptAdapter;
    private TextView tvTtlSales, tvCashVoucher, tvSpecialVoucher, tvNetTotal, tvCashNetTotal, tvChange;
    private EditText etAmountTendered;
    /**
     * The payment-choice panel and the cash panel. showCashPayment always shows exactly one of
     * them.
     */
    private View llSelectPayment, llCashPayment;
    private PosSysSelectPaymentFragment selectPaymentFragment;

    // cash voucher of the customer whose phone was entered; approve vouchers are activated after payment
    private String cashVoucherPhoneNo;
    /**
     * Stored whenever the voucher lookup answers, even when the customer list is empty, so
     * approved vouchers are still activated after payment.
     */
    private MdlCashVoucherBundle cashVoucherBundle;

    /**
     * Registered in onCreate because AndroidX only accepts result registrations before the
     * activity is started.
     */
    private ActivityResultLauncher<Intent> smartKotakQrLauncher;

    public boolean isDoneFindConnecting() {
        return isDoneFindConnecting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pos_system_payment);

        receiptID = getIntent().getStringExtra(TAG);
        // the fragment and the third-party payment screens read the receipt from this preference
        EzyPosApplication.getSharedPreferences().edit().putString("curr_receipt_id", receiptID).commit();

        // The built-in printer API is fetched only for the BUILT_IN choice. WIFI and BLUETOOTH
        // printers are looked up from the database at print time instead.
        if (Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences())) == EPickerPrinter.BUILT_IN) {
            builtTianyuInPrinter = ITYSmartPosApi.get(this);
        }
        isDoneFindConnecting = true;

        RecyclerView listView = findViewById(R.id.list_view_receipt);
        listView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        receiptAdapter = new PosSysReceiptPaymentAdapter(this);
        listView.setAdapter(receiptAdapter);

        tvTtlSales = findViewById(R.id.tv_ttl_sales);
        tvCashVoucher = findViewById(R.id.tv_cash_voucher);
        tvSpecialVoucher = findViewById(R.id.tv_special_voucher);
        tvNetTotal = findViewById(R.id.tv_net_total);
        tvCashNetTotal = findViewById(R.id.tv_cash_net_total);
        tvChange = findViewById(R.id.tv_change);
        etAmountTendered = findViewById(R.id.et_amount_tendered);
        llSelectPayment = findViewById(R.id.ll_select_payment);
        llCashPayment = findViewById(R.id.ll_cash_payment);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_other_payment).setOnClickListener(this);
        findViewById(R.id.btn_special_voucher).setOnClickListener(this);
        findViewById(R.id.btn_cash_voucher).setOnClickListener(this);
        findViewById(R.id.btn_cash_back).setOnClickListener(this);
        findViewById(R.id.btn_exact_amount).setOnClickListener(this);
        findViewById(R.id.btn_pay_cash).setOnClickListener(this);

        // Each edit of the tendered amount recalculates the change shown.
        etAmountTendered.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showChange();
            }
        });

        // A cancelled scan or a result without data is ignored, so the cashier stays on this
        // screen.
        smartKotakQrLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                onSmartKotakQr(result.getData().getStringExtra(QrScannerActivity.TAG_RESULT));
            }
        });

        // Must run after the views and the adapter are bound, because refreshCart fills them.
        refreshCart();

        // On a fresh start the fragment is created and committed with commitNow, so it is attached
        // before this method returns. After recreation the FragmentManager restores the fragment,
        // but the receipt id and callback are handed to it again.
        if (savedInstanceState == null) {
            selectPaymentFragment = new PosSysSelectPaymentFragment();
            selectPaymentFragment.setActionPosSysPayment(receiptID, this);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_select_payment, selectPaymentFragment, PosSysSelectPaymentFragment.TAG)
                    .commitNow();
        } else {
            selectPaymentFragment = (PosSysSelectPaymentFragment) getSupportFragmentManager().findFragmentByTag(PosSysSelectPaymentFragment.TAG);
            if (selectPaymentFragment != null) {
                selectPaymentFragment.setActionPosSysPayment(receiptID, this);
            }
        }
    }

    /**
     * The success flag is acted on only while this screen is waiting. A flag left true from
     * another sale is reset before each external payment starts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Gkash and SmartKotak report through the shared flag written by their result screens
        if (isWaitingThirdParty && EzyPosApplication.getSharedPreferences().getBoolean(GkashPaymentActivity.TAG_SUCCESS, false)) {
            isWaitingThirdParty = false;
            onThirdPartyPaid();
        }
    }

    /**
     * Loads the whole cart for the receipt and redraws the list, the sales total, both voucher
     * deductions, the net totals and the change.
     */
    void refreshCart() {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        cart = UtilsWholeCart.getCart(dataSqlHelper, receiptID);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        receiptAdapter.setListItem(cart.getReceiptOut().getListProduct());
        tvTtlSales.setText(Utils.setDecimal2Points(cart.getTotalCharges()));
        tvCashVoucher.setText("-" + Utils.setDecimal2Points((float) cart.getReceiptOut().getCashVoucherAmount()));
        tvSpecialVoucher.setText("-" + Utils.setDecimal2Points((float) cart.getReceiptOut().getSpecialVoucherEvent()));
        tvNetTotal.setText(Utils.setDecimal2Points(cart.getTotalNetCharges()));
        tvCashNetTotal.setText(Utils.setDecimal2Points(cart.getTotalNetCharges()));
        // as on PosSysSelectPaymentFragment, a cart with nothing to charge is settled in cash only
        boolean isCashOnly = cart.getReceiptOut().getListProduct().size() > 0 && cart.getTotalNetCharges() == 0;
        findViewById(R.id.btn_other_payment).setVisibility(isCashOnly ? View.GONE : View.VISIBLE);
        showChange();
    }

    /**
     * Returns 0 for a blank or non-numeric entry, so an empty field reads as nothing tendered.
     */
    float getAmountTendered() {
        try {
            return Float.parseFloat(etAmountTendered.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The guard covers calls made before the cart is loaded. For example, tendering 50 on a net
     * total of 42.30 shows 7.70, while tendering 40 shows 0 because negative change is clamped.
     */
    void showChange() {
        if (cart == null) return;
        float change = getAmountTendered() - cart.getTotalNetCharges();
        tvChange.setText(Utils.setDecimal2Points(Math.max(change, 0)));
    }

    /**
     * The tendered field is cleared each time the cash panel opens, so an amount from an earlier
     * attempt is never reused.
     */
    void showCashPayment(boolean isShow) {
        llCashPayment.setVisibility(isShow ? View.VISIBLE : View.GONE);
        llSelectPayment.setVisibility(isShow ? View.GONE : View.VISIBLE);
        if (isShow) {
            etAmountTendered.setText("");
            etAmountTendered.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_other_payment:
                NonCashSelectorDialog nonCashSelector = new NonCashSelectorDialog();
                // The selector reports to the payment fragment, not directly to this activity.
                nonCashSelector.setCallback(selectPaymentFragment);
                nonCashSelector.show(getSupportFragmentManager().beginTransaction(), NonCashSelectorDialog.TAG);
                break;
            case R.id.btn_special_voucher:
                onSpecialVoucher();
                break;
            case R.id.btn_cash_voucher:
                PhoneNoInputDialog phoneNoInput = new PhoneNoInputDialog();
                phoneNoInput.setCallback(this::onCashVoucherPhoneNo);
                phoneNoInput.show(getSupportFragmentManager().beginTransaction(), PhoneNoInputDialog.TAG);
                break;
            case R.id.btn_cash_back:
                showCashPayment(false);
                break;
            case R.id.btn_exact_amount:
                // Setting the text fires the watcher, so the change drops to 0.
                etAmountTendered.setText(Utils.setDecimal2Points(cart.getTotalNetCharges()));
                break;
            case R.id.btn_pay_cash:
                float tendered = getAmountTendered();
                // For example, tendering 40 on a net total of 42.30 shows an alert and keeps the
                // sale open. Tendering 42.30 or more goes on to completion.
                if (tendered < cart.getTotalNetCharges()) {
                    Utils.showAlert(this, getString(R.string.attention), getString(R.string.message_insufficient_amount_tendered));
                    return;
                }
                onPaymentAccept();
                break;
        }
    }

    /*-------------------------------------------------- IActionPosSysPayment */

    /**
     * Cash is accepted: the amount tendered is kept as the cash total, the change is what is left
     * over the net total.
     */
    @Override
    public void onPaymentAccept() {
        // No amount check runs here. The pay-cash button does that check before calling this.
        completeSale(TYPE_CASH, Utils.setDecimal2Points(getAmountTendered()), null);
    }

    @Override
    public void onGkashActionPayment(String paymentType, MdlTerminalGkash mdlTerminalGkash) {
        // Maps the picked type onto a Gkash mode: credit card, phone paywave and DuitNow each have
        // their own mode, and any other type falls back to the QR scanner.
        int gkashPaymentType;
        switch (paymentType) {
            case PosSysSelectPaymentFragment.TAG_CREDIT_CARD:
                gkashPaymentType = PosSysSelectPaymentFragment.GKASH_CARD_PAYMENT;
                break;
            case PosSysSelectPaymentFragment.TAG_PHONE_PAYWAVE:
                gkashPaymentType = PosSysSelectPaymentFragment.GKASH_TAP_TO_PHONE;
                break;
            case PosSysSelectPaymentFragment.TAG_SCAN_DUIT_NOW:
                gkashPaymentType = PosSysSelectPaymentFragment.GKASH_DUIT_NOW;
                break;
            default:
                gkashPaymentType = PosSysSelectPaymentFragment.GKASH_QR_SCANNER;
                break;
        }

        // Checked before anything is written, so a missing Gkash app leaves the receipt untouched.
        if (!Utils.isPackageInstalled(EzyPosApplication.getPackageNameGkash(), getPackageManager())) {
            Utils.showAlert(this, getString(R.string.attention), getString(R.string.message_gkash_app_not_installed));
            return;
        }

        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        // The cart is reloaded so the reference number and the amount are built from the saved
        // receipt. The payment type, the net total and the reference are stored before leaving
        // this screen.
        cart = UtilsWholeCart.getCart(dataSqlHelper, receiptID);
        String referenceNo = GkashTransactionEnvironment.createReferenceNo(cart);
        CartReceipt_Constant.updateReceiptPayment(dataSqlHelper, receiptID, paymentType, Utils.setDecimal2Points(cart.getTotalNetCharges()));
        CartReceipt_Constant.updateGkashReceiptReference(dataSqlHelper, receiptID, referenceNo);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
        editor.putString("curr_receipt_id", receiptID);
        editor.putInt("curr_gkash_payment_type", gkashPaymentType);
        editor.putString("curr_gkash_reference_no", referenceNo);
        // The success flag is reset to false, so only the Gkash screen's own result can complete
        // this sale when onResume runs.
        editor.putBoolean(GkashPaymentActivity.TAG_SUCCESS, false);
        editor.commit();

        // The Gkash request intent travels as an extra to GkashPaymentActivity, which launches it
        // and records the outcome.
        Intent gkashIntent = GkashTransactionEnvironment.Go(this, cart, mdlTerminalGkash, cashierInfo, gkashPaymentType, referenceNo);
        Intent intent = new Intent(this, GkashPaymentActivity.class);
        intent.putExtra(GkashPaymentActivity.TAG_INTENT, gkashIntent);
        // Set before startActivity so the onResume that follows the external screen sees it.
        isWaitingThirdParty = true;
        thirdPartyPaymentType = paymentType;
        startActivity(intent);
    }

    /**
     * No Gkash integration on this terminal (or the cashier continues without it): the card is
     * taken on a stand-alone terminal and only its reference number is kept.
     */
    @Override
    public void onGkashNoActionPayment(String paymentType) {
        askReferenceNo(paymentType);
    }

    @Override
    public void onChangeActionPayment(String paymentType) {
        if (TAG_CASH_PAYMENT.equals(paymentType)) {
            showCashPayment(true);
            return;
        }
        // a type picked in NonCashSelectorDialog
        onNonCashType(paymentType, true);
    }

    @Override
    public void onByPassActionPayment(String paymentType) {
        onNonCashType(paymentType, false);
    }

    /**
     * Called with isAskReferenceNo true from the selector path and false from the bypass path. A
     * bypassed type completes at once for the full net total with no reference.
     */
    void onNonCashType(String paymentType, boolean isAskReferenceNo) {
        if (TYPE_SMART_KOTAK.equalsIgnoreCase(paymentType.replace(" ", ""))) {
            Intent intent = new Intent(this, QrScannerActivity.class);
            intent.putExtra(QrScannerActivity.TAG_MESSAGE, getString(R.string.lbl_scan_smart_kotak_qr));
            smartKotakQrLauncher.launch(intent);
            return;
        }
        if (isAskReferenceNo) {
            askReferenceNo(paymentType);
        } else {
            completeSale(paymentType, Utils.setDecimal2Points(cart.getTotalNetCharges()), null);
        }
    }

    /**
     * The dialog cannot be dismissed, so the sale only moves on once a reference is entered. The
     * amount is read from the cart at that moment.
     */
    void askReferenceNo(String paymentType) {
        PaymentReferenceNoDialog referenceNoDialog = new PaymentReferenceNoDialog();
        referenceNoDialog.setCancelable(false);
        referenceNoDialog.setCallback(referenceNo ->
                completeSale(paymentType, Utils.setDecimal2Points(cart.getTotalNetCharges()), referenceNo));
        referenceNoDialog.show(getSupportFragmentManager().beginTransaction(), PaymentReferenceNoDialog.TAG);
    }

    /**
     * An empty or missing scan result does nothing. Otherwise the receipt is marked as SmartKotak
     * for the net total and the success flag is reset before the payment screen opens.
     */
    void onSmartKotakQr(String qr) {
        if (qr == null || qr.isEmpty()) return;
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        CartReceipt_Constant.updateReceiptPayment(dataSqlHelper, receiptID, TYPE_SMART_KOTAK, Utils.setDecimal2Points(cart.getTotalNetCharges()));
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
        editor.putString("curr_receipt_id", receiptID);
        editor.putBoolean(GkashPaymentActivity.TAG_SUCCESS, false);
        editor.commit();

        Intent intent = new Intent(this, SmartKotakPaymentActivity.class);
        intent.putExtra(SmartKotakPaymentActivity.TAG, qr);
        isWaitingThirdParty = true;
        thirdPartyPaymentType = TYPE_SMART_KOTAK;
        startActivity(intent);
    }

    /*-------------------------------------------------- vouchers */

    void onSpecialVoucher() {
        // Only the first special voucher on the cart is handed to the dialog as the current one.
        MdlSpecialVoucher currVoucher = cart.getListSpecialVoucher().isEmpty() ? null : cart.getListSpecialVoucher().get(0);
        SpecialVoucherDialog specialVoucherDialog = new SpecialVoucherDialog();
        specialVoucherDialog.setCallback(currVoucher, new SpecialVoucherDialog.IAddSpecialVoucher() {
            @Override
            public void onCompleteSpecialVoucher(String serialNo, double amount) {
                // the voucher is redeemed at the server first; a refused one shows the server's note
                new POSTIndependentVoucherRedeem().requestComplete(PosSystemPaymentActivity.this, serialNo, url -> {
                    Log.d(TAG, "onTIndependentVoucherRedeem: " + url);
                    DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(PosSystemPaymentActivity.this);
                    // The voucher row and the receipt's special-voucher amount are written only
                    // after the redeem call answers. refreshCart then recomputes the net total.
                    CartReceiptVoucher_Constant.insertVoucher(dataSqlHelper, receiptID, serialNo, amount);
                    CartReceipt_Constant.updateSpecialVoucherAmount(dataSqlHelper, receiptID, amount);
                    dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                    refreshCart();
                });
            }

            @Override
            public void onDeleteSpecialVoucher() {
                // Removes every voucher row for the receipt and sets the special-voucher amount to
                // 0, whichever voucher was shown.
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(PosSystemPaymentActivity.this);
                CartReceiptVoucher_Constant.deleteOnReceiptId(dataSqlHelper, receiptID);
                CartReceipt_Constant.updateSpecialVoucherAmount(dataSqlHelper, receiptID, 0);
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                refreshCart();
            }
        });
        specialVoucherDialog.show(getSupportFragmentManager().beginTransaction(), SpecialVoucherDialog.TAG);
    }

    /**
     * Looks up the phone number's vouchers against the current net total. Picking one from the
     * list applies it, and cancelling leaves the receipt as it was.
     */
    void onCashVoucherPhoneNo(String phoneNo) {
        new GETCashVoucherEzyPos().requestComplete(this, bundle -> {
            cashVoucherPhoneNo = phoneNo;
            cashVoucherBundle = bundle;
            if (bundle.getListCustomerVoucher().isEmpty()) {
                Toast.makeText(this, R.string.message_no_cash_voucher_for_customer, Toast.LENGTH_SHORT).show();
                return;
            }
            String[] items = new String[bundle.getListCustomerVoucher().size()];
            for (int i = 0; i < items.length; i++) {
                MdlCashVoucher voucher = bundle.getListCustomerVoucher().get(i);
                // Each entry shows the description with its amount to two decimals, for example
                // "Raya promo  (10.00)".
                items[i] = voucher.getDescription() + "  (" + Utils.setDecimal2Points((float) voucher.getAmount()) + ")";
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.lbl_customer_cash_voucher)
                    .setItems(items, (dialog, which) -> applyCashVoucher(bundle.getListCustomerVoucher().get(which)))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }, cart.getTotalNetCharges(), phoneNo);
    }

    /**
     * Stores the chosen voucher's serial number and amount on the receipt, then redraws so the
     * deduction and net total update.
     */
    void applyCashVoucher(MdlCashVoucher voucher) {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        CartReceipt_Constant.updateReceiptCashVoucher(dataSqlHelper, receiptID, voucher.getSerialNo(), voucher.getAmount());
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
        refreshCart();
    }

    /*-------------------------------------------------- saving, posting and printing the sale */

    /**
     * Saves the payment on the receipt, marks it PAID and moves the terminal's run number on, then
     * posts the sale.
     */
    void completeSale(String paymentType, String cashTotal, String referenceNo) {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        // cashTotal is the tendered amount for cash and the net total for other types. Any
        // reference number goes into the same column Gkash uses.
        CartReceipt_Constant.updateReceiptPayment(dataSqlHelper, receiptID, paymentType, cashTotal);
        if (referenceNo != null) {
            CartReceipt_Constant.updateGkashReceiptReference(dataSqlHelper, receiptID, referenceNo);
        }
        // The receipt becomes PAID before onSalePaid, so the cart it reloads and posts is already
        // settled.
        CartReceipt_Constant.updateReceiptStatus(dataSqlHelper, receiptID, CartReceipt_Constant.STATUS_RECEIPT.PAID.getValue());
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
        onSalePaid();
    }

    /**
     * Gkash and SmartKotak already saved the receipt as PAID on their own screens.
     */
    void onThirdPartyPaid() {
        Log.d(TAG, "onThirdPartyPaid: " + thirdPartyPaymentType);
        onSalePaid();
    }

    void onSalePaid() {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        // The run number moves on before the cart is reloaded, once for every completed sale,
        // whatever the payment path.
        Cashier_Constant.updateRunNoCashierOnId(dataSqlHelper);
        cart = UtilsWholeCart.getCart(dataSqlHelper, receiptID);
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

        // Activation is queued as background work only when the looked-up bundle holds approved
        // vouchers. It receives the phone number, the reloaded net total and the bundle.
        if (cashVoucherBundle != null && !cashVoucherBundle.getListApproveVoucher().isEmpty()) {
            Intent intent = new Intent(this, POSTActivateVoucherService.class);
            intent.putExtra(POSTActivateVoucherService.TAG_PHONE, cashVoucherPhoneNo);
            intent.putExtra(POSTActivateVoucherService.TAG_NET_CHARGES, (double) cart.getTotalNetCharges());
            intent.putExtra(POSTActivateVoucherService.TAG_CASH_VOUCHER, cashVoucherBundle);
            POSTActivateVoucherService.enqueueWork(this, intent);
        }

        String cashierID = EzyPosApplication.getSharedPreferences().getString("MEMBER_ID", "");
        // Printing is offered only after the posting request calls back, and an empty string is
        // sent when no MEMBER_ID is stored.
        new PostSaleOnPayment().requestComplete(cart, cashierID, this, this::onAskingPromptPrint);
    }

    void onAskingPromptPrint() {
        // When the setting says not to prompt, the receipt prints straight away. Otherwise the
        // cashier must choose, because the dialog cannot be dismissed.
        new GETPermissionToAskPrint().requestPrompt(this, isShowPrompt -> {
            if (!isShowPrompt) {
                onPrintSale();
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.lbl_print_receipt)
                    .setMessage(R.string.message_do_you_want_to_print_receipt)
                    .setCancelable(false)
                    .setPositiveButton(R.string.lbl_pm_print, (dialog, which) -> onPrintSale())
                    .setNegativeButton(R.string.lbl_pm_no_print, (dialog, which) -> onDonePayment())
                    .show();
        });
    }

    void onPrintSale() {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        // The database helper stays open until each branch has read its printer row, and every
        // branch closes it before printing starts.
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        // the receipt names the cashier who is logged in, not the terminal row's
        cashierInfo.setId(EzyPosApplication.getSharedPreferences().getString("MEMBER_ID", ""));
        cashierInfo.setNameCashier(EzyPosApplication.getSharedPreferences().getString("USERNAME", ""));
        EPickerPrinter printer = Utils.convertStrToPickerPrinter(Utils.getPickerPrinter(EzyPosApplication.getSharedPreferences()));
        switch (printer) {
            case WIFI:
                // Reads the printer id saved under wifi_printer, with -1 when none is stored. A
                // missing row skips printing but still finishes the payment.
                MdlPrinterWifi printerWifi = PrinterWifi_Constant.getWifiPrinterOnId(dataSqlHelper, EzyPosApplication.getSharedPreferences().getInt("wifi_printer", -1));
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                if (printerWifi == null) {
                    Toast.makeText(this, R.string.message_wifi_printer_is_not_being_setup, Toast.LENGTH_LONG).show();
                    onDonePayment();
                } else if (printerWifi.isTmT82Device()) {
                    new GETEpsonRequestForSale().requestPrinterCashOut(this, new GETEpsonRequestForSale.ICompleteGETEpsonRequest() {
                        @Override
                        public void OnReceiverPrinter(Printer p, int i, PrinterStatusInfo printerStatusInfo, String status, boolean isConnected) {
                            // Both Epson callbacks switch to the UI thread before finishing, and a
                            // failed print still ends the payment.
                            runOnUiThread(() -> onDonePayment());
                        }

                        @Override
                        public void OnCancelGETEpsonRequest(String error) {
                            runOnUiThread(() -> onDonePayment());
                        }
                    }, printerWifi.getDeviceIp(), cashierInfo, cart, false);
                } else {
                    new GETNonEpsonRequestForSale().requestComplete(this, new GETNonEpsonRequestForSale.INonEpsonRequestForSale() {
                        @Override
                        public void onCompleteNonEpsonRequestForSale(boolean isReprint) {
                            onDonePayment();
                        }

                        @Override
                        public void onNotCompleteNonEpsonRequestForSale() {
                            Toast.makeText(PosSystemPaymentActivity.this, R.string.message_printer_does_not_found, Toast.LENGTH_LONG).show();
                            // The sale is already paid and posted, so a printer that cannot be
                            // reached only shows a toast before finishing.
                            onDonePayment();
                        }
                    }, printerWifi.getDeviceIp(), cashierInfo, cart, false);
                }
                break;
            case BLUETOOTH:
                MdlPrinterBluetooth printerBluetooth = PrinterBluetooth_Constant.getPrinterB(dataSqlHelper);
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                new GETBluetoothNonEpsonRequestForSale().requestComplete(this, new GETBluetoothNonEpsonRequestForSale.IBluetoothNonEpsonRequestForSale() {
                    @Override
                    public void onBluetoothCompleteNonEpsonRequestForSale() {
                        onDonePayment();
                    }

                    @Override
                    public void onBluetoothNotCompleteNonEpsonRequestForSale() {
                        Toast.makeText(PosSystemPaymentActivity.this, R.string.message_printer_does_not_found, Toast.LENGTH_LONG).show();
                        onDonePayment();
                    }
                }, printerBluetooth.getAddress(), cashierInfo, cart, false);
                break;
            case BUILT_IN:
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                // The printer's init result is ignored, and the payment finishes once the print
                // call returns its callback.
                new GETTianyuPrintSale().GETRequest(cashierInfo, cart, false, isPrinterInit -> onDonePayment());
                break;
            default:
                // No known printer type is set, so the receipt is not printed and the payment
                // simply finishes.
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                onDonePayment();
                break;
        }
    }

    void onDonePayment() {
        // Later calls are ignored once finishing has begun, so a second print or dialog callback
        // cannot set the result twice.
        if (isFinishing()) return;
        EzyPosApplication.getSharedPreferences().edit().putBoolean(TAG_DONE, true).commit();
        setResult(RESULT_OK);
        finish();
    }
}
