/*
 * Starts by making the window draw edge to edge, then checks PrivacyConsent: if consent is already
 * granted it goes straight to MainActivity, otherwise it shows a non-cancelable agreement dialog.
 * Agreeing records consent, initializes the SDKs through MainApplication and opens MainActivity;
 * declining hands off to PrivacyConsent.exitApp. The two inline links in the dialog are rewritten
 * to CustomURLSpan, which opens WebViewActivity with a url and title extra instead of an external
 * viewer.
 */
package com.calvotor.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.calvotor.app.ui.WebViewActivity;
import com.calvotor.app.utils.PrivacyConsent;

import java.util.Locale;

public class LoadingActivity extends AppCompatActivity {

    private static final String PREF_NAME = "privacy_policy_pref";
    private static final String KEY_AGREED = "agreed";
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFullScreen();
        // 设置 activity_loading 为主内容布局
        setContentView(R.layout.activity_loading);
        sharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        initViews();
    }

    private void initFullScreen() {
        // 延伸内容到刘海区
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The cutout mode field only exists from API 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutParams.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().setAttributes(layoutParams);
        
        // 设置全屏标志，让内容延伸到状态栏和导航栏区域
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        
        // 让布局延伸到状态栏和导航栏下方
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        
        // 设置状态栏和导航栏为透明
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Together with the layout flags above, transparent bars let the layout draw behind the
        // status and navigation bars.
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }

    private void initViews() {
        Log.e("language==",  Locale.getDefault().getLanguage());
        checkPrivacyPolicy();
    }

    private void checkPrivacyPolicy() {
        // 检查合规授权状态：若当前已授权，直接进入主页面
        if (PrivacyConsent.isGranted(this)) {
            openMainActivity();
        } else {
            // 显示隐私协议对话框
            showPrivacyPolicyDialog();
        }
    }

    /**
     * The hrefs "agreement" and "privacy" are keys, not addresses; CustomURLSpan matches them to
     * pick the page to open.
     */
    private void showPrivacyPolicyDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_privacy_policy, null);
        TextView tvContent = dialogView.findViewById(R.id.tv_content);
        
        // 构建带超链接的协议内容文本
        String content = getString(R.string.privacy_policy_content1) +
                         "<a href=\"agreement\">" + getString(R.string.privacy_policy_content2) + "</a>" +
                         getString(R.string.and) +
                         "<a href=\"privacy\">" + getString(R.string.privacy_policy_content3) + "</a>" +
                         getString(R.string.privacy_policy_suffix);
        
        // 设置文本可点击
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());

        // 设置链接文字颜色为纯色 #00C1D7
        tvContent.setLinkTextColor(Color.parseColor("#00C1D7"));
        
        // 使用Html.fromHtml解析HTML和超链接
        Spanned spanned = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY);
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(spanned);
        
        // 获取所有超链接span并处理点击事件
        URLSpan[] urlSpans = spannableBuilder.getSpans(0, spanned.length(), URLSpan.class);
        for (URLSpan span : urlSpans) {
            int start = spannableBuilder.getSpanStart(span);
            int end = spannableBuilder.getSpanEnd(span);
            int flags = spannableBuilder.getSpanFlags(span);
            
            // 移除原始span
            spannableBuilder.removeSpan(span);
            
            // 创建自定义span处理点击事件
            CustomURLSpan customSpan = new CustomURLSpan(span.getURL());
            spannableBuilder.setSpan(customSpan, start, end, flags);
        }
        
        tvContent.setText(spannableBuilder);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // Not cancelable, so back or an outside tap cannot close the dialog without a choice.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();

        TextView btnAgree = dialogView.findViewById(R.id.btn_agree);
        TextView btnDisagree = dialogView.findViewById(R.id.btn_disagree);

        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is recorded before the SDKs are initialized, and MainActivity opens only
                // after both.
                PrivacyConsent.grant(LoadingActivity.this);
                MainApplication.mainApplication.initSdks();
                dialog.dismiss();
                openMainActivity();
            }
        });

        btnDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before exitApp runs.
                dialog.dismiss();
                PrivacyConsent.exitApp(LoadingActivity.this);
            }
        });

        // 设置弹窗宽度和背景
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // 设置弹窗宽度为80%屏幕宽度
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            // Sized to 80% of the screen width, for example 1080 px wide gives 864 px.
            layoutParams.width = (int) (screenWidth * 0.8);
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);
        }

        dialog.show();
    }

    private void openMainActivity() {
        // 跳转到 MainActivity
        Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
        startActivity(intent);
        // 去掉过渡动画
        overridePendingTransition(0, 0);
        // Finishing removes this activity from the back stack, so back from MainActivity does not
        // return here.
        finish();
    }
    
    /**
     * Only the "agreement" and "privacy" keys open a page; any other href is ignored on tap.
     */
    private class CustomURLSpan extends URLSpan {
        public CustomURLSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            String url = getURL();
            String title = "";
            String targetUrl = "";
            
            if ("agreement".equals(url)) {
                title = getString(R.string.privacy_policy_content2);
                targetUrl = "https://docs.example/app/user-agreement.html";
            } else if ("privacy".equals(url)) {
                title = getString(R.string.privacy_policy_content3);
                targetUrl = "https://docs.example/app/privacy-policy.html";
            } else {
                return;
            }
            
            // 跳转到WebViewActivity
            Intent intent = new Intent(LoadingActivity.this, WebViewActivity.class);
            intent.putExtra("url", targetUrl);
            intent.putExtra("title", title);
            startActivity(intent);
        }
        
        @Override
        public void updateDrawState(TextPaint ds) {
            // The parent keeps the link color set on the TextView; only the underline is turned
            // off.
            super.updateDrawState(ds);
            // 移除下划线
            ds.setUnderlineText(false);
        }
    }
}
