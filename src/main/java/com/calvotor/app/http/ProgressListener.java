/*
 * Bytes written so far of a HttpHelper download; total is -1 when the server gives no length.
 */
package com.calvotor.app.http;

public interface ProgressListener {

    void onProgress(long current, long total);
}
