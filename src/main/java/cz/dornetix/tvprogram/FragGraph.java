/*
 * Shows one day of TV programmes as a grid: a two-way scrolled graph of channel rows, a time ruler
 * above it and a left bar of channel logos. The selected date gives a time range.
 * ensureChannelsLoaded fills the fragment's own list with copies of the App.dataMan channels, and
 * programmes for that range are loaded into those copies. If getChannelsToLoad still reports
 * channels after that, a background task downloads them, and buildGraph then recreates every view.
 * Scroll callbacks keep the ruler and left bar aligned with the graph. The date and the filters
 * are picked in other activities (request codes 100 and 200), and the date is saved to and
 * restored from instance state.
 */
package cz.dornetix.tvprogram;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;

import cz.dornetix.tvprogram.helpers.LinearShadow;
import cz.dornetix.tvprogram.model.Channel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements the scroll listener so HScrollView can report horizontal scrolling back to this
 * fragment via onScrolled.
 */
public class FragGraph extends BaseFragment implements HScrollView.IScrollListener {


    /**
     * Shows the filled filter icon when at least one entry from getShowTypeVisibility is true,
     * otherwise the plain one; any exception is swallowed and the icon is left unchanged.
     */
    private void updateFilterIcon() {
        try {
            boolean any = false;
            for (boolean visible : App.dataMan.getShowTypeVisibility()) {
                if (visible) {
                    any = true;
                    break;
                }
            }
            ((ImageView) findViewById(R.id.actionbar_ico_left)).setImageResource(any ? R.drawable.filledfiltericon_on : R.drawable.filtericon_on);
        } catch (Exception ignored) {
        }

    }

    DisplayMetrics displayMetrics;
    HScrollView horizontalScroll;
    ScrollView verticalScroll;
    TextView dayLabel;
    FrameLayout contentFrame;
    GraphComponent graphComponent;
    GraphComponentRuler graphRuler;
    ViewGroup rulerContainer;
    /**
     * Copies of the data manager's channels, made with copy(true), that the graph, ruler and left
     * bar are built from; ensureChannelsLoaded recreates them and background doWork reads them.
     */
    ArrayList channels;
    boolean isToday;
    /**
     * Cleared when today is built with a long channel, so the next such build takes the
     * first-layout path and requests a scroll to the current time once.
     */
    boolean initialLayoutDone;
    Date selectedDate;
    LinearShadow leftBar;
    /**
     * While false the left bar keeps its margin and ignores horizontal scrolling; buildGraph sets
     * it on each rebuild except the first long-channel layout.
     */
    boolean shadowFollowsScroll;
    /**
     * Left margin of the left bar in pixels, kept between minus 36 dp and 0 by onScrolled.
     */
    int scrollOffset = 0;
    /**
     * True once a build found a channel with more than five emises; it switches refreshOnResume
     * from rebuilding to throttled redrawing.
     */
    boolean hasLongChannel;
    public long lastRedrawTime;

