/*
 * Pays by a wallet QR. The other-payment selector offers the single non-CASH type, and picking it
 * starts QrScannerActivity for a result. The scanned text is fed back, and the payment screen then
 * starts SmartKotakPaymentActivity with it. That activity is built by hand while the payment
 * screen is paused, and it sends the payment to BackendServer. It then either finishes with the
 * shared success flag set or shows a dismiss button, and resuming the payment screen shows whether
 * the sale was posted. The two tests differ only in the QR text, so the backend's answer turns on
 * that value.
 */
package com.dortaren.ezypos_prod.payment;

import static com.dortaren.ezypos_prod.payment.PaymentFixture.click;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;


import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.activities.QrScannerActivity;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.pos_system.GkashPaymentActivity;
import com.dortaren.ezypos_prod.pos_system.PosSystemPaymentActivity;
import com.dortaren.ezypos_prod.pos_system.SmartKotakPaymentActivity;
import com.dortaren.ezypos_prod.pos_system.dialog.NonCashSelectorDialog;
import com.dortaren.ezypos_prod.testsupport.Waits;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.backend.BackendServer;
import standin.backend.Recorded;

/**
 * SmartKotak: the type picked from the other-payment list, the wallet QR scanned, the payment sent
 * by SmartKotakPaymentActivity to the stand-in and the sale then posted.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartKotakPaymentTest {
    private BackendServer backend;
    private String receiptId;

    @Before
    public void setUp() {
        backend = PaymentFixture.backend();
        receiptId = PaymentFixture.newReceipt("CASH", "SMARTKOTAK");
    }

    /** Picks SMARTKOTAK, "scans" the wallet QR and returns what the payment screen started. */
    private Intent payWithWallet(PosSystemPaymentActivity activity, String qr) throws InterruptedException {
        click(activity.getWindow().getDecorView(), R.id.btn_other_payment);
        NonCashSelectorDialog selector = PaymentFixture.dialog(activity, NonCashSelectorDialog.TAG);
        PaymentFixture.clickRow(selector.getView().findViewById(R.id.list_view), 0);

        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QrScannerActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("Scanner_Result", qr));
        Waits.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent payment = shadowOf(activity).getNextStartedActivity();
        assertEquals(SmartKotakPaymentActivity.class.getName(), payment.getComponent().getClassName());
        // The QR text reaches the payment activity unchanged under SmartKotakPaymentActivity.TAG.
        assertEquals(qr, payment.getStringExtra(SmartKotakPaymentActivity.TAG));
        return payment;
    }

    @Test
    public void smartKotakWallet_paysAndSaleIsPosted() throws Exception {
        ActivityController<PosSystemPaymentActivity> controller = PaymentFixture.open(receiptId);
        PosSystemPaymentActivity activity = controller.get();
        Intent payment = payWithWallet(activity, "SK-WALLET-0001");

        // Paused, as it would be while the wallet screen is in front, so that only resume makes it
        // react.
        controller.pause();
        SmartKotakPaymentActivity smartKotak = Robolectric.buildActivity(SmartKotakPaymentActivity.class, payment).setup().get();
        waitFor(smartKotak::isFinishing);
        // The wallet flow sets the same success flag key as the card flow,
        // GkashPaymentActivity.TAG_SUCCESS.
        assertTrue(EzyPosApplication.getSharedPreferences().getBoolean(GkashPaymentActivity.TAG_SUCCESS, false));
        List<Recorded> payments = backend.received("/api/SmartKotakSmartCreditPayment");
        assertEquals(1, payments.size());
        // The request body must carry the scanned text as qr_value.
        assertTrue(payments.get(0).body, payments.get(0).body.contains("\"qr_value\":\"SK-WALLET-0001\""));

        controller.resume();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MdlCartReceipt receipt = PaymentFixture.receipt(receiptId);
        assertEquals("POSTED", receipt.getStatus());
        assertEquals("SMARTKOTAK", receipt.getPaymentType());
        // The receipt gets a generated reference ending in "-" plus the receipt id, as on the card
        // route, and not a number the cashier types.
        assertTrue(receipt.getGkashReceiptReferenceNo().endsWith("-" + receiptId));
        assertEquals(1, backend.received("/api/SaleOnPayment").size());
    }

    @Test
    public void walletRefused_showsFailureAndSaleStaysOpen() throws Exception {
        ActivityController<PosSystemPaymentActivity> controller = PaymentFixture.open(receiptId);
        PosSystemPaymentActivity activity = controller.get();
        Intent payment = payWithWallet(activity, "SK-WALLET-0002");

        controller.pause();
        SmartKotakPaymentActivity smartKotak = Robolectric.buildActivity(SmartKotakPaymentActivity.class, payment).setup().get();
        // On refusal the activity does not finish but reveals btn_dismiss. Waiting on its
        // visibility is what lets this test end, since waiting for finishing would time out.
        View dismiss = smartKotak.findViewById(R.id.btn_dismiss);
        waitFor(() -> dismiss.getVisibility() == View.VISIBLE);
        assertFalse(smartKotak.isFinishing());

        // After a refusal, resuming leaves the payment screen open, the receipt ONGOING and no
        // sale request sent.
        controller.resume();
        assertFalse(activity.isFinishing());
        assertEquals("ONGOING", PaymentFixture.receipt(receiptId).getStatus());
        assertTrue(backend.received("/api/SaleOnPayment").isEmpty());
    }
}
