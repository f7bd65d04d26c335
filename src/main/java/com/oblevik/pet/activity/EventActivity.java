/*
 * Shows a single WebView that loads a fixed events page. Its WebViewClient loads each clicked link
 * in the same WebView and returns true, so navigation stays inside the screen instead of handing
 * off to an external browser.
 */
package com.oblevik.pet.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblevik.pet.R;
import com.oblevik.pet.base.ActionbarBaseActivity;

/**
 * 宠物活动页
 *
 */
public class EventActivity extends ActionbarBaseActivity {

    private final static String eventUrl = "http://events.example";

    @Override
    protected int initLayout() {
        return R.layout.activity_event;
    }

    @Override
    protected void initialize() {
        WebView eventWv = (WebView) findViewById(R.id.wv_event);
        eventWv.loadUrl(eventUrl);
        eventWv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        eventWv.loadUrl(eventUrl);

    }

    @Override
    protected String setTitle() {
        return "活动";
    }

}
