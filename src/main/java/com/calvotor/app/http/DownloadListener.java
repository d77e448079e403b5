/*
 * Outcome of a HttpHelper download: the saved file, or the failure.
 */
package com.calvotor.app.http;

import java.io.File;

public interface DownloadListener {

    void onDownloadSuccess(File file);

    void onDownloadFailed(Exception e);
}
