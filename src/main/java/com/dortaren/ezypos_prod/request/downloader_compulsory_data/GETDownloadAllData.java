/*
 * Holds a one-way cancel flag: setCanceled only ever sets isCanceled to true and nothing here
 * clears it. GETRequest has no members.
 */
package com.dortaren.ezypos_prod.request.downloader_compulsory_data;

/**
 * Handle of the download-all-data request. DownloadAllDataDialog marks it cancelled when the user
 * closes the dialog, and the writers of the downloaded tables lock on GETRequest.class.
 */
public class GETDownloadAllData {
    private boolean isCanceled = false;

    public void setCanceled() {
        isCanceled = true;
    }

    public static class GETRequest {
    }
}
