/*
 * Shows one Ad Manager banner inside a LinearLayout and requests it only when the view is visible,
 * attached to a window and not paused, flags kept current by the attach, detach and lifecycle
 * callbacks. Every request goes through loadAd, which adds the custom targeting and tells the
 * listener. After the first request, a one-shot timer posts a single reload to the main thread
 * once refreshDelay has passed. onDestroy detaches the view, stops the timer and destroys the ad
 * view.
 */
package cz.dornetix.ads;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint ("ViewConstructor")
public class AdMobView extends LinearLayout implements LifecycleObserver {


    // Callbacks to the host: onAdRequested after each loadAd, and onAdLoaded once from loadIfReady
    // with the unit id and size of the ad view.
    public interface EventListener {
        void onAdRequested (String adUnitId);


        void onAdLoaded (String adUnitId, AdSize adSize);
    }

    public static class Builder {

    }

    private AdManagerAdView adView;
    private View placeholder;
    private EventListener listener;
    private Timer timer;
    private TimerTask refreshTask;
    private boolean refreshEnabled;
    // Delay in milliseconds, as Timer.schedule takes it, before the single reload.
    private long refreshDelay;
    // Wall-clock milliseconds of the most recent loadAd call.
    private long lastRequestTime;
    private boolean requested;
    private boolean visible;
    private boolean attached;
    private boolean paused;
    // Raw map read in loadAd with its entries cast to String, so a key or value of any other type
    // fails there with ClassCastException.
    private Map customParams;


    protected AdMobView () {
        super (null);
    }

    // Acts at most once per instance. The first call that finds all conditions met sets requested,
    // and later calls return early. It requests the ad, notifies the listener and arms the refresh
    // timer.
    private void loadIfReady () {
        if (!requested && visible && attached && !paused) {
            requested = true;

            loadAd ();

            if (listener != null)
                listener.onAdLoaded (adView.getAdUnitId (), adView.getAdSize ());

            scheduleRefresh ();
        }
    }

    @OnLifecycleEvent (Lifecycle.Event.ON_DESTROY)
    public void onDestroy () {
        ViewGroup parent = (ViewGroup) this.getParent ();

        if (parent != null)
            parent.removeView (this);

        removeAllViews ();

        listener = null;

        if (refreshTask != null) {
            refreshTask.cancel ();
            refreshTask = null;
        }

        if (timer != null) {
            timer.cancel ();
            timer.purge ();
            timer = null;
        }

        adView.destroy ();
    }

    // Schedules a single run, not a repeating one. A task still pending is cancelled and replaced,
    // so at most one reload waits at a time. Nothing happens when refresh is disabled.
    private void scheduleRefresh () {
        if (refreshEnabled) {
            if (refreshTask != null) {
                refreshTask.cancel ();
                refreshTask = null;
            }

            refreshTask = new TimerTask () {

                private void refreshAd () {
                    if (requested) {
                        loadAd ();
                    }
                }


                // Timer runs this on its own background thread, so the reload is posted to the
                // main looper, where the view may be touched.
                @Override
                public void run () {
                    Handler handler = new Handler (Looper.getMainLooper ());

                    handler.post (() -> refreshAd ());
                }

            };

            // The timer is made for the first refresh; onDestroy cancels it.
            if (timer == null) {
                timer = new Timer ();
            }
            timer.schedule (refreshTask, refreshDelay);
        }
    }

    public void loadAd () {
        lastRequestTime = System.currentTimeMillis ();

        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder ();

        if (customParams != null) {
            for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) customParams.entrySet ()) {
                builder.addCustomTargeting (entry.getKey (), entry.getValue ());
            }
        }

        AdManagerAdRequest adRequest = builder.build ();

        adView.loadAd (adRequest);

        // The listener hears of the request right after the ad view is asked to load, before any
        // result arrives.
        if (listener != null) {
            listener.onAdRequested (adView.getAdUnitId ());
        }
    }

    @OnLifecycleEvent (Lifecycle.Event.ON_PAUSE)
    public void onPause () {
        adView.pause ();

        // The flag matters only to loadIfReady, which checks it before the first request.
        paused = true;
    }

    @OnLifecycleEvent (Lifecycle.Event.ON_RESUME)
    public void onResume () {
        adView.resume ();

        // Cleared before loadIfReady so that a first load held back by the pause can happen now.
        paused = false;

        loadIfReady ();
    }

    @Override
    protected void onAttachedToWindow () {
        super.onAttachedToWindow ();

        attached = true;

        loadIfReady ();
    }

    @Override
    protected void onDetachedFromWindow () {
        super.onDetachedFromWindow ();

        // Only the flag changes; nothing already requested or scheduled is stopped.
        attached = false;
    }


    public void setCustomParams (@Nullable Map<String, String> customParams) {
        this.customParams = customParams;
    }

    public void setMargin (int dpAmount) {
        // Throws ClassCastException unless the layout params are MarginLayoutParams. The dp amount
        // is written in pixels of this screen.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams ();
        // Example: 8 dp at density 2.75 gives 22 px, and 3 dp at density 1.5 gives 4.5, cut to 4.
        // Left and right margins stay as they were.
        int px = (int) (dpAmount * getResources ().getDisplayMetrics ().density);

        lp.bottomMargin = px;
        lp.topMargin = px;

        setLayoutParams (lp);
    }

    public void setPlaceholderColor (@ColorInt int color) {
        // placeholder must already be set when this is called, or this throws
        // NullPointerException.
        placeholder.setBackgroundColor (color);
    }

}
