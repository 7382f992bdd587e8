/*
 * Exercises MainActivity's menu list: it taps a tile by its title, gets past a supervisor prompt
 * when one appears, and checks which activity starts or what the import brings back. tap is the
 * shared step. open adds a wait for the next started activity and returns its class name. The
 * import test combines tap, alerts, a sync and a direct receipt delete to reach a state where only
 * the backend still holds the sale.
 */
package com.dortaren.ezypos_prod.closereport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.MainActivity;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.dialog.SupervisorCredentialDialog;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.CloseReportActivity;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.ViewCloseActivity;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.testsupport.FakeWifiPrinter;
import com.dortaren.ezypos_prod.testsupport.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main menu's Close Report and View Close Report tiles open their screens, and Import Local Database brings back
 * the sales the close report lists (with a supervisor when the cashier lacks the right).
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuEntryTest {
    private final FakeWifiPrinter printer = new FakeWifiPrinter();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        CloseFixture.setUp(printer);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        printer.stop();
    }

    /**
     * Returns the class name of the activity the tile starts. peekNextStartedActivity waits
     * without consuming the intent, and getNextStartedActivity then takes it, so a later call sees
     * only what the next tap starts.
     */
    private String open(int title) throws Exception {
        tap(title);
        Waits.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Taps the tile, approved by supervisor sup when the cashier lacks its right. */
    private void tap(int title) throws Exception {
        // Rows are matched on the title string resolved from the resource id, so the tile's
        // position in the list does not matter; every matching row is clicked, because the loop
        // does not stop at the first match.
        RecyclerView list = activity.findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = CloseFixture.row(list, i);
            if (((TextView) row.findViewById(R.id.item_tv_title)).getText().toString().equals(activity.getString(title))) {
                row.findViewById(R.id.item_main).performClick();
            }
        }
        // Runs pending main-thread work so that a supervisor dialog shown by the click is attached
        // before the lookup by tag.
        ShadowLooper.idleMainLooper();
        SupervisorCredentialDialog supervisor = (SupervisorCredentialDialog) activity.getSupportFragmentManager().findFragmentByTag(SupervisorCredentialDialog.TAG);
        // When no supervisor dialog is found, the cashier's own right was enough and the tap is
        // complete.
        if (supervisor != null) {
            View root = supervisor.getDialog().getWindow().getDecorView();
            ((EditText) root.findViewById(R.id.et_username)).setText("sup");
            ((EditText) root.findViewById(R.id.et_password)).setText("9999");
            CloseFixture.click(root, R.id.btn_submit);
            // Returns only once the supervisor dialog has left the fragment manager, so the caller
            // acts on the approved tap.
            Waits.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(SupervisorCredentialDialog.TAG) == null);
        }
    }

    @Test
    public void importLocalDatabase_bringsBackAnUploadedSaleTheTerminalLost() throws Exception {
        tap(R.string.main_menu_import_local_database);
        // With nothing backed up yet, the import answers with an alert instead of importing.
        Waits.waitForAlert("There is no backup sales");

        String receiptId = CloseFixture.paidSale(10.00f, 5.50f);
        // The activity is rebuilt after the sale is created, and every later tap goes to this new
        // instance.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(R.string.main_menu_sync);
        // The sync must have moved the receipt to POST before the local copy is deleted; otherwise
        // the backend would have nothing to import back.
        Waits.waitFor(() -> CartReceipt_Constant.STATUS_RECEIPT.POST.getValue().equals(CloseFixture.status(receiptId)));
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(CloseFixture.context());
        // Deletes the receipt only on the terminal, so the import has to restore it from the
        // backend.
        CartReceipt_Constant.deleteReceiptRecordOnId(dataSqlHelper, receiptId);
        dataSqlHelper.closeDatabase(dataSqlHelper, "MainMenuEntryTest");

        tap(R.string.main_menu_import_local_database);
        Waits.waitForAlert(activity.getString(R.string.message_imported_done));

        CloseReportActivity closeReport = Robolectric.buildActivity(CloseReportActivity.class).setup().get();
        RecyclerView sales = closeReport.findViewById(R.id.list_view);
        // Exactly one row: the imported receipt, with no duplicate.
        Waits.waitFor(() -> sales.getAdapter().getItemCount() == 1);
        View row = CloseFixture.row(sales, 0);
        assertEquals(receiptId, ((TextView) row.findViewById(R.id.tv_receipt_id_item)).getText().toString());
        // 15.50 and the terminal's 6% SST, rounded to 5 sen
        assertEquals("16.45", ((TextView) row.findViewById(R.id.tv_total_sales_item)).getText().toString());
        // The imported sale keeps its posted status.
        assertEquals("POSTED", ((TextView) row.findViewById(R.id.tv_status_item)).getText().toString());
    }

    @Test
    public void closeReportTiles_openTheirScreens() throws Exception {
        // Each open consumes its started intent, so the second assertion sees only the screen that
        // the View Close Report tile starts.
        assertEquals(CloseReportActivity.class.getName(), open(R.string.main_menu_close_report));
        assertEquals(ViewCloseActivity.class.getName(), open(R.string.main_menu_view_close_report));
    }
}
