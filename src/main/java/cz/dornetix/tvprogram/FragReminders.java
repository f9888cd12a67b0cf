/*
 * Lists the user's reminders, split into upcoming and past ones. On every onResume,
 * reloadReminders reads and sorts the alarms in the background, then rebuilds the shared items
 * list. The list holds alarm entries plus spacer and header rows wrapped in AlarmItem.
 * ReminderAdapter returns header views as they are and fills a row_reminder layout for each alarm.
 * A tap opens ActivityDetail for the alarm's show, and a long press asks for confirmation, removes
 * the alarm and reloads.
 */
package cz.dornetix.tvprogram;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.dornetix.tvprogram.helpers.ColorizeFragment;
import cz.dornetix.tvprogram.model.AlarmItem;
import cz.dornetix.tvprogram.model.Emise;
import cz.dornetix.tvprogram.model.ModelClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FragReminders extends BaseFragment
{
    protected ListView listView;
    protected View topSpacer;
    protected TextView currentHeader;
    protected TextView olderHeader;
    protected ReminderAdapter adapter;
    protected View bottomSpacer;
    /**
     * The one list the adapter reads; it is cleared and refilled, never replaced, so
     * notifyDataSetChanged sees every rebuild.
     */
    protected ArrayList items = new ArrayList();
    private void onReminderClick(AdapterView l, View v, int position, long d)
    {
        // Header and spacer rows carry no AlarmItem tag; the resulting failure is caught and
        // printed, so nothing opens.
        try {
            AlarmItem item = (AlarmItem) v.getTag();
            Emise emise = item.emise;
            Intent intent = new Intent(getActivity(), ActivityDetail.class);
            intent.putExtra("channelID", emise.channelId);
            intent.putExtra("showID", emise.emiseId);
            intent.putExtra("title", emise.title);
            startActivity(intent);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }
    /**
     * Reads, sorts and splits the alarms off the main thread, then rebuilds the rows when done.
     */
    protected void reloadReminders()
    {
        App.runInBackground((BaseActivity)getActivity(), 0, new BgRunnable("") {
            private List past = new ArrayList();
            private List<AlarmItem> all;
            @Override
            public void doWork()
            {
                all = App.dataMan.getAlarms(true);
                // Ascending by startTime, so the upcoming and past parts each keep start order
                // after the split.
                Collections.sort(all, (e1,e2)-> {
                    if (e1.startTime == e2.startTime)return 0;
                    return e1.startTime > e2.startTime ? 1 : -1;
                });
                App.dataMan.cleanupAlarms();
                past.clear();
                // An alarm counts as past once its start time is before now; one starting at this
                // exact millisecond is still upcoming.
                long now = System.currentTimeMillis();
                for (Object c : all) {
                    AlarmItem item = (AlarmItem) c;
                    if (item.startTime < now) {
                        past.add(item);
                    }
                }
            }
            @Override
            public void onFinish()
            {
                items.clear();
                // When no alarms exist, or loading failed before all was set, the list is hidden
                // and the no-data message shown.
                if (all == null || all.isEmpty()) {
                    listView.setVisibility(View.GONE);
                    findViewById(R.id.noDataMessage).setVisibility(View.VISIBLE);
                    return;
                }
                // Leaves only upcoming alarms in all.
                all.removeAll(past);
                // Header and spacer views are inflated once and reused on later reloads; only
                // their AlarmItem wrappers are new each time.
                if (olderHeader == null) {
                    olderHeader = (TextView)getLayoutInflater().inflate(R.layout.row_reminders_older, null, false);
                }
                if (currentHeader == null) {
                    currentHeader = (TextView)getLayoutInflater().inflate(R.layout.row_reminders_header1, null, false);
                }
                if (topSpacer == null) {
                    topSpacer = getLayoutInflater().inflate(R.layout.row_spacer2, null, false);
                }
                if (bottomSpacer == null) {
                    bottomSpacer = getLayoutInflater().inflate(R.layout.row_spacer2, null, false);
                }
                // Three layouts. Only past alarms give the current header with RemindersNoCurrent2
                // text, then the past ones, and only upcoming ones give the top spacer, then
                // those. Both give spacer, upcoming, older header, past: two upcoming and one past
                // make spacer, A, B, older header, C, and with the bottom spacer six rows. The two
                // parts cannot both be empty here, since all was non-empty before the split.
                if (all.isEmpty() && !past.isEmpty()) {
                    currentHeader.setText(R.string.RemindersNoCurrent2);
                    items.add(new AlarmItem(currentHeader));
                    items.addAll(past);
                } else if (!all.isEmpty() && past.isEmpty()) {
                    items.add(new AlarmItem(topSpacer));
                    items.addAll(all);
                } else {
                    items.add(new AlarmItem(topSpacer));
                    items.addAll(all);
                    items.add(new AlarmItem(olderHeader));
                    items.addAll(past);
                }
                items.add(new AlarmItem(bottomSpacer));
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.VISIBLE);
                findViewById(R.id.noDataMessage).setVisibility(View.GONE);
            }
            @Override
            public boolean isBlocking()
            {
                return false;
            }
            @Override
            public void onError(Throwable err)
            {
                // An error still runs onFinish, which shows what was loaded or the no-data
                // message.
                super.onError(err);
                onFinish();
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_reminders, container, false);
    }
    @Override
    public void onResume()
    {
        super.onResume();
        reloadReminders();
    }
    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState)
    {
        super.onViewCreated(fragmentView, null);
        // onViewCreated may run again on the same instance. Listeners and the adapter are set up
        // once per view, and a recreated view gets its own.
        if (listView != null && listView == findViewById(R.id.listview)) {
            return; //už inicializované
        }
        listView = (ListView) findViewById(R.id.listview);
        listView.setOnItemClickListener((p,v,i,id)-> onReminderClick(p,v,i,id));
        listView.setOnItemLongClickListener((p,v,i,id)-> onReminderLongClick(p,v,i,id));
        {
            adapter = new ReminderAdapter();
            listView.setAdapter(adapter);
        }
    }
    private boolean onReminderLongClick(AdapterView l, View v, int position, long d)
    {
        // Header and spacer rows have no AlarmItem tag and nothing to remove.
        if (!(v.getTag() instanceof AlarmItem)) {
            return false;
        }
        FragReminders that = this;
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.ConfirmTitle)
            .setMessage(R.string.RemindersRemoveConfirm)
            .setPositiveButton(R.string.yes, (dialog2, which) -> that.onRemoveConfirmed(v, dialog2, which))
            .setNegativeButton(R.string.no, null)
            .create();
        new ColorizeFragment(dialog).show(getActivity().getSupportFragmentManager(), "confirm");
        return true;
    }
    /**
     * Removes the alarm from the data and from items and redraws at once. It then reloads all
     * reminders so the headers and the split match the new data. Errors are logged.
     */
    private void onRemoveConfirmed(View v, DialogInterface dialog, int which)
    {
        try {
            AlarmItem item = (AlarmItem) v.getTag();
            App.dataMan.removeAlarm(item);
            items.remove(item);
            adapter.notifyDataSetChanged();
            reloadReminders();
        } catch (Exception ignore) {
            DebugLog.logError(ignore);
        }
    }
    /**
     * ArrayAdapter over the items list; count, item lookup and position are answered from items
     * directly.
     */
    class ReminderAdapter extends ArrayAdapter
    {
        public ReminderAdapter()
        {
            super(FragReminders.this.requireContext(), R.layout.row_search_result, FragReminders.this.items);
        }
        @Override
        public AlarmItem getItem(int position)
        {
            return (AlarmItem) items.get(position);
        }
        public int positionOf(AlarmItem item)
        {
            return items.indexOf(item);
        }
        @Override
        public int getCount()
        {
            return items.size();
        }
        @Override
        public int getPosition(Object item)
        {
            return positionOf((AlarmItem)item);
        }
        @Override
        public int getItemViewType(int position)
        {
            return (((AlarmItem) items.get(position)).hasView()) ? 1 : 0;
        }
        @Override
        public int getViewTypeCount()
        {
            return 2; //header,item
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewGroup row = null;
            try {
                AlarmItem alarm = (AlarmItem)items.get(position);
                // Header and spacer views are returned as they are, ignoring convertView.
                if (alarm.hasView()) {   //header
                    return alarm.view;
                }
                // Reuses a recycled alarm row when one is given; otherwise inflates row_reminder.
                if (convertView instanceof ViewGroup) {
                    row = (ViewGroup) convertView;
                } else {
                    row = (ViewGroup)getLayoutInflater().inflate(R.layout.row_reminder, parent, false);
                }
                final Emise emise = alarm.emise;
                // Click and long-click handlers read the alarm back from this tag.
                row.setTag(alarm);
                TextView timeView = (TextView) row.findViewById(R.id.time);
                TextView timeView2 = (TextView) row.findViewById(R.id.time2);
                TextView stationView = (TextView) row.findViewById(R.id.stationname);
                TextView nameView = (TextView) row.findViewById(R.id.name);
                TextView reminderTimeView = (TextView) row.findViewById(R.id.remindertime);
                // Past alarms get lighter colors and hide the reminder time.
                if (alarm.startTime < System.currentTimeMillis()) {
                    nameView.setTextColor(App.lightTextColor);
                    timeView.setTextColor(App.lightTextColor2);
                    timeView2.setTextColor(App.lightTextColor2);
                    stationView.setTextColor(App.lightTextColor2);
                    reminderTimeView.setVisibility(View.GONE);
                } else {
                    nameView.setTextColor(App.darkTextColor);
                    timeView.setTextColor(App.lightTextColor);
                    timeView2.setTextColor(App.lightTextColor);
                    stationView.setTextColor(App.lightTextColor);
                    reminderTimeView.setVisibility(View.VISIBLE);
                    if (alarm.enabled) {
                        String[] times = FragReminders.this.getResources().getStringArray(R.array.notifTimesLabels);
                        int timesPos;
                        // Maps offsetMinutes to a notifTimesLabels index: 0, 5, 15, 30 and 60 give
                        // 0 to 4, so 15 shows times[2]; any other value leaves the text empty.
                        switch (alarm.offsetMinutes) {
                        case 0: timesPos = 0; break;
                        case 5: timesPos = 1; break;
                        case 15:timesPos = 2; break;
                        case 30:timesPos = 3; break;
                        case 60:timesPos = 4; break;
                        default:timesPos = -1;
                        }
                        if (timesPos >= 0) {
                            reminderTimeView.setText(times[timesPos]);
                        } else {
                            reminderTimeView.setText("");
                        }
                    } else {
                        reminderTimeView.setText(R.string.AlarmNoNotif);
                    }
                }
                nameView.setText(emise.title);
                stationView.setText(emise.channel.title);
                Date startDate = emise.getStartDate();
                // First line shows day name and short date; the second shows start and end time
                // joined by " - ".
                timeView.setText(String.format("%s %s", Tools.getDayNameLowerCase(startDate, true), ModelClass.formatShortDate(startDate)));
                timeView2.setText(ModelClass.formatTime(startDate) + " - " + ModelClass.formatTime(emise.getEndDate()));
                return row;
            } catch (Exception ignore) {
                return row;
            }
        }
    }
}
