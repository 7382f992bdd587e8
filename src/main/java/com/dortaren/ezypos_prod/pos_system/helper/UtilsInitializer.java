/*
 * Moves the view wiring of the main point-of-sale activity into one static method that writes
 * straight into the activity's fields. It mounts the filter fragment in a drawer as wide as the
 * screen and ties the drawer lock to the product fragment's filter flag. It zeroes the cart
 * totals, binds the customer views, and then picks a layout from the is_tablet resource: fragments
 * placed directly on tablets, or a two-page tabbed ViewPager on phones. postCart and postProduct
 * must be set before the call, because the phone branch uses both at once and the drawer listeners
 * read postProduct later.
 */
package com.dortaren.ezypos_prod.pos_system.helper;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dortaren.ezypos_prod.R;
import com.dortaren.ezypos_prod.adapter.CustomPagerAdapter;
import com.dortaren.ezypos_prod.helper.Utils;
import com.dortaren.ezypos_prod.pos_system.MainPosSystemActivity;
import com.dortaren.ezypos_prod.pos_system.fragments_pos_system.PostCartFragment;
import com.dortaren.ezypos_prod.pos_system.fragments_pos_system.PostProductFragment;
import com.dortaren.ezypos_prod.product_filter_module.FilterProductFragment;

/**
 * Utils initializer class for reduce code lines in main pos system.
 * TAKE NOTES:-
 * - Please DO NOT put any variable inside this utils.
 * - All code needed to relocate here if found in OnCreate, OnCreateView.
 * - Please rename method name according the class or fragment that want to reduce code lines.
 */
public final class UtilsInitializer {

