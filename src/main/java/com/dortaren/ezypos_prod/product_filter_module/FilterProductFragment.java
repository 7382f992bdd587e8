/*
 * Hosts a two-tab pager where the user picks one product filter, either a category or a
 * department, and reports the choice to its host. The host calls setCallback before the view is
 * built, because onCreateView passes the download callback to both pages at that point.
 * onCreateView builds or recovers the two ProductFilterPageFragment pages, then starts two loaders
 * whose results fill each page's list. A tap on a page item comes back through
 * onCallbackProductFilterPage, which clears the other page and asks the host to dismiss. The host
 * then reads the choice with getCategoryFilter.
 */
package com.dortaren.ezypos_prod.product_filter_module;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.tabs.TabLayout;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.adapter.CustomPagerAdapter;
import com.dortaren.ezypos_prod.adapter.ProductCategoryAdapter;
import com.dortaren.ezypos_prod.custom_views.NonSwipeableViewPager;
import com.dortaren.ezypos_prod.helper.IRequestDownloadData;
import com.dortaren.ezypos_prod.models.pos_system.filter.ETypeFilter;
import com.dortaren.ezypos_prod.models.pos_system.filter.MdlCategoryDepartment;
import com.dortaren.ezypos_prod.models.pos_system.filter.MdlFiltrationProduct;
import com.dortaren.ezypos_prod.sqlite_helper.request.LoaderProductCategory;
import com.dortaren.ezypos_prod.sqlite_helper.request.LoaderProductDepartment;

import java.util.List;

/**
 * Keeps both pages in fields, so the loader callbacks, the reset button and getCategoryFilter all
 * reach the same instances the pager shows.
 */
public class FilterProductFragment extends Fragment implements View.OnClickListener, ProductCategoryAdapter.IClickListenerProductCategory, ProductFilterPageFragment.ICallbackProductFilterPage {

    public static final String TAG = "FilterProductFragment";
    private Context context;
    /**
     * Null until setCallback is called. While it is null, page taps neither clear the other page
     * nor dismiss.
     */
    private IFilterProductCallback callback;
    private ProductFilterPageFragment category;
    private ProductFilterPageFragment department;
    private IRequestDownloadData requestDownloadDataCallback;

    LoaderProductCategory loaderProductCategory;
    LoaderProductDepartment loaderProductDepartment;

    public interface IFilterProductCallback {
        void dismissFilterProduct();
    }

    public FilterProductFragment() {
        //empty constructor
    }

    /**
     * Must run before onCreateView, because the download callback is copied into each page there.
     * A later call leaves the pages with the old value.
     */
    public void setCallback(IFilterProductCallback callback, IRequestDownloadData requestDownloadDataCallback) {
        this.callback = callback;
        this.requestDownloadDataCallback = requestDownloadDataCallback;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_filter_product, container, false);
        this.context = v.getContext();

        TabLayout tabLayout = v.findViewById(R.id.tab_layout);
        NonSwipeableViewPager viewPager = v.findViewById(R.id.view_pager);
        // Keeps both pages alive, so their adapters, and any selection in them, survive switching
        // tabs.
        viewPager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(viewPager);

        // After a restore the child manager already holds the pages that the pager shows, so those
        // are the ones given callbacks and data.
        category = (ProductFilterPageFragment) getChildFragmentManager().findFragmentByTag(CustomPagerAdapter.pageTag(R.id.view_pager, 0));
        if (category == null) category = new ProductFilterPageFragment();
        // Runs on every view creation. It also replaces the page's list with an empty one until
        // the loader delivers.
        category.setDataFilter(
                this,
                requestDownloadDataCallback,
                ETypeFilter.CATEGORY
        );

        department = (ProductFilterPageFragment) getChildFragmentManager().findFragmentByTag(CustomPagerAdapter.pageTag(R.id.view_pager, 1));
        if (department == null) department = new ProductFilterPageFragment();
        department.setDataFilter(
                this,
                requestDownloadDataCallback,
                ETypeFilter.DEPARTMENT
        );

