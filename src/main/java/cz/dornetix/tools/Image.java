/*
 * Loads bitmaps by URL through two cache levels: an LRU memory cache limited by bitmap bytes, and
 * a disk cache of downloaded files in a diskcache directory, indexed in SharedPreferences as URL
 * to "path timestamp". get looks in memory first, then in the disk index, and then downloads
 * through DataUtil. Decoded bitmaps follow the EXIF rotation and can be scaled down to requested
 * bounds; scaled bitmaps are cached under a key that includes the bounds. init must run before
 * getInstance or any static method that uses it. When lifecycle callbacks are registered and the
 * last started activity stops, a background pass drops expired or missing index entries and
 * deletes files the index no longer lists.
 */
package cz.dornetix.tools;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.LruCache;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Image implements Application.ActivityLifecycleCallbacks {

    public enum Animation { Default, Always, None }

    /**
     * Created once by getInstance; volatile so the unsynchronized read in the double check sees a
     * fully built object.
     */
    private static volatile Image instance;
    private static boolean initialized = false;

    private final LruCache memoryCache;
    private final ThreadPoolExecutor threadPool;
    /**
     * Maps each URL to "path timestamp" for its downloaded file; the cleanup treats these paths as
     * the files to keep.
     */
    private final SharedPreferences diskIndex;
    private final File diskCacheDir;
    private static Context appContext;

    /**
     * Five days: 1000 × 60 × 60 × 24 × 5 = 432,000,000 ms. init overwrites these fields from
     * CacheOptions.
     */
    private long maxAgeMillis = 1000L * 60 * 60 * 24 * 5;
    private boolean expireEnabled = true;
    private boolean useCacheDir = true;
    private boolean registerCallbacks = true;
    private int sampleSize = 1;

    /**
     * Created by startCleanup, and shut down and cleared by runCleanup when its pass ends.
     */
    private ExecutorService executor;

    /**
     * startedActivities counts activities between onStart and onStop; when it reaches zero, a
     * cleanup starts.
     */
    private int createdActivities = 0, startedActivities = 0;

    private Image(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is in megabytes; a value of 256 gives 268,435,456 bytes, and the cache
        // gets an eighth of that, 33,554,432 bytes.
        int maxMemory = 1024 * 1024 * activityManager.getMemoryClass();

        memoryCache = new LruCache<String, Bitmap>(maxMemory / 8) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are bitmap bytes, to match the byte limit; a 1000×1000 RGB_565 bitmap
                // counts 2,000,000.
                return bitmap.getByteCount();
            }
        };

        int cores = Runtime.getRuntime().availableProcessors();
        threadPool = new ThreadPoolExecutor(cores * 2, cores * 4, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

        diskIndex = context.getSharedPreferences("diskindex", Context.MODE_PRIVATE);
        File baseDir = useCacheDir ? context.getCacheDir() : context.getFilesDir();
        diskCacheDir = new File(baseDir, "diskcache");

        ensureDir(diskCacheDir);
    }

    private boolean ensureDir(File dir) {
        return dir.exists() || dir.mkdirs();
    }

    public Bitmap getFromMemory(String key) {
        return (Bitmap) memoryCache.get(key);
    }

    /**
     * Keeps an existing entry: it returns true only when the key was absent and the bitmap was
     * stored, so a second bitmap for the same key is not cached.
     */
    public boolean cacheBitmap(String key, Bitmap bitmap) {
        if (getFromMemory(key) == null) {
            memoryCache.put(key, bitmap);
            return true;
        }
        return false;
    }

    /**
     * Returns null for a null or empty key, or when the index has no entry; a returned entry's
     * file may no longer exist.
     */
    private CacheEntry getEntry(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }

        String value = diskIndex.getString(key, null);
        if (value == null) {
            return null;
        }

        CacheEntry entry = new CacheEntry(key, value);
        return entry;
    }

    /**
     * Decodes an indexed file and refreshes its timestamp, so expiry counts from the last use. A
     * failed decode, any exception or an OutOfMemoryError all yield null.
     */
    private Bitmap decodeCached(CacheEntry entry, Rect bounds) {
        try {
            long start = System.currentTimeMillis();
            Bitmap bitmap = decodeFile(entry.getPath());
            if (bitmap != null) {
                entry.setTimestamp(System.currentTimeMillis());
                diskIndex.edit().putString(entry.getKey(), entry.toString()).apply();

                if (bounds == null) {
                    cacheBitmap(entry.getKey(), bitmap);
                    return bitmap;
                }

                // The bounds apply only when the image is larger in both dimensions; the original
                // is recycled once a scaled copy replaces it.
                final Bitmap bitmapScaled = scaleBitmap(bitmap, calcScale(bitmap, bounds));
                if (bitmap != bitmapScaled) {
                    bitmap.recycle();
                }
                cacheBitmap(cacheKey(entry.getKey(), bounds), bitmapScaled);
                return bitmapScaled;
            }
        } catch (Exception | OutOfMemoryError e) {
        }
        return null;
    }

    /**
     * Tries memory, then disk, then the network, each under the plain URL. If an indexed file
     * fails to decode, the new download gets a fresh file and overwrites the index entry, so the
     * old file is no longer listed and the next cleanup deletes it.
     */
    private Bitmap loadBitmap(String url) {
        if (!TextUtils.isEmpty(url)) {
            Bitmap bitmap = getFromMemory(url);

            if (bitmap == null) {
                CacheEntry entry = getEntry(url);
                if (entry != null) {
                    bitmap = decodeCached(entry, null);
                }

                if (bitmap == null) {
                    return download(url, null);
                }
            }

            return bitmap;
        }
        return null;
    }

    /**
     * Checks only the plain URL key, not bounds-keyed entries. A disk hit is judged by the index
     * alone, without checking that the file exists.
     */
    private boolean isCachedInternal(String url) {
        if (url != null && !url.isEmpty()) {
            Bitmap bitmap = getFromMemory(url);
            return bitmap == null ? getEntry(url) != null : true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        ++createdActivities;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++startedActivities;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Start and stop calls pair up across activity transitions, so zero means no activity is
        // started; the disk cleanup runs at that point.
        --startedActivities;

        if (startedActivities == 0) {
            cleanDiskCache();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        --createdActivities;
    }


    /**
     * Parsed form of one index value: the file path and the last-use time in milliseconds.
     */
    private static class CacheEntry {

        private final String key;
        private String path;
        private long timestamp;

        public CacheEntry(String key, String value) {
            this.key = key;
            // Splits at the first space only, matching toString: "/d/f 5000" gives the path "/d/f"
            // and the timestamp 5000. Without a space the timestamp stays 0, which cleanup treats
            // as never expiring. An unparsable timestamp becomes the current time on every parse,
            // so that entry never expires either.
            String[] tmp = value.split(" ", 2);
            if (tmp.length > 0) {
                this.path = tmp[0];
            }
            if (tmp.length > 1) {
                try {
                    this.timestamp = Long.parseLong(tmp[1]);
                } catch (Exception e) {
                    this.timestamp = System.currentTimeMillis();
                }
            }
        }

        public CacheEntry(String key, String path, long timestamp) {
            this.key = key;
            this.path = path;
            this.timestamp = timestamp;
        }

        static String pathOf(CacheEntry entry) {
            return entry.path;
        }

        public String getPath() {
            return this.path;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        public String getKey() {
            return this.key;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            return path + " " + timestamp;
        }
    }

    public interface LoadListener {
    }

    public static class ImageTask {
    }

    /**
     * Settings that init copies onto the singleton; the defaults match Image's own field defaults.
     */
    public static class CacheOptions {
        private long maxAgeMillis = 1000L * 60 * 60 * 24 * 5;
        private boolean expireEnabled = true;
        private boolean useCacheDir = true;
        private boolean registerCallbacks = true;
        private int sampleSize = 1;

        static boolean getRegisterCallbacks(CacheOptions options) {
            return options.registerCallbacks;
        }
        static long getMaxAgeMillis(CacheOptions options) {
            return options.maxAgeMillis;
        }
        static int getSampleSize(CacheOptions options) {
            return options.sampleSize;
        }
        static boolean getUseCacheDir(CacheOptions options) {
            return options.useCacheDir;
        }
        static boolean getExpireEnabled(CacheOptions options) {
            return options.expireEnabled;
        }

        public CacheOptions setRegisterCallbacks(boolean val) {
            registerCallbacks = val;
            return this;
        }

        /** The cache always stays in app-internal storage; false is the only setting it knows. */
        public CacheOptions setExternalStorage(boolean val) {
            return this;
        }
    
    }

    /**
     * Order matters: DataUtil is set up for downloads, and appContext and initialized are set
     * before getInstance, whose check would otherwise throw. The options are applied after the
     * instance exists, overwriting its field defaults.
     */
    public static void init(Application app, CacheOptions options) {
        DataUtil.init(app);
        appContext = app.getApplicationContext();
        initialized = true;

        Image image = Image.getInstance();
        image.maxAgeMillis = CacheOptions.getMaxAgeMillis(options);
        image.expireEnabled = CacheOptions.getExpireEnabled(options);
        image.useCacheDir = CacheOptions.getUseCacheDir(options);
        image.registerCallbacks = CacheOptions.getRegisterCallbacks(options);
        image.sampleSize = CacheOptions.getSampleSize(options);

        // Without these callbacks no automatic cleanup runs; only an explicit cleanDiskCache call
        // starts one.
        if (image.registerCallbacks) {
            app.registerActivityLifecycleCallbacks(image);
        }
    }

    public static synchronized boolean isInitialized() {
        return initialized && appContext != null;
    }

    static void checkInitialized() {
        if (!isInitialized()) {
            throw new NullPointerException("Image not initialized, make sure to call Image.initApp first!");
        }
    }

    /**
     * Double-checked creation: the first read skips locking once the instance exists, and before
     * init the check throws a NullPointerException.
     */
    public static Image getInstance() {
        if (instance == null) {
            checkInitialized();
            synchronized (Image.class) {
                if (instance == null) {
                    instance = new Image(appContext);
                }
            }
        }
        return instance;
    }

    public static void cleanDiskCache() {
        getInstance().startCleanup();
    }

    private void evictAll() {
        memoryCache.evictAll();
    }

    /** Halves the memory cache, dropping the least recently used bitmaps. */
    public static void trimCache() {
        LruCache cache = getInstance().memoryCache;
        cache.trimToSize(cache.maxSize() / 2);
    }

    public static void clearMemory() {
        getInstance().evictAll();
    }

    /**
     * A scale of zero or less returns the same bitmap object; callers compare references to tell
     * whether a copy was made.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        if (scale > 0.0F) {
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * Returns 0, meaning no scaling, unless the bitmap exceeds the bounds in both width and
     * height. Example: 2000×1000 into 500×500 gives min(0.25, 0.5) = 0.25, so 500×250; 2000×400
     * into the same bounds gives 0 and stays full size.
     */
    private static float calcScale(Bitmap bitmap, Rect bounds) {
        if (bitmap == null || bounds == null) {
            return 0.0F;
        }

        int boundsWidth = bounds.width();
        int boundsHeight = bounds.height();
        if (boundsWidth <= 0 || boundsHeight <= 0 || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return 0.0F;
        }

        if (bitmap.getWidth() > boundsWidth && bitmap.getHeight() > boundsHeight) {
            return Math.min((float)boundsWidth / bitmap.getWidth(), (float)boundsHeight / bitmap.getHeight());
        }

        return 0.0F;
    }

    private Bitmap decodeFile(String path) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        // The EXIF orientation defaults to 1 when the tag is absent.
        int orientation = exif.getAttributeInt("Orientation", 1);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel with no alpha. inScaled false stops density scaling.
        // The configured sampleSize subsamples the image; for example, 2 halves each dimension.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = sampleSize;
        options.inScaled = false;

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        int rotate = 0;
        // Only the values 3, 6 and 8 rotate; 1 and the mirrored orientations leave the pixels as
        // decoded. A null decode with one of these values throws in createBitmap, and both callers
        // turn that into null.
        switch (orientation) {
            case 3:
                rotate = 180;
                break;
            case 6:
                rotate = 90;
                break;
            case 8:
                rotate = 270;
                break;
        }

        if (rotate != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

    /**
     * Always downloads and skips both cache lookups, although the result is still cached and
     * indexed.
     */
    public static Bitmap load(String url) {
        return getInstance().download(url, null);
    }

    public Bitmap download(String url, Rect bounds) {
        // A random UUID without dashes gives a 32-character hex name, so each download writes a
        // new file.
        String fileName = UUID.randomUUID().toString().replace("-", "");
        return downloadAndDecode(url, fileName, bounds);
    }

    /**
     * On success the file is indexed under the plain URL even when the bitmap is scaled to bounds.
     * A failed download deletes its file. A file that downloads but fails to decode, or that hits
     * an exception, stays on disk without an index entry until cleanup deletes it as unlisted.
     */
    private Bitmap downloadAndDecode(String url, String fileName, Rect bounds) {
        long start = System.currentTimeMillis();

        if (url != null && !url.isEmpty()) {
            try {
                if (!ensureDir(diskCacheDir)) {
                    return null;
                }

                File file = new File(diskCacheDir, fileName);
                DataUtil.DownloadTask task = DataUtil.createTask(url);
                DataResponse dataResponse = task.downloadTo(file);

                if (dataResponse.isSuccess()) {
                    Bitmap bitmap = decodeFile(file.getAbsolutePath());
                    if (bitmap != null) {
                        bitmap.getWidth();
                        bitmap.getHeight();
                        if (bounds == null) {
                            cacheBitmap(url, bitmap);
                        } else {
                            final Bitmap bitmapScaled = scaleBitmap(bitmap, calcScale(bitmap, bounds));
                            if (bitmap != bitmapScaled) {
                                bitmap.recycle();
                            }
                            cacheBitmap(cacheKey(url, bounds), bitmapScaled);
                            bitmap = bitmapScaled;
                        }
                        CacheEntry entry = new CacheEntry(url, file.getAbsolutePath(), System.currentTimeMillis());
                        diskIndex.edit().putString(url, entry.toString()).apply();
                    }
                    return bitmap;
                }
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception | OutOfMemoryError e) {
            }
        }
        return null;
    }

    public static boolean isCached(String url) {
        return getInstance().isCachedInternal(url);
    }

    public static Bitmap get(String url) {
        return getInstance().loadBitmap(url);
    }

    /**
     * Example: the url "u" with 200×100 bounds gives "u;(200x100)"; with null bounds the url is
     * returned unchanged.
     */
    private static String cacheKey(String url, Rect bounds) {
        StringBuilder sb = new StringBuilder(url);
        if (bounds != null) {
            sb.append(";(");
            sb.append(bounds.width());
            sb.append("x");
            sb.append(bounds.height());
            sb.append(")");
        }

        String key = sb.toString();
        return key;
    }

    /**
     * Runs on the cleanup pool: it first prunes the index, then deletes files the index no longer
     * lists, then shuts the pool so that startCleanup creates a new one next time. Any exception
     * ends the pass silently.
     */
    private void runCleanup() {
        long now = System.currentTimeMillis();

        try {
            final List<String> serialized = loadValidEntries(now);

            deleteUnlisted(diskCacheDir, serialized);

            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Keeps an entry only when its file exists and it has not expired. An expired entry's file is
     * deleted, and its key is removed, as is the key of an entry whose file is missing. Example:
     * with the five-day age, an entry 500,000,000 ms old expires; a timestamp of 0 or -1, or
     * expireEnabled false, means it never expires.
     */
    private List loadValidEntries(long now) {
        List validEntries = new ArrayList<>();
        Map<String,?> allEntries = diskIndex.getAll();
        SharedPreferences.Editor editor = diskIndex.edit();

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue().toString();
            CacheEntry cacheEntry = new CacheEntry(key, value);
            File file = new File(cacheEntry.getPath());

            boolean expired = expireEnabled && cacheEntry.getTimestamp() != -1 && cacheEntry.getTimestamp() != 0
                && (now - cacheEntry.getTimestamp()) > maxAgeMillis;

            if (file.exists()) {
                if (!expired) {
                    validEntries.add(CacheEntry.pathOf(cacheEntry));
                    continue; 
                }
                if (file.exists() && !file.delete()) {
                    cacheEntry.getPath();
                    cacheEntry.getKey();
                }
            }

            editor.remove(key);
        }

        // apply writes the removals in the background; the returned paths are the files
        // deleteUnlisted keeps.
        editor.apply();
        return validEntries;
    }

    /**
     * Synchronized so that concurrent calls start at most one pass; a new pool is made only when
     * none exists or the previous one has fully terminated.
     */
    private synchronized void startCleanup() {
        if (executor == null || executor.isTerminated()) {
            executor = Executors.newFixedThreadPool(5);
            executor.execute(() -> runCleanup());
        }
    }

    /**
     * Each file name gets its own task; a file survives only if the rebuilt path equals the
     * absolute path stored at download time.
     */
    private static List buildDeleteTasks(File dir, List serialized, String[] names) {
        List tasks = new ArrayList();
        for (String name : names) {
            tasks.add((Runnable) () -> {
                String fullPath = dir.getAbsolutePath() + File.separator + name;
                if (!serialized.contains(fullPath)) {
                    new File(fullPath).delete();
                }
            });
        }
        return tasks;
    }

    /**
     * Waits on one of the pool's own threads while other pool threads run the deletes. On an
     * interruption or a failed task it shuts the pool and cancels the unfinished tasks instead of
     * waiting for them, and restores the thread's interrupt flag.
     */
    private void deleteUnlisted(File dir, List serialized) {
        if (!dir.exists()) return;

        String[] names = dir.list();
        if (names == null || names.length == 0) return;
        // A shut pool would reject submit, so the pass ends here instead.
        if (executor == null || executor.isShutdown()) return;

        List tasks = buildDeleteTasks(dir, serialized, names);
        if (tasks.isEmpty()) return;

        ArrayList<Future> futures = new ArrayList<>();
        for (Runnable task : (List<Runnable>) tasks) {
            futures.add(executor.submit(task));
        }

        boolean interrupted = false;
        for (Future future : futures) {
            try {
                if (interrupted && !future.isDone()) {
                    future.cancel(true);
                } else {
                    future.get();
                }
            } catch (InterruptedException ie) {
                interrupted = true;
                Thread.currentThread().interrupt();
                executor.shutdownNow();
            } catch (ExecutionException ee) {
                interrupted = true;
                executor.shutdownNow();
            }
        }
    }
}
