/*
 * Runs the close screen's X report against BackendServer and the fake Wi-Fi printer, with jobs
 * captured by CloseFixture.RecordingJobScheduler instead of being run. Each test first puts the
 * sales on the backend with uploadSales. printXReport then taps the button, waits for the
 * GETNonEpsonRequestForXReport job to be scheduled and runs it by hand, so the printed text exists
 * only after that call. The assertions read the recorded X-report request, the printer text and
 * the local receipt status, which must stay POSTED because an X report closes nothing.
 */
package com.dortaren.ezypos_prod.closereport;

import static com.dortaren.ezypos_prod.closereport.CloseFixture.click;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitForAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.CloseReportActivity;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.request.POSTRefundSale;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.request.POSTSales;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlFloatMaintenance;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.post_cart.GETNonEpsonRequestForXReport;
import com.dortaren.ezypos_prod.request.POSTPendingFloatMaintenance;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.others.FloatMaintenance_Constant;
import com.dortaren.ezypos_prod.testsupport.FakeWifiPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.backend.BackendServer;
import standin.backend.Recorded;

/**
 * X-report on the close screen: the stand-in sums the sales it holds for this terminal and the
 * report goes to the picked Wi-Fi printer; nothing is closed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloseFixture.RecordingJobScheduler.class)
public class XReportTest {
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
    public void xReport_printsTheStoredSalesWithoutClosing() throws Exception {
        String receiptId = CloseFixture.paidSale();
        CloseReportActivity activity = Robolectric.buildActivity(CloseReportActivity.class).setup().get();
        uploadSales(activity);

        printXReport(activity);

        // The request names terminal T01 in its path and sends the outlet as the branch query.
        List<Recorded> x = BackendServer.received("/api/PosXReport/T01");
        assertEquals(1, x.size());
        assertEquals("branch=OUT01", x.get(0).query);
        assertTrue(printer.receivedText(), printer.receivedText().contains("22.25"));
        // No close report request is made and the receipt remains POSTED, so the X report leaves
        // the day open.
        assertTrue(BackendServer.received("/api/CloseReport").isEmpty());
        assertEquals("POSTED", CloseFixture.status(receiptId));
    }

    @Test
    public void xReport_countsARefundedSalesCashInBeforeItsRefundGoesOut() throws Exception {
        // 17.00 + 6% SST = 18.02 and 1.60 + 6% = 1.70, rounded to 0.05: cash sales of 18.00, 18.00 and 1.70
        String refunded = CloseFixture.paidSale(17.00f);
        CloseFixture.paidSale(17.00f);
        CloseFixture.paidSale(1.60f);
        CloseReportActivity activity = Robolectric.buildActivity(CloseReportActivity.class).setup().get();
        uploadSales(activity);
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(activity);
        MdlCashierInfo terminal = Cashier_Constant.getCashierCurr(dataSqlHelper);
        // The first sale is refunded directly through the request class, without the dialog or a
        // supervisor; the callback ignores its message, and the test waits on the status instead.
        new POSTRefundSale().requestComplete(activity, message -> { }, UtilsWholeCart.getCart(dataSqlHelper, refunded), terminal);
        waitFor(() -> "REFUNDED".equals(CloseFixture.status(refunded)));
        // Inserts a 100 float in and a 30 float out, which POSTPendingFloatMaintenance then posts
        // so that the backend holds them for the report.
        for (String action : new String[]{"IN", "OUT"}) {
            MdlFloatMaintenance entry = new MdlFloatMaintenance("F-" + action, "C001", "T01", "OUT01");
            entry.setFloatAction(action);
            entry.setFloatVal(action.equals("IN") ? 100f : 30f);
            entry.setRemark("");
            FloatMaintenance_Constant.insertFloatMaintenance(dataSqlHelper, entry);
        }
        new POSTPendingFloatMaintenance().requestComplete(activity, terminal);
        // The helper stays open here because waitFor polls it; it is closed only after the floats
        // are confirmed as uploaded.
        waitFor(() -> FloatMaintenance_Constant.getFloatMaintenanceNotUpload(dataSqlHelper).isEmpty());
        dataSqlHelper.closeDatabase(dataSqlHelper, "XReportTest");

        printXReport(activity);

        // the drawer took 18.00 + 18.00 + 1.70 + 100 in and gave 18.00 + 30 out
        assertTrue(printer.receivedText(), printer.receivedText().contains("Cash In Drawer  : 89.70"));
    }

    @Test
    public void xReport_thatTheServerRefusesIsShownAsAnAlert() {
        // the server address typed with its "/api" part: the stand-in knows no such path and answers 404
        EzyPosApplication.getSharedPreferencesServerConfig().edit().putString("ezypos_web_api_domain", "https://pos-api.example/api").commit();
        CloseReportActivity activity = Robolectric.buildActivity(CloseReportActivity.class).setup().get();

        click(activity.getWindow().getDecorView(), R.id.btn_x_report);

        // The failed HTTP call's error text is shown as the alert, and nothing reaches the
        // printer.
        waitForAlert("java.io.IOException: HTTP 404");
        assertEquals("", printer.receivedText());
    }

    /** Uploads the PAID sales as the close screen does before a report. */
    private static void uploadSales(CloseReportActivity activity) throws Exception {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(activity);
        // A one-element array lets the anonymous callback set a flag that the waitFor lambda can
        // read, since captured locals must be effectively final.
        boolean[] uploaded = {false};
        // Only onCompletePOSTSales marks the upload as done, so a partial upload leaves the wait
        // below to time out.
        new POSTSales().requestComplete("", "C001", Cashier_Constant.getCashierCurr(dataSqlHelper), activity, new POSTSales.ICompletePOSTSales() {
            @Override
            public void onNotFullCompleteUploadSale() {
            }

            @Override
            public void onCompletePOSTSales() {
                uploaded[0] = true;
            }
        });
        dataSqlHelper.closeDatabase(dataSqlHelper, "XReportTest");
        waitFor(() -> uploaded[0]);
    }

    /** Taps X report and lets the print job send it to the Wi-Fi printer. */
    private void printXReport(CloseReportActivity activity) throws Exception {
        click(activity.getWindow().getDecorView(), R.id.btn_x_report);
        // The scheduler records the job but does not run it; this wait only confirms that the
        // X-report job was queued.
        waitFor(() -> CloseFixture.RecordingJobScheduler.work.stream()
                .anyMatch(work -> work.getComponent().getClassName().equals(GETNonEpsonRequestForXReport.class.getName())));
        // Runs the queued job inside the test, so the X report is fetched and sent to the printer
        // at this point.
        CloseFixture.runWork(GETNonEpsonRequestForXReport.class);
        // The report's closing line marks a complete print, and the wait gives up after ten
        // seconds.
        assertTrue(printer.awaitText("END OF REPORT", 10000));
    }
}
