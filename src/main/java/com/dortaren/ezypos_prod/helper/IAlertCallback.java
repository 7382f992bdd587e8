/*
 * Callback with one hook, called when an alert is skipped.
 */
package com.dortaren.ezypos_prod.helper;

public interface IAlertCallback {
    void onSkip();
}
