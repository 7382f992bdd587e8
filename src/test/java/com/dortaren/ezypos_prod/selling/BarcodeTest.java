/*
 * Drives the selling screen through barcode entry under Robolectric. The SellingScreen helpers
 * prepare the data, open the activity, scan codes, find dialogs by fragment tag and read back the
 * cart. Each test starts from a fresh screen built in setUp, then checks the stored cart lines
 * against the totals and quantities shown on screen.
 */
package com.dortaren.ezypos_prod.selling;

import static com.dortaren.ezypos_prod.selling.SellingScreen.line;
import static com.dortaren.ezypos_prod.selling.SellingScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.pos_system.MainPosSystemActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3 scan or type a barcode into the cart; unknown barcodes and products without a price. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
    private MainPosSystemActivity activity;

    @Before
    public void setUp() {
        SellingScreen.prepare();
        // Every test gets its own activity, opened after prepare so that it starts from the
        // prepared state.
        activity = SellingScreen.open();
    }

    @Test
    public void scanningAddsTheProductOrOneMoreOfIt() {
        SellingScreen.scan(activity, SellingScreen.TEH);
        // Waits for the first line to exist, so that the second scan finds TEH already in the
        // cart.
        SellingScreen.waitForCart(activity, 1);
        SellingScreen.scan(activity, SellingScreen.TEH);
        // A repeat scan raises the quantity of the existing line instead of adding a row, so the
        // wait is on the quantity; the cart count stays at 1.
        SellingScreen.waitFor("second unit", () -> line(SellingScreen.TEH).getQuantity() == 2f);
        SellingScreen.settle();

        MdlCartProduct teh = line(SellingScreen.TEH);
        assertEquals("TEH TARIK", teh.getDesc());
        assertEquals(3.50f, teh.getOriginalPricePerUnit(), 0.001f);
        // Two units at 3.50 each give a sales total of 7.00.
        assertEquals("7.00", text(activity, R.id.tv_ttl_sales_cart));
        assertEquals("2", ((TextView) SellingScreen.cartRow(activity, SellingScreen.TEH).findViewById(R.id.tv_item_qty)).getText().toString());
        // The product list shows how many the cart holds.
        assertEquals("2", ((TextView) SellingScreen.productRow(activity, SellingScreen.TEH).findViewById(R.id.tv_item_qty)).getText().toString());
    }

    @Test
    public void anUnknownBarcodeIsReportedAndAddsNothing() {
        SellingScreen.scan(activity, "123456");
        // An unknown code opens the alert found under this tag, and confirming it must leave the
        // cart untouched.
        DialogFragment notFound = SellingScreen.dialog(activity, "BasicAlertDialog");
        notFound.getView().findViewById(R.id.btn_submit).performClick();
        SellingScreen.settle();

        assertTrue(SellingScreen.cart().isEmpty());
    }

    @Test
    public void aProductWithoutAPriceIsSoldAtThePriceTyped() {
        // FISH has no price, so scanning it opens the open-item dialog, where the price is typed.
        SellingScreen.scan(activity, SellingScreen.FISH);
        DialogFragment openItem = SellingScreen.dialog(activity, "OpenItemOnCartDialog");
        assertEquals("MARKET FISH", ((TextView) openItem.getView().findViewById(R.id.tv_name)).getText().toString());
        SellingScreen.type(openItem.getView(), R.id.et_val, "12.40");
        openItem.getView().findViewById(R.id.btn_add_item).performClick();
        SellingScreen.waitForCart(activity, 1);

        // The typed 12.40 becomes the line price and, for a single unit, the whole sales total.
        assertEquals(12.40f, line(SellingScreen.FISH).getPrice(), 0.001f);
        assertEquals("12.40", text(activity, R.id.tv_ttl_sales_cart));
    }
}
