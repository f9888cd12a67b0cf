/*
 * Checks DataMan2's day ranges, the loading of a channel's shows, the bookkeeping of downloaded
 * days and the offline title search. setUp gives each test a new DataMan2 on DatabaseHelper's
 * writable database. The show helper writes rows straight into Emise, so each test sets up its
 * data as table rows and then reads it back through DataMan2.
 */
package cz.dornetix.tvprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import cz.dornetix.tvprogram.model.Channel;
import cz.dornetix.tvprogram.model.Emise;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    private DataMan2 man;

    @Before
    public void setUp() {
        man = new DataMan2();
        man.setDatabase(new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase());
    }

    private Emise show(int id, int channelId, String title, long start, int minutes) {
        // The Emise is built with a null cursor and filled by hand. The insert below writes the
        // same values in Emise's column order, with rating 0 and an empty type.
        Emise e = new Emise((Cursor) null);
        e.emiseId = id;
        e.channelId = channelId;
        e.title = title;
        e.startTime = start;
        e.duration = minutes;
        // For example, start 0 with 90 minutes gives an endTime of 5 400 000.
        e.endTime = start + minutes * 60000L;
        // Values are passed as strings in column order: id, title, start, end, duration,
        // channelId.
        man.execSql("insert into Emise values(?,?,?,?,?,?,0,'')", "" + id, title, "" + start, "" + e.endTime, "" + minutes, "" + channelId);
        return e;
    }

    @Test
    public void timeRangeCoversOneCalendarDayFromMidnight() {
        // Setting the minutes leaves seconds and milliseconds at the current time. That does not
        // matter, because the range is expected to begin at midnight.
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.MARCH, 5, 13, 30);
        // From a time in the afternoon, offset 1 is expected to run from the next day's midnight
        // to the midnight after it.
        DataMan2.TimeRange range = new DataMan2.TimeRange(c.getTime(), 1);
        c.set(2026, Calendar.MARCH, 6, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        assertEquals(c.getTimeInMillis(), range.getStart());
        c.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(c.getTimeInMillis(), range.getEnd());
    }

    @Test
    public void loadKeepsShowsOfTheDayAndTheEarlyHoursAfter() {
        // Today's range, offset 0.
        DataMan2.TimeRange day = new DataMan2.TimeRange(0);
        show(1, 7, "Včera", day.getStart() - 3 * 3600000L, 60);
        show(2, 7, "Přes půlnoc", day.getStart() - 1800000L, 60);
        show(3, 7, "Ráno", day.getStart() + 6 * 3600000L, 60);
        show(4, 7, "Noc", day.getEnd() + 2 * 3600000L, 60);
        show(5, 7, "Zítra", day.getEnd() + 6 * 3600000L, 60);
        Channel channel = new Channel((Cursor) null);
        channel.channelId = 7;
        // Expected results: show 1 ends two hours before the day and is dropped. Show 2 starts 30
        // minutes before midnight and runs past it, so it is kept. Show 4 starts two hours after
        // the day's end and is kept as part of the early hours. Show 5 is dropped. That leaves 3
        // shows, in order of start.
        man.loadChannelEmises(channel, day);
        assertEquals(3, channel.emises.size());
        assertEquals("Přes půlnoc", channel.emises.get(0).title);
        assertEquals("Noc", channel.emises.get(2).title);
        // Once loaded, today's range needs no more loading for this channel, but a range three
        // days ahead does.
        assertTrue(man.getChannelsToLoad(Collections.singletonList(channel), day).isEmpty());
        assertEquals(1, man.getChannelsToLoad(Collections.singletonList(channel), new DataMan2.TimeRange(3)).size());
    }

    @Test
    public void downloadedMeansMarkedForEveryFavouriteAndDay() {
        Channel channel = new Channel((Cursor) null);
        channel.channelId = 3;
        // There is one favourite channel, id 3, so completeness depends only on the days marked
        // for channel 3.
        man.setFavoriteChannels(Collections.singletonList(channel));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -1);
        // Starts at yesterday and marks one day per pass, asserting that the data is still
        // incomplete before each mark. Only the last of the OFFLINE_DAYS marks makes it complete.
        for (int i = 0; i < DataMan2.OFFLINE_DAYS; i++) {
            assertFalse(man.isAllDataDownloaded());
            man.markDayDownloaded(DataMan2.formatDay(c.getTime()), c.getTimeInMillis(), "3");
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        assertTrue(man.isAllDataDownloaded());
        // A show one hour after today's midnight makes hasProgram true for today and false for
        // tomorrow.
        show(9, 3, "Dnes", new DataMan2.TimeRange(0).getStart() + 3600000L, 30);
        assertTrue(man.hasProgram(DataMan2.formatDate(new Date()), 3));
        assertFalse(man.hasProgram(DataMan2.formatDate(new Date(System.currentTimeMillis() + 86400000L)), 3));
        // Deleting offline data is expected to clear the downloaded marks but, as the last
        // assertion shows, to keep today's show row.
        man.deleteOfflineData();
        assertFalse(man.isAllDataDownloaded());
        assertTrue(man.hasProgram(DataMan2.formatDate(new Date()), 3));
    }

    @Test
    public void offlineSearchFindsUnfinishedShowsByTitlePart() {
        long now = System.currentTimeMillis();
        show(1, 1, "Fotbal: liga", now - 7200000L, 60);
        show(2, 1, "Hokej a fotbal", now + 3600000L, 60);
        show(3, 1, "Zprávy", now + 3600000L, 60);
        show(4, 1, "Fotbal živě", now - 600000L, 60);
        // The search matches part of the title regardless of case and drops shows that are over:
        // show 1 ended an hour ago, and show 3 lacks the word. The expected order is by start:
        // show 4, on air since 10 minutes ago, comes before show 2, which starts in an hour.
        List found = man.searchOffline("fotbal", now);
        assertEquals(2, found.size());
        assertEquals(4, ((Emise) found.get(0)).emiseId);
        assertEquals(2, ((Emise) found.get(1)).emiseId);
    }
}
