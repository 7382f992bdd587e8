/*
 * Holds a cashier's info record and a cashier node side by side; both start null, and nothing
 * checks that the two refer to the same cashier.
 */
package com.dortaren.ezypos_prod.models.cashier_node;

import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;

public class MdlCashierParent {
    private MdlCashierInfo cashierInfo;
    private MdlCashierNode cashierNode;

    public MdlCashierInfo getCashierInfo() {
        return cashierInfo;
    }

    public void setCashierInfo(MdlCashierInfo cashierInfo) {
        this.cashierInfo = cashierInfo;
    }

    public MdlCashierNode getCashierNode() {
        return cashierNode;
    }

    public void setCashierNode(MdlCashierNode cashierNode) {
        this.cashierNode = cashierNode;
    }
}
