/*
 * Holds one receipt line for a close report as a creation time string, a receipt number string,
 * and a float total, with plain accessors and no parcel support.
 */
package com.dortaren.ezypos_prod.models.close_report.usage_purpose;

public class MdlReceiptInCloseReport {
    private String createdDt;
    private String receiptNo;
    private float total;


    public String getCreatedDt() {
        return createdDt;
    }

    public void setCreatedDt(String createdDt) {
        this.createdDt = createdDt;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }
}
