/*
 * Shows the current receipt's cart lines and a barcode entry field, and passes searches, deletions
 * and quantity edits on to the database and to the IActionMainPost host. Barcodes entered through
 * a keyboard action or the search button go to onSearchBarcode, and the field is then cleared. On
 * phones, a focus listener and a global-layout listener share searchHasFocus and together report
 * the soft keyboard to the host. setListView posts new rows onto the main thread, and
 * onEditQuantity opens a dialog whose result updates the stored quantity before one adapter row is
 * refreshed.
 */
package com.dortaren.ezypos_prod.pos_system.fragments_pos_system;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.helper.IScanBarcodeAction;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.pos_system.adapter.PostCartAdapter;
import com.dortaren.ezypos_prod.pos_system.dialog.ApplyQuantityOverCartDialog;
import com.dortaren.ezypos_prod.pos_system.helper.IActionMainPost;
import com.dortaren.ezypos_prod.pos_system.helper.IOptionPostCart;
import com.dortaren.ezypos_prod.sqlite_helper.DownloadedDataSqlHelper;
import com.dortaren.ezypos_prod.sqlite_helper.cart_package.CartProduct_Constant;

import java.util.List;

public class PostCartFragment extends Fragment implements IOptionPostCart, IScanBarcodeAction, PostCartAdapter.IPostCartAdapter, View.OnClickListener {
    public static final String TAG = "PostCartFragment";

    public Context context;
    private RecyclerView listView;
    private PostCartAdapter postCartAdapter;

    private LinearLayout llMainView;
    private EditText etSearchBarcode;
    private ImageView btnSearchBarcode;

    /**
     * The adapter receives this value when the view is built, so setIActionMainPost must run
     * before onCreateView or the adapter receives null.
     */
    private IActionMainPost iActionMainPost;
    private DownloadedDataSqlHelper downloadedDataSqlHelper;

    /**
     * Baseline of root height minus main-view height, where 0 means not yet measured.
     * searchHasFocus is written by the focus listener and read by the layout listener.
     */
    private int oriHeight = 0;
    private boolean searchHasFocus = false;

    public PostCartFragment() {
    }

    public void setIActionMainPost(IActionMainPost iActionMainPost) {
        this.iActionMainPost = iActionMainPost;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_post_cart, container, false);
        setReenterTransition(true);
        context = v.getContext();
        // Reset on each view creation, so a recreated view does not start with a stale focus flag.
        searchHasFocus = false;

        llMainView = v.findViewById(R.id.ll_main_view);
        etSearchBarcode = v.findViewById(R.id.et_barcode);
        btnSearchBarcode = v.findViewById(R.id.btn_search_barcode);
        btnSearchBarcode.setOnClickListener(this);

        downloadedDataSqlHelper = new DownloadedDataSqlHelper(context);
        listView = v.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        listView.setHasFixedSize(true);
        postCartAdapter = new PostCartAdapter(context, this, this, iActionMainPost, this);
        listView.setAdapter(postCartAdapter);

        etSearchBarcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_ACTION_SEND consumes the event. IME_NULL, which a hardware Enter key
                // produces, runs the same search but returns false, so the key event is not marked
                // handled. Unlike the search button, both paths send the text even when it is
                // empty.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    etSearchBarcode.clearFocus();

                    InputMethodManager in = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(etSearchBarcode.getWindowToken(), 0);

