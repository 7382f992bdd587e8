/*
 * Builds a small product, price and modifier database for one terminal and one receipt, then
 * checks that the loaders read it back, that the cart table counts quantities up and down, and
 * that the login request finds a cashier by name and PIN. setUp activates the terminal, opens the
 * helper and creates the receipt, then writes two products and one modifier group that only P001
 * is linked to. Every test reads through LoaderProduct or LoaderProductModifier, called
 * synchronously, and writes through CartProduct_Constant with that same receipt id. Login runs on
 * background threads, so waitFor idles the main looper until the callback result or the alert
 * dialog appears.
 */
package com.dortaren.ezypos_prod.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlModifier;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlPrice;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlSubModifier;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.pos_system.model_helper.MdlCartControlQuantity;
import com.dortaren.ezypos_prod.request.GETLogin;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Price_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Product_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.request.LoaderProduct;
import com.dortaren.ezypos_prod.sqlite_helper.request.LoaderProductModifier;
import com.dortaren.ezypos_prod.testsupport.TestTerminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The product, cart and cashier tables the selling and login jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProductCartCashierTablesTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    private DownloadedDataSqlHelper db;
    private MdlCartReceipt receipt;

    @Before
    public void setUp() {
        // The terminal has to be activated first, because createNewReceipt takes the
        // MdlCashierInfo it returns.
        MdlCashierInfo terminal = TestTerminal.activate(context);
        db = new DownloadedDataSqlHelper(context);
        // Every cart line and loader call below is keyed on this receipt's id, so the quantities
        // in the cart are counted per receipt.
        receipt = CartReceipt_Constant.createNewReceipt(db, terminal);
        // Product and price through the download's own writers (PostReDownloadAll)...
        product("P001", "9550001", "LATTE", 8.5f);
        // A second product lets an empty search return 2 rows; TEA gets no modifier link, so it
        // serves as the case without modifiers.
        product("P002", "9550002", "TEA", 3f);
        // ...and the modifier rows with the statements of SyncJobIntentService.onDownloadProductModifier.
        SQLiteDatabase w = db.getWritableDatabase_("test");
        // Group "1" has min and max select both 1, so exactly one option must be picked.
        w.execSQL("INSERT INTO modifier_ezypos(id_, name_, min_select_, max_select_, remarks_) VALUES (?, ?, ?, ?, ?);",
                new Object[]{"1", "Size", 1, 1, "pick one"});
        // Prices are bound as strings ("1.5"), and the loader still returns them as numbers; Large
        // (11) is written before Small (12), and the tests rely on Large being at index 0.
        w.execSQL("INSERT INTO sub_modifier_ezypos(id_, group_id_, name_, price_) VALUES (?, ?, ?, ?);", new Object[]{11, "1", "Large", "1.5"});
        w.execSQL("INSERT INTO sub_modifier_ezypos(id_, group_id_, name_, price_) VALUES (?, ?, ?, ?);", new Object[]{12, "1", "Small", "0.0"});
        // Only P001 is linked to group "1", so LATTE counts one modifier group and TEA counts
        // none.
        w.execSQL("INSERT INTO product_modifier_ezypos(group_id_, item_code) VALUES (?, ?);", new Object[]{"1", "P001"});
        db.closeDatabaseInstance(db, w, "test");
    }

    /**
     * Writes the product row and then a price row at level 0, which is the level the loader reads
     * back through getPriceProduct; the description goes into both the long and short fields, so a
     * search by name matches either.
     */
    private void product(String itemCode, String barcode, String desc, float sellPrice) {
        MdlProduct product = new MdlProduct(0, itemCode, barcode);
        product.setCategoryCode("CAT1");
        product.setDepartmentCode("DEP1");
        product.setLongDesc(desc);
        product.setShortDesc(desc);
        product.setSpecialChar("");
        product.setPathImage("");
        product.setWeightItem(false);
        product.setWeightType("PCS");
        Product_Constant.insertProduct(db, product);
        MdlPrice price = new MdlPrice();
        price.setItemCode(itemCode);
        price.setPrice(sellPrice);
        price.setPriceLevel(0);
        Price_Constant.insertPrice(db, price);
    }

    /**
     * Runs the loader directly on the calling thread; the receipt id lets each product carry its
     * quantity in that receipt's cart.
     */
    private List<MdlProduct> products(String search) {
        LoaderProduct loader = new LoaderProduct(context);
        loader.setParams(search, receipt.getReceiptID(), 0, null);
        return loader.loadInBackground().getListProduct();
    }

    /**
     * Asserts exactly one match, so an ambiguous search fails here and not later in a confusing
     * way.
     */
    private MdlProduct product(String search) {
        List<MdlProduct> found = products(search);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /**
     * Builds a new, unsaved line each call, with quantity 1 and status 1 and the level-0 price
     * used as both the original and the current unit price; tests pass a fresh instance to every
     * insert.
     */
    private MdlCartProduct cartLine(MdlProduct product, List<MdlModifier> modifiers) {
        MdlCartProduct line = new MdlCartProduct();
        line.setReceiptId(receipt.getReceiptID());
        line.setItemCode(product.getItemCode());
        line.setBarcode(product.getBarcode());
        line.setDesc(product.getShortDesc());
        line.setSpecialChar(product.getSpecialChar());
        line.setOriginalPricePerUnit(product.getPriceProduct().getPrice());
        line.setPrice(product.getPriceProduct().getPrice());
        line.setQuantity(1);
        line.setStatus(1);
        line.setListModifier(modifiers);
        return line;
    }

    @Test
    public void downloadedProductPriceAndModifiersReadBackThroughTheLoaders() {
        assertEquals(2, products("").size());
        // The lowercase fragment "lat" still finds LATTE.
        MdlProduct latte = product("lat");
        assertEquals("P001", latte.getItemCode());
        assertEquals(8.5f, latte.getPriceProduct().getPrice(), 0.001);
        assertEquals(1, latte.getCount_modifier());
        // A barcode also works as a search term; TEA reports 0 modifier groups.
        assertEquals(0, product("9550002").getCount_modifier());

        // An empty unique id means no cart line, so no option comes back selected.
        List<MdlModifier> groups = new LoaderProductModifier(context, receipt.getReceiptID(), "P001", "").loadInBackground();
        assertEquals(1, groups.size());
        MdlModifier size = groups.get(0);
        assertEquals("Size", size.getName());
        assertEquals(1, size.getMinSelect());
        assertEquals(2, size.getListSubModifier().size());
        MdlSubModifier large = size.getListSubModifier().get(0);
        assertEquals("Large", large.getName());
        assertEquals(1.5, large.getPrice(), 0.001);
        assertFalse(large.isSelected());
    }

    @Test
    public void cartLineIsAddedCountedUpAndDownAndVoidedAtOne() {
        MdlProduct tea = product("TEA");
        MdlCartControlQuantity added = CartProduct_Constant.insertCartProduct(db, receipt, cartLine(tea, new ArrayList<>()), "+");
        assertTrue(added.isSuccess());
        assertEquals(1f, added.getQuantity(), 0.001);
        assertEquals(2f, CartProduct_Constant.insertCartProduct(db, receipt, cartLine(tea, new ArrayList<>()), "+").getQuantity(), 0.001);
        // The quantity in the cart is also visible through the product loader for this receipt.
        assertEquals(2, product("TEA").getQuantityInCart());

        assertEquals(1f, CartProduct_Constant.insertCartProduct(db, receipt, cartLine(tea, new ArrayList<>()), "-").getQuantity(), 0.001);
        MdlCartControlQuantity last = CartProduct_Constant.insertCartProduct(db, receipt, cartLine(tea, new ArrayList<>()), "-");
        assertFalse(last.isSuccess());
        assertTrue(last.isVoidProduct());
        assertEquals(added.getId(), last.getId());
        assertEquals(1, CartProduct_Constant.getCartProductOnReceiptID(db, receipt.getReceiptID()).size());
    }

    @Test
    public void aLineGivenWithAQuantityTakesThatQuantity() {
        // As the exchange dialog adds a returned line: LATTE's row id is the receipt's, TEA's is not.
        CartProduct_Constant.insertCartProductWithQty(db, receipt, cartLine(product("LATTE"), new ArrayList<>()));
        MdlProduct tea = product("TEA");
        // The first TEA line is inserted at quantity 1 before the line that carries quantity 5.
        CartProduct_Constant.insertCartProductWithQty(db, receipt, cartLine(tea, new ArrayList<>()));
        MdlCartProduct five = cartLine(tea, new ArrayList<>());
        five.setQuantity(5);
        CartProduct_Constant.insertCartProductWithQty(db, receipt, five);
        // The unique id is read from five after the insert and looks up a row holding 5, not 1 +
        // 5.
        assertEquals(5f, CartProduct_Constant.getCartProductOnUniqueId(db, five.getProductCartUniqueId()).getQuantity(), 0.001);
    }

    @Test
    public void theModifiersOfACartLineComeBackWithItsChoiceSelected() {
        MdlModifier size = new LoaderProductModifier(context, receipt.getReceiptID(), "P001", "").loadInBackground().get(0);
        // Removing index 1 (Small) leaves Large as the only chosen option in the group.
        size.getListSubModifier().remove(1);
        List<MdlModifier> chosen = new ArrayList<>();
        chosen.add(size);
        MdlCartControlQuantity added = CartProduct_Constant.insertCartProduct(db, receipt, cartLine(product("LATTE"), chosen), "+");

        // Passing the line's unique id makes the loader mark the options stored on that line:
        // Large selected, Small not.
        List<MdlSubModifier> options = new LoaderProductModifier(context, receipt.getReceiptID(), "P001", added.getUniqueId())
                .loadInBackground().get(0).getListSubModifier();
        assertTrue(options.get(0).isSelected());
        assertFalse(options.get(1).isSelected());
    }

    @Test
    public void loginFindsTheCashierOfTheOutletListByNameAndPin() {
        TestTerminal.addCashiers(context);
        // GETLogin is handed a real Activity because it shows its error as an AlertDialog on it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the callback lambda write a result the test can read.
        MdlCashierInfo[] loggedIn = new MdlCashierInfo[1];

        new GETLogin().requestComplete("alice", "1234", "", "", activity, cashier -> loggedIn[0] = cashier);
        waitFor(() -> loggedIn[0] != null);
        assertEquals("C001", loggedIn[0].getId());
        assertEquals("alice", loggedIn[0].getNameCashier());

        // A wrong PIN never calls the callback; the cashier-does-not-exist dialog appears instead,
        // and loggedIn keeps the earlier C001.
        new GETLogin().requestComplete("alice", "5678", "", "", activity, cashier -> loggedIn[0] = cashier);
        String notFound = context.getString(R.string.message_cashier_does_not_exist);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && notFound.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        assertEquals("C001", loggedIn[0].getId());
    }

    /**
     * Returns null when the dialog has no android.R.id.message view, so waitFor keeps polling and
     * does not throw.
     */
    private static String message(AlertDialog dialog) {
        TextView view = dialog.findViewById(android.R.id.message);
        return view == null ? null : String.valueOf(view.getText());
    }

    /** AsyncTasks run on real threads: idle the main looper until the condition holds, at most 10 s. */
    private static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 000 ms from now; once it passes, the assert in the loop fails the
        // test.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs main-thread work posted by the background tasks, such as their completion
            // callbacks.
            ShadowLooper.idleMainLooper();
            try {
                // The short sleep gives the background threads time to progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure and does not get swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
