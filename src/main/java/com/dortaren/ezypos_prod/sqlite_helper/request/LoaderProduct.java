/*
 * Builds one page of sellable products together with the cart of a given receipt, on a background
 * thread. Callers set the search text, receipt, price level and category filter with setParams or
 * refreshData, and move to the next page with addCURRENT_PAGING; these reset or advance the offset
 * that loadInBackground reads. The background step loads the receipt and its cart lines, fills the
 * placeholders of a SQL template kept as a raw resource, and turns the cursor into MdlProduct
 * objects with price, promotion and image path. It then wraps the cart, the product list and the
 * offset in MdlWholeProductWithCart.
 */
package com.dortaren.ezypos_prod.sqlite_helper.request;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.Constant_Sales;
import com.dortaren.ezypos_prod.helper.Constants;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.cart.MdlWholeProductWithCart;
import com.dortaren.ezypos_prod.models.pos_system.filter.MdlFiltrationProduct;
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

public class LoaderProduct extends AsyncTaskLoader<MdlWholeProductWithCart> {

    public static final String TAG = "LoaderProduct";
    /**
     * Row offset of the current page: zero after construction, setParams and refreshData, and
     * raised by Constants.LIMIT_PAGE_PRODUCT on each addCURRENT_PAGING; loadInBackground only
     * reads it, so the caller must advance it before loading the next page.
     */
    private int CURRENT_PAGING = 0 ;

    private DownloadedDataSqlHelper dataSqlHelper;
    private String searchVal;
    private String receiptID;
    private int price_level ;

    /**
     * Products of the page being built; replaced with a new list at each start and each background
     * load, so pages are never accumulated here.
     */
    List<MdlProduct> listProduct = new ArrayList<>() ;
    public static final int TAG_REQUEST = 0x0FFF01;

    private MdlFiltrationProduct categoryFilter ;

    public LoaderProduct(@NonNull Context context) {
        super(context);
        listProduct = new ArrayList<>();
        dataSqlHelper = new DownloadedDataSqlHelper(context);

        CURRENT_PAGING = 0 ;
    }

    /**
     * Must run before the first load: loadInBackground calls toUpperCase on searchVal and
     * escapeLiteral on receiptID, so neither may be null. A null categoryFilter means no category
     * or department condition.
     */
    public void setParams(String searchVal, String receiptID, int price_level, MdlFiltrationProduct categoryFilter) {
        this.searchVal = searchVal;
        this.receiptID = receiptID;
        this.price_level = price_level;
        this.categoryFilter = categoryFilter;
        CURRENT_PAGING = 0 ;
    }

    /**
     * Keeps the receipt and price level but restarts from the first page with new search text and
     * filter.
     */
    public void refreshData(String searchVal, MdlFiltrationProduct categoryFilter) {
        this.searchVal = searchVal;
        this.categoryFilter = categoryFilter;
        CURRENT_PAGING = 0 ;
    }

    public void addCURRENT_PAGING() {
        // Example: starting from zero, two calls give an offset of twice
        // Constants.LIMIT_PAGE_PRODUCT.
        CURRENT_PAGING = CURRENT_PAGING + Constants.LIMIT_PAGE_PRODUCT ;

        Log.d(TAG, "addCURRENT_PAGING: "+CURRENT_PAGING);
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
        // Stopping cancels any load in progress instead of letting it finish in the background.
        cancelLoad();
    }

