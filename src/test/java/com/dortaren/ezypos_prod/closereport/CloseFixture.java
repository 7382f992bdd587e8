/*
 * Shared setup and helpers for the close-report tests. setUp must run first. It starts and resets
 * the backend, activates the terminal with its cashiers, stores cashier C001 as logged in and
 * records that id as MEMBER_ID, and points the API domain at the backend. It also starts the
 * printer and saves it as the picked Wi-Fi printer by its inserted id. paidSale writes receipts
 * through the app's table classes and leaves them PAID, and status and receipt read them back.
 * click, dialog and row drive the UI, idling the main looper or forcing layout.
 * RecordingJobScheduler and runWork let a test run enqueued JobIntentService work by hand. Each
 * helper opens its own database helper and closes it before returning.
 */
package com.dortaren.ezypos_prod.closereport;

import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.CloseReportActivity;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterWifi;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartCustomer_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.printer_package.PrinterWifi_Constant;
import com.dortaren.ezypos_prod.testsupport.FakeWifiPrinter;
import com.dortaren.ezypos_prod.testsupport.TestTerminal;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import standin.backend.BackendServer;

/**
 * An activated terminal talking to the backend stand-in, the stand-in Wi-Fi printer picked, and
 * cash sales saved through the app's table classes the way the payment screen saves them.
 */
public final class CloseFixture {
    /**
     * Never instantiated; every member is static.
     */
    private CloseFixture() {
    }

