/*
 * Shows a near-full-screen dialog for choosing replacement products for one item being exchanged
 * from an earlier sale. Its arguments give the current receipt ID, the previous-sale receipt ID
 * and the selected product ID. The last two are joined as "prevReceipt-productId" into a group
 * key, which is passed to the adapter, the loader and the cart queries. A loader built with the
 * previous sale's item codes fills the list, loads more pages on scroll and reloads on search or
 * barcode scan. Each add or remove recounts the group and refreshes the total. Submit either voids
 * an empty group or checks the exchange totals before dismissing and notifying the callback.
 */
package com.dortaren.ezypos_prod.ezypos_module.exchange_item_module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.activities.CaptureActivityPotrait;
import com.dortaren.ezypos_prod.ezypos_module.exchange_item_module.adapter.ProductExchangeItemAdapter;
import com.dortaren.ezypos_prod.helper.BetterActivityResult;
import com.dortaren.ezypos_prod.helper.Constant_Sales;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.helper.UtilsWholeCart;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.cart.MdlWholeProductWithCart;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.pos_system.dialog.BasicAlertDialog;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.request.GETProduct;
import com.dortaren.ezypos_prod.sqlite_helper.request.LoaderProductForExchangeItem;

import java.util.ArrayList;
import java.util.List;

public class ProductExchangeItemDialog extends DialogFragment implements View.OnClickListener, ProductExchangeItemAdapter.IProductExchangeItem {
    /**
     * Also serves as the argument key for the current receipt ID, and the three keys below are
     * built from it.
     */
    public static final String TAG = "ProductExchangeItemDial";
    public final static String TAG_RECEIPT_FOR_EXCHANGE = TAG + "_For_Exchange";
    public final static String TAG_SELECTED = TAG + "_Selected";
    public final static String TAG_PRODUCT_SELECTED = TAG + "_Product_Selected";

    /**
     * The host receives -1 when the exchange group was voided, and otherwise the selected product
     * ID from the arguments.
     */
    public interface IProductExchangeItem {
        void onDismissProductExchangeItem(int productId);
    }
    /**
     * Counts the cart lines in the exchange group that have a positive original unit price and a
     * positive quantity; a value of zero on submit means the group gets voided.
     */
    private int listAddProduct = 0;

    private Context context;
    private EditText etSearch;
    private RecyclerView listView;
    private ProductExchangeItemAdapter adapter;
    private LoaderProductForExchangeItem loaderProduct;
    private TextView tvNotFound;
    private TextView tvTotalRefunded;

    private MdlWholePackCart cart;
    private String receiptIdForExchangeItem;
    private String receiptIdForExchangeItemPrevSale;
    /**
     * Together with receiptIdForExchangeItemPrevSale it forms the group key; for example receipt
     * "A12" and product 5 give "A12-5".
     */
    private int prevSelectedIdProduct;

    /**
     * Must be set before submit, because the submit branch of onClick calls it directly.
     */
    private IProductExchangeItem callback;

