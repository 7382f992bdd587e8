package com.dortaren.ezypos_prod.background;

import static com.dortaren.ezypos_prod.background.Background.context;
import static com.dortaren.ezypos_prod.background.Background.runJob;
import static com.dortaren.ezypos_prod.testsupport.Waits.socketReaders;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitForSocketReadersToEnd;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.ezypos_module.e_menu_module.service.ServiceEmenuCartForKitchen;
import com.dortaren.ezypos_prod.printer_module.service_request.ServicePlaceOrderEMenu;
import com.dortaren.ezypos_prod.printer_module.service_request.ServiceVoidProductEMenu;
import com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.BranchManager2Service;
import com.dortaren.ezypos_prod.request.service_background_process.ws_branch_manager.concurrent_job_service.ExtractCartJobService;
import com.dortaren.ezypos_prod.testsupport.FakeWifiPrinter;
import com.dortaren.ezypos_prod.testsupport.TestTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Set;

import standin.backend.BackendServer;
import standin.backend.Recorded;

/** The branch-manager socket the main menu's switch opens, and the kitchen slips its orders print. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Background.Jobs.class)
public class BranchManagerSocketTest {
    private final FakeWifiPrinter printer = new FakeWifiPrinter();
    private ServiceController<BranchManager2Service> service;
    private Set<Thread> readersBefore;

    @Before
    public void setUp() throws Exception {
        BackendServer.reset();
        Background.resetJobs();
        TestTerminal.activate(context());
        Background.pickWifiPrinter();
        printer.start();
        readersBefore = socketReaders();
        service = Robolectric.buildService(BranchManager2Service.class).create();
        shadowOf((Application) context()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), BranchManager2Service.class), service.get().onBind(new Intent()));
        EzyPosApplication.connectStaticService();
        waitFor("the socket's connect frame", () -> !BackendServer.received("/Notification").isEmpty());
        waitFor("reply arg1=3", EzyPosApplication::isWsRunning);
    }

    @After
    public void tearDown() {
        Background.resetJobs();
        EzyPosApplication.disConnectStaticService();
        service.destroy();
        waitForSocketReadersToEnd(readersBefore);
        printer.stop();
    }

    @Test
    public void placeOrderPrintsTheKitchenTicketsAndSlipAndAnswersDoneJob() throws Exception {
        Background.allowOrderSlip();
        Recorded connect = BackendServer.received("/Notification").get(0);
        assertTrue(connect.body, connect.body.contains("\"type\":\"connect\"") && connect.body.contains("OUT01-T01-"));
        assertTrue(BackendServer.received("/api/ManageSocket").get(0).body.contains("\"terminal\":\"T01\""));

        BackendServer.sendToTerminals("{\"function_\":\"place_order\",\"table_code\":\"TB01\",\"order_no\":\"ORD0001\",\"list_terminal\":[\"OUT01-T02-1\"]}");
        runJob(ServiceEmenuCartForKitchen.class);
        runJob(ServicePlaceOrderEMenu.class);

        assertTrue(printer.awaitText("Table 1", 10000));
        waitFor("done_job to the ordering terminal", () -> BackendServer.received("/Notification").stream()
                .anyMatch(r -> r.body.contains("done_job") && r.body.contains("\"to\":\"OUT01-T02-1\"")));
        assertTrue(BackendServer.received("/api/EmenuExtractCart/ORD0001").get(0).query.contains("type_print=place_order"));
    }

    @Test
    public void managementOrderPrintsOnThePrinterItNames() throws Exception {
        EzyPosApplication.getSharedPreferences().edit().putString("e_picker_printer", "NONE").commit();

        BackendServer.sendToTerminals("{\"function_\":\"place_order_mgt\",\"table_code\":\"TB01\",\"order_no\":\"ORD0001\",\"ip_printer\":\"127.0.0.1\"}");
        runJob(ServiceEmenuCartForKitchen.class);
        runJob(ServicePlaceOrderEMenu.class);

        // the order slip goes out although the terminal setting does not ask for it
        assertTrue(printer.awaitText("Order List", 10000));
        assertTrue(printer.awaitJobs(3, 10000));
    }

    @Test
    public void reprintPrintsTheSlipAgain() throws Exception {
        BackendServer.sendToTerminals("{\"function_\":\"re_print_place_order\",\"table_code\":\"TB01\",\"order_no\":\"ORD0001\"}");
        runJob(ServiceEmenuCartForKitchen.class);

        waitFor("the reprinted slip", () -> printer.receivedText().contains("*Re-Print Copy"));
        assertTrue(BackendServer.received("/api/EmenuExtractCart/ORD0001").get(0).query.contains("type_print=place_order_reprint"));
    }

    @Test
    public void kitchenGroupResultIsReportedToThePrinterManager() throws Exception {
        BranchManager2Service.onExtractCartToPrinter(context(), TestTerminal.activate(context()), "ORD0001", "T01", "KITCHEN", FakeWifiPrinter.HOST, "PLACE_ORDER");
        runJob(ExtractCartJobService.class);

        assertTrue(printer.awaitJobs(1, 10000));
        waitFor("the printed group marked on the server", () -> !BackendServer.received("/api/EMenuExtractPlaceOrder/KITCHEN").isEmpty());
        waitFor("done_job to the printer manager", () -> BackendServer.received("/Notification").stream()
                .anyMatch(r -> r.body.contains("\"to\":\"printer_manager_ezypos\"") && r.body.contains("done_job") && r.body.contains("\"id_product\":\"KITCHEN\"")
                        && r.body.contains("\"result_ok\":true")));
    }

    @Test
    public void voidPrintsTheVoidSlip() throws Exception {
        BackendServer.sendToTerminals("{\"function_\":\"void\",\"table_code\":\"TB01\",\"order_no\":\"ORD0001\"}");
        runJob(ServiceEmenuCartForKitchen.class);
        runJob(ServiceVoidProductEMenu.class);

        assertTrue(printer.awaitText("VOID", 10000));
        assertTrue(BackendServer.received("/api/EmenuExtractCart/ORD0001").get(0).query.contains("type_print=void_product"));
    }

    @Test
    public void aSilentPrinterOnTheVoidProbeDoesNotHoldBackTheNextVoid() throws Exception {
        printer.setAnswerStatus(false);
        BackendServer.sendToTerminals("{\"function_\":\"void\",\"table_code\":\"TB01\",\"order_no\":\"ORD0001\"}");
        waitFor("the first status request", () -> printer.receivedText().contains("\u0010\u0004\u0001"));
        printer.setAnswerStatus(true);
        BackendServer.sendToTerminals("{\"function_\":\"void\",\"table_code\":\"TB01\",\"order_no\":\"ORD0001\"}");

        runJob(ServiceEmenuCartForKitchen.class);
        runJob(ServiceVoidProductEMenu.class);
        assertTrue(printer.awaitText("VOID", 10000));
    }

    @Test
    public void logoutOpensTheSocketAgain() throws Exception {
        BackendServer.sendToTerminals("{\"function_\":\"logout\"}");

        waitFor("a second connect frame", () -> BackendServer.received("/Notification").size() >= 2);
        assertTrue(BackendServer.received("/api/ManageSocket").size() >= 2);
    }
}
