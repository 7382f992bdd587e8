/*
 * Groups one terminal's Gkash settings: cashier info, MID and TID, device name, an auth value,
 * company name, user id, and a list of MdlTerminalGkashMethod entries. There is no constructor and
 * no null handling, so every field is null until it is set. Getters return the stored references,
 * not copies.
 */
package com.dortaren.ezypos_prod.models.gkash;

import com.dortaren.ezypos_prod.models.pos_system.terminal_related.MdlCashierInfo;

import java.util.List;

public class MdlTerminalGkash {
    private MdlCashierInfo cashierInfo;
    private String midGkash;
    private String tidGkash;
    private String gkashDeviceName;
    /**
     * The auth value is kept as plain text and is printed in full by toString.
     */
    private String auth;
    private String companyName;
    private String userId;
    private List<MdlTerminalGkashMethod> listMethod;

    public MdlCashierInfo getCashierInfo() {
        return cashierInfo;
    }

    public void setCashierInfo(MdlCashierInfo cashierInfo) {
        this.cashierInfo = cashierInfo;
    }

    public String getMidGkash() {
        return midGkash;
    }

    public void setMidGkash(String midGkash) {
        this.midGkash = midGkash;
    }

    public String getTidGkash() {
        return tidGkash;
    }

    public void setTidGkash(String tidGkash) {
        this.tidGkash = tidGkash;
    }

    public String getGkashDeviceName() {
        return gkashDeviceName;
    }

    public void setGkashDeviceName(String gkashDeviceName) {
        this.gkashDeviceName = gkashDeviceName;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Returns the list instance passed to setListMethod, so changes through it affect this object.
     */
    public List<MdlTerminalGkashMethod> getListMethod() {
        return listMethod;
    }

    public void setListMethod(List<MdlTerminalGkashMethod> listMethod) {
        this.listMethod = listMethod;
    }

    /**
     * Nests cashierInfo and each list entry through their own toString. Unset fields print as
     * null.
     */
    @Override
    public String toString() {
        return "MdlTerminalGkash{" +
                "cashierInfo=" + cashierInfo +
                ", midGkash='" + midGkash + '\'' +
                ", tidGkash='" + tidGkash + '\'' +
                ", gkashDeviceName='" + gkashDeviceName + '\'' +
                ", auth='" + auth + '\'' +
                ", companyName='" + companyName + '\'' +
                ", userId='" + userId + '\'' +
                ", listMethod=" + listMethod +
                '}';
    }
}
