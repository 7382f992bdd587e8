/*
 * Walks an exchange from a closed sale through the UI. setUp adds KEROPOK at 1.00 and NASI GORENG
 * at 12.00, each priced on levels 1 and 2. returnNasiLemak closes the day, opens the sale from the
 * closing history, starts an exchange, passes supervisor approval and marks the Nasi Lemak line as
 * returned. The tests then pick a replacement. Picking NASI GORENG and paying must give a new
 * receipt with the returned line at -10.00 and the replacement at 12.00, POSTED and uploaded, with
 * the old receipt flagged. Picking KEROPOK must be refused with an insufficient-exchange alert
 * while the picker stays open.
 */
package com.dortaren.ezypos_prod.closereport;

import static com.dortaren.ezypos_prod.closereport.CloseFixture.click;
import static com.dortaren.ezypos_prod.testsupport.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.dialog.SupervisorCredentialDialog;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.ViewCloseActivity;
import com.dortaren.ezypos_prod.ezypos_module.close_report_module.dialog.ViewReceiptDialog;
import com.dortaren.ezypos_prod.ezypos_module.exchange_item_module.ProductExchangeCartDialog;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlPrice;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.pos_system.PosSystemPaymentActivity;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Price_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Product_Constant;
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

/**
 * Exchange from a closed receipt: supervisor approval, the returned line goes on a new receipt at
 * a negative price, a replacement is picked, the new receipt is paid on the payment screen, and
 * the old receipt is marked as exchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeItemTest {
    /**
     * Started by CloseFixture.setUp and stopped in tearDown.
     */
    private final FakeWifiPrinter printer = new FakeWifiPrinter();

    @Before
    public void setUp() throws Exception {
        CloseFixture.setUp(printer);
        DownloadedDataSqlHelper helper = new DownloadedDataSqlHelper(CloseFixture.context());
        product(helper, "P005", "NASI GORENG", 12.00f);
        product(helper, "P006", "KEROPOK", 1.00f);
        helper.closeDatabase(helper, "ExchangeItemTest");
    }

    private static void product(DownloadedDataSqlHelper helper, String code, String name, float unitPrice) {
        MdlProduct product = new MdlProduct(0, code, code);
        product.setLongDesc(name);
        product.setShortDesc(name);
        product.setSpecialChar("");
        product.setCategoryCode("FOOD");
        // Both products are filed under the KITCHEN department and FOOD category, sold by piece.
        product.setDepartmentCode("KITCHEN");
        product.setWeightItem(false);
        product.setWeightType("PCS");
        Product_Constant.insertProduct(helper, product);
        // priced on both agent levels (the exchange receipt's walk-in customer is on level 1)
        for (int level = 1; level <= 2; level++) {
            MdlPrice price = new MdlPrice();
            price.setItemCode(code);
            price.setPrice(unitPrice);
            price.setPriceLevel(level);
            Price_Constant.insertPrice(helper, price);
        }
    }

    @After
    public void tearDown() {
        printer.stop();
    }

    /**
     * A dialog fragment's views live in its dialog's window, not the activity's, so lookups start
     * from that decor view.
     */
    private static View window(DialogFragment dialog) {
        return dialog.getDialog().getWindow().getDecorView();
    }

    /** Closed sale -> history -> receipt -> exchange (supervisor sup) -> the exchange cart with Nasi Lemak returned. */
    private ProductExchangeCartDialog returnNasiLemak() throws Exception {
        // The caller saves its sale before this, so closing the day moves that sale into the
        // closing history.
        CloseFixture.closeDay(printer);

        ViewCloseActivity activity = Robolectric.buildActivity(ViewCloseActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list_view);
        // Exactly one closing is expected in the history.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        click(CloseFixture.row(list, 0), R.id.btn_expand);
        // The row is fetched again after the click so its nested sales list is read from a
        // laid-out row.
        RecyclerView sales = CloseFixture.row(list, 0).findViewById(R.id.list_view);
        // That closing holds the single sale.
        waitFor(() -> sales.getAdapter().getItemCount() == 1);
        // Re-printing opens the receipt dialog, which offers the exchange.
        click(CloseFixture.row(sales, 0), R.id.btn_re_print);

        ViewReceiptDialog receipt = CloseFixture.dialog(activity.getSupportFragmentManager(), ViewReceiptDialog.TAG);
        click(window(receipt), R.id.btn_exchange_item);
        // The confirmation alert that follows the exchange button is accepted before approval is
        // asked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The supervisor dialog is a child of the receipt dialog, so it is looked up in that
        // dialog's child fragment manager.
        SupervisorCredentialDialog supervisor = CloseFixture.dialog(receipt.getChildFragmentManager(), SupervisorCredentialDialog.TAG);
        ((EditText) window(supervisor).findViewById(R.id.et_username)).setText("sup");
        ((EditText) window(supervisor).findViewById(R.id.et_password)).setText("9999");
        // Submits the supervisor's user name and password.
        click(window(supervisor), R.id.btn_submit);
        // The exchange cart is added to the activity's fragment manager, not the receipt dialog's,
        // so that is where the test waits for it.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(ProductExchangeCartDialog.TAG) != null);

        ProductExchangeCartDialog cart = CloseFixture.dialog(activity.getSupportFragmentManager(), ProductExchangeCartDialog.TAG);
        RecyclerView previous = window(cart).findViewById(R.id.list_view_prev);
        // The line is found by its name, since the order of the old receipt's lines is not
        // assumed; if nothing matches it stays -1 and row fails.
        int nasiLemak = -1;
        for (int i = 0; i < previous.getAdapter().getItemCount(); i++) {
            if (((TextView) CloseFixture.row(previous, i).findViewById(R.id.tv_item_name)).getText().toString().contains("Nasi Lemak")) nasiLemak = i;
        }
        // Clicking the row takes that line back into the exchange cart.
        CloseFixture.row(previous, nasiLemak).performClick();
        return cart;
    }

    @Test
    public void exchange_returnsLinePicksReplacementAndPays() throws Exception {
        String oldReceipt = CloseFixture.paidSale();
        ProductExchangeCartDialog cart = returnNasiLemak();
        ViewCloseActivity activity = (ViewCloseActivity) cart.requireActivity();
        // The new receipt's id is read now and later compared with the payment intent.
        String newReceipt = EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", "");

        // The product picker is a child of the cart dialog, under the tag
        // "ProductExchangeItemDial".
        DialogFragment pick = CloseFixture.dialog(cart.getChildFragmentManager(), "ProductExchangeItemDial");
        click(window(pick), R.id.btn_search);
        RecyclerView products = window(pick).findViewById(R.id.list_view);
        // Both products added in setUp must be listed.
        waitFor(() -> products.getAdapter().getItemCount() == 2);
        // listed by name: KEROPOK, NASI GORENG
        CloseFixture.row(products, 1).findViewById(R.id.btn_add_item).performClick();
        click(window(pick), R.id.btn_submit);

        click(window(cart), R.id.btn_proceed);
        // Proceeding launches payment for a result, naming the new receipt.
        Intent payment = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(newReceipt, payment.getStringExtra("PosSystemPaymentActivit"));
        PosSystemPaymentActivity pay = Robolectric.buildActivity(PosSystemPaymentActivity.class, payment).setup().get();
        click(pay.getWindow().getDecorView(), R.id.ll_cash);
        ((EditText) pay.findViewById(R.id.et_amount_tendered)).setText("5");
        // Tendering 5 covers the balance of 12.00 - 10.00 = 2.00.
        click(pay.getWindow().getDecorView(), R.id.btn_pay_cash);
        waitFor(pay::isFinishing);
        // The result is delivered by hand; only on RESULT_OK does the history screen go on to mark
        // the old receipt.
        shadowOf(activity).receiveResult(payment, Activity.RESULT_OK, null);
        // The old receipt's exchange flag becomes 1.
        waitFor(() -> CloseFixture.receipt(oldReceipt).getExchangeItem() == 1);

        DownloadedDataSqlHelper helper = new DownloadedDataSqlHelper(activity);
        List<MdlCartProduct> lines = CartProduct_Constant.getCartProductOnReceiptID(helper, newReceipt);
        helper.closeDatabase(helper, "ExchangeItemTest");
        assertEquals(2, lines.size());
        for (MdlCartProduct line : lines) {
            // The returned P001 line must be stored at -10.00 and the replacement at 12.00.
            assertEquals(line.getItemCode().equals("P001") ? -10.00f : 12.00f, line.getPrice(), 0.001);
        }
        // The paid exchange receipt ends POSTED and its id appears in the SaleOnPayment upload.
        assertEquals("POSTED", CloseFixture.status(newReceipt));
        assertTrue(BackendServer.received("/api/SaleOnPayment").get(0).body.contains(newReceipt));
    }

    @Test
    public void exchange_worthLessThanTheReturnedLine_isRefused() throws Exception {
        CloseFixture.paidSale();
        ProductExchangeCartDialog cart = returnNasiLemak();
        DialogFragment pick = CloseFixture.dialog(cart.getChildFragmentManager(), "ProductExchangeItemDial");
        click(window(pick), R.id.btn_search);
        RecyclerView products = window(pick).findViewById(R.id.list_view);
        waitFor(() -> products.getAdapter().getItemCount() == 2);
        // Position 0 is KEROPOK at 1.00, less than the 10.00 returned, so submitting must be
        // refused.
        CloseFixture.row(products, 0).findViewById(R.id.btn_add_item).performClick();
        click(window(pick), R.id.btn_submit);

        assertEquals(cart.getString(R.string.message_exchange_is_insufficient_please_add_more_item),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The picker stays open so more items can be added.
        assertTrue(pick.getDialog().isShowing());
    }
}
