/*
 * Shared setup and UI helpers for the payment tests. A test calls backend() for a reset recording
 * server, then newReceipt(). That call activates the terminal, sets the app's API domain to
 * DOMAIN, stores a logged-in cashier and the given payment types, and creates an ONGOING receipt
 * with three lines. open() then starts the payment screen on that receipt, and receipt() and
 * runNo() read the database back afterwards. click(), dialog() and clickRow() drive views and
 * drain the main looper so that posted UI work has run before a test asserts. Every helper opens
 * its own DownloadedDataSqlHelper and closes it before returning.
 */
package com.dortaren.ezypos_prod.payment;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.pos_system.PosSystemPaymentActivity;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartCustomer_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.others.PaymentType_Constant;
import com.dortaren.ezypos_prod.testsupport.TestTerminal;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


import standin.backend.BackendServer;

/**
 * An activated terminal with an ONGOING receipt of two lines (10.00 and 2 x 5.50), written through
 * the app's table classes as the selling screen writes it, and the payment screen opened on it.
 */
public final class PaymentFixture {
    /**
     * Written into the server config as the app's API domain, so the app builds its request URLs
     * on this base.
     */
    static final String DOMAIN = "https://pos-api.example";

    private PaymentFixture() {
    }

    static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    public static BackendServer backend() {
        // reset() runs on every fetch, so the exact counts tests assert with received() cover only
        // the current test.
        BackendServer backend = BackendServer.start();
        backend.reset();
        return backend;
    }

    /** Activates the terminal, stores the payment types and returns the id of a new receipt. */
    static String newReceipt(String... paymentTypes) {
        // Order matters here: the terminal and cashier must exist before addReceipt reads the
        // current cashier.
        prepareTerminal(paymentTypes);
        return addReceipt();
    }

    /** The activated terminal, the logged-in cashier, the stand-in as server and the payment types. */
    public static void prepareTerminal(String... paymentTypes) {
        Context context = context();
        TestTerminal.activate(context);
        // commit() writes synchronously, unlike apply(), so these values are in place before the
        // activity reads them.
        EzyPosApplication.getSharedPreferencesServerConfig().edit().putString("ezypos_web_api_domain", DOMAIN).commit();
        EzyPosApplication.getSharedPreferences().edit().putString("MEMBER_ID", "C001").putString("USERNAME", "alice").commit();

        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        for (String paymentType : paymentTypes) {
            PaymentType_Constant.insertPaymentType(dataSqlHelper, paymentType);
        }
        dataSqlHelper.closeDatabase(dataSqlHelper, "PaymentFixture");
    }

    /** A new ONGOING receipt on the terminal's next run number. */
    public static String addReceipt() {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context());
        // The new receipt is created for the current cashier, so prepareTerminal must have run
        // first, or there is no cashier to read.
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        MdlCartReceipt receipt = CartReceipt_Constant.createNewReceipt(dataSqlHelper, cashierInfo);
        // Creates the customer record the receipt is given, here with both fields empty.
        CartCustomer_Constant.createCustomerForNewReceipt(dataSqlHelper, receipt.getReceiptID(), "", "");
        dataSqlHelper.closeDatabase(dataSqlHelper, "PaymentFixture");
        // Marks this receipt as current in shared preferences before its lines are inserted.
        EzyPosApplication.getSharedPreferences().edit().putString("curr_receipt_id", receipt.getReceiptID()).commit();
        addLines(receipt.getReceiptID());
        return receipt.getReceiptID();
    }

    /** The three cart lines, as the selling screen inserts them. */
    static void addLines(String receiptId) {
        // Before any voucher the lines sum to 10.00 + 5.50 + 5.50 = 21.00. P002 is inserted twice,
        // each time with quantity 1, to make the 2 x 5.50 line.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context());
        // Reads the receipt model back by id, because insertCartProduct takes the receipt as well
        // as the line.
        MdlCartReceipt receipt = CartReceipt_Constant.getJustReceiptOnId(dataSqlHelper, receiptId);
        addLine(dataSqlHelper, receipt, "P001", "Nasi Lemak", 10.00f);
        addLine(dataSqlHelper, receipt, "P002", "Teh Tarik", 5.50f);
        addLine(dataSqlHelper, receipt, "P002", "Teh Tarik", 5.50f);
        dataSqlHelper.closeDatabase(dataSqlHelper, "PaymentFixture");
    }

    /**
     * Price and original unit price are equal, so every line starts at its undiscounted price. The
     * barcode reuses the item code, and "+" is passed to insertCartProduct as it stands.
     */
    private static void addLine(DownloadedDataSqlHelper dataSqlHelper, MdlCartReceipt receipt, String code, String desc, float price) {
        MdlCartProduct line = new MdlCartProduct();
        line.setReceiptId(receipt.getReceiptID());
        line.setItemCode(code);
        line.setBarcode(code);
        line.setDesc(desc);
        line.setSpecialChar("");
        line.setPrice(price);
        line.setOriginalPricePerUnit(price);
        line.setQuantity(1);
        CartProduct_Constant.insertCartProduct(dataSqlHelper, receipt, line, "+");
    }

    /** The payment screen as its callers start it. */
    public static ActivityController<PosSystemPaymentActivity> open(String receiptId) {
        Intent intent = new Intent(context(), PosSystemPaymentActivity.class);
        // The receipt id goes under this exact key, which has to match the key the payment screen
        // reads.
        intent.putExtra("PosSystemPaymentActivit", receiptId);
        // setup() takes the activity through create, start and resume. Callers that need to pause
        // and resume it around another activity keep the returned controller.
        return Robolectric.buildActivity(PosSystemPaymentActivity.class, intent).setup();
    }

    static MdlCartReceipt receipt(String receiptId) {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context());
        // Reads the receipt by id on each call, so assertions see whatever the app last wrote.
        MdlCartReceipt receipt = CartReceipt_Constant.getJustReceiptOnId(dataSqlHelper, receiptId);
        dataSqlHelper.closeDatabase(dataSqlHelper, "PaymentFixture");
        return receipt;
    }

    static int runNo() {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context());
        // The current cashier's run number; tests expect it to read 2 after one posted sale.
        int runNo = Cashier_Constant.getCashierCurr(dataSqlHelper).getRunNo();
        dataSqlHelper.closeDatabase(dataSqlHelper, "PaymentFixture");
        return runNo;
    }

    public static void click(View root, int id) {
        View view = root.findViewById(id);
        // Fails when the view is missing or not shown, so a test cannot press something a user
        // could not see. Idling the main looper afterwards runs the handlers the click posted.
        assertTrue("view " + id + " shown", view != null && view.isShown());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static <T extends DialogFragment> T dialog(FragmentActivity activity, String tag) {
        // Idles first because DialogFragment.show commits its transaction asynchronously. The cast
        // is unchecked, so a wrong T surfaces as a ClassCastException at the caller.
        ShadowLooper.idleMainLooper();
        @SuppressWarnings("unchecked")
        T dialog = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag + " shown", dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing());
        return dialog;
    }

    /** Taps row position of a RecyclerView once it has laid the row out. */
    static void clickRow(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for rows that were never laid out. The
        // list is therefore measured 800 wide exactly and at most 1200 high, then laid out, before
        // the lookup. A row beyond that height would still give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, 1200);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }
}
