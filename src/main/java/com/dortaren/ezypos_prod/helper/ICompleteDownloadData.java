/*
 * Listener for a data download. It receives request, progress, completion, image-download,
 * per-terminal progress, queued-task, config-change and cancel events, and it answers
 * isCancelDownload so a downloader can check whether to stop.
 */
package com.dortaren.ezypos_prod.helper;

import com.dortaren.ezypos_prod.models.pos_system.MdlDownloadData;

public interface ICompleteDownloadData {
    void onRequesting();

    void onProgressing(int percentage);

    void onComplete(Boolean val);

    void onStartDownloadImage();

    void onByPassEmptyProduct();

    void onStartProgress(String terminalName, int result);

    void onCompleteProgress(String terminalName, int result);

    void onAddTaskToDownload(MdlDownloadData val);

    void onTerminalConfigChange();

    void onCancelDownload();

    boolean isCancelDownload();
}
