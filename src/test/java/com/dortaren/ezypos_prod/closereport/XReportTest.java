package com.dortaren.ezypos_prod.closereport;

import static com.dortaren.ezypos_prod.closereport.CloseFixture.click;
import static com.dortaren.ezypos_prod.closereport.CloseFixture.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.CloseReportActivity;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.request.POSTSales;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.post_cart.GETNonEpsonRequestForXReport;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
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
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(activity);
        boolean[] uploaded = {false};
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
        idleUntil(() -> uploaded[0]);

        click(activity.getWindow().getDecorView(), R.id.btn_x_report);
        idleUntil(() -> !CloseFixture.RecordingJobScheduler.work.isEmpty());
        CloseFixture.runWork(GETNonEpsonRequestForXReport.class);
        assertTrue(printer.awaitText("END OF REPORT", 10000));

        List<Recorded> x = BackendServer.received("/api/PosXReport/T01");
        assertEquals(1, x.size());
        assertEquals("branch=OUT01", x.get(0).query);
        assertTrue(printer.receivedText(), printer.receivedText().contains("22.25"));
        assertTrue(BackendServer.received("/api/CloseReport").isEmpty());
        assertEquals("POSTED", CloseFixture.status(receiptId));
    }
}
