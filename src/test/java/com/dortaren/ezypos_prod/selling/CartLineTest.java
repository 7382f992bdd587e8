/*
 * Exercises a single cart line: the plus and minus buttons, a typed quantity, then discount, price
 * change and void. The line is reached either from its row controls or from the more-menu dialog,
 * and each of these changes waits on SellingScreen.supervisorAllows. setUp starts the backend,
 * opens the screen and scans one TEH, so every test begins with one unit at 3.50. waitForSales
 * polls the on-screen sales total rather than reading it once.
 */
package com.dortaren.ezypos_prod.selling;

import static com.dortaren.ezypos_prod.selling.SellingScreen.cartRow;
import static com.dortaren.ezypos_prod.selling.SellingScreen.context;
import static com.dortaren.ezypos_prod.selling.SellingScreen.line;
import static com.dortaren.ezypos_prod.selling.SellingScreen.text;
import static com.dortaren.ezypos_prod.selling.SellingScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.pos_system.MainPosSystemActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import standin.backend.BackendServer;

/** J5 change a line's quantity; J6 discount, price change and void of a line, each behind a supervisor. */
@RunWith(RobolectricTestRunner.class)
public class CartLineTest {
    private MainPosSystemActivity activity;

    @Before
    public void setUp() {
        BackendServer.start();
        SellingScreen.prepare();
        activity = SellingScreen.open();
        SellingScreen.scan(activity, SellingScreen.TEH);
        // The one-line cart with a 3.50 total is the starting point that the expected totals below
        // are computed from.
        SellingScreen.waitForCart(activity, 1);
    }

    /**
     * Compares the text exactly, so the expected total must be written the way the screen formats
     * it, with two decimals, for example "3.50".
     */
    private void waitForSales(String total) {
        waitFor("sales " + total, () -> total.equals(text(activity, R.id.tv_ttl_sales_cart)));
    }

    @Test
    public void plusMinusAndATypedQuantityChangeTheLine() {
        // One plus gives two units, 2 × 3.50 = 7.00, and the minus below brings it back to 3.50.
        cartRow(activity, SellingScreen.TEH).findViewById(R.id.btn_add_item).performClick();
        waitForSales("7.00");
        cartRow(activity, SellingScreen.TEH).findViewById(R.id.btn_minus_item).performClick();
        waitForSales("3.50");

        // Tapping the quantity opens a quantity dialog. Typing 5 sets the line to five units, 5 ×
        // 3.50 = 17.50, rather than adding five.
        cartRow(activity, SellingScreen.TEH).findViewById(R.id.tv_item_qty).performClick();
        DialogFragment qty = SellingScreen.dialog(activity, "ApplyQuantityOverCart");
        SellingScreen.type(qty.getView(), R.id.et_val, "5");
        qty.getView().findViewById(R.id.btn_submit).performClick();
        waitForSales("17.50");
        assertEquals(5f, line(SellingScreen.TEH).getQuantity(), 0.001f);
    }

    @Test
    public void minusOnTheLastUnitVoidsTheLineOnceASupervisorAllows() {
        // With a single unit left, minus removes the line only after the supervisor check, leaving
        // an empty cart and a net total of 0.00.
        cartRow(activity, SellingScreen.TEH).findViewById(R.id.btn_minus_item).performClick();
        SellingScreen.supervisorAllows(activity);
        SellingScreen.waitForCart(activity, 0);
        assertEquals("0.00", text(activity, R.id.tv_net_total));
    }

    @Test
    public void theLineMenuAppliesADiscountAfterASupervisorAllows() {
        cartRow(activity, SellingScreen.TEH).findViewById(R.id.iv_option_item).performClick();
        // The option icon shows a popup menu. Its listener is called directly with the discount
        // item, as a tap on that item would do.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_discount));
        SellingScreen.supervisorAllows(activity);

        DialogFragment discount = SellingScreen.dialog(activity, "ApplyDiscountDialog");
        SellingScreen.type(discount.getView(), R.id.et_amount, "1.00");
        discount.getView().findViewById(R.id.btn_submit).performClick();
        // A currency discount of 1.00 on 3.50 leaves 2.50.
        waitForSales("2.50");
        assertEquals(1.00f, line(SellingScreen.TEH).getAmountCurrencyDiscount(), 0.001f);
    }

