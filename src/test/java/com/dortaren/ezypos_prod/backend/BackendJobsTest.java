/*
 * Tests the app's request classes against an in-process BackendServer that is reset before every
 * test. A terminal is activated through TestTerminal, and a bare AppCompatActivity is handed to
 * each request as its screen. Each test seeds server data with direct OkHttp posts, runs one
 * request class, and uses waitFor to block until its callback fires or a local table changes. The
 * test then checks local SQLite rows through DownloadedDataSqlHelper and the requests the server
 * recorded through received(path). Tests that need local receipts first upload sales and then call
 * restoreFromServer, so the ordering of those helpers matters.
 */
package com.dortaren.ezypos_prod.backend;

import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.helper.IPOSTCloseReport;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.request.GETCloseReportOnCloseNo;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.request.GETXReport;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.request.POSTCloseReport;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.request.POSTRefundSale;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.request.POSTSales;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.MdlRestoreInfo;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;
import com.dortaren.ezypos_prod.models.close_report.usage_purpose.MdlDataCloseReport;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlFloatMaintenance;
import com.dortaren.ezypos_prod.request.GETCustomerInfoSuper7FromInput;
import com.dortaren.ezypos_prod.request.GETRestoreLocalData;
import com.dortaren.ezypos_prod.request.POSTPendingFloatMaintenance;
import com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.WebSocket2Manager;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.others.FloatMaintenance_Constant;
import com.dortaren.ezypos_prod.testsupport.TestTerminal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import standin.backend.BackendServer;

