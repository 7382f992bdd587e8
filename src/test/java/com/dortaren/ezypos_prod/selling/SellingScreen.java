/*
 * Shared fixture for the selling tests. It writes an activated terminal and a catalogue into the
 * app's SQLite database, either directly (prepare) or by running the sync service against
 * BackendServer (prepareFromServer). It then builds MainPosSystemActivity or MainActivity with
 * Robolectric and gives tests ways to find rows, dialogs, cart lines and texts. The last built
 * controller is kept in a static field so that a test can recreate the screen. Loaders and tasks
 * run on real threads, so lookups that depend on them go through waitFor or settle, which
 * alternate main-looper runs with short sleeps.
 */
package com.dortaren.ezypos_prod.selling;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.MainActivity;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlPrice;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.pos_system.MainPosSystemActivity;
import com.dortaren.ezypos_prod.request.downloader_compulsory_data.SyncJobIntentService;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Category_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Department_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Price_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Product_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.modifier.Modifier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.modifier.ProductModifier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.modifier.SubModifier_Constant;
import com.dortaren.ezypos_prod.testsupport.TestTerminal;
import com.dortaren.ezypos_prod.testsupport.JobWork;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

/**
 * Opens the selling screen on a terminal whose catalogue was written the way the download writes it,
 * and waits on its loaders and tasks.
 */
final class SellingScreen {
    /**
     * Barcodes of the four products prepare writes. Tests find product rows, cart rows and cart
     * lines by them.
     */
    static final String NASI = "9550000000017";
    static final String TEH = "9550000000024";
    static final String KOPI = "9550000000031";
    static final String FISH = "9550000000048";

    /**
     * Set by each call to open, so it holds only the screen built last. ProductListTest recreates
     * through it.
     */
    static ActivityController<MainPosSystemActivity> controller;

    private SellingScreen() {
    }

    static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    /**
     * The terminal as activation leaves it, the backend stand-in as server, and a catalogue of four products at
     * price level 2 (the walk-in level): NASI LEMAK 10.00 (FOOD/KITCHEN), TEH TARIK 3.50 (DRINK/BAR), KOPI 2.80
     * (DRINK/BAR, modifier groups Sugar pick exactly 1 and Add-on pick up to 2) and MARKET FISH without a price.
     */
    static void prepare() {
        // The terminal is activated first, and the server domain is then stored in the server
        // config preferences before any catalogue rows are written.
        TestTerminal.activate(context());
        EzyPosApplication.getSharedPreferencesServerConfig().edit()
                .putString("ezypos_web_api_domain", "https://pos-server.example/pos_api").commit();
        DownloadedDataSqlHelper helper = new DownloadedDataSqlHelper(context());
        // Each call writes the product row and its price at level 2.
        product(helper, "P001", NASI, "NASI LEMAK", "FOOD", "KITCHEN", 10.00f);
        product(helper, "P002", TEH, "TEH TARIK", "DRINK", "BAR", 3.50f);
        product(helper, "P003", KOPI, "KOPI", "DRINK", "BAR", 2.80f);
        product(helper, "P004", FISH, "MARKET FISH", "FOOD", "KITCHEN", 0f);
        SQLiteDatabase db = helper.getWritableDatabase_("SellingScreen");
        // Category and department rows are keyed by the codes the products carry. Their desc_ is
        // the text the filter pages list, such as "Drinks" and "Kitchen".
        db.execSQL("INSERT INTO " + Category_Constant.TABLE + "(category_code_,desc_) VALUES (?,?)", new Object[]{"FOOD", "Food"});
        db.execSQL("INSERT INTO " + Category_Constant.TABLE + "(category_code_,desc_) VALUES (?,?)", new Object[]{"DRINK", "Drinks"});
        db.execSQL("INSERT INTO " + Department_Constant.TABLE + "(department_code_,desc_) VALUES (?,?)", new Object[]{"KITCHEN", "Kitchen"});
        db.execSQL("INSERT INTO " + Department_Constant.TABLE + "(department_code_,desc_) VALUES (?,?)", new Object[]{"BAR", "Bar"});
        // min_select_ and max_select_ give Sugar 1 to 1 and Add-on 0 to 2.
        String group = "INSERT INTO " + Modifier_Constant.TABLE + "(id_, name_, min_select_, max_select_, remarks_) VALUES (?, ?, ?, ?, ?);";
        db.execSQL(group, new Object[]{"1", "Sugar", 1, 1, ""});
        db.execSQL(group, new Object[]{"2", "Add-on", 0, 2, ""});
        // Sub-modifiers join their group through group_id_. Their prices are passed as strings.
        String sub = "INSERT INTO " + SubModifier_Constant.TABLE + "(id_, group_id_, name_, price_) VALUES (?, ?, ?, ?);";
        db.execSQL(sub, new Object[]{11, "1", "Less", "0.0"});
        db.execSQL(sub, new Object[]{12, "1", "Normal", "0.0"});
        db.execSQL(sub, new Object[]{21, "2", "Milk", "0.5"});
        db.execSQL(sub, new Object[]{22, "2", "Ice", "0.3"});
        db.execSQL(sub, new Object[]{23, "2", "Jelly", "1.0"});
        // Both groups are linked to KOPI by its item code P003, not by barcode.
        String link = "INSERT INTO " + ProductModifier_Constant.TABLE + "(group_id_, item_code) VALUES (?, ?);";
        db.execSQL(link, new Object[]{"1", "P003"});
        db.execSQL(link, new Object[]{"2", "P003"});
        // The database instance is closed first, then the helper.
        helper.closeDatabaseInstance(helper, db, "SellingScreen");
        helper.closeDatabase(helper, "SellingScreen");
    }

