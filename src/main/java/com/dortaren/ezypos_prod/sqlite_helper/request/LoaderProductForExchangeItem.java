/*
 * Builds one page of products that can be picked as exchange items for a receipt, leaving out item
 * codes given at construction, together with the receipt's cart. setParams, refreshData and
 * clearFilter set the search and reset the offset; unlike LoaderProduct, loadInBackground advances
 * the offset itself after each non-empty page. The query is written inline: receipt, exchange
 * group, date, excluded codes and search patterns are bound arguments, while the price level and
 * offset are written into the text. Rows become MdlProduct objects with price, cart quantity,
 * promotion and image path, and weight items without a price are dropped.
 */
package com.dortaren.ezypos_prod.sqlite_helper.request;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.dortaren.ezypos_prod.helper.Constant_Sales;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.cart.MdlWholeProductWithCart;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlPrice;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Price_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Product_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.pos_system_main_package.Promotion_Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LoaderProductForExchangeItem extends AsyncTaskLoader<MdlWholeProductWithCart> {

    private static final String TAG = "LoaderProductForExchang";
    /**
     * Row offset of the next page: reset to zero by the constructor, setParams, refreshData and
     * clearFilter, and raised by Constants.LIMIT_PAGE_PRODUCT inside loadInBackground whenever a
     * page yields at least one product.
     */
    private int CURRENT_PAGING = 0 ;

    private DownloadedDataSqlHelper dataSqlHelper;
    private String searchVal;
    private String receiptID;
    private String groupExchangeItem ;
    private int price_level ;

    List<MdlProduct> listProduct = new ArrayList<>() ;
    /**
     * Item codes never offered; the caller's list is kept as given and read on each load, so it
     * must not be null.
     */
    List<String> listItemCodeExclude = new ArrayList<>() ;
    public static final int TAG_REQUEST = 0x0FFF03;

    public LoaderProductForExchangeItem(@NonNull Context context, List<String> listItemCodeExclude) {
        super(context);

        listProduct = new ArrayList<>();
        dataSqlHelper = new DownloadedDataSqlHelper(context);
        this.listItemCodeExclude = listItemCodeExclude ;

        CURRENT_PAGING = 0 ;
    }

    /**
     * Must be called before loading: searchVal is upper-cased and must not be null, and a null
     * receiptID or groupExchangeItem would be bound as the text null by String.valueOf.
     */
    public void setParams(String searchVal, String receiptID, int price_level, String groupExchangeItem) {
        this.searchVal = searchVal;
        this.receiptID = receiptID;
        this.price_level = price_level;
        this.groupExchangeItem = groupExchangeItem ;

        CURRENT_PAGING = 0 ;
    }

    public void refreshData(String searchVal) {
        this.searchVal = searchVal;
        CURRENT_PAGING = 0 ;
    }

    /**
     * Empty search text makes each LIKE pattern %%, which matches any non-null value.
     */
    public void clearFilter() {
        this.searchVal = "";
        CURRENT_PAGING = 0 ;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        listProduct = new ArrayList<>();

        this.forceLoad();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Nullable
    @Override
    public MdlWholeProductWithCart loadInBackground() {
        MdlWholeProductWithCart res = null ;

        //load cart
        MdlCartReceipt receipt = CartReceipt_Constant.getReceiptOnId(dataSqlHelper,receiptID) ;

        //for image
        File internalStorageDir = getContext().getFilesDir();
        File dirRootFolder = new File(internalStorageDir, "product_image");

        boolean rootFolderExist = false;

        // Checked once per load; when the folder exists every product gets a path under it even if
        // its own file is absent.
        if(dirRootFolder.exists()){
            rootFolderExist = true ;
        }

        if (receipt != null) {
            //load cart
            MdlWholePackCart cart = new MdlWholePackCart(receipt);
            List<MdlCartProduct> products = CartProduct_Constant.getCartProductOnReceiptID(dataSqlHelper, receiptID);

            // List.sort and Comparator.comparing need API level 24; on older devices the cart
            // lines keep the order they were read in.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                products.sort(Comparator.comparing(MdlCartProduct::getModifyDt).reversed());
            }

            cart.getReceiptOut().setListProduct(products);

            Constant_Sales.getCalAllCart(dataSqlHelper, cart, cart.getReceiptOut());

            //load all product and add into array
            StringBuilder sbExclude = new StringBuilder();
            List<String> excludeArgs = new ArrayList<>();
            sbExclude.append("(") ;
            // Example: exclude codes X1 and X2 give (?,?) and the arguments X1, X2; an empty list
            // gives ().
            for (int i=0;i<listItemCodeExclude.size();i++) {
                sbExclude.append("?");
                excludeArgs.add(String.valueOf(listItemCodeExclude.get(i)));

                if (i+1 != listItemCodeExclude.size()) {
                    sbExclude.append(",");
                }
            }
            sbExclude.append(")");

            String currDT = Promotion_Constant.getCurrentDate(dataSqlHelper) ;

            // Only the price level and offset are joined into the text, and both are ints. The
            // WHERE test on b.price_level keeps only items priced at that level, and prices that
            // are missing or stored as 0.0, 0.01 or 0.001 are dropped. IFNULL turns a missing cart
            // line into quantity 0 and a missing promotion into the from_dt_ value "-".
            String QUERY = "SELECT a.item_id, a.item_code, a.barcode, a.category_code__, a.department_code__, a.long_desc, a.short_desc, a.special_char_description, a.path_image, a.is_weight_item__, a.weight_type__, b.price, b.price_level, d.item_level_, d.percentage_, d.currency, IFNULL(d.from_dt_, '-') as 'from_dt_',d.to_dt_, IFNULL(c.quantity, 0) as 'quantity_in_cart' FROM product_super_seven a " +
                    "LEFT JOIN price_super_seven b ON a.item_code = b.item_code " +
                    "LEFT JOIN cart_product_super_seven c " +
                    " ON c.barcode = a.barcode AND c.receipt_id = ? AND c.group_exchange_item__ = ? " +
                    "left JOIN promotion_super_seven d " +
                    " ON a.item_code = d.item_code and d.item_level_ = "+price_level+" and ? BETWEEN d.from_dt_ AND d.to_dt_ " +
                    "WHERE a.item_code NOT IN "+sbExclude.toString()+" AND  IFNULL(b.price, '0.0') NOT IN ('0.0', '0.01', '0.001') AND b.price_level = "+price_level+" AND " +
                    "(a.long_desc LIKE ? OR a.item_code LIKE ? OR a.barcode LIKE ?) " +
                    "ORDER BY a.short_desc ASC LIMIT 30 OFFSET "+ CURRENT_PAGING +";" ;

            // filter values and search text are passed as bound arguments
            List<String> queryArgs = new ArrayList<>();
            // The order must follow the placeholders in the text: receipt, exchange group, date,
            // the excluded codes, then the three LIKE patterns. Example: exclude X1, X2 and search
            // ab give receipt, group, date, X1, X2, %AB%, %ab%, %ab%.
            queryArgs.add(String.valueOf(receiptID));
            queryArgs.add(String.valueOf(groupExchangeItem));
            queryArgs.add(String.valueOf(currDT));
            queryArgs.addAll(excludeArgs);
            queryArgs.add("%" + searchVal.toUpperCase() + "%");
            queryArgs.add("%" + searchVal + "%");
            queryArgs.add("%" + searchVal + "%");
            String[] searchArgs = queryArgs.toArray(new String[0]);

            SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("LoaderProductForExchang ");
            Cursor c = db.rawQuery(QUERY,searchArgs);
            if (c != null) {
                if (c.moveToFirst()) {
                    String currBarcode = "";

                    do {
                        // Only the first of consecutive rows sharing a barcode becomes a product,
                        // so repeated rows from the joins are skipped when they sit next to each
                        // other.
                        if (!currBarcode.equals(c.getString(c.getColumnIndexOrThrow("barcode")))) {
                            currBarcode = c.getString(c.getColumnIndexOrThrow("barcode")) ;

                            //setup product
                            MdlProduct product = Product_Constant.getProduct(c);

                            //setup price
                            MdlPrice price = Price_Constant.getPrice(c);
                            product.setPriceProduct(price);

                            product.setQuantityInCart(c.getInt(c.getColumnIndexOrThrow("quantity_in_cart")));

                            //setup promotion
                            if (!c.getString(c.getColumnIndexOrThrow("from_dt_")).equals("-")) {
                                product.setSelectedPromotionProduct(Promotion_Constant.getPromotion(c));
                            }


                            //checking file and set file path
                            String fileName = product.getItemCode() + ".jpg";
                            if(rootFolderExist){
                                File imageFile = new File(dirRootFolder, fileName);
                                product.setPathImage(imageFile.getAbsolutePath());
                            } else {
                                product.setPathImage("");
                            }

                            // A product is kept if it has a positive price or is not sold by
                            // weight; a weight item priced 0 is dropped.
                            if (product.getPriceProduct().getPrice() > 0 || !product.isWeightItem()) {
                                listProduct.add(product);
                            }

                        }
                    } while (c.moveToNext());
                }
                c.close();
            }

            dataSqlHelper.closeDatabaseInstance(dataSqlHelper,db,"product_super_seven");

            // The result reports the offset this page was read at, before the advance below.
            res = new MdlWholeProductWithCart(CURRENT_PAGING, cart, listProduct);

            // Example: a first page keeping 12 products is reported at offset 0 and leaves the
            // next offset at Constants.LIMIT_PAGE_PRODUCT; an empty page leaves the offset where
            // it was.
            if (listProduct.size()>0) {
                Log.d(TAG, "loadInBackground: "+CURRENT_PAGING+ " ~> " +listProduct.size());
                CURRENT_PAGING = CURRENT_PAGING + Constants.LIMIT_PAGE_PRODUCT;
            }
        }

        // Also runs when no receipt is found, in which case null is returned.
        dataSqlHelper.closeDatabase(dataSqlHelper,"LoaderProductForExchang");
        return res;
    }
}
