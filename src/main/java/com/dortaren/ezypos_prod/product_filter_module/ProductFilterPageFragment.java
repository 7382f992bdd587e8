/*
 * Shows one filter list, either categories or departments, as a two-column grid and forwards taps
 * to the parent. The parent must call setDataFilter before the view is built, because onCreateView
 * reads the list and the download callback it sets. setListFilter can come before or after the
 * view exists, since it updates both the stored list and any live adapter. The adapter keeps the
 * chosen item, which is read back through getCategoryFilter.
 */
package com.dortaren.ezypos_prod.product_filter_module;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.adapter.ProductCategoryAdapter;
import com.dortaren.ezypos_prod.helper.IRequestDownloadData;
import com.dortaren.ezypos_prod.models.pos_system.filter.ETypeFilter;
import com.dortaren.ezypos_prod.models.pos_system.filter.MdlCategoryDepartment;
import com.dortaren.ezypos_prod.models.pos_system.filter.MdlFiltrationProduct;

import java.util.ArrayList;
import java.util.List;

public class ProductFilterPageFragment extends Fragment implements ProductCategoryAdapter.IClickListenerProductCategory {

    public static final String TAG = "ProductFilterPageFragme";
    private ICallbackProductFilterPage callback;
    /**
     * Replaced by setDataFilter and by each setListFilter call. onCreateView shows whatever list
     * is here at that moment.
     */
    private List<MdlCategoryDepartment> listFilter;
    private ProductCategoryAdapter categoryAdapter;
    private ETypeFilter typeFilter;
    private IRequestDownloadData requestDownloadDataCallback;
    private Button btnSync;
    private LinearLayout llNoDataFound;

    public interface ICallbackProductFilterPage {
        void onCallbackProductFilterPage(ETypeFilter typeFilter);
    }

    public void setDataFilter(ICallbackProductFilterPage callback, IRequestDownloadData requestDownloadDataCallback, ETypeFilter typeFilter) {
        this.typeFilter = typeFilter;
        this.callback = callback;
        this.requestDownloadDataCallback = requestDownloadDataCallback;
        // Starts empty, so onCreateView can show the no-data panel before any loader result
        // arrives.
        this.listFilter = new ArrayList<>();
    }

    public void setListFilter(List<MdlCategoryDepartment> data) {
        listFilter = data;
        if (categoryAdapter != null) {
            categoryAdapter.setListItem(data);
        }
        // An empty list shows the no-data panel; any item hides it.
        if (llNoDataFound != null) llNoDataFound.setVisibility(data.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Wraps the adapter's current pick with this page's filter type. Returns null when nothing is
     * picked, or when the view, and so the adapter, does not exist yet.
     */
    public MdlFiltrationProduct getCategoryFilter() {
        if (categoryAdapter != null) {
            if (categoryAdapter.getSelectedCategory() != null) {
                return new MdlFiltrationProduct(typeFilter, categoryAdapter.getSelectedCategory());
            } else {
                return null;
            }
        }
        return null;
    }

    public void resetFilter() {
        if (categoryAdapter != null) {
            categoryAdapter.resetSelected();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_product_filter_page, container, false);

        RecyclerView listView = v.findViewById(R.id.list_view);
        listView.setLayoutManager(new GridLayoutManager(v.getContext(), 2));
        listView.setHasFixedSize(true);
        // A new adapter is made for each view creation, so any selection is lost when the view is
        // rebuilt.
        categoryAdapter = new ProductCategoryAdapter(v.getContext(), this);
        listView.setAdapter(categoryAdapter);
        categoryAdapter.setListItem(listFilter);

        llNoDataFound = v.findViewById(R.id.ll_no_data);
        llNoDataFound.setVisibility(listFilter.size() == 0 ? View.VISIBLE : View.GONE);

        v.findViewById(R.id.btn_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the callback given in setDataFilter, which must be set before this
                // button is tapped.
                requestDownloadDataCallback.onRequestAppDownloadData();
            }
        });

        return v;
    }

    @Override
    public void onClickCategoryProduct(MdlCategoryDepartment item) {
        // The tapped item is not passed on. The parent learns only which page was used and reads
        // the pick through getCategoryFilter.
        callback.onCallbackProductFilterPage(typeFilter);
    }
}
