/*
 * Holds one close report as an int value, a creation time kept as a plain string, and the receipts
 * as a list of whole-pack carts; it only stores and prints these, with no parcel support.
 */
package com.dortaren.ezypos_prod.models.close_report;

import com.dortaren.ezypos_prod.models.cart.MdlWholePackCart;

import java.util.List;

public class MdlCloseReport {
    private int closeReport;
    private String createdDT;
    /**
     * No list is created here, so this stays null until setListReceipt is called.
     */
    private List<MdlWholePackCart> listReceipt;

    public int getCloseReport() {
        return closeReport;
    }

    public void setCloseReport(int closeReport) {
        this.closeReport = closeReport;
    }

    public String getCreatedDT() {
        return createdDT;
    }

    public void setCreatedDT(String createdDT) {
        this.createdDT = createdDT;
    }

    public List<MdlWholePackCart> getListReceipt() {
        return listReceipt;
    }

    public void setListReceipt(List<MdlWholePackCart> listReceipt) {
        this.listReceipt = listReceipt;
    }

    /**
     * Prints each receipt through its own toString, so the text grows with the number of receipts;
     * a null list prints as "null".
     */
    @Override
    public String toString() {
        return "MdlCloseReport{" +
                "closeReport=" + closeReport +
                ", createdDT='" + createdDT + '\'' +
                ", listReceipt=" + listReceipt +
                '}';
    }
}
