/*
 * A single callback that asks for a cart product to be deleted from the given hold receipt.
 */
package com.dortaren.ezypos_prod.pos_system.helper;

import com.dortaren.ezypos_prod.models.cart.MdlCartProduct;
import com.dortaren.ezypos_prod.models.cart.MdlCartReceipt;

public interface IOptionPostCart {
  void onDeleteItem(MdlCartReceipt mdlHoldReceipt, MdlCartProduct newAddedCartProduct);
}
