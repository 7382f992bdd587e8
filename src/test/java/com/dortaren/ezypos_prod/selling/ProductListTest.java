/*
 * Exercises the selling screen's product list under Robolectric against the four-product catalogue
 * that SellingScreen.prepare writes, covering the row shown for a product, search by name or
 * barcode, the category and department filters and their reset, recreation of the screen, and a
 * category with no description. setUp seeds the database before it opens the activity, so the list
 * loads from that seed. The helpers read names from laid-out row views and poll through
 * SellingScreen.waitFor, because the list fills on background threads.
 */
package com.dortaren.ezypos_prod.selling;

import static com.dortaren.ezypos_prod.selling.SellingScreen.productList;
import static com.dortaren.ezypos_prod.selling.SellingScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.pos_system.MainPosSystemActivity;
import com.dortaren.ezypos_prod.product_filter_module.ProductFilterPageFragment;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Category_Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J2 browse and search the products, filter them by category and by department. */
@RunWith(RobolectricTestRunner.class)
public class ProductListTest {
    /**
     * Replaced by the tests that reopen or recreate the screen; the helpers always read this
     * field, so they look at the latest instance.
     */
    private MainPosSystemActivity activity;

    @Before
    public void setUp() {
        // Seeding must come first, since open waits until the product list has at least one item.
        SellingScreen.prepare();
        activity = SellingScreen.open();
    }

    /**
     * Builds the names in adapter order, laying out each row through SellingScreen.row so that
     * off-screen positions still yield a view.
     */
    private List<String> shownNames() {
        RecyclerView list = productList(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) SellingScreen.row(list, i).findViewById(R.id.tv_item_name)).getText().toString());
        }
        return names;
    }

    /**
     * Both parts must hold in the same poll, so a list that has reached the count while hidden
     * keeps the wait going until it becomes visible.
     */
    private void waitForCount(int count) {
        waitFor(count + " products", () -> productList(activity).getAdapter().getItemCount() == count
                && productList(activity).getVisibility() == View.VISIBLE);
    }

    /** Opens the filter drawer from the product list and picks an entry on the category (0) or department (1) page. */
    private void pickFilter(int page, String desc) {
        // The drawer must report itself open before its page fragments are searched.
        activity.postProduct.getView().findViewById(R.id.btn_filter).performClick();
        assertTrue(activity.postProduct.isFilterOpen());
        List<ProductFilterPageFragment> pages = new ArrayList<>();
        waitFor("filter pages", () -> {
            // The list is rebuilt on every poll so it holds only the page fragments that have a
            // view at that moment. The wait ends when exactly two exist and the requested page
            // lists at least two entries.
            pages.clear();
            for (Fragment f : activity.filterProductFragment.getChildFragmentManager().getFragments()) {
                if (f instanceof ProductFilterPageFragment && f.getView() != null) pages.add((ProductFilterPageFragment) f);
            }
            return pages.size() == 2 && ((RecyclerView) pages.get(page).getView().findViewById(R.id.list_view)).getAdapter().getItemCount() >= 2;
        });
        // The page index follows the order in which the child fragment manager returns the pages,
        // which is 0 for category and 1 for department.
        RecyclerView list = pages.get(page).getView().findViewById(R.id.list_view);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = SellingScreen.row(list, i);
            // The match is made against the exact displayed description. The first match is
            // clicked and ends the search.
            if (desc.equals(((TextView) row.findViewById(R.id.tv_item)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no filter entry " + desc);
    }

    @Test
    public void theListShowsTheCatalogueAtTheCustomersPriceLevel() {
        // 4 is every seeded product, including MARKET FISH, which was written with price 0. Its
        // row is still counted. The 10.00 shown is NASI LEMAK's level-2 price, and the quantity
        // reads 0 because nothing is in the cart yet.
        assertEquals(4, productList(activity).getAdapter().getItemCount());
        View row = SellingScreen.productRow(activity, SellingScreen.NASI);
        assertEquals("NASI LEMAK", ((TextView) row.findViewById(R.id.tv_item_name)).getText().toString());
        assertEquals("10.00", ((TextView) row.findViewById(R.id.tv_item_unit_price)).getText().toString());
        assertEquals("0", ((TextView) row.findViewById(R.id.tv_item_qty)).getText().toString());
    }

    @Test
    public void searchFindsProductsByNameOrBarcode() {
        ((TextView) activity.postProduct.getView().findViewById(R.id.et_search)).setText("teh");
        activity.postProduct.getView().findViewById(R.id.btn_search).performClick();
        waitForCount(1);
        assertEquals(List.of("TEH TARIK"), shownNames());

        ((TextView) activity.postProduct.getView().findViewById(R.id.et_search)).setText("0000031");
        activity.postProduct.getView().findViewById(R.id.btn_search).performClick();
        waitForCount(1);
        assertEquals(List.of("KOPI"), shownNames());
    }

    @Test
    public void aCategoryOrADepartmentNarrowsTheListUntilReset() {
        // "Drinks" is the description of category DRINK. TEH TARIK and KOPI are the two DRINK
        // products, so two rows are expected.
        pickFilter(0, "Drinks");
        // Picking closes the filter again.
        assertFalse(activity.postProduct.isFilterOpen());
        waitForCount(2);
        assertTrue(shownNames().containsAll(List.of("TEH TARIK", "KOPI")));
        assertEquals("Drinks", ((TextView) activity.postProduct.getView().findViewById(R.id.tv_category)).getText().toString());

        // Kitchen yields NASI LEMAK and MARKET FISH, neither of which is a drink. Picking a
        // department therefore replaces the category filter instead of combining with it, which
        // would leave 0 rows.
        pickFilter(1, "Kitchen");
        waitForCount(2);
        assertTrue(shownNames().containsAll(List.of("NASI LEMAK", "MARKET FISH")));

        // The reset icon brings back all 4 products.
        activity.postProduct.getView().findViewById(R.id.iv_reset_category).performClick();
        waitForCount(4);
    }

    @Test
    public void theFilterStillNarrowsTheListAfterTheScreenIsRecreated() {
        // turned, the screen is made again from its saved state
        activity = SellingScreen.controller.recreate().get();

        pickFilter(0, "Drinks");
        waitForCount(2);
        assertTrue(shownNames().containsAll(List.of("TEH TARIK", "KOPI")));
    }

    @Test
    public void aCategoryWithoutDescriptionLeavesTheOthersToPick() {
        DownloadedDataSqlHelper helper = new DownloadedDataSqlHelper(SellingScreen.context());
        SQLiteDatabase db = helper.getWritableDatabase_("ProductListTest");
        // A category whose desc_ is NULL is written straight into the table, next to FOOD and
        // DRINK.
        db.execSQL("INSERT INTO " + Category_Constant.TABLE + "(category_code_,desc_) VALUES ('MISC',NULL)");
        // The database instance and the helper are both closed before the screen opens again, in
        // the same order prepare uses.
        helper.closeDatabaseInstance(helper, db, "ProductListTest");
        helper.closeDatabase(helper, "ProductListTest");
        // The screen is opened a second time so its filter pages load with the extra category.
        // Drinks must still be pickable and still narrow the list to 2.
        activity = SellingScreen.open();

        pickFilter(0, "Drinks");
        waitForCount(2);
    }
}
