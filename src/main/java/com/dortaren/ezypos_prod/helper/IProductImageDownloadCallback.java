/*
 * Single-method callback that reports progress to its implementer as an integer percentage.
 */
package com.dortaren.ezypos_prod.helper;

public interface IProductImageDownloadCallback {
    void onProgress(int percentage);
}
