/*
 * Holds one scheduled reminder for a broadcast. The start time minus a lead offset in minutes
 * gives the alarm time, which is cached in alarmTime when the item is loaded. saveTo and
 * fromStrings write and read the same six fields in the same order, so a list written by one reads
 * back with the other. enabled and type are not part of that list. Items sort by the cached
 * alarmTime.
 */
package cz.dornetix.tvprogram.model;

import android.database.Cursor;
import android.view.View;

import cz.dornetix.tvprogram.IDebugSwitch;
import cz.dornetix.tvprogram.Tools;

import java.util.Date;
import java.util.List;

public class AlarmItem implements IDebugSwitch, Comparable<AlarmItem> {
    public boolean enabled;
    public String emiseId;
    public int channelId;
    public String channelName;
    public String showName;
    public long startTime;
    public int offsetMinutes;
    public Emise emise;
    public View view;
    public int type;
    public long alarmTime;


    /**
     * Reads columns 0 to 7 in a fixed order. A null cursor leaves every field at its default,
     * which fromStrings relies on.
     */
    public AlarmItem(Cursor c) {
        if (c != null) {
            emiseId = c.getString(0);
            channelId = c.getInt(1);
            offsetMinutes = c.getInt(2);
            startTime = c.getLong(3);
            channelName = c.getString(4);
            showName = c.getString(5);
            type = c.getInt(6);
            enabled = c.getInt(7)==1;
            alarmTime = computeAlarmTime();
        }
    }

    /**
     * Consumes six consecutive entries from start. A short array throws
     * ArrayIndexOutOfBoundsException and a non-numeric entry throws NumberFormatException.
     */
    public static AlarmItem fromStrings(String[] strings, int start) {
        AlarmItem i = new AlarmItem((Cursor) null);
        i.emiseId = strings[start++];
        i.channelId = Integer.parseInt(strings[start++]);
        i.showName = strings[start++];
        i.channelName = strings[start++];
        i.startTime = Long.parseLong(strings[start++]);
        i.offsetMinutes = Integer.parseInt(strings[start++]);
        i.alarmTime = i.computeAlarmTime();
        i.enabled = true;
        return i;
    }



    public AlarmItem(View view) {
        this.view = view;
    }

    public boolean isBeforeAlarm(long t) {
        if (!enabled)
            return false;
        return t < (startTime - ((long)offsetMinutes) * 60000L);
    }

    /**
     * Compares the stored alarmTime rather than calling computeAlarmTime. It uses comparisons
     * instead of subtraction, so large differences cannot overflow the int result.
     */
    @Override
    public int compareTo(AlarmItem alarmItem) {
        if (alarmTime==alarmItem.alarmTime)
            return 0;
        if (alarmTime>alarmItem.alarmTime)
            return 1;
        return -1;
    }


    /**
     * Example: startTime at 20:00 with offsetMinutes 15 gives 19:45. A negative offset puts the
     * alarm after the start.
     */
    public long computeAlarmTime() {
        return startTime - offsetMinutes * 60000L;
    }


    public String formatAlarmTime() {
        return ModelClass.formatTime(new Date(computeAlarmTime()));
    }

    public String formatStartTime() {
        return ModelClass.formatTime(new Date(startTime));
    }


    public boolean hasView() {
        return view != null;
    }

    @Override
    public String toString() {
        return emiseId;
    }

    public void saveTo(List<String> list) {
        list.add(emiseId);
        list.add(Integer.toString(channelId));
        list.add(showName);
        list.add(channelName);
        list.add(Long.toString(startTime));
        list.add(Integer.toString(offsetMinutes));
    }

    /**
     * True once c reaches the alarm time, or when the alarm is less than
     * Tools.minutesToMillis(3.0) ahead. Past the early return c is before t, so m is negative and
     * gets flipped to the distance. Disabled items always give false.
     */
    public boolean isNear(long c) {
        if (!enabled)
            return false;
        long t = computeAlarmTime();
        if (c >= t)
            return true;
        long m = c - t;
        if (m < 0L)
            m = -m;
        return m < Tools.minutesToMillis(3.0);
    }
}
