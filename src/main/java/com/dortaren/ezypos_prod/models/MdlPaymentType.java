/*
 * Pairs an EPaymentType with a display name for one payment option. Both are set in the
 * constructor and can be replaced by setters without any check.
 */
package com.dortaren.ezypos_prod.models;

import com.dortaren.ezypos_prod.helper.EPaymentType;

public class MdlPaymentType {

    private EPaymentType ePaymentType;
    private String paymentName;

    public MdlPaymentType(EPaymentType ePaymentType, String paymentName) {
        this.ePaymentType = ePaymentType;
        this.paymentName = paymentName;
    }

    public EPaymentType getEPaymentType() {
        return ePaymentType;
    }

    public void setEPaymentType(EPaymentType ePaymentType) {
        this.ePaymentType = ePaymentType;
    }

    public String getPaymentName() {
        return paymentName;
    }

    public void setPaymentName(String paymentName) {
        this.paymentName = paymentName;
    }
}
