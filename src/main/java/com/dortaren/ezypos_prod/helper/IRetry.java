/*
 * Parameterless callback; the implementer decides what invoking it does.
 */
package com.dortaren.ezypos_prod.helper;

public interface IRetry {
    void onRetry();
}
