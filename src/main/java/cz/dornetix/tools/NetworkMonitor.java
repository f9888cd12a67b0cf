/*
 * Tracks whether the default network offers validated internet and reports changes to listeners.
 * With no listeners, isOnline asks the system on every call. The first live listener registers a
 * default-network callback that keeps the volatile online flag current, and removing the last one
 * unregisters it. Listeners are held by weak references, purged of cleared ones under lock, and
 * notified on the main thread when the flag changes, plus once when added.
 */
package cz.dornetix.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NetworkMonitor {

    public interface Listener {
        void onStatusChanged(boolean isOnline);
    }

    private final ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Weak references, so a listener that is not referenced elsewhere can be collected and is then
     * dropped; guarded by lock.
     */
    private final List<WeakReference<Listener>> listeners;
    private final Object lock;
    /**
     * Cached state, which isOnline reads only while the callback is registered.
     */
    private volatile boolean online;
    private volatile boolean callbackRegistered;
    private final Context context;
    private static volatile NetworkMonitor instance;

    private NetworkMonitor(Context context) {
        this.listeners = new ArrayList();
        this.lock = new Object();
        this.online = false;
        this.callbackRegistered = false;
        // Only the application context is kept, whatever context the first caller passes.
        this.context = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.updateOnlineState();
    }

    /**
     * Only the first call uses the context; later calls return the same instance.
     */
    public static NetworkMonitor getInstance(Context context) {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor(context);
                }
            }
        }
        return instance;
    }

    public static boolean isConnected(Context context) {
        return getInstance(context).isOnline();
    }

    /**
     * Queries the system directly without touching the singleton; no manager or no active network
     * gives false.
     */
    public static boolean checkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null) {
            return false;
        }

        Network network = manager.getActiveNetwork();
        if (network == null) {
            return false;
        }

        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return hasInternet(capabilities);
    }

    /** A network counts when it offers the internet and the system has validated it. */
    private static boolean hasInternet(NetworkCapabilities capabilities) {
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Recomputes from the current default network, which can differ from the network a callback
     * reports.
     */
    private void updateOnlineState() {
        Network n = this.connectivityManager.getActiveNetwork();
        if (n != null) {
            NetworkCapabilities c = this.connectivityManager.getNetworkCapabilities(n);
            this.online = hasInternet(c);
        } else {
            this.online = false;
        }
    }

    /**
     * Posts to the main thread even when called from it, so delivery is always deferred; a null
     * listener from a cleared reference is skipped.
     */
    private void notifyOne(final Listener listener, final boolean isOnline) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onStatusChanged(isOnline);
            }

        });
    }

    /**
     * Copies the list under the lock and notifies outside it, so listeners added or removed during
     * delivery do not affect this round.
     */
    private void dispatchStatus(boolean isOnline) {
        List<WeakReference<Listener>> copy;
        synchronized (this.lock) {
            this.purgeListeners();
            copy = new ArrayList(this.listeners);
        }

        for (WeakReference<Listener> ref : copy) {
            this.notifyOne(ref.get(), isOnline);
        }

    }

    /**
     * Only state transitions are dispatched, so a repeated event that leaves the state unchanged
     * notifies nobody.
     */
    private ConnectivityManager.NetworkCallback createCallback() {
        return new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                NetworkCapabilities c = connectivityManager.getNetworkCapabilities(network);
                if (hasInternet(c) && !online) {
                    online = true;
                    dispatchStatus(true);
                }

            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                super.onCapabilitiesChanged(network, capabilities);
                boolean hasInternet = hasInternet(capabilities);
                if (hasInternet && !online) {
                    online = true;
                    dispatchStatus(true);
                } else if (!hasInternet && online) {
                    updateOnlineState();
                    if (!online) {
                        dispatchStatus(false);
                    }
                }

            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                // The prior value is captured first so that a change in either direction is
                // reported once.
                boolean wasOnline = online;
                updateOnlineState();
                if (wasOnline && !online) {
                    dispatchStatus(false);
                } else if (!wasOnline && online) {
                    dispatchStatus(true);
                }

            }
        };
    }

    public void addListener(Listener listener) {
        if (listener == null) {
            return;
        }

        boolean needRegister = false;
        synchronized (this.lock) {
            this.purgeListeners();

            // Duplicates are found by identity; a listener already present is not added again but
            // still receives the current state below.
            boolean alreadyAdded = false;
            for (WeakReference<Listener> ref : this.listeners) {
                if (ref.get() == listener) {
                    alreadyAdded = true;
                    break;
                }
            }

            if (!alreadyAdded) {
                this.listeners.add(new WeakReference(listener));
            }
            int activeCount = 0;

            for (WeakReference<Listener> ref : this.listeners) {
                if (ref.get() != null) {
                    ++activeCount;
                }
            }

            if (!this.callbackRegistered && activeCount > 0) {
                needRegister = true;
            }
        }

        // Registration happens outside the list lock; registerCallback locks on this object and
        // skips if a callback is already registered.
        if (needRegister) {
            this.registerCallback();
        }

        // Sends the current state right away; registerCallback has just refreshed it when it ran.
        this.notifyOne(listener, this.online);
    }

    public void removeListener(Listener listener) {
        if (listener == null) {
            return;
        }

        boolean needUnregister = false;
        synchronized (this.lock) {
            // Removes the listener and any cleared references in one pass; the callback is
            // unregistered when no live listener is left.
            this.listeners.removeIf((ref) -> {
                Listener l = ref.get();
                return l == null || l == listener;
            });
            int remaining = 0;

            for (WeakReference<Listener> ref : this.listeners) {
                if (ref.get() != null) {
                    ++remaining;
                }
            }

            if (this.callbackRegistered && remaining == 0) {
                needUnregister = true;
            }
        }

        if (needUnregister) {
            this.unregisterCallback();
        }

    }

    public boolean isOnline() {
        // Nothing updates online while no callback is registered, so the system is asked directly.
        if (!this.callbackRegistered) {
            return checkConnected(this.context);
        }
        return this.online;
    }

    private synchronized void registerCallback() {
        if (this.callbackRegistered) {
            return;
        }

        // No callback kept the cached state while none was registered.
        this.updateOnlineState();
        this.networkCallback = this.createCallback();
        this.connectivityManager.registerDefaultNetworkCallback(this.networkCallback);
        this.callbackRegistered = true;
    }

    private synchronized void unregisterCallback() {
        if (this.callbackRegistered && this.networkCallback != null) {
            try {
                this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
            } catch (IllegalArgumentException e) {
                return;
            }

            this.callbackRegistered = false;
            this.networkCallback = null;
        }
    }

    /**
     * Callers hold lock, because the ArrayList itself is not thread-safe.
     */
    private void purgeListeners() {
        this.listeners.removeIf((ref) -> ref.get() == null);
    }
}
