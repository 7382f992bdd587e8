/*
 * Declares the callbacks the main point-of-sale screen exposes to its child views. They cover cart
 * changes (adding, updating, voiding and discounting products against a hold receipt), barcode and
 * product search, product list paging, product filtering and category reset, keyboard visibility,
 * and view pager page selection and refresh.
 */
package com.dortaren.ezypos_prod.pos_system.helper;

import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.pos_system.filter.MdlFiltrationProduct;

public interface IActionMainPost {

  void onCartProduct(MdlCartReceipt holdReceipt, MdlCartProduct mdlNewAddedCartProduct);

  void updateResponseCart(MdlCartReceipt holdReceipt, MdlCartProduct mdlNewAddedCartProduct, String strReason, int eAddedFrom, boolean isVoidFromCart, boolean isFromHoldItem);

  void onVoidProductFromList(MdlCartReceipt holdReceipt, MdlCartProduct mdlVoidedCartProduct);

  void onApplyDiscount(MdlCartReceipt holdReceipt, MdlCartProduct mdlDiscountedCartProduct);

  void onSearchBarcode(String strBarcode);

  void onSearchProduct(String strBarcode);

  void productLazyScrollPaging();

  void refreshCart();

  void onClickAddFilter();

  /**
   * The only member that returns a value: implementers supply the current product filter state.
   */
  MdlFiltrationProduct getFiltrationProduct();

  void onResetCategory();

  void onKeyboard(boolean isShown);

  void onSelectedPositionViewPager(int position);

  void onRefreshPager(int pageRefresh);

}
