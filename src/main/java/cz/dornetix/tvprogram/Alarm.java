/*
 * Schedules TV-show reminders with the system alarm service and turns them into notifications when
 * the alarm fires. scheduleAlarms sorts the items and drops those whose alarm time has passed. It
 * then sets one wake-up alarm 30 seconds after the first remaining item's alarm time, carrying
 * every enabled item in the intent extras as six strings each, and also saves those strings to
 * shared preferences. onReceive rebuilds the items from the extras, shows notifications for those
 * that are late or near, and passes the rest back to scheduleAlarms, so each firing arms the next
 * one.
 */
package cz.dornetix.tvprogram;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import cz.dornetix.tvprogram.model.AlarmItem;
import cz.dornetix.tvprogram.model.ModelClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class Alarm extends BroadcastReceiver  implements IDebugSwitch{

    /**
     * Spoji zaznamy do jednoho retezce
     *
     * @param records  zaznamy
     * @return  oddelene retezce
     */
    private String joinRecords(ArrayList<String> records) {
        // Every record is followed by the same two-character separator, including the last one.
        // For example, ["a","b"] gives "a", separator, "b", separator. An empty list gives an
        // empty string.
        StringBuilder recs = new StringBuilder();

        for (String str : records) {
            recs.append(str).append("\u255a\u2554");
        }

        return recs.toString();
    }

    /**
     * cancel alarm
     */
    public void cancelAlarm(Context context) {
        // The intent has the same receiver class and request code 0 as the one scheduleAlarms
        // registers, and extras play no part in PendingIntent matching. So this addresses the
        // pending reminder alarm.
        Intent intent = new Intent(context, Alarm.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(pIntent);
    }

    /**
     * set aralms
     */
    public void scheduleAlarms(Context context, List<AlarmItem> aitems) {

        // An empty list returns without touching the current alarm or the stored preferences.
        if (aitems.isEmpty()) {
            return;
        }

        // pridame 30 vterin
        final int SEC_30 = 30000;


        // seradime
        Collections.sort(aitems);


        // Walking backwards means removing index j does not shift the indices still to be visited.
        // The removals change the caller's list in place.
        long now = System.currentTimeMillis();
        for (int j = aitems.size() - 1; j >= 0; j--) {
            AlarmItem aitem = aitems.get(j);
            if (!aitem.isBeforeAlarm(now)) {
                // uz je asi pozde
                aitems.remove(j);
            }
        }
        if (aitems.isEmpty()) {
            return;
        }

        // vezmi nas prvni v rade (mozno vice udalosti ale takto to staci)
        AlarmItem item = aitems.get(0);
        // After sorting, index 0 is the item whose alarm is set. The later items only travel in
        // the extras and get their own alarm when this one fires and reschedules them.
        long computedAlarm = item.computeAlarmTime();

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, Alarm.class);

        // tvm_progs holds the six-string records of the enabled items, and the count is theirs.
        ArrayList<String> parms = new ArrayList<String>();
        // Disabled items are left out here, so onReceive never rebuilds them and they are dropped
        // from later scheduling as well as from the stored preferences.
        for (AlarmItem ait : aitems) {
            if (ait.enabled) {
                ait.saveTo(parms);
            }
        }
        // The count relies on saveTo appending exactly six strings per item. For example, three
        // enabled items give 18 strings, and 18 / 6 = 3.
        intent.putExtra("tvm_count", parms.size() / 6);
        String[] strs = new String[parms.size()];
        parms.toArray(strs);
        intent.putExtra("tvm_progs", strs);

        // plus 30 vterin
        alarmManager.set(AlarmManager.RTC_WAKEUP, computedAlarm + SEC_30,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                        PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // ulozime do preferenci
        SharedPreferences prefs = context.getSharedPreferences("BLESK_Reminders", Activity.MODE_PRIVATE);
        // The stored string is rebuilt from the same enabled records on every scheduling,
        // replacing the previous value. apply writes it asynchronously.
        String recs = joinRecords(parms);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("reminders", recs);
        editor.apply();


    }

    /**
     * Creates alarm items from flat string records and schedules them
     *
     * @param context           context
     * @param child             in flat form
     */
    public void scheduleFromStrings(Context context, List<String> child) {
        // Only whole six-string groups are read. For example, 14 strings give 2 items, and the
        // last 2 strings are ignored. The resulting items still pass through the time filter in
        // scheduleAlarms.
        int size = child.size();
        ArrayList<AlarmItem> items = new ArrayList<AlarmItem>();
        String[] records = new String[size];
        child.toArray(records);
        int offset = 0;
        // each record consists of 6 strings
        for (int i = 0; i < size / 6; ++i) {
            AlarmItem aItem = AlarmItem.fromStrings(records, offset);
            offset += 6;
            items.add(aItem);
        }
        scheduleAlarms(context, items);
    }

    /**
     * The comma-separated id list is built once before the loop, so every notification in this
     * batch carries the full set of ids.
     */
    public void showNotifications(List<AlarmItem> items, Context context) {
    	StringBuffer buf = new StringBuffer();
    	for(AlarmItem item : items){
    		buf.append(item.emiseId);
    		buf.append(',');
    	}
    	// The list is built with a comma after every id, so the trailing one is stripped here. For
    	// example, ids 5 and 7 give "5,".
    	Tools.removeTrailingComma(buf);
        // Any exception inside the loop ends it silently, so the notifications not yet posted are
        // not shown.
        try {
            boolean toastOnce = false;
            NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mManager != null) {
                for (AlarmItem item : items) {
                    String text = item.showName + ", " +
                            ModelClass.formatTime(new Date(item.startTime)) + ", " + item.channelName;
                    Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_icon);

                    // Handle Notification Channel
                    CharSequence notificationChannelName = context.getString(R.string.channel_gcm_name);
                    // The channel is built and registered on every iteration with the same id
                    // "default", which the builder below refers to.
                    NotificationChannel notificationChannel = new NotificationChannel("default", notificationChannelName, NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setShowBadge(true);
                    mManager.createNotificationChannel(notificationChannel);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
                    builder.setContentTitle(item.showName);
                    builder.setContentText(ModelClass.formatTime(new Date(item.startTime)) + ", " +
                                                    item.channelName);
                    builder.setStyle( new NotificationCompat.BigTextStyle().bigText(text));
                    builder.setSmallIcon( R.mipmap.app_icon );
                    builder.setLargeIcon(largeIcon);
                    builder.setAutoCancel(true);
                    builder.setTicker(context.getString(R.string.app_name));

                    // Only the first notification of a batch gets setDefaults(-1), the
                    // all-defaults mask of sound, vibration and lights. Several shows at once
                    // therefore alert only once.
                    if (!toastOnce) {
                        toastOnce = true;
                        builder.setDefaults(-1);
                    }
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The id must also parse as an int here. A failure throws before this item's
                    // notification is posted.
                    intent.putExtra("ed", Integer.parseInt(item.emiseId));
                    // All item ids, comma separated, go with every notification.
                    intent.putExtra("idt", buf.toString());
                    intent.setAction("asp");
                    // item.emiseId must parse as a long; otherwise the exception ends the loop and
                    // the remaining notifications are skipped.
                    PendingIntent pendingIntent = cz.dornetix.tools.Tools.createActivityPendingIntent(context, (int) Long.parseLong(item.emiseId), intent, 0);
                    builder.setContentIntent(pendingIntent);
                    // A random id means each notify normally adds a new notification rather than
                    // replacing an earlier one.
                    int messNum = new Random().nextInt();
                    mManager.notify(messNum, builder.build());
                }
            }
        } catch (Exception e) {
            // pro prac nedelej nic
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String[] chArray;
            // A missing count defaults to 0, so no items are rebuilt and nothing is shown or
            // rescheduled.
            int noChilds = intent.getIntExtra("tvm_count", 0);

            chArray = intent.getStringArrayExtra("tvm_progs");
            // child data musime znovu naplnit
            ArrayList<AlarmItem> itemsLeft = new ArrayList<AlarmItem>();
            AlarmItem itm;
            for (int i = 0; i < noChilds; ++i) {
                // Record i starts at string index i * 6, matching the layout scheduleAlarms wrote.
                itm = AlarmItem.fromStrings(chArray, i * 6);
                itemsLeft.add(itm);
            }

            // zkontrolujeme zda jsou programy v budoucnu a pokud ne, dej je pryc
            long curTime = System.currentTimeMillis();
            // v milisekundach
            long notifyTime = Tools.hoursToMillis(0.5f);
            final ArrayList<AlarmItem> childsToShow = new ArrayList<AlarmItem>();
            AlarmItem item;
            long stTime;
            for (int j = itemsLeft.size() - 1; j >= 0; --j) {
                item = itemsLeft.get(j);
                stTime = item.startTime;
                // An item counts as late once now is more than 30 minutes past its start. For
                // example, a show starting at 20:00 and checked at 20:31 is late. It is still
                // shown, not silently dropped.
                if (curTime > stTime + notifyTime) {
                    DebugLog.logMessage("uz je pozde: " + item.showName + " v " + item.formatStartTime());
                    // odstran tento alarm
                    itemsLeft.remove(j);
                    childsToShow.add(item);
                } else {
                    // Items that are neither late nor near stay in itemsLeft and are rescheduled
                    // below.
                    if (item.isNear(curTime)) {
                        DebugLog.logMessage("should notify: " + item.showName + " v " + item.formatAlarmTime());
                        // odstran tento alarm
                        itemsLeft.remove(j);
                        childsToShow.add(item);
                    }
                }
            }
            if (!childsToShow.isEmpty()) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock myWL = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE), "tvm");
                // The 5-second timeout releases the wake lock without an explicit release call.
                // The flags wake the screen so the notifications are seen.
                myWL.acquire(5000);
                // zobraz upozorneni na programy

                // reverse
                Collections.reverse(childsToShow);
                showNotifications(childsToShow, context);
            }
            // naplanuj zbyvajici alarmy
            if (!itemsLeft.isEmpty()) {
                // Rescheduling sets a fresh alarm for the earliest remaining item and rewrites the
                // stored preferences. If nothing is left, neither is updated.
                scheduleAlarms(context, itemsLeft);
            }
        } catch (Throwable tr) {
            // pro prac nedelej nic
        }
    }
}
