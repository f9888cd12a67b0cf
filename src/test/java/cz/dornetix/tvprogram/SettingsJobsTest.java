/*
 * Robolectric tests of the settings tab and the screens its rows open: favourites, night mode,
 * support mail, privacy and terms, the rating prompt, and the two video players. Each test starts
 * from a fresh, online, loaded MainActivity with the settings fragment shown. The tests act
 * through clicks, then check stored preferences, started intents, dialogs and App.dataMan.
 * App.dataMan stays in place across TestSupport.launch() calls within a test. So a launch acts as
 * an app restart that keeps the stored data, which the night-mode, consent and rating tests depend
 * on.
 */
package cz.dornetix.tvprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.mobeta.android.dslv.DragSortListView;

import cz.dornetix.tvprogram.model.Channel;
import cz.dornetix.video.WebVideoPlayerActivity;
import cz.dornetix.video.YoutubePlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Kept so a test can pause MainActivity while a child screen runs and resume it afterwards to
     * make it reload.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private FragSettings settings;

    @Before
    public void setUp() throws Exception {
        // Resets the app's statics, goes online, launches, and returns only once the main list has
        // its channels.
        controller = TestSupport.startLoadedController();
        main = controller.get();
        // The tab must be clicked before getFragment(4) is read, so the settings fragment exists
        // and has a view.
        main.findViewById(R.id.iconTab4).performClick();
        settings = (FragSettings) main.getFragment(4);
    }

    /**
     * Looks the id up inside the settings fragment's view only, so views with the same id in other
     * tabs are never clicked.
     */
    private void clickRow(int id) {
        settings.getView().findViewById(id).performClick();
    }

    /**
     * Takes a raw List so channel lists of any declared element type can be passed; each element
     * is cast to Channel, and any other element throws ClassCastException.
     */
    private static List<Integer> ids(List channels) {
        List<Integer> ids = new ArrayList<>();
        for (Object channel : channels) ids.add(((Channel) channel).channelId);
        return ids;
    }

    /** The channel ids of the favourites screen's rows, 0 for the top header and -1 for the separator. */
    private static List<Integer> rows(ActivityFavChannels screen) {
        List<Integer> rows = new ArrayList<>();
        // Reads the drag-sort list's input adapter, which holds the rows in their current order,
        // header and separator included.
        android.widget.ListAdapter adapter = ((DragSortListView) screen.findViewById(R.id.listview)).getInputAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Channel channel = (Channel) adapter.getItem(i);
            // The headers are matched by identity, so a header is told apart even if its channelId
            // equals a real channel's.
            rows.add(channel == screen.headerTopChannel ? 0 : channel == screen.headerChannel ? -1 : channel.channelId);
        }
        return rows;
    }

    @Test
    public void favouritesCheckDragAndFilterThenMainListAndGridFollowTheNewOrder() {
        clickRow(R.id.settingsRow);
        // Robolectric records the intent but does not start the activity, so the screen is built
        // from that intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Pausing MainActivity here lets the later resume() run its resume path and pick up the
        // saved favourites.
        controller.pause();
        ActivityFavChannels screen = Robolectric.buildActivity(ActivityFavChannels.class, intent).setup().get();
        // At the start, channels 1–3 are favourites above the separator (-1), and channel 4 is
        // below it.
        assertEquals(List.of(0, 1, 2, 3, -1, 4), rows(screen));

        DragSortListView list = screen.findViewById(R.id.listview);
        ((android.view.ViewGroup) list.getInputAdapter().getView(5, null, list)).getChildAt(0).performClick();
        assertEquals(List.of(0, 1, 2, 3, 4, -1), rows(screen));
        // Moves channel 1 from position 1 to 3: 0,2,3,1,4,-1.
        list.moveItem(1, 3);
        assertEquals(List.of(0, 2, 3, 1, 4, -1), rows(screen));
        // Dragging channel 2 from position 1 to 5 puts it below the separator, and the next
        // assertion shows it is no longer visible there.
        list.moveItem(1, 5);
        assertEquals(List.of(0, 3, 1, 4, -1, 2), rows(screen));
        assertFalse(((Channel) list.getInputAdapter().getItem(5)).visible);

        EditText search = screen.findViewById(R.id.actionbar_input);
        // The filter leaves the header, the separator and only the matching channel, here channel
        // 3.
        search.setText("Sp");
        assertEquals(List.of(0, 3, -1), rows(screen));
        // Index 2 is the end (right) compound drawable, the clear icon that appears once there is
        // text.
        assertNotNull(search.getCompoundDrawables()[2]);
        // An ACTION_UP at x=1000 falls on the right edge where the clear icon sits; this clears
        // the text and brings back all six rows.
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1000, 10, 0));
        assertEquals("", search.getText().toString());
        assertEquals(6, list.getInputAdapter().getCount());

        // Back saves the visible channels above the separator in their order, 3,1,4; channel 2,
        // moved below it, is dropped.
        screen.onClickBack(null);
        assertTrue(screen.isFinishing());
        assertEquals(List.of(3, 1, 4), ids(App.dataMan.getChannels()));
        controller.resume();
        FragMainList mainList = (FragMainList) main.getFragment(0);
        // The main list has five items for the three channels, with channel 3 at index 1 and
        // channel 4 at index 3, so other rows lie between the channels.
        TestSupport.waitFor(() -> !App.debugMode && mainList.adapter.getItemCount() == 5
                && ((Channel) mainList.adapter.get(1)).channelId == 3);
        assertEquals(4, ((Channel) mainList.adapter.get(3)).channelId);
        FragGraph graph = (FragGraph) main.getFragment(1);
        // The graph tab (fragment 1) must show the same saved order.
        TestSupport.waitFor(() -> ids(graph.channels).equals(List.of(3, 1, 4)));
    }

    @Test
    public void nightRowStoresAppliesAndRecreatesAndNextStartUsesTheChoice() {
        clickRow(R.id.nightRow);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Four night-mode choices; position 2 is checked while nothing is stored, matching the
        // default of 2 read from the preference.
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        assertEquals(2, dialog.getListView().getCheckedItemPosition());
        // Choosing position 0 must both apply MODE_NIGHT_YES and store 0 under nightModeKey.
        dialog.getListView().performItemClick(null, 0, 0);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(0, main.getPreferences(Context.MODE_PRIVATE).getInt(FragSettings.nightModeKey, 2));

        // The mode is reset by hand, so the next assertion can only pass if startup reads the
        // stored 0 and applies it again.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        TestSupport.launch();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        MainActivity.applyNightMode(3);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        // A value outside the known choices also falls back to following the system.
        MainActivity.applyNightMode(7);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        // The default night mode is static and would leak into later tests, so it is put back to
        // choice 2, the unset default.
        MainActivity.applyNightMode(2);
    }

    @Test
    public void supportRowSendsMailChooserOrSaysThereIsNoMailApp() {
        clickRow(R.id.supportRow);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The mail intent is wrapped in a chooser; the inner SENDTO intent with a bare mailto:
        // comes back through EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(main.getString(cnc.R.string.cnc_support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(main.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Android: "));

        // From here on, Robolectric resolves started intents against installed activities, and
        // none can handle the mail intent. The same row must then show the no-mail-client toast
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickRow(R.id.supportRow);
        assertEquals(main.getString(cnc.R.string.error_no_email_client_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyRowFollowsConsentAndTermsRowsOpenTheirPages() {
        UserMessagingPlatform.getConsentInformation(main);
        android.content.SharedPreferences consent = main.getSharedPreferences("ump", Context.MODE_PRIVATE);
        consent.edit().putInt("consent_status", ConsentInformation.ConsentStatus.NOT_REQUIRED).commit();
        // Leaving the tab and coming back makes settings read the consent status again and set the
        // privacy row's visibility.
        main.findViewById(R.id.iconTab3).performClick();
        main.findViewById(R.id.iconTab4).performClick();
        assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.podminky0).getVisibility());
        // With consent not required, the row is shown, and clicking it shows the consent form,
        // whose dismissal stores OBTAINED.
        clickRow(R.id.podminky0);
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, consent.getInt("consent_status", 0));

        // With consent required, the row is hidden, and the next launch shows the form at startup,
        // which again ends in OBTAINED.
        consent.edit().putInt("consent_status", ConsentInformation.ConsentStatus.REQUIRED).commit();
        main.findViewById(R.id.iconTab3).performClick();
        main.findViewById(R.id.iconTab4).performClick();
        assertEquals(View.GONE, settings.getView().findViewById(R.id.podminky0).getVisibility());
        TestSupport.launch();
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, consent.getInt("consent_status", 0));

        clickRow(R.id.podminky1);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        clickRow(R.id.podminky2);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("/informace-o-zpracovani-aplikace"));
    }

    @Test
    public void ratingPromptComesAtTheFifthStartAndYesOrNoEndIt() {
        // The start counter is kept in App.dataMan, so it survives each launch() within the test.
        IntSupplier rating = () -> App.dataMan.getIntValue(MainActivity.ratingDataKey);
        // The launch in setUp counted as start 1; each further launch raises the counter by one.
        TestSupport.waitFor(() -> rating.getAsInt() == 1);
        for (int start = 2; start <= 4; start++) {
            int expected = start;
            TestSupport.launch();
            TestSupport.waitFor(() -> rating.getAsInt() == expected);
        }
        assertNull(ratingDialog());
        // The fifth start shows the prompt and resets the counter to 0.
        TestSupport.launch();
        TestSupport.waitFor(() -> ratingDialog() != null);
        assertEquals(0, rating.getAsInt());
        ratingDialog().findViewById(R.id.dialog_cancel).performClick();
        assertNull(ratingDialog());

        // Setting the counter back to 4 makes the next launch a fifth start again; "no" then
        // stores 32.
        App.dataMan.setValue(MainActivity.ratingDataKey, "4");
        TestSupport.launch();
        TestSupport.waitFor(() -> ratingDialog() != null);
        ratingDialog().findViewById(R.id.dialog_no).performClick();
        assertEquals(32, rating.getAsInt());

        App.dataMan.setValue(MainActivity.ratingDataKey, "4");
        MainActivity last = TestSupport.launch().get();
        TestSupport.waitFor(() -> ratingDialog() != null);
        // "Yes" stores 16 and opens the store page for this package from the activity that showed
        // the prompt.
        ratingDialog().findViewById(R.id.dialog_yes).performClick();
        assertEquals(16, rating.getAsInt());
        assertTrue(shadowOf(last).getNextStartedActivity().getDataString().endsWith("details?id=" + main.getPackageName()));
        TestSupport.launch();
        // With an always-true condition, waitFor only idles the main looper once, so startup work
        // has run before the check that no prompt appeared.
        TestSupport.waitFor(() -> true);
        assertNull(ratingDialog());
        assertEquals(16, rating.getAsInt());
    }

    /**
     * getShownDialogs also keeps dialogs that have since been dismissed, so only a showing dialog
     * that has the rating layout's yes button counts.
     */
    private static Dialog ratingDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.dialog_yes) != null) return dialog;
        }
        return null;
    }

    /**
     * Builds a fake request for the same fixed URL; mainFrame tells the client whether the error
     * hit the whole page or only a subresource.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://video.example/klip"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
        };
    }

    private static WebResourceError loadError() {
        return new WebResourceError() {
            // A host-lookup failure, as when the device has no network.
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    @Test
    public void videoPlayersLoadTheirExtraCloseWithoutItAndRetryWhenOffline() throws Exception {
        // Back from the background after the network went, a player knows it is offline.
        controller.pause().stop();
        // The player is stopped before going offline, so the network loss happens while it is in
        // the background.
        ActivityController<WebVideoPlayerActivity> away = Robolectric.buildActivity(WebVideoPlayerActivity.class,
                new Intent().putExtra("vur", "https://video.example/klip")).setup().pause().stop();
        TestSupport.goOffline();
        away.start().resume();
        assertFalse(cz.dornetix.tools.Tools.isNetworkAvailable(away.get()));
        // Back online, so the players below start normally.
        TestSupport.goOnline();

        // Without their "vid" or "vur" extra, both players finish right from onCreate.
        assertTrue(Robolectric.buildActivity(YoutubePlayerActivity.class).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(WebVideoPlayerActivity.class).create().get().isFinishing());

        YoutubePlayerActivity youtube = Robolectric.buildActivity(YoutubePlayerActivity.class,
                new Intent().putExtra("vid", "ab&c")).setup().get();
        WebView youtubeWeb = youtube.findViewById(R.id.webview);
        // The id "ab&c" reaches the embed HTML URL-encoded as ab%26c, so the & cannot end the
        // path.
        assertTrue(shadowOf(youtubeWeb).getLastLoadData().data.contains("/embed/ab%26c?"));
        // An error on a subresource must not replace the player with the empty view.
        shadowOf(youtubeWeb).getWebViewClient().onReceivedError(youtubeWeb, request(false), loadError());
        assertEquals(View.GONE, youtube.findViewById(R.id.empty_view).getVisibility());
        WebVideoPlayerActivity web = Robolectric.buildActivity(WebVideoPlayerActivity.class,
                new Intent().putExtra("vur", "https://video.example/klip")).setup().get();
        WebView page = web.findViewById(R.id.webview);
        assertEquals("https://video.example/klip", shadowOf(page).getLastLoadedUrl());
        android.webkit.WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageFinished(page, "https://video.example/klip");
        assertEquals(View.GONE, web.findViewById(R.id.progressbar).getVisibility());
        // A main-frame error shows the empty view. The button retries, and once the page finishes,
        // the progress bar is hidden and the WebView is visible again.
        client.onReceivedError(page, request(true), loadError());
        assertEquals(View.VISIBLE, web.findViewById(R.id.empty_view).getVisibility());
        web.findViewById(R.id.button).performClick();
        client.onPageFinished(page, "https://video.example/klip");
        assertEquals(View.GONE, web.findViewById(R.id.progressbar).getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());

        TestSupport.goOffline();
        YoutubePlayerActivity offline = Robolectric.buildActivity(YoutubePlayerActivity.class,
                new Intent().putExtra("vid", "xyz")).setup().get();
        WebVideoPlayerActivity offlineWeb = Robolectric.buildActivity(WebVideoPlayerActivity.class,
                new Intent().putExtra("vur", "https://video.example/jiny")).setup().get();
        for (android.app.Activity player : new android.app.Activity[]{offline, offlineWeb}) {
            assertEquals(View.VISIBLE, player.findViewById(R.id.empty_view).getVisibility());
            // On the second pass, the device is already online, so this call only notifies the
            // callbacks again.
            TestSupport.goOnline();
            player.findViewById(R.id.button).performClick();
            assertEquals(View.GONE, player.findViewById(R.id.empty_view).getVisibility());
        }
        // After the retry, the YouTube player has loaded its embed HTML and the web player its
        // URL.
        assertTrue(shadowOf((WebView) offline.findViewById(R.id.webview)).getLastLoadData().data.contains("/embed/xyz?"));
        assertEquals("https://video.example/jiny", shadowOf((WebView) offlineWeb.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void favouritesSortPutsSavedOrderFirstThenOthersByTitle() {
        // Saved favourites 3,2 come first in that order; the others follow the separator, here as
        // 4 then 1.
        App.dataMan.setFavoriteChannels(List.of(App.dataMan.getChannel(3), App.dataMan.getChannel(2)));
        ActivityFavChannels screen = Robolectric.buildActivity(ActivityFavChannels.class).setup().get();
        assertEquals(List.of(0, 3, 2, -1, 4, 1), rows(screen));
        // With every channel a favourite, the separator is the last row, at index 5 (header plus
        // four channels).
        App.dataMan.setFavoriteChannels(new ArrayList(App.dataMan.channels));
        ActivityFavChannels all = Robolectric.buildActivity(ActivityFavChannels.class).setup().get();
        assertEquals(-1, (int) rows(all).get(5));
        // With no favourites, the separator comes right after the header.
        App.dataMan.setFavoriteChannels(new ArrayList());
        ActivityFavChannels none = Robolectric.buildActivity(ActivityFavChannels.class).setup().get();
        assertEquals(-1, (int) rows(none).get(1));
    }
}
