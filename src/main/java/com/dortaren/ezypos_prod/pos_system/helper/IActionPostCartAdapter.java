/*
 * A single callback that a cart adapter uses to report an action, given as an int code, with the
 * hold receipt, the affected cart product and notes.
 */
package com.dortaren.ezypos_prod.pos_system.helper;

import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;

public interface IActionPostCartAdapter {
  void onActionPostProductAdapter(int eActionFrom, MdlCartReceipt mdlHoldReceipt, MdlCartProduct balanceCartProduct, String strNotes);
}
