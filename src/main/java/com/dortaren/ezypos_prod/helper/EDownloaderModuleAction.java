/*
 * Stages a download step reports: message, extract, ongoing and complete.
 */
package com.dortaren.ezypos_prod.helper;

public enum EDownloaderModuleAction {
    MESSAGE,
    EXTRACT,
    ONGOING,
    COMPLETE
}
