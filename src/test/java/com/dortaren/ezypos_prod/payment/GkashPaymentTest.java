/*
 * Drives a card sale through a hand-over to an external terminal app. setUp registers a launchable
 * package so the payment screen can find that app. The test taps the card tile, checks that one
 * login call reached BackendServer, and checks that GkashPaymentActivity was started with the
 * outgoing intent wrapped inside it. GkashPaymentActivity is then built twice: first with that
 * wrapper, to check that it forwards the intent and finishes, and then with a hand-built result
 * intent like the one the external app returns. The payment screen stays paused between these
 * steps, and resuming it lets it act on the success flag and post the sale.
 */
package com.dortaren.ezypos_prod.payment;

import static com.dortaren.ezypos_prod.payment.PaymentFixture.click;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.pos_system.GkashPaymentActivity;
import com.dortaren.ezypos_prod.pos_system.PosSystemPaymentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

import standin.backend.BackendServer;
import standin.backend.Recorded;

/**
 * Card by Gkash: the terminal's Gkash login from the stand-in, the hand-over to the Gkash terminal
 * app (another program: here only a package with a launcher entry) through GkashPaymentActivity,
 * and the result intent that app returns, confirmed to the stand-in; the sale is then posted.
 */
@RunWith(RobolectricTestRunner.class)
public class GkashPaymentTest {
    /**
     * The package and activity the hand-over must launch; GKASH_CLASS must equal the class name in
     * the intent GkashPaymentActivity starts, or the forwarding assertion fails.
     */
    private static final String GKASH_PACKAGE = "com.gkash.business.gkashunifiedterminal.prod";
    private static final String GKASH_CLASS = "com.gkash.business.gkashunifiedterminal.view.thirdparty.ThirdPartyActivity";

    /**
     * Fetched through PaymentFixture.backend(), which resets it, so received() counts only this
     * test's requests.
     */
    private BackendServer backend;
    private String receiptId;

    @Before
    public void setUp() {
        backend = PaymentFixture.backend();
        // Only CASH is stored as a payment type, since the card route is reached through its own
        // tile and not the non-cash list.
        receiptId = PaymentFixture.newReceipt("CASH");

        // Robolectric's package manager starts with no other apps installed. Installing the
        // package and giving the component a MAIN/LAUNCHER filter lets a launch-intent lookup by
        // package name resolve it.
        ShadowPackageManager packageManager = shadowOf(PaymentFixture.context().getPackageManager());
        PackageInfo gkash = new PackageInfo();
        gkash.packageName = GKASH_PACKAGE;
        packageManager.installPackage(gkash);
        ComponentName component = new ComponentName(GKASH_PACKAGE, GKASH_CLASS);
        packageManager.addActivityIfNotPresent(component);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(component, launcher);
    }

    @Test
    public void creditCardByGkash_isConfirmedAndPosted() throws Exception {
        ActivityController<PosSystemPaymentActivity> controller = PaymentFixture.open(receiptId);
        PosSystemPaymentActivity activity = controller.get();

        click(activity.getWindow().getDecorView(), R.id.ll_card);
        // The login request and the next activity start happen asynchronously after the tap, so
        // the test waits for a started activity before counting login calls.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(1, backend.received("/api/GkashTransactionLogin").size());

        // the payment screen hands the Gkash intent to GkashPaymentActivity, which starts it
        Intent wrapper = shadowOf(activity).getNextStartedActivity();
        // The outgoing intent travels as a Parcelable extra under TAG_INTENT, so the payment
        // screen never launches the external app itself.
        assertEquals(GkashPaymentActivity.class.getName(), wrapper.getComponent().getClassName());
        Intent toGkash = wrapper.getParcelableExtra(GkashPaymentActivity.TAG_INTENT);
        assertNotNull(toGkash);
        String reference = EzyPosApplication.getSharedPreferences().getString("curr_gkash_reference_no", "");
        // The saved reference ends in "-" plus the receipt id. The same value is sent as the
        // intent's reference, echoed back as CartID below, and expected as cartId in the
        // confirmation.
        assertTrue(reference.endsWith("-" + receiptId));
        assertEquals(reference, toGkash.getStringExtra("reference"));
        assertEquals(1, toGkash.getIntExtra("paymentMethod", 0));
        assertEquals(1, EzyPosApplication.getSharedPreferences().getInt("curr_gkash_payment_type", 0));
        assertEquals("demo-gkash-auth-token", toGkash.getStringExtra("mainToken"));

        // setup() runs create, start and resume in one pass, and the hand-over must start the
        // external component and finish within that pass.
        GkashPaymentActivity handOver = Robolectric.buildActivity(GkashPaymentActivity.class, wrapper).setup().get();
        Intent started = shadowOf(handOver).getNextStartedActivity();
        assertEquals(GKASH_CLASS, started.getComponent().getClassName());
        assertTrue(handOver.isFinishing());

        // what the Gkash terminal app returns
        controller.pause();
        // The result arrives as a fresh launch of GkashPaymentActivity, not through
        // onActivityResult. TransferAmount reuses the outgoing amount so the two agree.
        Intent result = new Intent(PaymentFixture.context(), GkashPaymentActivity.class);
        result.putExtra("Status", "88 - Transferred");
        result.putExtra("MID", "GK-M100");
        result.putExtra("TID", "GK-T01");
        result.putExtra("AuthIDResponse", "A1B2C3");
        result.putExtra("TransferAmount", toGkash.getStringExtra("amount"));
        result.putExtra("TransferCurrency", "MYR");
        result.putExtra("TransferDate", "2026-12-14 12:00:00");
        result.putExtra("PORemID", "PO-556677");
        result.putExtra("CartID", reference);
        result.putExtra("paymentType", "Card");
        result.putExtra("paymentMethod", 1);
        GkashPaymentActivity gkashResult = Robolectric.buildActivity(GkashPaymentActivity.class, result).setup().get();
        // Handling the result sends the confirmation asynchronously, and the activity finishes
        // after that. TAG_SUCCESS in shared preferences is the flag it leaves for the payment
        // screen.
        waitFor(gkashResult::isFinishing);
        assertTrue(EzyPosApplication.getSharedPreferences().getBoolean(GkashPaymentActivity.TAG_SUCCESS, false));

        List<Recorded> confirmations = backend.received("/api/GkashReceiptPayment");
        assertEquals(1, confirmations.size());
        // The confirmation carries the bare receipt id as referenceNo but the full reference as
        // cartId.
        assertTrue(confirmations.get(0).body, confirmations.get(0).body.contains("\"referenceNo\":\"" + receiptId + "\""));
        assertTrue(confirmations.get(0).body.contains("\"cartId\":\"" + reference + "\""));

        // After resume the payment screen saves the receipt as CREDIT CARD and posts it. A run
        // number of 2 after this one sale shows that exactly one number was used.
        controller.resume();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MdlCartReceipt receipt = PaymentFixture.receipt(receiptId);
        assertEquals("POSTED", receipt.getStatus());
        assertEquals("CREDIT CARD", receipt.getPaymentType());
        // gkashReceiptReferenceNo keeps the generated reference, while gkashTrxnNo takes PORemID
        // from the result intent.
        assertEquals(reference, receipt.getGkashReceiptReferenceNo());
        assertEquals("PO-556677", receipt.getGkashTrxnNo());
        assertEquals(2, PaymentFixture.runNo());
        List<Recorded> sales = backend.received("/api/SaleOnPayment");
        assertEquals(1, sales.size());
        assertTrue(sales.get(0).body.contains("\"paymentType\":\"CREDIT CARD\""));
    }
}
