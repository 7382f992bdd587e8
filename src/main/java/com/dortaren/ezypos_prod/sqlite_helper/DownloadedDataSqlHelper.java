/*
 * Creates and maintains the on-device SQLite database "downloaded_data", which holds catalog data,
 * carts and receipts, cashier and terminal settings, printers, floats and logs. SQLiteOpenHelper
 * calls onConfigure on each open and onCreate on first use; when DATABASE_VERSION rises, it calls
 * onUpgrade, which runs onCreate again. onCreate's guarded ALTER TABLE steps then bring older
 * schemas up to date. Callers get connections through getWritableDatabase_ or
 * getReadableDatabase_, which tag each request with OpenHelperManager; most write methods end by
 * handing the helper back through closeDatabaseInstance. The delete methods empty whole tables or
 * remove one receipt's cart lines.
 */
package com.dortaren.ezypos_prod.sqlite_helper;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.models.pos_system.tools.MdlPrinterBluetooth;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProductModifier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.helper.OpenHelperManager;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.modifier.Modifier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.modifier.ProductModifier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.modifier.SubModifier_Constant;

public class DownloadedDataSqlHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on installs with a lower stored
     * version; for example, a device at 75 opening with 76 gets onUpgrade(db, 75, 76). That is the
     * only way a new guarded column in onCreate reaches existing installs, because onCreate does
     * not run again on its own.
     */
    public static final int DATABASE_VERSION  = 76;
    public static final String DATABASE_NAME  = "downloaded_data";

    private static final String TAG = "DownloadedDataSqlHelper";
    private Context             context;


    public static DownloadedDataSqlHelper dataSqlHelper;

    public DownloadedDataSqlHelper(Context context) {
        // A null CursorFactory means queries return the platform's default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String QUERY_CASHIER_LIST_OUTLET = "CREATE TABLE IF NOT EXISTS cashier_list_outlet_ezypos(" +
                "item_id INTEGER PRIMARY KEY," +
                "cashier_code__ TEXT," +
                "username_ TEXT," +
                "password TEXT" +
                ");";
        db.execSQL(QUERY_CASHIER_LIST_OUTLET);

        // item_code is the primary key, so inserting a second row with the same item_code fails
        // unless the caller supplies a conflict clause. item_id is not the key here, so it holds
        // only what the inserting code puts into it.
        String QUERY_PRODUCT = "CREATE TABLE IF NOT EXISTS product_super_seven(" +
                "item_id INTEGER AUTO_INCREMENT," +
                "item_code TEXT PRIMARY KEY," +
                "barcode TEXT," +
                "department_code__ TEXT," +
                "long_desc TEXT," +
                "short_desc TEXT," +
                "path_image TEXT, " +
                "is_weight_item__ TEXT, " +
                "weight_type__ TEXT " +
                ");";
        db.execSQL(QUERY_PRODUCT);
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_product_item_code ON product_super_seven(item_code )");

        String QUERY_PRICE = "CREATE TABLE IF NOT EXISTS price_super_seven(" +
                "item_id INTEGER AUTO_INCREMENT PRIMARY KEY," +
                "item_code TEXT," +
                "price TEXT," +
                "price_level INTEGER" +
                ");";
        db.execSQL(QUERY_PRICE);
        // A composite index on (item_code, price_level) serves lookups by item_code alone as well
        // as by item_code with a price level.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_price_item_code ON price_super_seven(item_code,price_level );");

        String QUERY_PROMOTION = "CREATE TABLE IF NOT EXISTS promotion_super_seven(" +
                "item_id INTEGER AUTO_INCREMENT PRIMARY KEY," +
                "item_code TEXT," +
                "item_level_ INTEGER," +
                "percentage_ TEXT," +
                "currency TEXT," +
                "from_dt_ TEXT," +
                "to_dt_ TEXT " +
                ");";
        db.execSQL(QUERY_PROMOTION);
        // The column order in this index lets lookups filter by item code, then level, then the
        // from and to date strings.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_promotion_item_code ON promotion_super_seven(item_code,item_level_,from_dt_,to_dt_ );");

        // With AUTOINCREMENT, SQLite never reuses an item_id, even after rows are deleted. The
        // department and terminal access control tables behave the same way.
        String QUERY_CATEGORY_PRODUCT = "CREATE TABLE IF NOT EXISTS product_category_super_seven(" +
                "item_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "category_code_ TEXT," +
                "desc_ TEXT " +
                ");";

        db.execSQL(QUERY_CATEGORY_PRODUCT);


        String QUERY_DEPARTMENT_PRODUCT = "CREATE TABLE IF NOT EXISTS product_department_super_seven(" +
                "item_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "department_code_ TEXT," +
                "desc_ TEXT " +
                ");";
        db.execSQL(QUERY_DEPARTMENT_PRODUCT);

        // The three payment reference columns default to '' so that rows inserted without them
        // read back as empty strings instead of NULL.
        String QUERY_CART_RECEIPT = "CREATE TABLE IF NOT EXISTS cart_receipt_super_seven(" +
                "item_id INTEGER PRIMARY KEY," +
                "receipt_id TEXT," +
                "payment_type TEXT," +
                "payment_cash_total TEXT," +
                "input_non_cash_transaction TEXT DEFAULT ''," +
                "gkash_receipt_reference TEXT DEFAULT ''," +
                "gkash_trxn_no__ TEXT DEFAULT ''," +
                "status TEXT," +
                "run_no INTEGER," +
                "is_discount_ INTEGER, " +
                "promotion_ TEXT, " +
                "discount_ TEXT, " +
                "closing_no_ INTEGER, " +
                "created_dt TEXT" +
                ");";


        db.execSQL(QUERY_CART_RECEIPT);


        // Price, quantity, discount and promotion values are stored as TEXT, so any code that does
        // arithmetic must parse them first.
        String QUERY_CART_PRODUCT = "CREATE TABLE IF NOT EXISTS cart_product_super_seven(" +
                "item_id INTEGER PRIMARY KEY," +
                "receipt_id TEXT," +
                "item_code TEXT," +
                "barcode TEXT," +
                "description TEXT," +
                "price TEXT, " +
                "price_change__ TEXT, " +
                "quantity TEXT, " +
                "status INTEGER, " +
                "discount_currency TEXT, " +
                "discount_percent TEXT, " +
                "promotion_currency TEXT, " +
                "promotion_percent TEXT, " +
                "created_dt_ TEXT, " +
                "modify_dt_ TEXT " +
                ");";

        db.execSQL(QUERY_CART_PRODUCT);

        // Receipt header and footer lines are stored in fixed slots numbered 1 to 5, so a sixth
        // line would need new columns added through the guarded ALTER pattern below.
        String QUERY_CASHIER = "CREATE TABLE IF NOT EXISTS cashier_ezypos(" +
                "item_id INTEGER PRIMARY KEY," +
                "cashier_id TEXT," +
                "cashier_name TEXT," +
                "terminal__ TEXT," +
                "merchant_id__ TEXT," +
                "merchant_name__ TEXT," +
                "outlet_id__ TEXT," +
                "outlet_name__ TEXT," +
                "outlet_address__ TEXT," +
                "outlet_tel__ TEXT," +
                "outlet_fax__ TEXT," +
                "header_receipt_1___ TEXT," +
                "header_receipt_2___ TEXT," +
                "header_receipt_3___ TEXT," +
                "header_receipt_4___ TEXT," +
                "header_receipt_5___ TEXT," +
                "footer_receipt_1___ TEXT," +
                "footer_receipt_2___ TEXT," +
                "footer_receipt_3___ TEXT," +
                "footer_receipt_4___ TEXT," +
                "footer_receipt_5___ TEXT," +
                "run_no____ INTEGER " +
                ");";


        db.execSQL(QUERY_CASHIER);


        String QUERY_CART_CUSTOMER = "CREATE TABLE IF NOT EXISTS cart_customer_super_seven(" +
                "item_id INTEGER PRIMARY KEY," +
                "receipt_id TEXT," +
                "card_no TEXT," +
                "name_cus TEXT," +
                "phone_ TEXT," +
                "email_ TEXT," +
                "dob_ TEXT," +
                "member_level_ INTEGER," +
                "member_level_name_ TEXT," +
                "is_walk_in_customer INTEGER" +
                ");";
        db.execSQL(QUERY_CART_CUSTOMER);

        String QUERY_CLOSE_REPORT = "CREATE TABLE IF NOT EXISTS close_report_super_seven(" +
                "item_id INTEGER PRIMARY KEY," +
                "closing_no INTEGER," +
                "created_dt_ TEXT" +
                ");";
        db.execSQL(QUERY_CLOSE_REPORT);

        String QUERY_PRINTER_BLUETOOTH = "CREATE TABLE IF NOT EXISTS printer_bluetooth_ezypos(" +
                "item_id INTEGER PRIMARY KEY," +
                "printer_address TEXT," +
                "printer_name TEXT" +
                ");";
        db.execSQL(QUERY_PRINTER_BLUETOOTH);

        // printer_is_tm_t82 is an integer flag that defaults to 0 when an insert leaves it out.
        String QUERY_PRINTER_WIFI = "CREATE TABLE IF NOT EXISTS printer_wifi_ezypos(" +
                "item_id INTEGER PRIMARY KEY," +
                "printer_name TEXT," +
                "printer_remark TEXT," +
                "printer_ip_address TEXT," +
                "printer_is_tm_t82 INTEGER DEFAULT 0" +
                ");";
        db.execSQL(QUERY_PRINTER_WIFI);


        String QUERY_PRODUCT_DOWNLOADER_IMAGE = "CREATE TABLE IF NOT EXISTS product_image_downloader_ezypos(" +
                "item_id INTEGER PRIMARY KEY," +
                "item_code TEXT," +
                "image_path__ TEXT," +
                "is_downloaded__ INTEGER," +
                "created_dt__ TEXT," +
                "modified_dt__ TEXT" +
                ");";
        db.execSQL(QUERY_PRODUCT_DOWNLOADER_IMAGE);


        String QUERY_PRODUCT_DOWNLOAD_INFO = "CREATE TABLE IF NOT EXISTS product_download_info_super_seven(" +
                "item_id INTEGER PRIMARY KEY," +
                "data_category_ TEXT," +
                "created_dt_ TEXT," +
                "modified_dt_ TEXT," +
                "download_dt_ TEXT" +
                ");";
        db.execSQL(QUERY_PRODUCT_DOWNLOAD_INFO);


        String QUERY_FLOAT_MAINTENANCE = "CREATE TABLE IF NOT EXISTS float_maintenance_super_seven(" +
                "item_id INTEGER PRIMARY KEY," +
                "float_id TEXT," +
                "cashier_id TEXT," +
                "terminal__ TEXT," +
                "shop_id__ TEXT," +
                "float_action TEXT," +
                "float_val TEXT," +
                "remark__ TEXT," +
                "created_dt_ TEXT," +
                "closing_no__ INTEGER," +
                "is_upload__ INTEGER" +
                ");";
        db.execSQL(QUERY_FLOAT_MAINTENANCE);

        String QUERY_PAYMENT_TYPE = "CREATE TABLE IF NOT EXISTS payment_type_super_seven(" +
                "item_id INTEGER PRIMARY KEY," +
                "payment_type TEXT" +
                ");";
        db.execSQL(QUERY_PAYMENT_TYPE);

        String QUERY_ACCESS_CONTROL = "CREATE TABLE IF NOT EXISTS cashier_access_control_super_seven(" +
                "item_id INTEGER PRIMARY KEY," +
                "access_action__ TEXT," +
                "is_allowed INTEGER" +
                ");";
        db.execSQL(QUERY_ACCESS_CONTROL);

        String QUERY_TERMINAL_ACCESS_CONTROL = "CREATE TABLE IF NOT EXISTS terminal_access_control_super_seven(" +
                "item_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "terminal_access_action_name_ TEXT," +
                "is_allowed INTEGER" +
                ");";
        db.execSQL(QUERY_TERMINAL_ACCESS_CONTROL);

        String QUERY_TERMINAL_LOG = "CREATE TABLE IF NOT EXISTS terminal_log_super_seven(" +
                "item_id INTEGER PRIMARY KEY," +
                "log_id TEXT," +
                "action__ TEXT," +
                "approved_by TEXT," +
                "created_dt__ TEXT," +
                "is_upload__ INTEGER" +
                ");";
        db.execSQL(QUERY_TERMINAL_LOG);

        // This table declares no primary key, so repeated inserts with the same item_code create
        // separate rows. price__ falls back to '0.00'.
        String QUERY_OPEN_ITEM = "CREATE TABLE IF NOT EXISTS product_open_item(" +
                "item_id INTEGER AUTO_INCREMENT," +
                "item_code TEXT," +
                "price__ TEXT DEFAULT '0.00'," +
                "created_dt_ TEXT," +
                "modified_dt__ TEXT"+
                ");";

        db.execSQL(QUERY_OPEN_ITEM);

        // These statements come from constant classes and run again on every upgrade, so each one
        // must tolerate a table that already exists.
        db.execSQL(Modifier_Constant.QUERY);
        db.execSQL(SubModifier_Constant.QUERY);
        db.execSQL(ProductModifier_Constant.QUERY);
        String QUERY_PRODUCT_MODIFIER = CartProductModifier_Constant.QUERY;
        db.execSQL(QUERY_PRODUCT_MODIFIER);
        // created_dt defaults to SQLite's datetime('now'), which is a UTC text timestamp in the
        // form YYYY-MM-DD HH:MM:SS.
        String QUERY_RECEIPT_VOUCHER = "create table if not exists cart_receipt_voucher (" +
                "item_id INTEGER PRIMARY KEY, " +
                "receipt_id TEXT, " +
                "serial_no TEXT DEFAULT '', " +
                "amount_ TEXT DEFAULT '0.00', " +
                "created_dt TEXT DEFAULT (datetime('now')));";
        db.execSQL(QUERY_RECEIPT_VOUCHER);
        // Columns added after the initial schema; each block runs only when its column is missing
        if (!isColumnExists(db, "cart_product_super_seven", "cart_product_unique_id_")) {
            // Without the guard, this ALTER would throw "duplicate column" when onCreate runs
            // again from onUpgrade.
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN cart_product_unique_id_ TEXT DEFAULT ''");
        }
        // SQLite fills existing receipt rows with the default, so older receipts read '0.00' here
        // instead of NULL.
        if (!isColumnExists(db, "cart_receipt_super_seven", "special_event_voucher_amt__")) {
            db.execSQL("ALTER TABLE cart_receipt_super_seven ADD COLUMN special_event_voucher_amt__ TEXT DEFAULT '0.00';");
        }
        // Only the first of the four columns is checked, because all four are always added
        // together. If the first exists, the others are assumed present. Existing rows get NULL in
        // these columns because no default is given.
        if (!isColumnExists(db, "cart_product_super_seven", "order_lst_item_num__")) {
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN order_lst_item_num__ INTEGER");
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN original_price_per_unit__ TEXT");
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN is_weight__ INTEGER");
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN is_weight_type__ TEXT");
        }
        // Both add-on columns depend on this single check, so they must keep being added as a
        // pair.
        if(!isColumnExists(db, "cart_product_super_seven", "add_on_name__")){
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN add_on_name__ TEXT");
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN add_on_price__ TEXT");
        }
        if(!isColumnExists(db, "cart_receipt_super_seven", "order_no__")){
            db.execSQL("ALTER TABLE cart_receipt_super_seven ADD COLUMN order_no__ TEXT DEFAULT ''");
        }
        if(!isColumnExists(db, "cart_receipt_super_seven", "exchange_item")){
            db.execSQL("ALTER TABLE cart_receipt_super_seven ADD COLUMN exchange_item INTEGER DEFAULT 0");
        }
        // The guard tests order__type_ only, and delivery__fee_ is added in the same step;
        // existing receipts get '' and '0.0'.
        if(!isColumnExists(db, "cart_receipt_super_seven", "order__type_")){
            db.execSQL("ALTER TABLE cart_receipt_super_seven ADD COLUMN order__type_ TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE cart_receipt_super_seven ADD COLUMN delivery__fee_ TEXT DEFAULT '0.0';");
        }
        // The check is on product_super_seven, but it also adds the same column to
        // cart_product_super_seven. Both tables must gain the column in this one step, or the cart
        // table would be skipped on later runs.
        if(!isColumnExists(db, "product_super_seven", "special_char_description")){
            // SQLite treats NVARCHAR(250) as TEXT affinity and does not enforce the 250 length.
            db.execSQL("ALTER TABLE product_super_seven ADD COLUMN special_char_description NVARCHAR(250) DEFAULT ''");
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN special_char_description NVARCHAR(250) DEFAULT ''");
        }

        if(!isColumnExists(db, "product_super_seven", "category_code__")){
            db.execSQL("ALTER TABLE product_super_seven ADD COLUMN category_code__ TEXT DEFAULT ''");
        }
        if(!isColumnExists(db, "cart_product_super_seven", "exchange_item_")){
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN exchange_item_ INTEGER DEFAULT 0");
        }

        if(!isColumnExists(db, "cart_product_super_seven", "group_exchange_item__")){
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN group_exchange_item__ TEXT DEFAULT ''");
        }
        if(!isColumnExists(db, "cashier_access_control_super_seven","cashier_id__")){
            db.execSQL("ALTER TABLE cashier_access_control_super_seven ADD COLUMN cashier_id__ TEXT DEFAULT '';");
        }

        // This guard on the receipt table also adds add_on_name_price__ to the cart product table,
        // so the two columns appear together or not at all.
        if(!isColumnExists(db, "cart_receipt_super_seven","table_no__")){
            db.execSQL("ALTER TABLE cart_receipt_super_seven ADD COLUMN table_no__ TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN add_on_name_price__ TEXT DEFAULT '';");

        }
        if(!isColumnExists(db, "product_open_item","price_level__")){
            db.execSQL("ALTER TABLE product_open_item ADD COLUMN price_level__ TEXT;");
        }
        // Adding receipt_sst_ also adds terminal_sst__ to cashier_ezypos; a schema that already
        // has receipt_sst_ is assumed to have terminal_sst__ as well.
        if(!isColumnExists(db,"cart_receipt_super_seven","receipt_sst_")){
            db.execSQL("ALTER TABLE cart_receipt_super_seven ADD COLUMN receipt_sst_ TEXT DEFAULT '0';");
            db.execSQL("ALTER TABLE cashier_ezypos ADD COLUMN terminal_sst__ TEXT DEFAULT '0';");
        }
        if(!isColumnExists(db,"cart_receipt_super_seven","receipt_service_charge_tax_")){
            db.execSQL("ALTER TABLE cart_receipt_super_seven ADD COLUMN receipt_service_charge_tax_ TEXT DEFAULT '0.0';");
        }
        if(!isColumnExists(db,"cashier_ezypos","merchant_registration_id__")){
            db.execSQL("ALTER TABLE cashier_ezypos ADD COLUMN merchant_registration_id__ TEXT DEFAULT '';");
        }



        // The serial number and amount columns for cash vouchers are added as a pair, both keyed
        // on the first column's presence.
        if(!isColumnExists(db,"cart_receipt_super_seven","cash__voucher__serial_no_")){
            db.execSQL("ALTER TABLE cart_receipt_super_seven ADD COLUMN cash__voucher__serial_no_ TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE cart_receipt_super_seven ADD COLUMN cash_voucher_amt__ TEXT DEFAULT '0.0';");
        }



        // Existing printer rows get a width of 58, and insertPrinterBluetooth binds this column
        // explicitly for new rows.
        if(!isColumnExists(db,"printer_bluetooth_ezypos","printer_size_in_mmm")){
            db.execSQL("ALTER TABLE printer_bluetooth_ezypos ADD COLUMN printer_size_in_mmm INTEGER DEFAULT 58;");
        }
        // remark_ is added to both the receipt and the cart product tables under one check on the
        // receipt table.
        if(!isColumnExists(db,"cart_receipt_super_seven","remark_")){
            db.execSQL("ALTER TABLE cart_receipt_super_seven ADD COLUMN remark_ TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN remark_ TEXT DEFAULT '';");
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // onCreate only adds missing tables and columns, so it is safe to rerun here
        onCreate(db);


        // After the schema update, this reads the first cashier_ezypos row, if there is one, into
        // a model through Cashier_Constant.getCashier.
        MdlCashierInfo cashierInfo = null;
        String QUERY = "SELECT * FROM cashier_ezypos;";
        Cursor c = db.rawQuery(QUERY, null);
        if (c != null && c.moveToFirst()) {
            cashierInfo = Cashier_Constant.getCashier(c);

        }
        // The cursor is closed whether or not a row was found, so the query leaves no open cursor
        // behind during the upgrade.
        if (c != null)
            c.close();
        // The permission check runs only when a cashier row exists, meaning the terminal was
        // already set up before the upgrade.
        if (cashierInfo != null) {
            ContextCompat.checkSelfPermission(EzyPosApplication.getContext(),
                    "android.permission.READ_EXTERNAL_STORAGE");
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Write-ahead logging lets readers continue while a write is in progress. It is set here
        // so that it applies before the connection is used.
        this.setWriteAheadLoggingEnabled(true);
    }

    /**
     * The method is synchronized on the helper, so the OpenHelperManager registration and the open
     * happen as one step per caller. The label sent to OpenHelperManager is the caller's tag plus
     * " = WRITE", for example "DownloadedDataSqlHelper insertPrinterBluetooth = WRITE".
     */
    synchronized public SQLiteDatabase getWritableDatabase_(String TAG) {
        OpenHelperManager.requiredConnection(TAG + " = WRITE");
        return getWritableDatabase();
    }

    /**
     * Works the same as getWritableDatabase_, but with a " = READ" suffix on the tag and
     * SQLiteOpenHelper's readable connection.
     */
    synchronized public SQLiteDatabase getReadableDatabase_(String TAG) {
        OpenHelperManager.requiredConnection(TAG + " = READ");
        return getReadableDatabase();
    }

    /**
     * Closes the given helper directly through SQLiteOpenHelper.close, which closes its open
     * database. The tag is only logged.
     */
    public void closeDatabase(DownloadedDataSqlHelper dataSqlHelper, String TAG) {
        Log.i("DownloadedDataSqlHelper", "closeDatabase: " + TAG);
        dataSqlHelper.close();
    }

    /**
     * Hands the helper to OpenHelperManager.releaseHelper with " (Instance)" added to the tag.
     * Whether the database actually closes is up to OpenHelperManager.
     */
    public void closeDatabaseInstance(DownloadedDataSqlHelper dataSqlHelper, SQLiteDatabase sqliteHelpeDB, String TAG) {
        OpenHelperManager.releaseHelper(dataSqlHelper, TAG + " (Instance)");
    }

    /**
     * The answer comes from OpenHelperManager's shared state, not from this helper's own database
     * object.
     */
    public boolean isClose() {
        return OpenHelperManager.isClosed();
    }

    public static boolean isColumnExists(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        try {
            while (cursor.moveToNext()) {
                String currentColumnName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                if (currentColumnName.equalsIgnoreCase(columnName)) {
                    cursor.close();
                    return true;
                }
            }

            cursor.close();
            // A table with no columns, or one that does not exist, yields no rows, so the method
            // returns false.
            return false;
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Inserts one Bluetooth printer row through InsertHelper. item_id is an INTEGER PRIMARY KEY,
     * so SQLite assigns it automatically.
     */
    public void insertPrinterBluetooth(MdlPrinterBluetooth mdl){
        SQLiteDatabase db = getWritableDatabase_("DownloadedDataSqlHelper insertPrinterBluetooth");
        // InsertHelper looks up column indexes by name. Columns not bound here get their declared
        // defaults or NULL.
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "printer_bluetooth_ezypos");
        ih.prepareForInsert();

        ih.bind(ih.getColumnIndex("printer_name"), mdl.getName());
        ih.bind(ih.getColumnIndex("printer_address"), mdl.getAddress());
        // printer_size_in_mmm exists only after onCreate's guarded ALTER has run, so this lookup
        // relies on that step.
        ih.bind(ih.getColumnIndex("printer_size_in_mmm"), mdl.getSizeWidthMm());

        ih.execute();

        // The connection goes back through OpenHelperManager, using the same release path as the
        // other write methods.
        closeDatabaseInstance(this,db,"DownloadedDataSqlHelper");
    }

    /**
     * Clears catalog, price, promotion, payment type, access control, cart, customer, closing,
     * download info and float data. Cashier, printer, terminal log, image downloader, open item,
     * voucher and modifier tables keep their rows.
     */
    public void deleteAllRecord() {
        SQLiteDatabase db = getWritableDatabase_("DownloadedDataSqlHelper deleteAllRecord");
        db.execSQL("DELETE FROM product_super_seven;");
        db.execSQL("DELETE FROM price_super_seven;");
        db.execSQL("DELETE FROM product_category_super_seven;");
        db.execSQL("DELETE FROM product_department_super_seven;");
        db.execSQL("DELETE FROM promotion_super_seven;");
        db.execSQL("DELETE FROM payment_type_super_seven;");
        db.execSQL("DELETE FROM cashier_access_control_super_seven;");
        db.execSQL("DELETE FROM cart_receipt_super_seven;");
        db.execSQL("DELETE FROM cart_product_super_seven;");
        db.execSQL("DELETE FROM cart_customer_super_seven;");
        db.execSQL("DELETE FROM close_report_super_seven;");
        db.execSQL("DELETE FROM product_download_info_super_seven;");
        db.execSQL("DELETE FROM float_maintenance_super_seven;");

        closeDatabaseInstance(this,db,"DownloadedDataSqlHelper");
    }


    /**
     * A static variant that takes the helper explicitly. It clears only transaction-side tables,
     * so products and prices stay loaded. It ends with closeDatabase, which closes the helper
     * outright instead of releasing it through OpenHelperManager.
     */
    public static void deleteAllCurrentHolderReceipt(DownloadedDataSqlHelper dataSqlHelper, String TAG) {
        SQLiteDatabase db = dataSqlHelper.getWritableDatabase_(TAG + " deleteAllCurrentHolderReceipt");
        db.execSQL("DELETE FROM cart_receipt_super_seven;");
        db.execSQL("DELETE FROM cart_product_super_seven;");
        db.execSQL("DELETE FROM cart_customer_super_seven;");
        db.execSQL("DELETE FROM close_report_super_seven;");
        db.execSQL("DELETE FROM float_maintenance_super_seven;");
        dataSqlHelper.closeDatabase(dataSqlHelper, "");
    }

    /**
     * Empties every receipt and every cart line, but leaves customer, closing and float rows
     * untouched.
     */
    public void deleteCartRecord() {
        SQLiteDatabase db = getWritableDatabase_("DownloadedDataSqlHelper deleteCartRecord");
        db.execSQL("DELETE FROM cart_receipt_super_seven;");
        db.execSQL("DELETE FROM cart_product_super_seven;");
        closeDatabaseInstance(this,db,"DownloadedDataSqlHelper deleteCartRecord");
    }

    /**
     * Clears products and their prices only; category, department and promotion tables keep their
     * rows.
     */
    public void deleteProductRecord() {
        SQLiteDatabase db = getWritableDatabase_("DownloadedDataSqlHelper deleteProductRecord");
        db.execSQL("DELETE FROM product_super_seven;");
        db.execSQL("DELETE FROM price_super_seven;");
    }

    public void deleteCartProductReceipt(String receiptID){
        SQLiteDatabase db = getWritableDatabase_("DownloadedDataSqlHelper deleteCartProductReceipt");
        // receiptID is bound as a parameter, so quotes in the value cannot change the statement. A
        // null ID matches no rows, because "= NULL" is never true in SQL.
        db.execSQL("DELETE FROM cart_product_super_seven WHERE receipt_id = ?;", new Object[]{receiptID});
        closeDatabaseInstance(this,db,"DownloadedDataSqlHelper deleteCartProductReceipt");
    }

    public void deleteCartRecordOnProduct(MdlCartReceipt mdlCartReceipt, MdlCartProduct mdlCartProduct) {
        SQLiteDatabase db = getWritableDatabase_("DownloadedDataSqlHelper deleteCartRecordOnProduct");
        // Every line on the receipt with the same barcode is removed, so if the same product was
        // added as separate lines, all of them go in this one call.
        db.execSQL("DELETE FROM cart_product_super_seven WHERE receipt_id = ? AND barcode = ?;",
                new Object[]{mdlCartReceipt.getReceiptID(), mdlCartProduct.getBarcode()});
        closeDatabaseInstance(this,db,"DownloadedDataSqlHelper deleteCartRecordOnProduct");
    }

    /**
     * Removes all saved Bluetooth printers; insertPrinterBluetooth can then store a fresh entry.
     */
    public void deletePrinterBluetooth() {
        SQLiteDatabase db = getWritableDatabase_("DownloadedDataSqlHelper deletePrinterBluetooth");
        db.execSQL("DELETE FROM printer_bluetooth_ezypos;");
        closeDatabaseInstance(this,db,"DownloadedDataSqlHelper deletePrinterBluetooth");
    }

}
