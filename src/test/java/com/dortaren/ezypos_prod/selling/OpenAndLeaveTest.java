/*
 * Covers opening and leaving the selling screen. It opens from the main-menu tile onto a new
 * ongoing receipt for a walk-in customer, whose id joins outlet, terminal and a six-digit run
 * number, in both the phone and the tablet layout. The pay button is followed into the payment
 * screen's intent; the payment screen's database writes are done by hand before its result is
 * returned. Leaving with the back button deletes the receipt: after an alert and a supervisor
 * check when the cart holds items, and without asking when it is empty.
 */
package com.dortaren.ezypos_prod.selling;

import static com.dortaren.ezypos_prod.selling.SellingScreen.context;
import static com.dortaren.ezypos_prod.selling.SellingScreen.receiptId;
import static com.dortaren.ezypos_prod.selling.SellingScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.dortaren.ezypos_prod.MainActivity;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.pos_system.MainPosSystemActivity;
import com.dortaren.ezypos_prod.pos_system.PosSystemPaymentActivity;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartCustomer_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.backend.BackendServer;

/** J1 open the selling screen from the main menu on a new receipt; its pay button; J9 leave it, voiding the receipt. */
@RunWith(RobolectricTestRunner.class)
public class OpenAndLeaveTest {

    @Before
    public void setUp() {
        BackendServer.start();
        SellingScreen.prepare();
    }

    /**
     * Opens a helper, reads the receipt and closes the helper. The leave tests rely on it
     * returning null once no receipt has that id.
     */
    private static MdlCartReceipt storedReceipt(String id) {
        DownloadedDataSqlHelper helper = new DownloadedDataSqlHelper(context());
        MdlCartReceipt receipt = CartReceipt_Constant.getReceiptOnId(helper, id);
        helper.closeDatabase(helper, "test");
        return receipt;
    }

    @Test
    public void theSalesTileOpensTheScreenOnAnOngoingReceiptForAWalkInCustomer() {
        MainActivity main = SellingScreen.tapMainMenu(context().getString(R.string.main_menu_post_cart));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MainPosSystemActivity.class.getName(), started.getComponent().getClassName());
        // Opens the selling screen with the exact intent the main menu started.
        MainPosSystemActivity activity = SellingScreen.open(started);

        // Outlet, terminal and the cashier's run number 1 plus one.
        assertEquals("OUT01-T01-000002", receiptId());
        MdlCartReceipt receipt = storedReceipt(receiptId());
        assertEquals(CartReceipt_Constant.STATUS_RECEIPT.ONGOING.getValue(), receipt.getStatus());
        // The receipt is stored with 6.0 percent SST, which the screen shows as "6.0".
        assertEquals(6.0, receipt.getSst_percent(), 0.001);
        DownloadedDataSqlHelper helper = new DownloadedDataSqlHelper(context());
        assertTrue(CartCustomer_Constant.getCustomerOnReceipt(helper, receiptId()).isWalkInCustomer());
        helper.closeDatabase(helper, "test");

