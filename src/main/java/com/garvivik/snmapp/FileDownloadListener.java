/*
 * Callback that hands a finished download's result to its caller, where null means the download
 * failed.
 */
package com.garvivik.snmapp;

public interface FileDownloadListener {
    void onDownloadComplete(String result);
}
