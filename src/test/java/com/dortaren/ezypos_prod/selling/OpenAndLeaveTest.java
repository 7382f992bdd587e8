package com.dortaren.ezypos_prod.selling;

import static com.dortaren.ezypos_prod.selling.SellingScreen.context;
import static com.dortaren.ezypos_prod.selling.SellingScreen.receiptId;
import static com.dortaren.ezypos_prod.selling.SellingScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.pos_system.MainPosSystemActivity;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartCustomer_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.backend.BackendServer;

/** J1 open the selling screen on a new receipt; J9 leave it, voiding the receipt. */
@RunWith(RobolectricTestRunner.class)
public class OpenAndLeaveTest {

    @Before
    public void setUp() {
        BackendServer.start();
        SellingScreen.prepare();
    }

    private static MdlCartReceipt storedReceipt(String id) {
        DownloadedDataSqlHelper helper = new DownloadedDataSqlHelper(context());
        MdlCartReceipt receipt = CartReceipt_Constant.getReceiptOnId(helper, id);
        helper.closeDatabase(helper, "test");
        return receipt;
    }

    @Test
    public void openingStartsAnOngoingReceiptForAWalkInCustomer() {
        MainPosSystemActivity activity = SellingScreen.open();

        // Outlet, terminal and the cashier's run number 1 plus one.
        assertEquals("OUT01-T01-000002", receiptId());
        MdlCartReceipt receipt = storedReceipt(receiptId());
        assertEquals(CartReceipt_Constant.STATUS_RECEIPT.ONGOING.getValue(), receipt.getStatus());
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
        assertEquals(4, SellingScreen.productList(activity).getAdapter().getItemCount());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aTabletShowsCartAndProductsSideBySide() {
        MainPosSystemActivity activity = SellingScreen.open();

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
    public void leavingAnEmptyCartDropsTheReceiptWithoutAsking() {
        MainPosSystemActivity activity = SellingScreen.open();
        String id = receiptId();
        assertNotNull(storedReceipt(id));

        activity.onBackPressed();

        assertNull(storedReceipt(id));
        assertTrue(activity.isFinishing());
        assertFalse(SellingScreen.latestAlert() != null && SellingScreen.latestAlert().isShowing());
    }
}
