/*
 * Sells from the catalogue that SellingScreen.prepareFromServer downloads from BackendServer
 * through the sync service, instead of from a local seed. The tests check three things. A required
 * modifier group is not satisfied by picks in another group. The open item is listed from the main
 * menu and sold from a scan at a typed price. A promotion, and a percent discount taken on top of
 * it, show on the cart line and in the net total. Each test opens its own screen after setUp and
 * finds dialogs by tag and cart lines in the database.
 */
package com.dortaren.ezypos_prod.selling;

import static com.dortaren.ezypos_prod.selling.SellingScreen.context;
import static com.dortaren.ezypos_prod.selling.SellingScreen.line;
import static com.dortaren.ezypos_prod.selling.SellingScreen.pick;
import static com.dortaren.ezypos_prod.selling.SellingScreen.row;
import static com.dortaren.ezypos_prod.selling.SellingScreen.text;
import static com.dortaren.ezypos_prod.selling.SellingScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.open_item_module.dialog.OpenItemPriceListDialog;
import com.dortaren.ezypos_prod.pos_system.MainPosSystemActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Selling at the walk-in level from the catalogue the backend stand-in is seeded with, as a new terminal
 * downloads it: Nasi Lemak's two modifier groups, the open item and the promotion.
 */
@RunWith(RobolectricTestRunner.class)
public class SeededCatalogueTest {
    /**
     * Barcodes of the downloaded products. They are matched against the row barcode text and the
     * cart line barcode.
     */
    private static final String NASI_LEMAK = "9550000000011";
    private static final String FRIED_MEE = "9550000000028";
    private static final String FRESH_FISH = "9550000000066";

    @Before
    public void setUp() throws Exception {
        // Returns only after the download thread has ended, so every test opens a screen over a
        // filled database.
        SellingScreen.prepareFromServer();
    }

    @Test
    public void theAddOnGroupAloneDoesNotSatisfyTheSpicyLevel() {
        MainPosSystemActivity activity = SellingScreen.open();
        // Tapping a product that has modifier groups opens AddToCartDialog instead of adding a
        // line.
        SellingScreen.productRow(activity, NASI_LEMAK).performClick();
        DialogFragment dialog = SellingScreen.dialog(activity, "AddToCartDialog");
        RecyclerView groups = dialog.getView().findViewById(R.id.list_modifier);
        // The groups load asynchronously. Spicy level must sit at position 0, which leaves the
        // add-on group at 1.
        waitFor("two modifier groups", () -> groups.getAdapter().getItemCount() == 2);
        assertEquals("Spicy level", ((TextView) row(groups, 0).findViewById(R.id.tv_name)).getText().toString());

        // The tap goes to group 1 only, leaving group 0 with nothing chosen.
        assertTrue(pick(dialog, 1, "Fried egg"));
        dialog.getView().findViewById(R.id.btn_update_product).performClick();
        // Lets the submit click's work run before the dialog, the error and the cart are checked.
        SellingScreen.settle();

        // With group 0 unsatisfied, the dialog stays added, group 0 shows its error, and no cart
        // line is written.
        assertTrue(dialog.isAdded());
        assertEquals(View.VISIBLE, row(groups, 0).findViewById(R.id.tv_error).getVisibility());
        assertTrue(SellingScreen.cart().isEmpty());
    }

    @Test
    public void theOpenItemIsListedForItsPriceAndSoldAtThePriceTyped() {
        // The open item tile goes through the supervisor dialog inside tapMainMenu before its
        // price list shows.
        DialogFragment list = SellingScreen.dialog(SellingScreen.tapMainMenu(context().getString(R.string.main_menu_open_item)),
                OpenItemPriceListDialog.TAG);
        RecyclerView items = list.getView().findViewById(R.id.list_view);
        // The download carries exactly one open item.
        waitFor("open items", () -> items.getAdapter().getItemCount() == 1);
        assertEquals("Fresh Fish", ((TextView) row(items, 0).findViewById(R.id.tv_name)).getText().toString());

        // A selling screen separate from the main menu used above.
        MainPosSystemActivity activity = SellingScreen.open();
        // Scanning the open item's barcode opens OpenItemOnCartDialog so that a price can be
        // typed.
        SellingScreen.scan(activity, FRESH_FISH);
        DialogFragment openItem = SellingScreen.dialog(activity, "OpenItemOnCartDialog");
        SellingScreen.type(openItem.getView(), R.id.et_val, "12.40");
        openItem.getView().findViewById(R.id.btn_add_item).performClick();
        SellingScreen.waitForCart(activity, 1);

        // The line price is compared as a float within 0.001, and the total is compared as
        // two-decimal text.
        assertEquals(12.40f, line(FRESH_FISH).getPrice(), 0.001f);
        assertEquals("12.40", text(activity, R.id.tv_ttl_sales_cart));
    }

    @Test
    public void aPromotionShowsOnTheCart() {
        MainPosSystemActivity activity = SellingScreen.open();
        SellingScreen.scan(activity, FRIED_MEE);
        SellingScreen.waitForCart(activity, 1);

        View cartRow = SellingScreen.cartRow(activity, FRIED_MEE);
        // A 10% promotion on a 7.50 unit price gives 7.50 × 0.9 = 6.75, shown as the line's new
        // unit price.
        assertEquals(10f, line(FRIED_MEE).getAmountPercentPromotion(), 0.001f);
        assertEquals(View.VISIBLE, cartRow.findViewById(R.id.ll_new_price).getVisibility());
        assertEquals("7.50", ((TextView) cartRow.findViewById(R.id.tv_item_unit_price)).getText().toString());
        assertEquals("6.75", ((TextView) cartRow.findViewById(R.id.tv_item_new_unit_price)).getText().toString());

        // a 10% discount comes off what the promotion leaves, on the line as in the totals
        cartRow.findViewById(R.id.iv_option_item).performClick();
        // The row's option menu is reached through Robolectric's latest popup, whose listener is
        // called directly with the discount item.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_discount));
        // The discount is allowed only after supervisor credentials are given.
        SellingScreen.supervisorAllows(activity);
        DialogFragment discount = SellingScreen.dialog(activity, "ApplyDiscountDialog");
        discount.getView().findViewById(R.id.rb_percent).performClick();
        SellingScreen.type(discount.getView(), R.id.et_percent, "10");
        discount.getView().findViewById(R.id.btn_submit).performClick();
        // 10% off 6.75 is 6.075, which both the net total and the line show as 6.07. The wait
        // polls the total text until it reads that.
        waitFor("the discount", () -> "6.07".equals(text(activity, R.id.tv_ttl_sales_cart)));
        assertEquals("6.07", ((TextView) SellingScreen.cartRow(activity, FRIED_MEE).findViewById(R.id.tv_item_new_unit_price)).getText().toString());
    }
}
