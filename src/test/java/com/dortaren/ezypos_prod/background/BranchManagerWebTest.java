/*
 * Tests the branch-manager web screen, whose page sends commands as console messages that the
 * activity's WebChromeClient turns into print jobs. The console helper feeds a message straight
 * into that client, so no JavaScript runs. PRINT_TABLE is expected to fetch a table's QR image and
 * print it, and PLACE_ORDER runs the same kitchen jobs as the socket path. setUp points the saved
 * printer at FakeWifiPrinter, starts it and builds the activity; tearDown clears the captured jobs
 * and stops the printer.
 */
package com.dortaren.ezypos_prod.background;

import static com.dortaren.ezypos_prod.background.Background.context;
import static com.dortaren.ezypos_prod.background.Background.runJob;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.branch_manager_module.BranchManagerWebActivity;
import com.dortaren.ezypos_prod.ezypos_module.e_menu_module.service.ServiceEmenuCartForKitchen;
import com.dortaren.ezypos_prod.printer_module.service_request.ServicePlaceOrderEMenu;
import com.dortaren.ezypos_prod.testsupport.FakeWifiPrinter;
import com.dortaren.ezypos_prod.testsupport.TestTerminal;
import com.dortaren.ezypos_prod.testsupport.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;

/** The branch-manager screen: the server's page sends its commands as console messages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Background.Jobs.class)
public class BranchManagerWebTest {
    /**
     * A new printer for each test instance; it is started in setUp and stopped in tearDown.
     */
    private final FakeWifiPrinter printer = new FakeWifiPrinter();
    private BranchManagerWebActivity screen;

    @Before
    public void setUp() throws Exception {
        BackendServer.reset();
        Background.resetJobs();
        TestTerminal.activate(context());
        Background.pickWifiPrinter();
        printer.start();
        // setup() runs the whole lifecycle, so the web view has loaded its page and has its chrome
        // client before any console message is sent.
        screen = Robolectric.buildActivity(BranchManagerWebActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Background.resetJobs();
        printer.stop();
    }

    @Test
    public void printTablePrintsTheTablesQrCode() throws Exception {
        // The loaded page address must carry the activated outlet id OUT01.
        assertEquals("https://manager.example/waiterorder/manager/main_tab.aspx?id=OUT01", shadowOf(webView()).getLastLoadedUrl());

        console("PRINT_TABLE(TB01)");

        // The first wait names what is missing if nothing prints; awaitJobs then checks the count
        // with its own 10000 ms limit.
        Waits.waitFor("the QR print", () -> !printer.jobs().isEmpty());
        assertTrue(printer.awaitJobs(1, 10000));
        assertTrue(printer.receivedText().contains("\u001b*"));
        // The QR image must be requested for TB01 with resize=true.
        assertTrue(BackendServer.received("/api/EzyPosQrCodeTableQr/TB01").get(0).query.contains("resize=true"));
    }

    @Test
    public void printTableWithNoSavedWifiPrinterAsksForOne() throws Exception {
        // No printer row has id 999, so the saved choice points at nothing and PRINT_TABLE must
        // prompt instead of printing.
        EzyPosApplication.getSharedPreferences().edit().putInt("wifi_printer", 999).commit();

        console("PRINT_TABLE(TB01)");

        // Waits for the prompt toast, then requires that no job reached the printer.
        Waits.waitFor("the prompt", () -> "Please setting up your printer".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(printer.jobs().isEmpty());
    }

    @Test
    public void placeOrderPrintsTheKitchenTickets() throws Exception {
        console("PLACE_ORDER(ORD0001)");
        runJob(ServiceEmenuCartForKitchen.class);
        runJob(ServicePlaceOrderEMenu.class);

        assertTrue(printer.awaitText("Table 1", 10000));
        assertTrue(BackendServer.received("/api/EmenuExtractCart/ORD0001").get(0).query.contains("type_print=place_order"));
    }

    private WebView webView() {
        // Looked up on every call, so it always returns the activity's current web view.
        return screen.findViewById(R.id.web_view);
    }

    private void console(String message) {
        // A LOG-level message whose whole text is the command; the source and line arguments carry
        // nothing the command needs.
        shadowOf(webView()).getWebChromeClient().onConsoleMessage(new ConsoleMessage(message, "", 1, ConsoleMessage.MessageLevel.LOG));
    }
}
