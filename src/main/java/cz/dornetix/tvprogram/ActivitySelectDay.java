/*
 * Lists the offline days, each row showing the lowercase day name and short date, with a download
 * icon when every favourite channel has that day stored. A caller may pass a time in extra "Day"
 * to scroll the list to that day. Tapping a row returns its day and closes the screen. The
 * activity registers itself weakly in App, so the offline download can reach refreshDayIcon while
 * it runs.
 */
package cz.dornetix.tvprogram;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.dornetix.tvprogram.model.ModelClass;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Picks a day among those the app keeps (yesterday to a week ahead); days downloaded for every
 * favourite channel are marked. Answers the chosen day's time in extra "ed".
 */
public class ActivitySelectDay extends BaseActivity {
    /**
     * Filled once in onCreate from getOfflineDays; the adapter is given this same list, so
     * positions in both agree.
     */
    private final List<Date> days = new ArrayList<>();
    private ArrayAdapter<Date> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);
        days.addAll(DataMan2.getOfflineDays());
        adapter = new ArrayAdapter<Date>(this, android.R.layout.simple_list_item_1, days) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                Date day = days.get(position);
                row.setText(Tools.getDayNameLowerCase(day, true) + " " + ModelClass.formatShortDate(day));
                // The icon is worked out again on every bind, so notifyDataSetChanged is enough to
                // update it; 0 clears a drawable left on a recycled row.
                row.setCompoundDrawablesWithIntrinsicBounds(0, 0, App.dataMan.isDayDownloaded(DataMan2.formatDay(day)) ? R.drawable.ic_download_offline : 0, 0);
                return row;
            }
        };
        list.setAdapter(adapter);
        long selected = getIntent().getLongExtra("Day", 0);
        if (selected > 0) {
            // The dates carry a time of day, so findDay matches by yyyy-MM-dd text. A day outside
            // the list gives null and index -1, and Math.max then scrolls to the top.
            list.setSelection(Math.max(0, days.indexOf(findDay(new Date(selected)))));
        }
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("ed", days.get(position).getTime()));
            finish();
        });
        // Weak, so App's reference does not keep a closed screen alive.
        App.getInstance().dayPicker = new WeakReference(this);
    }

    /**
     * Returns the list's own Date for the same calendar day, or null when none matches.
     */
    private Date findDay(Date date) {
        String key = DataMan2.formatDay(date);
        for (Date day : days) {
            if (DataMan2.formatDay(day).equals(key)) return day;
        }
        return null;
    }

    /** Called while the offline download runs, when it has finished a day. */
    public void refreshDayIcon(Date date) {
        // Rebinds every row, so each icon is checked against storage again.
        adapter.notifyDataSetChanged();
    }
}
