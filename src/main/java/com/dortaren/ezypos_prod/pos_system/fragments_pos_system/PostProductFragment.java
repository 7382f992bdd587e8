/*
 * Shows the POS product list with a search box, a filter button and a strip for the selected
 * category. Every search, filter, category reset, paging and keyboard event goes to the
 * IActionMainPost host set through setIActionMainPost. A search switches to a looping progress bar
 * and calls the host; results come back through setListView, which ends loading and fills the
 * PostProductAdapter. Tapping a product opens an update-modifier dialog or an add-to-cart dialog
 * as a child fragment, and their callbacks refresh the cart and the adapter rows. The adapter
 * takes the host value that is set when onCreateView runs.
 */
package com.dortaren.ezypos_prod.pos_system.fragments_pos_system;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.adapter.ProductCategoryAdapter;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.pos_system.filter.MdlCategoryDepartment;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;
import com.dortaren.ezypos_prod.pos_system.adapter.PostProductAdapter;
import com.dortaren.ezypos_prod.pos_system.dialog.AddToCartDialog;
import com.dortaren.ezypos_prod.pos_system.dialog.UpdateModifierToCartDialog;
import com.dortaren.ezypos_prod.pos_system.helper.IActionMainPost;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;

import java.util.List;

public class PostProductFragment extends Fragment implements View.OnClickListener, ProductCategoryAdapter.IClickListenerProductCategory, PostProductAdapter.IProductAdapterListener {
    public static final String TAG = "PostProductFragment";
    //    View
    private RecyclerView listView;
    private TextView tvAddFilter;
    private TextView tvCategory;
    private EditText etSearch;
    private Button btnSearch;
    private LinearLayout llProgressBar;
    private LinearLayout llNoProduct;
    private LinearLayout llCategory;
    private DrawerLayout mainLayout;
    //    Helper variable
    private IActionMainPost mainPost;
    private PostProductAdapter postProductAdapter;
    /**
     * The height gap between the root view and the main view, recorded on the first global layout;
     * 0 means it has not been recorded yet. Later gaps larger than this are read as the soft
     * keyboard taking space.
     */
    private int oriHeight = 0;
    /**
     * Updated only on phones, by the search box focus listener; keyboard detection in the layout
     * listener runs only while this is true.
     */
    private boolean searchHasFocus = false;
    private Context mContext;
    private ProgressBar progressBar;
    /**
     * Progress value cycled by the loading thread; the posted runnable reads it when it runs on
     * the main thread, not when it was posted.
     */
    private int status = 0;
    /**
     * Non-null while the loading animation runs; this stops startLoading(true) from starting a
     * second thread.
     */
    private Thread threadProgressBar = null;
    private LinearLayout llMainView;
    /**
     * Set true when the filter is opened from this screen. Only setFilterOpen or a new view resets
     * it.
     */
    private boolean isFilterOpen = false;
    /**
     * Cleared by every new search, and bottom-of-list paging is asked for only while it is true.
     * This class never sets it back to true.
     */
    public boolean isFirst = false;

