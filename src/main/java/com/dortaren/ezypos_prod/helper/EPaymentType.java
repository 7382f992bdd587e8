/*
 * Payment options for an order, one constant per method.
 */
package com.dortaren.ezypos_prod.helper;

/**
 * Ways an e-menu order can be paid.
 */
public enum EPaymentType {
    CASH,
    CARD_GKASH,
    QR_PAY_GKASH,
    BYPASS
}
