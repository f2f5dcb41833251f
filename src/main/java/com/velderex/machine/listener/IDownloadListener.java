/*
 * Callbacks invoked before a download, after it (returning a string) and on error.
 */
package com.velderex.machine.listener;

public interface IDownloadListener {

    void beforeDownload(String path);

    String afterDownload();

    void downloadError();
}
