/*
 * Covers products with modifier groups. Tapping KOPI opens an add-to-cart dialog with two groups,
 * where SellingScreen.pick selects an option by group index and name and returns whether the pick
 * was taken. Picked add-on prices are added to the 2.80 unit price, and the dialog total
 * multiplies by the quantity. The update button is refused while a group is below its minimum.
 * Once a line has modifiers, tapping the product again opens a dialog that lists those cart lines
 * so their quantities can change.
 */
package com.dortaren.ezypos_prod.selling;

import static com.dortaren.ezypos_prod.selling.SellingScreen.line;
import static com.dortaren.ezypos_prod.selling.SellingScreen.pick;
import static com.dortaren.ezypos_prod.selling.SellingScreen.row;
import static com.dortaren.ezypos_prod.selling.SellingScreen.text;
import static com.dortaren.ezypos_prod.selling.SellingScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.pos_system.MainPosSystemActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4 add a product with modifiers and update a line's modifiers; the min/max selection rules. */
@RunWith(RobolectricTestRunner.class)
public class ModifierTest {
    private MainPosSystemActivity activity;

    @Before
    public void setUp() {
        SellingScreen.prepare();
        activity = SellingScreen.open();
    }

    /** Taps KOPI on the product list and waits for its modifier groups in the add-to-cart dialog. */
    private DialogFragment openKopi() {
        SellingScreen.productRow(activity, SellingScreen.KOPI).performClick();
        DialogFragment dialog = SellingScreen.dialog(activity, "AddToCartDialog");
        RecyclerView groups = dialog.getView().findViewById(R.id.list_modifier);
        // Waits for both group rows and an enabled update button, because pick needs the group
        // rows to be present in the list.
        waitFor("modifier groups", () -> groups.getAdapter().getItemCount() == 2
                && dialog.getView().findViewById(R.id.btn_update_product).isEnabled());
        return dialog;
    }

    @Test
    public void aProductIsAddedWithItsModifiersAndTheirPrices() {
        DialogFragment dialog = openKopi();
        // Group 0 is the sugar choice and group 1 the add-ons; all three picks must be accepted.
        assertTrue(pick(dialog, 0, "Normal"));
        assertTrue(pick(dialog, 1, "Milk"));
        assertTrue(pick(dialog, 1, "Ice"));
        // The three picks add 0.80 in all, so the cart line comes to 2.80 + 0.80 = 3.60.
        assertEquals("0.80", ((TextView) dialog.getView().findViewById(R.id.ttl_add_on)).getText().toString());
        dialog.getView().findViewById(R.id.btn_update_product).performClick();
        SellingScreen.waitForCart(activity, 1);

        MdlCartProduct kopi = line(SellingScreen.KOPI);
        assertEquals(0.80f, kopi.getAddOnPrice(), 0.001f);
        assertTrue(kopi.getAddOnName().contains("Normal(Sugar)"));
        assertTrue(kopi.getAddOnName().contains("Milk(Add-on)"));
        assertEquals("3.60", text(activity, R.id.tv_ttl_sales_cart));
    }

    @Test
    public void theDialogTotalIsPriceAndAddOnsTimesTheQuantity() {
        DialogFragment dialog = openKopi();
        TextView total = dialog.getView().findViewById(R.id.tv_total_up_qty);
        // With no picks and a quantity of one, the total is just the unit price, 2.80.
        assertEquals("2.80", total.getText().toString());

        pick(dialog, 0, "Normal");
        pick(dialog, 1, "Milk");
        pick(dialog, 1, "Ice");
        dialog.getView().findViewById(R.id.btn_add_item).performClick();
        // btn_add_item raises the quantity to 2, giving (2.80 + 0.80) × 2 = 7.20.
        assertEquals("7.20", total.getText().toString());
    }

    @Test
    public void aGroupBelowItsMinimumBlocksTheAddAndAFullGroupRefusesMore() {
        DialogFragment dialog = openKopi();
        assertTrue(pick(dialog, 1, "Milk"));
        assertTrue(pick(dialog, 1, "Ice"));
        // Add-on allows two picks at most.
        assertFalse(pick(dialog, 1, "Jelly"));

        // Sugar needs exactly one pick.
        dialog.getView().findViewById(R.id.btn_update_product).performClick();
        // Updating with no sugar pick keeps the dialog open, shows the minimum error on the first
        // group's row and adds nothing to the cart.
        SellingScreen.settle();
        assertTrue(dialog.isAdded());
        TextView error = row(dialog.getView().findViewById(R.id.list_modifier), 0).findViewById(R.id.tv_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.getText().toString().startsWith("Minimum selection limit not met"));
        assertTrue(SellingScreen.cart().isEmpty());
    }

    @Test
    public void aLineWithModifiersIsUpdatedFromTheProductList() {
        DialogFragment add = openKopi();
        // "Less" adds no price: two units later total 5.60, which is 2 × 2.80.
        pick(add, 0, "Less");
        add.getView().findViewById(R.id.btn_update_product).performClick();
        SellingScreen.waitForCart(activity, 1);
        waitFor("product count", () -> "1".equals(((TextView) SellingScreen.productRow(activity, SellingScreen.KOPI)
                .findViewById(R.id.tv_item_qty)).getText().toString()));

        // KOPI already has a line with modifiers, so tapping it now opens the update dialog
        // instead of the add-to-cart dialog.
        SellingScreen.productRow(activity, SellingScreen.KOPI).performClick();
        DialogFragment update = SellingScreen.dialog(activity, "UpdateModifierToCartDia");
        RecyclerView lines = update.getView().findViewById(R.id.list_view);
        waitFor("modifier lines", () -> lines.getAdapter().getItemCount() == 1);
        // The plus button on the only listed line adds a unit to that same line rather than
        // creating a new one.
        row(lines, 0).findViewById(R.id.btn_add_item).performClick();
        update.getView().findViewById(R.id.btn_done).performClick();
        waitFor("two units", () -> "2".equals(((TextView) SellingScreen.cartRow(activity, SellingScreen.KOPI)
                .findViewById(R.id.tv_item_qty)).getText().toString()));

        assertEquals(2f, line(SellingScreen.KOPI).getQuantity(), 0.001f);
        assertEquals("5.60", text(activity, R.id.tv_ttl_sales_cart));
        assertEquals("2", ((TextView) SellingScreen.productRow(activity, SellingScreen.KOPI).findViewById(R.id.tv_item_qty)).getText().toString());
    }
}
