package com.tornero.idogpotty.activities.storepages;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dratelor.base.BaseActivity;
import com.tornero.idogpotty.R;

import java.util.ArrayList;

/**
 * 物流信息: shows the pages of "logistics_url" (one tab each when there are several), or the courier
 * search page when none is given.
 */
public class LogisticsMainPage extends BaseActivity {
    private static final String DEFAULT_URL = "https://www.kuaidi100.com/";
    private ArrayList<String> urls;
    private WebView webView;

    @Override
    protected void initSettings() {
        urls = getIntent().getStringArrayListExtra("logistics_url");
        if (urls == null || urls.isEmpty()) {
            urls = new ArrayList<>();
            urls.add(DEFAULT_URL);
        }
    }

    @Override
    protected void initUi() {
        setContentView(R.layout.page_logistics);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("");
        final TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.logistics_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                title.setText(pageTitle);
            }
        });
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        if (urls.size() > 1) {
            tabLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < urls.size(); i++) {
                tabLayout.addTab(tabLayout.newTab().setText(String.valueOf(i + 1)));
            }
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    webView.loadUrl(urls.get(tab.getPosition()));
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
        }
        webView.loadUrl(urls.get(0));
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
        webView.destroy();
    }

    @Override
    public void onNotify(int what, int arg1, int arg2, Object obj) {
    }

    @Override
    public void onHandler(int what, int arg1, int arg2, Object obj) {
    }
}
