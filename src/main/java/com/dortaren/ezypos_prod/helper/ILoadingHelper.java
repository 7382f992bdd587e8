/*
 * Single query through which an implementer reports a boolean state.
 */
package com.dortaren.ezypos_prod.helper;

public interface ILoadingHelper {
    boolean isDoneFindConnecting();
}
