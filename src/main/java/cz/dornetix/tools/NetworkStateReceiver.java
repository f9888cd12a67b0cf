/*
 * Forwards connectivity broadcasts to a Listener as one connected-or-connecting flag, skipping the
 * sticky broadcast delivered on registration.
 */
package cz.dornetix.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

@Deprecated
public class NetworkStateReceiver extends BroadcastReceiver {
    private Listener listener;
    private boolean initialStateSeen = false;

    /**
     * The listener may be null, in which case broadcasts are received but nothing is reported.
     */
    public NetworkStateReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Ignore the initial sticky broadcast
        if (isInitialStickyBroadcast())
            return;

        // report whether a network is connected or connecting
        if (cm != null && listener != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // No active network counts as disconnected, so the listener gets false rather than a
            // null network.
            listener.onNetworkStateChanged(networkInfo != null && networkInfo.isConnectedOrConnecting());
        }
    }

    public interface Listener {
        void onNetworkStateChanged(boolean isConnected);
    }
}
