/*
 * Drives four of the app's request classes against BackendServer and checks what each hands back
 * through its callback. Each test stores the callback's result in an AtomicReference, calls
 * requestComplete with a plain activity as the screen, and then polls with waitFor until the
 * reference is set, because the answer arrives asynchronously. setUp clears the server's recorded
 * requests and activates the test terminal before every test, so request counts start at zero and
 * outlet OUT01 and terminal T01 are in place.
 */
package com.dortaren.ezypos_prod.backend;

import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;

import com.dortaren.ezypos_prod.ezypos_module.e_menu_module.request.GETEmenuCartForKitchen;
import com.dortaren.ezypos_prod.models.cash_voucher.MdlCashVoucherBundle;
import com.dortaren.ezypos_prod.models.e_menu.MdlEmenuTableCart;
import com.dortaren.ezypos_prod.models.gkash.MdlTerminalGkash;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.request.GETSupervisorForAccessControl;
import com.dortaren.ezypos_prod.request.GkashTransactionLogin;
import com.dortaren.ezypos_prod.request.cash_voucher.GETCashVoucherEzyPos;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.AccessControl_Constant;
import com.dortaren.ezypos_prod.testsupport.TestTerminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import standin.backend.BackendServer;

/** Supervisor approval, e-menu orders, vouchers and Gkash login, through the app's request classes. */
@RunWith(RobolectricTestRunner.class)
public class BackendServicesTest {
    private AppCompatActivity screen;
    private MdlCashierInfo terminal;

    @Before
    public void setUp() {
        // Must come first: received() then lists only this test's requests, which the exact upload
        // count of 1 relies on.
        BackendServer.reset();
        // Kept only for the Gkash login test, which passes this activated terminal as its terminal
        // argument.
        terminal = TestTerminal.activate(ApplicationProvider.getApplicationContext());
        // setup() runs create, start and resume, so the request classes get a resumed activity as
        // their screen.
        screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void supervisorApprovesARefundAndTheLogIsUploaded_cashierCannot() {
        // Holds "allowed" or "refused". Null means no answer has come yet, and that is the
        // condition waitFor polls on.
        AtomicReference<String> outcome = new AtomicReference<>();
        GETSupervisorForAccessControl.ISupervisorForAccessControl callback = new GETSupervisorForAccessControl.ISupervisorForAccessControl() {
            public void onSupervisorForAccessControlAllow(String message) {
                outcome.set("allowed");
            }

            public void onSupervisorForAccessControlFail() {
                outcome.set("refused");
            }
        };

        // The test expects "sup"/"9999" to be accepted for REFUND on OUT01/T01. The approval must
        // also upload exactly one terminal log.
        new GETSupervisorForAccessControl().requestComplete(screen, callback, "sup", "9999", "OUT01", "T01", AccessControl_Constant.ACCESS_CONTROL.REFUND);
        waitFor(() -> outcome.get() != null);
        assertEquals("allowed", outcome.get());
        assertEquals(1, BackendServer.received("/api/PosSysUploadTerminalLog").size());

        // Cleared so the second waitFor waits for the new answer instead of returning at once on
        // the old "allowed".
        outcome.set(null);
        // The same refund request, now with credentials the test expects to be refused.
        new GETSupervisorForAccessControl().requestComplete(screen, callback, "bob", "5678", "OUT01", "T01", AccessControl_Constant.ACCESS_CONTROL.REFUND);
        waitFor(() -> outcome.get() != null);
        assertEquals("refused", outcome.get());
    }

    @Test
    public void eMenuOrderIsFetchedForTheKitchen() {
        AtomicReference<MdlEmenuTableCart> order = new AtomicReference<>();

        // Only the table argument of the callback is kept. The literal "place_order" must reach
        // the server as the type_print query parameter, which the last assertion checks.
        new GETEmenuCartForKitchen().requestComplete(screen, (table, typePrint, ip, outside) -> order.set(table),
                "ORD0001", "place_order", "127.0.0.1", false);

        waitFor(() -> order.get() != null);
        assertEquals("Table 1", order.get().getTableDesc());
        assertEquals(2, order.get().getProductCart().size());
        // received(path) matches the exact path, so the order number is part of it; index 0 is the
        // first recorded request.
        assertTrue(BackendServer.received("/api/EmenuExtractCart/ORD0001").get(0).query.contains("type_print=place_order"));
    }

    @Test
    public void customerVouchersAndOnesToGiveAreListed() {
        AtomicReference<MdlCashVoucherBundle> bundle = new AtomicReference<>();

        // bundle::set is the callback. The amount 60.0 and the number string are the request
        // inputs, and the bundle comes back with a customer list and an approved list.
        new GETCashVoucherEzyPos().requestComplete(screen, bundle::set, 60.0, "0123456789");

        waitFor(() -> bundle.get() != null);
        assertEquals("SV-0001", bundle.get().getListCustomerVoucher().get(0).getSerialNo());
        assertEquals(2, bundle.get().getListApproveVoucher().size());
        assertEquals("SV-0002", bundle.get().getListApproveVoucher().get(0).getSerialNo());
    }

    @Test
    public void gkashLoginGivesTheTerminalsGkashAccount() {
        AtomicReference<MdlTerminalGkash> gkash = new AtomicReference<>();

        // Only OnGetGkashLogin stores a result. A timeout or a no-content answer leaves gkash
        // null, so only a successful login ends the wait.
        new GkashTransactionLogin().requestComplete(screen, new GkashTransactionLogin.ICompleteGkashLogin() {
            public void onTimeOutGkashLogin() {
            }

            public void OnGetGkashLogin(MdlTerminalGkash g) {
                gkash.set(g);
            }

            public void onNoContentGkashLogin() {
            }
        }, terminal, null);

        waitFor(() -> gkash.get() != null);
        assertEquals("GK-T01", gkash.get().getTidGkash());
    }
}
