/*
 * Holds process-wide state for the TV program app: one Application instance reached through static
 * members, the shared DataMan2 with its SQLite database, labels and colors read from resources,
 * and lists of running worker threads and image tasks. initDataMan opens the database with retries
 * and hands it to dataMan. A bulk download then walks nine days, starting yesterday, for every
 * given channel on a background task, and reports progress to weakly held views, a list fragment
 * and a day picker. runInBackground runs BgRunnable callbacks on a WorkerThread and posts results
 * to the activity's UI thread, and autoLogin and performLogin use it to refresh a stored login.
 * The memory callbacks and shutdown cancel tasks, clear the lists and close the database.
 */
package cz.dornetix.tvprogram;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tools.ConsentManager;
import cz.dornetix.tools.Image;
import cz.dornetix.tvprogram.helpers.AddReminderDialogFragment;
import cz.dornetix.tvprogram.model.Channel;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;

import org.json.JSONObject;

public class App extends Application implements IDebugSwitch, Constants {
    /**
     * Set in onCreate, so every static accessor that goes through it assumes the application has
     * been created.
     */
    private static App instance;

    /**
     * Created once by initDataMan and then kept; only its database is swapped, by initDataMan and
     * closeDatabase, so it stays null until the first initDataMan call.
     */
    public static DataMan2 dataMan;

    public static int lightTextColor;
    public static int lightTextColor2;
    public static int darkTextColor;
    public static String[] dayNames;
    /**
     * Parallel to showTypeValues: the name at index i maps to the value at the same index, and a
     * negative value means no type.
     */
    public static String[] showTypeNames;
    public static int[] showTypeValues;

    /**
     * clearTasks and cancelAllTasks lock on the list itself while they cancel and clear it, and
     * hasFreeImageSlots caps new loads by its size.
     */
    public static final ArrayList imageLoadingTasks = new ArrayList();
    public static final ArrayList secondaryTasks = new ArrayList();

    public DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * Weakly held ActivitySelectDay whose day icon is refreshed each time the bulk download
     * finishes a day.
     */
    WeakReference dayPicker;

    public static boolean debugMode;
    public static String todayLabel;
    public static String tomorrowLabel;

    private FirebaseAnalytics analytics;

    /**
     * True from the start of a bulk download until its onPostExecute, and it blocks a second
     * download from starting meanwhile.
     */
    private boolean downloading;
    private WeakReference listFragment; // fragment obsazený data downloadem
    public static long lastUpdateTime;
    /**
     * Each WorkerThread adds itself at the start of run and removes itself at the end, so this
     * holds only threads that are currently running.
     */
    private static final ArrayList workerThreads = new ArrayList();
    /**
     * Goes up once per channel per day, whether that day was downloaded now or earlier, so at the
     * end it equals maxProgress.
     */
    private int downloadedCount;
    private int maxProgress = 100;
    /**
     * Set by cancel() and read by the download loop, which resets it to false when it stops, so
     * the next download is not cancelled at once.
     */
    private boolean cancelled = false;
    private WeakReference statusView;
    private WeakReference iconView;
    private WeakReference progressBar;
    private WeakReference completionCallback;

    public static App getInstance() {
        return instance;
    }

    public static void logDebug(String message) {
    }