    public void setIActionMainPost(IActionMainPost iActionMainPost) {
        mainPost = iActionMainPost;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Clicks the search button so a search from the host acts like a user tap: the keyboard is
     * hidden and the current text is searched. Exceptions, such as a call before the view exists,
     * are logged and not rethrown.
     */
    public void searchFromParent() {
        try {
            btnSearch.performClick();
        } catch (Exception ex) {
            Log.e(TAG, "searchFromParent: " + ex);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_post_product, container, false);
        setReenterTransition(true);
        mContext = v.getContext();
        // Reset on every view creation, because the fragment instance can outlive its view and
        // keep stale flags.
        searchHasFocus = false;
        isFilterOpen = false;

        llProgressBar = v.findViewById(R.id.ll_progress_bar);
        progressBar = v.findViewById(R.id.progress);
        llProgressBar.setVisibility(View.GONE);

        llCategory = (LinearLayout) v.findViewById(R.id.ll_category);
        tvCategory = (TextView) v.findViewById(R.id.tv_category);

        ImageView ivCategoryDelete = v.findViewById(R.id.iv_reset_category);
        ivCategoryDelete.setOnClickListener(this);

        llMainView = v.findViewById(R.id.ll_main_view_product);

        tvAddFilter = (TextView) v.findViewById(R.id.tv_filter);
        tvAddFilter.setOnClickListener(this);

//        btn filter
        Button btnFilter = v.findViewById(R.id.btn_filter);
        btnFilter.setOnClickListener(this);

//        Edit text search
        etSearch = (EditText) v.findViewById(R.id.et_search);

        llNoProduct = (LinearLayout) v.findViewById(R.id.ll_no_product);
        // Start state: the no-product panel is shown, and the list and progress bar stay hidden
        // until results arrive.
        llNoProduct.setVisibility(View.VISIBLE);

        listView = (RecyclerView) v.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(v.getContext(), LinearLayoutManager.VERTICAL, false));
        listView.setHasFixedSize(true);
        listView.setVisibility(View.GONE);

        // Runs after llCategory and tvCategory are found, since it writes to both. With no host
        // set yet, the strip is hidden.
        refreshShowCategorySelected();

        btnSearch = (Button) v.findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager in = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the search so it does not cover the results.
                in.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                onSearchProduct(etSearch.getText().toString(), false);
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is handled. Other actions return false so the default
                // editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Clearing focus fires the focus listener, which on phones tells the host the
                    // keyboard is closed.
                    etSearch.clearFocus();
                    InputMethodManager in = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                    onSearchProduct(etSearch.getText().toString(), false);
                    return true;
                }
                return false;
            }
        });

        // The adapter gets the host reference held at this point, so setIActionMainPost has to
        // come first for the adapter to see it.
        postProductAdapter = new PostProductAdapter(v.getContext(), new DownloadedDataSqlHelper(mContext), mainPost, this);
        listView.setAdapter(postProductAdapter);

        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Tablets skip keyboard reporting completely.
                if (!getResources().getBoolean(R.bool.is_tablet)) {
                    searchHasFocus = hasFocus;
                    if (hasFocus) {
                        mainPost.onKeyboard(true);
                    } else {
                        mainPost.onKeyboard(false);
                    }
                }
            }
        });

        llMainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (!getResources().getBoolean(R.bool.is_tablet)) {
                    // Example: on the first layout the root is 2000 px and the main view is 1800
                    // px, so oriHeight becomes 200. When the keyboard opens and the main view
                    // shrinks to 1100 px, the gap is 900, which is above 200. If Utils also
                    // reports the keyboard visible, the host gets onKeyboard(true). A gap of 200
                    // or less sends onKeyboard(false).
                    int heightDiff = llMainView.getRootView().getHeight() - llMainView.getHeight();
                    if (oriHeight == 0) {
                        oriHeight = heightDiff;
                    } else if (searchHasFocus) {
                        if (heightDiff > oriHeight) {
                            if (Utils.isSystemKeyboardVisible(v.getContext())) {
                                mainPost.onKeyboard(true);
                            }
                        } else {
                            mainPost.onKeyboard(false);
                        }
                    }
                }
            }
        });

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) being false means the list cannot move further down, so
                // the bottom has been reached once scrolling settles to idle.
                boolean isLastPosition = !recyclerView.canScrollVertically(1) && newState == RecyclerView.SCROLL_STATE_IDLE;
                if (isLastPosition && isFirst) {
                    mainPost.productLazyScrollPaging();
                }
            }
        });

        return v;
    }

    /**
     * Shows the host filtration's category description, or hides the strip when there is no host
     * or no filtration. Exceptions are logged, not rethrown.
     */
    public void refreshShowCategorySelected() {
        try {
            if (mainPost == null) {
                llCategory.setVisibility(View.GONE);
            } else {
                if (mainPost.getFiltrationProduct() != null) {
                    MdlCategoryDepartment categorySelected = mainPost.getFiltrationProduct().getCategory();
                    llCategory.setVisibility(View.VISIBLE);
                    tvCategory.setText(categorySelected.getDesc());
                } else {
                    llCategory.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "refreshShowCategorySelected: " + ex);
        }
    }

    @Override
    public View getView() {
        return super.getView();
    }

    /**
     * Sets the text only and does not start a search. A call before the view exists is logged.
     */
    public void setSearchText(String search) {
        try {
            etSearch.setText(search);
        } catch (Exception ex) {
            Log.e(TAG, "setSearchTest: " + ex);
        }
    }

    /**
     * Progress bar
     */
    public void startLoading(boolean isStartLoading) {
        // True hides the no-product panel and the list and shows the progress bar. It starts one
        // background thread if none is running, which adds 1 to status every 16 ms. At 99 the
        // value wraps to 0, so the values posted are 1 to 98, then 0, and again (about 1.6 s per
        // cycle). The condition status < 100 never ends the loop, so only an interrupt stops it.
        if (isStartLoading) {
            llNoProduct.setVisibility(View.GONE);
            llProgressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            if (threadProgressBar == null) {
                threadProgressBar = new Thread(() -> {
                    while (status < 100) {
                        status += 1;
                        if (status == 99) {
                            status = 0;
                        }
                        // Each step is posted to the main looper because the progress bar view
                        // must be updated on the UI thread.
                        new Handler(Looper.getMainLooper()).post(() -> progressBar.setProgress(status));
                        try {
                            Thread.sleep(16);
                        } catch (final InterruptedException e) {
                            // Restores the interrupt flag and ends the thread, which is how
                            // startLoading(false) stops the animation.
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                });
                threadProgressBar.start();
            }
        } else {
            // The views are switched back only when a thread was running. A second false call, or
            // one with no earlier true call, leaves visibility unchanged. The list is shown even
            // when empty; hideNoProduct decides between the list and the empty panel.
            status = 0;
            if (threadProgressBar != null) {
                threadProgressBar.interrupt();
                threadProgressBar = null;
                llProgressBar.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    public String getSearchVal() {
        return etSearch.getText().toString();
    }

    /**
     * on search product
     */
    public void onSearchProduct(String searchVal, boolean isAlert) {
        // Paging is turned off until something outside this class sets isFirst again, so a scroll
        // to the bottom during a new search does not page the old results.
        isFirst = false;
        startLoading(true);
        // The host runs the query; results are expected back through setListView.
        mainPost.onSearchProduct(searchVal);
    }
    /**
     * show list view products
     */
    public void setListView(MdlCartReceipt receipt, List<MdlProduct> listProduct) {
        try {
            // Ends the loading state first, then refreshes the category strip, since the host's
            // filtration may have changed with this search.
            startLoading(false);
            refreshShowCategorySelected();
            postProductAdapter.setListItem(receipt, listProduct);
        } catch (Exception ex) {
            Log.e(TAG, "setListView: " + ex);
        }
    }

    public void updateListView(List<MdlProduct> listProduct) {
        // Passes the list to the adapter without touching the loading state or the category strip.
        postProductAdapter.updateListItem(listProduct);
    }

    /**
     * Returns 0 before onCreateView has built the adapter.
     */
    public int getCountInListView() {
        if (postProductAdapter != null) {
            return postProductAdapter.getItemCount();
        }
        return 0;
    }

    public void hideNoProduct(boolean isOn) {
        // True shows the list and hides the empty panel; false does the opposite.
        llNoProduct.setVisibility(isOn ? View.GONE : View.VISIBLE);
        listView.setVisibility(isOn ? View.VISIBLE : View.GONE);
    }

    public void updateItemInListView(MdlCartProduct cartProduct) {
        // A null cart product is ignored.
        if (cartProduct != null) {
            postProductAdapter.updateItemInList(cartProduct);
        }
    }

    @Override
    public void onClickCategoryProduct(MdlCategoryDepartment categoryDepartment) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The filter text and the filter button both open the filter, and the flag records
            // that it is open for isFilterOpen callers.
            case R.id.tv_filter:
            case R.id.btn_filter:
                isFilterOpen = true;
                mainPost.onClickAddFilter();
                break;
            case R.id.iv_reset_category:
                mainPost.onResetCategory();
                break;
        }
    }

    public boolean isFilterOpen() {
        return isFilterOpen;
    }

    public void setFilterOpen(boolean filterOpen) {
        isFilterOpen = filterOpen;
    }

    @Override
    public void onItemProductAdapterListener(MdlProduct item, int position) {
//        check the product have a modifier already in cart
//        true - go to update modifier
//        false - go to add to cart
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // The update dialog opens only when the product has modifiers and some quantity is already
        // in the cart. For example, count_modifier 2 with quantityInCart 0 opens the add-to-cart
        // dialog instead.
        if (item.getCount_modifier() > 0 && item.getQuantityInCart() > 0) {
            final UpdateModifierToCartDialog updateModifierToCart = new UpdateModifierToCartDialog();
            updateModifierToCart.setCallback(new UpdateModifierToCartDialog.IUpdateModifierToCartCallback() {
                @Override
                public void UpdateModifierToCartRefreshCartCallback(String itemCode, float qty, String uniqueId) {
                    mainPost.refreshCart();
                    // The dialog reports a float quantity that is rounded for the adapter: 2.4
                    // becomes 2 and 2.5 becomes 3.
                    postProductAdapter.updateItemQuantity(itemCode, Math.round(qty), uniqueId);
                }

                @Override
                public void createNewOrderUpdateModifierToCartRefreshCart(MdlProduct mdlProduct) {
                    // Opens an add-to-cart dialog from the update dialog, built from the tapped
                    // item and its list position with the same bundle keys as the other branch.
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    AddToCartDialog addToCart = new AddToCartDialog();
                    // Not cancelable, so back or an outside touch cannot dismiss it without the
                    // dialog's own actions.
                    addToCart.setCancelable(false);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("AddToCartDialog", item);
                    bundle.putInt("AddToCartPosition", position);
                    addToCart.setArguments(bundle);
                    addToCart.setCallback(new AddToCartDialog.IAddToCart() {
                        @Override
                        public void onAddToCart(int position, MdlCartProduct cartProduct) {
                            // The adapter gets the position the dialog reports, with null as its
                            // second argument.
                            postProductAdapter.onActionReadyPostProductAdapter(position, null, cartProduct);
                        }
                    });
                    addToCart.show(ft, "AddToCartDialog");
                }
            });
            Bundle bundle = new Bundle();
            bundle.putParcelable("UpdateModifierToCartDia", item);
            updateModifierToCart.setArguments(bundle);
            updateModifierToCart.show(ft, "UpdateModifierToCartDia");
        } else {
            // A product without modifiers, or not yet in the cart, goes straight to the
            // add-to-cart dialog.
            AddToCartDialog addToCart = new AddToCartDialog();
            addToCart.setCancelable(false);
            Bundle bundle = new Bundle();
            bundle.putParcelable("AddToCartDialog", item);
            bundle.putInt("AddToCartPosition", position);
            addToCart.setArguments(bundle);
            addToCart.setCallback(new AddToCartDialog.IAddToCart() {
                @Override
                public void onAddToCart(int position, MdlCartProduct cartProduct) {
                    postProductAdapter.onActionReadyPostProductAdapter(position, null, cartProduct);
                }
            });
            addToCart.show(ft, "AddToCartDialog");
        }
    }
}
