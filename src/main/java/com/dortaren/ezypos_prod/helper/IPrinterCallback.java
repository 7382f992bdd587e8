/*
 * Two-outcome callback: success carries no data, and failure carries a message string.
 */
package com.dortaren.ezypos_prod.helper;

public interface IPrinterCallback {

    void onSuccessPrinterCallback();

    void onFailedPrinterCallback(String msg);
}
