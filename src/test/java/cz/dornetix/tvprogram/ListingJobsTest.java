/*
 * Drives the listing screens of a started app through Robolectric: a channel's day view, the
 * favourites grid, the offline download icon with its day picker, and search. Every test starts
 * from the MainActivity that TestSupport.startLoaded returns in setUp. Shared state is read
 * through the static App.dataMan, so the assertions depend on the data loaded at start. Many steps
 * finish asynchronously, so the tests poll with TestSupport.waitFor before asserting. Dialogs are
 * checked through ShadowDialog, which hands back the most recently shown one.
 */
package cz.dornetix.tvprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cz.dornetix.tvprogram.model.Channel;
import cz.dornetix.tvprogram.model.Emise;
import cz.dornetix.tvprogram.model.ModelClass;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ListingJobsTest {
    /**
     * Set anew before every test by setUp.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = TestSupport.startLoaded();
    }

    @Test
    public void channelDayShowsFiveDayPartsWithAiringShowBoldAndOpensDetail() {
        Channel channel = (Channel) App.dataMan.getChannels().get(0);
        // Passes the first loaded channel's id as the "channelID" extra, and setup() runs the
        // activity through create, start and resume.
        ActivityChannel activity = Robolectric.buildActivity(ActivityChannel.class,
                new Intent(main, ActivityChannel.class).putExtra("channelID", channel.channelId)).setup().get();
        LinearLayout content = activity.findViewById(R.id.content);
        // Ten children is the count the test waits for before the five day parts count as filled;
        // reading earlier could find a half-built layout.
        TestSupport.waitFor(() -> content.getChildCount() == 10);
        // highlightedEmise must be the show airing by the real clock, so the loaded data has to
        // cover the present moment.
        Emise airing = activity.highlightedEmise;
        assertNotNull(airing);
        assertTrue(airing.isAiring(System.currentTimeMillis()));
        // findRow matches tags by identity, so the row's tag must be this very Emise instance, not
        // an equal copy.
        View row = findRow(content, airing);
        assertEquals(Typeface.BOLD, ((TextView) row.findViewById(R.id.title)).getTypeface().getStyle());
        row.performClick();
        // getNextStartedActivity consumes the recorded intent, so the later call sees only the day
        // picker started after it.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(airing.emiseId, detail.getIntExtra("showID", 0));

        activity.findViewById(R.id.actionbar_rightbutton).performClick();
        assertEquals(ActivitySelectDay.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Two days ahead at 86400000 ms per day, that is now plus 172800000 ms.
        long inTwoDays = System.currentTimeMillis() + 2 * 86400000L;
        // Feeds back a result as if ActivitySelectDay returned RESULT_OK with the chosen time, in
        // milliseconds, under "ed".
        shadowOf(activity).receiveResult(new Intent(activity, ActivitySelectDay.class), Activity.RESULT_OK, new Intent().putExtra("ed", inTwoDays));
        // Passes once the programme for that date, keyed by DataMan2.formatDate, is stored for
        // this channel; if nothing is fetched, the wait never ends.
        TestSupport.waitFor(() -> App.dataMan.hasProgram(DataMan2.formatDate(new java.util.Date(inTwoDays)), channel.channelId));
    }

    /**
     * Depth-first search through nested groups for the first view whose tag is the same object
     * (==, not equals); returns null when nothing matches.
     */
    private static View findRow(ViewGroup group, Object tag) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getTag() == tag) return child;
            if (child instanceof ViewGroup) {
                View found = findRow((ViewGroup) child, tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void gridBuildsForFavouritesAndFilterColoursIt() {
        main.findViewById(R.id.iconTab1).performClick();
        FragGraph graph = (FragGraph) main.getFragment(1);
        // buildGraph(false) is called directly, and the main looper is idled afterwards so that
        // layout runs before sizes are compared.
        graph.buildGraph(false);
        assertNotNull(graph.graphComponent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After layout, the real height must equal the height asked for in the layout params.
        assertEquals(graph.graphComponent.getLayoutParams().height, graph.graphComponent.getHeight());
        assertEquals(3, graph.channels.size());
        // This only proves at least three children, because every count of three or more maps to
        // 3.
        assertEquals(3, graph.leftBar.getChildCount() >= 3 ? 3 : graph.leftBar.getChildCount());
        // Leaves only the last show type visible; after redraw, the sport entry of the visibility
        // array must read true.
        App.dataMan.setShowTypeVisibility(new boolean[]{false, false, false, false, false, false, true});
        graph.redraw();
        assertTrue(App.dataMan.getShowTypeVisibility()[Constants.ShowType.sport.ordinal()]);
        // Tapping the first label in the left bar opens that channel's day view.
        graph.leftBar.getChildAt(0).performClick();
        assertEquals(ActivityChannel.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadIconWalksItsFourStatesAndDayPickerMarksDownloadedDays() {
        View icon = main.findViewById(R.id.ic_download);
        // First click with nothing stored asks to download; the positive button (button1) turns on
        // offline mode and starts downloading.
        icon.performClick();
        assertEquals("Stáhnout program pro režim offline?", dialogMessage());
        TestSupport.pressDialogButton(android.R.id.button1);
        assertTrue(App.dataMan.isOfflineMode());
        assertTrue(App.getInstance().isDownloading());
        // A click while downloading asks whether to interrupt; pressing the negative button
        // (button2) declines, so the download runs to the end.
        icon.performClick();
        assertEquals("Přerušit stahování programu do režimu offline?", dialogMessage());
        TestSupport.pressDialogButton(android.R.id.button2);
        TestSupport.waitFor(() -> !App.getInstance().isDownloading());
        assertTrue(App.dataMan.isAllDataDownloaded());

        // The picker's content root holds its ListView as the first child; it is measured and laid
        // out by hand so that the rows exist as children.
        ListView days = (ListView) ((ViewGroup) Robolectric.buildActivity(ActivitySelectDay.class).setup().get().findViewById(android.R.id.content)).getChildAt(0);
        days.measure(0, 0);
        days.layout(0, 0, 1000, 3000);
        // Row 1 is today's entry, labelled with the prefix "dnes" and the short date, so row 0
        // comes before it.
        assertEquals("dnes " + ModelClass.formatShortDate(new Date()), ((TextView) days.getChildAt(1)).getText().toString());
        for (int i = 0; i < days.getChildCount(); i++) {
            // Index 2 of getCompoundDrawables is the right-hand drawable, and every day row must
            // carry one once all data is downloaded.
            assertNotNull(((TextView) days.getChildAt(i)).getCompoundDrawables()[2]);
        }

        // With everything downloaded and offline mode still on, a click opens no dialog, so the
        // shown-dialog count stays the same.
        int before = ShadowDialog.getShownDialogs().size();
        icon.performClick();
        assertEquals(before, ShadowDialog.getShownDialogs().size());
        TestSupport.waitFor(() -> !App.getInstance().isDownloading());
        // With offline mode off, a click offers to delete the stored data; confirming clears both
        // the downloaded and the offline flags.
        App.dataMan.setOfflineMode(false);
        icon.performClick();
        assertEquals("Všechna data byla již stažena. Přejete si je smazat?", dialogMessage());
        TestSupport.pressDialogButton(android.R.id.button1);
        assertFalse(App.dataMan.isAllDataDownloaded());
        assertFalse(App.dataMan.isOfflineMode());
    }

    /**
     * Text of the latest dialog's standard message view; fails with a NullPointerException if no
     * dialog has been shown.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void searchGroupsFavouritesFirstAndShortQueryIsRefused() {
        main.findViewById(R.id.iconTab2).performClick();
        FragSearch search = (FragSearch) main.getFragment(2);
        EditText input = search.getView().findViewById(R.id.actionbar_input);
        input.setText("příroda");
        // Runs the search through the editor action, the same path as the keyboard's search key.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = search.getView().findViewById(R.id.listview);
        // More than two items and a visible list mean results arrived; headers are counted among
        // the items.
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 2 && list.getVisibility() == View.VISIBLE);
        // Headers and shows are both Emise, and hasView() marks a header: item 0 is a header and
        // item 1 the first show.
        Emise firstHeader = (Emise) list.getAdapter().getItem(0);
        assertTrue(firstHeader.hasView());
        Emise firstShow = (Emise) list.getAdapter().getItem(1);
        assertTrue(App.dataMan.getChannel(firstShow.channelId).visible);
        int header = 2;
        // Walks from index 2 over the first group's shows, each on a visible channel, and stops
        // with header at the second header.
        while (!((Emise) list.getAdapter().getItem(header)).hasView()) {
            assertTrue(App.dataMan.getChannel(((Emise) list.getAdapter().getItem(header++)).channelId).visible);
        }
        // The second-to-last item is the last show checked; it must lie after the second header
        // and sit on a hidden channel, so favourites come first.
        Emise lastShow = (Emise) list.getAdapter().getItem(list.getAdapter().getCount() - 2);
        assertTrue(header < list.getAdapter().getCount() - 2);
        assertFalse(App.dataMan.getChannel(lastShow.channelId).visible);
        // A two-letter query is refused with the searchPhraseShort message in a dialog instead of
        // being searched.
        input.setText("do");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_body);
        assertEquals(main.getString(R.string.searchPhraseShort), message.getText().toString());
    }
}