    static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    static void setUp(FakeWifiPrinter printer) throws Exception {
        BackendServer.start();
        BackendServer.reset();
        TestTerminal.activate(context());
        TestTerminal.addCashiers(context());
        // alice logged in, as GETLogin's result is stored
        MdlCashierInfo alice = new MdlCashierInfo();
        alice.setId("C001");
        alice.setNameCashier("alice");
        DownloadedDataSqlHelper login = new DownloadedDataSqlHelper(context());
        // Cashier C001 becomes the current cashier that paidSale later reads through
        // getCashierCurr.
        Cashier_Constant.updateCashierDetail(login, alice);
        login.closeDatabase(login, "CloseFixture");
        // Every API call goes to this domain; CloseDayTest overrides it afterwards to provoke a
        // timeout.
        EzyPosApplication.getSharedPreferencesServerConfig().edit().putString("ezypos_web_api_domain", "https://pos-api.example").commit();
        EzyPosApplication.getSharedPreferences().edit().putString("MEMBER_ID", "C001").commit();
        printer.start();
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context());
        // Inserted with id 0; the returned printer carries the stored id, which the selection
        // below must reference.
        MdlPrinterWifi printerWifi = PrinterWifi_Constant.insertPrinterWifi(dataSqlHelper, new MdlPrinterWifi(0, "Counter", "", FakeWifiPrinter.HOST));
        dataSqlHelper.closeDatabase(dataSqlHelper, "CloseFixture");
        // Picking WIFI together with that printer id routes printing to the fake printer.
        EzyPosApplication.getSharedPreferences().edit().putString("e_picker_printer", "WIFI").putInt("wifi_printer", printerWifi.getId()).commit();
    }

    /** Closes the day from the close screen (sales uploaded, report posted and printed), as CloseDayTest checks. */
    static void closeDay(FakeWifiPrinter printer) throws Exception {
        CloseReportActivity activity = Robolectric.buildActivity(CloseReportActivity.class).setup().get();
        click(activity.getWindow().getDecorView(), R.id.btn_close_report);
        // The day counts as closed once the report's last text reaches the printer; clearing
        // afterwards leaves later assertions only later prints.
        waitFor(() -> printer.receivedText().contains("END OF REPORT"));
        printer.clear();
    }

    /** A cash sale of 10.00 plus 2 x 5.50, left PAID (not yet uploaded), as PosSystemPaymentActivity.completeSale saves it. */
    static String paidSale() {
        // With these prices the sale totals 10.00 + 5.50 + 5.50 = 21.00, paid with 50.00 cash.
        return paidSale(10.00f, 5.50f, 5.50f);
    }

    /** A cash sale of one Nasi Lemak at the first price and one Teh Tarik at each further price, left PAID like paidSale(). */
    static String paidSale(float... prices) {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context());
        // The receipt belongs to the current cashier, and its customer is created with empty
        // strings.
        MdlCartReceipt receipt = CartReceipt_Constant.createNewReceipt(dataSqlHelper, Cashier_Constant.getCashierCurr(dataSqlHelper));
        CartCustomer_Constant.createCustomerForNewReceipt(dataSqlHelper, receipt.getReceiptID(), "", "");
        for (int i = 0; i < prices.length; i++) {
            // Prices (10.00, 5.50, 5.50) give P001 Nasi Lemak at 10.00, then two P002 Teh Tarik
            // lines at 5.50; with no prices the receipt has no lines.
            addLine(dataSqlHelper, receipt, i == 0 ? "P001" : "P002", i == 0 ? "Nasi Lemak" : "Teh Tarik", prices[i]);
        }
        CartReceipt_Constant.updateReceiptPayment(dataSqlHelper, receipt.getReceiptID(), "CASH", "50.00");
        // Left PAID rather than uploaded, so closing the day has pending sales to send.
        CartReceipt_Constant.updateReceiptStatus(dataSqlHelper, receipt.getReceiptID(), CartReceipt_Constant.STATUS_RECEIPT.PAID.getValue());
        // Advances the cashier's run number once per saved sale.
        Cashier_Constant.updateRunNoCashierOnId(dataSqlHelper);
        dataSqlHelper.closeDatabase(dataSqlHelper, "CloseFixture");
        return receipt.getReceiptID();
    }

    private static void addLine(DownloadedDataSqlHelper dataSqlHelper, MdlCartReceipt receipt, String code, String desc, float price) {
        MdlCartProduct line = new MdlCartProduct();
        line.setReceiptId(receipt.getReceiptID());
        line.setItemCode(code);
        line.setBarcode(code);
        line.setDesc(desc);
        line.setSpecialChar("");
        line.setPrice(price);
        // The original per-unit price equals the selling price, and quantity is 1.
        line.setOriginalPricePerUnit(price);
        line.setQuantity(1);
        CartProduct_Constant.insertCartProduct(dataSqlHelper, receipt, line, "+");
    }

    static String status(String receiptId) {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context());
        MdlCartReceipt receipt = CartReceipt_Constant.getJustReceiptOnId(dataSqlHelper, receiptId);
        dataSqlHelper.closeDatabase(dataSqlHelper, "CloseFixture");
        // The helper is closed before the status is read from the returned model.
        return receipt.getStatus();
    }

    static MdlCartReceipt receipt(String receiptId) {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context());
        MdlCartReceipt receipt = CartReceipt_Constant.getJustReceiptOnId(dataSqlHelper, receiptId);
        dataSqlHelper.closeDatabase(dataSqlHelper, "CloseFixture");
        return receipt;
    }

    static void click(View root, int id) {
        View view = root.findViewById(id);
        // A missing or hidden view fails here with its id, instead of the click doing nothing.
        assertTrue("view " + id + " shown", view != null && view.isShown());
        view.performClick();
        // Idling runs whatever the click posted to the main thread before the caller continues.
        ShadowLooper.idleMainLooper();
    }

    static <T extends DialogFragment> T dialog(FragmentManager fragmentManager, String tag) {
        // Idling first lets a pending fragment transaction commit before the lookup by tag.
        ShadowLooper.idleMainLooper();
        @SuppressWarnings("unchecked")
        T dialog = (T) fragmentManager.findFragmentByTag(tag);
        // The cast is unchecked, so a fragment of the wrong type fails only at the caller's
        // assignment.
        assertTrue(tag + " shown", dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing());
        return dialog;
    }

    /** The row view at position once the list has laid it out. */
    public static View row(RecyclerView list, int position) {
        // Forces a layout pass 800 wide and at most 4000 tall; a row that falls outside that
        // height has no view holder, and the dereference throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Robolectric's JobScheduler drops the work of JobIntentService.enqueueWork; this keeps its intents. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so intents pile up across tests until runWork removes them.
         */
        static final List<Intent> work = new ArrayList<>();

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Keeps a copy of the work intent with its component set to the job's service, so
            // runWork can select work by class name.
            work.add(new Intent(item.getIntent()).setComponent(job.getService()));
            // Still passes the job on, so the shadow's own scheduling state is unchanged.
            return super.enqueue(job, item);
        }
    }

    /** Hands the work enqueued for service to its onHandleWork, as the job scheduler would. */
    static void runWork(Class<? extends Service> service) throws Exception {
        // Only one service instance is created and reused for every matching work item.
        Service instance = Robolectric.buildService(service).create().get();
        // getDeclaredMethod finds only a method declared on that exact class, so service must
        // declare onHandleWork itself or this throws NoSuchMethodException.
        Method onHandleWork = service.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // Iterating over a copy allows removal inside the loop; each intent is removed before it
        // is handled, so it runs only once even if handling throws.
        for (Intent intent : new ArrayList<>(RecordingJobScheduler.work)) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                RecordingJobScheduler.work.remove(intent);
                onHandleWork.invoke(instance, intent);
            }
        }
    }
}