                    iActionMainPost.onSearchBarcode(etSearchBarcode.getText().toString());
                    etSearchBarcode.setText("");
                    return true;
                } else if (actionId == EditorInfo.IME_NULL) {
                    etSearchBarcode.clearFocus();

                    InputMethodManager in = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(etSearchBarcode.getWindowToken(), 0);

                    iActionMainPost.onSearchBarcode(etSearchBarcode.getText().toString());
                    etSearchBarcode.setText("");
                }
                return false;
            }
        });

        etSearchBarcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Keyboard reporting runs only on phones, and only once a host is set.
                if (!getResources().getBoolean(R.bool.is_tablet)) {
                    if (iActionMainPost != null) {
                        searchHasFocus = hasFocus;
                        if (hasFocus)
                            iActionMainPost.onKeyboard(true);
                        else
                            iActionMainPost.onKeyboard(false);
                    }
                }
            }
        });

        // Detects the soft keyboard by comparing the root height with the first measured difference
        llMainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!getResources().getBoolean(R.bool.is_tablet)) {
                    if (iActionMainPost != null) {
                        int heightDiff = llMainView.getRootView().getHeight() - llMainView.getHeight();

                        // Example: a root of 1920 and a main view of 1800 give a first difference
                        // of 120, which becomes the baseline. With the field focused, a main view
                        // shrunk to 1100 gives 820, above 120, so the host hears true if the
                        // system reports a keyboard. A difference of 120 or less reports false. A
                        // first difference of 0 leaves the baseline unset for the next pass.
                        if (oriHeight == 0)
                            oriHeight = heightDiff;
                        else if (searchHasFocus) {
                            if (heightDiff > oriHeight) {
                                if (Utils.isSystemKeyboardVisible(v.getContext()))
                                    iActionMainPost.onKeyboard(true);
                            } else {
                                iActionMainPost.onKeyboard(false);
                            }
                        }
                    }
                }
            }
        });
        return v;
    }

    public void setListView(MdlCartReceipt receipt, List<MdlCartProduct> data) {
        // Null data is ignored. The update is posted to the main looper so callers may run on any
        // thread, and an adapter exception is logged rather than thrown.
        if (data != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    postCartAdapter.setListItem(receipt, data);
                } catch (Exception e) {
                    Log.e(TAG, "setListView: " + e);
                }
            });
        }
    }

    @Override
    public void onDeleteItem(MdlCartReceipt receipt, MdlCartProduct mdl) {
        // The stored record is deleted first, and then the host is asked to refresh pager page 1.
        downloadedDataSqlHelper.deleteCartRecordOnProduct(receipt, mdl);
        iActionMainPost.onRefreshPager(1);
    }

    @Override
    public void onScanAction() {

    }

    @Override
    public void onEditQuantity(int position, MdlCartReceipt receipt, MdlCartProduct product) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        Bundle bundleQty = new Bundle();
        ApplyQuantityOverCartDialog applyQuantityOverCartDialog = new ApplyQuantityOverCartDialog();
        // The dialog opens with the current quantity as a float and cannot be dismissed by back or
        // an outside touch; its result comes back as an int.
        bundleQty.putFloat("ApplyQuantityOverCartQty", product.getQuantity());
        applyQuantityOverCartDialog.setArguments(bundleQty);
        applyQuantityOverCartDialog.setCancelable(false);

        applyQuantityOverCartDialog.setApplyQuantityOverCart(receipt, product, new ApplyQuantityOverCartDialog.IApplyQuantityOverCart() {
            @Override
            public void onDoneApplyQuantityOverCart(MdlCartReceipt receipt, MdlCartProduct product, int qty) {
                // Writes the new quantity to the database first, then refreshes only the row at
                // position, matched by receipt ID, product ID, item code and barcode.
                CartProduct_Constant.updateCartProductQuantity(downloadedDataSqlHelper, receipt, product, qty);
                postCartAdapter.refreshEditQuantity(position, receipt.getReceiptID(), product.getId(), product.getItemCode(), product.getBarcode());
            }
        });

        applyQuantityOverCartDialog.show(ft, "ApplyQuantityOverCart");
    }

    @Override
    public void onClick(View v) {
        // Only the search button is registered for this listener, and an empty field sends
        // nothing.
        if (!etSearchBarcode.getText().toString().equals("")) {
            iActionMainPost.onSearchBarcode(etSearchBarcode.getText().toString());
            etSearchBarcode.setText("");
        }
    }

    public void onSetFocusBarcodeScanner() {
        // If the view hasn't been created yet, etSearchBarcode is null and the resulting exception
        // is ignored.
        try {
            etSearchBarcode.requestFocus();
        } catch (Exception e) {

        }
    }
}
