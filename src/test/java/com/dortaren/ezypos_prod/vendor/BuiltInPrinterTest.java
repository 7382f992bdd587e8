/*
 * Checks that the app's built-in printer jobs end at a PrinterService. Before each test, the
 * service is set up and its binder is registered for the SDK's bind intent, so binding from the
 * config screen or from GETTianyuPrintSale connects to it. Results are read from what the service
 * recorded: bitmap count, 384 px width, paper feeds, and bitmap heights that grow with extra
 * receipt lines.
 */
package com.dortaren.ezypos_prod.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.cylalix.smartpos.typrintermanager.PrinterService;
import com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi;
import com.cylalix.smartpos.tysmartposapi.modules.printer.PrintElement;
import com.cylalix.smartpos.tysmartposapi.modules.printer.util.BitmapUtils;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.pos_system.PosSystemPaymentActivity;
import com.dortaren.ezypos_prod.printer_module.module_built_in_printer.BuiltInPrinterConfigActivity;
import com.dortaren.ezypos_prod.printer_module.module_built_in_printer.GETTianyuPrintSale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The built-in printer: the app's jobs reach the terminal's printer-manager service (its stand-in,
 * registered for the SDK's bind intent) with a rendered bitmap.
 */
@RunWith(RobolectricTestRunner.class)
public class BuiltInPrinterTest {
    private static final String PRINTER_PACKAGE = "com.cylalix.smartpos.typrintermanager";

    private PrinterService printerService;

    @Before
    public void registerPrinterService() {
        Application app = ApplicationProvider.getApplicationContext();
        printerService = Robolectric.setupService(PrinterService.class);
        Intent bind = new Intent().setPackage(PRINTER_PACKAGE).setAction(PrinterService.ACTION_PRINT_SERVICE);
        // A bind with an intent equal to this one gets the IPrinter binder, which onBind returns
        // for the PRINT_SERVICE action. Robolectric delivers the connection through the main
        // looper, which is why the tests idle it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PRINTER_PACKAGE, PrinterService.class.getName()), printerService.onBind(bind));
    }

    @Test
    public void testPrintOnConfigScreenReachesPrinterService() {
        BuiltInPrinterConfigActivity activity = Robolectric.buildActivity(BuiltInPrinterConfigActivity.class).setup().get();
        // Idling delivers the service connection, after which the status reads Connected.
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = activity.findViewById(R.id.tv_printer_status);
        Button testPrint = activity.findViewById(R.id.btn_test_printer);
        assertEquals("Connected", status.getText().toString());
        assertFalse(testPrint.isEnabled());

        // Test print starts disabled; advancing the main looper by 6 s runs the delayed work that
        // enables it.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(testPrint.isEnabled());
        testPrint.performClick();

        // performClick prints on the main thread at once: the bitmap is recorded without any
        // further idling.
        assertEquals(1, printerService.printedBitmaps.size());
        assertEquals(384, printerService.printedBitmaps.get(0).getWidth());
        assertEquals(Collections.singletonList(30), printerService.feeds);
    }

    @Test
    public void saleReceiptReachesPrinterServiceOnceConnected() {
        // callback[0] shows that the callback ran, and callback[1] keeps the isPrinterInit value
        // it was given.
        boolean[] callback = new boolean[2];
        printSale(null, callback);
        assertTrue(callback[0]);
        assertTrue(callback[1]);
        // started before the service connected: printed when it does
        assertTrue(printerService.printedBitmaps.isEmpty());

        // Idling connects the service, and the pending sale job then prints its one bitmap.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, printerService.printedBitmaps.size());
        assertEquals(384, printerService.printedBitmaps.get(0).getWidth());
    }

    @Test
    public void saleReceiptHasMemberLineOnlyForNonWalkInCustomer() {
        MdlCustomerInfo walkIn = new MdlCustomerInfo("", "Walk-in");
        walkIn.setWalkInCustomer(true);
        MdlCustomerInfo member = new MdlCustomerInfo("C001", "Carol");
        member.setWalkInCustomer(false);

        printSale(walkIn, new boolean[2]);
        // The looper is idled only between the jobs: once connected, the member job prints without
        // another idle, so both bitmaps are recorded in order.
        shadowOf(Looper.getMainLooper()).idle();
        printSale(member, new boolean[2]);

        assertEquals(2, printerService.printedBitmaps.size());
        Bitmap withoutMember = printerService.printedBitmaps.get(0);
        Bitmap withMember = printerService.printedBitmaps.get(1);
        // one line more: the member line, drawn as ITYSmartPosApi draws a receipt (4 px line space)
        Bitmap memberLine = BitmapUtils.buildPrintBitmap(Collections.singletonList(new PrintElement("Member:Carol")), Typeface.MONOSPACE, 4);
        // Both receipts share the cashier, date and an empty product list, so the member line is
        // the only difference in height.
        assertEquals(memberLine.getHeight(), withMember.getHeight() - withoutMember.getHeight());
    }

    @Test
    public void saleReceiptPrintsItsItems() {
        MdlCartProduct tea = new MdlCartProduct();
        tea.setDesc("Tea");
        tea.setBarcode("111");
        tea.setPrice(3f);
        tea.setQuantity(2f);

        printSale(null, Collections.emptyList(), new boolean[2]);
        shadowOf(Looper.getMainLooper()).idle();
        printSale(null, Collections.singletonList(tea), new boolean[2]);

        assertEquals(2, printerService.printedBitmaps.size());
        // Only height is compared: the receipt with one product must be strictly taller than the
        // empty one.
        assertTrue(printerService.printedBitmaps.get(1).getHeight() > printerService.printedBitmaps.get(0).getHeight());
    }

    private void printSale(MdlCustomerInfo customer, boolean[] callback) {
        printSale(customer, new ArrayList<>(), callback);
    }

    // as the payment screen does for the built-in printer
    private void printSale(MdlCustomerInfo customer, List<MdlCartProduct> products, boolean[] callback) {
        // The API object is put in the payment screen's static field before every job, as the
        // payment screen does.
        PosSystemPaymentActivity.builtTianyuInPrinter = ITYSmartPosApi.get(ApplicationProvider.getApplicationContext());
        MdlCashierInfo cashier = new MdlCashierInfo();
        cashier.setNameCashier("alice");
        cashier.setTerminal("T01");
        cashier.setOutletName("Main Outlet");
        MdlCartReceipt receipt = new MdlCartReceipt();
        receipt.setRun_no(1);
        // A fixed run number and creation date keep the receipts within a test alike, apart from
        // the field under test.
        receipt.setCreatedDate("2026-12-14 10:30:00.000");
        receipt.setListProduct(products);
        receipt.setCustomerInfo(customer);
        // When the service is not yet connected, the callback runs before printing, as the test
        // above shows.
        new GETTianyuPrintSale().GETRequest(cashier, new MdlWholePackCart(receipt), false, isPrinterInit -> {
            callback[0] = true;
            callback[1] = isPrinterInit;
        });
    }
}
