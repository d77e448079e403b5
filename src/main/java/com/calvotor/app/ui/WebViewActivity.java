/*
 * Shows a URL from intent extras in a WebView under a white status bar and a title bar with a back
 * button. The page loads only while a network is active; otherwise a no-network panel replaces the
 * WebView. A connectivity receiver, registered in onCreate and removed in onDestroy, reloads the
 * saved URL when the network returns or shows the panel when it drops. Privacy consent decides
 * when the page is visible: without consent it stays hidden while loading. After each page
 * finishes, injected script shows or hides a download element, and only then is the WebView
 * revealed.
 */
package com.calvotor.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.calvotor.app.R;
import com.calvotor.app.utils.PrivacyConsent;

public class WebViewActivity extends AppCompatActivity {
    
    /**
     * Both extra keys are read by loadUrl.
     */
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";
    
    private WebView webView;
    private TextView tvTitle;
    private FrameLayout flBack;
    private LinearLayout llNoNetwork;
    /**
     * Holds the URL so the network receiver can load it again later; it is set only to a non-empty
     * value.
     */
    private String pendingUrl;
    
    private NetworkStateReceiver networkStateReceiver;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置状态栏白色背景
        setStatusBarWhite();
        
        setContentView(R.layout.activity_web_view);
        
        // Views must be found before the WebView is configured, and the receiver is registered
        // before the first load attempt.
        initViews();
        initWebView();
        registerNetworkStateReceiver();
        loadUrl();
    }
    
    /**
     * 设置状态栏白色背景
     */
    private void setStatusBarWhite() {
        Window window = getWindow();
        
        // 设置状态栏背景色为白色
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.white));
        
        // 设置状态栏文字颜色为深色
        View decorView = window.getDecorView();
        // A light status bar uses dark icons, which stay readable on white; this call replaces any
        // other system UI flags.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
    
    private void initViews() {
        webView = findViewById(R.id.web_view);
        tvTitle = findViewById(R.id.tv_title);
        flBack = findViewById(R.id.fl_back);
        llNoNetwork = findViewById(R.id.ll_no_network);
        
        // 设置返回按钮点击事件
        flBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Pages are never served from the HTTP cache, so every load needs the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // 页面开始加载时，用户未同意则隐藏 WebView。
                if (!PrivacyConsent.isGranted(WebViewActivity.this)) {
                    // INVISIBLE keeps the WebView's layout space; it stays hidden until the
                    // onPageFinished callback runs.
                    view.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 页面加载完成后，按用户是否同意隐私协议来显示或隐藏下载按钮。
                boolean isGranted = PrivacyConsent.isGranted(WebViewActivity.this);
                // An empty display value removes the inline override, so the stylesheet decides
                // how the button shows; "none" with "important" hides it.
                String js = "(function(){"
                    + "var button=document.getElementById('download-policy');"
                    + "if(button){"
                    + "button.style.setProperty('display','" + (isGranted ? "" : "none") + "','important');"
                    + "}"
                    + "return true;"
                    + "})();";
                // Visibility is restored only in the callback, after the button rule has been
                // applied, so the hidden button never flashes on screen.
                view.evaluateJavascript(js, value -> {
                    // 无网络页面显示时，不恢复 WebView 可见性。
                    if (llNoNetwork.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every link inside this WebView.
                view.loadUrl(url);
                return true;
            }
        });
        
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A title from the intent wins; the page title only fills an empty title bar.
                if (tvTitle.getText() == null || tvTitle.getText().toString().isEmpty()) {
                    tvTitle.setText(title);
                }
            }
        });
    }
    
    private void loadUrl() {
        Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_URL);
        String title = intent.getStringExtra(EXTRA_TITLE);

        if (title != null && !title.isEmpty()) {
            tvTitle.setText(title);
        } else {
            // Clearing the text lets onReceivedTitle fill in the page title later.
            tvTitle.setText("");
        }

        // 保存待加载的URL
        if (url != null && !url.isEmpty()) {
            pendingUrl = url;
            loadUrlIfNetworkAvailable();
        }
    }
    
    /**
     * 检查网络是否可用，如果可用则加载URL
     */
    private void loadUrlIfNetworkAvailable() {
        // With no saved URL, neither the load nor the no-network panel happens.
        if (pendingUrl != null && !pendingUrl.isEmpty()) {
            if (isNetworkAvailable()) {
                showWebView();
                webView.loadUrl(pendingUrl);
            } else {
                showNoNetworkView();
            }
        }
    }
    
    /**
     * 检查网络是否可用
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
    /**
     * 显示无网络提示页面
     */
    private void showNoNetworkView() {
        llNoNetwork.setVisibility(View.VISIBLE);
        // GONE removes the WebView from layout, so the panel takes its space.
        webView.setVisibility(View.GONE);
    }
    
    /**
     * 显示WebView
     */
    private void showWebView() {
        llNoNetwork.setVisibility(View.GONE);
        // 初始时：未同意则用 INVISIBLE 占位不可见，同意则直接显示
        webView.setVisibility(PrivacyConsent.isGranted(this) ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * 注册网络状态广播接收器
     */
    private void registerNetworkStateReceiver() {
        networkStateReceiver = new NetworkStateReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver stays registered until onDestroy.
        registerReceiver(networkStateReceiver, filter);
    }
    
    /**
     * 取消注册网络状态广播接收器
     */
    private void unregisterNetworkStateReceiver() {
        if (networkStateReceiver != null) {
            unregisterReceiver(networkStateReceiver);
            networkStateReceiver = null;
        }
    }
    
    @Override
    public void onBackPressed() {
        // 如果正在显示无网络视图，直接关闭Activity
        if (llNoNetwork.getVisibility() == View.VISIBLE) {
            finish();
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onDestroy() {
        // The receiver is removed before the WebView is destroyed, so no broadcast reaches a
        // destroyed view.
        unregisterNetworkStateReceiver();
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
    
    /**
     * 网络状态广播接收器
     */
    private class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // A connectivity broadcast that arrives while a network is active reloads
                // pendingUrl only over the no-network view, so a page in use is kept.
                if (isNetworkAvailable()) {
                    // 网络恢复，加载URL
                    if (llNoNetwork.getVisibility() == View.VISIBLE) loadUrlIfNetworkAvailable();
                } else {
                    // 网络断开，显示无网络提示
                    showNoNetworkView();
                }
            }
        }
    }
}
