/*
 * Stores and reads a point-of-sale cart's product lines in one SQLite table keyed by receipt id,
 * converting between cursor rows and MdlCartProduct objects. Insert paths count the receipt's
 * existing rows to assign the next order-list number. When a product has no unique id, they build
 * one from receipt, barcode and modifier ids, then write the row with InsertHelper. The quantity
 * methods first look for a matching line and then increment, decrement, overwrite or insert. Most
 * reads load a raw-resource SQL template, replace its "@condition" placeholder with a WHERE clause
 * and map each row through getCartProduct. Each database method takes a handle from
 * DownloadedDataSqlHelper and passes it to closeDatabaseInstance when done, and bound parameters
 * go through toArgs.
 */
package com.dortaren.ezypos_prod.sqlite_helper.cart_package;

import android.database.Cursor;
import android.database.DatabaseUtils.InsertHelper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlExchangeItemGroup;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlModifier;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlSubModifier;
import com.dortaren.ezypos_prod.pos_system.model_helper.MdlCartControlQuantity;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import static com.dortaren.ezypos_prod.helper.Utils.readTextFromRawResource;

/**
 * Holds only static members and keeps no instance state, so calls share nothing except the
 * database behind the helper.
 */
public class CartProduct_Constant {
    private static final String TAG = CartProduct_Constant.class.getSimpleName();
    //Table name
    public static final String TABLE = "cart_product_super_seven";

    //Col name
    public static final String ITEM_ID = "item_id";
    /**
     * Every query and update here filters on this column, so a receipt's lines are always handled
     * as one set.
     */
    public static final String RECEIPT_ID = "receipt_id";
    /**
     * Position of a line within its receipt, assigned at insert time as the receipt's current row
     * count plus one.
     */
    public static final String ORDER_LIST_ITEM_NUM = "order_lst_item_num__";
    public static final String ITEM_CODE = "item_code";
    public static final String BARCODE = "barcode";
    public static final String DESC = "description";
    public static final String SPECIAL_CHAR_DESC = "special_char_description";
    /**
     * Price and the other money and quantity columns hold text written with String.valueOf and are
     * parsed back as floats in getCartProduct.
     */
    public static final String PRICE = "price";
    /**
     * New lines always start at "0.00"; only updatePrice writes a real value here.
     */
    public static final String PRICE_CHANGE = "price_change__";
    public static final String QUANTITY = "quantity";
    public static final String STATUS = "status";
    public static final String EXCHANGE_ITEM = "exchange_item_";
    public static final String CREATED_DT = "created_dt_";
    public static final String MODIFY_DT = "modify_dt_";
    public static final String DISCOUNT_CURRENCY = "discount_currency";
    public static final String DISCOUNT_PERCENT = "discount_percent";
    /**
     * Composite key from createCartProductUniqueId that tells apart lines with the same barcode
     * but different modifiers; modifier rows and the add-on update match on it.
     */
    public static final String CART_PRODUCT_UNIQUE_ID = "cart_product_unique_id_";
    public static final String PROMOTION_CURRENCY = "promotion_currency";
    public static final String PROMOTION_PERCENT = "promotion_percent";
    /**
     * Value shared by the lines of one exchange; lookups, grouping and voids combine it with the
     * receipt id.
     */
    public static final String GROUP_EXCHANGE_ITEM = "group_exchange_item__";
    /**
     * Stored as 1 or 0 and read back as true only when it equals 1.
     */
    public static final String IS_WEIGHT = "is_weight__";
    /**
     * A negative value here marks a group's exchange item in getGroupExchangeItem.
     */
    public static final String ORIGINAL_PRICE_PER_UNIT = "original_price_per_unit__";
    /**
     * Comma-joined "sub(modifier)" names written after a modifier insert in insertCartProduct.
     */
    public static final String ADD_ON_NAME = "add_on_name__";
    /**
     * Comma-joined sub-modifier prices in the same order as the add-on names.
     */
    public static final String ADD_ON_NAME_PRICE = "add_on_name_price__";
    /**
     * Sum of all sub-modifier prices for the line, stored as text.
     */
    public static final String ADD_ON_PRICE = "add_on_price__";
    public static final String WEIGHT_TYPE = "is_weight_type__";
    /**
     * Written only by updatePrice; getCartProduct reads it only when the cursor has the column and
     * uses an empty string otherwise.
     */
    public static final String REMARK = "remark_";

    //Query
    public static final String QUERY =
            "CREATE TABLE IF NOT EXISTS " + TABLE + "(" +
                    ITEM_ID + " INTEGER PRIMARY KEY," +
                    RECEIPT_ID + " TEXT," +
                    ITEM_CODE + " TEXT," +
                    BARCODE + " TEXT," +
                    DESC + " TEXT," +
                    PRICE + " TEXT, " +
                    PRICE_CHANGE + " TEXT, " +
                    QUANTITY + " TEXT, " +
                    STATUS + " INTEGER, " +
                    DISCOUNT_CURRENCY + " TEXT, " +
                    DISCOUNT_PERCENT + " TEXT, " +
                    PROMOTION_CURRENCY + " TEXT, " +
                    PROMOTION_PERCENT + " TEXT, " +
                    CREATED_DT + " TEXT, " +
                    MODIFY_DT + " TEXT " + ");";

    //Create Object
    public static final MdlCartProduct getCartProduct(Cursor c) {
        // Maps the cursor's current row, so the caller must already have moved it onto a row.
        // Required columns are found with getColumnIndexOrThrow, which throws
        // IllegalArgumentException when a column is missing. Unique id and remark are probed with
        // getColumnIndex first and default to empty.
        MdlCartProduct product = new MdlCartProduct();
        product.setId(c.getInt(c.getColumnIndexOrThrow(ITEM_ID)));
        product.setReceiptId(c.getString(c.getColumnIndexOrThrow(RECEIPT_ID)));
        product.setOrderListNum(c.getInt(c.getColumnIndexOrThrow(ORDER_LIST_ITEM_NUM)));
        product.setItemCode(c.getString(c.getColumnIndexOrThrow(ITEM_CODE)));
        product.setBarcode(c.getString(c.getColumnIndexOrThrow(BARCODE)));
        product.setDesc(c.getString(c.getColumnIndexOrThrow(DESC)));
        product.setSpecialChar(c.getString(c.getColumnIndexOrThrow(SPECIAL_CHAR_DESC)));
        // Float.parseFloat throws NullPointerException on a null column and NumberFormatException
        // on non-numeric text, so every parsed column must hold a number.
        product.setPrice(Float.parseFloat(c.getString(c.getColumnIndexOrThrow(PRICE))));
        product.setPriceChange(Float.parseFloat(c.getString(c.getColumnIndexOrThrow(PRICE_CHANGE))));
        product.setQuantity(Float.parseFloat(c.getString(c.getColumnIndexOrThrow(QUANTITY))));
        product.setStatus(c.getInt(c.getColumnIndexOrThrow(STATUS)));
        product.setExchangeItem(c.getInt(c.getColumnIndexOrThrow(EXCHANGE_ITEM)));
        product.setCreatedDt(c.getString(c.getColumnIndexOrThrow(CREATED_DT)));
        product.setAmountCurrencyDiscount(Float.parseFloat(c.getString(c.getColumnIndexOrThrow(DISCOUNT_CURRENCY))));
        product.setAmountPercentDiscount(Float.parseFloat(c.getString(c.getColumnIndexOrThrow(DISCOUNT_PERCENT))));
        // getColumnIndex returns -1 for a column the template did not select, which avoids the
        // exception getColumnIndexOrThrow would raise.
        if (c.getColumnIndex(CART_PRODUCT_UNIQUE_ID) != -1) {
            product.setProductCartUniqueId(c.getString(c.getColumnIndexOrThrow(CART_PRODUCT_UNIQUE_ID)));
        } else {
            product.setProductCartUniqueId("");
        }
        product.setOriginalPricePerUnit(Float.parseFloat(c.getString(c.getColumnIndexOrThrow(ORIGINAL_PRICE_PER_UNIT))));
        // Any stored value other than 1, including 0 or NULL read as 0, gives a non-weight item.
        product.setWeightItem(c.getInt(c.getColumnIndexOrThrow(IS_WEIGHT)) == 1);
        product.setWeightType(c.getString(c.getColumnIndexOrThrow(WEIGHT_TYPE)));
        product.setAddOnName(c.getString(c.getColumnIndexOrThrow(ADD_ON_NAME)));
        product.setAddOnNamePrice(c.getString(c.getColumnIndexOrThrow(ADD_ON_NAME_PRICE)));
        // Null and empty text both become 0, so Float.parseFloat only sees a non-empty string.
        if (c.getString(c.getColumnIndexOrThrow(ADD_ON_PRICE)) != null) {
            if (c.getString(c.getColumnIndexOrThrow(ADD_ON_PRICE)).equals("")) {
                product.setAddOnPrice(0);
            } else {
                product.setAddOnPrice(Float.parseFloat(c.getString(c.getColumnIndexOrThrow(ADD_ON_PRICE))));
            }
        } else {
            product.setAddOnPrice(0);
        }
        if (c.getColumnIndex(REMARK) != -1) {
            product.setRemark(c.getString(c.getColumnIndexOrThrow(REMARK)));
        } else {
            product.setRemark("");
        }
        product.setAmountCurrencyPromotion(Float.parseFloat(c.getString(c.getColumnIndexOrThrow(PROMOTION_CURRENCY))));
        product.setAmountPercentPromotion(Float.parseFloat(c.getString(c.getColumnIndexOrThrow(PROMOTION_PERCENT))));
        product.setGroupOfExchangeItem(c.getString(c.getColumnIndexOrThrow(GROUP_EXCHANGE_ITEM)));
        product.setModifyDt(c.getString(c.getColumnIndexOrThrow(MODIFY_DT)));
        return product;
    }

