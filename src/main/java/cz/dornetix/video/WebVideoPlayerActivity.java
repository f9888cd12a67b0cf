/*
 * Plays a video by loading the URL from the "vur" intent extra straight into a WebView, and
 * finishes at once when that extra is missing or empty. A spinner shows while the page loads, and
 * onPageFinished then reveals the WebView and hides the spinner. A main-frame error, or no network
 * at start, shows the empty view instead, and its button retries the load. Links go to
 * Tools.openUri unless they match the video URL or its path. Between onResume and onPause the
 * screen is kept on and NetworkMonitor changes reload a page that is still hidden.
 */
package cz.dornetix.video;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import cnc.R;

import cz.dornetix.tools.NetworkMonitor;
import cz.dornetix.tools.Tools;

import java.net.URL;

/**
 * WebView based video player for a URL passed in the intent
 */
public class WebVideoPlayerActivity extends AppCompatActivity implements NetworkMonitor.Listener {
    private WebView webView;
    private ProgressBar progressBar;
    private View emptyView;
    private String videoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning right after finish() skips all view setup, so webView, progressBar and
        // emptyView stay null in that case.
        this.videoUrl = getIntent().getStringExtra("vur");
        if (TextUtils.isEmpty(this.videoUrl)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_youtube_player);
        webView = findViewById(R.id.webview);
        emptyView = findViewById(R.id.empty_view);
        progressBar = findViewById(R.id.progressbar);

        webView = findViewById(R.id.webview);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new PlayerWebClient());

        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);
        webView.setLongClickable(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOnLongClickListener(v -> true);

        // The spinner stays up until onPageFinished finds the WebView not VISIBLE and swaps it in;
        // with no network, the empty view replaces it just below.
        showEmptyOrProgress(false, true);

        if (Tools.isNetworkAvailable(this)) {
            webView.loadUrl(videoUrl);
        } else {
            showEmptyOrProgress(true, false);
        }

        emptyView.findViewById(R.id.button).setOnClickListener(this::onRetryClick);
    }

    private void onRetryClick(View v) {
        showEmptyOrProgress(false, true);
        // Hidden again, so the finished load reveals the page and hides the spinner.
        webView.setVisibility(View.INVISIBLE);
        webView.loadUrl(this.videoUrl);
    }

    /**
     * The empty flag wins: (true, any) shows the empty view and hides the spinner, (false, true)
     * shows only the spinner, and (false, false) hides both.
     */
    private void showEmptyOrProgress(boolean empty, boolean progress) {
        if (empty) {
            emptyView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            progressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
        }
    }

    // Reload the page on a connectivity change while it is still hidden
    @Override
    public void onStatusChanged(boolean connected) {
        // Any status change, connected or not, restarts the load, but once the page has been
        // revealed changes are ignored. The listener is added in onResume and removed in onPause,
        // so this only runs while resumed.
        if (webView.getVisibility() != View.VISIBLE) {
            webView.stopLoading();
            webView.loadUrl(videoUrl);
        }
    }

    private class PlayerWebClient extends WebViewClient {
        /**
         * Keeps a link in the WebView when it equals the video URL ignoring case, or when both
         * parse with the same non-empty path whatever their host or query; for example a link with
         * path /v/1 and a different query stays if the video path is /v/1. An empty video path, or
         * a URL that fails to parse, sends the link out.
         */
        private boolean shouldOpenExternally(String url) {
            if (WebVideoPlayerActivity.this.videoUrl.equalsIgnoreCase(url)) {
                return false;
            }
            try {
                String vpath = new URL(WebVideoPlayerActivity.this.videoUrl).getPath();
                String lpath = new URL(url).getPath();
                if (!TextUtils.isEmpty(vpath) && vpath.equals(lpath)) {
                    return false;
                }
            } catch (Exception e) {
                // ignore
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only a finish while the WebView is still hidden, and with a network, reveals the
            // page; otherwise the spinner or empty view stays as it was.
            if (webView.getVisibility() != View.VISIBLE && Tools.isNetworkAvailable(WebVideoPlayerActivity.this)) {
                showEmptyOrProgress(false, false);
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only the page itself failing switches to the error view; a failed resource inside it
            // does not.
            if (request.isForMainFrame()) {
                showEmptyOrProgress(true, false);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true stops the WebView loading a link that Tools.openUri has taken, while
            // false lets the WebView load it itself.
            boolean ret = shouldOpenExternally(request.getUrl().toString());
            if (ret) {
                Tools.openUri(request.getUrl(), WebVideoPlayerActivity.this);
            }
            return ret;
        }
    }

    @Override
    protected void onPause() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onPause();
        NetworkMonitor.getInstance(this).removeListener(this);
        // webView is null when onCreate finished early for an empty URL, hence this check and the
        // one in onResume.
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Low-profile mode dims the system bars while the video is on screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        NetworkMonitor.getInstance(this).addListener(this);
    }
}