    public void setCallback(IProductExchangeItem callback) {
        this.callback = callback;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returns early when there is no dialog window, so the sizing below only runs when the
        // fragment is shown as a dialog.
        if (getDialog() == null || getDialog().getWindow() == null)
            return;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int dialogWidth  = metrics.widthPixels;
        int dialogHeight = metrics.heightPixels;
        // Trims 5% from each dimension; a 1080x1920 screen loses 54 and 96 pixels, giving a
        // 1026x1824 dialog.
        int reductionWidthPercent = (int) (dialogWidth * 0.05);
        int reductionHeightPercent = (int) (dialogHeight * 0.05);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = dialogWidth - reductionWidthPercent;
        params.height = dialogHeight - reductionHeightPercent;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
        // Replaces the default window background with a transparent one, so only the inflated
        // layout draws a background.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Makes the window resize when the keyboard opens, so the keyboard does not cover the
        // search field and list.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_product_exchange_item, container, false);

        context = v.getContext();
        listAddProduct = 0;

        tvTotalRefunded = v.findViewById(R.id.tv_total_refunded);
        etSearch = v.findViewById(R.id.et_search);
        v.findViewById(R.id.btn_submit).setOnClickListener(this);

        listView = v.findViewById(R.id.list_view);
        tvNotFound = v.findViewById(R.id.tv_not_found);

        listView.setLayoutManager(new LinearLayoutManager(v.getContext(), LinearLayoutManager.VERTICAL, false));
        listView.setHasFixedSize(true);

        // The adapter, loader, cart and listeners are only set up on a fresh creation that has
        // arguments.
        if (savedInstanceState == null) {
            if(getArguments() != null) {
                receiptIdForExchangeItem = getArguments().getString(TAG);
                receiptIdForExchangeItemPrevSale = getArguments().getString(TAG_RECEIPT_FOR_EXCHANGE);
                // getInt returns 0 when the key is missing.
                prevSelectedIdProduct = getArguments().getInt(TAG_SELECTED);
                adapter = new ProductExchangeItemAdapter(context, this, receiptIdForExchangeItemPrevSale+"-"+prevSelectedIdProduct);
                listView.setAdapter(adapter);
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
                // Counts the group's lines up front, so submit gives the right result even if the
                // user changes nothing.
                listAddProduct = countProduct(CartProduct_Constant.getCartProductOnReceiptWithGroupExchangeItem(dataSqlHelper, receiptIdForExchangeItem, receiptIdForExchangeItemPrevSale+"-"+prevSelectedIdProduct));
                cart = UtilsWholeCart.getCart(dataSqlHelper, receiptIdForExchangeItem);
                // The previous sale's lines are read before the database is closed; onCreateLoader
                // below uses this list to collect item codes.
                List<MdlCartProduct> listProductFromPrevSale = CartProduct_Constant.getCartProductOnReceiptID(dataSqlHelper, getArguments().getString(TAG_RECEIPT_FOR_EXCHANGE));
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

                tvTotalRefunded.setText(Utils.setDecimal2Points(cart.getTotalNetCharges()));

                // initLoader reuses an existing loader with this ID and calls onCreateLoader only
                // when none exists; the cast depends on onCreateLoader returning a
                // LoaderProductForExchangeItem.
                loaderProduct = (LoaderProductForExchangeItem) LoaderManager.getInstance(this).initLoader(LoaderProductForExchangeItem.TAG_REQUEST, null, new LoaderManager.LoaderCallbacks<MdlWholeProductWithCart>() {
                    @NonNull
                    @Override
                    public Loader<MdlWholeProductWithCart> onCreateLoader(int id, @Nullable Bundle args) {
                        List<String> listItemCodeFromPrevSale = new ArrayList<>();
                        for (MdlCartProduct cartProduct : listProductFromPrevSale) {
                            listItemCodeFromPrevSale.add(cartProduct.getItemCode());
                        }
                        return new LoaderProductForExchangeItem(context, listItemCodeFromPrevSale);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<MdlWholeProductWithCart> loader, MdlWholeProductWithCart data) {
                        // Reads the cart again on every load, so the adapter sees the receipt as
                        // it is now and not as it was at creation.
                        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
                        MdlWholePackCart cart = UtilsWholeCart.getCart(dataSqlHelper, receiptIdForExchangeItem);
                        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);

                        // The third argument is true only for page 0, the first page of a query;
                        // later pages come from scrolling.
                        adapter.updateListItem(cart.getReceiptOut(), data.getListProduct(), data.getPage() == 0);

                        // Switches between the list and the not-found label based on how many
                        // items the adapter holds after the update.
                        if(adapter.getListItem().size() == 0){
                            listView.setVisibility(View.GONE);
                            tvNotFound.setVisibility(View.VISIBLE);
                        }else{
                            listView.setVisibility(View.VISIBLE);
                            tvNotFound.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<MdlWholeProductWithCart> loader) {

                    }
                });
                // At creation the search text is normally empty, so the first query is unfiltered;
                // it uses this receipt, the customer's member level and the group key.
                loaderProduct.setParams(etSearch.getText().toString(), cart.getReceiptOut().getReceiptID(), cart.getReceiptOut().getCustomerInfo().getMember_level(), receiptIdForExchangeItemPrevSale+"-"+prevSelectedIdProduct);

                // Load the next page once the list is scrolled to the bottom
                listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // canScrollVertically(1) is false once the list is at its bottom, and
                        // checking for the idle state makes each stop at the bottom request the
                        // next page only once.
                        if (!recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE) {
                            loaderProduct.startLoading();
                        }
                    }
                });
                /*
                    Add Action to Searching
                 */
                v.findViewById(R.id.btn_scan_item).setOnClickListener(this);
                v.findViewById(R.id.btn_search).setOnClickListener(this);
                etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
                        // IME_NULL is the action ID passed when the Enter key is pressed, so Enter
                        // runs the same lookup as a scan.
                        if(actionID == EditorInfo.IME_NULL){
                            etSearch.clearFocus();
                            String val = etSearch.getText().toString();
                            InputMethodManager imm = (InputMethodManager) textView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                            // Empty text does not trigger a lookup, but the event is still
                            // consumed and the keyboard is hidden.
                            if(val.length() > 0) {
                                onScanItem(val);
                            }
                            return true;
                        }
                        return false;
                    }
                });
            }
        }

        return v;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onAddOrMinusProduct(boolean isAdd) {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
        listAddProduct = countProduct(CartProduct_Constant.getCartProductOnReceiptWithGroupExchangeItem(dataSqlHelper, receiptIdForExchangeItem, receiptIdForExchangeItemPrevSale+"-"+prevSelectedIdProduct));
        MdlWholePackCart cart = UtilsWholeCart.getCart(dataSqlHelper, receiptIdForExchangeItem);
        tvTotalRefunded.setText(Utils.setDecimal2Points(cart.getTotalNetCharges()));
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
    }

    protected final BetterActivityResult<Intent, ActivityResult> activityLauncher = BetterActivityResult.registerActivityForResult(this);
    /**
     * Lines with zero price or zero quantity are ignored; for example, lines with price and
     * quantity (10,2), (0,1) and (5,0) give a count of 1.
     */
    int countProduct(List<MdlCartProduct> listProduct){
        int count = 0;
        for (MdlCartProduct product: listProduct) {
            if(product.getOriginalPricePerUnit() > 0f && product.getQuantity() > 0f)
                count++;
        }
        return count;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null when the request code is not the scanner's, and its
        // contents are null when the scan was cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                onScanItem(result.getContents());
            }else{
                Log.d(TAG, "onActivityResult: 2");
            }
        } else {
            Log.d(TAG, "onActivityResult: 1");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_search:
                // Replaces the loader's search term with the field text, then starts loading from
                // the first page.
                loaderProduct.refreshData(etSearch.getText().toString());
                loaderProduct.startLoading();
                break;
            case R.id.btn_scan_item:
                // forSupportFragment sends the scan result back to this fragment's
                // onActivityResult rather than to the host activity.
                final IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
                integrator.setPrompt("Scan Product");
                integrator.setOrientationLocked(true);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                integrator.setBeepEnabled(true);
                integrator.setBarcodeImageEnabled(true);
                integrator.setCaptureActivity(CaptureActivityPotrait.class);
                integrator.initiateScan();
                break;
            case R.id.btn_submit:
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(context);
                boolean isPass = false;
                // With no priced lines in the group, the whole exchange group is voided and the
                // dialog closes without a balance check.
                if(listAddProduct == 0){
                    CartProduct_Constant.voidExchangeGroupProduct(dataSqlHelper, receiptIdForExchangeItem, receiptIdForExchangeItemPrevSale+"-"+prevSelectedIdProduct);
                    dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                    isPass = true;
                }else {
                    // true selects the lines added for the exchange, and false selects the lines
                    // being returned; both are read before the database closes.
                    List<MdlCartProduct> listAdd = CartProduct_Constant.getCartProductForExchangeItem(dataSqlHelper, receiptIdForExchangeItem, true);
                    List<MdlCartProduct> listMinus = CartProduct_Constant.getCartProductForExchangeItem(dataSqlHelper, receiptIdForExchangeItem, false);
                    dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                    float ttlExchange = Constant_Sales.calculateNetChargesForListOfProduct(listAdd);
                    float ttlProduct = Constant_Sales.calculateNetChargesForListOfProduct(listMinus);
                    // The two net totals must not sum to less than zero; for example, 30 and -25
                    // give 5 and pass, while 20 and -25 give -5 and show the alert.
                    if((ttlProduct+ttlExchange) >= 0f){
                        isPass = true;
                    }else{
                        Utils.showAlert(context, context.getString(R.string.lbl_alert), context.getString(R.string.message_exchange_is_insufficient_please_add_more_item));
                    }
                }
                if (isPass) {
                    // dismissAllowingStateLoss lets the dialog close even after its state has been
                    // saved.
                    dismissAllowingStateLoss();
                    // Sends -1 when the group was voided, so the host can tell a voided exchange
                    // from one that was kept.
                    callback.onDismissProductExchangeItem(listAddProduct == 0 ? -1 : prevSelectedIdProduct);
                }
                break;
        }
    }

    public void onScanItem(String barcode){
        // Looks up the barcode using the cart's receipt and the customer's member level, then
        // answers through one of the three callbacks below.
        new GETProduct().requestComplete(context, new GETProduct.IGETProduct() {
            @Override
            public void onGETProduct(MdlProduct product) {
                if (product != null) {
                    // Weight-based products do not reload the list; in every branch the search
                    // field is still cleared and focused for the next entry.
                    if (!Constant_Sales.isWeightFromProduct(product)) {
                        // Uses the scanned or typed code as the new search term.
                        loaderProduct.refreshData(barcode);
                        loaderProduct.startLoading();
                    }
                }else{
                    Toast.makeText(context, "Product does not found", Toast.LENGTH_SHORT).show();
                }
                etSearch.setText("");
                etSearch.requestFocus();
            }

            @Override
            public void onSetProductOpenItem(MdlProduct product) {
                Toast.makeText(context, "Coming Soon", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onGETProductNotFound() {
                // Uses the child fragment manager so the alert belongs to this dialog; it cannot
                // be cancelled, and its button clears and refocuses the search field.
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                BasicAlertDialog basicAlertDialog = new BasicAlertDialog();
                basicAlertDialog.setCancelable(false);
                basicAlertDialog.setListener(new BasicAlertDialog.IClickBasicAlertDialog() {
                    @Override
                    public void onClickSubmitBasicAlertDialog() {
                        etSearch.setText("");
                        etSearch.requestFocus();
                    }
                });
                basicAlertDialog.show(ft, "BasicAlertDialog");
            }
        }, cart.getReceiptOut(), barcode, cart.getReceiptOut().getCustomerInfo().getMember_level());
    }
}