  /**
   * Initialize variable in MainPosSystemActivity.
   *
   */
  public static void initMainPosSystem(MainPosSystemActivity activity) {
    activity.findViewById(R.id.btn_add_item).setVisibility(View.VISIBLE);

    activity.llDrawer = activity.findViewById(R.id.drawer);

    activity.filterProductFragment = new FilterProductFragment();
    // The activity is passed for both callback parameters, so it has to implement both types the
    // filter fragment expects.
    activity.filterProductFragment.setCallback(activity, activity);
    // No back stack entry is added, so Back does not undo the filter mount;
    // commitAllowingStateLoss lets the commit run even after state was saved, and it may be lost
    // if the activity is restored.
    activity.getSupportFragmentManager().beginTransaction().disallowAddToBackStack()
        .replace(R.id.ll_filter, activity.filterProductFragment, "FilterProductFragment").commitAllowingStateLoss();
    // The drawer panel gets the full display width in pixels, for example 1080 on a
    // 1080-pixel-wide screen; the params object is changed in place and takes effect on the next
    // layout pass.
    DisplayMetrics displaymetrics = activity.getResources().getDisplayMetrics();
    int width = displaymetrics.widthPixels;
    ViewGroup.LayoutParams params = activity.llDrawer.getLayoutParams();
    params.width = width;

    activity.mainDrawer = activity.findViewById(R.id.ll_drawer_main_view);
    activity.mainDrawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
      @Override
      public void onDrawerSlide(View drawerView, float slideOffset) {
        // While the filter is open, any slide offset above 0 locks the drawer open so it cannot be
        // swiped shut; at offset 0 it is unlocked again.
        if (activity.postProduct.isFilterOpen())
          activity.mainDrawer.setDrawerLockMode(slideOffset > 0 ? DrawerLayout.LOCK_MODE_LOCKED_OPEN : DrawerLayout.LOCK_MODE_UNLOCKED);
      }
    });
    // Tapping the overlay leaves the locked state. It clears the filter flag first so the slide
    // listener stops re-locking during the close animation, then unlocks and closes the end-side
    // drawer.
    activity.findViewById(R.id.overlay).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.postProduct.setFilterOpen(false);
        activity.mainDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        activity.mainDrawer.closeDrawer(Gravity.END);
      }
    });

    /** Footer is shown only on phones.*/
    if (!activity.getResources().getBoolean(R.bool.is_tablet)) {
      activity.llFooter = activity.findViewById(R.id.ll_footer);
      activity.llFooter.setVisibility(View.VISIBLE);
    }

    /** Show Cart Item details.*/
    activity.btnShowNetDetail = activity.findViewById(R.id.btn_show_net_detail);

    activity.tvPercentageServiceCharges = activity.findViewById(R.id.tv_percentage_service_charges);
    activity.tvPercentageSST = activity.findViewById(R.id.tv_percentage_sst);

    activity.tvTtlVolumeCart = activity.findViewById(R.id.tv_ttl_volume_cart);
    activity.tvTtlSalesCart = activity.findViewById(R.id.tv_ttl_sales_cart);
    activity.tvTtlServiceCart = activity.findViewById(R.id.tv_ttl_service_charges);
    activity.tvTtlRoundAdjust = activity.findViewById(R.id.tv_ttl_round_adjust);
    activity.tvTtlSst = activity.findViewById(R.id.tv_ttl_sst);
    activity.tvNetTotal = activity.findViewById(R.id.tv_net_total);

    // Start values shown before any cart is loaded: the count and the percentages are plain zeros,
    // and money amounts are formatted through Utils.setDecimal2Points.
    activity.tvTtlVolumeCart.setText(String.valueOf(0));
    activity.tvPercentageServiceCharges.setText(String.valueOf(0D));
    activity.tvPercentageSST.setText(String.valueOf(0));

    activity.tvTtlSalesCart.setText(Utils.setDecimal2Points(0F));
    activity.tvTtlServiceCart.setText(Utils.setDecimal2Points(0F));
    activity.tvTtlSst.setText(Utils.setDecimal2Points(0F));
    activity.tvNetTotal.setText(Utils.setDecimal2Points(0F));

    /** Show customer detail.*/
    activity.llMemberDetail = activity.findViewById(R.id.ll_customer_detail);
    activity.btnChangeCustomer = activity.findViewById(R.id.btn_change_customer);
    // The change-customer and open-non-exist-item buttons, and the edit icon below, all send their
    // clicks to the activity's own onClick.
    activity.btnChangeCustomer.setOnClickListener(activity);
    activity.findViewById(R.id.btn_open_non_exist_item).setOnClickListener(activity);
    activity.ivEditChangeCustomer = activity.findViewById(R.id.iv_edit_change_customer);
    activity.tvCustomerCardNo = activity.findViewById(R.id.tv_customer_cardno);
    activity.tvCustomerLevelName = activity.findViewById(R.id.tv_member_level);
    activity.tvCustomerName = activity.findViewById(R.id.tv_customer_name);
    activity.tvCustomerPhone = activity.findViewById(R.id.tv_customer_mobile_no);
    activity.tvCustomerDob = activity.findViewById(R.id.tv_customer_dob);
    activity.ivEditChangeCustomer.setOnClickListener(activity);

    /** Tablet uses a static layout.*/
    Log.d("MainPosSystemActivity", "initMainPosSystem:  " + activity.getResources().getBoolean(R.bool.is_tablet));
    // Looks up fragments by tag first, so instances a restoring FragmentManager already holds are
    // kept and not replaced. The activity's postCart and postProduct are added only when no tagged
    // fragment exists, and both replaces share one transaction committed once.
    if (activity.getResources().getBoolean(R.bool.is_tablet)) {
      FragmentManager fragmentManager = activity.getSupportFragmentManager();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      PostCartFragment postCartFragmentCache = (PostCartFragment) fragmentManager.findFragmentByTag("PostCartFragment");
      if (postCartFragmentCache == null) {
        postCartFragmentCache = activity.postCart;
        fragmentTransaction.replace(R.id.ll_cart, postCartFragmentCache, "PostCartFragment");
      }

      PostProductFragment postProductFragmentCache = (PostProductFragment) fragmentManager.findFragmentByTag("PostProductFragment");
      if (postProductFragmentCache == null) {
        postProductFragmentCache = activity.postProduct;
        fragmentTransaction.replace(R.id.ll_product, postProductFragmentCache, "PostProductFragment");
      }
      fragmentTransaction.disallowAddToBackStack().commitAllowingStateLoss();
    } else {

      /** Phone uses a View Pager.*/
      TabLayout tabLayout = activity.findViewById(R.id.tab_layout);
      activity.viewPager = activity.findViewById(R.id.view_pager);
      // A limit of 2 keeps both pages alive off screen, so neither fragment is torn down when
      // switching tabs.
      activity.viewPager.setOffscreenPageLimit(2);
      CustomPagerAdapter pagerAdapter = new CustomPagerAdapter(activity.getSupportFragmentManager());
      // Page order is fixed: the cart at index 0 and the search at index 1, which
      // setCurrentItem(0) below relies on to open on the cart.
      pagerAdapter.AddFragment(activity.postCart, activity.getString(R.string.lbl_cart));
      pagerAdapter.AddFragment(activity.postProduct, activity.getString(R.string.lbl_search_capital_front));

      activity.viewPager.setAdapter(pagerAdapter);
      // The barcode scanner focus is requested on the cart page, the page shown first.
      activity.postCart.onSetFocusBarcodeScanner();
      tabLayout.setupWithViewPager(activity.viewPager);
      // The activity itself receives page change events from the pager.
      activity.viewPager.addOnPageChangeListener(activity);
      // Applies the activity's stored isShowNetDetail flag once the pager is set up.
      activity.showNetDetail(activity.isShowNetDetail);
      activity.viewPager.setCurrentItem(0);
    }
  }
}