    @Nullable
    @Override
    public MdlWholeProductWithCart loadInBackground() {
        MdlWholeProductWithCart res = null;
        listProduct = new ArrayList<>();

        MdlCartReceipt receipt = CartReceipt_Constant.getReceiptOnId(dataSqlHelper, receiptID);
        // Without a receipt nothing else is queried and the loader returns null, after the
        // database is closed below.
        if (receipt != null) {
            //load cart
            MdlWholePackCart cart = new MdlWholePackCart(receipt);
            List<MdlCartProduct> products = CartProduct_Constant.getCartProductOnReceiptID(dataSqlHelper, receiptID);
            // Most recently modified cart lines come first.
            products.sort(Comparator.comparing(MdlCartProduct::getModifyDt).reversed());

            cart.getReceiptOut().setListProduct(products);

            Constant_Sales.getCalAllCart(dataSqlHelper, cart, cart.getReceiptOut());

            String filterCategory = "" ;
            if (categoryFilter != null) {
                // DEPARTMENT filters on department_code__; CATEGORY and every other type fall
                // through to category_code__. Example: a category code A'1 yields AND
                // category_code__ = 'A''1'.
                switch (categoryFilter.getTypeFilter()) {
                    case DEPARTMENT:{
                        filterCategory = "AND department_code__ = '"+escapeLiteral(String.valueOf(categoryFilter.getCategory().getCode()))+"'";
                        break;
                    }
                    case CATEGORY:
                    default:{
                        filterCategory = "AND category_code__ = '"+escapeLiteral(String.valueOf(categoryFilter.getCategory().getCode()))+"'";
                        break;
                    }
                }
            }

            String currDT = Promotion_Constant.getCurrentDate(dataSqlHelper);
            String QUERY = Utils.readTextFromRawResource(getContext(), R.raw.loader_product_query);
            // If the template cannot be read, no products are loaded and the result still carries
            // the cart with an empty list.
            if (QUERY != null) {
                QUERY = QUERY.replace("@filter_category",filterCategory);
                // quotes in the text values are doubled so they stay inside the SQL string literal
                QUERY = QUERY.replace("@receipt_id",escapeLiteral(receiptID));
                QUERY = QUERY.replace("@price_level",String.valueOf(price_level)).replace("@curr_dt",escapeLiteral(currDT));
                QUERY = QUERY.replace("@upper_case_search_val",escapeLiteral(searchVal.toUpperCase()));
                QUERY = QUERY.replace("@search_val",escapeLiteral(searchVal));
                QUERY = QUERY.replace("@limit",String.valueOf(Constants.LIMIT_PAGE_PRODUCT));
                QUERY = QUERY.replace("@current_paging",String.valueOf(CURRENT_PAGING));

                //for image
                File internalStorageDir = getContext().getFilesDir();
                File dirRootFolder = new File(internalStorageDir, "product_image");

                boolean rootFolderExist = false;

                // Checked once per load, not per product; when the folder exists every product
                // gets a path under it whether or not its own image file is there.
                if(dirRootFolder.exists()){
                    rootFolderExist = true ;
                }

                SQLiteDatabase db = dataSqlHelper.getReadableDatabase_("LoaderProduct");
                Cursor c = db.rawQuery(QUERY,null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        String currBarcode = "";

                        do {
                            // Only the first of consecutive rows sharing a barcode becomes a
                            // product. Example: barcodes A, A, B give two products, but A, B, A
                            // give three.
                            if (!currBarcode.equals(c.getString(c.getColumnIndexOrThrow("barcode")))) {
                                currBarcode = c.getString(c.getColumnIndexOrThrow("barcode")) ;

                                //setup product
                                MdlProduct product = Product_Constant.getProduct(c);

                                //setup price
                                MdlPrice price = Price_Constant.getPrice(c);
                                product.setPriceProduct(price);

                                product.setCount_modifier(c.getInt(c.getColumnIndexOrThrow("count_modifier")));
                                product.setQuantityInCart(c.getInt(c.getColumnIndexOrThrow("quantity_in_cart")));

                                //checking file and set file path
                                String fileName = product.getItemCode() + ".jpg";
                                if(rootFolderExist){
                                    File imageFile = new File(dirRootFolder, fileName);
                                    product.setPathImage(imageFile.getAbsolutePath());
                                } else {
                                    product.setPathImage("");
                                }

                                //setup promotion
                                if (c.getColumnIndex("unique_id") != -1) product.setCartUniqueId(c.getString(c.getColumnIndexOrThrow("unique_id")));
                                // Rows whose from_dt_ is "-" get no promotion attached.
                                if (!c.getString(c.getColumnIndexOrThrow("from_dt_")).equals("-")) {
                                    product.setSelectedPromotionProduct(Promotion_Constant.getPromotion(c));
                                }

                                listProduct.add(product);

                            }
                        } while (c.moveToNext());
                    }
                    c.close();
                }

                dataSqlHelper.closeDatabaseInstance(dataSqlHelper,db,"product_super_seven");
            }

            // The offset passed on is the one this page was read at.
            res = new MdlWholeProductWithCart(CURRENT_PAGING, cart, listProduct);
        }
        // Runs whether or not a receipt was found.
        dataSqlHelper.closeDatabase(dataSqlHelper,"LoaderProduct");
        return res;

    }

    /**
     * Doubles each single quote, e.g. Kid's becomes Kid''s; the value must not be null.
     */
    private static String escapeLiteral(String value) {
        return value.replace("'", "''");
    }
}