        // Pages are added in tab order, category at 0 and department at 1, matching the tags
        // searched above.
        CustomPagerAdapter pagerAdapter = new CustomPagerAdapter(getChildFragmentManager());
        pagerAdapter.AddFragment(category, "Category");
        pagerAdapter.AddFragment(department, "Department");
        viewPager.setAdapter(pagerAdapter);

        v.findViewById(R.id.btn_reset).setOnClickListener(this);

        // The callbacks are attached on every creation, so restored pages get their lists too; the
        // explicit starts are needed only on a fresh creation.
        // The casts hold only when onCreateLoader runs here. If a loader with the same id
        // already exists in this LoaderManager, that existing instance is returned instead.
        loaderProductCategory = (LoaderProductCategory) LoaderManager.getInstance(this).initLoader(
                0xFF09,
                null,
                new LoaderManager.LoaderCallbacks<List<MdlCategoryDepartment>>() {
                    @NonNull
                    @Override
                    public Loader<List<MdlCategoryDepartment>> onCreateLoader(int id, @Nullable Bundle args) {
                        return new LoaderProductCategory(requireContext());
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<List<MdlCategoryDepartment>> loader, List<MdlCategoryDepartment> data) {
                        // Reads the field, not a captured local, so the result reaches whichever
                        // page instance the current view uses.
                        category.setListFilter(data);
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<List<MdlCategoryDepartment>> loader) {

                    }
                }
        );

        // Uses a different id from the category loader, so LoaderManager keeps the two apart. With
        // the same id it would hand back the category loader instead.
        loaderProductDepartment = (LoaderProductDepartment) LoaderManager.getInstance(this).initLoader(
                0xFF02,
                null,
                new LoaderManager.LoaderCallbacks<List<MdlCategoryDepartment>>() {
                    @NonNull
                    @Override
                    public Loader<List<MdlCategoryDepartment>> onCreateLoader(int id, @Nullable Bundle args) {
                        return new LoaderProductDepartment(requireContext());
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<List<MdlCategoryDepartment>> loader, List<MdlCategoryDepartment> data) {
                        department.setListFilter(data);
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<List<MdlCategoryDepartment>> loader) {

                    }
                }
        );
        if (savedInstanceState == null) {
            loaderProductCategory.startLoading();
            loaderProductDepartment.startLoading();
        }

        return v;
    }

    @Override
    public void onClickCategoryProduct(MdlCategoryDepartment item) {

    }

    @Override
    public void onCallbackProductFilterPage(ETypeFilter typeFilter) {
        // Both the cross-reset and the dismiss are skipped while no host callback is set.
        if (callback != null) {
            // A pick in one tab clears the other tab, so at most one page holds a selection when
            // getCategoryFilter reads them.
            switch (typeFilter) {
                case CATEGORY:
                    department.resetFilter();
                    break;
                case DEPARTMENT:
                    category.resetFilter();
                    break;
            }
            callback.dismissFilterProduct();
        }
    }

    /**
     * Returns the category page's choice if it has one, otherwise the department page's choice,
     * otherwise null. It also returns null before both pages exist. For example, with category A
     * picked and no department picked, the result is a CATEGORY filter for A.
     */
    public MdlFiltrationProduct getCategoryFilter() {
        if (category != null && department != null) {
            MdlFiltrationProduct res = null;
            if (category.getCategoryFilter() != null) {
                res = category.getCategoryFilter();
            } else if (department.getCategoryFilter() != null) {
                res = department.getCategoryFilter();
            }
            Log.d(TAG, "getCategoryFilter: " + res);
            return res;
        }

        return null;
    }

    /**
     * Clears both pages. Does nothing until both pages have been created.
     */
    public void resetCategory(){
        if (category != null && department != null) {
            category.resetFilter();
            department.resetFilter();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reset:
                // Clears both selections, then closes the filter the same way a pick does.
                resetCategory();
                if (callback != null) {
                    callback.dismissFilterProduct();
                }
                break;
        }
    }

    /**
     * Reloads both lists on demand. The null checks cover calls made before onCreateView has
     * created the loaders.
     */
    public void loadCategoryDepartment(){
        if (loaderProductCategory != null) loaderProductCategory.startLoading();
        if (loaderProductDepartment != null) loaderProductDepartment.startLoading();
    }
}