/** Jobs that talk to the backend, driven through the app's request classes against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
    /**
     * This activity is built fresh in each setUp and passed to every request as its screen.
     */
    private AppCompatActivity screen;
    /**
     * This is the activated terminal's cashier information, which POSTSales, POSTRefundSale and
     * POSTPendingFloatMaintenance need.
     */
    private MdlCashierInfo terminal;

    @Before
    public void setUp() {
        // Clears stored data and recorded requests left by earlier tests before this test
        // activates its terminal.
        BackendServer.reset();
        terminal = TestTerminal.activate(context());
        screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void xReportShowsTheSalesAndFloatTheServerHolds() throws Exception {
        // The two sales total 10.60 + 5.30 = 15.90, and only the first is paid in cash.
        uploadSales(sale(1, "CASH", 10.60), sale(2, "QR Pay", 5.30));
        post("/api/PosSysFloatMaintenance", "{\"id\":\"F1\",\"terminal\":\"T01\",\"shopID\":\"OUT01\",\"floatAction\":\"IN\",\"floatAmount\":50}");
        AtomicReference<MdlDataCloseReport> report = new AtomicReference<>();

        new GETXReport().requestComplete(screen, report::set);

        waitFor(() -> report.get() != null);
        assertEquals(15.90f, report.get().getTotalSale(), 0.001f);
        assertEquals(50f, report.get().getFloatIn(), 0.001f);
        // Cash in drawer is the cash sale plus the float in: 10.60 + 50 = 60.60, so the 5.30 QR
        // Pay sale is left out.
        assertEquals(60.60f, report.get().getCashInDrawer(), 0.001f);
    }

    @Test
    public void closeReportIsReadBackByItsNumber() throws Exception {
        JSONArray sales = new JSONArray().put(new JSONObject(sale(1, "CASH", 8.50)));
        // The server stores a close report holding one sale of 8.50 and empty float lists.
        post("/api/CloseReport", new JSONObject().put("sales", sales).put("floatMaintenance_in", new JSONArray())
                .put("floatMaintenance_out", new JSONArray()).toString());
        AtomicReference<MdlDataCloseReport> report = new AtomicReference<>();

        // onRetry is left empty, so the test ends only through onCloseReport setting the report.
        new GETCloseReportOnCloseNo().requestComplete(screen, new IPOSTCloseReport() {
            @Override
            public void onCloseReport(MdlDataCloseReport r) {
                report.set(r);
            }

            @Override
            public void onRetry(int closingNo) {
            }
        }, 1);

        waitFor(() -> report.get() != null);
        assertEquals(8.50f, report.get().getTotalSale(), 0.001f);
        // The closing number 1 passed above must travel as a query parameter, not as part of the
        // path.
        assertTrue(BackendServer.received("/api/CloseReport/T01").get(0).query.contains("no=1"));
    }

    @Test
    public void restoreBringsBackTheTerminalsReceiptsAndStopsPastTheLastPage() throws Exception {
        // Run numbers 1 to 3 become receipt ids OUT01-T01-000001 to OUT01-T01-000003.
        uploadSales(sale(1, "CASH", 3.20), sale(2, "CASH", 2.80), sale(3, "DUIT NOW", 8.50));

        restoreFromServer();

        DownloadedDataSqlHelper db = new DownloadedDataSqlHelper(context());
        assertEquals(3, CartReceipt_Constant.getCountReceipt(db));
        assertTrue(CartReceipt_Constant.isReceiptExistOnRunNo(db, 3));
        db.close();
        // page 0 holds all three receipts, page 1 is answered 417 and ends the loop
        assertEquals(2, BackendServer.received("/api/RestoreLocalData/OUT01/").size());
        // The share_api restore path is expected on a different host from the main API.
        assertEquals("backup-host.example", BackendServer.received("/share_api/api/RestoreLocalData/OUT01").get(0).host);
    }

    @Test
    public void restoreEndsWhenTheServerAnswersAnError() {
        // the server address typed with its "/api" part: the stand-in answers every page 404
        EzyPosApplication.getSharedPreferencesServerConfig().edit().putString("ezypos_web_api_domain", "https://pos-api.example/api").commit();

        restoreFromServer();

        // A single request proves that the restore loop stops at its first error page rather than
        // retrying or moving on.
        assertEquals(1, BackendServer.received("/api/api/RestoreLocalData/OUT01/").size());
    }

    @Test
    public void paidSalesAreUploadedAndMarkedPosted() throws Exception {
        uploadSales(sale(1, "CASH", 3.20));
        restoreFromServer();
        DownloadedDataSqlHelper db = new DownloadedDataSqlHelper(context());
        // Restored receipts arrive marked POSTED, because sale() sets that status; setting PAID
        // makes this receipt pending upload again.
        CartReceipt_Constant.updateReceiptStatus(db, "OUT01-T01-000001", "PAID");
        // The reset after the restore ensures that the SalesBundle request and the server's sales
        // list reflect only POSTSales, not the seeded upload.
        BackendServer.reset();
        AtomicReference<Boolean> done = new AtomicReference<>(false);

        new POSTSales().requestComplete("", "C001", terminal, screen, new POSTSales.ICompletePOSTSales() {
            public void onNotFullCompleteUploadSale() {
            }

            public void onCompletePOSTSales() {
                done.set(true);
            }
        });

        waitFor(done::get);
        assertEquals("POSTED", CartReceipt_Constant.getJustReceiptOnId(db, "OUT01-T01-000001").getStatus());
        assertTrue(BackendServer.received("/api/SalesBundle").get(0).body.contains("OUT01-T01-000001"));
        // This is exactly one sale, because the reset removed the seeded copy.
        assertEquals(1, BackendServer.store().sales().size());
        db.close();
    }

    @Test
    public void closeReportClosesThePostedReceipts() throws Exception {
        // This is the first close after reset, so closing number 1 is expected, with a total of
        // 3.20 + 2.80 = 6.00.
        uploadSales(sale(1, "CASH", 3.20), sale(2, "CASH", 2.80));
        restoreFromServer();
        AtomicReference<MdlDataCloseReport> report = new AtomicReference<>();

        new POSTCloseReport().requestComplete(screen, new IPOSTCloseReport() {
            public void onCloseReport(MdlDataCloseReport r) {
                report.set(r);
            }

            public void onRetry(int closingNo) {
            }
        }, "C001");

        waitFor(() -> report.get() != null);
        assertEquals(1, report.get().getClosingNo());
        assertEquals(6.00f, report.get().getTotalSale(), 0.001f);
        DownloadedDataSqlHelper db = new DownloadedDataSqlHelper(context());
        // Both restored receipts must now carry closing number 1 locally.
        assertEquals(2, CartReceipt_Constant.getCountReceiptOnClosingNo(db, 1));
        db.close();
    }

    @Test
    public void refundMarksTheReceiptRefundedHereAndOnTheServer() throws Exception {
        uploadSales(sale(1, "CASH", 3.20));
        restoreFromServer();
        DownloadedDataSqlHelper db = new DownloadedDataSqlHelper(context());
        AtomicReference<String> refunded = new AtomicReference<>();

        // The refund is built from the cart the restore wrote for receipt OUT01-T01-000001.
        new POSTRefundSale().requestComplete(screen, refunded::set, UtilsWholeCart.getCart(db, "OUT01-T01-000001"), terminal);

        waitFor(() -> refunded.get() != null);
        assertEquals("REFUNDED", CartReceipt_Constant.getJustReceiptOnId(db, "OUT01-T01-000001").getStatus());
        // The refund request is expected on its own host, separate from the main API.
        assertEquals("refund-api.example", BackendServer.received("/api/RefundSale/1").get(0).host);
        db.close();
    }

    @Test
    public void pendingFloatEntriesAreUploadedAndMarked() {
        DownloadedDataSqlHelper db = new DownloadedDataSqlHelper(context());
        // An id ending in IN gets the IN action and the other gets OUT, each for 20.
        for (String id : new String[]{"F-IN", "F-OUT"}) {
            MdlFloatMaintenance entry = new MdlFloatMaintenance(id, "C001", "T01", "OUT01");
            entry.setFloatAction(id.endsWith("IN") ? "IN" : "OUT");
            entry.setFloatVal(20f);
            entry.setRemark("");
            FloatMaintenance_Constant.insertFloatMaintenance(db, entry);
        }

        new POSTPendingFloatMaintenance().requestComplete(screen, terminal);

        // The wait ends only when no local entry is left unuploaded; by then the server must hold
        // both.
        waitFor(() -> FloatMaintenance_Constant.getFloatMaintenanceNotUpload(db).isEmpty());
        assertEquals(2, BackendServer.store().posted("float").size());
        db.close();
    }

    @Test
    public void memberCardIsLookedUpOverPlainHttp() {
        AtomicReference<MdlCustomerInfo> member = new AtomicReference<>();

        // Card number 1001 is looked up, and the callback receives the member the server returns.
        new GETCustomerInfoSuper7FromInput().requestComplete("1001", "", "", "", screen, member::set);

        waitFor(() -> member.get() != null);
        assertEquals("Siti Aminah", member.get().getName());
        assertEquals("loyalty-api.example", BackendServer.received("/api/PosSysMember/1001").get(0).host);
    }

    @Test
    public void webSocketRegistersItsIdAndReceivesPushedOrders() throws Exception {
        AtomicReference<JSONObject> pushed = new AtomicReference<>();
        AtomicReference<Boolean> connected = new AtomicReference<>(false);
        WebSocket2Manager.IWebSocket2Manager callback = new WebSocket2Manager.IWebSocket2Manager() {
            public void onReceivedJsonObj(JSONObject object) {
                pushed.set(object);
            }

            public void onStopSocket() {
            }

            public void onConnected() {
                connected.set(true);
            }

            public void onFeedbackPing() {
            }

            public void onErrorConnection() {
            }

            public void onReceivedJsonArr(JSONArray arr) {
            }

            public void onCloseSocket() {
            }
        };
        AtomicReference<WebSocket2Manager> manager = new AtomicReference<>();
        // The manager is constructed off the test thread and joined for at most 20 seconds; the
        // next waitFor still requires both the connection callback and a recorded /Notification
        // request.
        Thread opener = new Thread(() -> manager.set(new WebSocket2Manager("OUT01", "T01", callback)));
        opener.start();
        opener.join(20_000);
        waitFor(() -> connected.get() && !BackendServer.received("/Notification").isEmpty());
        // The registered id must begin with the outlet and terminal passed to the constructor.
        assertTrue(manager.get().getId().startsWith("OUT01-T01-"));
        assertTrue(BackendServer.received("/Notification").get(0).body.contains("\"connect\""));

        // A place_order message pushed by the server must reach onReceivedJsonObj as a parsed
        // object.
        BackendServer.sendToTerminals("{\"function_\":\"place_order\",\"table_code\":\"TB01\",\"order_no\":\"ORD0001\"}");

        waitFor(() -> pushed.get() != null);
        assertEquals("ORD0001", pushed.get().getString("order_no"));
        // The socket is closed and waited on so it does not outlive the test.
        manager.get().getWebSocket().closeBlocking();
    }

    // ---------------------------------------------------------------- helpers

    /** The terminal's sales held by the stand-in, brought into the local tables by the app's restore. */
    private void restoreFromServer() {
        // Only onRestorePageDone sets the flag, so the other progress callbacks are ignored and
        // waitFor blocks until the restore finishes.
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        new GETRestoreLocalData().requestComplete(screen, new GETRestoreLocalData.IRestoreLocalData() {
            public void onExtractSizeListRestoreLocalData(List<MdlRestoreInfo> list) {
            }

            public void onExtractSizeRestoreLocalData(MdlRestoreInfo info) {
            }

            public void onUpdateRestore(String name, int progress) {
            }

            public void onRestoreUpdateCurrentProcess(String message) {
            }

            public void onRestorePageDone() {
                done.set(true);
            }
        });
        waitFor(done::get);
    }

    private static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    /** A sale the way the app uploads it (cashierInfo + cart), for the stand-in to hold. */
    private static String sale(int runNo, String payment, double net) throws Exception {
        // Each sale carries one product priced at net, cash total equal to net, status POSTED, and
        // a receipt id padded to six digits, so run 2 gives OUT01-T01-000002.
        JSONObject cashier = new JSONObject().put("outletId", "OUT01").put("terminal", "T01").put("merchantId", "M100");
        JSONObject product = new JSONObject().put("itemCode", "P001").put("barcode", "9550000000011").put("desc", "Nasi Lemak")
                .put("price", net).put("priceChange", 0).put("quantity", 1).put("orderListNum", 1).put("originalPricePerUnit", net)
                .put("isWeightItem", false).put("createdDt", "2026-12-14 10:00:00.000");
        JSONObject receipt = new JSONObject().put("receiptID", String.format("OUT01-T01-%06d", runNo)).put("run_no", runNo)
                .put("status", "POSTED").put("paymentType", payment).put("createdDate", "2026-12-14 10:00:00.000")
                .put("payment_cash_total", net).put("listProduct", new JSONArray().put(product))
                .put("customerInfo", new JSONObject().put("cardNo", "").put("name", ""));
        JSONObject cart = new JSONObject().put("totalNetCharges", net).put("typePayment", payment).put("receiptOut", receipt);
        return new JSONObject().put("cashierInfo", cashier).put("cart", cart).toString();
    }

    /**
     * All the sales go to the server in one SalesBundle request as a JSON array, in argument
     * order.
     */
    private static void uploadSales(String... sales) throws Exception {
        JSONArray arr = new JSONArray();
        for (String s : sales) {
            arr.put(new JSONObject(s));
        }
        post("/api/SalesBundle", arr.toString());
    }

    /** What another terminal session would have sent the server before this job runs. */
    private static void post(String path, String json) throws Exception {
        // This request bypasses the app's request classes and posts straight under the service_api
        // prefix; any status below 300 counts as success.
        Request request = new Request.Builder().url("https://pos-api.example/service_api" + path)
                .post(RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(response.code() < 300);
        }
    }
}
