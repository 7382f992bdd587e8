/*
 * Wraps a single payment type name, fixed at construction with no setter, so an object never
 * changes once made.
 */
package com.dortaren.ezypos_prod.models.pos_system.terminal_related;

/**
 * A payment type name downloaded for the terminal.
 */
public class MdlPaymentType {

    private String paymentType;

    public MdlPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public String getPaymentType() {
        return paymentType;
    }

    @Override
    public String toString() {
        return "MdlPaymentType{" +
                "paymentType='" + paymentType + '\'' +
                '}';
    }
}
