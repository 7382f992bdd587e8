package com.dortaren.ezypos_prod.printers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.FragmentActivity;

import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlDataCloseReport;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.picture.GETNonEpsonRequestBitmapQr;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.post_cart.GETNonEpsonRequestForCloseReport;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.post_cart.GETNonEpsonRequestForSale;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.post_cart.GETNonEpsonRequestForXReport;
import com.dortaren.ezypos_prod.testsupport.FakeWifiPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;

/** Sale receipt, X-report, close report and table QR printed to a Wi-Fi printer by the request classes. */
@RunWith(RobolectricTestRunner.class)
public class WifiPrintJobsTest {

    private final FakeWifiPrinter printer = new FakeWifiPrinter();
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        printer.start();
        activity = Robolectric.setupActivity(FragmentActivity.class);
    }

    @After
    public void tearDown() {
        printer.stop();
    }

    static MdlCashierInfo cashier() {
        MdlCashierInfo c = new MdlCashierInfo();
        c.setId("alice");
        c.setNameCashier("alice");
        c.setTerminal("T01");
        c.setMerchantId("M100");
        c.setMerchantName("Demo Merchant");
        c.setBusinessRegisterId("");
        c.setOutletId("OUT01");
        c.setOutletName("Main Outlet");
        c.setOutletTel("03-1234");
        c.setOutletFax("03-5678");
        c.setHeaderReceipt1("1 Main Street");
        c.setHeaderReceipt2("");
        c.setHeaderReceipt3("");
        c.setHeaderReceipt4("");
        c.setHeaderReceipt5("");
        c.setFooterReceipt1("Thank you");
        c.setFooterReceipt2("");
        c.setFooterReceipt3("");
        c.setFooterReceipt4("");
        c.setFooterReceipt5("");
        return c;
    }

    static MdlDataCloseReport report() {
        MdlDataCloseReport r = new MdlDataCloseReport(7);
        r.setReportDt("2026-12-14 18:00:00.000");
        r.setTotalSale(42.3f);
        r.setCashSales(42.3f);
        r.setCashInDrawer(142.3f);
        r.setFloatIn(100f);
        r.setFloatOut(0f);
        return r;
    }

    private void idleUntil(boolean[] flag) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!flag[0] && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("callback not called", flag[0]);
    }

    @Test
    public void saleReceipt_firstCashPrint_cutsAndOpensDrawer() throws Exception {
        MdlCartReceipt receipt = new MdlCartReceipt();
        receipt.setRun_no(15);
        receipt.setTableNo("");
        receipt.setStatus("PAID");
        receipt.setCreatedDate("2026-12-14 10:30:00.000");
        receipt.setGkashTrxnNo("");
        receipt.setGkashReceiptReferenceNo("");
        MdlWholePackCart cart = new MdlWholePackCart(receipt);
        cart.setTotalCharges(42.3f);
        cart.setTotalNetCharges(42.3f);
        cart.setTotalRoundingAdjustment("0.00");
        cart.setTypePayment("CASH");
        cart.setTotalPayment(50f);

        boolean[] done = {false};
        new GETNonEpsonRequestForSale().requestComplete(activity, new GETNonEpsonRequestForSale.INonEpsonRequestForSale() {
            @Override
            public void onCompleteNonEpsonRequestForSale(boolean isReprint) {
                done[0] = true;
            }

            @Override
            public void onNotCompleteNonEpsonRequestForSale() {
            }
        }, FakeWifiPrinter.HOST, cashier(), cart, false);

        assertTrue(printer.awaitJobs(1, 10000));
        idleUntil(done);
        String text = printer.receivedText();
        assertTrue(text, text.startsWith("\u001b!\u0000\u001ba\u0000Demo Merchant\nMain Outlet\n1 Main Street\nTEL:03-1234\n"));
        assertTrue(text.contains("\u001ba\u0001RECEIPT\n\u001ba\u0000RECEIPT NO:15"));
        assertTrue(text.contains("COUNTER:T01"));
        assertTrue(text.contains("Net Total"));
        assertTrue(text.contains("42.30"));
        assertTrue(text.contains("Received Cash"));
        assertTrue(text.contains("50.00"));
        assertTrue(text.endsWith("\u001dVA\u0010\u001bp\u0000\u0019\u00fa\u001b@"));
    }

    @Test
    public void saleReceipt_reprint_isMarkedAndKeepsDrawerShut() throws Exception {
        MdlCartReceipt receipt = new MdlCartReceipt();
        receipt.setTableNo("");
        receipt.setStatus("PAID");
        receipt.setCreatedDate("");
        receipt.setGkashTrxnNo("");
        receipt.setGkashReceiptReferenceNo("");
        MdlWholePackCart cart = new MdlWholePackCart(receipt);
        cart.setTotalRoundingAdjustment("0.00");
        cart.setTypePayment("CASH");

        boolean[] done = {false};
        new GETNonEpsonRequestForSale().requestComplete(activity, new GETNonEpsonRequestForSale.INonEpsonRequestForSale() {
            @Override
            public void onCompleteNonEpsonRequestForSale(boolean isReprint) {
                done[0] = isReprint;
            }

            @Override
            public void onNotCompleteNonEpsonRequestForSale() {
            }
        }, FakeWifiPrinter.HOST, cashier(), cart, true);

        assertTrue(printer.awaitJobs(1, 10000));
        idleUntil(done);
        String text = printer.receivedText();
        assertTrue(text, text.contains("*Re-Print Copy\n\nDemo Merchant"));
        assertFalse(text.contains("\u001bp"));
        assertTrue(text.endsWith("\u001dVA\u0010\u001b@"));
    }

    @Test
    public void xReport_printsCashInDrawerAndCuts() throws Exception {
        Intent work = new Intent();
        work.putExtra(GETNonEpsonRequestForXReport.TAG_CASHIER_INFO, cashier());
        work.putExtra(GETNonEpsonRequestForXReport.TAG_REPORT, report());
        work.putExtra(GETNonEpsonRequestForXReport.TAG_PRINTER, FakeWifiPrinter.HOST);
        // enqueueWork hands the intent to the job scheduler, which then calls onHandleWork
        GETNonEpsonRequestForXReport service = Robolectric.buildService(GETNonEpsonRequestForXReport.class).create().get();
        Method onHandleWork = GETNonEpsonRequestForXReport.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(service, work);

        assertTrue(printer.awaitJobs(1, 10000));
        String text = printer.receivedText();
        assertTrue(text, text.contains("Outlet ID   : OUT01"));
        assertTrue(text.contains("Cash In Drawer  : 142.30"));
        assertTrue(text.contains("Float In Amt    : 100.00"));
        assertTrue(text.endsWith("\u001dVA\u0010\u001b@"));
    }

    @Test
    public void closeReport_printsClosingNoAndCuts() throws Exception {
        boolean[] done = {false};
        printCloseReport(done, new boolean[1]);

        assertTrue(printer.awaitJobs(1, 10000));
        idleUntil(done);
        String text = printer.receivedText();
        assertTrue(text, text.contains("Closing No  : 7"));
        assertTrue(text.contains("Cash Sales      : 42.30"));
        assertTrue(text.contains("END OF REPORT"));
        assertTrue(text.contains("\u001dVA\u0010"));
    }

    @Test
    public void closeReport_withoutPrinter_callsNotComplete() throws Exception {
        printer.stop();
        boolean[] notDone = {false};
        boolean[] done = {false};
        printCloseReport(done, notDone);

        idleUntil(notDone);
        assertFalse(done[0]);
    }

    private void printCloseReport(boolean[] done, boolean[] notDone) {
        new GETNonEpsonRequestForCloseReport().requestComplete(activity, new GETNonEpsonRequestForCloseReport.INonEpsonRequestForCloseReport() {
            @Override
            public void onCompleteNonEpsonRequestForCloseReport() {
                done[0] = true;
            }

            @Override
            public void onNotCompleteNonEpsonRequestForCloseReport() {
                notDone[0] = true;
            }
        }, FakeWifiPrinter.HOST, cashier(), report(), false);
    }

    @Test
    public void tableQr_printsImageCaptionAndCut() throws Exception {
        Bitmap qr = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        qr.eraseColor(Color.BLACK);

        new GETNonEpsonRequestBitmapQr().requestComplete(activity, FakeWifiPrinter.HOST, qr);

        assertTrue(printer.awaitJobs(1, 10000));
        String text = printer.receivedText();
        // the 48-dot QR in 24-dot bands (all black), then the 512-dot caption image, feed and cut
        assertTrue(text, text.startsWith("\u001ba\u0001\u001b3\u0018\u001b*!0\u0000" + "\u00ff".repeat(144) + "\n"));
        assertTrue(text.contains("\u001b*!\u0000\u0002"));
        assertTrue(text.endsWith("\n\n\n\n\n\n\u001dV\u0000"));
    }
}
