/*
 * Pairs a cashier id with an action name and a flag saying whether that cashier may perform it.
 * The flag starts false in the constructor and changes only through setAllow. Both ids stay
 * replaceable through their setters.
 */
package com.dortaren.ezypos_prod.models.pos_system.terminal_related;

public class MdlAccessControl {

    private String cashierId, actionName;
    /**
     * The flag is not derived from the ids and nothing here checks them, so whoever calls setAllow
     * decides what is granted.
     */
    private boolean isAllow;

    public MdlAccessControl(String cashierId, String actionName)
    {
        this.cashierId = cashierId;
        this.actionName = actionName;

        // access is disallowed until explicitly granted
        isAllow = false;
    }

    public String getCashierId() {
        return cashierId;
    }

    public void setCashierId(String cashierId) {
        this.cashierId = cashierId;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public boolean isAllow() {
        return isAllow;
    }

    /**
     * The flag is not read again or validated here, so setting true grants the action regardless
     * of the ids.
     */
    public void setAllow(boolean allow) {
        isAllow = allow;
    }

    @Override
    public String toString() {
        return "MdlAccessControl{" +
                "cashierId='" + cashierId + '\'' +
                ", actionName='" + actionName + '\'' +
                ", isAllow=" + isAllow +
                '}';
    }
}
