/*
 * Full-screen dialog that loads the open items through a loader, filters them as the user types,
 * and lets each row open ApplyOpenItemDialog to edit its prices. The loader result fills the
 * adapter once. When ApplyOpenItemDialog reports a saved item, the row with the same item code is
 * refreshed in place. The context and adapter fields are set in onCreateView and shared by the
 * search watcher, the loader callbacks and the click handler, so none of these may run before the
 * view is created.
 */
package com.dortaren.ezypos_prod.ezypos_module.open_item_module.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.ezypos_module.open_item_module.adapter.ApplyOpenItemPriceAdapter;
import com.dortaren.ezypos_prod.ezypos_module.open_item_module.request.ApplyOpenItemLoader;
import com.dortaren.ezypos_prod.models.pos_system.MdlProductOpenItem;

import java.util.List;

/**
 * The open items (products sold without a catalogue price) with a search box; Set price opens
 * ApplyOpenItemDialog, where the price of each price level is kept.
 */
public class OpenItemPriceListDialog extends DialogFragment implements ApplyOpenItemPriceAdapter.IClickApplyOpenItemPrice {
    public static final String TAG = "OpenItemPriceListDialog";

    private Context context;
    private ApplyOpenItemPriceAdapter adapter;

    /**
     * The window size can only be changed here, once the dialog's window exists. With no dialog or
     * window the method returns and leaves the size alone.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() == null || getDialog().getWindow() == null)
            return;
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_open_item_price_list, container, false);
        context = v.getContext();

        RecyclerView listView = v.findViewById(R.id.list_view);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // The adapter is kept in a field because the search watcher, the loader callback and the
        // price-dialog listener all reach it later.
        listView.setAdapter(adapter = new ApplyOpenItemPriceAdapter(context, this));

        ((EditText) v.findViewById(R.id.et_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change re-runs the adapter's filter with the whole current text, not just
                // the typed characters.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        v.findViewById(R.id.btn_close).setOnClickListener(view -> dismissAllowingStateLoss());

        // initLoader keeps an existing loader with this id across configuration changes, so
        // onLoadFinished can deliver the same data again to a newly created view.
        LoaderManager.getInstance(this).initLoader(ApplyOpenItemLoader.TAG_REQUEST, null, new LoaderManager.LoaderCallbacks<List<MdlProductOpenItem>>() {
            @NonNull
            @Override
            public Loader<List<MdlProductOpenItem>> onCreateLoader(int id, @Nullable Bundle args) {
                return new ApplyOpenItemLoader(context);
            }

            @Override
            public void onLoadFinished(@NonNull Loader<List<MdlProductOpenItem>> loader, List<MdlProductOpenItem> data) {
                // Rows are added only to an empty adapter, so a repeated delivery does not add the
                // list a second time. A null result leaves the list as it is.
                if (data != null && adapter.getItemCount() == 0) adapter.addItem(data);
            }

            @Override
            public void onLoaderReset(@NonNull Loader<List<MdlProductOpenItem>> loader) {

            }
        });
        return v;
    }

    @Override
    public void onClickApplyOpenItemPrice(MdlProductOpenItem item) {
        // The item is passed as a Parcelable under the child dialog's TAG key.
        // setCancelable(false) stops back presses and outside taps from dismissing that dialog.
        ApplyOpenItemDialog applyOpenItemDialog = new ApplyOpenItemDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ApplyOpenItemDialog.TAG, item);
        applyOpenItemDialog.setArguments(bundle);
        applyOpenItemDialog.setCancelable(false);
        applyOpenItemDialog.setResponseListener(new ApplyOpenItemDialog.IApplyOpenItem() {
            @Override
            public void onResponseApplyOpenItem(MdlProductOpenItem item) {
                // Only the row whose item code matches the returned item is redrawn; the rest of
                // the list, and any active filter, stay as they are.
                adapter.refreshItemOnItemCode(item);
            }
        });
        // Showing it through the child fragment manager ties the price dialog to this dialog's
        // lifecycle.
        applyOpenItemDialog.show(getChildFragmentManager().beginTransaction(), ApplyOpenItemDialog.TAG);
    }
}
