package com.talvidor.crmv.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvidor.crmv.R;
import com.talvidor.crmv.util.ValueUtil;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 网页界面：打开工作页轮播图的链接（extra "url"）
 */
@ContentView(R.layout.activity_webview)
public class WebViewActivity extends BaseActivity {

    @ViewInject(R.id.webview)
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView.getSettings().setJavaScriptEnabled(true);
        // 链接在本界面内打开，不跳到浏览器
        webView.setWebViewClient(new WebViewClient());
        // OrderFragment starts this screen without "url" when the banner has none.
        String url = getIntent().getStringExtra("url");
        if (!ValueUtil.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean haActionBar() {
        return true;
    }
}
