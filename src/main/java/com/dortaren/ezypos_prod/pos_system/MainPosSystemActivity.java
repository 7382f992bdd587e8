/*
 * Runs the selling screen around one current receipt, whose row lives in the local database and
 * whose id is kept in the "curr_receipt_id" preference. Two loaders feed the screen: one reloads
 * the whole cart of that receipt, the other pages the product list by search text, filter and
 * price level. Cart and product fragments call back through IActionMainPost, and each cart change
 * (scan, void, discount, open item, more-menu) is written by a helper or dialog and then followed
 * by refreshCart and usually refreshProductQuantity. Loader results that arrive before a fragment
 * has a view are held in currCart or pendingProducts and replayed by a fragment lifecycle
 * callback. A paid sale starts a new receipt, a changed customer re-reads the receipt for its
 * price level, and backing out of an empty cart deletes the receipt.
 */
package com.dortaren.ezypos_prod.pos_system;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.dortaren.ezypos_prod.EzyPosApplication;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.adapter.CustomPagerAdapter;
import com.dortaren.ezypos_prod.dialog.DownloadAllDataDialog;
import com.dortaren.ezypos_prod.dialog.OpenItemOnCartDialog;
import com.dortaren.ezypos_prod.dialog.SupervisorCredentialDialog;
import com.dortaren.ezypos_prod.helper.IRequestDownloadData;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.cart.MdlCustomerInfo;
import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;
import com.dortaren.ezypos_prod.models.cart.MdlWholeProductWithCart;
import com.dortaren.ezypos_prod.models.pos_system.filter.MdlFiltrationProduct;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlAccessControl;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;
import com.dortaren.ezypos_prod.pos_system.dialog.ApplyDiscountDialog;
import com.dortaren.ezypos_prod.pos_system.dialog.BasicAlertDialog;
import com.dortaren.ezypos_prod.pos_system.dialog.ChangeCustomerDialog;
import com.dortaren.ezypos_prod.pos_system.dialog.MoreMenuCartProductDialog;
import com.dortaren.ezypos_prod.pos_system.dialog.OpenNonExistItemDialog;
import com.dortaren.ezypos_prod.pos_system.fragments_pos_system.PostCartFragment;
import com.dortaren.ezypos_prod.pos_system.fragments_pos_system.PostProductFragment;
import com.dortaren.ezypos_prod.pos_system.fragments_pos_system.PostReceiptFragment;
import com.dortaren.ezypos_prod.pos_system.helper.IActionMainPost;
import com.dortaren.ezypos_prod.pos_system.helper.UtilsInitializer;
import com.dortaren.ezypos_prod.pos_system.helper.UtilsMain;
import com.dortaren.ezypos_prod.product_filter_module.FilterProductFragment;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartCustomer_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartReceipt_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.AccessControl_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.cashier_package.Cashier_Constant;
import com.dortaren.ezypos_prod.sqlite_helper.request.GETProduct;
import com.dortaren.ezypos_prod.sqlite_helper.request.LoaderProduct;
import com.dortaren.ezypos_prod.sqlite_helper.request.LoaderWholeCart;
import com.dortaren.ezypos_prod.sqlite_helper.request.loader_manager.LoaderManagerWholeCart;

import java.util.List;

/**
 * The selling screen: a cart and a product list (tabs on a phone, side by side on a tablet), the
 * filter drawer, the cart totals and the customer of the current receipt. It starts a new ONGOING
 * receipt, keeps its id in preference "curr_receipt_id", and hands it to the payment screen.
 */
