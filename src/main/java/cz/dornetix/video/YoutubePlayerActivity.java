/*
 * Plays a YouTube video whose id comes from the "vid" intent extra by loading a generated HTML
 * page with an embed iframe into a WebView; an empty id finishes the activity. When that page
 * finishes while the WebView is hidden, the activity sets pendingTouch, injects a tap and reveals
 * the WebView 450 ms later. The resumed flag, set in onResume and cleared in onPause, gates the
 * tap, and pendingTouch makes onResume repeat it if it could not be sent. Main-frame errors, or no
 * network at start, show the empty view, whose button reloads; every link the WebView tries to
 * follow goes to Tools.openUri.
 */
package cz.dornetix.video;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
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
import cz.dornetix.util.ViewUtils;

/**
 * WebView based Youtube player
 */
public class YoutubePlayerActivity extends AppCompatActivity implements NetworkMonitor.Listener {
    private WebView webView;
    private ProgressBar progressBar;
    private View emptyView;
    private String videoId;
    /**
     * True only between onResume and onPause; simulateCenterTap sends nothing otherwise.
     */
    private boolean resumed = false;
    /**
     * Set when the page finishes while hidden and cleared once a tap is dispatched; while it is
     * true, each onResume posts another attempt.
     */
    private boolean pendingTouch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().getDecorView();
        super.onCreate(savedInstanceState);

        this.videoId = getIntent().getStringExtra("vid");
        if (TextUtils.isEmpty(this.videoId)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_youtube_player);
        webView = findViewById(R.id.webview);
        emptyView = findViewById(R.id.empty_view);
        progressBar = findViewById(R.id.progressbar);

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

        if (NetworkMonitor.isConnected(this)) {
            loadVideo(this.videoId);
        } else {
            showEmptyOrProgress(true, false);
        }

        emptyView.findViewById(R.id.button).setOnClickListener(this::onRetryClick);
    }

    private void onRetryClick(View v) {
        showEmptyOrProgress(false, true);
        loadVideo(this.videoId);
    }

    // Injects a tap at the left edge, half way down, into the WebView
    private void simulateCenterTap() {
        // This early return leaves pendingTouch set, so a tap refused while paused is retried on
        // the next onResume.
        if (!resumed || !Tools.canSimulateTouch(this)) return;
        int x = 1;
        // For a height of 1920 from Tools.getScreenHeight, the tap lands at (1, 960).
        int y = Tools.getScreenHeight(this) / 2;
        
        long downTime = SystemClock.uptimeMillis();
        long upTime = SystemClock.uptimeMillis() + 100;
        // Both events carry the same down time and an event time 100 ms later, forming one press
        // and release at the same point.
        MotionEvent down = MotionEvent.obtain(downTime, upTime, 
                MotionEvent.ACTION_DOWN, x, y, 0);
        webView.dispatchTouchEvent(down);
        
        MotionEvent up = MotionEvent.obtain(downTime, upTime, 
                MotionEvent.ACTION_UP, x, y, 0);
        webView.dispatchTouchEvent(up);
        // Recycling returns the events to the MotionEvent pool, so they must not be touched after
        // this.
        down.recycle();
        up.recycle();
        // Sent: later resumes send no other tap.
        pendingTouch = false;
    }

    private void showEmptyOrProgress(boolean empty, boolean progress) {
        if (empty) {
            emptyView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            progressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each call shows the spinner and replaces the whole document, so a retry rebuilds the player
     * from scratch.
     */
    protected void loadVideo(String id) {
        showEmptyOrProgress(false, true);

        String data = "    <!DOCTYPE html>\n" +
                "        <html>\n" +
                "        <head>" +
                "            <style type=\"text/css\">" +
                "                .ytWrapper {" +
                "                    width:100%;" +
                "                    height:99vh;" +
                "                    display:block;" +
                "                    gravity:center;" +
                "                }" +
                "                    iframe { border: 0; }" +
                "                    body {" +
                "                    margin:0;" +
                "                    background-color:black;" +
                "                }" +
                "            </style>" +
                "        </head>" +
                "        <body>\n" +
                "            <div class=\"ytWrapper\">" +
                "                <iframe id=\"player\" type=\"text/html\" width=\"100%\" height=\"100%\"\n" +
                "                src=\"https://www.youtube.com/embed/[video_id]?autoplay=1&playsinline=1&fs=0&rel=0\"\n" +
                "                frameborder=\"0\"></iframe>" +
                "            </div>" +
                "        </body>\n" +
                "    </html>\n";

        // Uri.encode percent-escapes the id, so quotes, spaces or slashes in it cannot end the src
        // attribute or change the embed path.
        data = data.replace("[video_id]", Uri.encode(id));
        webView.loadData(data, "text/html", "utf-8");
    }

    /**
     * Connectivity changes are ignored here; a failed load is only recovered through the retry
     * button.
     */
    @Override
    public void onStatusChanged(boolean connected) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // webView is null if onCreate finished on an empty id; otherwise the player page is
        // replaced by about:blank before destroy() releases the WebView.
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
    }

    private class PlayerWebClient extends WebViewClient {
        private void revealWebView(WebView view) {
            showEmptyOrProgress(false, false);
            view.setVisibility(View.VISIBLE);
            ViewUtils.onShown(view);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only a finish while the WebView is still hidden, and with a network, starts the
            // tap-and-reveal sequence; after the reveal, later finishes do nothing here.
            if (view.getVisibility() != View.VISIBLE && Tools.isNetworkAvailable(YoutubePlayerActivity.this)) {
                pendingTouch = true;
                simulateCenterTap();
                // The WebView stays hidden for 450 ms after the tap, and then revealWebView hides
                // the spinner and empty view and shows it.
                view.postDelayed(() -> revealWebView(view), 450);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only the page itself failing stops the player; a failed resource inside it does not.
            if (request.isForMainFrame()) {
                showEmptyOrProgress(true, false);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Every navigation this callback receives goes to Tools.openUri, and returning true
            // keeps the WebView on the generated page.
            Tools.openUri(request.getUrl(), YoutubePlayerActivity.this);
            return true;
        }
    }

    @Override
    protected void onPause() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onPause();
        // Cleared so that a tap posted before pausing does nothing until the next onResume.
        resumed = false;

        NetworkMonitor.getInstance(this).removeListener(this);
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        super.onResume();
        // Set before the post so the queued simulateCenterTap passes its resumed check; posting
        // runs it after onResume returns.
        resumed = true;
        if (webView != null) {
            webView.onResume();
            if (pendingTouch) {
                webView.post(this::simulateCenterTap);
            }
        }
        NetworkMonitor.getInstance(this).addListener(this);
    }
}
