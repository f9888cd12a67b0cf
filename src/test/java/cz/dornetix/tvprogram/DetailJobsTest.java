/*
 * Tests the show detail screen, the gallery, star voting, image loading and ShowDetail parsing,
 * using the app started by TestSupport with its local listing server. setUp starts the loaded main
 * activity and picks the first channel's "Noční film" show. openDetail starts ActivityDetail with
 * the channel id, show id and title extras, then waits until the scroll view turns visible, which
 * marks the detail as bound.
 */
package cz.dornetix.tvprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.nispok.snackbar.SnackbarManager;

import cz.dornetix.stubserver.ListingServer;
import cz.dornetix.tools.Image;
import cz.dornetix.tvprogram.model.Channel;
import cz.dornetix.tvprogram.model.Emise;
import cz.dornetix.tvprogram.model.ShowDetail;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DetailJobsTest {
    private MainActivity main;
    /** Today's 02:00 film on the first channel: three gallery images, rated 4, a link in its text. */
    private Emise film;

    @Before
    public void setUp() throws Exception {
        main = TestSupport.startLoaded();
        // If several titles match, the last one wins; if none does, film stays null.
        for (Object o : App.dataMan.getChannel(1).emises) {
            if (((Emise) o).title.startsWith("Noční film")) film = (Emise) o;
        }
    }

    private ActivityDetail openDetail() {
        return openDetail(film);
    }

    private ActivityDetail openDetail(Emise show) {
        ActivityDetail detail = Robolectric.buildActivity(ActivityDetail.class, new Intent(main, ActivityDetail.class)
                .putExtra("channelID", show.channelId).putExtra("showID", show.emiseId).putExtra("title", show.title)).setup().get();
        TestSupport.waitFor(() -> detail.findViewById(R.id.scroll).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static int star(ActivityDetail detail, int index) {
        // Returns the resource id the star's drawable was made from, so tests can tell full, half
        // and empty stars apart.
        return shadowOf(detail.starViews[index].getDrawable()).getCreatedFromResId();
    }

    @Test
    public void detailShowsShowAndStoredDetailRebindsWhenRatingChanged() throws Exception {
        ActivityDetail detail = openDetail();
        assertEquals(film.title, detail.titleView.getText().toString());
        // The film's start and end as shown on the detail screen.
        assertEquals("02:00 - 06:00", detail.timeRangeView.getText().toString());
        Spanned description = (Spanned) detail.descriptionView.getText();
        assertEquals(1, description.getSpans(0, description.length(), URLSpan.class).length);
        // With rating 4, stars 0 to 3 are full and star 4 is empty.
        assertEquals(R.drawable.star_full, star(detail, 3));
        assertEquals(R.drawable.star_empty, star(detail, 4));
        assertEquals(3, detail.thumbContainer.getChildCount());
        // The main image is three fifths of the shorter screen side high; on a 480 × 800 screen
        // that is 480 * 3 / 5 = 288.
        assertEquals(Math.min(detail.displayMetrics.widthPixels, detail.displayMetrics.heightPixels) * 3 / 5,
                detail.image.getLayoutParams().height);
        TestSupport.waitFor(() -> detail.image.getDrawable() != null);

        // Votes of 3 and then 4 go straight to the rating server. The reopened detail is expected
        // to show 3.5, drawn as stars 0 to 2 full, star 3 half and star 4 empty.
        new URL(DataMan2.ratingServer() + "/tvrating/item/" + film.emiseId + "/3").openStream().close();
        new URL(DataMan2.ratingServer() + "/tvrating/item/" + film.emiseId + "/4").openStream().close();
        ActivityDetail again = openDetail();
        TestSupport.waitFor(() -> again.showDetail.rating == 3.5F);
        assertEquals(R.drawable.star_full, star(again, 2));
        assertEquals(R.drawable.star_halfempty, star(again, 3));
        assertEquals(R.drawable.star_empty, star(again, 4));
        // After the detail has opened, the channel's logo is expected in App's bitmap cache.
        assertNotNull(App.getChannelBitmap(film.channelId));

        // Offline, asking for the show id just after the film's is expected to bring up the data
        // error snackbar.
        TestSupport.goOffline();
        Robolectric.buildActivity(ActivityDetail.class, new Intent(main, ActivityDetail.class)
                .putExtra("channelID", film.channelId).putExtra("showID", film.emiseId + 1)).setup();
        TestSupport.waitFor(() -> SnackbarManager.getCurrentSnackbar() != null);
        assertEquals(main.getString(R.string.data_snackbar_err), SnackbarManager.getCurrentSnackbar().getText().toString());
    }

    @Test
    public void thumbnailOpensGalleryAtItsImageAndPagesCount() {
        ActivityDetail detail = openDetail();
        ((ViewGroup) detail.thumbContainer.getChildAt(2)).getChildAt(0).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        assertEquals(2, started.getIntExtra("ed", -1));
        ActivityGallery gallery = Robolectric.buildActivity(ActivityGallery.class, started).setup().get();
        ViewPager pager = gallery.findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        // The pager holds only the current page and its neighbour. At index 2 of 3, that gives the
        // counters "2 / 3" and "3 / 3", since counters are one-based.
        assertEquals(Set.of("2 / 3", "3 / 3"), counters(pager));
        // Jumps to page 0 without animation, then waits for its counter and for every held page's
        // image.
        pager.setCurrentItem(0, false);
        TestSupport.waitFor(() -> counters(pager).contains("1 / 3"));
        TestSupport.waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (((ImageView) pager.getChildAt(i).findViewById(R.id.galeryimageview_0)).getDrawable() == null) return false;
            }
            return true;
        });
    }

    private static Set<String> counters(ViewPager pager) {
        // Collects the counter texts of the pages the pager currently holds.
        Set<String> texts = new HashSet<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            texts.add(((TextView) pager.getChildAt(i).findViewById(R.id.galeryimageview_text_0)).getText().toString());
        }
        return texts;
    }

    @Test
    public void starDialogSendsVoteOnceAndThenSaysAlreadyVoted() throws Exception {
        // Another show than the film, whose votes the first test counts.
        Emise news = (Emise) App.dataMan.getChannel(1).emises.get(0);
        ActivityDetail detail = openDetail(news);
        // The stored rating before the vote, to compare against at the end.
        float before = App.dataMan.loadShowDetail(news.emiseId, true).rating;
        detail.findViewById(R.id.starsLine).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = (ListView) shadowOf(dialog).getView();
        // Five rows, one per star value.
        assertEquals(5, rows.getAdapter().getCount());
        // Picks row 1. The vote must then be recorded, the dialog closed and the voteOk snackbar
        // shown.
        rows.performItemClick(null, 1, 1);
        TestSupport.waitFor(() -> App.dataMan.hasVoted(news.emiseId));
        assertFalse(dialog.isShowing());
        assertEquals(detail.getString(R.string.voteOk), SnackbarManager.getCurrentSnackbar().getText().toString());
        detail.findViewById(R.id.starsLine).performClick();
        // Advances the main looper by two seconds so the second click's snackbar appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(detail.getString(R.string.starAlreadyVoted), SnackbarManager.getCurrentSnackbar().getText().toString());
        // The vote from row 1 is expected to lower the stored rating.
        assertTrue(App.dataMan.loadShowDetail(news.emiseId, true).rating < before);
    }

    @Test
    public void imagesQueueBeyondThreeAndFailedGridLogoShowsTitle() {
        List<ImageView> views = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            ImageView view = new ImageView(main);
            views.add(view);
            // Starts five loads at once. Three are expected to run, two to wait in secondaryTasks,
            // and all five to finish.
            App.displayImage(view, TestSupport.server.baseUrl() + "/tvprogram/img/queue" + i + ".png", 0, true, null);
        }
        assertEquals(3, App.imageLoadingTasks.size());
        assertEquals(2, App.secondaryTasks.size());
        TestSupport.waitFor(() -> views.stream().allMatch(v -> v.getDrawable() != null));
        assertTrue(App.imageLoadingTasks.isEmpty());

        main.findViewById(R.id.iconTab1).performClick();
        FragGraph graph = (FragGraph) main.getFragment(1);
        Channel first = (Channel) graph.channels.get(0);
        // Points the first channel, in both the grid and DataMan2, at an address the server does
        // not have. The rebuilt grid is expected to show a TextView with the channel title in
        // place of the logo.
        first.imageUrl = App.dataMan.getChannel(first.channelId).imageUrl = TestSupport.server.baseUrl() + "/missing/logo.png";
        graph.buildGraph(false);
        TestSupport.waitFor(() -> graph.leftBar.getChildAt(0) instanceof TextView);
        assertEquals(first.title, ((TextView) graph.leftBar.getChildAt(0)).getText().toString());
    }

    @Test
    public void imageCacheKeepsFilesByAddressAndScalesOnlyWhenBothSidesExceed() throws Exception {
        // Uses a server of its own so that stopping it later leaves TestSupport's server running.
        ListingServer temporary = ListingServer.start();
        String url = temporary.baseUrl() + "/tvprogram/img/cached.png";
        assertFalse(App.isImageCached(url));
        // A 16 × 20 target is smaller on both sides than the image, which is 64 wide, so the
        // result is scaled to width 16. It is also kept in memory under the address plus
        // ";(16x20)".
        Bitmap scaled = Image.getInstance().download(url, new Rect(0, 0, 16, 20));
        assertEquals(16, scaled.getWidth());
        assertTrue(App.isImageCached(url));
        assertTrue(Image.getInstance().getFromMemory(url + ";(16x20)") == scaled);
        // Here the image exceeds only the target's height of 10, not its width of 100, so it comes
        // back unscaled at 64 wide.
        assertEquals(64, Image.getInstance().download(url, new Rect(0, 0, 100, 10)).getWidth());
        temporary.stop();
        Image.clearMemory();
        // With the server stopped and memory cleared, the image still loads from the file cache.
        // An address never downloaded gives null.
        assertEquals(64, App.loadImage(url, true).getWidth());
        assertNull(App.loadImage(temporary.baseUrl() + "/tvprogram/img/other.png", true));
    }

    @Test
    public void showDetailParsingNeedsStartTitleIdAndDuration() {
        ShowDetail detail = new ShowDetail(null);
        // A minimal valid article: id, title, start and duration, plus one gallery entry.
        detail.parseJson("{\"data\":{\"article\":{\"id\":7,\"title\":\"A\",\"start\":\"2026-12-15 20:00:00\",\"duration\":30,"
                + "\"gallery\":[{\"image\":\"i\",\"thumbnail\":\"t\"}]}}}");
        assertTrue(detail.isValid());
        // The end is start plus duration, compared as minutes of the day: 20:00 plus 30 minutes
        // gives 1230.
        assertEquals(20 * 60 + 30, detail.getEndDate().getHours() * 60 + detail.getEndDate().getMinutes());
        assertEquals("t", detail.getThumbnailUrl(0));
        // Index 1 is past the one-entry gallery, so the result is null.
        assertNull(detail.getImageUrl(1));
        ShowDetail noDuration = new ShowDetail(null);
        noDuration.parseJson("{\"data\":{\"article\":{\"id\":7,\"title\":\"A\",\"start\":\"2026-12-15 20:00:00\"}}}");
        // Without a duration the detail is invalid. An empty data object is invalid too and has no
        // gallery.
        assertFalse(noDuration.isValid());
        ShowDetail broken = new ShowDetail(null);
        broken.parseJson("{\"data\":{}}");
        assertFalse(broken.isValid());
        assertFalse(broken.hasGallery());
    }
}
