/*
 * Single-method callback that passes a MdlCashierParent to its implementer.
 */
package com.dortaren.ezypos_prod.helper;

import com.dortaren.ezypos_prod.models.cashier_node.MdlCashierParent;

public interface ILoginEzyShare {
    void onLoginEzyShareComplete(MdlCashierParent cashierDetail);
}
