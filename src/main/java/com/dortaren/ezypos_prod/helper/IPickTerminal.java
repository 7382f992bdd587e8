/*
 * Two-method callback: one method hands over a MdlCashierInfo, a MdlCashierNode and an ETerminal
 * value together, and the other carries no data.
 */
package com.dortaren.ezypos_prod.helper;

import com.dortaren.ezypos_prod.models.cashier_node.MdlCashierNode;
import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;

public interface IPickTerminal {
    void onPickTerminal(MdlCashierInfo mdlClsPosName, MdlCashierNode mdlCashierNode, ETerminal terminalFor);
    void onCancelPickTerminal();
}
