/*
 * A WebView whose link taps never navigate: each tapped URL goes to the controller, and each
 * article is loaded from an HTML string.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenlerel.msdict.viewer.ArticleBrowser;

/**
 * Shows an article's HTML and hands the links clicked in it to its controller.
 */
public class ArticleView extends WebView {
    private ArticleBrowser.Controller controller;

    public ArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // setController must have run before any link is tapped, or this throws
                // NullPointerException. Returning true stops the WebView from loading the URL
                // itself.
                controller.onUrlClick(url);
                return true;
            }
        });
    }

    public void setController(ArticleBrowser.Controller controller) {
        this.controller = controller;
    }

    public void showArticle(String html) {
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
