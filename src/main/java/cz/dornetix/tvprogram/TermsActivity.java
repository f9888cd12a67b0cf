/*
 * Shows a web page in a WebView, built from the "uh" extra, and reports how it ended through the
 * activity result. The result starts as canceled, so closing or going back reports cancel; the
 * WebView client sets OK and finishes when a page ending in "/prihlaseni" or "/prihlaseni/login"
 * is requested. The progress bar shows while a page loads and hides when it finishes or fails.
 */
package cz.dornetix.tvprogram;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class TermsActivity extends Activity {

    private ProgressBar progressBar;

    static ProgressBar getProgressBar(TermsActivity activity) {
        return activity.progressBar;
    }

    public void closeTermsPressed(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so every exit except the success path in handleUrl reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        String uh = getIntent().getStringExtra("uh");
        // Without a "uh" value there is nothing to load, so the activity closes at once as
        // canceled.
        if (TextUtils.isEmpty(uh)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_terms);
        progressBar = findViewById(R.id.progressbar);
        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new TermsWebViewClient());
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.loadUrl("https://www.newsportal.example/prihlaseni/external?external_hash=" + uh);
    }

    private class TermsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            getProgressBar(TermsActivity.this).setVisibility(View.GONE);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            getProgressBar(TermsActivity.this).setVisibility(View.GONE);
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            getProgressBar(TermsActivity.this).setVisibility(View.GONE);
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            getProgressBar(TermsActivity.this).setVisibility(View.VISIBLE);
        }

        private boolean handleUrl(String url) {
            // Reaching either ending counts as success: the result becomes OK and the WebView does
            // not load the page.
            if (url.endsWith("/prihlaseni") || url.endsWith("/prihlaseni/login")) {
                setResult(Activity.RESULT_OK);
                finish();
                return true;
            }
            // Other pages under "/prihlaseni/" load inside the WebView; any other URL is handed to
            // Tools.openIntentOrUrl and the WebView stays on the current page.
            if (url.contains("/prihlaseni/")) return false;
            Tools.openIntentOrUrl(url, TermsActivity.this);
            return true;
        }
    }
}