    /**
     * The terminal as activation leaves it and the catalogue the backend stand-in is seeded with, fetched by the
     * download DownloadAllDataDialog starts after login (SyncJobIntentService, its extras as the dialog gives them).
     */
    static void prepareFromServer() throws Exception {
        // The server is started and reset before the terminal is activated, so the download that
        // follows reads from it.
        BackendServer.start();
        BackendServer.reset();
        MdlCashierInfo terminal = TestTerminal.activate(context());
        EzyPosApplication.getSharedPreferencesServerConfig().edit()
                .putString("ezypos_web_api_domain", "https://pos-server.example/pos_api").commit();
        // The extras carry the activated terminal's merchant, outlet, device, terminal and cashier
        // id, with the sync flag set to false.
        Intent work = new Intent(context(), SyncJobIntentService.class)
                .putExtra("SyncJobIntentService_merchant", terminal.getMerchantId())
                .putExtra("SyncJobIntentService_outlet", terminal.getOutletId())
                .putExtra("SyncJobIntentService_device", terminal.getDeviceId())
                .putExtra("SyncJobIntentService_terminal", terminal.getTerminal())
                .putExtra("SyncJobIntentService_cashier", terminal.getId())
                .putExtra("SyncJobIntentService_sync", false);
        // JobWork.start runs the service's work on its own thread. The wait is for that thread to
        // end, within waitFor's 20-second limit.
        Thread worker = JobWork.start(SyncJobIntentService.class, work);
        waitFor("download", () -> !worker.isAlive());
    }

    private static void product(DownloadedDataSqlHelper helper, String code, String barcode, String name, String category, String department, float price) {
        // The product is created with id 0. Its long and short descriptions are both the given
        // name, and it is a non-weight PCS item.
        MdlProduct p = new MdlProduct(0, code, barcode);
        p.setLongDesc(name);
        p.setShortDesc(name);
        p.setSpecialChar("");
        p.setCategoryCode(category);
        p.setDepartmentCode(department);
        p.setWeightItem(false);
        p.setWeightType("PCS");
        Product_Constant.insertProduct(helper, p);
        MdlPrice mdlPrice = new MdlPrice();
        mdlPrice.setItemCode(code);
        mdlPrice.setPrice(price);
        // Level 2 is the only level written, so every price a test reads comes from it.
        mdlPrice.setPriceLevel(2);
        Price_Constant.insertPrice(helper, mdlPrice);
    }

