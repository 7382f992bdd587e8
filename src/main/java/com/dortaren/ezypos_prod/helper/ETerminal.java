/*
 * Ordered steps from BRANCH to TERMINAL, followed by END as a final marker.
 */
package com.dortaren.ezypos_prod.helper;

public enum ETerminal {
    BRANCH, MERCHANT, OUTLET, LOCATION, TERMINAL, END
}