    @Test
    public void discountRulesRefuseTooMuchAndWorkOnTheRoundedPrice() {
        // Tapping the row itself opens the more-menu dialog. It stays open underneath while the
        // discount dialog is used.
        cartRow(activity, SellingScreen.TEH).performClick();
        DialogFragment more = SellingScreen.dialog(activity, "MoreMenuCartProductDial");
        more.getView().findViewById(R.id.btn_apply_discount).performClick();
        SellingScreen.supervisorAllows(activity);
        DialogFragment discount = SellingScreen.dialog(activity, "ApplyDiscountDialog");

        // More than the unit price is refused.
        SellingScreen.type(discount.getView(), R.id.et_amount, "3.60");
        // 3.60 is above the 3.50 unit price, so an alert with the refusal message is shown.
        discount.getView().findViewById(R.id.btn_submit).performClick();
        assertEquals(context().getString(R.string.message_sorry_this_amount_of_discount_cannot_be_apply_to_this_item), SellingScreen.alertMessage());
        // So is a percentage above 99.99.
        discount.getView().findViewById(R.id.rb_percent).performClick();
        SellingScreen.type(discount.getView(), R.id.et_percent, "100");
        discount.getView().findViewById(R.id.btn_submit).performClick();
        // After refusing 100 percent, the discount dialog is still added and no percentage has
        // reached the line.
        assertTrue(discount.isAdded());
        assertEquals(0f, line(SellingScreen.TEH).getAmountPercentDiscount(), 0.001f);

        // Ten percent off 3.50 is 0.35, leaving 3.15. The more menu shows that figure, and after
        // Done the sales total matches it.
        SellingScreen.type(discount.getView(), R.id.et_percent, "10");
        discount.getView().findViewById(R.id.btn_submit).performClick();
        waitFor("discount shown", () -> "3.15".equals(((TextView) more.getView().findViewById(R.id.tv_amount_discount)).getText().toString()));
        more.getView().findViewById(R.id.btn_done).performClick();
        waitForSales("3.15");
    }

    @Test
    public void theLineMenuChangesThePriceWithARemark() {
        cartRow(activity, SellingScreen.TEH).performClick();
        DialogFragment more = SellingScreen.dialog(activity, "MoreMenuCartProductDial");
        more.getView().findViewById(R.id.btn_price).performClick();
        SellingScreen.supervisorAllows(activity);
        DialogFragment price = SellingScreen.dialog(activity, "ApplyPriceChangeDialog");
        // 3.00 replaces the 3.50 price. The more menu shows the new price, and the remark typed
        // there before Done is stored on the line together with the price change.
        SellingScreen.type(price.getView(), R.id.et_price, "3.00");
        price.getView().findViewById(R.id.btn_submit).performClick();
        SellingScreen.settle();
        assertEquals("3.00", ((TextView) more.getView().findViewById(R.id.tv_amount_change_price)).getText().toString());
        SellingScreen.type(more.getView(), R.id.et_remark, "regular");
        more.getView().findViewById(R.id.btn_done).performClick();
        waitForSales("3.00");

        assertEquals(3.00f, line(SellingScreen.TEH).getPriceChange(), 0.001f);
        assertEquals("regular", line(SellingScreen.TEH).getRemark());
    }

    @Test
    public void theLineMenuVoidsTheLine() {
        cartRow(activity, SellingScreen.TEH).performClick();
        DialogFragment more = SellingScreen.dialog(activity, "MoreMenuCartProductDial");
        // Voiding from the more menu also waits on the supervisor check, and then the cart empties
        // to a total of 0.00.
        more.getView().findViewById(R.id.btn_void).performClick();
        SellingScreen.supervisorAllows(activity);
        SellingScreen.waitForCart(activity, 0);
        assertEquals("0.00", text(activity, R.id.tv_ttl_sales_cart));
    }
}
