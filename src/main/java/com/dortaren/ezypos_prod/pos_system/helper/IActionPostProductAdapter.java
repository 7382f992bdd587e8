/*
 * Two callbacks that a product adapter uses to report actions by int code. The first passes a cart
 * product already on the receipt, the second a catalogue product together with a discount code.
 */
package com.dortaren.ezypos_prod.pos_system.helper;

import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;
import com.dortaren.ezypos_prod.models.pos_system.item.MdlProduct;

public interface IActionPostProductAdapter {
  void onActionReadyPostProductAdapter(int eActionFrom, MdlCartReceipt mdlHoldReceipt, MdlCartProduct originalReceiptCartProduct);

  void onActionPostProductAdapter(int eActionFrom, MdlCartReceipt mdlHoldReceipt, MdlProduct originalProduct, String strDiscountCode);
}