    /**
     * Builds "receiptId-barcode", then, if there are modifiers, a dash and for each modifier "G"
     * plus its id. Each modifier's sub-modifier ids follow, joined by "_", and modifiers are
     * separated by "_". Example: receipt R1, barcode 123, modifier 5 with subs 7 and 8, then
     * modifier 9 with none gives R1-123-G5_7_8_G9. List order is part of the key, so the same
     * choices in another order give another id.
     */
    public static String createCartProductUniqueId(MdlCartProduct product) {
        StringBuilder toReturn = new StringBuilder();
        toReturn.append(product.getReceiptId()).append("-");
        toReturn.append(product.getBarcode());
        if (product.getListModifier().size() > 0) {
            toReturn.append("-");
            for (ListIterator<MdlModifier> iterator = product.getListModifier().listIterator(); iterator.hasNext(); ) {
                MdlModifier modifier = iterator.next();
                toReturn.append("G").append(modifier.getId());
                if (modifier.getListSubModifier().size() > 0) {
                    toReturn.append("_");
                    for (ListIterator<MdlSubModifier> iteratorSub = modifier.getListSubModifier().listIterator(); iteratorSub.hasNext(); ) {
                        MdlSubModifier subModifier = iteratorSub.next();
                        toReturn.append(subModifier.getId());
                        // Separators go only between items, so no trailing "_" is left after the
                        // last sub-modifier or the last modifier.
                        if (iteratorSub.hasNext()) {
                            toReturn.append("_");
                        }
                    }
                }
                if (iterator.hasNext()) {
                    toReturn.append("_");
                }
            }
        }
        return toReturn.toString();
    }

