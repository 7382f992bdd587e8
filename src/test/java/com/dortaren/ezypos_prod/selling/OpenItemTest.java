/*
 * Checks two paths for items sold outside the normal catalogue, on top of the four-product
 * catalogue that SellingScreen.prepare writes. The first test adds free-form lines through the
 * non-catalogue dialog. The second goes down three nested dialogs: the open item list, the
 * per-level apply dialog and a decimal input. It then reads the saved price back from the
 * product_open_item table. Every wait goes through SellingScreen, which pumps the main looper
 * while the app's background work runs.
 */
package com.dortaren.ezypos_prod.selling;

import static com.dortaren.ezypos_prod.selling.SellingScreen.context;
import static com.dortaren.ezypos_prod.selling.SellingScreen.row;
import static com.dortaren.ezypos_prod.selling.SellingScreen.text;
import static com.dortaren.ezypos_prod.selling.SellingScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.open_item_module.dialog.OpenItemPriceListDialog;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.pos_system.MainPosSystemActivity;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.backend.BackendServer;

/** J7 add a non-catalogue item; keep the prices of an open item per price level. */
@RunWith(RobolectricTestRunner.class)
public class OpenItemTest {

    @Before
    public void setUp() {
        // BackendServer has to be started here because SellingScreen.prepare does not start it,
        // unlike prepareFromServer.
        BackendServer.start();
        SellingScreen.prepare();
    }

    /**
     * Fills in and submits the non-catalogue dialog but does not wait for the result, so callers
     * follow it with waitForCart or settle. SellingScreen.dialog returns only once the dialog has
     * a view, so both fields exist when they are typed into.
     */
    private static void addOpenItem(MainPosSystemActivity activity, String name, String price) {
        activity.findViewById(R.id.btn_open_non_exist_item).performClick();
        DialogFragment dialog = SellingScreen.dialog(activity, "OpenNonExistItemDialog");
        SellingScreen.type(dialog.getView(), R.id.et_name, name);
        SellingScreen.type(dialog.getView(), R.id.et_val, price);
        dialog.getView().findViewById(R.id.btn_add_item).performClick();
    }

    @Test
    public void eachNonCatalogueItemIsALineOfItsOwn() {
        MainPosSystemActivity activity = SellingScreen.open();
        addOpenItem(activity, "GIFT WRAP", "5.00");
        // Waiting for the first line before tapping the button again keeps the two adds from
        // running over each other.
        SellingScreen.waitForCart(activity, 1);
        addOpenItem(activity, "DELIVERY", "2.50");
        SellingScreen.waitForCart(activity, 2);

        List<MdlCartProduct> cart = SellingScreen.cart();
        // Both lines carry the same barcode, yet the cart holds two rows, so open items with equal
        // barcodes are not merged into one line.
        for (MdlCartProduct p : cart) assertEquals("OPEN ITEM", p.getBarcode());
        // 5.00 + 2.50 = 7.50, shown as the cart total.
        assertEquals("7.50", text(activity, R.id.tv_ttl_sales_cart));

        // Without a name nothing is added and the dialog stays.
        activity.findViewById(R.id.btn_open_non_exist_item).performClick();
        // Only the price is typed and the name is left empty.
        DialogFragment dialog = SellingScreen.dialog(activity, "OpenNonExistItemDialog");
        SellingScreen.type(dialog.getView(), R.id.et_val, "1.00");
        dialog.getView().findViewById(R.id.btn_add_item).performClick();
        // Nothing should change, so there is no condition to poll for; settle just gives any
        // started work time to finish.
        SellingScreen.settle();
        assertTrue(dialog.isAdded());
        assertEquals(2, SellingScreen.cart().size());
    }

    /**
     * Looks only in the given fragment manager, without descending into children as
     * SellingScreen.dialog does. The one-element array carries the result out of the lambda, which
     * can only capture effectively final locals.
     */
    private static DialogFragment shown(FragmentManager fm, String tag) {
        DialogFragment[] found = new DialogFragment[1];
        waitFor(tag, () -> {
            Fragment f = fm.findFragmentByTag(tag);
            found[0] = f instanceof DialogFragment && f.getView() != null ? (DialogFragment) f : null;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void anOpenItemKeepsAPricePerLevel() {
        // tapMainMenu also gets past the supervisor check before it returns.
        FragmentActivity host = SellingScreen.tapMainMenu(context().getString(R.string.main_menu_open_item));
        DialogFragment list = shown(host.getSupportFragmentManager(), OpenItemPriceListDialog.TAG);
        RecyclerView items = list.getView().findViewById(R.id.list_view);
        // Of the four seeded products, only MARKET FISH (P004, seeded at price 0) is listed.
        waitFor("open items", () -> items.getAdapter().getItemCount() == 1);
        assertEquals("MARKET FISH", ((TextView) row(items, 0).findViewById(R.id.tv_name)).getText().toString());

        row(items, 0).findViewById(R.id.btn_apply).performClick();
        // The apply dialog is shown from inside the list dialog, so it is looked for in that
        // dialog's child manager.
        DialogFragment apply = shown(list.getChildFragmentManager(), "ApplyOpenItemDialog");
        RecyclerView levels = apply.getView().findViewById(R.id.list_view);
        waitFor("levels", () -> levels.getAdapter().getItemCount() == 1);
        // Level 2 is the only level prepare writes prices at.
        assertEquals("Level 2", ((TextView) row(levels, 0).findViewById(R.id.tv_member_level)).getText().toString());
        row(levels, 0).findViewById(R.id.et_price).performClick();
        // The decimal input sits one more level down, under the apply dialog.
        DialogFragment input = shown(apply.getChildFragmentManager(), "DecimalInputDialog");
        SellingScreen.type(input.getView(), R.id.et_val, "15.00");
        input.getView().findViewById(R.id.btn_submit).performClick();
        SellingScreen.settle();

        // Reads the stored row directly, because the screen alone would not show whether the price
        // was saved. P004 is MARKET FISH's item code.
        DownloadedDataSqlHelper helper = new DownloadedDataSqlHelper(context());
        SQLiteDatabase db = helper.getReadableDatabase_("test");
        Cursor c = db.rawQuery("SELECT price__, price_level__ FROM product_open_item WHERE item_code = ?", new String[]{"P004"});
        assertTrue(c.moveToFirst());
        // The price is read as a string and compared as a float within a tolerance, so "15.0" and
        // "15.00" both pass.
        assertEquals(15.0f, Float.parseFloat(c.getString(0)), 0.001f);
        assertEquals(2, c.getInt(1));
        c.close();
        helper.closeDatabaseInstance(helper, db, "test");
        // The level row shows the new price without the dialog being reopened.
        assertEquals("15.00", ((TextView) row(levels, 0).findViewById(R.id.et_price)).getText().toString());

        apply.getView().findViewById(R.id.btn_cancel).performClick();
        SellingScreen.settle();
        // Cancel removes the apply dialog from its manager.
        assertTrue(!apply.isAdded());
    }
}
