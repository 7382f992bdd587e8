/*
 * Drives the e-menu activity under Robolectric by passing commands such as PLACE_ORDER, BILLING,
 * SETTLE_BILL and VOID_PRODUCT to its WebView's chrome client as console messages. It then checks
 * what reached the fake wifi printer and which requests BackendServer recorded. Before each test,
 * setUp resets the backend and the job registry, activates the terminal, picks the wifi printer,
 * allows order slips and starts the printer, and only then builds the activity. Work that a
 * command queues is not run by itself: each test runs it by hand through runJob, so the order of
 * those calls sets the order of printing. Some tests call the request classes directly, using an
 * order fetched through kitchenOrder.
 */
package com.dortaren.ezypos_prod.background;

import static com.dortaren.ezypos_prod.background.Background.context;
import static com.dortaren.ezypos_prod.background.Background.runJob;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitForAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.e_menu_module.EMenuWebActivity;
import com.dortaren.ezypos_prod.ezypos_module.e_menu_module.request.GETEmenuCartForKitchen;
import com.dortaren.ezypos_prod.ezypos_module.e_menu_module.request.POSTeMenuCreateWholeCart;
import com.dortaren.ezypos_prod.models.MdlResponseRequest;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuTableCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.pos_system.PosSystemPaymentActivity;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.e_menu.GETNonEpsonForOrderSlip;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.e_menu.GETNonEpsonForPlaceOrder;
import com.dortaren.ezypos_prod.printer_module.wifi_printer_module.request.e_menu.GETNonEpsonForVoidProduct;
import com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.concurrent_job_service.ExtractCartJobService;
import com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.concurrent_job_service.ExtractOrderSlipService;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.testsupport.FakeWifiPrinter;
import com.dortaren.ezypos_prod.testsupport.TestTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.BackendServer;

