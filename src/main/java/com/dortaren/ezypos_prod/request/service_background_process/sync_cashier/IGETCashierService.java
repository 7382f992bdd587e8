/*
 * Declares a single callback that signals the cashier service has finished.
 */
package com.dortaren.ezypos_prod.request.service_background_process.sync_cashier;

public interface IGETCashierService {
    void onFinishCashierService();
}
