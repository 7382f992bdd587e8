/*
 * Checks the close-day button of the close report screen from start to finish. The main test saves
 * two paid sales and waits for the list to show both before clicking. It then expects both
 * receipts CLOSED, one SalesBundle upload holding both ids, one POST to CloseReport, closing
 * number 1 on the receipts, a stored close-report row numbered 1, a printed report and the
 * no-sales view. The failure test points the API domain at a port nobody listens on and expects
 * the timeout alert with the sale still PAID. Setup comes from CloseFixture.
 */
package com.dortaren.ezypos_prod.closereport;

import static com.dortaren.ezypos_prod.closereport.CloseFixture.click;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitForAlert;
import static com.dortaren.ezypos_prod.closereport.CloseFixture.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.CloseReportActivity;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.others.CloseReport_Constant;
import com.dortaren.ezypos_prod.testsupport.FakeWifiPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.backend.BackendServer;
import standin.backend.Recorded;

/**
 * Close the day on the close screen: pending sales are uploaded, the close report is posted, its
 * row written, the sales closed under the server's closing number, and the report printed.
 */
@RunWith(RobolectricTestRunner.class)
public class CloseDayTest {
    /**
     * Started by CloseFixture.setUp and stopped in tearDown.
     */
    private final FakeWifiPrinter printer = new FakeWifiPrinter();

    @Before
    public void setUp() throws Exception {
        CloseFixture.setUp(printer);
    }

    @After
    public void tearDown() {
        printer.stop();
    }

    @Test
    public void closeDay_uploadsPendingSalesClosesAndPrints() throws Exception {
        String first = CloseFixture.paidSale();
        String second = CloseFixture.paidSale();
        CloseReportActivity activity = Robolectric.buildActivity(CloseReportActivity.class).setup().get();
        // One row per paid sale must be listed before the click, so the close covers both.
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.list_view)).getAdapter().getItemCount() == 2);

        click(activity.getWindow().getDecorView(), R.id.btn_close_report);
        // Both receipts reaching CLOSED is what the test waits on before checking the requests.
        waitFor(() -> "CLOSED".equals(status(first)) && "CLOSED".equals(status(second)));

        List<Recorded> bundle = BackendServer.received("/api/SalesBundle");
        // Both sales travel in a single bundle rather than one request each.
        assertEquals(1, bundle.size());
        assertTrue(bundle.get(0).body, bundle.get(0).body.contains(first) && bundle.get(0).body.contains(second));
        List<Recorded> close = BackendServer.received("/api/CloseReport");
        assertEquals(1, close.size());
        assertEquals("POST", close.get(0).method);
        // The server's closing number, 1 for this first close, is stored on the closed receipt.
        assertEquals(1, CloseFixture.receipt(first).getClosingNo());

        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(CloseFixture.context());
        // the row is written in the background after the sales are closed
        waitFor(() -> !CloseReport_Constant.getAllCloseReport(dataSqlHelper).isEmpty());
        assertEquals(1, CloseReport_Constant.getAllCloseReport(dataSqlHelper).get(0).getCloseReport());
        dataSqlHelper.closeDatabase(dataSqlHelper, "CloseDayTest");

        // END OF REPORT is awaited first, as the report's closing text; then the whole text is
        // checked for the payment-type section.
        waitFor(() -> printer.receivedText().contains("END OF REPORT"));
        assertTrue(printer.receivedText(), printer.receivedText().contains("PAYMENT TYPE SALES REPORT"));
        // With every sale closed, the list is empty and the no-sales view appears.
        waitFor(() -> activity.findViewById(R.id.ll_no_sales).getVisibility() == View.VISIBLE);
    }

    @Test
    public void closeDay_withTheServerUnreachableShowsTheTimeoutAlertAndKeepsTheSalePaid() throws Exception {
        String sale = CloseFixture.paidSale();
        // nothing answers on this port
        EzyPosApplication.getSharedPreferencesServerConfig().edit().putString("ezypos_web_api_domain", "https://pos-api.example:8443").commit();
        CloseReportActivity activity = Robolectric.buildActivity(CloseReportActivity.class).setup().get();

        click(activity.getWindow().getDecorView(), R.id.btn_close_report);

        waitForAlert(activity.getString(R.string.api_timeout));
        // A close that times out leaves the sale PAID, still pending for a later close.
        assertEquals("PAID", status(sale));
    }
}
