/*
 * Walks one paid sale through a refund started from the receipt dialog on the close screen. It
 * checks the receipt status read by CloseFixture.status, the requests BackendServer recorded and
 * the text the fake printer received. The first refund tap only uploads the pending sale, so the
 * test taps a second time. It then accepts the confirm alert and fills the supervisor dialog,
 * which is hosted by the receipt dialog, and waits for the REFUNDED status and the slip.
 */
package com.dortaren.ezypos_prod.closereport;

import static com.dortaren.ezypos_prod.closereport.CloseFixture.click;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static com.dortaren.ezypos_prod.closereport.CloseFixture.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.dialog.SupervisorCredentialDialog;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.CloseReportActivity;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.dialog.ViewReceiptDialog;
import com.dortaren.ezypos_prod.testsupport.FakeWifiPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.backend.BackendServer;
import standin.backend.Recorded;

/**
 * Refund from the close screen: a receipt still pending upload is uploaded first and nothing else
 * happens; the next tap asks for confirmation and a supervisor, then the stand-in refunds it, the
 * row turns REFUNDED and the refund slip is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class RefundTest {
    private final FakeWifiPrinter printer = new FakeWifiPrinter();

    @Before
    public void setUp() throws Exception {
        CloseFixture.setUp(printer);
    }

    @After
    public void tearDown() {
        printer.stop();
    }

    /**
     * Returns the decor view of a dialog fragment, the root used to find its buttons and fields;
     * the dialog must already be showing.
     */
    private static View window(DialogFragment dialog) {
        return dialog.getDialog().getWindow().getDecorView();
    }

    @Test
    public void refund_uploadsPendingThenRefundsWithSupervisor() throws Exception {
        String receiptId = CloseFixture.paidSale();
        CloseReportActivity activity = Robolectric.buildActivity(CloseReportActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list_view);
        // The list fills asynchronously, and its one row is the paid sale.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        click(CloseFixture.row(list, 0), R.id.btn_re_print);
        ViewReceiptDialog receipt = CloseFixture.dialog(activity.getSupportFragmentManager(), ViewReceiptDialog.TAG);
        View receiptView = receipt.getDialog().getWindow().getDecorView();

        click(receiptView, R.id.btn_refund);
        // First tap: the sale is still pending, so it is uploaded as one SalesBundle post and no
        // refund request is sent.
        waitFor(() -> "POSTED".equals(status(receiptId)));
        assertEquals(1, BackendServer.received("/api/SalesBundle").size());
        assertTrue(BackendServer.received("/api/RefundSale").isEmpty());

        click(receiptView, R.id.btn_refund);
        // The confirmation alert has to be accepted before the supervisor dialog appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The supervisor dialog sits in the receipt dialog's child fragment manager, not the
        // activity's.
        SupervisorCredentialDialog supervisor = CloseFixture.dialog(receipt.getChildFragmentManager(), SupervisorCredentialDialog.TAG);
        View supervisorView = supervisor.getDialog().getWindow().getDecorView();
        ((EditText) supervisorView.findViewById(R.id.et_username)).setText("sup");
        ((EditText) supervisorView.findViewById(R.id.et_password)).setText("9999");
        click(supervisorView, R.id.btn_submit);

        waitFor(() -> "REFUNDED".equals(status(receiptId)));
        // The refund goes to a path that ends in a number, and exactly one call is expected there;
        // its host and query name the terminal and the outlet.
        List<Recorded> refund = BackendServer.received("/api/RefundSale/2");
        assertEquals(1, refund.size());
        assertEquals("refund-api.example", refund.get(0).host);
        assertTrue(refund.get(0).query, refund.get(0).query.contains("terminal=T01") && refund.get(0).query.contains("outlet=OUT01"));
        // Printing may finish after the status changes, so the slip text is waited for separately.
        waitFor(() -> printer.receivedText().contains("REFUNDED"));

        // a refunded receipt can be neither refunded nor exchanged again
        click(CloseFixture.row(list, 0), R.id.btn_re_print);
        // Reopening the receipt builds a fresh dialog that reflects the REFUNDED status.
        View refunded = window(CloseFixture.dialog(activity.getSupportFragmentManager(), ViewReceiptDialog.TAG));
        assertEquals(View.GONE, refunded.findViewById(R.id.btn_refund).getVisibility());
        assertEquals(View.GONE, refunded.findViewById(R.id.btn_exchange_item).getVisibility());
    }
}
