/*
 * Tests the main screen: the tab bar, the favourites list, pull to refresh and starting offline.
 * Unlike the other test classes, setUp only starts the server and sets the network online, and
 * each test launches MainActivity itself with TestSupport.launch or launchLoaded after setting the
 * network state it needs. Setting App.dataMan to null before a launch makes that launch build a
 * new data manager from stored data.
 */
package cz.dornetix.tvprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.nispok.snackbar.SnackbarManager;

import cz.dornetix.tvprogram.model.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.goOnline();
    }

    @Test
    public void launcherShowsTabBarAndEachIconSwitchesPage() {
        MainActivity activity = TestSupport.launch().get();
        ViewGroup bar = activity.findViewById(R.id.pagerControlBar);
        ViewPager pager = activity.findViewById(R.id.pagerTabs);
        // Five tab icons, one for each pager page.
        assertEquals(5, bar.getChildCount());
        // Going from the last icon to the first means every click changes the page, and each
        // page's fragment must then exist.
        for (int i = 4; i >= 0; i--) {
            bar.getChildAt(i).performClick();
            assertEquals(i, pager.getCurrentItem());
            assertNotNull(activity.getFragment(i));
        }
    }

    @Test
    public void startLoadsFavouritesWithShowOnAirAndRowOpensChannel() {
        MainActivity activity = TestSupport.launchLoaded();
        assertTrue(App.dataMan.hasChannels());
        assertTrue(App.dataMan.hasPrograms());
        assertEquals(3, App.dataMan.getChannels().size());
        RecyclerView list = ((FragMainList) activity.getFragment(0)).recyclerView;
        // Five adapter items for three favourite channels, so the list holds entries besides
        // channel rows; position 1 is the first channel.
        assertEquals(5, list.getAdapter().getItemCount());
        // Measuring and laying out by hand makes the RecyclerView bind rows, so
        // findViewHolderForAdapterPosition finds them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        Channel first = (Channel) App.dataMan.getChannels().get(0);
        assertEquals(first.title, ((android.widget.TextView) row.itemView.findViewById(R.id.title)).getText().toString());
        // The show name shown is the one findEmiseAfter returns from now with 0.
        assertEquals(first.findEmiseAfter(System.currentTimeMillis(), 0).title,
                ((android.widget.TextView) row.itemView.findViewById(R.id.name)).getText().toString());
        row.itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityChannel.class.getName(), started.getComponent().getClassName());
        assertEquals(first.channelId, started.getIntExtra("channelID", 0));
    }

    @Test
    public void pullToRefreshReloadsProgrammes() {
        MainActivity activity = TestSupport.launchLoaded();
        // Deletes the stored shows and reloads so each channel's emises list is empty; onRefresh
        // must fill them again.
        App.dataMan.execSql("delete from Emise");
        App.dataMan.loadPrograms(App.dataMan.getChannels(), null);
        FragMainList fragment = (FragMainList) activity.getFragment(0);
        fragment.onRefresh();
        TestSupport.waitFor(() -> !((Channel) App.dataMan.getChannels().get(0)).emises.isEmpty());
    }

    @Test
    public void offlineStartShowsDataErrorSnackbar() throws Exception {
        TestSupport.goOffline();
        MainActivity activity = TestSupport.launch().get();
        TestSupport.waitFor(() -> SnackbarManager.getCurrentSnackbar() != null);
        // With no stored data and no network, start shows data_snackbar_err.
        assertEquals(activity.getString(R.string.data_snackbar_err), SnackbarManager.getCurrentSnackbar().getText().toString());
    }

    @Test
    public void laterOfflineStartShowsStoredFavouritesWithShowOnAir() throws Exception {
        TestSupport.launchLoaded();
        // The first launch stores data online; then the data manager is dropped and the network
        // cut, so the second launch has only stored data.
        App.dataMan = null;
        TestSupport.goOffline();
        Object shownBefore = SnackbarManager.getCurrentSnackbar();
        MainActivity activity = TestSupport.launchLoaded();
        // Waits a full second of real time so delayed start-up work runs before the checks.
        long settled = System.currentTimeMillis() + 1000;
        TestSupport.waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(3, App.dataMan.getChannels().size());
        RecyclerView list = ((FragMainList) activity.getFragment(0)).recyclerView;
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        Channel first = (Channel) App.dataMan.getChannels().get(0);
        assertEquals(first.findEmiseAfter(System.currentTimeMillis(), 0).title,
                ((android.widget.TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.name)).getText().toString());
        // The same snackbar object as before the launch shows that the offline start posted no
        // error.
        assertSame(shownBefore, SnackbarManager.getCurrentSnackbar());
        // A second after the start, the 90 s worker still finds the data loaded.
        assertTrue((Boolean) ReflectionHelpers.getField(activity, "dataLoaded"));
    }
}
