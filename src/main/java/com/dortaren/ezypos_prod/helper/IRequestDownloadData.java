/*
 * Parameterless callback; the implementer decides what invoking it triggers.
 */
package com.dortaren.ezypos_prod.helper;

public interface IRequestDownloadData {

    void onRequestAppDownloadData();
}
