/*
 * Transport contract that HttpHelper.request delegates every call to, with one method per request
 * shape and the URL, tag and headers passed through as given.
 */
package com.calvotor.app.http;

import java.io.File;
import java.util.Map;

public interface IHttpProcess {

    void get(String url, Map<String, Object> params, Object tag, Map<String, String> header, CallBack callBack);

    void post(String url, Map<String, Object> params, Object tag, Map<String, String> header, CallBack callBack);

    void post(String url, String json, Object tag, Map<String, String> header, CallBack callBack);

    /**
     * Files are the trailing varargs, so HttpHelper passes its array, which may be null.
     */
    void uploadFile(String url, Map<String, Object> params, Object tag, Map<String, String> header, final CallBack callBack, File... files);

    /**
     * Downloads take no CallBack; results come back only through the two listeners.
     */
    void downloadFile(String url, String savePath, String fileName, Object tag, Map<String, String> header, DownloadListener downloadListener, ProgressListener listener);
}
