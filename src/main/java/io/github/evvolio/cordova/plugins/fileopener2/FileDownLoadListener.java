package io.github.evvolio.cordova.plugins.fileopener2;

/**
 * Implemented by the caller of FileSave.downloadSmallFile, which tells it where the file was saved
 * or why the download failed.
 */
public interface FileDownLoadListener {

    void completed(String savePath);

    void error(String message, Exception e);
}