    /**
     * Returns only an already cached icon and never loads from the network; any exception while
     * looking up the channel gives null.
     */
    public static Bitmap getChannelBitmap(int channelId) {
        try {
            String channelIcon = dataMan.getChannel(channelId).imageUrl;
            return loadCachedBitmap(channelIcon);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The download loop checks this after each day and stops once the database has been closed,
     * for example by shutdown.
     */
    public static boolean isDatabaseOpen() {
        SQLiteDatabase db = instance.database;
        return (db != null) && db.isOpen();
    }

    public static FirebaseAnalytics getAnalytics() {
        return instance.analytics;
    }

    public static boolean isImageCached(String url) {
        return Image.isCached(url);
    }

    /**
     * checkCacheOnly chooses between Image.get, which reads the cache, and Image.load; any
     * Throwable from either gives null.
     */
    public static Bitmap loadImage(String url, boolean checkCacheOnly) {
        Bitmap bt = null;
        try {
            if (checkCacheOnly) {
                bt = Image.get(url);
            } else {
                bt = Image.load(url);
            }
        } catch (Throwable e) {
            bt = null;
        }
        return bt;
    }

    /**
     * Matches names case-insensitively and the first match decides. The mapped value is an ordinal
     * into ShowType.values(): if showTypeValues[2] is 3, a match on the third name returns
     * values()[3]. A negative value, no match, empty input or an exception (such as arrays not yet
     * loaded) all give null.
     */
    public static Constants.ShowType getShowType(String sInput) {
        try {
            if ((sInput == null) || sInput.isEmpty())
                return null;
            for (int i = 0; i < showTypeNames.length; i++) {
                if (showTypeNames[i].equalsIgnoreCase(sInput)) {
                    if (showTypeValues[i] >= 0) {
                        return Constants.ShowType.values()[showTypeValues[i]];
                    } else {
                        return null;
                    }
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns 0 for null and for any type not listed below.
     */
    public static int getShowTypeColor(Constants.ShowType type) {
        Resources resources = App.getInstance().getResources();
        if (type == Constants.ShowType.fun)
            return resources.getColor(R.color.tvshowtype_fun);
        if (type == Constants.ShowType.docu)
            return resources.getColor(R.color.tvshowtype_docu);
        if (type == Constants.ShowType.kids)
            return resources.getColor(R.color.tvshowtype_kids);
        if (type == Constants.ShowType.movie)
            return resources.getColor(R.color.tvshowtype_movie);
        if (type == Constants.ShowType.news)
            return resources.getColor(R.color.tvshowtype_news);
        if (type == Constants.ShowType.series)
            return resources.getColor(R.color.tvshowtype_series);
        if (type == Constants.ShowType.sport)
            return resources.getColor(R.color.tvshowtype_sport);
        return 0;
    }

    /**
     * Synchronized, so two activities starting together cannot both open the database. It does
     * nothing while initStorage reports usable storage; otherwise it builds a new helper, opens
     * the database and attaches it to dataMan. Exceptions are swallowed, so dataMan can be left
     * with no database.
     */
    public synchronized void initDataMan(Activity activity) {
        try {
            if (!initStorage()) {
                if (dataMan == null) {
                    dataMan = new DataMan2();
                }
                dbHelper = new DatabaseHelper(activity);
                SQLiteDatabase db = openDatabase(dbHelper);
                dataMan.setDatabase(db);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Health check: returns false and closes everything when the database is missing or closed or
     * dataMan is null; otherwise it tries a write into the Storage table.
     */
    public boolean initStorage() {
        if (database == null
                || !database.isOpen() || dataMan == null) {
            closeDatabase();
            return false;
        }

        // zkusime znamy objekt
        try {
            // Any Throwable from this probe write counts as unusable storage and closes the
            // database, so initDataMan will reopen it.
            dataMan.execSql("insert or replace into Storage values(?,?)", "0", "0");
            return true;
        } catch (Throwable e) {
            closeDatabase();
            return false;
        }
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Stores the fragment before delegating and passes no views, so view references left by an
     * earlier download are replaced with null.
     */
    public void startDownload(List channelsList, WeakReference listFragment) {
        if ((channelsList != null) && !channelsList.isEmpty()) {
            if (isDownloading())
                return;
            this.listFragment = listFragment;
            cancelled = false;
            startDownloadWithViews(channelsList, null, null, null, null);
        }
    }

    public void startDownloadWithViews(
        List channelsList,
        WeakReference iconView,
        WeakReference statusView,
        WeakReference progressBar,
        WeakReference completion
    ) {
        if ((channelsList != null) && !channelsList.isEmpty()) {
            if (isDownloading())
                return;
            // Copied so that later changes to the caller's list do not affect the loop running in
            // the background.
            final ArrayList chList = new ArrayList(channelsList);
            this.downloading = true;
            downloadedCount = 0;
            // One unit per channel per day: with 4 channels the bar runs from 0 to 36.
            maxProgress = channelsList.size() * 9; // 9 dni
            cancelled = false;
            this.iconView = iconView;
            this.statusView = statusView;
            this.progressBar = progressBar;
            this.completionCallback = completion;
            if (iconView != null) {
                ((ImageView) iconView.get()).setImageResource(R.drawable.ic_download_offline);
            }
            if (statusView != null) {
                ((ImageView) statusView.get()).setVisibility(View.VISIBLE);
            }
            if (progressBar != null) {
                ((ProgressBar) progressBar.get()).setProgress(0);
                ((ProgressBar) progressBar.get()).setVisibility(View.VISIBLE);
            }

            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    // Takes dataMan once into a local; if it is null the task ends at once and
                    // onPostExecute still resets the downloading flag.
                    DataMan2 man = dataMan;
                    if (man == null)
                        return null;
                    Date managerDate;
                    Calendar calendar = Calendar.getInstance();
                    // Day 0 is yesterday, and the nine passes cover yesterday through seven days
                    // ahead.
                    calendar.add(Calendar.DAY_OF_YEAR, -1);
                    for (int i = 0; i < 9; i++) { // 9 dní
                        managerDate = calendar.getTime();
                        for (Object item : chList) {
                            Channel c = (Channel) item;
                            // Checked before each channel. Returning here ends the run without
                            // reporting the current day to the day picker.
                            if (cancelled) {
                                cancelled = false;
                                return null;
                            }

                            String dayParam = DataMan2.formatDay(managerDate);
                            String channel = Integer.toString(c.channelId);
                            // Days already downloaded are counted without network access, so
                            // progress still reaches maxProgress.
                            if (man.isDayDownloaded(dayParam, c.channelId)) {
                                downloadedCount++;
                                this.publishProgress(0);
                            } else {
                                // A day is marked only when downloadPrograms succeeds. A failed
                                // day still counts toward progress but stays unmarked, so the next
                                // download tries it again.
                                if (man.downloadPrograms(new DataMan2.TimeRange(managerDate, 0), channel, null, -1)) {
                                    man.markDayDownloaded(
                                        dayParam,
                                        managerDate.getTime(),
                                        channel
                                    );
                                }
                                downloadedCount++;
                                this.publishProgress(0);
                            }
                        }
                        if (!isDatabaseOpen())
                            return null;
                        // A two-element update means a day is finished, and the one-element
                        // updates above mean one channel is done; onProgressUpdate tells them
                        // apart by length. getTime is read before the add below, so the date is
                        // the day just processed.
                        this.publishProgress(1, calendar.getTime());
                        calendar.add(Calendar.DAY_OF_YEAR, 1);
                    }
                    return null;
                }

                @Override
                protected void onPreExecute() {
                    if ((listFragment != null) && (listFragment.get() != null))
                        ((FragMainList) listFragment.get()).startDownloadProgress(maxProgress);
                }

                @Override
                protected void onProgressUpdate(Object[] values) {
                    // Day-finished update: only the day picker icon for that date is refreshed.
                    if (values.length == 2) {
                        Date date = (Date) values[1];
                        if (dayPicker != null)
                           if (dayPicker.get() != null)
                              ((ActivitySelectDay) dayPicker.get()).refreshDayIcon(date);
                    } else {
                        if ((listFragment != null) && (listFragment.get() != null))
                            ((FragMainList) listFragment.get()).updateDownloadProgress(downloadedCount, maxProgress);
                        // Views are optional: when the download was started without them, the null
                        // references throw here and the catch absorbs it.
                        try {
                            ((ImageView) App.this.iconView.get()).setImageResource(R.drawable.ic_download_offline);
                            ((ImageView) App.this.statusView.get()).setVisibility(View.VISIBLE);
                            ((ProgressBar) App.this.progressBar.get()).setVisibility(View.VISIBLE);
                            ((ProgressBar) App.this.progressBar.get()).setMax(maxProgress);
                            ((ProgressBar) App.this.progressBar.get()).setProgress(downloadedCount);
                        } catch (Throwable e) {}
                    }
                }

                @Override
                protected void onPostExecute(Object o) {
                    // Reset before any UI work, so a failing UI callback cannot leave downloads
                    // blocked.
                    downloading = false;
                    if ((listFragment != null) && (listFragment.get() != null)) ((FragMainList) listFragment.get()).showIdleIcon();
                    try {
                        ((ImageView) App.this.iconView.get()).setImageResource(R.drawable.ic_download_offline);
                        ((ImageView) App.this.statusView.get()).setVisibility(View.INVISIBLE);
                        ((ProgressBar) App.this.progressBar.get()).setVisibility(View.INVISIBLE);
                    } catch (Throwable e) {}
                    // Cleared so that setListFragment, which only acts while downloading, cannot
                    // attach a fragment to a finished run.
                    listFragment = null;
                    // The completion runnable runs last, after the progress UI has been hidden.
                    if (completionCallback != null) {
                        if (completionCallback.get() != null) {
                            ((Runnable) completionCallback.get()).run();
                        }
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.threadPoolExecutor);
        }
    }

    public void setCompletionCallback(WeakReference completion) {
        completionCallback = completion;
    }

    /**
     * Wraps the given views in new weak references so that a recreated screen can take over the
     * progress display of a running download; the next progress update picks them up.
     */
    public void setProgressViews(ImageView icon, ImageView status, ProgressBar progressBar) {
        this.statusView = new WeakReference(status);
        this.iconView = new WeakReference(icon);
        this.progressBar = new WeakReference(progressBar);
    }

    public void setListFragment(WeakReference listFragment) {
        // Ignored when no download runs, because onPostExecute would never clear it otherwise.
        if (isDownloading()) this.listFragment = listFragment;
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so static helpers that use getInstance work during the
        // rest of startup.
        instance = this;

        super.onCreate();

        // analytika a crash logovani
        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        FirebaseCrashlytics.getInstance().setUserId(cz.dornetix.tools.Tools.getDeviceId(this));

        ConsentManager.init(this);

        // konfigrace pro image loader
        Image.CacheOptions opts = new Image.CacheOptions().setExternalStorage(false);
        // Images are cached only in internal storage, since external storage is turned off in the
        // options.
        Image.init(this, opts);

        // Constants
        showTypeNames = getResources().getStringArray(R.array.showTypesArray);
        // Loaded alongside showTypeNames; getShowType relies on both arrays having the same length
        // and order.
        showTypeValues = getResources().getIntArray(R.array.showTypesArrayTypes);
        dayNames = getResources().getStringArray(R.array.daynames);
        todayLabel = getString(R.string.dnes);
        tomorrowLabel = getString(R.string.zitra);
        lightTextColor = getResources().getColor(R.color.lighttextcolor);
        lightTextColor2 = getResources().getColor(R.color.lighttextcolor2);
        darkTextColor = getResources().getColor(R.color.darktextcolor);

        // analytics
        analytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Image.clearMemory();
    }

    @Override
    public void onTerminate() {
        shutdown();
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Under running memory pressure both the image memory and all pending tasks are dropped;
        // when the UI is hidden, only the image cache is trimmed.
        if ((level == TRIM_MEMORY_RUNNING_LOW) || (level == TRIM_MEMORY_RUNNING_CRITICAL)) {
            Image.clearMemory();
            clearTasks();
        }
        if (level == TRIM_MEMORY_UI_HIDDEN)  Image.trimCache();
    }

    public void cancel() {
        // Affects only the bulk download loop; worker threads and image tasks are stopped through
        // cancelAllTasks.
        cancelled = true;
    }

    /**
     * Unlike cancelAllTasks it leaves worker threads alone. Secondary tasks are only dropped from
     * the list, while image tasks are also cancelled.
     */
    public void clearTasks() {
        synchronized (secondaryTasks) {
            secondaryTasks.clear();
        }
        synchronized (imageLoadingTasks) {
            for (Object task : imageLoadingTasks)
                ((ImageLoadingTask) task).cancel(true);
            imageLoadingTasks.clear();
        }
        Image.clearMemory();
    }

    /**
     * Tasks are cancelled before the database is closed, so that code still running sees
     * cancellation rather than only a closed database.
     */
    public void shutdown() {
        cancelAllTasks();
        closeDatabase();
        clearTasks();
    }

    /**
     * Close errors are ignored, and the fields are nulled and dataMan detached in every case, so
     * initStorage then reports false and initDataMan reopens.
     */
    private void closeDatabase() {
        try {
            if (this.dbHelper != null)
                this.dbHelper.close();
        } catch (Exception e) {
        }
        try {
            if (this.database != null)
                this.database.close();
        } catch (Exception e) {
        }
        this.database = null;
        this.dbHelper = null;
        if (dataMan != null) dataMan.setDatabase(null);
    }

    /**
     * Retries until a 3000 ms deadline. After an SQLiteException it sleeps 500 ms, so about six
     * attempts fit; other Throwables retry without waiting. onDatabaseOpened is called with
     * whatever database was last obtained.
     */
    private SQLiteDatabase openDatabase(DatabaseHelper dbHelper) {
        // opakovane pokusy po dobu max. 3 s
        long timeout = System.currentTimeMillis() + 3000L;
        do {
            try {
                database = dbHelper.getWritableDatabase();
                break;
            } catch (Throwable e) {
                if (e instanceof SQLiteException) {
                    try { Thread.sleep(500L); } catch (Exception e2) {}
                }
            }
        } while (System.currentTimeMillis() < timeout);

        dbHelper.onDatabaseOpened(database);
        return database;
    }

    /**
     * requestCancel only sets a flag that each thread checks itself. The list is emptied here,
     * while running threads still remove themselves when they end; any exception aborts the rest
     * of the cleanup silently.
     */
    public static void cancelAllTasks() {
        try {
            synchronized (workerThreads) {
                for (int i = workerThreads.size() - 1; i >= 0; i--) {
                    if (workerThreads.get(i) != null)
                        ((WorkerThread) workerThreads.get(i)).requestCancel();
                }
                workerThreads.clear();
            }
            synchronized (secondaryTasks) {
                secondaryTasks.clear();
            }
            synchronized (imageLoadingTasks) {
                for (Object task : imageLoadingTasks)
                    ((ImageLoadingTask) task).cancel(true);
                imageLoadingTasks.clear();
            }
        } catch (Exception e) {}
    }

    /**
     * Drops the references without cancelling anything, so the tasks keep running unless they
     * check cancellation some other way.
     */
    public static void clearAllLists() {
        synchronized (workerThreads) {
            workerThreads.clear();
        }
        synchronized (imageLoadingTasks) {
            imageLoadingTasks.clear();
        }
        synchronized (secondaryTasks) {
            secondaryTasks.clear();
        }
    }

    public static void addImageTask(ImageLoadingTask task) {
        imageLoadingTasks.add(task);
    }

    public static void removeImageTask(ImageLoadingTask task) {
        imageLoadingTasks.remove(task);
    }

    /**
     * Runs the task on a WorkerThread. The blocking progress indicator is shown before the thread
     * starts, so the task's own hiding of it comes after.
     */
    public static void runInBackground(final BaseActivity activity, int waitTime, final BgRunnable task) {
        // start background agent
        Thread t = new WorkerThread(waitTime) {
            // Runs on the UI thread and does nothing when the thread was cancelled. A task that
            // recorded an error gets onError(null), because no Throwable reached this point.
            private void handleFinish(BgRunnable task) {
                try {
                    if (!isCancelled()) {
                        if (task.hasError()) {
                            task.onError(null);
                        } else {
                            task.onFinish();
                        }
                    }
                } catch (Throwable e) {
                }
            }

            @Override
            protected void runTask() {
                if (!isCancelled()) {
                    // wait
                    if (task.getStartDelay() > 0) {
                        // An interrupted sleep is ignored; the cancellation check below decides
                        // whether to go on.
                        try { Thread.sleep(task.getStartDelay()); } catch (InterruptedException e) {}
                    }

                    // zrusil user?
                    if (isCancelled()) return;

                    // start "task wait..." akce
                    if (task.notifiesStart()) {
                        // onStart is posted and not awaited, so doWork may begin before onStart
                        // has run.
                        activity.runOnUiThread(() -> {
                            try {
                                task.onStart();
                            } catch (Throwable e) {
                                // ignorovat
                            }
                        });
                    }

                    try {
                        // task
                        task.doWork();

                        // The blocking indicator shown by the caller before start is hidden as
                        // soon as the work ends, before the finish callback is posted.
                        if (task.isBlocking())
                            activity.setProgressVisible(false);

                        // task provedena
                        if (!isCancelled())
                            activity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            handleFinish(task);
                                        }
                                    });
                    } catch (Throwable e) {
                        // Also hidden on failure, so a thrown error does not leave the blocking
                        // indicator on screen.
                        if (task.isBlocking())
                            activity.setProgressVisible(false);
                        // zrusil user?
                        if (!isCancelled()) {
                            // Errors reach onError, on the UI thread, only when the task is not
                            // cancelled and reportsErrors() is true; otherwise they are dropped.
                            if (task.reportsErrors()) {
                                // callback on UI thread, error handling
                                activity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                task.onError(e);
                                            } catch (Throwable e) {
                                                // ignorovat
                                            }
                                        }
                                    });
                            }
                        }
                    }
                }
            }

            @Override
            protected void onFinished() {
                try {
                    // onFinished runs on the worker thread after it has left workerThreads, so
                    // onCancel is not called on the UI thread.
                    if (isCancelled()) task.onCancel();
                } catch (Exception e) {
                    // ignorovat
                }
            }
        };
        // A daemon thread does not keep the process alive on its own.
        t.setDaemon(task.isDaemon());

        // blokujici?
        if (task.isBlocking())
            activity.setProgressVisible(true);
        // The indicator is shown before the thread starts, so the worker's hiding of it always
        // comes later.
        t.start();
    }

    /**
     * Returns the UTF-8 SHA-1 digest as 40 lowercase hex characters, or an empty string when the
     * algorithm or encoding is unavailable.
     */
    public static String sha1(String pass) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            digest.update(pass.getBytes("UTF-8"));
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Writes two lowercase hex digits per byte, with negative bytes taken as unsigned: {0x0A,
     * (byte) 0xFF} gives "0aff".
     */
    public static String toHex(final byte[] array) {
        StringBuilder sb = new StringBuilder();
        Formatter formatter = new Formatter(sb);
        for (byte b : array) {
            formatter.format("%02x", b);
        }
        formatter.close();
        return sb.toString();
    }

    /**
     * With lockTag, the view is tagged with the URL and the task's checkTag flag is set before
     * loading starts.
     */
    public static void displayImage(ImageView iv, String url, int progressViewId, boolean lockTag, ImageLoadingTask.ILTCallback callback) {
        ImageLoadingTask task = new ImageLoadingTask(iv, progressViewId, null);
        task.callback = callback;
        if (lockTag) {
            iv.setTag(url);
            task.checkTag = true;
        }
        task.load(url);
    }

    public static boolean hasFreeImageSlots() {
        // Counts registered image tasks, so three tasks that are running or not yet removed fill
        // every slot.
        return (imageLoadingTasks.size() < 3); // max 3 concurrent tasks
    }

    /**
     * Reads only from the cache; an uncached URL or any Throwable gives null without a network
     * request.
     */
    public static Bitmap loadCachedBitmap(String channelIcon) {
        Bitmap bt = null;
        try {
            if (isImageCached(channelIcon))
                bt = Image.get(channelIcon);
        } catch (Throwable e) {}
        return bt;
    }

    /**
     * Throws NotLoggedException when the user is not logged in. If the last login is more recent
     * than Tools.hoursToMillis(0.5F), the callback is confirmed at once with null. Otherwise it
     * needs stored credentials, decodes the password and starts performLogin; any failure while
     * reading them also becomes NotLoggedException.
     */
    public static void autoLogin(final AddReminderDialogFragment.iCallback callback, final BaseActivity activity) throws MainActivity.NotLoggedException {
        long now = System.currentTimeMillis();
        long doLogin = (now - dataMan.lastLoginTime);
        if (!dataMan.isLoggedIn()) {
            throw new MainActivity.NotLoggedException();
        } else {
            if (doLogin >= Tools.hoursToMillis(0.5F)) {
                if (!dataMan.hasStoredCredentials()) {
                    throw new MainActivity.NotLoggedException();
                } else {
                    // username, heslo
                    try {
                        String uname = dataMan.getStringValue("l_arg0");
                        String password = dataMan.getStringValue("l_arg1");
                        password = dataMan.decodeValue(password, activity);
                        performLogin(uname, password, callback, activity);
                    } catch (Exception e) {
                        throw new MainActivity.NotLoggedException();
                    }
                }
            } else {
                callback.onConfirmed(null);
            }
        }
    }

    public static void performLogin(
            String uname, String password,
            AddReminderDialogFragment.iCallback callback, BaseActivity activity
    ) {
        // When offline it returns without calling the callback at all.
        if (!DataMan2.isOnline(activity)) return;

        App.runInBackground(activity, 0, new BgRunnable("autologin") {
            JSONObject response = null;

            @Override
            public void doWork() {
                // Runs on the worker thread; the result is kept in the field so that onFinish and
                // onError, which run on the UI thread, can read it.
                response = activity.login(uname, password);
            }

            @Override
            public void onFinish() {
                // Success needs both status_code 200 and a data object; anything else goes to the
                // error branch below.
                if (response.optInt("status_code", 0) == 200
                        && response.optJSONObject("data") != null) {
                    try {
                        JSONObject data = response.optJSONObject("data");
                        boolean missingConf = data.optBoolean("missing_confirms", false);
                        // Missing confirmations clear the user data and open the login dialog, and
                        // the return skips the callback entirely.
                        if (missingConf) {
                            // smazat data
                            dataMan.clearUserData();
                            // požadovat dialog a potřebné souhlasy
                            activity.showLoginDialog();
                            return;
                        } else {
                            // blokovaný účet?
                            int userStatus = data.optInt("status", 1);
                            // A status of 0 marks a blocked account; a missing status defaults to
                            // 1 and is treated as active.
                            if (userStatus == 0) {
                                dataMan.clearUserData();
                                activity.showAccountBlocked(data);
                                return;
                            } else {
                                // If saving throws an encoding or security exception, it is
                                // ignored and the flow still refreshes settings and confirms the
                                // callback.
                                dataMan.saveLogin(response, true, uname, password, activity);
                            }
                        }
                    } catch (UnsupportedEncodingException | GeneralSecurityException e) {
                        // ignorovat
                    }
                    // The settings screen is expected at tab index 4; a failure here is only
                    // printed and does not stop the callback.
                    try {
                        if (activity instanceof MainActivity) {
                            MainActivity main = (MainActivity) activity;
                            FragSettings sets =
                                    (FragSettings) main.tabsAdapter.getFragmentAt(4);
                            sets.updateConsentRow();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (callback != null) {
                        callback.onConfirmed(response);
                    }
                } else {
                    try {
                        if (activity instanceof MainActivity) {
                            MainActivity main = (MainActivity) activity;
                            FragSettings sets =
                                    (FragSettings) main.tabsAdapter.getFragmentAt(4);
                            sets.updateConsentRow();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // error msg
                    if (callback != null) {
                        // Passes the server's error text, or null when it has none, together with
                        // the whole response.
                        callback.onResult(response.optString("error", null), response);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // Reached when doWork throws, so response may still be null; hence the null check
                // before reading the error.
                super.onError(e);
                try {
                    if (activity instanceof MainActivity) {
                        MainActivity main = (MainActivity) activity;
                        FragSettings sets =
                                (FragSettings) main.tabsAdapter.getFragmentAt(4);
                        sets.updateConsentRow();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                // error msg
                if (callback != null) {
                    String errMsg = null;
                    if (response != null)
                        errMsg = response.optString("error", null);
                    callback.onResult(errMsg, response);
                }
            }
        });
    }

    /**
     * Cancellation is cooperative: requestCancel only sets a flag that runTask and the callbacks
     * check. run is final, so subclasses supply runTask and onFinished.
     */
    public abstract static class WorkerThread extends Thread {
        private boolean cancelled;

        public WorkerThread(int waitTime) {}

        public void requestCancel() {
            cancelled = true;
        }

        protected abstract void runTask();

        public boolean isCancelled() {
            return cancelled;
        }

        protected void onFinished() {}

        @Override
        public final void run() {
            // Registered before any work so that cancelAllTasks can reach the thread while it
            // runs.
            synchronized (workerThreads) {
                workerThreads.add(this);
            }
            try {
                if (!isCancelled()) {
                    runTask();
                }
            } catch (Throwable e) {}
            synchronized (workerThreads) {
                workerThreads.remove(this);
            }
            // Runs after removal from workerThreads, on this worker thread, whether or not the
            // thread was cancelled.
            onFinished();
        }
    }
}
