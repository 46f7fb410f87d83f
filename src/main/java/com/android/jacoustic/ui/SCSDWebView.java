/*
 * A WebView that both constructors set up the same way through initWebView: JavaScript on, plugins
 * on, app cache on, a wide viewport laid out in overview mode, passwords and form data not saved,
 * no built-in zoom controls and no horizontal scroll bar.
 */
package com.android.jacoustic.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class SCSDWebView extends WebView {

    public SCSDWebView(Context context) {
        super(context);
        initWebView();
    }

    public SCSDWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    @SuppressLint("NewApi")
    private void initWebView() {
        setHorizontalScrollBarEnabled(false);// 水平不显示拖动条
        WebSettings webSetting = this.getSettings();

        webSetting.setJavaScriptEnabled(true);
        // PluginState only exists from FROYO on, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            webSetting.setPluginState(WebSettings.PluginState.ON);
        }
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSetting.setAppCacheEnabled(true);
        // 删除历史记录和表单数据
        clearHistory();
        clearFormData();

        webSetting.setUseWideViewPort(true); // 关键点
        webSetting.setLoadWithOverviewMode(true);
        // 不保存密码
        webSetting.setSavePassword(false);
        webSetting.setSaveFormData(false);

        webSetting.setBuiltInZoomControls(false);
    }
}
