/*
 * Checks the history screen, ViewCloseActivity, after CloseFixture.closeDay has closed one paid
 * sale: one closing is listed, the filter dialog expands that closing's sales inside its row, and
 * both receipts and the close report can be reprinted. Each row of the outer list holds its own
 * nested sales list, reached through row(list, 0).findViewById. The second test resets
 * BackendServer after the close, so the reprint's fetch fails and the only result is an alert.
 */
package com.dortaren.ezypos_prod.closereport;

import static com.dortaren.ezypos_prod.closereport.CloseFixture.click;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitForAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.ViewCloseActivity;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.dialog.FilterCloseReportDialog;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.dialog.ViewReceiptDialog;
import com.dortaren.ezypos_prod.testsupport.FakeWifiPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.backend.BackendServer;
import standin.backend.Recorded;

/**
 * Close-report history: a closed day is listed, the filter opens its closing's sales, a receipt
 * is opened and reprinted (no refund from here), and the close report is fetched again and
 * reprinted.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewCloseHistoryTest {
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
    public void history_filterOpenAndReprintReceiptAndCloseReport() throws Exception {
        String receiptId = CloseFixture.paidSale();
        CloseFixture.closeDay(printer);

        ViewCloseActivity activity = Robolectric.buildActivity(ViewCloseActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        // The filter dialog is looked up by a literal tag string, not by a constant.
        click(activity.getWindow().getDecorView(), R.id.ll_action_filter);
        FilterCloseReportDialog filter = CloseFixture.dialog(activity.getSupportFragmentManager(), "FilterCloseReportDialog");
        RecyclerView closingNos = filter.getDialog().findViewById(R.id.list_view);
        // Only one closing exists, so the filter offers exactly one closing number.
        assertEquals(1, closingNos.getAdapter().getItemCount());
        // Picking the closing loads its sales into the nested list inside the first history row.
        CloseFixture.row(closingNos, 0).performClick();
        RecyclerView sales = CloseFixture.row(list, 0).findViewById(R.id.list_view);
        waitFor(() -> sales.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, sales.getVisibility());

        click(CloseFixture.row(sales, 0), R.id.btn_re_print);
        ViewReceiptDialog receipt = CloseFixture.dialog(activity.getSupportFragmentManager(), ViewReceiptDialog.TAG);
        View receiptView = receipt.getDialog().getWindow().getDecorView();
        // Receipts opened from history can be reprinted but not refunded.
        assertEquals(View.GONE, receiptView.findViewById(R.id.btn_refund).getVisibility());
        click(receiptView, R.id.btn_re_print);
        // Waits up to ten seconds for the single reprint job before the printed text is read.
        printer.awaitJobs(1, 10000);
        assertTrue(printer.receivedText(), printer.receivedText().contains("Re-Print"));
        assertTrue(printer.receivedText(), printer.receivedText().contains("22.25"));

        // Clears the receipt output so that the END OF REPORT wait below can only be met by the
        // close report reprint.
        printer.clear();
        click(CloseFixture.row(list, 0), R.id.btn_re_print);
        waitFor(() -> printer.receivedText().contains("END OF REPORT"));
        List<Recorded> fetched = BackendServer.received("/api/CloseReport/T01");
        assertEquals(1, fetched.size());
        // The report is fetched again for closing number 1, with one request for this one reprint.
        assertTrue(fetched.get(0).query, fetched.get(0).query.contains("no=1"));
        // The reprint changes nothing locally: the receipt stays CLOSED.
        assertEquals("CLOSED", CloseFixture.status(receiptId));
    }

    @Test
    public void history_reprintOfACloseReportTheServerNoLongerHoldsShowsAnAlert() throws Exception {
        CloseFixture.paidSale();
        CloseFixture.closeDay(printer);
        // the server's close reports are gone: closing 1 is answered 404
        BackendServer.reset();
        ViewCloseActivity activity = Robolectric.buildActivity(ViewCloseActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        click(CloseFixture.row(list, 0), R.id.btn_re_print);

        // The failed fetch shows up as an alert and nothing is printed, even though the request
        // was still made once.
        waitForAlert("Unable to retrieve the close report.");
        assertEquals(1, BackendServer.received("/api/CloseReport/T01").size());
        assertEquals("", printer.receivedText());
    }
}
