/*
 * Runs the app's main screen: a five-page ViewPager whose pages are switched by a bar of tab
 * icons. TabsFragmentAdapter creates the page fragments, keeps the live ones by position and keeps
 * a state bundle for any page it destroys. onSaveInstanceState gathers one bundle per page under
 * "fr_states"; on recreation setupPager passes them back, and each bundle is given once to its
 * fragment as the "state" argument. onResume starts a one-off background run (login, then the
 * rating prompt) and a worker that fires due alarms and refreshes the visible tab. onPause stops
 * that worker and reschedules the enabled alarms.
 */
package cz.dornetix.tvprogram;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.dornetix.tvprogram.model.AlarmItem;
import cz.dornetix.tvprogram.model.Emise;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends BaseActivity implements Runnable {

    /**
     * Shared by every instance of this activity; it schedules alarms in saveAlarms, shows
     * notifications from the worker and cancels alarms in onResume.
     */
    private static final Alarm alarm = new Alarm();
    public static class NotLoggedException extends Exception {}

    public static class TabsFragmentAdapter extends FragmentStatePagerAdapter {

        /**
         * Fragments that are alive now, keyed by page position; instantiateItem fills it and
         * destroyItem removes entries.
         */
        private final SparseArray fragments = new SparseArray();
        /**
         * State bundles captured in destroyItem, so saveFragmentStates can still report a page
         * whose fragment is gone.
         */
        private final SparseArray savedStates = new SparseArray();
        /**
         * Per-page states from the previous activity instance, indexed by position; each entry is
         * set to null once used so it is applied only once.
         */
        private final Bundle[] initialStates;

        public TabsFragmentAdapter(FragmentManager fragmentManager, Bundle[] initialStates) {
            super(fragmentManager);
            this.initialStates = initialStates;
        }

        @Override
        public int getCount() {
            // Must stay in step with the two icon arrays, the loop of 5 in updateTabIcons and the
            // five-slot array in setupPager.
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        public BaseFragment getFragmentAt(int position) {
            return (BaseFragment) fragments.get(position);
        }

        public Bundle getSavedState(int position) {
            return (Bundle) savedStates.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // Page order is fixed: 0 list, 1 graph, 2 search, 3 reminders, 4 settings; the casts
            // elsewhere in this class depend on it.
            switch (position) {
                case 0:
                    return new FragMainList();
                case 1:
                    return new FragGraph();
                case 2:
                    return new FragSearch();
                case 3:
                    return new FragReminders();
                case 4:
                    return new FragSettings();
            }
            // Reached only for a position outside 0 to 4; instantiateItem does not register this
            // plain Fragment because it is not a BaseFragment.
            return new Fragment();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);

            if (item instanceof BaseFragment) {
                BaseFragment frag = (BaseFragment) item;
                Bundle args = frag.getArguments();
                // Arguments are filled only the first time, so a fragment that already has
                // arguments keeps them and no saved state is taken for it.
                if (args == null) {
                    args = new Bundle();
                    if (initialStates != null) {
                        Bundle savedState = initialStates[position];
                        if (savedState != null) {
                            args.putBundle("state", savedState);
                            initialStates[position] = null;
                        }
                    }
                    // setArguments can throw once a fragment's state is saved; the error is
                    // swallowed and the fragment then starts without the state bundle.
                    try {
                        frag.setArguments(args);
                    } catch (Exception ignored) {
                    }
                }
                fragments.put(position, frag);
            }
            return item;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            BaseFragment fragment = (BaseFragment) fragments.get(position);
            fragments.delete(position);
            // The fragment's state is captured before super.destroyItem removes it, so it is still
            // readable at this point.
            Bundle outState = new Bundle();
            fragment.onSaveInstanceState(outState);
            savedStates.put(position, outState);
            super.destroyItem(container, position, object);
        }

        /**
         * Left empty, so the state the base adapter would restore is ignored; page state comes
         * back only through initialStates.
         */
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

    }

    private ViewPager pager;
    private boolean threadStarted;
    public TabsFragmentAdapter tabsAdapter;
    public Display display;

    // emise id -> time when its alarm intent was last handled
    private final HashMap processedAlarms = new HashMap();

    /**
     * Indexed by page position and matched to the child order of the icon bar in updateTabIcons.
     */
    int[] normalIcons = {R.drawable.nowicon, R.drawable.gridicon, R.drawable.searchicon, R.drawable.remindersicon, R.drawable.settingsicon};
    int[] highlightedIcons = {R.drawable.nowiconhl_on, R.drawable.gridiconhl_on, R.drawable.searchiconhl_on, R.drawable.remindershl_on, R.drawable.settingsiconhl_on};
    private App.WorkerThread workerThread;
    private boolean dataLoaded;
    private boolean pendingIntent;

    /**
     * One stored int: the low 4 bits count launches and bits 4 to 7 mark that the prompt was
     * answered; see showRatingDialog.
     */
    static String ratingDataKey = "KEY_RATING_DATA";

    private void refreshMainList() {
        // Two separate tries, so the progress indicator is still hidden when showing the channels
        // throws.
        try {
            ((FragMainList)getFragment(0)).showChannels(App.dataMan.getChannels());
        } catch (Exception ignored) {
        }
        try {
            getFragment(0).setProgressVisible(false);
        } catch (Exception ignored) {
        }
    }

    private void rateApp(Dialog dialog, View v) {
        dialog.dismiss();
        // Stores 16 (1 << 4), so showRatingDialog reads a nonzero answered field and never prompts
        // again.
        App.dataMan.setValue(ratingDataKey, "" +( (1<<4) | 0));
        cz.dornetix.tools.Tools.openPlayStore(getPackageName(), this);
    }

    /**
     * setupPager posts this at 300, 600 and 900 ms so the graph is rebuilt again as the restored
     * page settles.
     */
    private void refreshGraph() {
        try {
            ((FragGraph)tabsAdapter.getFragmentAt(1)).buildGraph(true);
        } catch (Exception ignored) {
        }
    }

    private void reportScreen(int i) {
        String name;
        switch (i) {
            // default sits with case 0, so an index outside 0 to 4 is reported as "HomePage".
            default:
            case 0: name = "HomePage"; break;
            case 1: name = "Graph"; break;
            case 2: name = "Search"; break;
            case 3: name = "Reminders"; break;
            case 4: name = "Settings"; break;
        }
        App.logDebug(name);
        App.getAnalytics().setCurrentScreen(this, name, null);
    }

    /**
     * Builds one bundle per page, in page order, so list index i matches pager position i when
     * setupPager reads it back.
     */
    private ArrayList saveFragmentStates() {
        ArrayList data = new ArrayList<>();
        if (pager.getAdapter() instanceof TabsFragmentAdapter) {
            try {
                for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                    Bundle outState;
                    Fragment f = ((TabsFragmentAdapter) pager.getAdapter()).getFragmentAt(i);
                    if (f != null) {
                        outState = new Bundle();
                        f.onSaveInstanceState(outState);
                    } else {
                        // A page with no live fragment falls back to the bundle destroyItem kept;
                        // when neither exists an empty bundle keeps later pages aligned.
                        outState = ((TabsFragmentAdapter) pager.getAdapter()).getSavedState(i);
                    }
                    if (outState == null) outState = new Bundle();
                    data.add(outState);
                }
            } catch (Exception ignored) {
            }
        }
        return data;
    }

    /**
     * Values 0 to 3 pick a night-mode policy; any other value leaves the current default in place.
     */
    public static void applyNightMode(int nightMode) {
        switch (nightMode) {
            case 0:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case 2:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
                break;
            case 3:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }

    private void showRatingDialog() {
        try {
            int ratings = App.dataMan.getIntValue(ratingDataKey);
            // Example: a stored 4 gives launchCount 4 and answered 0; it becomes 5 here and the
            // prompt is shown with the count reset to 0, so the prompt comes every fifth run until
            // answered.
            int launchCount = (ratings & 0x0F);
            int ratingPerformed = (ratings & 0xF0) >> 4;
            if (ratingPerformed == 0) {
                launchCount++;
                if (launchCount < 5) {
                    App.dataMan.setValue(ratingDataKey, "" + (ratingPerformed << 4 | launchCount));
                } else {
                    App.dataMan.setValue(ratingDataKey, "" + (ratingPerformed << 4 | 0));
                    Dialog dialog = new Dialog(this, R.style.custom_dialog);
                    LinearLayout dialogContent = (LinearLayout) View.inflate(this, R.layout.dialog_rating, new LinearLayout(this));
                    dialog.setContentView(dialogContent);
                    dialog.setCancelable(false);
                    dialog.show();

                    ((Button) dialog.findViewById(R.id.dialog_cancel)).setOnClickListener(v -> dialog.dismiss());
                    ((Button) dialog.findViewById(R.id.dialog_yes)).setOnClickListener(v -> { rateApp(dialog, v); });
                    ((Button) dialog.findViewById(R.id.dialog_no)).setOnClickListener(v -> {
                        dialog.dismiss();
                        // Stores 32 (1 << 5), whose answered field is 2, which also stops further
                        // prompts.
                        App.dataMan.setValue(ratingDataKey, "" + (1<<5));
                    });
                    dialog.show();
                }
            }
        } catch (Exception ignore) {
        }
    }

    private void setupPager(final Bundle savedInstanceState) {
        // Five slots, one per page; slots with no saved bundle stay null and instantiateItem skips
        // them.
        Bundle[] fragStates = new Bundle[5];
        if (savedInstanceState != null) {
            ArrayList tmp = savedInstanceState.getParcelableArrayList("fr_states");
            if (tmp != null) {
                for (int i = 0; i < tmp.size(); i++) {
                    fragStates[i] = (Bundle) tmp.get(i);
                }
            }
        }
        tabsAdapter = new TabsFragmentAdapter(this.getSupportFragmentManager(), fragStates);
        pager = this.findViewById(R.id.pagerTabs);

        // With five pages, a limit of 5 keeps every page attached once created.
        pager.setOffscreenPageLimit(5);
        pager.setAdapter(tabsAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                updateTabIcons(position);
                // Each tab gets its own refresh hook when selected; tabs 2 and 3 only get their
                // icons updated.
                if (position == 1) {
                    ((FragGraph) tabsAdapter.getFragmentAt(position)).refreshOnResume();
                } else if (position == 0) {
                    ((FragMainList) tabsAdapter.getFragmentAt(position)).reloadIfStale();
                } else if (position == 4) {
                    ((FragSettings) tabsAdapter.getFragmentAt(position)).updateConsentRow();
                }
            }

            public void onPageScrollStateChanged(int arg0) {
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });
        try {
            // Reopens the tab that was showing before recreation; a fresh start opens tab 0.
            int activeTab = savedInstanceState != null ? savedInstanceState.getInt("tvblesk.activetab") : 0;
            updateTabIcons(activeTab);
            pager.setCurrentItem(activeTab, false);
            // When the graph tab is restored, its rebuild is repeated as the page settles (see
            // refreshGraph).
            if (activeTab == 1) {
                pager.postDelayed(this::refreshGraph, 300);
                pager.postDelayed(this::refreshGraph, 600);
                pager.postDelayed(this::refreshGraph, 900);
            }
        } catch (Exception ignored) {
        }
    }

    @SuppressWarnings("UnstableApiUsage")
    private void saveAlarms() {
        try {
            // The full list is stored before filtering, so disabled alarms stay saved but only
            // enabled ones are scheduled.
            List<AlarmItem> saveList = App.dataMan.getAlarms(false);
            App.dataMan.storeAlarms(saveList);
            // Walks backwards so removing an entry does not shift entries not yet visited.
            for (int i = saveList.size() - 1; i >= 0; i--) {
                if (!saveList.get(i).enabled) {
                    saveList.remove(i);
                }
            }
            // When no alarm is enabled nothing is scheduled.
            if (!saveList.isEmpty()) {
                alarm.scheduleAlarms(this, saveList);
            }
        } catch (Exception ignored) {
        }
    }

    private void startWorker() {
        workerThread = new App.WorkerThread(500) {
            @Override
            protected void runTask() {
                while (!isCancelled()) {
                    try {
                        // One round every 90 seconds (90000 ms); a cancel asked for during the
                        // sleep is seen before any alarm is touched.
                        Thread.sleep(90000);
                    } catch (InterruptedException ignored) {
                    }
                    // Nothing is checked until initData has finished without error.
                    if (!dataLoaded) continue;
                    if (isCancelled()) break;

                    try {
                        List<AlarmItem> list = App.dataMan.getAlarms(false);
                        long now = System.currentTimeMillis();
                        ArrayList<AlarmItem> notify = new ArrayList<>();
                        for (int i = list.size() - 1; i >= 0; i--) {
                            AlarmItem al = list.get(i);
                            // An alarm is due once the current time passes either its start time
                            // or its computed alarm time; it is removed from storage and notified
                            // in the same round, so it fires only once.
                            if (now > al.startTime || now > al.computeAlarmTime()) {
                                notify.add(al);
                                App.dataMan.removeAlarm(al);
                            }
                        }
                        if (!notify.isEmpty()) {
                            alarm.showNotifications(notify, getActivity());
                        }
                        Activity current = Tools.getCurrentActivity();
                        BaseFragment baseFragment;
                        // Refreshes only when this activity is in front or none is known, and only
                        // for the list or graph tab.
                        if ((current == MainActivity.this || current == null) && tabsAdapter != null) {
                            if (pager.getCurrentItem() == 0) {
                                baseFragment = tabsAdapter.getFragmentAt(0);
                                ((FragMainList) baseFragment).reloadIfStale();
                            } else if (pager.getCurrentItem() == 1) {
                                baseFragment = tabsAdapter.getFragmentAt(1);
                                ((FragGraph) baseFragment).refreshOnResume();
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
                // Clearing the field lets onResume start a new worker after this one stops.
                workerThread = null;
            }

            @Override
            protected void onFinished() {
                workerThread = null;
            }
        };
        workerThread.setDaemon(true);
        workerThread.start();
    }

    public void handlePendingIntent() {
        // pendingIntent is set in onCreate, so the launch intent goes through onNewIntent only on
        // the first call; later calls do nothing.
        if (this.pendingIntent) {
            this.pendingIntent = false;
            onNewIntent(getIntent());
        }
    }

    void initData() {
        try {
            // Channels are downloaded when none are stored, or when the stored "CHANNELS" value is
            // above Tools.getTimeLimit(1).
            if (!App.dataMan.hasChannels()) {
                App.dataMan.downloadChannels();
            } else if (App.dataMan.getLongValue("CHANNELS") > Tools.getTimeLimit(1)) {
                App.dataMan.downloadChannels();
            }
            App.dataMan.loadChannels();
            App.dataMan.removeOldData();
            // When programs are already stored they are shown at once, before the download below
            // refreshes them.
            if (App.dataMan.hasChannels() && App.dataMan.hasPrograms()) {
                App.dataMan.loadPrograms(App.dataMan.getChannels(), null);
                runOnUiThread(this::refreshMainList);
            }

            List<Emise> emisions = App.dataMan.getEmisions(App.dataMan.getChannels(), null);
            if (!emisions.isEmpty()) {
                App.dataMan.downloadPrograms(null, Tools.getStreams(emisions), null, -1);
            }
            App.dataMan.loadPrograms(App.dataMan.getChannels(), null);
            // Set only after every step has succeeded; the worker does nothing until then.
            this.dataLoaded = true;
        } catch (Exception ignored) {
        }
    }

    public BaseFragment getCurrentFragment() {
        return tabsAdapter.getFragmentAt(pager.getCurrentItem());
    }

    public BaseFragment getFragment(int index) {
        return tabsAdapter.getFragmentAt(index);
    }

    protected void updateTabIcons(int currentPosition) {
        try {
            ViewGroup bar = findViewById(R.id.pagerControlBar);
            for (int i = 0; i < 5; i++) {
                ImageView img = (ImageView) bar.getChildAt(i);
                img.setImageResource(i == currentPosition ? highlightedIcons[i] : normalIcons[i]);
            }
        } catch (Exception ignored) {
        }
        reportScreen(currentPosition);
    }

    protected int getEdExtra(Intent intent) {
        try {
            // No extras or no "ed" key gives 0, which callers treat as no alarm.
            return intent.getExtras().getInt("ed");
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean isTabSelected(int tabIndex) {
        return this.pager.getCurrentItem() == tabIndex;
    }

    public void loadFragmentData() {
        try {
            for (int i = 0; i < tabsAdapter.getCount(); i++) {
                if (tabsAdapter.getFragmentAt(i) != null) {
                    tabsAdapter.getFragmentAt(i).loadData();
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void onFullReloadDone() {
        try {
            for (int i = 0; i < tabsAdapter.getCount(); i++) {
                if (tabsAdapter.getFragmentAt(i) != null) {
                    tabsAdapter.getFragmentAt(i).reloadData();
                }
            }
        } catch (Exception ignored) {
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data!= null) {
            // The request code is reduced by 65536 before matching, so 65636 is handled as case
            // 100 and 65736 as case 200.
            switch (requestCode - 65536) {
                case 100:
                    long ed = data.getLongExtra("ed", 0);
                    // Applies only while the graph tab is showing; without a live graph fragment
                    // the day is stored in App.lastUpdateTime instead.
                    if (ed > 0 && pager.getCurrentItem() == 1) {
                        FragGraph fragGraph = (FragGraph) getCurrentFragment();
                        if (fragGraph != null) {
                            fragGraph.setSelectedDay(ed);
                        } else {
                            App.lastUpdateTime = ed;
                        }
                    }
                    break;
                case 200:
                    if (pager.getCurrentItem() == 1) {
                        FragGraph fragGraph = (FragGraph) getCurrentFragment();
                        if (fragGraph != null) {
                            fragGraph.redraw();
                        }
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.iconTab0) {
            onClickTab(v);
        }
        if (v.getId() == R.id.iconTab1) {
            onClickTab(v);
        }
        if (v.getId() == R.id.iconTab2) {
            onClickTab(v);
        }
        if (v.getId() == R.id.iconTab3) {
            onClickTab(v);
        }
        if (v.getId() == R.id.iconTab4) {
            onClickTab(v);
        }
    }

    public void onClickTab(View v) {
        try {
            // The icon's tag holds the page index as text; a missing or non-numeric tag is
            // ignored.
            int idx = Integer.parseInt(v.getTag().toString());
            pager.setCurrentItem(idx, false);
            updateTabIcons(idx);
        } catch (Exception ignored) {
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Read and applied before super.onCreate so the chosen night mode is already in effect as
        // the activity is created; 2 is the default when nothing is stored.
        int nightMode = getPreferences(Context.MODE_PRIVATE).getInt(FragSettings.nightModeKey, 2);
        applyNightMode(nightMode);
        // The saved bundle is withheld from the superclass; page state is restored through the
        // "fr_states" list given to setupPager instead.
        super.onCreate(null);

        App.darkTextColor = getResources().getColor(R.color.darktextcolor);
        App.lightTextColor = getResources().getColor(R.color.lighttextcolor);
        App.lightTextColor2 = getResources().getColor(R.color.lighttextcolor2);

        cz.dornetix.tools.Tools.resetConfiguration(this);

        boolean initialized = App.getInstance().initStorage();
        // The data manager is set up again on a fresh start or when storage setup fails; lists and
        // tasks are cleared only on a fresh start.
        if (savedInstanceState == null || !initialized) {
            App.getInstance().initDataMan(this);
            if (savedInstanceState == null) {
                App.clearAllLists();
                App.getInstance().clearTasks();
            }
        }
        if (savedInstanceState != null) {
            // Restores the alarm-handling times so the 30-minute window in onNewIntent holds
            // across recreation.
            Serializable alarmsMap = savedInstanceState.getSerializable("processedAlarmsIntents");
            if (alarmsMap instanceof HashMap) {
                HashMap castedMap = (HashMap) alarmsMap;
                processedAlarms.clear();
                processedAlarms.putAll(castedMap);
            }
        }

        this.setContentView(R.layout.main);
        setupPager(savedInstanceState);
        this.pendingIntent = true;
        FragMainList.loadOnStart = true;
        this.display = getWindowManager().getDefaultDisplay();
        setClickListenerById(R.id.iconTab0);
        setClickListenerById(R.id.iconTab1);
        setClickListenerById(R.id.iconTab2);
        setClickListenerById(R.id.iconTab3);
        setClickListenerById(R.id.iconTab4);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            int ed = getEdExtra(intent);
            if (ed > 0) {
                Long lastProcess = (Long) processedAlarms.get(ed);
                // Each alarm id is handled at most once per 30 minutes (1800000 ms): handled at t,
                // the same id is ignored at t+10 min and handled again from t+30 min.
                if (lastProcess == null || System.currentTimeMillis() - lastProcess >= 1800000) {
                    // "idt" holds comma-separated alarm ids; when it is missing the exception
                    // skips opening the detail and nothing is recorded.
                    for (String str : intent.getExtras().getString("idt").split(",")) {
                        App.dataMan.removeAlarmById(str);
                    }
                    Emise item = App.dataMan.getEmise(ed);
                    Intent detailIntent = new Intent(this, ActivityDetail.class);
                    detailIntent.putExtra("channelID", item.channelId);
                    detailIntent.putExtra("showID", item.emiseId);
                    detailIntent.putExtra("title", item.title);
                    startActivity(detailIntent);
                    // The time is recorded only after the detail screen is started, so a failed
                    // attempt is tried again by the next intent.
                    processedAlarms.put(ed, System.currentTimeMillis());
                }
            }
        } catch (Exception ignored) {
        }
    }

    protected void onPause() {
        super.onPause();
        try {
            if (workerThread != null) {
                // The worker only checks for cancellation between rounds, so it can still finish a
                // round after this call.
                workerThread.requestCancel();
            }
        } catch (Exception ignored) {
        }

        try {
            saveAlarms();
        } catch (Exception ignored) {
        }

        // Background state is reset only when the activity is really closing, not on every pause.
        if (this.isFinishing()) {
            this.threadStarted = false;
            App.getInstance().shutdown();
        }
    }

    protected void onResume() {
        super.onResume();
        try {
            // Scheduled alarms are cancelled while the screen is visible; the worker notifies them
            // instead, and onPause schedules them again.
            alarm.cancelAlarm(this);
        } catch (Exception ignored) {
        }

        try {
            // The login-and-rating run starts once per activity instance; the worker starts again
            // whenever none is running.
            if (!this.threadStarted) {
                this.threadStarted = true;
                new Thread(this).start();
            }
            if (workerThread == null) {
                startWorker();
            }
        } catch (Exception ignored) {
        }
        if (App.debugMode) loadFragmentData();
    }

    protected void onSaveInstanceState(Bundle outState) {
        try {
            // These three keys are read back by setupPager and onCreate.
            outState.putInt("tvblesk.activetab", pager.getCurrentItem());
            outState.putSerializable("processedAlarmsIntents", processedAlarms);
            outState.putParcelableArrayList("fr_states", saveFragmentStates());
        } catch (Exception ignored) {
        }
    }

    public void run() {
        // The worker waits for initData, which FragMainList starts, to set dataLoaded.
        pauseBriefly();

        try {
            // Logs in only when stored credentials exist and login is allowed; the second value is
            // decoded first.
            if (App.dataMan.hasLoginData() && App.dataMan.canLogin()) {
                String username = App.dataMan.getStringValue("l_arg0");
                String auth = App.dataMan.decodeValue(App.dataMan.getStringValue("l_arg1"), this);
                App.performLogin(username, auth, null, this);
            }
        } catch (Exception ignore) {
        }
        // The rating prompt runs on the UI thread whether or not the login succeeded.
        runOnUiThread(this::showRatingDialog);
    }
}
