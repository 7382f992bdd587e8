/*
 * Pays a receipt with a non-cash type and checks the saved row, the run number and what the
 * backend receives. Every test starts from a receipt created in setUp whose terminal offers CASH
 * and one other type. pickGrabPay opens the non-cash selector, checks that only the non-cash type
 * is listed, picks it and returns the reference-number dialog that follows. The sale succeeds only
 * when the entered reference number has not already been used on an earlier sale.
 */
package com.dortaren.ezypos_prod.payment;

import static com.dortaren.ezypos_prod.payment.PaymentFixture.click;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.dialog.PaymentReferenceNoDialog;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.pos_system.PosSystemPaymentActivity;
import com.dortaren.ezypos_prod.pos_system.fragments_payment.PosSysSelectPaymentFragment;
import com.dortaren.ezypos_prod.pos_system.dialog.NonCashSelectorDialog;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.backend.BackendServer;
import standin.backend.Recorded;

/**
 * A non-cash type picked in NonCashSelectorDialog, its reference number taken by
 * PaymentReferenceNoDialog, and the sale saved and posted with them.
 */
@RunWith(RobolectricTestRunner.class)
public class NonCashPaymentTest {
    private BackendServer backend;
    private String receiptId;

    @Before
    public void setUp() {
        backend = PaymentFixture.backend();
        // The two types are the ones the terminal offers; CASH is kept out of the non-cash list.
        receiptId = PaymentFixture.newReceipt("CASH", "GRAB Pay");
    }

    private PaymentReferenceNoDialog pickGrabPay(PosSystemPaymentActivity activity) {
        click(activity.getWindow().getDecorView(), R.id.btn_other_payment);
        // Dialogs are looked up by their fragment tag, so a missing dialog fails at this step.
        NonCashSelectorDialog selector = PaymentFixture.dialog(activity, NonCashSelectorDialog.TAG);
        RecyclerView list = selector.getView().findViewById(R.id.list_view);
        assertEquals("CASH is not offered", 1, list.getAdapter().getItemCount());
        // Picking the row immediately opens the reference-number dialog, which is returned still
        // empty.
        PaymentFixture.clickRow(list, 0);
        return PaymentFixture.dialog(activity, PaymentReferenceNoDialog.TAG);
    }

    @Test
    public void otherNonCashType_withReferenceNo_isSavedAndPosted() throws Exception {
        PosSystemPaymentActivity activity = PaymentFixture.open(receiptId).get();

        PaymentReferenceNoDialog referenceNo = pickGrabPay(activity);
        ((EditText) referenceNo.getView().findViewById(R.id.et_val)).setText("GRAB-7788");
        click(referenceNo.getView(), R.id.btn_done);

        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MdlCartReceipt receipt = PaymentFixture.receipt(receiptId);
        assertEquals("POSTED", receipt.getStatus());
        assertEquals("GRAB Pay", receipt.getPaymentType());
        // The entered reference number is stored on the receipt row as typed.
        assertEquals("GRAB-7788", receipt.getGkashReceiptReferenceNo());
        // A successful sale moves the terminal's run number from 1 to 2.
        assertEquals(2, PaymentFixture.runNo());

        List<Recorded> sales = backend.received("/api/SaleOnPayment");
        assertEquals(1, sales.size());
        assertTrue(sales.get(0).body, sales.get(0).body.contains("\"paymentType\":\"GRAB Pay\""));
        assertTrue(sales.get(0).body.contains("\"gkashReceiptReferenceNo\":\"GRAB-7788\""));
    }

    @Test
    public void theNonCashTypesAreStillListedAfterTheScreenIsRecreated() {
        // turned, the screen is made again from its saved state
        PosSystemPaymentActivity activity = PaymentFixture.open(receiptId).recreate().get();

        // The list belongs to the payment-selection fragment restored after recreate(); it is
        // looked up by tag because a new instance replaces the old one.
        RecyclerView list = activity.getSupportFragmentManager().findFragmentByTag(PosSysSelectPaymentFragment.TAG)
                .requireView().findViewById(R.id.list_view);
        // The types reload asynchronously after recreation, so the count is polled.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void referenceNoUsedBefore_isRefusedAndNothingSaved() {
        // an earlier sale already carries the reference number
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(PaymentFixture.context());
        // The earlier sale is written straight to the database rather than paid, so the backend
        // records no request for it.
        CartReceipt_Constant.updateGkashReceiptReference(dataSqlHelper, receiptId, "GRAB-7788");
        CartReceipt_Constant.updateReceiptStatus(dataSqlHelper, receiptId, "POSTED");
        // Advances the terminal's run number to 2, as a finished sale would.
        Cashier_Constant.updateRunNoCashierOnId(dataSqlHelper);
        dataSqlHelper.closeDatabase(dataSqlHelper, "NonCashPaymentTest");
        // A fresh receipt is created for the second sale, which reuses the same reference number.
        receiptId = PaymentFixture.addReceipt();

        PosSystemPaymentActivity activity = PaymentFixture.open(receiptId).get();
        PaymentReferenceNoDialog referenceNo = pickGrabPay(activity);
        ((EditText) referenceNo.getView().findViewById(R.id.et_val)).setText("GRAB-7788");
        click(referenceNo.getView(), R.id.btn_done);

        // The duplicate is refused synchronously with an alert, and the screen stays open.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertEquals("ONGOING", PaymentFixture.receipt(receiptId).getStatus());
        // The run number stays at 2, so the refused sale consumes no number.
        assertEquals(2, PaymentFixture.runNo());
        assertTrue(backend.received("/api/SaleOnPayment").isEmpty());
    }
}
