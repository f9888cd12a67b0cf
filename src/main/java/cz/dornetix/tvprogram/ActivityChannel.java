/*
 * Shows one channel's schedule for a chosen day, grouped into five day-part sections (previous
 * day, morning, afternoon, evening, late night), each with a header and a side indicator that
 * follows the scroll. onCreate looks the channel up by the "channelID" extra and works on a copy
 * of it. It fills the list from emises already stored for the day's range and starts a background
 * download only when the channel's data does not cover that range; the download then repopulates
 * the list. Picking another day through ActivitySelectDay repeats the same load-then-download
 * path. After each populate the view scrolls once, either to a position saved in the instance
 * state or to the emise that is currently airing.
 */
package cz.dornetix.tvprogram;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.dornetix.tvprogram.model.Channel;
import cz.dornetix.tvprogram.model.Emise;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ActivityChannel extends BaseActivity implements HScrollView.IScrollListener, Constants {
    /**
     * disabledLineColor greys titles of emises that already started; scrollOffset keeps the last
     * vertical scroll reported by the scroll view.
     */
    int disabledLineColor, scrollOffset;

    private int channelId;
    private VScrollView scrollView;
    private LinearLayout rowContainer;
    private View loadingIndicator;
    private Channel channel;
    /**
     * Rebuilt on every populateList call and filled in start-time order of channel.emises, one
     * list per section.
     */
    private ArrayList previousDayList, morningList, afternoonList, eveningList, lateNightList;
    private Date selectedDay;
    private TextView dateButton;
    /**
     * Set by addEmiseRow to the emise airing now; if several are airing, the last one added wins.
     */
    Emise highlightedEmise;
    /**
     * The row of the airing emise, waiting for layout so it can be scrolled into view; cleared
     * once either scroll runs.
     */
    private ViewGroup pendingScrollRow;
    /**
     * True from onCreate until the first automatic scroll, so later repopulates (new day, finished
     * download) do not jump to the airing row again.
     */
    boolean pendingScroll;
    /**
     * Scroll position from the saved state; when above zero it takes precedence over scrolling to
     * the airing row.
     */
    private int savedScrollY;

    @Override
    public View getProgressView() {
        return loadingIndicator;
    }

    @Override
    public void onClick(View v) {
        try {
            onTableRowClick(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScrolled(int x, int y, int oldx, int oldy) {
        try {
            scrollOffset = y;

            for (int i = 0; i < rowContainer.getChildCount(); i++) {
                View iv = rowContainer.getChildAt(i);
                if (iv instanceof ViewGroup) {
                    VertIndicator vi = (VertIndicator) ((ViewGroup) iv).getChildAt(0);
                    vi.scrollY = y;
                    vi.scrollViewHeight = scrollView.getHeight();
                    vi.invalidate();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code used by onClickABAction, and the "ed" extra carries the picked
        // day in epoch milliseconds; a missing or zero value leaves the current day unchanged.
        if (requestCode == 100) {
            if (data != null) {
                try {
                    long selectedDate = data.getLongExtra("ed", 0);
                    if (selectedDate > 0) {
                        selectedDay = new Date(selectedDate);
                        dateButton.setText(Tools.getDateLabel(selectedDay));

                        // If the channel already covers the new range, the list is just redrawn;
                        // otherwise stored emises are loaded first, and a download starts only if
                        // the range is still not covered.
                        if (channel.overlapsRange(buildTimeRange())) {
                            populateList(false);
                        } else {
                            App.dataMan.loadChannelEmises(channel, buildTimeRange());
                            populateList(false);
                            if (!channel.overlapsRange(buildTimeRange())) {
                                loadChannelData();
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public void onClickABAction(View view) {
        // The current day is passed as "Day" so the picker can start from it; the answer arrives
        // in onActivityResult.
        Intent intent = new Intent(this, ActivitySelectDay.class);
        if (selectedDay != null) {
            intent.putExtra("Day", selectedDay.getTime());
        }
        startActivityForResult(intent, 100);
    }

    public void onClickBack(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // saved state is restored manually below
        super.onCreate(null);
        setContentView(R.layout.activity_channel);

        // Set before any populateList call so that the first fill of the list may scroll to the
        // airing emise.
        pendingScroll = true;

        disabledLineColor = getResources().getColor(R.color.chlist_line_discolor);
        loadingIndicator = findViewById(R.id.work_indicator);

        scrollView = (VScrollView) findViewById(R.id.scrollview);
        rowContainer = (LinearLayout) findViewById(R.id.content);
        selectedDay = new Date();
        scrollView.scrollListener = this;

        dateButton = (TextView) findViewById(R.id.actionbar_rightbutton);
        dateButton.setText(Tools.getDateLabel(selectedDay));

        savedScrollY = 0;
        try {
            Intent sender = getIntent();
            channelId = sender.getIntExtra("channelID", 0);
            // An id missing from the channel list makes the copy throw; the catch's loadChannelData
            // then has no channel to load for, and the screen stays empty.
            channel = App.dataMan.getChannel(channelId);
            channel = channel.copy(false);

            if (savedInstanceState != null) {
                //save current scroll position already here, fill data once layout is finished
                long selDay = savedInstanceState.getLong("selectedDay");
                if (selDay > 0) {
                    // Read before populateList so that its post-layout step restores this position
                    // instead of scrolling to the airing row.
                    savedScrollY = savedInstanceState.getInt("scrollY");
                    selectedDay = new Date(selDay);
                    dateButton.setText(Tools.getDateLabel(selectedDay));

                    if (channel.overlapsRange(buildTimeRange())) {
                        populateList(false);
                    } else {
                        App.dataMan.loadChannelEmises(channel, buildTimeRange());
                        populateList(false);
                        if (!channel.overlapsRange(buildTimeRange())) {
                            loadChannelData();
                        }
                    }
                } else {
                    App.dataMan.loadChannelEmises(channel, buildTimeRange());
                    // The list is drawn only when stored emises exist, so an empty table does not
                    // flash before the download finishes.
                    if (channel.emises != null && channel.emises.size() > 0) {
                        populateList(false);
                    }
                    if (!channel.overlapsRange(buildTimeRange())) {
                        loadChannelData();
                    }
                }
            } else {
                App.dataMan.loadChannelEmises(channel, buildTimeRange());
                if (channel.emises != null && channel.emises.size() > 0) {
                    populateList(false);
                }
                if (!channel.overlapsRange(buildTimeRange())) {
                    loadChannelData();
                }
            }
        } catch (Exception e) {
            loadChannelData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreenView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The day is saved only when set, and a zero or missing value makes onCreate fall back to
        // today; scrollY is the scroll view's own field.
        if (selectedDay != null) {
            outState.putLong("selectedDay", selectedDay.getTime());
        }
        outState.putInt("scrollY", scrollView.scrollY);
    }

    /**
     * With no day selected the range is built from 0 alone; otherwise from the day and 0. The same
     * range is used for local loading, coverage checks and downloads, so all three see one
     * interval.
     */
    private DataMan2.TimeRange buildTimeRange() {
        if (selectedDay == null) {
            return new DataMan2.TimeRange(0);
        } else {
            return new DataMan2.TimeRange(selectedDay, 0);
        }
    }

    /**
     * An emise airing at currentTime gets the progress layout, a bold title and a filled progress
     * bar, and becomes the scroll target; others get the plain layout and are greyed once started.
     * Both kinds carry the emise as their tag, and onTableRowClick reads it from there.
     */
    private void addEmiseRow(Emise e, LayoutInflater inflater, ViewGroup vitem, long currentTime) {
        if (e.isAiring(currentTime)) {
            ViewGroup row = (ViewGroup) inflater.inflate(R.layout.row_chlist_line_progress, vitem, false);
            row.setTag(e);
            ((TextView) row.findViewById(R.id.time)).setText(e.getStartText());
            TextView txt = (TextView) row.findViewById(R.id.title);
            txt.setText(e.title);
            txt.setTypeface(null, Typeface.BOLD);
            e.updateProgress((ProgressBar) row.findViewById(R.id.progress), currentTime);
            vitem.addView(row);

            //store as a highlighted emise to be scrolled as first
            highlightedEmise = e;
            pendingScrollRow = row;

            row.setOnClickListener(this);
        } else {
            ViewGroup row = (ViewGroup) inflater.inflate(R.layout.row_chlist_line, vitem, false);
            row.setTag(e);
            ((TextView) row.findViewById(R.id.time)).setText(e.getStartText());
            TextView txt = (TextView) row.findViewById(R.id.title);
            txt.setText(e.title);
            vitem.addView(row);

            if (e.startTime < currentTime) {
                // Only the start time is compared, so any emise that started before now and is not
                // airing, including one that ended long ago, is greyed.
                txt.setTextColor(disabledLineColor);
            }

            row.setOnClickListener(this);
        }
    }

    private void populateList(boolean loadChannelData) {
        try {
            TextView actionBarTitle = (TextView) findViewById(R.id.actionbar_title);
            actionBarTitle.setText(channel.title);

            // The list is cleared even when no emises are available, so calling this with an empty
            // channel leaves an empty screen.
            rowContainer.removeAllViews();

            if (channel.emises != null && !channel.emises.isEmpty()) {
                previousDayList = new ArrayList<>();
                morningList = new ArrayList<>();
                afternoonList = new ArrayList<>();
                eveningList = new ArrayList<>();
                lateNightList = new ArrayList<>();

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(selectedDay);
                int currentDate = calendar.get(Calendar.DAY_OF_YEAR);
                long currentTime = System.currentTimeMillis();

                // Iterates over a copy so that changes to channel.emises while the list is being
                // built do not disturb the loop.
                ArrayList<Emise> elist = new ArrayList<>(channel.emises);
                for (Emise emise : elist) {
                    calendar.setTimeInMillis(emise.startTime);
                    int iStartDate = calendar.get(Calendar.DAY_OF_YEAR);
                    int iStartTime = calendar.get(Calendar.HOUR_OF_DAY);

                    // Days are compared by day of year. With selected day 100: day 100 at 09:00
                    // goes to morning, 13:00 to afternoon, 20:00 to evening, and 02:00 to the
                    // previous-day section. Day 99 at 23:00 also goes to previous-day. Day 101 at
                    // 01:00 goes to late night, and day 101 at 05:00 is not shown. 31 December counts
                    // as the day before 1 January.
                    if ((iStartDate <= currentDate && currentDate - iStartDate <= 360) || iStartDate - currentDate > 360) {
                        // Same-day emises are split at 04:00, 12:00 and 19:00; same-day ones
                        // before 04:00 fall into the else branch with the earlier days. Any later
                        // day before 04:00 lands in late night, day two or more ahead included,
                        // and later-day emises at 04:00 or after are dropped.
                        if (iStartDate >= currentDate && iStartTime >= 4 && iStartDate - currentDate <= 360) {
                            if (iStartTime < 12) {
                                morningList.add(emise);
                            } else if (iStartTime < 19) {
                                afternoonList.add(emise);
                            } else {
                                eveningList.add(emise);
                            }
                        } else {
                            previousDayList.add(emise);
                        }
                    } else if (iStartTime < 4) {
                        lateNightList.add(emise);
                    }
                }
                //end of init

                //Previous day
                LayoutInflater inflater = getLayoutInflater();
                // All five headers and sections are added even when their list is empty, so the
                // layout always has the same ten children in the same order.
                View guide = inflater.inflate(R.layout.row_chlist_header, this.rowContainer, false);
                ((TextView) guide.findViewById(R.id.title)).setText(R.string.dayPart_0);
                this.rowContainer.addView(guide);

                ViewGroup vitem = (ViewGroup) inflater.inflate(R.layout.row_chlist_superline, rowContainer, false);
                this.rowContainer.addView(vitem);

                ViewGroup listcontainer = vitem.findViewById(R.id.content);
                VertIndicator vi = (VertIndicator) vitem.getChildAt(0);
                // The first child of each section layout is its VertIndicator; onScrolled relies
                // on this position. The previous-day and night sections share the moon icon.
                vi.indicatorDrawable = ContextCompat.getDrawable(this, R.drawable.moonicon);

                for (Object po : previousDayList) {
                    Emise e = (Emise) po;
                    addEmiseRow(e, inflater, listcontainer, currentTime);
                }

                //Morning
                guide = inflater.inflate(R.layout.row_chlist_header, this.rowContainer, false);
                ((TextView) guide.findViewById(R.id.title)).setText(R.string.dayPart_1);
                this.rowContainer.addView(guide);

                vitem = (ViewGroup) inflater.inflate(R.layout.row_chlist_superline, rowContainer, false);
                this.rowContainer.addView(vitem);

                listcontainer = vitem.findViewById(R.id.content);
                vi = (VertIndicator) vitem.getChildAt(0);
                vi.indicatorDrawable = ContextCompat.getDrawable(this, R.drawable.morningicon);

                for (Object po : morningList) {
                    Emise e = (Emise) po;
                    addEmiseRow(e, inflater, listcontainer, currentTime);
                }

                //Afternoon
                guide = inflater.inflate(R.layout.row_chlist_header, this.rowContainer, false);
                ((TextView) guide.findViewById(R.id.title)).setText(R.string.dayPart_2);
                this.rowContainer.addView(guide);

                vitem = (ViewGroup) inflater.inflate(R.layout.row_chlist_superline, rowContainer, false);
                this.rowContainer.addView(vitem);

                listcontainer = vitem.findViewById(R.id.content);
                vi = (VertIndicator) vitem.getChildAt(0);
                vi.indicatorDrawable = ContextCompat.getDrawable(this, R.drawable.afternoonicon);

                for (Object po : afternoonList) {
                    Emise e = (Emise) po;
                    addEmiseRow(e, inflater, listcontainer, currentTime);
                }

                //Evening
                guide = inflater.inflate(R.layout.row_chlist_header, this.rowContainer, false);
                ((TextView) guide.findViewById(R.id.title)).setText(R.string.dayPart_3);
                this.rowContainer.addView(guide);

                vitem = (ViewGroup) inflater.inflate(R.layout.row_chlist_superline, rowContainer, false);
                this.rowContainer.addView(vitem);

                listcontainer = vitem.findViewById(R.id.content);
                vi = (VertIndicator) vitem.getChildAt(0);
                vi.indicatorDrawable = ContextCompat.getDrawable(this, R.drawable.eveningicon);

                for (Object po : eveningList) {
                    Emise e = (Emise) po;
                    addEmiseRow(e, inflater, listcontainer, currentTime);
                }

                //Night
                guide = inflater.inflate(R.layout.row_chlist_header, this.rowContainer, false);
                ((TextView) guide.findViewById(R.id.title)).setText(R.string.dayPart_4);
                this.rowContainer.addView(guide);

                vitem = (ViewGroup) inflater.inflate(R.layout.row_chlist_superline, rowContainer, false);
                this.rowContainer.addView(vitem);

                listcontainer = vitem.findViewById(R.id.content);
                vi = (VertIndicator) vitem.getChildAt(0);
                vi.indicatorDrawable = ContextCompat.getDrawable(this, R.drawable.moonicon);

                for (Object po : lateNightList) {
                    Emise e = (Emise) po;
                    addEmiseRow(e, inflater, listcontainer, currentTime);
                }

                // Both scrolls wait until after layout because row offsets and the view height are
                // not final before it. A saved position wins; otherwise the airing row is used,
                // and only on the first fill.
                if (savedScrollY > 0 && scrollView != null) {
                    Tools.runAfterLayout(scrollView, this::restoreScrollPosition);
                } else if (pendingScroll && pendingScrollRow != null) {
                    Tools.runAfterLayout(pendingScrollRow, this::scrollToHighlightedRow);
                }
            } else {
                // The error snackbar is shown only after a download (loadChannelData true) that
                // still produced no emises, not on the first fill from local data.
                if (loadChannelData) {
                    showSnackbarRes(R.string.data_snackbar_err, (ViewGroup) findViewById(R.id.root));
                }
            }

        } catch (Exception e) {
        }
    }

    private void restoreScrollPosition() {
        // The saved value is shifted up by a third of the view height: saved 1200 with height 900
        // scrolls to 900. Clearing all three scroll fields makes this a one-time step.
        scrollView.scrollTo(0, savedScrollY - (scrollView.getHeight() / 3));

        pendingScroll = false;
        pendingScrollRow = null;
        savedScrollY = 0;
    }

    private void scrollToHighlightedRow() {
        // The row's offset from the scroll view top, minus a third of the viewport, puts the
        // airing row about one third down the screen: offset 2000 with height 900 scrolls smoothly
        // to 1700.
        int offset = Tools.sumTopOffset(scrollView, pendingScrollRow);
        scrollView.smoothScrollTo(0, offset - (scrollView.getHeight() / 3));

        pendingScroll = false;
        pendingScrollRow = null;
        savedScrollY = 0;
    }

    private void loadChannelData() {
        try {
            // A null channel throws on channel.title, and the catch below turns that into no load
            // at all.
            App.runInBackground(getActivity(), 0, new BgRunnable("fetch-" + channel.title) {

                @Override
                public void doWork() {
                    DataMan2.TimeRange tr = buildTimeRange();
                    // Downloads programs for the current range, with the channel id given both as
                    // text and as a number, then reloads the stored emises into this activity's
                    // channel copy so populateList sees the new data.
                    App.dataMan.downloadPrograms(tr, Integer.toString(channelId), null, channelId);
                    App.dataMan.loadChannelEmises(channel, tr);
                }

                @Override
                public void onFinish() {
                    setProgressVisible(false);
                    // Passing true lets populateList show the no-data snackbar if the download
                    // left the channel empty.
                    populateList(true);
                }

                @Override
                public void onError(Throwable t) {
                    super.onError(t);
                    // A failed download still hides the progress and repopulates, so the user sees
                    // either the stored data or the error snackbar.
                    onFinish();
                }

                @Override
                public boolean isBlocking() {
                    // The task is reported as blocking only while the channel lacks data for the
                    // selected range.
                    return !channel.overlapsRange(buildTimeRange());
                }
            });
        } catch (Exception e) {
        }
    }

    private void trackScreenView() {
        // Skipped while no channel is loaded, since the screen name and log line are built from
        // it.
        if (channel != null) {
            App.logDebug("Channel (" + channelId + "): " + channel.title);

            App.getAnalytics().setCurrentScreen(this, "Channel " + channelId, null);
        }
    }

    public void onTableRowClick(View v) {
        try {
            // The tag is the Emise set by addEmiseRow; a view without one fails the cast or the
            // null access and the click is ignored.
            Emise e = (Emise) v.getTag();
            Intent it = new Intent(this.getActivity(), ActivityDetail.class);
            // The detail screen gets the channel id, the emise id under "showID", and its title.
            it.putExtra("channelID", channelId);
            it.putExtra("showID", e.emiseId);
            it.putExtra("title", e.title);
            startActivity(it);
        } catch (Exception e) {
        }
    }
}