    /**
     * Opens the main menu and taps the tile with this title; the cashier has no rights of its own, so the
     * supervisor allows it.
     */
    static MainActivity tapMainMenu(String title) {
        // setup takes MainActivity through its lifecycle. The tiles load asynchronously, so the
        // wait needs an adapter with at least one item before any title is compared.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView tiles = main.findViewById(R.id.list_view);
        waitFor("menu", () -> tiles.getAdapter() != null && tiles.getAdapter().getItemCount() > 0);
        for (int i = 0; i < tiles.getAdapter().getItemCount(); i++) {
            View tile = row(tiles, i);
            if (title.equals(((android.widget.TextView) tile.findViewById(R.id.item_tv_title)).getText().toString())) {
                // The click goes to the tile's item_main view. The supervisor dialog it raises is
                // answered before the activity is returned.
                tile.findViewById(R.id.item_main).performClick();
                supervisorAllows(main);
                return main;
            }
        }
        throw new AssertionError("no menu tile " + title);
    }

    /** Opens the selling screen with the intent the main menu's Sales (POST_CART) tile starts, once its lists are loaded. */
    static MainPosSystemActivity open(Intent intent) {
        // setup runs create, start and resume, and the controller is kept for recreate.
        controller = Robolectric.buildActivity(MainPosSystemActivity.class, intent).setup();
        MainPosSystemActivity activity = controller.get();
        waitFor("product list", () -> productList(activity).getAdapter() != null && productList(activity).getAdapter().getItemCount() > 0);
        return activity;
    }

    static MainPosSystemActivity open() {
        return open(new Intent(context(), MainPosSystemActivity.class));
    }

    /** Types a barcode into the cart's barcode field and sends it, as a scanner does. */
    static void scan(MainPosSystemActivity activity, String barcode) {
        // Sending IME_ACTION_SEND through onEditorAction fires the field's editor action listener
        // the way a scanner's enter does.
        EditText et = activity.postCart.getView().findViewById(R.id.et_barcode);
        et.setText(barcode);
        et.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    static String receiptId() {
        // An empty string is returned when no receipt id is stored.
        return EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", "");
    }

    static List<MdlCartProduct> cart() {
        // A new helper is used on each call and closed afterwards. The lines returned are those
        // stored under the current receipt id.
        DownloadedDataSqlHelper helper = new DownloadedDataSqlHelper(context());
        List<MdlCartProduct> rows = CartProduct_Constant.getCartProductOnReceiptID(helper, receiptId());
        helper.closeDatabase(helper, "SellingScreen");
        return rows;
    }

    static MdlCartProduct line(String barcode) {
        // The first line with this barcode is returned, or null when none has it.
        for (MdlCartProduct p : cart()) {
            if (p.getBarcode().equals(barcode)) return p;
        }
        return null;
    }

    static String text(MainPosSystemActivity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the cart list and the net total show the cart held in the database. */
    static void waitForCart(MainPosSystemActivity activity, int lines) {
        // The list and the database must both hold the same number of lines. settle then gives the
        // net total time to update.
        waitFor("cart of " + lines + " lines", () -> cartList(activity).getAdapter() != null
                && cartList(activity).getAdapter().getItemCount() == lines && cart().size() == lines);
        settle();
    }

    static RecyclerView cartList(MainPosSystemActivity activity) {
        return activity.postCart.getView().findViewById(R.id.list_view);
    }

    static RecyclerView productList(MainPosSystemActivity activity) {
        // Returns null while the product fragment has no view.
        return activity.postProduct.getView() == null ? null : activity.postProduct.getView().findViewById(R.id.list_view);
    }

    /** The row view at a position, laid out if the list has not been yet. */
    static View row(RecyclerView list, int position) {
        // A holder is null for a position that has not been laid out. Measuring and laying out at
        // a fixed 1080 by 4000 size lets the second lookup find it.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            holder = list.findViewHolderForAdapterPosition(position);
        }
        return holder.itemView;
    }

    /** The product list row showing this barcode. */
    static View productRow(MainPosSystemActivity activity, String barcode) {
        RecyclerView list = productList(activity);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            // The row is matched on the exact barcode text the row shows.
            if (barcode.equals(((android.widget.TextView) row.findViewById(R.id.tv_item_barcode)).getText().toString())) return row;
        }
        throw new AssertionError("no product row for " + barcode);
    }

