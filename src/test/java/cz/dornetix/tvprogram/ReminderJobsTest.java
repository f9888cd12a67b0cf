/*
 * Tests reminders end to end: setting them from a show's detail, the reminders tab, the alarm set
 * on pause and cancelled on resume, notifications from the Alarm receiver, and AlarmItem's own
 * time arithmetic. setUp keeps the ActivityController, so tests can drive pause, resume and new
 * intents, and takes the shows of channel 1. startingAt rewrites a show's start time in the
 * database, so times are fixed relative to the clock when the test runs.
 */
package cz.dornetix.tvprogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dornetix.tvprogram.model.AlarmItem;
import cz.dornetix.tvprogram.model.Emise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {
    /**
     * One minute in milliseconds; all times below are built from it.
     */
    private static final long MINUTE = 60000L;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * A raw list, so its elements are cast to Emise where used.
     */
    private List shows;

    @Before
    public void setUp() throws Exception {
        controller = TestSupport.startLoadedController();
        main = controller.get();
        shows = App.dataMan.getChannel(1).emises;
    }

    /** Moves the stored show to start at the given time, so that the test does not depend on the clock. */
    private static Emise startingAt(Emise show, long start) {
        // Both values are passed as strings; callers use the returned Emise, which is read again
        // after the update.
        App.dataMan.execSql("update Emise set startTime=? where id=?", Long.toString(start), Integer.toString(show.emiseId));
        return App.dataMan.getEmise(show.emiseId);
    }

    private static ListView latestChoices() {
        TestSupport.waitFor(() -> true);
        // The latest dialog is an androidx AlertDialog whose list holds the lead-time choices.
        return ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    @Test
    public void bellStoresOnlyLeadTimesStillAheadAndRemovesAfterAsking() {
        Emise show = startingAt((Emise) shows.get(shows.size() - 1), System.currentTimeMillis() + 10 * MINUTE);
        ActivityDetail detail = Robolectric.buildActivity(ActivityDetail.class, new Intent(main, ActivityDetail.class)
                .putExtra("channelID", show.channelId).putExtra("showID", show.emiseId)).setup().get();
        TestSupport.waitFor(() -> detail.findViewById(R.id.scroll).getVisibility() == View.VISIBLE);
        ImageView bell = detail.findViewById(R.id.actionbar_ico_right);
        bell.performClick();
        ListView choices = latestChoices();
        // Six choices, the last being AlarmNoNotif; with the show ten minutes away, choice 4
        // stores nothing, while choice 1 stores a 5-minute lead.
        assertEquals(6, choices.getAdapter().getCount());
        assertEquals(main.getString(R.string.AlarmNoNotif), choices.getAdapter().getItem(5));
        choices.performItemClick(null, 4, 4);
        assertFalse(App.dataMan.isReminderSet(show.emiseId));
        bell.performClick();
        latestChoices().performItemClick(null, 1, 1);
        assertTrue(App.dataMan.isReminderSet(show.emiseId));
        assertEquals(5, App.dataMan.getAlarms(false).get(0).offsetMinutes);
        // A set reminder switches the bell to remindershl_on, and removal switches it back to
        // remindersicon_on.
        assertEquals(R.drawable.remindershl_on, shadowOf(bell.getDrawable()).getCreatedFromResId());
        bell.performClick();
        // A tap on a set bell asks RemindersRemoveConfirm before removing anything.
        TestSupport.waitFor(() -> true);
        assertEquals(main.getString(R.string.RemindersRemoveConfirm),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        TestSupport.pressDialogButton(android.R.id.button1);
        assertFalse(App.dataMan.isReminderSet(show.emiseId));
        assertEquals(R.drawable.remindersicon_on, shadowOf(bell.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void remindersTabListsUpcomingThenOlderAndRemovesOnLongPress() {
        Emise upcoming = startingAt((Emise) shows.get(shows.size() - 1), System.currentTimeMillis() + 90 * MINUTE);
        Emise past = (Emise) shows.get(0);
        // The upcoming show has a 15-minute lead and is enabled; the past one has offset -1 and is
        // disabled.
        App.dataMan.scheduleReminder(upcoming, 15, true);
        App.dataMan.scheduleReminder(past, -1, false);
        main.findViewById(R.id.iconTab3).performClick();
        // Back from the detail where the reminders were set: the tabs resume with the main screen.
        FragReminders tab = (FragReminders) main.getFragment(3);
        // Pausing and resuming makes the tab reload its list.
        controller.pause().resume();
        TestSupport.waitFor(() -> tab.items.size() == 5);
        // An item's toString is its show id: index 1 is the upcoming one, index 2 the older header
        // and index 3 the past one.
        assertEquals(upcoming.emiseId + "", tab.items.get(1).toString());
        assertTrue(((AlarmItem) tab.items.get(2)).view == tab.olderHeader);
        assertEquals(past.emiseId + "", tab.items.get(3).toString());
        ListView list = tab.listView;
        View row = tab.adapter.getView(1, null, list);
        assertEquals(upcoming.title, ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("Jednička", ((TextView) row.findViewById(R.id.stationname)).getText().toString());
        // The label at index 2 of notifTimesLabels is the one shown for the 15-minute lead.
        assertEquals(main.getResources().getStringArray(R.array.notifTimesLabels)[2], ((TextView) row.findViewById(R.id.remindertime)).getText().toString());

        list.performItemClick(row, 1, 1);
        assertEquals(upcoming.emiseId, shadowOf(main).getNextStartedActivity().getIntExtra("showID", 0));
        // A tap opens the detail with "showID", and a long press asks before removing.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        // The list lays out (moved by its parent) before the reload after the removal finishes.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        while (tab.items.size() == 5) shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom() + 1);
        TestSupport.waitFor(() -> tab.items.size() == 3);
        // With the upcoming reminder gone, the current header reads RemindersNoCurrent2, and
        // removing the last one shows noDataMessage.
        assertEquals(main.getString(R.string.RemindersNoCurrent2), tab.currentHeader.getText().toString());
        App.dataMan.removeReminder(past.emiseId, main);
        tab.reloadReminders();
        TestSupport.waitFor(() -> tab.getView().findViewById(R.id.noDataMessage).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pauseSetsNextAlarmResumeCancelsItAndReceiverNotifiesDueOnes() throws Exception {
        long now = System.currentTimeMillis();
        // Due starts in 6 minutes with a 5-minute lead, so its alarm is about a minute away; later
        // starts in 180 minutes with a 0-minute lead.
        Emise due = startingAt((Emise) shows.get(shows.size() - 1), now + 6 * MINUTE);
        Emise later = startingAt((Emise) shows.get(shows.size() - 2), now + 180 * MINUTE);
        App.dataMan.scheduleReminder(due, 5, true);
        App.dataMan.scheduleReminder(later, 0, true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));

        controller.pause();
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        // Trigger time is start minus lead plus 30000 ms: now+360000 minus 300000 plus 30000 gives
        // now+90000.
        assertEquals(due.startTime - 5 * MINUTE + 30000, next.triggerAtTime);
        Intent fired = shadowOf(next.operation).getSavedIntent();
        // The fired intent counts both stored reminders.
        assertEquals(2, fired.getIntExtra("tvm_count", 0));
        controller.resume();
        assertNull(alarms.getNextScheduledAlarm());

        // Calling onReceive directly posts only the due show's notification and then sets the next
        // alarm at later's start plus 30000 ms.
        new Alarm().onReceive(main, fired);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(due.title, shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals(later.startTime + 30000, alarms.getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void notificationOpensRemindedShowOnceInHalfAnHourAndDropsItsReminder() {
        Emise show = (Emise) shows.get(shows.size() - 1);
        App.dataMan.scheduleReminder(show, 5, true);
        // The notification's content intent is replayed into MainActivity as a new intent.
        new Alarm().showNotifications(App.dataMan.getAlarms(false), main);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();

        // The first delivery opens the detail and drops the reminder, and a second delivery of the
        // same intent starts nothing.
        controller.newIntent(tap);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(show.emiseId, detail.getIntExtra("showID", 0));
        assertFalse(App.dataMan.isReminderSet(show.emiseId));
        controller.newIntent(tap);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void alarmItemTimesOrderRoundTripAndDueWindow() {
        // Built from a null cursor and filled by hand.
        AlarmItem item = new AlarmItem((Cursor) null);
        item.emiseId = "42";
        item.channelId = 3;
        item.showName = "Film";
        item.channelName = "Trojka";
        item.startTime = 100 * MINUTE;
        item.offsetMinutes = 15;
        item.enabled = true;
        // 100 minus 15 gives an alarm at 85 minutes.
        assertEquals(85 * MINUTE, item.computeAlarmTime());
        assertTrue(item.isBeforeAlarm(85 * MINUTE - 1));
        assertFalse(item.isBeforeAlarm(85 * MINUTE));
        // isNear is false at exactly 82 minutes and true a millisecond later, so it starts just
        // after three minutes before the alarm and holds long after it.
        assertFalse(item.isNear(82 * MINUTE));
        assertTrue(item.isNear(82 * MINUTE + 1));
        assertTrue(item.isNear(200 * MINUTE));

        List<String> flat = new ArrayList<>();
        // saveTo appends six strings: show id, channel id, show name, channel name, start and
        // lead; fromStrings reads from offset 0, recomputes alarmTime and comes back enabled.
        item.saveTo(flat);
        AlarmItem copy = AlarmItem.fromStrings(flat.toArray(new String[0]), 0);
        assertEquals(Arrays.asList("42", "3", "Film", "Trojka", Long.toString(100 * MINUTE), "15"), flat);
        assertEquals(item.computeAlarmTime(), copy.alarmTime);
        assertTrue(copy.enabled);

        AlarmItem earlier = AlarmItem.fromStrings(new String[]{"7", "1", "A", "B", Long.toString(90 * MINUTE), "0"}, 0);
        List<AlarmItem> sorted = new ArrayList<>(Arrays.asList(earlier, copy));
        // Earlier alarms at 90 (start 90, lead 0) and copy at 85, so copy sorts first even though
        // it starts later: order follows alarm time.
        java.util.Collections.sort(sorted);
        assertEquals("42", sorted.get(0).emiseId);
        // Once disabled, the item is never near and never before its alarm, even at time 0.
        item.enabled = false;
        assertFalse(item.isNear(200 * MINUTE));
        assertFalse(item.isBeforeAlarm(0));
    }
}
