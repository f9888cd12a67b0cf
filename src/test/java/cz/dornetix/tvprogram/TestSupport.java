/*
 * Shared setup for the Robolectric tests. startServer points the app at a local listing server
 * through a system property and clears statics left over from earlier tests. goOnline and
 * goOffline change the shadow ConnectivityManager and call its registered callbacks by hand.
 * launch starts MainActivity the way the launcher does, and waitFor pumps the main looper until a
 * condition holds. startLoadedController needs the order server, online, launch, wait, so the
 * first load can reach the server.
 */
package cz.dornetix.tvprogram;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import cz.dornetix.stubserver.ListingServer;
import cz.dornetix.tools.NetworkMonitor;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Starts the listing server's stand-in and the app as its launcher would. */
public class TestSupport {
    /**
     * Started once per JVM and reused by every later test.
     */
    public static ListingServer server;

    public static synchronized void startServer() throws Exception {
        if (server == null) {
            server = ListingServer.start();
        }
        // Set again on every start because goOffline points the property at a dead port.
        System.setProperty(DataMan2.SERVER_PROPERTY, server.baseUrl());
        // Each test is a fresh process: statics outlive Robolectric's application between tests.
        App.dataMan = null;
        // Clears the private static "instance" field by reflection, so the next use builds a
        // monitor for the new application; renaming that field breaks this line.
        java.lang.reflect.Field monitor = NetworkMonitor.class.getDeclaredField("instance");
        monitor.setAccessible(true);
        monitor.set(null, null);
    }

    /** Tells the host and the registered callbacks that the device is online (internet and validated). */
    public static void goOnline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // 12 and 16 are NetworkCapabilities.NET_CAPABILITY_INTERNET and NET_CAPABILITY_VALIDATED.
        shadowOf(caps).addCapability(12);
        shadowOf(caps).addCapability(16);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Setting the shadow's capabilities only changes what later queries return, so each
        // registered callback is also called by hand to hear of the change.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
    }

    /** Takes the network away, as the system tells the registered callbacks; the server can't be reached. */
    public static void goOffline() throws Exception {
        // Port 0 makes the system pick a free port; once closed, nothing listens there, so
        // requests to the server fail.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        System.setProperty(DataMan2.SERVER_PROPERTY, "http://localhost:" + closed.getLocalPort());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        // Empty capabilities make the active network report neither internet nor validation,
        // though it stays the active network.
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(network);
        }
    }

    public static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() runs create, start and resume, so each call gives a new, resumed activity with
        // its own controller.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Starts the server and, online, the app, and waits until the main list is loaded. */
    public static MainActivity startLoaded() throws Exception {
        return startLoadedController().get();
    }

    public static ActivityController<MainActivity> startLoadedController() throws Exception {
        startServer();
        goOnline();
        ActivityController<MainActivity> controller = launch();
        waitForList(controller.get());
        return controller;
    }

    /** Launches the app and waits until the main list shows the loaded channels. */
    public static MainActivity launchLoaded() {
        return waitForList(launch().get());
    }

    private static MainActivity waitForList(MainActivity activity) {
        // The main list counts as loaded once fragment 0's adapter holds more than two items.
        waitFor(() -> ((FragMainList) activity.getFragment(0)).adapter.getItemCount() > 2);
        return activity;
    }

    /** Runs the main looper until the condition holds; fails after twenty seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time, and the 20 ms sleep lets background work, such as the
        // fetch from the server, move on between looper idles.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs whatever was posted as the condition became true; with an
        // already-true condition, this is the only idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the dialog shown last; its handler runs on the main looper. */
    public static void pressDialogButton(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        // The click only posts the handler, and idling the looper runs it before the caller checks
        // its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