    /**
     * Without a long channel the whole graph is rebuilt on resume; with one, only the existing
     * graph is invalidated, and only while tab 1 is selected.
     */
    public void refreshOnResume() {
        // nastavi ikonu podle filtru
        updateFilterIcon();

        if (!hasLongChannel) {
            buildGraph(true);
            return;
        }

        try {
            // kvuli usetreni CPU kreslime jen kdyz je stranka s grafem aktivni
            if (getMainActivity().isTabSelected(1) && graphComponent != null) {
                // překreslíme nejvýše jednou za 90 sekund
                long time = System.currentTimeMillis();
                // Example: a redraw at 0 s blocks those at 30 s and 90 s (90000 ms is not greater
                // than 90000) and allows one at 91 s; lastRedrawTime starts at 0, so the first
                // check passes.
                if (time - lastRedrawTime > 1000 * 90)
                {
                    lastRedrawTime = time;
                    graphComponent.postInvalidate();
                }
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Fills the copies for the selected range, then decides whether a download is needed before
     * the graph is built.
     */
    void reloadForSelectedDay() {
        ensureChannelsLoaded();

        // načteme do channel objektů aktuální den
        DataMan2.TimeRange range = getSelectedRange();
        // This local list holds only the channels getChannelsToLoad reports for the range; it
        // hides the field of the same name.
        List channels = loadChannelsInRange(range);
        // Nothing to load, so the graph is built at once from the copies as they are.
        if (channels.isEmpty()) {
            buildGraph(false);
            return;
        } else App.dataMan.loadPrograms(channels, range);

        // Získat data, pokud neexistují (stažení z internetu)
        channels = loadChannelsInRange(range);
        // The list is queried again after loadPrograms; channels still reported need the
        // background download, which rebuilds the graph when it ends.
        if (channels.size() > 0) {
            startBackgroundLoad();
        } else {
            // vse uz stazeno
            buildGraph(false);
        }
    }

    /**
     * hscroll and oldscroll are the new and previous horizontal positions; their difference moves
     * the left bar so it slides off screen while the graph scrolls right.
     */
    @Override
    public void onScrolled(int hscroll, int vscroll, int oldscroll, int oldscrollY) {

        if (shadowFollowsScroll) {
            // levy bar s logy kanalu posunout podle scrollX horizontalniho scrollview
            scrollOffset += (-hscroll + oldscroll);
            // Example at density 2: maxOffset is 72; scrolling right 50 px gives -50, another 50
            // px gives -100, which is clamped to -72; scrolling back 30 px gives -42.
            final int maxOffset = (int) (displayMetrics.density * 36);
            if (scrollOffset > 0)
                scrollOffset = 0;
            if (scrollOffset < -1 * maxOffset)
                scrollOffset = -1 * maxOffset;

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) leftBar.getLayoutParams();
            params.leftMargin = scrollOffset;
            leftBar.setLayoutParams(params);
        }

        // posunout ruler podle graphcomp
        try {
            // The ruler lives outside the horizontal scroll view, so it is shifted by the negative
            // scrollX to keep its hours over the graph columns.
            ViewHelper.setTranslationX(graphRuler, -horizontalScroll.scrollX);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The codes match the startActivityForResult calls in onClick: 100 for the day picker and
        // 200 for the filter picker.
        if (requestCode == 100)// vyber datumu
        {
            // vybran
            if (data != null) {
                // A missing "ed" extra yields 0, which setSelectedDay ignores.
                setSelectedDay(data.getLongExtra("ed", 0));
            }
        } else if (requestCode == 200) {
            // vybrany filtry
            try {
                graphComponent.invalidate();
            } catch (Exception ignored) {
            }
            updateFilterIcon();
        }
    }

    /**
     * Without a selected date a range is built from 0 alone; otherwise the range is built from the
     * date and 0.
     */
    DataMan2.TimeRange getSelectedRange() {
        return selectedDate == null ? new DataMan2.TimeRange(0) : new DataMan2.TimeRange(selectedDate, 0);
    }

    /**
     * A value of 0 leaves the date and graph unchanged; any exception during the update is
     * swallowed.
     */
    public void setSelectedDay(long millis) {
        if (millis != 0)
            try {
                selectedDate = new Date(millis);
                dayLabel.setText(Tools.getDateLabel(selectedDate));

                Calendar now = Calendar.getInstance();
                now.setTime(selectedDate);
                // Only the DAY_OF_YEAR fields of the selected date and the current time are
                // compared to set isToday.
                int dayOfYear = now.get(Calendar.DAY_OF_YEAR);

                now.setTimeInMillis(System.currentTimeMillis());
                int dayOfYearCurr = now.get(Calendar.DAY_OF_YEAR);

                isToday = dayOfYearCurr == dayOfYear;

                // The label and isToday are set first, because buildGraph, reached through
                // reloadForSelectedDay, reads isToday.
                reloadForSelectedDay();
            } catch (Exception ignored) {
            }
    }

    public void redraw() {
        try {
            graphComponent.invalidate();
            updateFilterIcon();
        } catch (Exception ignored) {
        }
    }


    /**
     * Removes and recreates the graph, ruler and left bar from the channel copies; onResume true
     * skips the rebuild once a long channel was found.
     */
    public void buildGraph(boolean onResume) {
        try {
            // With no channels in the data manager nothing is built and the old views stay.
            if (App.dataMan.getChannels() == null || App.dataMan.getChannels().isEmpty()) {
                return;
            }

            if (onResume && hasLongChannel) {
                // pokud obsahuje nějaký dlouhý kanál, tak se při onResume znovu nesestavuje
                return;
            }

            ensureChannelsLoaded();

            contentFrame.removeAllViews();

            // Vyrenderovat kanály

            graphComponent = new GraphComponent(getActivity());
            graphComponent.fragment = this;
            graphComponent.setClickable(true);
            graphComponent.horizontalScroll = horizontalScroll;
            graphComponent.verticalScroll = verticalScroll;
            graphComponent.setChannels(channels);
            graphComponent.startDate = selectedDate;
            // Both sizes come from the graph component and size the graph view; the ruler takes
            // the same width so the two scroll as one.
            int width = graphComponent.updateTimeRange(channels);// vrati celkovou sirku
            int height = graphComponent.computeContentHeight(channels); // vrati celkovou vysku

            // The graph is at least 80 % of the screen height; example: heightPixels 1920 gives a
            // minimum of 1536 px.
            int minHeight = (int) (displayMetrics.heightPixels * 0.8);
            height = height < minHeight ? minHeight : height;

            contentFrame.addView(graphComponent, new FrameLayout.LayoutParams(width, height));

            // Vyrenderovat časový ruler

            if (rulerContainer == null)
                rulerContainer = (ViewGroup) findViewById(R.id.top_ruler_c);
            else
                rulerContainer.removeAllViews();

            graphRuler = new GraphComponentRuler(getActivity());
            graphRuler.setChannels(channels);
            graphRuler.graph = graphComponent;
            int rulerHeight = graphRuler.getRulerHeight();
            rulerContainer.addView(graphRuler, new ViewGroup.LayoutParams(width, rulerHeight));

            // Vyrenderovat levou lištu
            populateLeftBar(channels, verticalScroll.getHeight());

            hasLongChannel = hasManyEpisodesChannel(channels);
            shadowFollowsScroll = true;

            // When today is built, initialLayoutDone and isToday are cleared so the first-layout
            // branch runs once; later builds skip it until today is chosen again.
            if (hasLongChannel) {
                if (isToday) {
                    initialLayoutDone = false;

                    isToday = false;

                }
                // The first layout asks the graph to scroll to the current time and returns before
                // the ruler is shifted; the left bar stops following the scroll for that build.
                if (!initialLayoutDone) {
                    // prvni sestaveni - levy bar zatim nesleduje scroll
                    shadowFollowsScroll = false;
                    initialLayoutDone = true;
                    graphComponent.scrollToCurrentPending = true;
                    return;
                }
            }

            // posunout ruler podle horizontalniho scrollu
            ViewHelper.setTranslationX(graphRuler, -horizontalScroll.scrollX);

        } catch (Exception ignored) {
        }
    }

    /**
     * Recreates the copies when the list is null or empty, its size differs from the data
     * manager's list, or the first copy has no emises; otherwise they are kept.
     */
    private void ensureChannelsLoaded() {
        if (App.dataMan.getChannels() == null || App.dataMan.getChannels().isEmpty()) {
            return;
        }

        boolean needDataReload = false;
        try {
            // Any exception here, such as from a null list or null emises, also forces the copies
            // to be recreated.
            needDataReload = ((Channel) channels.get(0)).emises.size() <= 0;
        } catch (Exception ignored) {
            needDataReload = true;
        }

        if (channels == null || channels.isEmpty() || channels.size() != App.dataMan.getChannels().size() || needDataReload) {
            if (channels == null) {
                channels = new ArrayList();
            } else {
                channels.clear();
            }
            for (int i = 0; i < App.dataMan.getChannels().size(); i++) {
                Channel ch = (Channel) App.dataMan.getChannels().get(i);
                channels.add(ch.copy(true));
            }
        }
    }

    private void populateLeftBar(List channels, int availableHeight) {

        // Night mode is read from a colour resource; a value of exactly 1 turns it on for the bar
        // and for each row.
        final boolean night = getResources().getColor(R.color.nightTest) == 1;
        leftBar.nightMode = night;
        try {
            leftBar.removeAllViews();

            int totalHeight = 0;
            for (Object item : channels) {
                final Channel c = (Channel) item;
                final ImageView imageView = new ImageView(this.getActivity());
                imageView.setClickable(true);
                // The channel in the tag is what onClick reads to open the channel screen.
                imageView.setTag(c);
                imageView.setOnClickListener(this);

                if (night) {
                    imageView.setBackgroundColor(nightBackgroundColor);
                }

                final int pad = (int) (displayMetrics.density * 6);
                imageView.setPadding(pad, pad, pad, pad);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, GraphComponent.rowHeight);
                lp.bottomMargin = GraphComponent.rowSpacing;
                // Each row takes the graph's row height plus spacing, so the logos line up with
                // the graph rows.
                totalHeight += GraphComponent.rowHeight + GraphComponent.rowSpacing;
                leftBar.addView(imageView, lp);

                // A cached bitmap is used directly; otherwise the logo is loaded from the
                // channel's imageUrl and the callback handles failure.
                final Bitmap bitmap = App.getChannelBitmap(c.channelId);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    String url = c.imageUrl;
                    App.displayImage(imageView, url, 0, false, new ImageLoadingTask.ILTCallback() {
                        @Override
                        public void onImageLoaded(ImageLoadingTask sender) {
                        }

                        @Override
                        public void onImageLoadFailed(ImageLoadingTask sender) {
                            // logo se nenacetlo - misto nej zobrazit nazev kanalu
                            int i = leftBar.indexOfChild(imageView);
                            // A logo of a bar rebuilt since then is no longer in it.
                            if (i < 0) return;

                            // The failed logo is swapped for a text view with the same layout
                            // params, inserted at the same index so the channel order is kept.
                            leftBar.removeView(imageView);

                            TextView tv = (TextView) getLayoutInflater().inflate(R.layout.small_text, leftBar, false);
                            tv.setLayoutParams(lp);

                            tv.setText(c.title);

                            tv.setTextColor(0xff787878);

                            if(night) {
                                tv.setBackgroundColor(nightBackgroundColor);
                                tv.setTextColor(0xffdddddd);
                            }

                            tv.setGravity(Gravity.CENTER_HORIZONTAL);

                            leftBar.addView(tv, i);
                        }
                    });
                }
            }

            // Example: availableHeight 1000, totalHeight 700 and rowSpacing 4 give a filler 1000 -
            // 700 - 12 = 288 px high and 10 px wide.
            if (totalHeight < availableHeight) {
                // Odstup pod poslední řadou
                View v = new View(getActivity());
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(10, availableHeight - totalHeight - (GraphComponent.rowSpacing * 3));

                if (night) {
                    v.setBackgroundColor(nightBackgroundColor);
                }

                leftBar.addView(v, lp1);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns the subset of copies that getChannelsToLoad reports for the range, after making sure
     * the copies exist.
     */
    private List loadChannelsInRange(DataMan2.TimeRange range) {
        ensureChannelsLoaded();
        return App.dataMan.getChannelsToLoad(channels, range);
    }

    /**
     * True if any channel has more than five emises; an exception gives false.
     */
    private boolean hasManyEpisodesChannel(List channels) {
        try {
            for (Object item : channels) {
                Channel channel = (Channel) item;
                if (channel.emises != null && channel.emises.size() > 5) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * doWork reads the selected range when it runs, not when it is posted.
     */
    private void startBackgroundLoad() {
        // The progress view is hidden in onFinish, which also runs after an error.
        setProgressVisible(true);

        App.runInBackground((BaseActivity) getActivity(), 0, new BgRunnable("") {
            @Override
            public void doWork() {
                DataMan2.TimeRange range = FragGraph.this.getSelectedRange();
                // Získá IDČka, kterých se jen týká, a  resetne dataman podle toho
                // The UI thread filled the list and builds the graph from it; this only reads it.
                List channels = App.dataMan.getChannelsToLoad(FragGraph.this.channels, range);
                // Channels are downloaded by their joined ids, then loaded again so the copies get
                // the new programmes.
                if (!channels.isEmpty()) {
                    App.dataMan.downloadPrograms(range, Tools.joinChannelIds(channels), null, -1);
                    App.dataMan.loadPrograms(channels, range);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // onFinish is called by hand so the progress view is hidden and the graph rebuilt
                // after a failure too.
                super.onError(throwable);
                onFinish();
            }

            @Override
            public boolean isBlocking() {
                return true;
            }

            // Runs after doWork; the graph is rebuilt from the copies whether or not anything was
            // downloaded.
            @Override
            public void onFinish() {
                FragGraph.this.setProgressVisible(false);
                // nacteno, sestavit graf
                FragGraph.this.buildGraph(false);
            }
        });

    }

    /**
     * The null check on horizontalScroll keeps the views from being looked up and the state
     * restored more than once per fragment instance.
     */
    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        super.onViewCreated(fragmentView, null);

        try {
            if (horizontalScroll == null) {
                isToday = true;

                selectedDate = new Date(); // today

                dayLabel = (TextView) findViewById(R.id.actionbar_rightbutton);
                dayLabel.setText(Tools.getDateLabel(selectedDate));

                displayMetrics = getResources().getDisplayMetrics();
                hasLongChannel = false;

                horizontalScroll = (HScrollView) findViewById(R.id.hscroll);
                verticalScroll = (ScrollView) findViewById(R.id.scroll);
                contentFrame = (FrameLayout) findViewById(R.id.content);
                horizontalScroll.scrollListener = this;

                leftBar = (LinearShadow) findViewById(R.id.leftBar);

                setClickListenerById(R.id.actionbar_ico_left);
                setClickListenerById(R.id.actionbar_rightbutton);
                setClickListenerById(R.id.actionBarBleskLogo);

                // nacteni ulozeneho stavu
                Bundle fstate = getArguments().getBundle("state");
                if (fstate != null) {
                    long tm = fstate.getLong("selectedDay");
                    if (tm > 0) {
                        selectedDate = new Date(tm); // posledni zobrazovaný den

                        // den nastaveny v App ma prednost
                        if (App.lastUpdateTime > 0) {
                            selectedDate = new Date(App.lastUpdateTime);
                            App.lastUpdateTime = 0;
                        }

                        dayLabel.setText(Tools.getDateLabel(selectedDate));// titulek

                        Calendar now = Calendar.getInstance();
                        now.setTime(selectedDate);
                        int dayOfYear = now.get(Calendar.DAY_OF_YEAR);

                        now.setTimeInMillis(System.currentTimeMillis());
                        int dayOfYearCurr = now.get(Calendar.DAY_OF_YEAR);

                        isToday = dayOfYearCurr == dayOfYear;// rovny dnesku

                        // nacteme data
                        reloadForSelectedDay();
                        return;
                    }
                } else if (App.lastUpdateTime > 0) {
                    setSelectedDay(App.lastUpdateTime);
                    App.lastUpdateTime = 0;
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Logo rows carry their Channel as the tag and open the channel screen with its id.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof Channel) {
            Channel channel = (Channel) v.getTag();
            Intent in = new Intent(getActivity(), ActivityChannel.class);
            in.putExtra("channelID", channel.channelId);
            startActivity(in);
            return;
        }

        // If today is already shown, the graph is only rebuilt with isToday set, which scrolls to
        // the current time when a long channel exists; otherwise today is selected and reloaded.
        if (v.getId() == R.id.actionBarBleskLogo) {

            Calendar now = Calendar.getInstance();
            now.setTime(this.selectedDate);
            int dayOfYear = now.get(Calendar.DAY_OF_YEAR);

            now.setTimeInMillis(System.currentTimeMillis());
            int dayOfYearCurr = now.get(Calendar.DAY_OF_YEAR);

            boolean todaySelected = dayOfYearCurr == dayOfYear;
            if (todaySelected) {
                isToday = true;
                buildGraph(false);
            } else {
                selectedDate = new Date(); // today
                dayLabel.setText(Tools.getDateLabel(selectedDate));
                isToday = true;
                reloadForSelectedDay();
            }

            return;
        }

        if (v.getId() == R.id.actionbar_ico_left) {
            // The result comes back to onActivityResult with code 200, which redraws the graph and
            // the filter icon.
            startActivityForResult(new Intent(getActivity(), ActivitySelectTypes.class), 200); // 200 - priznak vyberu filtru
        } else if (v.getId() == R.id.actionbar_rightbutton) {
            Intent in = new Intent(getActivity(), ActivitySelectDay.class);
            if (selectedDate != null) {
                // The current day is passed so the picker can start from it; the chosen day
                // returns as the "ed" extra.
                in.putExtra("Day", selectedDate.getTime());
            }
            startActivityForResult(in, 100); // 100 - priznak výběru data
        }
    }


    @Override
    public View getProgressView() {
        return findViewById(R.id.work_indicator);
    }

    /**
     * Static and shared by every instance; used behind logos, fallback titles and the filler in
     * night mode.
     */
    public static int nightBackgroundColor = Color.DKGRAY;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_graph, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshOnResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The stored day is read back in onViewCreated from the "state" bundle in the arguments.
        super.onSaveInstanceState(outState);
        if (selectedDate != null) {
            outState.putLong("selectedDay", selectedDate.getTime());
        }
    }

    /**
     * Clearing the list forces ensureChannelsLoaded to make fresh copies; unlike
     * startBackgroundLoad, the range is fixed here before the task is posted.
     */
    @Override
    void reloadData() {
        if (channels != null)
            channels.clear();

        ensureChannelsLoaded();

        final DataMan2.TimeRange range = getSelectedRange();

        App.runInBackground((BaseActivity) getActivity(), 0, new BgRunnable("") {
            @Override
            public void doWork() {
                // Získá IDČka, kterých se jen týká, a  resetne dataman podle toho
                List channels = App.dataMan.getChannelsToLoad(FragGraph.this.channels, range);
                // Programmes are loaded for all copies first; only channels still reported
                // afterwards are downloaded and loaded again.
                if (channels.size() > 0)  {
                    App.dataMan.loadPrograms(FragGraph.this.channels, range);
                    // Získá IDČka, kterých se jen týká, a  resetne dataman podle toho
                    channels = App.dataMan.getChannelsToLoad(FragGraph.this.channels, range);
                    if (!channels.isEmpty()) {
                        // vlastni nacitani
                        App.dataMan.downloadPrograms(range, Tools.joinChannelIds(channels), null, -1);

                        App.dataMan.loadPrograms(channels, range);
                    }
                }
            }

            // After an error the graph is still rebuilt from whatever the copies hold.
            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
                FragGraph.this.buildGraph(false);
            }

            @Override
            public boolean isBlocking() {
                return true;
            }

            @Override
            public void onFinish() {
                // nacteno, sestavit graf
                FragGraph.this.buildGraph(false);
            }
        });
    }
}
