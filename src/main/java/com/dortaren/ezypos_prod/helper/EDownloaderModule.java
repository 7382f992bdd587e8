/*
 * Names the data sets a download step can target, plus ALL and NONE as whole-or-nothing choices.
 */
package com.dortaren.ezypos_prod.helper;

public enum EDownloaderModule {
    CASHIER,
    TERMINAL,
    PRODUCT_CATALOG,
    PRODUCT_PRICE,
    PRODUCT_MODIFIER,
    PRODUCT_PROMO,
    PRODUCT_IMAGE_PATH,
    PRODUCT_CAT_DEPART,
    PRODUCT_CAT,
    PRODUCT_DEPART,
    PAYMENT_METHOD,
    CASHIER_ACCESS_CONTROL,
    TERMINAL_ACCESS_CONTROL,
    ALL,
    NONE
}
