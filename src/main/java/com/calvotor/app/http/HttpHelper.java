/*
 * Collects the URL, parameters, headers and listeners for one HTTP call through chained setters,
 * then hands them to the registered IHttpProcess in one of five request shapes. Callers register a
 * process with init, take getInstance, chain setters and finish with get, paramPost, jsonPost,
 * uploadFile or downloadFile. Most fields are static, so every builder shares one request state,
 * and overlapping builds on different threads see each other's values.
 */
package com.calvotor.app.http;

import com.tencent.iot.video.link.service.IoTExplorerRegion;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {

    /**
     * Request shapes that request dispatches on; any other value makes request do nothing.
     */
    public static final int REQUEST_GET = 1;               // GET请求
    public static final int REQUEST_POST_PARAMS = 2;       // POST Params请求
    public static final int REQUEST_POST_JSON = 3;         // POST Json请求
    public static final int REQUEST_POST_FILE = 4;         // POST 文件请求
    public static final int REQUEST_DOWNLOAD_FILE = 5;     // 文件下载

    private static HttpHelper instance;
    /**
     * Transport set by init; request calls it directly, so a request made before init ends in a
     * NullPointerException.
     */
    private static IHttpProcess mIhttpProcess;

    private int mRequestType = REQUEST_GET;
    private static String mUrl = "";
    private static String apiBase = "";
    private static Object tag;
    private static Map<String, Object> mParams;
    /**
     * Unlike its neighbours this is an instance field, and getInstance never resets it, so a later
     * jsonPost reuses the last JSON body unless it is replaced.
     */
    private String jsonParams = "";
    private static DownloadListener downloadListener;
    private static String fileName;
    private static String savePath;
    private static File[] mFiles;
    private static ProgressListener progressListener;
    private static Map<String, String> headerParams;

    public HttpHelper() {
        initParams();
    }

    /**
     * Creates the shared instance on first use. Later calls reset the URL, params, tag and files,
     * but keep headers, the JSON body, download settings and listeners from earlier requests.
     */
    public static HttpHelper getInstance() {
        if (instance == null) {
            synchronized (HttpHelper.class) {
                if (instance == null) {
                    instance = new HttpHelper();
                }
            }
        } else {
            synchronized (HttpHelper.class) {
                initParams();
            }
        }
        return instance;
    }

    /**
     * Restores the URL to the API base so appendUrl builds on it; for example, the base followed
     * by appendUrl("/app/log") gives the base with "/app/log" on the end.
     */
    private static void initParams() {
        mUrl = apiBase;
        mParams = null;
        tag = null;
        mFiles = null;
    }

    public static void init(IHttpProcess httpProcess) {
        mIhttpProcess = httpProcess;
    }

    public static void init(IHttpProcess httpProcess, String api) {
        mIhttpProcess = httpProcess;
        setApiBase(api);
    }

    /**
     * Null becomes an empty string, so appendUrl never starts from null; the current URL also
     * moves to the new base.
     */
    public static void setApiBase(String api) {
        if (api == null) {
            api = "";
        }
        apiBase = api;
        mUrl = api;
    }

    /**
     * Null or empty falls back to ap-guangzhou; the value is written to a static field of the
     * library, so it applies process-wide.
     */
    public static void setIoTRegion(String region) {
        if (region == null || region.length() == 0)
            region = "ap-guangzhou";
        IoTExplorerRegion.region = region;
    }

    /**
     * Replaces the whole URL and drops the base; appendUrl keeps it.
     */
    public HttpHelper url(String url) {
        HttpHelper.mUrl = url;
        return this;
    }

    /**
     * Concatenates onto the current URL with no separator added, so the path needs its own leading
     * slash.
     */
    public HttpHelper appendUrl(String url) {
        HttpHelper.mUrl += url;
        return this;
    }

    public HttpHelper tag(Object tag) {
        HttpHelper.tag = tag;
        return this;
    }

    public HttpHelper addJsonParam(String json) {
        jsonParams = json;
        return this;
    }

    /**
     * Serializes the map into the JSON body, and a null map throws. If a put fails, the loop stops
     * there and the keys already added stay in the body.
     */
    public HttpHelper addJsonParam(Map<String, Object> params) {
        JSONObject mObject = new JSONObject();
        try {
            for (String key : params.keySet()) {
                mObject.put(key, params.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsonParams = mObject.toString();
        return this;
    }

    // GET Params添加请求参数
    public HttpHelper addGetParam(Map<String, Object> params) {
        // Shares mParams with addPostParam and addTokenParam, so whichever runs last wins.
        mParams = params;
        return this;
    }

    // POST Params添加请求参数
    public HttpHelper addPostParam(Map<String, Object> params) {
        mParams = params;
        return this;
    }

    // 文件下载时保存的目录
    public HttpHelper addSavePath(String savePath) {
        HttpHelper.savePath = savePath;
        return this;
    }

    // 文件下载时保存的文件名
    public HttpHelper addFileName(String fileName) {
        HttpHelper.fileName = fileName;
        return this;
    }

    public HttpHelper addDownLoadListener(DownloadListener downloadlistener) {
        HttpHelper.downloadListener = downloadlistener;
        return this;
    }

    // POST Params添加TOKEN的请求参数
    public HttpHelper addTokenParam(Map<String, Object> params, String token) {
        // Creates a map when none is given; otherwise the caller's own map gets the token key
        // added, overwriting any existing one.
        if (params == null) {
            params = new HashMap<>();
        }
        params.put("token", token);
        addPostParam(params);
        return this;
    }

    /**
     * Same form POST as paramPost; the token is sent only if addTokenParam ran beforehand.
     */
    public void tokenPost(CallBack callBack) {
        paramPost(callBack);
    }

    public HttpHelper addHeader(Map<String, String> header){
        HttpHelper.headerParams = header;
        return this;
    }

    // 上传文件添加文件
    public HttpHelper addFiles(File[] files) {
        mFiles = files;
        return this;
    }

    // GET请求
    public void get(CallBack callBack) {
        // Records the type on the instance before dispatching; the other four senders follow the
        // same pattern.
        request(mRequestType = REQUEST_GET, callBack);
    }

    // 发送表单POST请求
    public void paramPost(CallBack callBack) {
        request(mRequestType = REQUEST_POST_PARAMS, callBack);
    }

    // 发送JSON POST请求
    public void jsonPost(CallBack callBack) {
        request(mRequestType = REQUEST_POST_JSON, callBack);
    }

    // 上传文件
    public void uploadFile(CallBack callBack) {
        request(mRequestType = REQUEST_POST_FILE, callBack);
    }

    // 下载文件
    public void downloadFile() {
        // Downloads report only through the download and progress listeners, so no callback is
        // taken.
        request(mRequestType = REQUEST_DOWNLOAD_FILE, null);
    }

    public HttpHelper addProgressListener(ProgressListener progressListener) {
        HttpHelper.progressListener = progressListener;
        return this;
    }

    public static String getmUrl() {
        return mUrl;
    }

    private CallBack defaultCallback = new CallBack() {
        @Override
        public void onSuccess(String response) {

        }

        @Override
        public void onSuccess(String response, Headers headers) {

        }

        @Override
        public void onFailure(Exception e) {

        }

        @Override
        public void onStart() {

        }

        @Override
        public void onFinish() {

        }
    };

    /**
     * Public, so callers may pass a type directly and skip the sender methods; it reads whatever
     * the static fields hold at that moment.
     */
    public void request(int requestType, CallBack callBack) {
        CallBack mCallBack = callBack == null ? defaultCallback : callBack;
        switch (requestType) {
            case REQUEST_GET:
                mIhttpProcess.get(mUrl, mParams, tag, headerParams, mCallBack);
                break;
            case REQUEST_POST_PARAMS:
                mIhttpProcess.post(mUrl, mParams, tag, headerParams, mCallBack);
                break;
            case REQUEST_POST_JSON:
                // The JSON branch sends jsonParams and ignores mParams.
                mIhttpProcess.post(mUrl, jsonParams, tag, headerParams, mCallBack);
                break;
            case REQUEST_POST_FILE:
                mIhttpProcess.uploadFile(mUrl, mParams, tag, headerParams, mCallBack, mFiles);
                break;
            case REQUEST_DOWNLOAD_FILE:
                mIhttpProcess.downloadFile(mUrl, savePath, fileName, tag, headerParams, downloadListener, progressListener);
                break;
        }
    }
}