        assertEquals("0.00", text(activity, R.id.tv_net_total));
        assertEquals("6.0", text(activity, R.id.tv_percentage_sst));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_change_customer).getVisibility());
        // A phone shows cart and products as tabs with the totals footer.
        assertEquals(2, activity.viewPager.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_footer).getVisibility());
        // Four products are listed for the prepared outlet.
        assertEquals(4, SellingScreen.productList(activity).getAdapter().getItemCount());
    }

    @Test
    public void theReceiptIdKeepsSixDigitsAndSkipsRunNumbersAlreadyTaken() {
        DownloadedDataSqlHelper helper = new DownloadedDataSqlHelper(context());
        // Sets this cashier's run number to 11, so the next number would be 12.
        Cashier_Constant.updateOnSyncRunNoCashierOnId(helper, 11);
        // Receipts of another terminal already hold run numbers 12 and 13.
        MdlCashierInfo other = new MdlCashierInfo();
        other.setOutletId("OUT01");
        other.setTerminal("T02");
        other.setRunNo(11);
        CartReceipt_Constant.createNewReceipt(helper, other);
        other.setRunNo(12);
        CartReceipt_Constant.createNewReceipt(helper, other);
        helper.closeDatabase(helper, "test");

        // 12 and 13 are already taken by terminal T02 in the same outlet, so the new receipt moves
        // on to 14. It is padded to six digits as 000014, and its run_no column holds 14.
        SellingScreen.open();
        assertEquals("OUT01-T01-000014", receiptId());
        assertEquals(14, storedReceipt(receiptId()).getRun_no());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletShowsCartAndProductsSideBySide() {
        MainPosSystemActivity activity = SellingScreen.open();

        // On sw600dp there is no view pager; the two fragments are placed directly into ll_cart
        // and ll_product.
        assertNull(activity.viewPager);
        assertTrue(activity.postCart.getView().getParent() == activity.findViewById(R.id.ll_cart));
        assertTrue(activity.postProduct.getView().getParent() == activity.findViewById(R.id.ll_product));
    }

    @Test
    public void leavingWithItemsVoidsTheReceiptOnceASupervisorAllows() {
        MainPosSystemActivity activity = SellingScreen.open();
        SellingScreen.scan(activity, SellingScreen.TEH);
        SellingScreen.waitForCart(activity, 1);
        String id = receiptId();

        // With items in the cart, the back button asks about voiding. Answering yes and passing
        // the supervisor check deletes the receipt, empties the cart and finishes the activity.
        activity.onBackPressed();
        AlertDialog alert = SellingScreen.latestAlert();
        assertEquals(context().getString(R.string.lbl_are_sure_you_want_to_void_receipt), SellingScreen.alertMessage());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SellingScreen.supervisorAllows(activity);

        assertNull(storedReceipt(id));
        assertTrue(SellingScreen.cart().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payHandsTheReceiptToThePaymentScreenAndAPaidSaleStartsANewReceipt() {
        MainPosSystemActivity activity = SellingScreen.open();
        activity.findViewById(R.id.btn_pay).performClick();
        // With an empty cart, pay only shows the message and starts no activity.
        assertEquals(context().getString(R.string.message_cart_is_empty), SellingScreen.alertMessage());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        SellingScreen.scan(activity, SellingScreen.NASI);
        SellingScreen.waitForCart(activity, 1);
        String paid = receiptId();
        activity.findViewById(R.id.btn_pay).performClick();
        ShadowActivity.IntentForResult pay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PosSystemPaymentActivity.class.getName(), pay.intent.getComponent().getClassName());
        // The receipt id is passed as a string extra under this key.
        assertEquals(paid, pay.intent.getStringExtra("PosSystemPaymentActivit"));

        // The payment screen marks the receipt paid and moves the cashier's run number on.
        DownloadedDataSqlHelper helper = new DownloadedDataSqlHelper(context());
        CartReceipt_Constant.updateReceiptStatus(helper, paid, CartReceipt_Constant.STATUS_RECEIPT.PAID.getValue());
        Cashier_Constant.updateRunNoCashierOnId(helper);
        helper.closeDatabase(helper, "test");
        // The result returns with no data. The cashier's run number has moved to 2, so the new
        // receipt is 000003, while the paid receipt keeps its PAID status.
        shadowOf(activity).receiveResult(pay.intent, Activity.RESULT_OK, null);
        SellingScreen.waitForCart(activity, 0);

        assertEquals("OUT01-T01-000003", receiptId());
        assertEquals(CartReceipt_Constant.STATUS_RECEIPT.PAID.getValue(), storedReceipt(paid).getStatus());
        assertEquals("0.00", text(activity, R.id.tv_net_total));
    }

    @Test
    public void leavingAnEmptyCartDropsTheReceiptWithoutAsking() {
        MainPosSystemActivity activity = SellingScreen.open();
        String id = receiptId();
        assertNotNull(storedReceipt(id));

        // With an empty cart, the back button removes the receipt and finishes without showing any
        // alert.
        activity.onBackPressed();

        assertNull(storedReceipt(id));
        assertTrue(activity.isFinishing());
        assertFalse(SellingScreen.latestAlert() != null && SellingScreen.latestAlert().isShowing());
    }
}
