/*
 * Callback that receives the cashier info once activating a terminal succeeds.
 */
package com.dortaren.ezypos_prod.helper;

import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;

public interface IActivateTerminal {
    void onSuccessActivateTerminal(MdlCashierInfo cashierInfo);
}
