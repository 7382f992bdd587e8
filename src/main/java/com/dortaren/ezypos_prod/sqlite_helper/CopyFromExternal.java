/*
 * Defines the schema of a separate SQLite database named database_copy, opened through Android's
 * SQLiteOpenHelper with a version the caller passes in. onCreate runs CREATE TABLE IF NOT EXISTS
 * for each table along with its indexes, then adds later columns through ALTER TABLE, each group
 * only when DownloadedDataSqlHelper.isColumnExists reports its probe column absent. onUpgrade
 * simply replays onCreate, so a database from an older version is brought up to the current layout
 * by adding only what is missing, while existing tables and rows are kept.
 */
package com.dortaren.ezypos_prod.sqlite_helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Every statement in this helper is written to be re-run, which lets one method serve both first
 * creation and upgrade.
 */
public class CopyFromExternal extends SQLiteOpenHelper {
    private static final String TAG = "CopyFromExternal";
    /**
     * File name passed to SQLiteOpenHelper; the file itself is created on the first
     * getReadableDatabase or getWritableDatabase call, not in the constructor.
     */
    public static final String DATABASE_NAME = "database_copy";

    /**
     * The version decides which callback runs on open: onCreate for a new file, onUpgrade when the
     * stored version is lower; the null factory selects the default cursor factory.
     */
    public CopyFromExternal(Context context, int version) {
        super(context, DATABASE_NAME, null, version);
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction, so a statement that throws rolls back the
     * whole creation and leaves the version unset, and the next open tries again.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // TABLE CASHIER LIST OUTLET
        String QUERY_CASHIER_LIST_OUTLET = "CREATE TABLE IF NOT EXISTS cashier_list_outlet_ezypos(" +
                "item_id            INTEGER     PRIMARY KEY," +
                "cashier_code__     TEXT," +
                "username_          TEXT," +
                "password           TEXT" +
                ");";
        // IF NOT EXISTS turns this into a no-op when onUpgrade replays onCreate, but it never
        // changes an existing table, so new columns can only arrive through the ALTER blocks at
        // the end.
        db.execSQL(QUERY_CASHIER_LIST_OUTLET);

        // TABLE PRODUCT
        String QUERY_PRODUCT = "CREATE TABLE IF NOT EXISTS product_super_seven(" +
                "item_id             INTEGER AUTO_INCREMENT," +
                "item_code           TEXT PRIMARY KEY," +
                "barcode             TEXT," +
                "department_code__   TEXT," +
                "long_desc           TEXT," +
                "short_desc          TEXT," +
                "path_image          TEXT," +
                "is_weight_item__    TEXT," +
                "weight_type__       TEXT" +
                ");";
        // Here item_code is the primary key, so a second row with the same item_code fails with a
        // constraint error unless the insert names a conflict mode; item_id is an ordinary column
        // in this table.
        db.execSQL(QUERY_PRODUCT);
        // IF NOT EXISTS keeps this from failing when the schema is replayed during an upgrade.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_product_item_code ON product_super_seven(item_code )");

        // Create Price Table
        String QUERY_PRICE = "CREATE TABLE IF NOT EXISTS price_super_seven("+
                "item_id        INTEGER AUTO_INCREMENT PRIMARY KEY,"+
                "item_code      TEXT,"+
                "price          TEXT,"+
                "price_level    INTEGER"+
                ");";
        // No unique constraint is declared, so one item_code may have several rows here, told
        // apart by price_level, with each price stored as TEXT.
        db.execSQL(QUERY_PRICE);
        // The index leads with item_code, so it serves lookups by item_code alone as well as by
        // item_code together with price_level.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_price_item_code ON price_super_seven(item_code,price_level );");

        // Create Promotion Table
        String QUERY_PROMOTION = "CREATE TABLE IF NOT EXISTS promotion_super_seven("+
                "item_id        INTEGER AUTO_INCREMENT PRIMARY KEY,"+
                "item_code      TEXT,"+
                "item_level_    INTEGER,"+
                "percentage_    TEXT,"+
                "currency       TEXT,"+
                "from_dt_       TEXT,"+
                "to_dt_         TEXT"+
                ");" ;
        // Both the percentage and the currency amount are TEXT, and the from/to validity window is
        // also held as TEXT.
        db.execSQL(QUERY_PROMOTION);
        // Column order matters: a query gains most when it fixes item_code and item_level_ by
        // equality and then filters a range over the dates.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_promotion_item_code ON promotion_super_seven(item_code,item_level_,from_dt_,to_dt_ );");

        // PRODUCT CATEGORY AND DEPARTMENT
        String QUERY_CATEGORY_PRODUCT = "CREATE TABLE IF NOT EXISTS product_category_super_seven("+
                "item_id               INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "category_code_   TEXT,"+
                "desc_                TEXT"+
                ");";
        // PRIMARY KEY AUTOINCREMENT makes item_id a rowid alias whose values are not reused after
        // deletes; SQLite keeps the highest value in sqlite_sequence.
        db.execSQL(QUERY_CATEGORY_PRODUCT);

        String QUERY_DEPARTMENT_PRODUCT = "CREATE TABLE IF NOT EXISTS product_department_super_seven("+
                "item_id                INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "department_code_       TEXT,"+
                "desc_                  TEXT"+
                ");";
        // Same shape as the category table, with a department code in place of a category code.
        db.execSQL(QUERY_DEPARTMENT_PRODUCT);

        // CART RECEIPT
        String QUERY_CART_RECEIPT = "CREATE TABLE IF NOT EXISTS cart_receipt_super_seven("+
                "item_id                     INTEGER PRIMARY KEY,"+
                "receipt_id                  TEXT,"+
                "payment_type                TEXT,"+
                "payment_cash_total          TEXT,"+
                "input_non_cash_transaction  TEXT DEFAULT '',"+
                "gkash_receipt_reference     TEXT DEFAULT '',"+
                "gkash_trxn_no__             TEXT DEFAULT '',"+
                "status                      TEXT,"+
                "run_no                      INTEGER,"+
                "is_discount_                INTEGER, " +
                "promotion_                  TEXT, " +
                "discount_                   TEXT, " +
                "closing_no_                 INTEGER, " +
                "created_dt                  TEXT"+
                ");";
        // Money totals are TEXT, and the three defaulted columns store '' rather than NULL when an
        // insert leaves them out.
        db.execSQL(QUERY_CART_RECEIPT);

        // CART TABLE
        String QUERY_CART_PRODUCT= "CREATE TABLE IF NOT EXISTS cart_product_super_seven("+
                "item_id                    INTEGER PRIMARY KEY,"+
                "receipt_id                 TEXT,"+
                "item_code                  TEXT,"+
                "barcode                    TEXT,"+
                "description                TEXT,"+
                "price                      TEXT, "+
                "price_change__             TEXT, "+
                "quantity                   TEXT, "+
                "status                     INTEGER, "+
                "discount_currency          TEXT, "+
                "discount_percent           TEXT, "+
                "promotion_currency         TEXT, "+
                "promotion_percent          TEXT, "+
                "created_dt_                TEXT, "+
                "modify_dt_                 TEXT"+
                ");";
        // Lines belong to a receipt only through the receipt_id text value; no foreign key is
        // declared, so deleting a receipt does not remove its lines.
        db.execSQL(QUERY_CART_PRODUCT);

        // CASHIER
        String QUERY_CASHIER = "CREATE TABLE IF NOT EXISTS cashier_ezypos("+
                "item_id            INTEGER PRIMARY KEY,"+
                "cashier_id         TEXT," +
                "cashier_name       TEXT," +
                "terminal__         TEXT," +
                "merchant_id__      TEXT,"+
                "merchant_name__    TEXT,"+
                "outlet_id__        TEXT,"+
                "outlet_name__      TEXT,"+
                "outlet_address__   TEXT,"+
                "outlet_tel__       TEXT,"+
                "outlet_fax__       TEXT,"+
                "header_receipt_1___ TEXT,"+
                "header_receipt_2___ TEXT,"+
                "header_receipt_3___ TEXT,"+
                "header_receipt_4___ TEXT,"+
                "header_receipt_5___ TEXT,"+
                "footer_receipt_1___ TEXT,"+
                "footer_receipt_2___ TEXT,"+
                "footer_receipt_3___ TEXT,"+
                "footer_receipt_4___ TEXT,"+
                "footer_receipt_5___ TEXT,"+
                "run_no____          INTEGER"+
                ");";
        // Cashier and outlet details sit in one table, with five header and five footer
        // receipt-line columns and an INTEGER run number.
        db.execSQL(QUERY_CASHIER);

        // CART CUSTOMER
        String QUERY_CART_CUSTOMER = "CREATE TABLE IF NOT EXISTS cart_customer_super_seven(" +
                "item_id         INTEGER PRIMARY KEY,"+
                "receipt_id      TEXT,"+
                "card_no         TEXT,"+
                "name_cus        TEXT,"+
                "phone_          TEXT,"+
                "email_          TEXT,"+
                "dob_            TEXT,"+
                "member_level_   INTEGER,"+
                "member_level_name_ TEXT,"+
                "is_walk_in_customer INTEGER"+
                ");";
        // member_level_ and is_walk_in_customer are INTEGER columns, so levels and flags are
        // stored as numbers while the other customer fields are TEXT.
        db.execSQL(QUERY_CART_CUSTOMER);

        // close report

        String QUERY_CLOSE_REPORT = "CREATE TABLE IF NOT EXISTS close_report_super_seven("+
                "item_id           INTEGER PRIMARY KEY,"+
                "closing_no        INTEGER,"+
                "created_dt_       TEXT"+
                ");";
        // Each row holds just a closing number and its creation time.
        db.execSQL(QUERY_CLOSE_REPORT);

        // PRINTER
        String QUERY_PRINTER_BLUETOOTH = "CREATE TABLE IF NOT EXISTS printer_bluetooth_ezypos("+
                "item_id             INTEGER PRIMARY KEY," +
                "printer_address     TEXT," +
                "printer_name        TEXT"+
                ");";
        // Stores the address and name for a Bluetooth printer entry.
        db.execSQL(QUERY_PRINTER_BLUETOOTH);

        String QUERY_PRINTER_WIFI = "CREATE TABLE IF NOT EXISTS printer_wifi_ezypos("+
                "item_id                    INTEGER PRIMARY KEY," +
                "printer_name               TEXT," +
                "printer_remark             TEXT," +
                "printer_ip_address         TEXT," +
                "printer_is_tm_t82          INTEGER DEFAULT 0"+
                ");";
        // printer_is_tm_t82 reads 0 for any row whose insert leaves it out.
        db.execSQL(QUERY_PRINTER_WIFI);

        String QUERY_PRODUCT_DOWNLOADER_IMAGE = "CREATE TABLE IF NOT EXISTS product_image_downloader_ezypos("+
                "item_id               INTEGER PRIMARY KEY," +
                "item_code             TEXT,"+
                "image_path__          TEXT," +
                "is_downloaded__       INTEGER,"+
                "created_dt__          TEXT," +
                "modified_dt__         TEXT"+
                ");";
        // One row per item_code image, with is_downloaded__ as an INTEGER flag plus created and
        // modified times.
        db.execSQL(QUERY_PRODUCT_DOWNLOADER_IMAGE);

        String QUERY_PRODUCT_DOWNLOAD_INFO = "CREATE TABLE IF NOT EXISTS product_download_info_super_seven("+
                "item_id               INTEGER PRIMARY KEY," +
                "data_category_        TEXT,"+
                "created_dt_           TEXT,"+
                "modified_dt_          TEXT,"+
                "download_dt_          TEXT"+
                ");";
        // Records, by data_category_, when data was created, modified and downloaded, with every
        // time stored as TEXT.
        db.execSQL(QUERY_PRODUCT_DOWNLOAD_INFO);

        //FLOAT MAINTANCE TABLE
        String QUERY_FLOAT_MAINTENANCE = "CREATE TABLE IF NOT EXISTS float_maintenance_super_seven("+
                "item_id             INTEGER PRIMARY KEY,"+
                "float_id            TEXT,"+
                "cashier_id          TEXT,"+
                "terminal__          TEXT,"+
                "shop_id__           TEXT,"+
                "float_action        TEXT,"+
                "float_val           TEXT,"+
                "remark__            TEXT,"+
                "created_dt_         TEXT,"+
                "closing_no__        INTEGER,"+
                "is_upload__         INTEGER"+
                ");";
        // Float movements carry the closing number they belong to and an INTEGER is_upload__ flag.
        db.execSQL(QUERY_FLOAT_MAINTENANCE);

        // PAYMENT TYPE
        String QUERY_PAYMENT_TYPE = "CREATE TABLE IF NOT EXISTS payment_type_super_seven("+
                "item_id        INTEGER PRIMARY KEY," +
                "payment_type   TEXT" +
                ");";
        // Holds a single payment type name per row.
        db.execSQL(QUERY_PAYMENT_TYPE);

        // cashier_access_control
        String QUERY_ACCESS_CONTROL = "CREATE TABLE IF NOT EXISTS cashier_access_control_super_seven("+
                "item_id                 INTEGER PRIMARY KEY,"+
                "access_action__         TEXT,"+
                "is_allowed              INTEGER"+
                ");";
        // Each action is stored with an INTEGER is_allowed value; the cashier column is added
        // later by the ALTER block further down.
        db.execSQL(QUERY_ACCESS_CONTROL);

        // terminal_log
        String QUERY_TERMINAL_LOG = "CREATE TABLE IF NOT EXISTS terminal_log_super_seven("+
                "item_id         INTEGER PRIMARY KEY,"+
                "log_id          TEXT,"+
                "action__        TEXT,"+
                "approved_by     TEXT,"+
                "created_dt__    TEXT,"+
                "is_upload__     INTEGER"+
                ");";
        // Log rows record an action, who approved it, when, and an INTEGER is_upload__ flag.
        db.execSQL(QUERY_TERMINAL_LOG);

        //Create product_open_item
        String QUERY_OPEN_ITEM = "CREATE TABLE IF NOT EXISTS product_open_item("+
                "item_id             INTEGER AUTO_INCREMENT,"+
                "item_code           TEXT,"+
                "price__             TEXT DEFAULT '0.00',"+
                "created_dt_         TEXT,"+
                "modified_dt__       TEXT"+
                ");";
        // No primary key is declared, so rows are keyed only by SQLite's hidden rowid and item_id
        // holds whatever the insert supplies; price__ defaults to '0.00'.
        db.execSQL(QUERY_OPEN_ITEM);

        // Columns added to existing tables only when still missing
        if (!DownloadedDataSqlHelper.isColumnExists(db,"cart_product_super_seven","order_lst_item_num__")) {
            // These run after every CREATE above because ADD COLUMN needs its table to exist; only
            // the first of the four columns is probed, so the four are added as one unit, and a
            // table that already had one of the later three on its own would make that ALTER
            // throw.
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN order_lst_item_num__ INTEGER");
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN original_price_per_unit__  TEXT");
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN is_weight__ INTEGER");
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN is_weight_type__  TEXT");
        }

        // Second cart_product group, probed by add_on_name__, with its two columns added together.
        if (!DownloadedDataSqlHelper.isColumnExists(db,"cart_product_super_seven","add_on_name__")) {
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN add_on_name__ TEXT");
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN add_on_price__  TEXT");
        }

        // The default fills the new column on every existing receipt row, so older receipts read
        // '' rather than NULL.
        if (!DownloadedDataSqlHelper.isColumnExists(db,"cart_receipt_super_seven","order_no__")) {
            db.execSQL("ALTER TABLE cart_receipt_super_seven ADD COLUMN order_no__ TEXT DEFAULT ''");
        }

        // Every receipt that existed before this column was added reads 0 in it.
        if (!DownloadedDataSqlHelper.isColumnExists(db,"cart_receipt_super_seven","exchange_item")) {
            db.execSQL("ALTER TABLE cart_receipt_super_seven ADD COLUMN exchange_item INTEGER DEFAULT 0");
        }

        // The probe looks only at product_super_seven, yet cart_product_super_seven gains the same
        // column in the same step; to SQLite NVARCHAR(250) is just a type name with TEXT affinity,
        // and the length of 250 is not enforced.
        if (!DownloadedDataSqlHelper.isColumnExists(db,"product_super_seven","special_char_description")) {
            db.execSQL("ALTER TABLE product_super_seven ADD COLUMN special_char_description NVARCHAR(250) DEFAULT ''");
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN special_char_description NVARCHAR(250) DEFAULT ''");
        }

        // Existing products read '' in the new category column.
        if (!DownloadedDataSqlHelper.isColumnExists(db,"product_super_seven","category_code__")) {
            db.execSQL("ALTER TABLE product_super_seven ADD COLUMN category_code__ TEXT DEFAULT ''");
        }

        // This column is on the cart line table and has a trailing underscore, so it is a separate
        // column from exchange_item on the receipt table.
        if (!DownloadedDataSqlHelper.isColumnExists(db,"cart_product_super_seven","exchange_item_")) {
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN exchange_item_ INTEGER DEFAULT 0");
        }

        // Existing cart lines read '' in the new group column.
        if (!DownloadedDataSqlHelper.isColumnExists(db,"cart_product_super_seven","group_exchange_item__")) {
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN group_exchange_item__ TEXT DEFAULT ''");
        }

        // The trailing semicolon is accepted by execSQL as the end of this single statement.
        if (!DownloadedDataSqlHelper.isColumnExists(db,"cashier_access_control_super_seven","cashier_id__")) {
            db.execSQL("ALTER TABLE cashier_access_control_super_seven ADD COLUMN cashier_id__ TEXT DEFAULT '';");
        }

        // The probe is on cart_receipt_super_seven.table_no__, but add_on_name_price__ goes to
        // cart_product_super_seven in the same step, so the two columns arrive together or not at
        // all.
        if (!DownloadedDataSqlHelper.isColumnExists(db,"cart_receipt_super_seven","table_no__")) {
            db.execSQL("ALTER TABLE cart_receipt_super_seven ADD COLUMN table_no__ TEXT DEFAULT '';");
            db.execSQL("ALTER TABLE cart_product_super_seven ADD COLUMN add_on_name_price__ TEXT DEFAULT '';");
        }

        // No default is given here, so open items that already exist read NULL in price_level__.
        if (!DownloadedDataSqlHelper.isColumnExists(db,"product_open_item","price_level__")) {
            db.execSQL("ALTER TABLE product_open_item ADD COLUMN price_level__ TEXT;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Replaying onCreate is the whole migration: IF NOT EXISTS and the column probes skip what
        // the older version already has, and no DROP runs, so stored rows survive; oldVersion and
        // newVersion are never read.
        onCreate(db);
    }
}