public class MainPosSystemActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener,
        FilterProductFragment.IFilterProductCallback, IRequestDownloadData, IActionMainPost, LoaderManagerWholeCart.ILoaderManagerWholeCart {

    /**
     * Passed as the caller label each time a DownloadedDataSqlHelper is closed here.
     */
    public static final String TAG = "MainPosSystemActivity";

    // Views and fragments wired by UtilsInitializer.initMainPosSystem.
    public View llDrawer;
    /**
     * getFiltrationProduct treats it as optional and returns a null filter while it is unset.
     */
    public FilterProductFragment filterProductFragment;
    public DrawerLayout mainDrawer;
    /**
     * May be the instance the fragment manager restored rather than a new one; onCreate decides
     * which.
     */
    public PostCartFragment postCart;
    public PostProductFragment postProduct;
    /**
     * Always a new instance: unlike the cart and product fragments, it is never looked up by tag.
     */
    public PostReceiptFragment postReceipt;
    public View llFooter;
    public View btnShowNetDetail;
    /**
     * Filled only by onSendLoaderManagerWholeCart, from the latest cart the cart loader delivers.
     */
    public TextView tvPercentageServiceCharges, tvPercentageSST, tvTtlVolumeCart, tvTtlSalesCart, tvTtlServiceCart,
            tvTtlRoundAdjust, tvTtlSst, tvNetTotal;
    public View llMemberDetail, btnChangeCustomer, ivEditChangeCustomer;
    public TextView tvCustomerCardNo, tvCustomerLevelName, tvCustomerName, tvCustomerPhone, tvCustomerDob;
    /**
     * Null-checked before each use, so a layout without a pager only skips the page switches.
     */
    public ViewPager viewPager;
    /**
     * Changed only through showNetDetail; it starts false, so onCreate hides the detail rows at
     * first.
     */
    public boolean isShowNetDetail = false;

    /**
     * The current receipt; its id keys both loaders, every cart write and the "curr_receipt_id"
     * preference.
     */
    private MdlCartReceipt receipt;
    /**
     * Last cart the loader delivered, or null before the first delivery; pay and back treat null
     * as an empty cart.
     */
    private MdlWholePackCart currCart;
    /**
     * Read once in onCreate and handed to UtilsMain.alertOnExit when leaving with items in the
     * cart.
     */
    private List<MdlAccessControl> listAccessControl;
    private LoaderWholeCart loaderWholeCart;
    private LoaderProduct loaderProduct;
    /**
     * Replaced by the customer's member level in readReceipt; used by the product loader and the
     * barcode search until then.
     */
    private int priceLevel = 2;
    /**
     * Only the latest page without a view is kept, so a newer page replaces an older one; cleared
     * once a page is shown.
     */
    private MdlWholeProductWithCart pendingProducts;

    /**
     * A cancelled payment keeps the receipt, but the cart is re-read in both cases.
     */
    private final ActivityResultLauncher<Intent> paymentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    // The sale is paid: the next sale starts on a new receipt.
                    startNewReceipt();
                    // Product rows carry the cart quantities of the receipt id they were loaded
                    // with, so the list is queried again for the new receipt.
                    onSearchProduct(postProduct.getSearchVal());
                }
                refreshCart();
            });

    private final ActivityResultLauncher<Intent> changeCustomerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Changing the customer empties the cart and may change the price level.
                if (result.getResultCode() == RESULT_OK) {
                    // Must come before the search below, because it sets the priceLevel that the
                    // search passes to the loader.
                    readReceipt();
                    onSearchProduct(postProduct.getSearchVal());
                }
                refreshCart();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_pos_system);

        // One helper serves both reads and is closed before the fragments and loaders are set up.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        listAccessControl = AccessControl_Constant.getAllAccessControl(dataSqlHelper);
        // A recreated screen carries on with the receipt it had open.
        MdlCartReceipt savedReceipt = savedInstanceState == null ? null : CartReceipt_Constant.getReceiptOnId(dataSqlHelper,
                EzyPosApplication.getSharedPreferences().getString("curr_receipt_id", ""));
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
        // On a first launch savedReceipt stays null even if the preference holds an id, so a fresh
        // screen always opens a new receipt; a lookup that yields null does the same.
        if (savedReceipt != null) {
            receipt = savedReceipt;
            // Re-reads the stored customer so the price level matches the restored receipt.
            readReceipt();
        } else {
            // loaderWholeCart is still null here, so startNewReceipt skips handing it the id; the
            // id is handed over when the loader is created below.
            startNewReceipt();
        }

        // The fragments capture the host in onCreateView, so it is set before they are attached.
        // A recreated screen takes back the ones restored and shown (the pager's pages on phones,
        // the tagged fragments on tablets) rather than new ones that nothing shows.
        boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
        // Page 0 of the pager is the cart and page 1 the products, matching btn_add_item and
        // onPageSelected.
        postCart = (PostCartFragment) getSupportFragmentManager().findFragmentByTag(isTablet ? "PostCartFragment" : CustomPagerAdapter.pageTag(R.id.view_pager, 0));
        if (postCart == null) postCart = new PostCartFragment();
        postCart.setIActionMainPost(this);
        postProduct = (PostProductFragment) getSupportFragmentManager().findFragmentByTag(isTablet ? "PostProductFragment" : CustomPagerAdapter.pageTag(R.id.view_pager, 1));
        if (postProduct == null) postProduct = new PostProductFragment();
        postProduct.setIActionMainPost(this);
        postReceipt = new PostReceiptFragment();
        postReceipt.setIActionMainPost(this);

        // Lists loaded before their fragment had a view are shown once it has one.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
                // Matches by identity, so it relies on postProduct and postCart having been
                // assigned above before the fragments get their views.
                if (f == postProduct && pendingProducts != null) {
                    v.post(() -> onProductLoaded(pendingProducts));
                } else if (f == postCart && currCart != null) {
                    v.post(() -> onSendLoaderManagerWholeCart(currCart));
                }
            }
        }, false);
        // Fills the public view fields; the click listener on btnShowNetDetail and the
        // showNetDetail call below need them set.
        UtilsInitializer.initMainPosSystem(this);

        findViewById(R.id.btn_add_item).setOnClickListener(this);
        findViewById(R.id.btn_pay).setOnClickListener(this);
        btnShowNetDetail.setOnClickListener(this);
        // Applies the initial false, hiding the service, SST and rounding rows.
        showNetDetail(isShowNetDetail);

        // initLoader hands back the loader already kept under this id on a recreated screen; the
        // cart it loads reaches onSendLoaderManagerWholeCart.
        loaderWholeCart = (LoaderWholeCart) LoaderManager.getInstance(this).initLoader(LoaderWholeCart.TAG_REQUEST_CART, null,
                new LoaderManagerWholeCart(this, this));
        // Needed because the receipt was chosen before this loader existed.
        loaderWholeCart.setReceiptID(receipt.getReceiptID());

        // Results of every page, the first and the appended ones, go through onProductLoaded.
        loaderProduct = (LoaderProduct) LoaderManager.getInstance(this).initLoader(LoaderProduct.TAG_REQUEST, null,
                new LoaderManager.LoaderCallbacks<MdlWholeProductWithCart>() {
                    @NonNull
                    @Override
                    public Loader<MdlWholeProductWithCart> onCreateLoader(int id, @Nullable Bundle args) {
                        return new LoaderProduct(MainPosSystemActivity.this);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<MdlWholeProductWithCart> loader, MdlWholeProductWithCart data) {
                        onProductLoaded(data);
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<MdlWholeProductWithCart> loader) {

                    }
                });
        // Starting parameters: empty search text and no filter; onSearchProduct replaces them
        // later and starts the load.
        loaderProduct.setParams("", receipt.getReceiptID(), priceLevel, null);
    }

    /**
     * Creates the ONGOING receipt with a walk-in customer and makes it the current receipt.
     */
    private void startNewReceipt() {
        // Creates the receipt under the current cashier, then its customer row with empty strings
        // for the two text fields, which makes it the walk-in customer.
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        MdlCashierInfo cashierInfo = Cashier_Constant.getCashierCurr(dataSqlHelper);
        MdlCartReceipt newReceipt = CartReceipt_Constant.createNewReceipt(dataSqlHelper, cashierInfo);
        CartCustomer_Constant.createCustomerForNewReceipt(dataSqlHelper, newReceipt.getReceiptID(), "", "");
        SharedPreferences.Editor editor = EzyPosApplication.getSharedPreferences().edit();
        editor.putString("curr_receipt_id", newReceipt.getReceiptID());
        // commit stores the id synchronously before returning, so a screen recreated right after
        // finds it.
        editor.commit();
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
        receipt = newReceipt;
        // Reads the new customer back so priceLevel follows it.
        readReceipt();
        // Null on the call from onCreate; later calls point the existing cart loader at the new
        // receipt.
        if (loaderWholeCart != null) loaderWholeCart.setReceiptID(receipt.getReceiptID());
    }

    /**
     * Reads the current receipt and its customer back; the customer's member level is the price
     * level of the product list and the barcode search.
     */
    private void readReceipt() {
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        // If the row is missing, the in-memory receipt is kept as it is.
        MdlCartReceipt stored = CartReceipt_Constant.getReceiptOnId(dataSqlHelper, receipt.getReceiptID());
        if (stored != null) receipt = stored;
        MdlCustomerInfo customerInfo = CartCustomer_Constant.getCustomerOnReceipt(dataSqlHelper, receipt.getReceiptID());
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
        // Without a customer row, priceLevel keeps its previous value.
        if (customerInfo != null) {
            receipt.setCustomerInfo(customerInfo);
            priceLevel = customerInfo.getMember_level();
        }
    }

    /**
     * Page 0 replaces the list and later pages append to it; for example, a page 3 with no rows
     * leaves the list unchanged.
     */
    private void onProductLoaded(MdlWholeProductWithCart data) {
        if (data == null) return;
        // A page may come before the product page has its view (phone tabs build it on layout).
        if (postProduct.getView() == null) {
            pendingProducts = data;
            return;
        }
        pendingProducts = null;
        if (data.getPage() == 0) {
            postProduct.setListView(data.getWholePackCart().getReceiptOut(), data.getListProduct());
            // hideNoProduct gets false when page 0 has no rows, and true otherwise.
            postProduct.hideNoProduct(data.getListProduct().size() > 0);
            // Paging may start once the first page is in.
            postProduct.isFirst = true;
        } else if (data.getListProduct().size() > 0) {
            postProduct.updateListView(data.getListProduct());
        }
    }

    @Override
    public void onSendLoaderManagerWholeCart(MdlWholePackCart data) {
        currCart = data;
        if (postCart.getView() == null) return;
        MdlCartReceipt receiptOut = data.getReceiptOut();
        postCart.setListView(receiptOut, receiptOut.getListProduct());
        // The receipt fragment gets the same lines; its view is not checked here.
        postReceipt.setListView(receiptOut, receiptOut.getListProduct());

        // Percentages are shown raw, money amounts with two decimals; the rounding adjustment
        // arrives as a ready string.
        tvPercentageServiceCharges.setText(String.valueOf(receiptOut.getServiceCharges()));
        tvPercentageSST.setText(String.valueOf(receiptOut.getSst_percent()));
        tvTtlVolumeCart.setText(String.valueOf(data.getTotalVolume()));
        tvTtlSalesCart.setText(Utils.setDecimal2Points(data.getTotalCharges()));
        tvTtlServiceCart.setText(Utils.setDecimal2Points(data.getTotalServiceCharges()));
        tvTtlRoundAdjust.setText(data.getTotalRoundingAdjustment());
        tvTtlSst.setText(Utils.setDecimal2Points(data.getTotalSST()));
        tvNetTotal.setText(Utils.setDecimal2Points(data.getTotalNetCharges()));

        MdlCustomerInfo customerInfo = receiptOut.getCustomerInfo();
        // A missing or walk-in customer shows the change-customer button instead of the member
        // panel.
        if (customerInfo == null || customerInfo.isWalkInCustomer()) {
            llMemberDetail.setVisibility(View.GONE);
            btnChangeCustomer.setVisibility(View.VISIBLE);
        } else {
            llMemberDetail.setVisibility(View.VISIBLE);
            btnChangeCustomer.setVisibility(View.GONE);
            tvCustomerCardNo.setText(customerInfo.getCardNo());
            tvCustomerLevelName.setText(customerInfo.getMember_level_name());
            tvCustomerName.setText(customerInfo.getName());
            tvCustomerPhone.setText(customerInfo.getPhone());
            tvCustomerDob.setText(customerInfo.getDob());
        }
    }

    /**
     * Shows or hides the service charge, SST and rounding lines under the net total.
     */
    public void showNetDetail(boolean isShow) {
        isShowNetDetail = isShow;
        findViewById(R.id.ll_net_detail).setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; the change-customer button and the edit icon share one case.
        switch (v.getId()) {
            case R.id.btn_change_customer:
            case R.id.iv_edit_change_customer:
                Intent i = new Intent(this, ChangeCustomerDialog.class);
                // The whole receipt goes under the key "MainPosSystemActivity"; the result returns
                // through changeCustomerLauncher.
                i.putExtra("MainPosSystemActivity", receipt);
                changeCustomerLauncher.launch(i);
                break;
            case R.id.btn_open_non_exist_item:
                OpenNonExistItemDialog openNonExistItemDialog = new OpenNonExistItemDialog();
                openNonExistItemDialog.setCallback(new OpenNonExistItemDialog.IOpenNonExistItem() {
                    @Override
                    public void onOpenNonExistItemCallback(MdlCartProduct cartProduct) {
                        // Every open item shares the code "OPEN ITEM", so each goes in as its own line.
                        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(MainPosSystemActivity.this);
                        CartProduct_Constant.insertCartProductMdl(dataSqlHelper, cartProduct);
                        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                        refreshCart();
                    }
                });
                // The dialog's callback inserts the line and reloads the cart; the product list is
                // not refreshed here.
                openNonExistItemDialog.show(getSupportFragmentManager().beginTransaction(), OpenNonExistItemDialog.TAG);
                break;
            case R.id.btn_show_net_detail:
                showNetDetail(!isShowNetDetail);
                break;
            case R.id.btn_add_item:
                // On layouts without a pager this button changes nothing.
                if (viewPager != null) viewPager.setCurrentItem(1);
                break;
            case R.id.btn_pay:
                // Emptiness is judged from the loaded cart, not the database; a cart not yet
                // loaded counts as empty and shows the alert.
                if (currCart == null || currCart.getReceiptOut().getListProduct().size() == 0) {
                    Utils.showAlert(this, getString(R.string.lbl_alert), getString(R.string.message_cart_is_empty));
                    break;
                }
                Intent pay = new Intent(this, PosSystemPaymentActivity.class);
                // Only the receipt id is sent, under the key "PosSystemPaymentActivit"; the result
                // comes back through paymentLauncher.
                pay.putExtra("PosSystemPaymentActivit", receipt.getReceiptID());
                paymentLauncher.launch(pay);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Same emptiness rule as pay: a non-empty cart leaves the decision to
        // UtilsMain.alertOnExit with the access list.
        if (currCart != null && currCart.getReceiptOut().getListProduct().size() > 0) {
            UtilsMain.alertOnExit(this, this, receipt, listAccessControl);
        } else {
            // Nothing was sold on this receipt, so it is dropped without asking.
            DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
            CartReceipt_Constant.deleteReceiptRecordOnId(dataSqlHelper, receipt.getReceiptID());
            dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
            finish();
        }
    }

    // IActionMainPost

    @Override
    public void onCartProduct(MdlCartReceipt holdReceipt, MdlCartProduct mdlNewAddedCartProduct) {
        // The more-menu dialog gets the receipt and line as arguments and cannot be cancelled by
        // tapping outside.
        MoreMenuCartProductDialog moreMenu = new MoreMenuCartProductDialog();
        Bundle b = new Bundle();
        b.putParcelable(MoreMenuCartProductDialog.TAG_RECEIPT, holdReceipt);
        b.putParcelable(MoreMenuCartProductDialog.TAG_PRODUCT, mdlNewAddedCartProduct);
        moreMenu.setArguments(b);
        moreMenu.setCancelable(false);
        moreMenu.setIDoneMoreMenuCartProductDialog(new MoreMenuCartProductDialog.IDoneMoreMenuCartProductDialog() {
            @Override
            public void onMoreMenuCartProductDialog(String barcode) {
                refreshCart();
                // Uses the item code of the line passed in, not the barcode the dialog returns.
                refreshProductQuantity(mdlNewAddedCartProduct.getItemCode());
            }
        });
        moreMenu.show(getSupportFragmentManager().beginTransaction(), MoreMenuCartProductDialog.TAG);
    }

    @Override
    public void updateResponseCart(MdlCartReceipt holdReceipt, MdlCartProduct mdlNewAddedCartProduct, String strReason, int eAddedFrom, boolean isVoidFromCart, boolean isFromHoldItem) {
        // The cart is reloaded in every case; only the product row update depends on the flags.
        refreshCart();
        // A change made in the cart list is shown on the product list too; the product list
        // updates its own row.
        if (!isFromHoldItem && mdlNewAddedCartProduct != null)
            refreshProductQuantity(mdlNewAddedCartProduct.getItemCode());
    }

    @Override
    public void onVoidProductFromList(MdlCartReceipt holdReceipt, MdlCartProduct mdlVoidedCartProduct) {
        // Only onAllowed acts, so a refused or dismissed supervisor check leaves the cart as it
        // was.
        SupervisorCredentialDialog supervisorCredentialDialog = new SupervisorCredentialDialog();
        supervisorCredentialDialog.setCancelable(false);
        supervisorCredentialDialog.setISupervisorCredential(AccessControl_Constant.ACCESS_CONTROL.VOID_PRODUCT, new SupervisorCredentialDialog.IResultFromSupervisorCredential() {
            @Override
            public void onAllowed(String supervisorId) {
                DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(MainPosSystemActivity.this);
                // A line from the product list carries no row id: the row is found by code.
                MdlCartProduct line = mdlVoidedCartProduct.getId() > 0 ? mdlVoidedCartProduct :
                        CartProduct_Constant.getCartProductOnCodeAndReceiptId(dataSqlHelper, holdReceipt.getReceiptID(),
                                mdlVoidedCartProduct.getItemCode(), mdlVoidedCartProduct.getBarcode());
                // If no row matches the code, nothing is voided, but the cart and the product row
                // are still refreshed.
                if (line != null) {
                    CartProduct_Constant.voidProduct(dataSqlHelper, holdReceipt.getReceiptID(), line.getId(), line.getBarcode(), line.getGroupOfExchangeItem());
                }
                dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
                refreshCart();
                // Keyed by the item code passed in, so the product row is refreshed even when the
                // row was found by code.
                refreshProductQuantity(mdlVoidedCartProduct.getItemCode());
            }
        });
        supervisorCredentialDialog.show(getSupportFragmentManager().beginTransaction(), "SupervisorCredentialDia");
    }

    @Override
    public void onApplyDiscount(MdlCartReceipt holdReceipt, MdlCartProduct mdlDiscountedCartProduct) {
        // Two dialogs are chained: supervisor approval, then the discount entry; only a submitted
        // discount reloads the cart.
        SupervisorCredentialDialog supervisorCredentialDialog = new SupervisorCredentialDialog();
        supervisorCredentialDialog.setCancelable(false);
        supervisorCredentialDialog.setISupervisorCredential(AccessControl_Constant.ACCESS_CONTROL.APPLY_DISCOUNT, new SupervisorCredentialDialog.IResultFromSupervisorCredential() {
            @Override
            public void onAllowed(String supervisorId) {
                ApplyDiscountDialog applyDiscountDialog = new ApplyDiscountDialog();
                applyDiscountDialog.setCancelable(true);
                applyDiscountDialog.setDataRequired(holdReceipt, mdlDiscountedCartProduct);
                applyDiscountDialog.setSubmitApplyDiscountDialog(new ApplyDiscountDialog.ISubmitApplyDiscountDialog() {
                    @Override
                    public void onSubmitApplyDiscountDialog() {
                        // A discount changes prices, not quantities, so the product rows are not
                        // refreshed.
                        refreshCart();
                    }
                });
                applyDiscountDialog.show(getSupportFragmentManager().beginTransaction(), ApplyDiscountDialog.TAG);
            }
        });
        supervisorCredentialDialog.show(getSupportFragmentManager().beginTransaction(), "SupervisorCredentialDia");
    }

    @Override
    public void onSearchBarcode(String strBarcode) {
        // A null or empty scan does nothing.
        if (strBarcode == null || strBarcode.length() == 0) return;
        // GETProduct looks the barcode up for this receipt at the current price level and answers
        // through one of three callbacks.
        new GETProduct().requestComplete(this, new GETProduct.IGETProduct() {
            @Override
            public void onGETProduct(MdlProduct p) {
                refreshCart();
                refreshProductQuantity(p.getItemCode());
                // Focus goes back to the scanner field so the next scan lands in the cart.
                postCart.onSetFocusBarcodeScanner();
            }

            @Override
            public void onSetProductOpenItem(MdlProduct product) {
                // A product without a price is sold at a price typed in.
                OpenItemOnCartDialog openItemOnCartDialog = new OpenItemOnCartDialog();
                openItemOnCartDialog.setCancelable(false);
                openItemOnCartDialog.setBundle(new OpenItemOnCartDialog.IOpenItemOnCartCallback() {
                    @Override
                    public void onOpenItemOnCartCallback() {
                        refreshCart();
                        refreshProductQuantity(product.getItemCode());
                    }
                }, receipt.getReceiptID(), product);
                openItemOnCartDialog.show(getSupportFragmentManager().beginTransaction(), OpenItemOnCartDialog.TAG);
            }

            @Override
            public void onGETProductNotFound() {
                // The unknown-barcode alert cannot be cancelled by tapping outside; its submit
                // returns focus to the scanner.
                BasicAlertDialog basicAlertDialog = new BasicAlertDialog();
                basicAlertDialog.setCancelable(false);
                basicAlertDialog.setListener(new BasicAlertDialog.IClickBasicAlertDialog() {
                    @Override
                    public void onClickSubmitBasicAlertDialog() {
                        postCart.onSetFocusBarcodeScanner();
                    }
                });
                basicAlertDialog.show(getSupportFragmentManager().beginTransaction(), BasicAlertDialog.TAG);
            }
        }, receipt, strBarcode, priceLevel);
    }

    @Override
    public void onSearchProduct(String strBarcode) {
        // Guards calls that arrive before onCreate has created the loader.
        if (loaderProduct == null) return;
        // A null search becomes "", the same as the starting parameters; the filter is read from
        // the drawer at call time.
        loaderProduct.setParams(strBarcode == null ? "" : strBarcode, receipt.getReceiptID(), priceLevel, getFiltrationProduct());
        loaderProduct.startLoading();
    }

    @Override
    public void productLazyScrollPaging() {
        // Asks for the next page with the current parameters; onProductLoaded then appends it
        // because its page is above 0.
        loaderProduct.addCURRENT_PAGING();
        loaderProduct.startLoading();
    }

    @Override
    public void refreshCart() {
        if (loaderWholeCart == null) return;
        // Set on each call because startNewReceipt or readReceipt may have replaced the receipt.
        loaderWholeCart.setReceiptID(receipt.getReceiptID());
        loaderWholeCart.startLoading();
    }

    /**
     * Shows on the product list how many of an item the cart now holds, summed over its lines.
     */
    private void refreshProductQuantity(String itemCode) {
        // Sums every cart line with the same item code; for example, lines of 2 and 1.5 for one
        // item and 3 for another give the first item 3.5, and an item with no lines gets 0.
        if (itemCode == null) return;
        DownloadedDataSqlHelper dataSqlHelper = new DownloadedDataSqlHelper(this);
        List<MdlCartProduct> lines = CartProduct_Constant.getCartProductOnReceiptID(dataSqlHelper, receipt.getReceiptID());
        dataSqlHelper.closeDatabase(dataSqlHelper, TAG);
        float qty = 0;
        for (MdlCartProduct line : lines) {
            if (itemCode.equals(line.getItemCode())) qty += line.getQuantity();
        }
        // A new model carrying only the code and the summed quantity; the product list finds its
        // row from it.
        MdlCartProduct total = new MdlCartProduct();
        total.setItemCode(itemCode);
        total.setQuantity(qty);
        postProduct.updateItemInListView(total);
    }

    @Override
    public void onClickAddFilter() {
        // The filter drawer opens from the end side.
        mainDrawer.openDrawer(Gravity.END);
    }

    @Override
    public MdlFiltrationProduct getFiltrationProduct() {
        return filterProductFragment == null ? null : filterProductFragment.getCategoryFilter();
    }

    @Override
    public void onResetCategory() {
        // Clears the categories, then searches again with the current text so the cleared filter
        // applies.
        filterProductFragment.resetCategory();
        postProduct.onSearchProduct(postProduct.getSearchVal(), false);
    }

    @Override
    public void onKeyboard(boolean isShown) {
        // The footer gives its room to the soft keyboard on phones.
        if (llFooter != null) llFooter.setVisibility(isShown ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onSelectedPositionViewPager(int position) {
        if (viewPager != null) viewPager.setCurrentItem(position);
    }

    @Override
    public void onRefreshPager(int pageRefresh) {
        // pageRefresh is not read; the cart and the product list are both reloaded.
        refreshCart();
        onSearchProduct(postProduct.getSearchVal());
    }

    // FilterProductFragment.IFilterProductCallback

    @Override
    public void dismissFilterProduct() {
        // Unlocks the drawer, closes it, and searches again so the chosen filter takes effect.
        postProduct.setFilterOpen(false);
        mainDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mainDrawer.closeDrawer(Gravity.END);
        postProduct.onSearchProduct(postProduct.getSearchVal(), false);
    }

    // IRequestDownloadData

    @Override
    public void onRequestAppDownloadData() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        DownloadAllDataDialog downloadAllDataDialog = new DownloadAllDataDialog();
        downloadAllDataDialog.setIsReDownload(true, false);
        downloadAllDataDialog.setCompleteDownloadAllData(new DownloadAllDataDialog.ICompleteDownloadAllData() {
            @Override
            public void onCompleteDownloadAllData() {
                // Categories are reloaded from the new data before the product search runs.
                filterProductFragment.loadCategoryDepartment();
                onSearchProduct(postProduct.getSearchVal());
            }

            @Override
            public void onByPassDownloadAllData() {

            }
        });
        downloadAllDataDialog.show(ft, DownloadAllDataDialog.TAG);
    }

    // ViewPager.OnPageChangeListener

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The cart page keeps the barcode field ready for the scanner.
        if (position == 0) postCart.onSetFocusBarcodeScanner();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