    static View cartRow(MainPosSystemActivity activity, String barcode) {
        RecyclerView list = cartList(activity);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (barcode.equals(((android.widget.TextView) row.findViewById(R.id.tv_barcode)).getText().toString())) return row;
        }
        throw new AssertionError("no cart row for " + barcode);
    }

    /** A dialog fragment with this tag, shown by the activity or by any fragment or dialog below it. */
    static DialogFragment dialog(FragmentActivity activity, String tag) {
        // The one-element array lets the lambda hand the found fragment out. A match counts only
        // once its view exists.
        DialogFragment[] found = new DialogFragment[1];
        waitFor("dialog " + tag, () -> (found[0] = find(activity.getSupportFragmentManager(), tag)) != null && found[0].getView() != null);
        return found[0];
    }

    private static DialogFragment find(FragmentManager fm, String tag) {
        // Searches this manager by tag first, then depth-first through the child managers of added
        // fragments, and returns the first added match.
        Fragment f = fm.findFragmentByTag(tag);
        if (f instanceof DialogFragment && f.isAdded()) return (DialogFragment) f;
        for (Fragment child : fm.getFragments()) {
            // Fragments that are not added are skipped, together with everything below them.
            if (!child.isAdded()) continue;
            DialogFragment d = find(child.getChildFragmentManager(), tag);
            if (d != null) return d;
        }
        return null;
    }

    /** Taps the check box or radio button of a sub-modifier; answers whether it stayed checked. */
    static boolean pick(DialogFragment dialog, int group, String name) {
        RecyclerView groups = dialog.getView().findViewById(R.id.list_modifier);
        RecyclerView subs = row(groups, group).findViewById(R.id.list_view_sub);
        for (int i = 0; i < subs.getAdapter().getItemCount(); i++) {
            View sub = row(subs, i);
            if (name.equals(((TextView) sub.findViewById(R.id.tv_value)).getText().toString())) {
                View rb = sub.findViewById(R.id.rb_chk);
                // rb_chk is used when it is visible, and cb_chk otherwise.
                CompoundButton box = (CompoundButton) (rb.getVisibility() == View.VISIBLE ? rb : sub.findViewById(R.id.cb_chk));
                box.performClick();
                // settle runs before the checked state is read, so that any listener reacting to
                // the tap has already acted.
                SellingScreen.settle();
                return box.isChecked();
            }
        }
        throw new AssertionError("no sub-modifier " + name);
    }

    static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    /** Gives the supervisor's credentials (sup/9999) to the open supervisor dialog; the stand-in allows them. */
    static void supervisorAllows(FragmentActivity activity) {
        // The wait ends only once the supervisor dialog is no longer added.
        DialogFragment supervisor = dialog(activity, "SupervisorCredentialDia");
        type(supervisor.getView(), R.id.et_username, "sup");
        type(supervisor.getView(), R.id.et_password, "9999");
        supervisor.getView().findViewById(R.id.btn_submit).performClick();
        waitFor("supervisor allowed", () -> !supervisor.isAdded());
    }

    static AlertDialog latestAlert() {
        // Robolectric's latest alert, which is null if none has been shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String alertMessage() {
        AlertDialog alert = latestAlert();
        // Null is returned when there is no alert or the alert has no message.
        CharSequence message = alert == null ? null : shadowOf(alert).getMessage();
        return message == null ? null : message.toString();
    }

    /** Runs the main looper (with frames) until the condition holds; loaders and tasks run on real threads. */
    static void waitFor(String what, BooleanSupplier condition) {
        // A 20-second deadline on wall-clock time.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Runs the main looper tasks that fall due within the next 20 ms of looper time.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // Thread.interrupted also clears the flag. An interrupt becomes a test failure instead
            // of passing silently.
            if (Thread.interrupted()) throw new AssertionError("the main thread was interrupted");
            // The condition is checked before the deadline, so a condition that becomes true on
            // the last poll still passes.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            pause(10);
        }
    }

    /** Sleeps; the product list stopping its loading must not interrupt the main thread. */
    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError("the main thread was interrupted");
        }
    }

    /** Lets work already started finish: a few rounds of the main looper with pauses for background threads. */
    static void settle() {
        // Ten rounds give 200 ms of looper time and about 200 ms of real sleep for background
        // threads. No condition is checked.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            pause(20);
        }
    }
}