/** The e-menu screen: the server's page sends its commands as console messages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Background.Jobs.class)
public class EMenuWebTest {
    /**
     * Started in setUp and stopped in tearDown. The requests that tests call directly send their
     * output to its HOST.
     */
    private final FakeWifiPrinter printer = new FakeWifiPrinter();
    /**
     * Rebuilt for every test. The restore test replaces it with a recreated activity, so console()
     * then reaches the new WebView.
     */
    private EMenuWebActivity screen;

    @Before
    public void setUp() throws Exception {
        // Clears the requests recorded by earlier tests, so received(...).get(0) and the isEmpty
        // checks only see what this test sent.
        BackendServer.reset();
        // Drops jobs left queued by an earlier test, so runJob only runs work that this test's own
        // commands scheduled.
        Background.resetJobs();
        TestTerminal.activate(context());
        Background.pickWifiPrinter();
        Background.allowOrderSlip();
        printer.start();
        // Built last, after the terminal and printer settings exist, because the page URL checked
        // below carries the terminal's outlet and terminal codes.
        screen = Robolectric.buildActivity(EMenuWebActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Done here as well as in setUp, so that queued jobs do not outlive the test that queued
        // them.
        Background.resetJobs();
        printer.stop();
    }

    @Test
    public void placeOrderPrintsTheOrderSlipThenEachGroupsTicket() throws Exception {
        WebView webView = screen.findViewById(R.id.web_view);
        // The loaded page gets the outlet code and terminal code as query parameters.
        assertEquals("https://pos-portal.example/waiterorder/v2/main_mobile.aspx?OutletCode=OUT01&terminal=T01",
                shadowOf(webView).getLastLoadedUrl());

        // The command only queues work. The slip job must print the table's slip before the cart
        // jobs run.
        console("PLACE_ORDER(ORD0001)");
        runJob(ExtractOrderSlipService.class);
        assertTrue(printer.awaitText("Table 1", 10000));
        // The cart job runs once per printer group. The KITCHEN and BAR requests asserted below
        // need two runs, which with the slip makes three print jobs.
        runJob(ExtractCartJobService.class);
        runJob(ExtractCartJobService.class);

        assertTrue(printer.awaitJobs(3, 10000));
        // NORMAL marks the slip of a placed order; the void test expects VOID on the same path.
        assertTrue(BackendServer.received("/api/EMenuExtractOrderSlip/ORD0001").get(0).query.contains("process_type=NORMAL"));
        // Each group's request body names the group, the printer address and the process. This
        // shows the kitchen ticket was aimed at the local fake printer.
        assertTrue(BackendServer.received("/api/EMenuExtractPlaceOrder").stream()
                .anyMatch(r -> r.body.contains("\"group_id\":\"KITCHEN\",\"ip\":\"127.0.0.1\",\"process\":\"PLACE_ORDER\"")));
        assertTrue(BackendServer.received("/api/EMenuExtractPlaceOrder").stream()
                .anyMatch(r -> r.body.contains("\"group_id\":\"BAR\"")));
    }

    @Test
    public void billingPrintsTheBillAndSettleOpensPaymentOnANewReceipt() throws Exception {
        // Billing prints without any runJob call, so the test waits until a printed job contains
        // the table name.
        console("BILLING(ORD0001)");
        waitFor("the bill", () -> !printer.jobs().isEmpty() && printer.receivedText().contains("Table 1"));
        // The bill comes from the cart fetched with type_print=billing, not from the order-slip
        // path.
        assertTrue(BackendServer.received("/api/EmenuExtractCart/ORD0001").get(0).query.contains("type_print=billing"));

        // Settling does not print. It starts the payment activity for a result, so the wait
        // watches the shadow's queue of activities started for a result.
        console("SETTLE_BILL(ORD0001)");
        waitFor("the payment screen", () -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent payment = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(PosSystemPaymentActivity.class.getName(), payment.getComponent().getClassName());
        DownloadedDataSqlHelper db = new DownloadedDataSqlHelper(context());
        // The extra, read under its key as it stands, holds the id of a receipt that must already
        // be saved in the local database. A null lookup would mean payment opened on an unsaved
        // receipt.
        assertNotNull(CartReceipt_Constant.getJustReceiptOnId(db, payment.getStringExtra("PosSystemPaymentActivit")));
        db.close();
    }

    @Test
    public void billingOnAScreenRestoredFromSavedStatePrintsTheBillWithTheMerchantsHeader() throws Exception {
        // turned, the screen is made again from its saved state
        screen = Robolectric.buildActivity(EMenuWebActivity.class).setup().recreate().get();

        // console() looks the WebView up through the screen field, so this command reaches the
        // recreated activity.
        console("BILLING(ORD0001)");

        waitFor("the bill", () -> printer.receivedText().contains("Table 1"));
        // The merchant's header must still be printed after the activity is rebuilt from saved
        // state.
        assertTrue(printer.receivedText().contains(TestTerminal.MERCHANT_NAME));
    }

    @Test
    public void aSettledOrderBecomesAReceiptInItsCustomersName() {
        // The kitchen fetch with print type billing gives the order that is turned into a receipt
        // below.
        MdlEmenuTableCart order = kitchenOrder("billing");
        // the seeded order has no name: this one was placed under the customer's
        order.setCustomerName("Lim Ah Chong");

        // The receipt arrives through a callback after requestComplete returns, so the test holds
        // it in a reference and polls that.
        AtomicReference<MdlWholePackCart> receipt = new AtomicReference<>();
        new POSTeMenuCreateWholeCart().requestComplete(screen, order, receipt::set);

        waitFor("the receipt", () -> receipt.get() != null);
        // The customer name set on the order must carry through to the receipt's customer info.
        assertEquals("Lim Ah Chong", receipt.get().getReceiptOut().getCustomerInfo().getName());
    }

    @Test
    public void theOrderSlipTellsItsCallerWhenItIsPrinted() throws Exception {
        // Fetched with the place_order print type, which is the type the slip and kitchen tickets
        // use.
        MdlEmenuTableCart order = kitchenOrder("place_order");

        AtomicBoolean done = new AtomicBoolean();
        // The first argument is the completion callback this test waits on. The printer host and
        // flag are passed the same way kitchenOrder passes them.
        new GETNonEpsonForOrderSlip().requestComplete(() -> done.set(true), order, FakeWifiPrinter.HOST, false);

        waitFor("the slip's callback", done::get);
        // The callback alone only shows the request finished; the text check shows the slip
        // actually reached the printer.
        assertTrue(printer.receivedText().contains("Table 1"));
    }

    @Test
    public void theKitchenAndVoidTicketsTellTheirCallerWhenThePrinterIsOff() throws Exception {
        MdlEmenuTableCart order = kitchenOrder("place_order");
        // The printer is stopped only after the fetch, so the failures below come from printing
        // and not from getting the order.
        printer.stop();

        // The current cashier row, which terminal activation wrote, is passed to both ticket
        // requests.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context());
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        // as ServicePlaceOrderEMenu and ServiceVoidProductEMenu run them
        MdlResponseRequest<Boolean> tickets = new GETNonEpsonForPlaceOrder.GETRequest(cashierInfo, order).execute("").get();
        // Each request is run as a task and get() blocks until it finishes, so both results are
        // ready without polling.
        MdlResponseRequest<Boolean> voids = new GETNonEpsonForVoidProduct.GETRequest(cashierInfo, order).execute().get();

        // With the printer off, each request reports false and keeps the exception instead of
        // throwing it.
        assertFalse(tickets.getObj());
        assertNotNull(tickets.getException());
        assertFalse(voids.getObj());
        assertNotNull(voids.getException());
    }

    @Test
    public void billingOnASilentPrinterShowsTheFailureAndPrintsNothing() throws Exception {
        // With the printer's status answer set to false, billing must stop before it fetches
        // anything.
        printer.setAnswerStatus(false);
        console("BILLING(ORD0001)");

        // The alert is the visible outcome. The empty request list below shows that the printer
        // check runs before the cart is fetched.
        waitForAlert("Failed to connect to printer");
        assertFalse(printer.receivedText().contains("Table 1"));
        assertTrue(BackendServer.received("/api/EmenuExtractCart/ORD0001").isEmpty());
    }

    @Test
    public void voidProductSendsEachGroupForItsVoidTicket() throws Exception {
        // One run of each job is enough, because the assertions read only the first slip request
        // and the first group request.
        console("VOID_PRODUCT(ORD0001)");
        runJob(ExtractOrderSlipService.class);
        runJob(ExtractCartJobService.class);

        // VOID replaces NORMAL as the slip's process type.
        assertTrue(BackendServer.received("/api/EMenuExtractOrderSlip/ORD0001").get(0).query.contains("process_type=VOID"));
        // The group request carries the same process, so each group prints a void ticket.
        assertTrue(BackendServer.received("/api/EMenuExtractPlaceOrder").get(0).body.contains("\"process\":\"VOID\""));
        // At least one void ticket must be printed.
        assertTrue(printer.awaitJobs(1, 10000));
    }

    /** The seeded order ORD0001 as the kitchen fetches it for the given print type. */
    private MdlEmenuTableCart kitchenOrder(String typePrint) {
        // The fetch answers through a callback that takes four arguments; only the first, the
        // table cart, is kept.
        AtomicReference<MdlEmenuTableCart> order = new AtomicReference<>();
        new GETEmenuCartForKitchen().requestComplete(screen, (table, type, ip, outside) -> order.set(table),
                "ORD0001", typePrint, FakeWifiPrinter.HOST, false);
        // Callers get the order only after the callback has stored it.
        waitFor("the order", () -> order.get() != null);
        return order.get();
    }

    /**
     * Sends a command the way the page does, as a LOG-level console message handed to the
     * activity's chrome client.
     */
    private void console(String message) {
        // The WebView is looked up on every call, so after screen is replaced the message goes to
        // the current activity.
        WebChromeClient chrome = shadowOf((WebView) screen.findViewById(R.id.web_view)).getWebChromeClient();
        chrome.onConsoleMessage(new ConsoleMessage(message, "", 1, ConsoleMessage.MessageLevel.LOG));
    }
}