    /**
     * Always appends a new row with no check for an existing matching line. The unique id is
     * stored exactly as mdl holds it, because none is generated here. Quantity and amounts are
     * stored as String.valueOf text. The result is true whenever the method runs to the end.
     */
    public static boolean insertCartProductForWeight(DownloadedDataSqlHelper sqlHelper, MdlCartReceipt receipt, MdlCartProduct mdl) {

        //Count Number of Order List
        int currentOrderListNum = countOrderListItemForReceiptId(sqlHelper, mdl.getReceiptId()) + 1;

        //Insert
        SQLiteDatabase db = sqlHelper.getWritableDatabase_("CartProduct_Constant insertCartProductForWeight");
        // prepareForInsert must come before the binds, and execute sends the bound row; columns
        // not bound are left to the table's defaults.
        InsertHelper ih = new InsertHelper(db, TABLE);
        ih.prepareForInsert();
        ih.bind(ih.getColumnIndex(RECEIPT_ID), mdl.getReceiptId());
        ih.bind(ih.getColumnIndex(ORDER_LIST_ITEM_NUM), currentOrderListNum);
        ih.bind(ih.getColumnIndex(ITEM_CODE), mdl.getItemCode());
        ih.bind(ih.getColumnIndex(BARCODE), mdl.getBarcode());
        ih.bind(ih.getColumnIndex(DESC), mdl.getDesc());
        ih.bind(ih.getColumnIndex(SPECIAL_CHAR_DESC), mdl.getSpecialChar());
        ih.bind(ih.getColumnIndex(PRICE), String.valueOf(mdl.getPrice()));
        // A fresh line has no price change; updatePrice sets it later.
        ih.bind(ih.getColumnIndex(PRICE_CHANGE), "0.00");
        ih.bind(ih.getColumnIndex(QUANTITY), String.valueOf(mdl.getQuantity()));
        ih.bind(ih.getColumnIndex(STATUS), mdl.getStatus());
        ih.bind(ih.getColumnIndex(PROMOTION_CURRENCY), String.valueOf(mdl.getAmountCurrencyPromotion()));
        ih.bind(ih.getColumnIndex(PROMOTION_PERCENT), String.valueOf(mdl.getAmountPercentPromotion()));
        ih.bind(ih.getColumnIndex(DISCOUNT_CURRENCY), String.valueOf(mdl.getAmountCurrencyDiscount()));
        ih.bind(ih.getColumnIndex(DISCOUNT_PERCENT), String.valueOf(mdl.getAmountPercentDiscount()));
        ih.bind(ih.getColumnIndex(CART_PRODUCT_UNIQUE_ID), mdl.getProductCartUniqueId());
        ih.bind(ih.getColumnIndex(ORIGINAL_PRICE_PER_UNIT), String.valueOf(mdl.getOriginalPricePerUnit()));
        ih.bind(ih.getColumnIndex(IS_WEIGHT), mdl.isWeightItem() ? 1 : 0);
        ih.bind(ih.getColumnIndex(WEIGHT_TYPE), mdl.getWeightType());
        ih.bind(ih.getColumnIndex(ADD_ON_NAME), mdl.getAddOnName());
        ih.bind(ih.getColumnIndex(ADD_ON_NAME_PRICE), mdl.getAddOnNamePrice());
        ih.bind(ih.getColumnIndex(ADD_ON_PRICE), String.valueOf(mdl.getAddOnPrice()));
        // Modify time decides which line getTopOrderLatestCartProduct returns, so a new row
        // stamped now is normally the receipt's latest.
        ih.bind(ih.getColumnIndex(CREATED_DT), Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date()));
        ih.bind(ih.getColumnIndex(MODIFY_DT), Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date()));
        ih.bind(ih.getColumnIndex(GROUP_EXCHANGE_ITEM), mdl.getGroupOfExchangeItem());
        ih.execute();
        sqlHelper.closeDatabaseInstance(sqlHelper, db, CartProduct_Constant.class.getSimpleName());
        return true;
    }

    /**
     * Adds or removes one unit of a line. With math_action "+" it increments a matching line or
     * inserts a new one together with its modifier rows. Any other action decrements a match. It
     * flags a quantity-1 line for voiding without changing it, and with no match it does nothing
     * beyond returning res.
     */
    public static MdlCartControlQuantity insertCartProduct(DownloadedDataSqlHelper sqlHelper, MdlCartReceipt receipt, MdlCartProduct mdl, String math_action) {
        MdlCartControlQuantity res = new MdlCartControlQuantity();
        // The generated id is written back into mdl, so both the lookup and a later insert use it;
        // res only carries it when it was generated here.
        if (mdl.getProductCartUniqueId().length() == 0) {
            String id = createCartProductUniqueId(mdl);
            mdl.setProductCartUniqueId(id);
            res.setUniqueId(id);
        }
        SQLiteDatabase db = sqlHelper.getReadableDatabase_("CartProduct_Constant insertCartProduct");
        // A match needs barcode, receipt, exchange group and unique id all equal; newest created
        // comes first, so only the most recent match is used.
        String QUERY="SELECT * FROM " + TABLE +
                " WHERE " + BARCODE + " = ? AND " +
                RECEIPT_ID + " = ? AND " + GROUP_EXCHANGE_ITEM + " = ? AND " + CART_PRODUCT_UNIQUE_ID + " = ? " +
                " ORDER BY " + CREATED_DT + " DESC ;";
        Cursor c = db.rawQuery(QUERY, toArgs(mdl.getBarcode(), receipt.getReceiptID(), mdl.getGroupOfExchangeItem(), mdl.getProductCartUniqueId()));
        boolean isExist = false;
        int id_ = -1;
        int qty = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                //Return latest id
                id_ = c.getInt(c.getColumnIndexOrThrow(ITEM_ID));
                // Quantity is read with getInt and only drives the choice of decrement branch
                // below.
                qty = c.getInt(c.getColumnIndexOrThrow(QUANTITY));
                isExist = true;
            }
            c.close();
        }
        // The read handle is closed before any write handle is opened for the update or insert.
        sqlHelper.closeDatabaseInstance(sqlHelper, db, CartProduct_Constant.class.getSimpleName());

        //Update
        if (isExist) {
            // Stays empty only on the quantity-1 path, where no statement runs.
            String[] updateArgs = new String[0];
            if (math_action.equals("+")) {
                String strModifyDt = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());
                // The increment is done in SQL on the stored value for the exact ITEM_ID found, so
                // mdl's own quantity is not used as the base.
                QUERY = "UPDATE " + TABLE + " SET " +
                        QUANTITY + " = " + QUANTITY + "+1 , " +
                        MODIFY_DT + " = ? " +
                        "WHERE " + BARCODE + " = ? AND "
                        + RECEIPT_ID + " = ? AND "
                        + ITEM_ID + " = " + id_ + ";";
                updateArgs = toArgs(strModifyDt, mdl.getBarcode(), receipt.getReceiptID());
                res.setId(id_);
                res.setSuccess(true);
                res.setVoidProduct(false);
            } else {
                String strModifyDt = Constants.DATE_FORMAT_DATE_UNTIL_SECOND_SS.format(new Date());
                // Example: a stored 3 becomes 2; a stored 1 is left alone and flagged; 0 or less
                // is rewritten as 0.
                if (qty > 1) {
                    QUERY = "UPDATE " + TABLE + " SET " +
                            QUANTITY + " = " + QUANTITY + "-1 , " +
                            MODIFY_DT + " = ? " +
                            "WHERE " + BARCODE + " = ? AND "
                            + RECEIPT_ID + " = ? AND "
                            + ITEM_ID + " = " + id_ + ";";
                    updateArgs = toArgs(strModifyDt, mdl.getBarcode(), receipt.getReceiptID());
                    res.setId(id_);
                    res.setSuccess(true);
                    res.setVoidProduct(false);
                } else if (qty == 1) {
                    // An empty query skips the write below; success false with voidProduct true
                    // marks the line for removal while leaving its row untouched here.
                    QUERY = "";
                    res.setId(id_);
                    res.setSuccess(false);
                    res.setVoidProduct(true);
                } else {
                    QUERY = "UPDATE " + TABLE + " SET " +
                            QUANTITY + " = 0 , " +
                            MODIFY_DT + " = ? " +
                            "WHERE " + BARCODE + " = ? AND "
                            + RECEIPT_ID + " = ? AND "
                            + ITEM_ID + " = " + id_ + ";";
                    updateArgs = toArgs(strModifyDt, mdl.getBarcode(), receipt.getReceiptID());
                    res.setSuccess(true);
                    res.setVoidProduct(false);
                    res.setId(id_);
                }
            }
            if (!QUERY.equals("")) {
                db = sqlHelper.getWritableDatabase_("CartProduct_Constant insertCartProduct");
                db.execSQL(QUERY, updateArgs);
                sqlHelper.closeDatabaseInstance(sqlHelper, db, CartProduct_Constant.class.getSimpleName());
            }
            // After an update this is normally the line just changed, since its modify time was
            // set; on the void path nothing was stamped, so it is whichever line of the receipt
            // was modified last.
            MdlCartProduct product = getTopOrderLatestCartProduct(sqlHelper, mdl.getReceiptId());
            res.setQuantity(product.getQuantity());
            res.setQuantityInRow(product.getQuantityAllOnProduct());
            res.setUniqueId(product.getProductCartUniqueId());
        } else {
            if (math_action.equals("+")) {
                //Create data
                Date createdDT = new Date();
                // Example: with 3 lines on the receipt the new line gets order number 4.
                int currentOrderListNum = countOrderListItemForReceiptId(sqlHelper, mdl.getReceiptId()) + 1;

                //Insert
                db = sqlHelper.getWritableDatabase_("CartProduct_Constant insertCartProduct");
                InsertHelper ih = new InsertHelper(db, TABLE);
                ih.prepareForInsert();
                ih.bind(ih.getColumnIndex(RECEIPT_ID), mdl.getReceiptId());
                ih.bind(ih.getColumnIndex(ORDER_LIST_ITEM_NUM), currentOrderListNum);
                ih.bind(ih.getColumnIndex(ITEM_CODE), mdl.getItemCode());
                ih.bind(ih.getColumnIndex(BARCODE), mdl.getBarcode());
                ih.bind(ih.getColumnIndex(DESC), mdl.getDesc());
                ih.bind(ih.getColumnIndex(SPECIAL_CHAR_DESC), mdl.getSpecialChar());
                ih.bind(ih.getColumnIndex(PRICE), String.valueOf(mdl.getPrice()));
                ih.bind(ih.getColumnIndex(PRICE_CHANGE), "0.00");
                // Quantity is bound as the float itself here, while the weight insert binds its
                // String.valueOf text.
                ih.bind(ih.getColumnIndex(QUANTITY), mdl.getQuantity());
                ih.bind(ih.getColumnIndex(STATUS), mdl.getStatus());
                ih.bind(ih.getColumnIndex(CART_PRODUCT_UNIQUE_ID), mdl.getProductCartUniqueId());
                ih.bind(ih.getColumnIndex(PROMOTION_CURRENCY), String.valueOf(mdl.getAmountCurrencyPromotion()));
                ih.bind(ih.getColumnIndex(PROMOTION_PERCENT), String.valueOf(mdl.getAmountPercentPromotion()));
                ih.bind(ih.getColumnIndex(DISCOUNT_CURRENCY), String.valueOf(mdl.getAmountCurrencyDiscount()));
                ih.bind(ih.getColumnIndex(DISCOUNT_PERCENT), String.valueOf(mdl.getAmountPercentDiscount()));
                ih.bind(ih.getColumnIndex(ORIGINAL_PRICE_PER_UNIT), String.valueOf(mdl.getOriginalPricePerUnit()));
                ih.bind(ih.getColumnIndex(IS_WEIGHT), mdl.isWeightItem() ? 1 : 0);
                ih.bind(ih.getColumnIndex(WEIGHT_TYPE), mdl.getWeightType());
                ih.bind(ih.getColumnIndex(ADD_ON_NAME), mdl.getAddOnName());
                ih.bind(ih.getColumnIndex(ADD_ON_NAME_PRICE), mdl.getAddOnNamePrice());
                ih.bind(ih.getColumnIndex(ADD_ON_PRICE), String.valueOf(mdl.getAddOnPrice()));
                ih.bind(ih.getColumnIndex(CREATED_DT), Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(createdDT));
                ih.bind(ih.getColumnIndex(MODIFY_DT), Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(createdDT));
                ih.bind(ih.getColumnIndex(GROUP_EXCHANGE_ITEM), mdl.getGroupOfExchangeItem());
                ih.execute();
                sqlHelper.closeDatabaseInstance(sqlHelper, db, CartProduct_Constant.class.getSimpleName());
                res.setSuccess(true);
                res.setVoidProduct(false);
                // The new row normally has the newest modify time, so this fetch returns it with
                // the ITEM_ID SQLite assigned to it.
                MdlCartProduct product = getTopOrderLatestCartProduct(sqlHelper, mdl.getReceiptId());
                res.setId(product.getId());
                res.setUniqueId(product.getProductCartUniqueId());
                res.setQuantity(product.getQuantity());
                res.setQuantityInRow(product.getQuantityAllOnProduct());
                //Insert Modifier
                List<String> listAddOnName = new ArrayList<>();
                List<String> listAddOnPriceName = new ArrayList<>();
                double ttlModifier = 0;
                // One write handle serves every modifier insert and the add-on update, and is
                // closed once after both.
                SQLiteDatabase dbMod = sqlHelper.getWritableDatabase_("CartProduct_Constant insertCartProductForWeight");
                for (ListIterator<MdlModifier> iterator = mdl.getListModifier().listIterator(); iterator.hasNext(); ) {
                    MdlModifier modifier = iterator.next();
                    for (ListIterator<MdlSubModifier> iteratorSub = modifier.getListSubModifier().listIterator(); iteratorSub.hasNext(); ) {
                        MdlSubModifier subModifier = iteratorSub.next();
                        // Each sub-modifier adds its price to the line's add-on total and one
                        // entry to the name and price lists; a modifier without sub-modifiers adds
                        // nothing.
                        ttlModifier += subModifier.getPrice();
                        listAddOnName.add(subModifier.getName() + "(" + modifier.getName() + ")");
                        listAddOnPriceName.add(String.valueOf(subModifier.getPrice()));
                        // One cart_product_modifier row per sub-modifier, tied to the line through
                        // its unique id.
                        String queryMod = "INSERT INTO cart_product_modifier(receipt_id, item_code, id_product_, modifier_group_id, sub_modifier_id, price_)"
                                + " VALUES (?, ?, ?, " +
                                modifier.getId() + ", " +
                                subModifier.getId() + ", ?);";
                        dbMod.execSQL(queryMod, toArgs(mdl.getReceiptId(), mdl.getItemCode(), product.getProductCartUniqueId(), subModifier.getPrice()));
                    }
                }
                // Example: Large(Size) at 1.5 and Egg(Topping) at 2.5 give names
                // "Large(Size),Egg(Topping)", prices "1.5,2.5" and a total of 4.0.
                String addOnName = String.join(",", listAddOnName);
                String addOnPriceName = String.join(",", listAddOnPriceName);
                // This update runs even with no modifiers, then storing "0.0" and empty strings
                // over the add-on values bound at insert.
                QUERY = "UPDATE " + TABLE + " SET " +
                        ADD_ON_PRICE + " = ?," +
                        ADD_ON_NAME + " = ?," +
                        ADD_ON_NAME_PRICE + " = ?" +
                        " WHERE " + CART_PRODUCT_UNIQUE_ID + " = ?;";
                dbMod.execSQL(QUERY, new Object[]{String.valueOf(ttlModifier), addOnName, addOnPriceName, product.getProductCartUniqueId()});
                sqlHelper.closeDatabaseInstance(sqlHelper, dbMod, CartProduct_Constant.class.getSimpleName());
            }
        }

        return res;
    }

    /**
     * Sets a line's quantity to mdl's value instead of stepping it by one, and rejects a zero
     * quantity with NumberFormatException before any database access. On insert it writes no
     * modifier rows and no add-on totals, unlike insertCartProduct.
     */
    public static MdlCartControlQuantity insertCartProductWithQty(DownloadedDataSqlHelper sqlHelper, MdlCartReceipt receipt, MdlCartProduct mdl) {
        if (mdl.getQuantity() == 0) throw new NumberFormatException();
        MdlCartControlQuantity res = new MdlCartControlQuantity();
        if (mdl.getProductCartUniqueId().length() == 0) {
            String id = createCartProductUniqueId(mdl);
            mdl.setProductCartUniqueId(id);
            res.setUniqueId(id);
        }
        SQLiteDatabase db = sqlHelper.getReadableDatabase_("CartProduct_Constant insertCartProductWithQty");
        // Same match as in insertCartProduct but without ordering, so with several matches the row
        // taken is the first SQLite returns.
        String QUERY = "SELECT * FROM " + TABLE +
                " WHERE " + BARCODE + " = ? AND " +
                RECEIPT_ID + " = ? AND " + GROUP_EXCHANGE_ITEM + " = ? AND " + CART_PRODUCT_UNIQUE_ID + " = ?;";
        Cursor c = db.rawQuery(QUERY, toArgs(mdl.getBarcode(), receipt.getReceiptID(), mdl.getGroupOfExchangeItem(), mdl.getProductCartUniqueId()));
        boolean isExist = false;
        int id_ = -1;
        if (c != null) {
            if (c.moveToFirst()) {
                id_ = c.getInt(c.getColumnIndexOrThrow(ITEM_ID));
                isExist = true;
            }
            c.close();
        }
        sqlHelper.closeDatabaseInstance(sqlHelper, db, CartProduct_Constant.class.getSimpleName());
        //Update
        if (isExist) {
            String strModifyDt = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());
            // The quantity is set to mdl's value, replacing the old one. The ITEM_ID parameter is
            // bound from the id_ just found, so the row updated is the one matched above.
            QUERY = "UPDATE " + TABLE + " SET " +
                    QUANTITY + " = " + mdl.getQuantity() + ", " +
                    MODIFY_DT + " = ? " +
                    "WHERE " + BARCODE + " = ? AND "
                    + ITEM_ID + " = ? AND "
                    + RECEIPT_ID + " = ? AND "
                    + GROUP_EXCHANGE_ITEM + " = ?;";
            db = sqlHelper.getWritableDatabase_("CartProduct_Constant insertCartProductWithQty");
            db.execSQL(QUERY, toArgs(strModifyDt, mdl.getBarcode(), id_, receipt.getReceiptID(), mdl.getGroupOfExchangeItem()));
            sqlHelper.closeDatabaseInstance(sqlHelper, db, CartProduct_Constant.class.getSimpleName());
            res.setId(id_);
            res.setSuccess(true);
            res.setVoidProduct(false);
            // Only quantity and unique id are copied back from the latest line, and quantityInRow
            // is not set on either path.
            MdlCartProduct product = getTopOrderLatestCartProduct(sqlHelper, mdl.getReceiptId());
            res.setQuantity(product.getQuantity());
            res.setUniqueId(product.getProductCartUniqueId());
        } else {
            //Create data
            Date createdDT = new Date();
            // Order number is the receipt's row count plus one, counted before this insert.
            int currentOrderListNum = countOrderListItemForReceiptId(sqlHelper, mdl.getReceiptId()) + 1;
            //Insert
            db = sqlHelper.getWritableDatabase_("CartProduct_Constant insertCartProductWithQty");
            InsertHelper ih = new InsertHelper(db, TABLE);
            ih.prepareForInsert();
            ih.bind(ih.getColumnIndex(RECEIPT_ID), mdl.getReceiptId());
            ih.bind(ih.getColumnIndex(ORDER_LIST_ITEM_NUM), currentOrderListNum);
            ih.bind(ih.getColumnIndex(ITEM_CODE), mdl.getItemCode());
            ih.bind(ih.getColumnIndex(BARCODE), mdl.getBarcode());
            ih.bind(ih.getColumnIndex(DESC), mdl.getDesc());
            ih.bind(ih.getColumnIndex(SPECIAL_CHAR_DESC), mdl.getSpecialChar());
            ih.bind(ih.getColumnIndex(PRICE), String.valueOf(mdl.getPrice()));
            ih.bind(ih.getColumnIndex(PRICE_CHANGE), "0.00");
            ih.bind(ih.getColumnIndex(QUANTITY), mdl.getQuantity());
            ih.bind(ih.getColumnIndex(STATUS), mdl.getStatus());
            ih.bind(ih.getColumnIndex(CART_PRODUCT_UNIQUE_ID), mdl.getProductCartUniqueId());
            ih.bind(ih.getColumnIndex(PROMOTION_CURRENCY), String.valueOf(mdl.getAmountCurrencyPromotion()));
            ih.bind(ih.getColumnIndex(PROMOTION_PERCENT), String.valueOf(mdl.getAmountPercentPromotion()));
            ih.bind(ih.getColumnIndex(DISCOUNT_CURRENCY), String.valueOf(mdl.getAmountCurrencyDiscount()));
            ih.bind(ih.getColumnIndex(DISCOUNT_PERCENT), String.valueOf(mdl.getAmountPercentDiscount()));
            ih.bind(ih.getColumnIndex(ORIGINAL_PRICE_PER_UNIT), String.valueOf(mdl.getOriginalPricePerUnit()));
            ih.bind(ih.getColumnIndex(IS_WEIGHT), mdl.isWeightItem() ? 1 : 0);
            ih.bind(ih.getColumnIndex(WEIGHT_TYPE), mdl.getWeightType());
            ih.bind(ih.getColumnIndex(ADD_ON_NAME), mdl.getAddOnName());
            ih.bind(ih.getColumnIndex(ADD_ON_NAME_PRICE), mdl.getAddOnNamePrice());
            ih.bind(ih.getColumnIndex(ADD_ON_PRICE), String.valueOf(mdl.getAddOnPrice()));
            ih.bind(ih.getColumnIndex(CREATED_DT), Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(createdDT));
            ih.bind(ih.getColumnIndex(MODIFY_DT), Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(createdDT));
            ih.bind(ih.getColumnIndex(GROUP_EXCHANGE_ITEM), mdl.getGroupOfExchangeItem());
            ih.execute();
            sqlHelper.closeDatabaseInstance(sqlHelper, db, CartProduct_Constant.class.getSimpleName());
            res.setSuccess(true);
            res.setVoidProduct(false);
            MdlCartProduct product = getTopOrderLatestCartProduct(sqlHelper, mdl.getReceiptId());
            res.setId(product.getId());
            res.setQuantity(product.getQuantity());
            res.setUniqueId(product.getProductCartUniqueId());
        }
        return res;
    }


    /**
     * Overwrites the quantity with the whole number qty on the row that matches mdl's id, barcode,
     * receipt and unique id. If any of them differs, no row changes, and nothing reports how many
     * rows were affected.
     */
    public static void updateCartProductQuantity(DownloadedDataSqlHelper sqlHelper, MdlCartReceipt receipt, MdlCartProduct mdl, int qty) {
        SQLiteDatabase db = sqlHelper.getWritableDatabase_("CartProduct_Constant updateCartProductQuantity");
        String strModifyDt = Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date());
        String QUERY = "UPDATE " + TABLE + " SET " +
                QUANTITY + " = " + qty + ", " +
                MODIFY_DT + " = ? " +
                "WHERE " + BARCODE + " = ? AND " +
                ITEM_ID + " = " + mdl.getId() + " AND " +
                RECEIPT_ID + " = ? AND " +
                CART_PRODUCT_UNIQUE_ID + " = ?;";
        db.execSQL(QUERY, toArgs(strModifyDt, mdl.getBarcode(), receipt.getReceiptID(), mdl.getProductCartUniqueId()));
        sqlHelper.closeDatabaseInstance(sqlHelper, db, CartProduct_Constant.class.getSimpleName());
    }

    /**
     * Always inserts a new row. The order number is counted before the insert, and the unique id
     * is generated into mdl when empty, so the caller's object carries the stored key afterwards.
     */
    public static void insertCartProductMdl(DownloadedDataSqlHelper sqlHelper, MdlCartProduct mdl) {

        //Count Number of Order List
        int currentOrderListNum = countOrderListItemForReceiptId(sqlHelper, mdl.getReceiptId()) + 1;
        if (mdl.getProductCartUniqueId().length() == 0) {
            mdl.setProductCartUniqueId(createCartProductUniqueId(mdl));
        }
        //Insert
        SQLiteDatabase db = sqlHelper.getWritableDatabase_("CartProduct_Constant insertCartProductMdl");
        InsertHelper ih = new InsertHelper(db, TABLE);
        ih.prepareForInsert();
        ih.bind(ih.getColumnIndex(RECEIPT_ID), mdl.getReceiptId());
        ih.bind(ih.getColumnIndex(ORDER_LIST_ITEM_NUM), currentOrderListNum);
        ih.bind(ih.getColumnIndex(ITEM_CODE), mdl.getItemCode());
        ih.bind(ih.getColumnIndex(BARCODE), mdl.getBarcode());
        ih.bind(ih.getColumnIndex(DESC), mdl.getDesc());
        ih.bind(ih.getColumnIndex(SPECIAL_CHAR_DESC), mdl.getSpecialChar());
        ih.bind(ih.getColumnIndex(PRICE), String.valueOf(mdl.getPrice()));
        ih.bind(ih.getColumnIndex(PRICE_CHANGE), "0.00");
        ih.bind(ih.getColumnIndex(QUANTITY), mdl.getQuantity());
        ih.bind(ih.getColumnIndex(STATUS), mdl.getStatus());
        ih.bind(ih.getColumnIndex(CART_PRODUCT_UNIQUE_ID), mdl.getProductCartUniqueId());
        ih.bind(ih.getColumnIndex(PROMOTION_CURRENCY), String.valueOf(mdl.getAmountCurrencyPromotion()));
        ih.bind(ih.getColumnIndex(PROMOTION_PERCENT), String.valueOf(mdl.getAmountPercentPromotion()));
        ih.bind(ih.getColumnIndex(DISCOUNT_CURRENCY), String.valueOf(mdl.getAmountCurrencyDiscount()));
        ih.bind(ih.getColumnIndex(DISCOUNT_PERCENT), String.valueOf(mdl.getAmountPercentDiscount()));
        ih.bind(ih.getColumnIndex(ORIGINAL_PRICE_PER_UNIT), String.valueOf(mdl.getOriginalPricePerUnit()));
        ih.bind(ih.getColumnIndex(IS_WEIGHT), mdl.isWeightItem() ? 1 : 0);
        ih.bind(ih.getColumnIndex(WEIGHT_TYPE), mdl.getWeightType());
        ih.bind(ih.getColumnIndex(ADD_ON_NAME), mdl.getAddOnName());
        ih.bind(ih.getColumnIndex(ADD_ON_NAME_PRICE), mdl.getAddOnNamePrice());
        ih.bind(ih.getColumnIndex(ADD_ON_PRICE), String.valueOf(mdl.getAddOnPrice()));
        ih.bind(ih.getColumnIndex(CREATED_DT), Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date()));
        ih.bind(ih.getColumnIndex(MODIFY_DT), Constants.DATE_FORMAT_DATE_UNTIL_MILLIS_SSS.format(new Date()));
        ih.bind(ih.getColumnIndex(GROUP_EXCHANGE_ITEM), mdl.getGroupOfExchangeItem());
        ih.execute();
        sqlHelper.closeDatabaseInstance(sqlHelper, db, TABLE);
    }

    public static MdlCartProduct getCartProductOnItemId(DownloadedDataSqlHelper sqlHelper, int itemId) {
        MdlCartProduct toReturn = null;
        // The template is read from the raw resource again on every call; each template-based
        // lookup relies on it containing the @condition placeholder.
        String QUERY = readTextFromRawResource(EzyPosApplication.getContext(), R.raw.loader_cart_product_cart_append_query);
        if (QUERY != null) {
            QUERY = QUERY.replace("@condition", " WHERE " + ITEM_ID + " = " + itemId + ";");
        }
        SQLiteDatabase db = sqlHelper.getReadableDatabase_("CartProduct_Constant getCartProductOnItemId");
        Cursor c = db.rawQuery(QUERY, null);
        if (c != null) {
            if (c.moveToFirst()) {
                toReturn = getCartProduct(c);
            }
            c.close();
        }
        sqlHelper.closeDatabaseInstance(sqlHelper, db, TABLE);
        return toReturn;
    }

    /**
     * Same template filtered by the bound unique id; the first matching row is mapped, or null is
     * returned when none exists.
     */
    public static MdlCartProduct getCartProductOnUniqueId(DownloadedDataSqlHelper sqlHelper, String uniqueId) {
        MdlCartProduct toReturn = null;
        String QUERY = readTextFromRawResource(EzyPosApplication.getContext(), R.raw.loader_cart_product_cart_append_query);
        if (QUERY != null) {
            QUERY = QUERY.replace("@condition", " WHERE " + CART_PRODUCT_UNIQUE_ID + " = ?;");
        }
        SQLiteDatabase db = sqlHelper.getReadableDatabase_("CartProduct_Constant getCartProductOnItemId");
        Cursor c = db.rawQuery(QUERY, toArgs(uniqueId));
        if (c != null) {
            if (c.moveToFirst()) {
                toReturn = getCartProduct(c);
            }
            c.close();
        }
        sqlHelper.closeDatabaseInstance(sqlHelper, db, TABLE);
        return toReturn;
    }

    /**
     * Returns the receipt's line with the greatest modify-time text, or null when the receipt has
     * no lines; the insert and quantity methods use it to report the line just touched.
     */
    public static MdlCartProduct getTopOrderLatestCartProduct(DownloadedDataSqlHelper sqlHelper, String receiptId) {
        MdlCartProduct toReturn = null;
        String QUERY = readTextFromRawResource(EzyPosApplication.getContext(), R.raw.loader_cart_product_cart_append_query);
        if (QUERY != null) {
            QUERY = QUERY.replace("@condition", " WHERE " + RECEIPT_ID + " = ? ORDER BY " + MODIFY_DT + " DESC " + " LIMIT 1 ;");
        }
        SQLiteDatabase db = sqlHelper.getReadableDatabase_("CartProduct_Constant getTopOrderLatestCartProduct");
        Cursor c = db.rawQuery(QUERY, toArgs(receiptId));
        if (c != null) {
            if (c.moveToFirst()) {
                toReturn = getCartProduct(c);
            }
            c.close();
        }
        sqlHelper.closeDatabaseInstance(sqlHelper, db, TABLE);
        return toReturn;
    }

    /**
     * Returns the receipt's lines newest first. With isPositive it keeps positive prices,
     * otherwise negative ones, and a price of exactly 0 is dropped in both modes. Example: prices
     * 5, -5 and 0 give [5] for true and [-5] for false.
     */
    public static List<MdlCartProduct> getCartProductForExchangeItem(DownloadedDataSqlHelper sqlHelper, String receiptId, boolean isPositive) {
        List<MdlCartProduct> toReturn = new ArrayList<>();
        String QUERY = readTextFromRawResource(EzyPosApplication.getContext(), R.raw.loader_cart_product_cart_append_query);
        if (QUERY != null) {
            QUERY = QUERY.replace("@condition", " WHERE " + RECEIPT_ID + " = ? ORDER BY " + CREATED_DT + " DESC ;");
        }
        SQLiteDatabase db = sqlHelper.getReadableDatabase_("CartProduct_Constant getCartProductForExchangeItem");
        Cursor c = db.rawQuery(QUERY, toArgs(receiptId));
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // The price is parsed before mapping, so rows that are filtered out never go
                    // through getCartProduct.
                    float price = Float.parseFloat(c.getString(c.getColumnIndexOrThrow(PRICE)));
                    if (isPositive) {
                        if (price > 0) {
                            toReturn.add(getCartProduct(c));
                        }
                    } else {
                        if (price < 0) {
                            toReturn.add(getCartProduct(c));
                        }
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        sqlHelper.closeDatabaseInstance(sqlHelper, db, TABLE);
        return toReturn;
    }

    /**
     * Builds one group for each distinct exchange-group value on the receipt in two passes. The
     * first pass collects the group ids. The second loads each group's lines newest first and
     * splits out its exchange item. When any group exists, it then reads the cart's member level
     * and attaches catalog product data through getProductTrick.
     */
    public static List<MdlExchangeItemGroup> getGroupExchangeItem(DownloadedDataSqlHelper sqlHelper, String receiptId) {
        List<MdlExchangeItemGroup> toReturn = new ArrayList<>();
        String QUERY = "SELECT " + GROUP_EXCHANGE_ITEM +
                " FROM " + TABLE
                + " WHERE " + RECEIPT_ID + " = ?" +
                " GROUP BY " + GROUP_EXCHANGE_ITEM + ";";
        SQLiteDatabase dbRead = sqlHelper.getReadableDatabase_("CartProduct_Constant getGroupExchangeItem");
        Cursor c = dbRead.rawQuery(QUERY, toArgs(receiptId));
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    // Column 0 is the only selected column, the group value itself.
                    MdlExchangeItemGroup exchangeItemGroup = new MdlExchangeItemGroup(c.getString(0));
                    toReturn.add(exchangeItemGroup);
                } while (c.moveToNext());
            }
            c.close();
        }
        for (int i = 0; i < toReturn.size(); i++) {
            QUERY = readTextFromRawResource(EzyPosApplication.getContext(), R.raw.loader_cart_product_cart_append_query);
            if (QUERY != null) {
                QUERY = QUERY.replace("@condition", " WHERE " + RECEIPT_ID + " = ?" + " AND " + GROUP_EXCHANGE_ITEM + " = ? ORDER BY " + CREATED_DT + " DESC ;");
            }
            // Each group opens and closes its own read handle, while dbRead stays open until after
            // the loop.
            SQLiteDatabase db = sqlHelper.getReadableDatabase_("CartProduct_Constant getGroupExchangeItem");
            c = db.rawQuery(QUERY, toArgs(receiptId, toReturn.get(i).getGroupId()));
            List<MdlCartProduct> listProduct = new ArrayList<>();
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        MdlCartProduct product = getCartProduct(c);
                        listProduct.add(product);
                    } while (c.moveToNext());
                }
                c.close();
            }
            sqlHelper.closeDatabaseInstance(sqlHelper, db, TABLE);
            MdlCartProduct exchangeItem = null;
            if (listProduct.size() > 0) {
                int indexSelected = -1;
                // The last line with a negative original unit price is taken. Example: negatives
                // at indexes 1 and 3 select index 3, and only that line leaves the list.
                for (int j = 0; j < listProduct.size(); j++) {
                    if (listProduct.get(j).getOriginalPricePerUnit() < 0) {
                        indexSelected = j;
                        exchangeItem = listProduct.get(j);
                    }
                }
                if (indexSelected > -1) {
                    toReturn.get(i).setProductExchange(exchangeItem);
                    listProduct.remove(indexSelected);
                }
                // setListProduct is called only for groups that returned at least one line.
                toReturn.get(i).setListProduct(listProduct);
            }
        }
        sqlHelper.closeDatabaseInstance(sqlHelper, dbRead, TABLE);
        if (toReturn.size() > 0) {
            MdlWholePackCart cart = UtilsWholeCart.getCart(sqlHelper, receiptId);
            // The member level from the receipt's customer info is passed to every getProductTrick
            // lookup below.
            int level = cart.getReceiptOut().getCustomerInfo().getMember_level();
            for (int i = 0; i < toReturn.size(); i++) {
                MdlExchangeItemGroup item = toReturn.get(i);
                // Groups without an exchange item get no product data, not even for their other
                // lines.
                if (item.getProductExchange() != null) {
                    toReturn.get(i).getProductExchange().setProduct(UtilsWholeCart.getProductTrick(sqlHelper, level, toReturn.get(i).getProductExchange().getBarcode()));
                    for (int k = 0; k < toReturn.get(i).getListProduct().size(); k++) {
                        toReturn.get(i).getListProduct().get(k).setProduct(UtilsWholeCart.getProductTrick(sqlHelper, level, toReturn.get(i).getListProduct().get(k).getBarcode()));
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Same filter as the per-group query in getGroupExchangeItem, returning all matching lines
     * newest first without splitting out an exchange item; the list is empty when nothing matches.
     */
    public static List<MdlCartProduct> getCartProductOnReceiptWithGroupExchangeItem(DownloadedDataSqlHelper sqlHelper, String receiptId, String groupExchangeItem) {
        List<MdlCartProduct> toReturn = new ArrayList<>();
        String QUERY = readTextFromRawResource(EzyPosApplication.getContext(), R.raw.loader_cart_product_cart_append_query);
        if (QUERY != null) {
            QUERY = QUERY.replace("@condition", " WHERE " + RECEIPT_ID + " = ?" + " AND " + GROUP_EXCHANGE_ITEM + " = ? ORDER BY " + CREATED_DT + " DESC ;");
        }
        SQLiteDatabase dbRead = sqlHelper.getReadableDatabase_("CartProduct_Constant getCartProductOnReceiptWithGroupExchangeItem");
        Cursor c = dbRead.rawQuery(QUERY, toArgs(receiptId, groupExchangeItem));
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    MdlCartProduct product = getCartProduct(c);
                    toReturn.add(product);
                } while (c.moveToNext());
            }
            c.close();
        }
        sqlHelper.closeDatabaseInstance(sqlHelper, dbRead, TABLE);
        return toReturn;
    }

    /**
     * Counts every line on the receipt and returns 0 when there are none; each insert path adds
     * one to this for the next order number.
     */
    public static int countOrderListItemForReceiptId(DownloadedDataSqlHelper sqlHelper, String receiptId) {
        SQLiteDatabase db = sqlHelper.getReadableDatabase_("CartProduct_Constant countOrderListItemForReceiptId");
        String QUERY = "SELECT COUNT(*) AS COUNT FROM " + TABLE + " WHERE " + RECEIPT_ID + " = ?;";
        Cursor c = db.rawQuery(QUERY, toArgs(receiptId));
        int toReturn = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                toReturn = c.getInt(c.getColumnIndexOrThrow("COUNT"));
            }
            c.close();
        }
        sqlHelper.closeDatabaseInstance(sqlHelper, db, TABLE);
        return toReturn;
    }

    public static List<MdlCartProduct> getCartProductOnReceiptID(DownloadedDataSqlHelper sqlHelper, String receiptID) {
        List<MdlCartProduct> toReturn = new ArrayList<>();
        SQLiteDatabase db = sqlHelper.getReadableDatabase_("CartProduct_Constant getCartProductOnReceiptID");
        try {
            String QUERY = readTextFromRawResource(EzyPosApplication.getContext(), R.raw.loader_cart_product_cart);
            if (QUERY != null) {
                QUERY = QUERY.replace("@receipt_id", receiptID.replace("'", "''"));
                Cursor c = db.rawQuery(QUERY, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            MdlCartProduct product = getCartProduct(c);
                            toReturn.add(product);
                        } while (c.moveToNext());
                    }
                    c.close();
                }
            }
        } catch (SQLException e) {
            toReturn = null;
        } finally {
            // The handle is closed in finally, so it is released on both the normal and the
            // SQLException path.
            sqlHelper.closeDatabaseInstance(sqlHelper, db, CartProduct_Constant.class.getSimpleName());
        }
        return toReturn;
    }

    /**
     * Binds the receipt id as a parameter into the append template and returns every line of the
     * receipt in the order the template yields.
     */
    public static List<MdlCartProduct> getCartProductOnReceiptIDForPayment(DownloadedDataSqlHelper sqlHelper, String receiptID) {
        List<MdlCartProduct> toReturn = new ArrayList<>();
        String QUERY = readTextFromRawResource(EzyPosApplication.getContext(), R.raw.loader_cart_product_cart_append_query);
        if (QUERY != null) {
            QUERY = QUERY.replace("@condition", "WHERE " + RECEIPT_ID + " = ?;");
        }
        SQLiteDatabase db = sqlHelper.getReadableDatabase_("CartProduct_Constant getCartProductOnReceiptIDForPayment");
        Cursor c = db.rawQuery(QUERY, toArgs(receiptID));
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    MdlCartProduct product = getCartProduct(c);
                    toReturn.add(product);
                } while (c.moveToNext());
            }
            c.close();
        }
        sqlHelper.closeDatabaseInstance(sqlHelper, db, CartProduct_Constant.class.getSimpleName());
        return toReturn;
    }


    /**
     * Returns the first line matching item code, barcode and receipt, or null; with several
     * matches, which one is taken depends on SQLite's row order.
     */
    public static MdlCartProduct getCartProductOnCodeAndReceiptId(DownloadedDataSqlHelper sqlHelper, String receiptId, String item_code, String barcode) {
        MdlCartProduct toReturn = null;
        String QUERY = readTextFromRawResource(EzyPosApplication.getContext(), R.raw.loader_cart_product_cart_append_query);
        if (QUERY != null) {
            QUERY = QUERY.replace("@condition", " WHERE " + ITEM_CODE + " = ? AND " + BARCODE + " = ? AND " + RECEIPT_ID + " = ?;");
        }
        SQLiteDatabase db = sqlHelper.getReadableDatabase_("CartProduct_Constant getCartProductOnCodeAndReceiptId");
        Cursor c = db.rawQuery(QUERY, toArgs(item_code, barcode, receiptId));
        if (c != null) {
            if (c.moveToFirst()) {
                toReturn = getCartProduct(c);
            }
            c.close();
        }
        sqlHelper.closeDatabaseInstance(sqlHelper, db, CartProduct_Constant.class.getSimpleName());
        return toReturn;
    }

    /**
     * Like getCartProductOnCodeAndReceiptId but also pinned to one ITEM_ID, which is concatenated
     * into the condition as a number.
     */
    public static MdlCartProduct getCartProductOnId(DownloadedDataSqlHelper sqlHelper, String receiptId, int itemId, String item_code, String barcode) {
        MdlCartProduct toReturn = null;
        String QUERY = readTextFromRawResource(EzyPosApplication.getContext(), R.raw.loader_cart_product_cart_append_query);
        if (QUERY != null) {
            QUERY = QUERY.replace("@condition", " WHERE " + ITEM_CODE + " = ? AND " + ITEM_ID + " = " + itemId + " AND " + BARCODE + " = ? AND " + RECEIPT_ID + " = ?;");
        }
        SQLiteDatabase db = sqlHelper.getReadableDatabase_("CartProduct_Constant getCartProductOnId");
        Cursor c = db.rawQuery(QUERY, toArgs(item_code, barcode, receiptId));
        if (c != null) {
            if (c.moveToFirst()) {
                toReturn = getCartProduct(c);
            }
            c.close();
        }
        sqlHelper.closeDatabaseInstance(sqlHelper, db, CartProduct_Constant.class.getSimpleName());
        return toReturn;
    }

    /**
     * Sets one kind of discount and zeroes the other, so a line holds either a currency or a
     * percent discount. The float is written as quoted text; for example 5.0 with isAmount true
     * stores '5.0' in currency and '0.00' in percent.
     */
    public static void updateDiscountOnProduct(DownloadedDataSqlHelper sqlHelper, String receiptId, int itemId, String barcode, boolean isAmount, float amountDiscount) {
        String QUERY;
        if (isAmount) {
            QUERY = "UPDATE " + TABLE + " SET " +
                    DISCOUNT_PERCENT + " = '0.00'," +
                    DISCOUNT_CURRENCY + " = '" + amountDiscount + "'" +
                    " WHERE " +
                    ITEM_ID + " = " + itemId + " AND " +
                    RECEIPT_ID + " = ? AND " +
                    BARCODE + " = ?;";
        } else {
            QUERY = "UPDATE " + TABLE + " SET " +
                    DISCOUNT_PERCENT + " = '" + amountDiscount + "'," +
                    DISCOUNT_CURRENCY + " = '0.00'" +
                    " WHERE " +
                    ITEM_ID + " = " + itemId + " AND " +
                    RECEIPT_ID + " = ? AND " +
                    BARCODE + " = ?;";
        }
        SQLiteDatabase db = sqlHelper.getWritableDatabase_("CartProduct_Constant updateDiscountOnProduct");
        db.execSQL(QUERY, toArgs(receiptId, barcode));
        sqlHelper.closeDatabaseInstance(sqlHelper, db, CartProduct_Constant.class.getSimpleName());
    }

    /**
     * Zeroes both discount columns for the one line given by item id, receipt and barcode.
     */
    public static void resetDiscountOnProduct(DownloadedDataSqlHelper sqlHelper, int itemId, String receiptId, String barcode) {
        String QUERY =
                "UPDATE " + TABLE + " SET " +
                        DISCOUNT_PERCENT + " = '0.00'," +
                        DISCOUNT_CURRENCY + " = '0.00'" +
                        " WHERE " +
                        ITEM_ID + " = " + itemId + " AND " +
                        RECEIPT_ID + " = ? AND " +
                        BARCODE + " = ?;";
        SQLiteDatabase db = sqlHelper.getWritableDatabase_("CartProduct_Constant resetDiscountOnProduct");
        db.execSQL(QUERY, toArgs(receiptId, barcode));
        sqlHelper.closeDatabaseInstance(sqlHelper, db, CartProduct_Constant.class.getSimpleName());
    }

    /**
     * Stores the new price, rounded by Utils.setDecimal2Points, in the price-change column and
     * stores the remark, leaving the original price column untouched; the item id is formatted in
     * with %d.
     */
    public static void updatePrice(DownloadedDataSqlHelper sqlHelper, int itemId, String receiptId, String barcode, float price, String remark) {
        String QUERY = String.format("UPDATE %s SET %s = ?, %s = ?  WHERE %s = %d AND %s = ? AND %s = ?;",
                TABLE,
                PRICE_CHANGE,
                REMARK,
                ITEM_ID, itemId,
                RECEIPT_ID,
                BARCODE);
        SQLiteDatabase db = sqlHelper.getWritableDatabase_("CartProduct_Constant updatePrice");
        db.execSQL(QUERY, toArgs(Utils.setDecimal2Points(price), remark, receiptId, barcode));
        sqlHelper.closeDatabaseInstance(sqlHelper, db, CartProduct_Constant.class.getSimpleName());
    }

    /**
     * Deletes every line of the receipt in that exchange group, including its exchange item, in
     * one statement.
     */
    public static void voidExchangeGroupProduct(DownloadedDataSqlHelper sqlHelper, String receiptId, String groupExchangeItem) {
        String QUERY = "DELETE FROM " + TABLE +
                " WHERE " + RECEIPT_ID + " = ?" +
                " AND " + GROUP_EXCHANGE_ITEM + " = ? ;";
        SQLiteDatabase db = sqlHelper.getWritableDatabase_("CartProduct_Constant voidExchangeGroupProduct");
        db.execSQL(QUERY, toArgs(receiptId, groupExchangeItem));
        sqlHelper.closeDatabaseInstance(sqlHelper, db, CartProduct_Constant.class.getSimpleName());
    }

    /**
     * Deletes the line with that ITEM_ID; an itemId of 0 widens the delete to every line with that
     * barcode in the receipt's exchange group.
     */
    public static void voidProduct(DownloadedDataSqlHelper sqlHelper, String receiptId, int itemId, String barcode, String groupExchangeItem) {
        String QUERY;
        QUERY = "DELETE FROM " + TABLE +
                " WHERE " + ITEM_ID + " = " + itemId + " AND " +
                RECEIPT_ID + " = ? AND " +
                BARCODE + " = ? AND " +
                GROUP_EXCHANGE_ITEM + " = ? ;";
        if (itemId == 0) {
            QUERY = "DELETE FROM " + TABLE +
                    " WHERE " + RECEIPT_ID + " = ? AND " +
                    BARCODE + " = ? AND " +
                    GROUP_EXCHANGE_ITEM + " = ? ;";
        }
        SQLiteDatabase db = sqlHelper.getWritableDatabase_("CartProduct_Constant voidProduct");
        db.execSQL(QUERY, toArgs(receiptId, barcode, groupExchangeItem));
        sqlHelper.closeDatabaseInstance(sqlHelper, db, CartProduct_Constant.class.getSimpleName());
    }

    /**
     * Turns each value into its String.valueOf text for binding, so numbers bind as text; a null
     * value becomes the string "null" rather than SQL NULL.
     */
    private static String[] toArgs(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }
}
