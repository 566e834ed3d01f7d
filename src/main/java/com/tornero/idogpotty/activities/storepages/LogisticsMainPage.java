/*
 * Shows shipment tracking in an embedded web view. initSettings takes the first address from the
 * "logistics_url" list and falls back to DEFAULT_URL when the list is missing or empty; initUi
 * then loads it with JavaScript turned on. Back steps through the web view's own history before it
 * closes the page.
 */
package com.tornero.idogpotty.activities.storepages;

import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dratelor.base.BaseActivity;
import com.tornero.idogpotty.R;

import java.util.ArrayList;

/**
 * 物流信息: shows the first page of "logistics_url", or the courier search page when none is given.
 */
public class LogisticsMainPage extends BaseActivity {
    /**
     * Used when the caller passes no tracking address.
     */
    private static final String DEFAULT_URL = "https://www.kuaidi100.com/";
    private String url;
    private WebView webView;

    @Override
    protected void initSettings() {
        ArrayList<String> urls = getIntent().getStringArrayListExtra("logistics_url");
        url = urls == null || urls.isEmpty() ? DEFAULT_URL : urls.get(0);
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_logistics);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        ((TextView) findViewById(R.id.title)).setText(R.string.logistics_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this view instead of handing them to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void saveSettings() {
    }

    @Override
    protected void freeMe() {
        // Frees the web view when the page is torn down.
        webView.destroy();
    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {
    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {
    }
}
