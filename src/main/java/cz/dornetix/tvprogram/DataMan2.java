/*
 * Stores and fetches the TV listing data. A single SQLiteDatabase, handed in through setDatabase
 * before any other call, holds the Channel, Emise, ShowDetail, DownloadedDay, Alarm and Storage
 * tables. Storage is the key/value table behind getStringValue and setValue, and it also keeps
 * flags, the type filter, votes and the login. Download methods read JSON from the listing API
 * through the shared HttpClient and write rows inside transactions; load methods turn rows back
 * into the in-memory channels and favourites that screens read. Network methods block and belong
 * on worker threads; only postVote starts its own thread.
 */
package cz.dornetix.tvprogram;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import cz.dornetix.tools.HttpClient;
import cz.dornetix.tvprogram.model.AlarmItem;
import cz.dornetix.tvprogram.model.Channel;
import cz.dornetix.tvprogram.model.Emise;
import cz.dornetix.tvprogram.model.ShowDetail;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's data: channels, programmes, show details, reminders and the user's login, kept in
 * SQLite and loaded from the listing server's API.
 */
public class DataMan2 implements IDebugSwitch {

    /** The API's path segments under /tvprogram/api/. */
    public enum ApiPoint { channels, programs, detail, search, login, comments, sendcomment }

    /**
     * For each postVote exactly one of the two methods is called.
     */
    public interface ResultCallback {
        void onSuccess(String result);

        void onFailure(Throwable ex);
    }

    /** One day from midnight to midnight, offset by a number of days. */
    public static class TimeRange {
        /**
         * Start and end are local midnights, end exclusive. The step is a calendar day, so across
         * a daylight-saving change a day lasts 23 or 25 hours.
         */
        private final long start;
        private final long end;

        public TimeRange(int dayOffset) {
            this(new Date(), dayOffset);
        }

        public TimeRange(Date day, int dayOffset) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(day);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Truncated to midnight before shifting, so TimeRange(d, -1) runs from 00:00 yesterday
            // to 00:00 today, whatever the time of day in d.
            calendar.add(Calendar.DAY_OF_YEAR, dayOffset);
            start = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            end = calendar.getTimeInMillis();
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }
    }

    /** The system property that points the app at another listing server, e.g. http://127.0.0.1:8080. */
    public static final String SERVER_PROPERTY = "tvprogram.server";
    /** Days kept for offline use: yesterday, today and the next seven days. */
    public static final int OFFLINE_DAYS = 9;
    /**
     * Cursors selected with these columns go to Emise(Cursor), and storeEmise binds its values in
     * this order, so all three must agree.
     */
    static final String EMISE_COLUMNS = "id, title, startTime, endTime, duration, channelId, rating, type";
    /**
     * loadChannels selects ord after these five columns and reads it at index 5.
     */
    static final String CHANNEL_COLUMNS = "id, title, category, imageUrl, favourite";
    /**
     * Four hours: loadPrograms also takes shows starting this long after the day's end, so a day's
     * grid runs until 04:00 the next morning.
     */
    private static final long SHOW_OVERRUN = Tools.hoursToMillis(4.0F);

    /**
     * Every stored channel, by title; replaced by loadChannels and searched by getChannel.
     */
    public List channels = new ArrayList();
    /**
     * Set by saveLogin and reset to 0 by clearUserData; kept only in memory.
     */
    public long lastLoginTime;
    public boolean finishAll;
    /**
     * The favourite channels in ord order; isDayDownloaded(day) and getOfflineDays checks run over
     * these.
     */
    private List favorites = new ArrayList();
    private SQLiteDatabase database;

    /**
     * The property is read on every call, so setting it takes effect from the next request.
     */
    public static String listingServer() {
        return System.getProperty(SERVER_PROPERTY, "https://listings.example");
    }

    public static String ratingServer() {
        return System.getProperty(SERVER_PROPERTY, "https://tvguide.example");
    }

    /**
     * The enum constant's name is the path segment, e.g. ApiPoint.search gives a URL ending in
     * /tvprogram/api/search.
     */
    public static String apiUrl(ApiPoint point) {
        return listingServer() + "/tvprogram/api/" + point;
    }

    public static boolean isOnline(Context context) {
        return cz.dornetix.tools.Tools.isNetworkAvailable(context);
    }

    public boolean isOnline() {
        return isOnline(App.getInstance());
    }

    /** The day as the API names it: yyyy-MM-dd. */
    public static String formatDay(Date date) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; it uses the
        // default time zone, like TimeRange's midnights.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date);
    }

    private static final String DATE_PATTERN = "dd.MM.yyyy";

    /** The day as hasProgram takes it: dd.MM.yyyy. */
    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH).format(date);
    }

    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public void execSql(String sql, String... args) {
        database.execSQL(sql, args);
    }

    private Cursor query(String sql, String... args) {
        return database.rawQuery(sql, args);
    }

    /** Whether a "select count(*)" query counts any row. */
    private boolean exists(String countSql, String... args) {
        // longForQuery reads the first column of the first row, here the count.
        return DatabaseUtils.longForQuery(database, countSql, args) > 0;
    }

    // ---- key/value storage ----

    public String getStringValue(String key) {
        // Any failure reading the table counts as no value.
        try (Cursor c = query("select value from Storage where key=?", key)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public long getLongValue(String key) {
        try {
            // A missing or non-numeric value gives 0, which is why flags stored as "1" are tested
            // with == 1 or > 0.
            return Long.parseLong(getStringValue(key));
        } catch (Exception e) {
            return 0;
        }
    }

    public int getIntValue(String key) {
        // The cast keeps only the low 32 bits of larger values.
        return (int) getLongValue(key);
    }

    public void setValue(String key, String value) {
        if (value == null) {
            // Null removes the key, so later reads return null again.
            execSql("delete from Storage where key=?", key);
        } else {
            execSql("insert or replace into Storage values(?,?)", key, value);
        }
    }

    // ---- network ----

    private static String getText(String url) throws IOException {
        HttpClient http = HttpClient.getInstance();
        // Closing the response in try-with-resources releases the connection even when the status
        // check throws.
        try (Response response = http.execute(http.newGetRequest(url, null))) {
            if (!response.isSuccessful()) {
                // Any non-2xx status becomes an IOException, which downloadChannels treats as no
                // connection.
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            // The body is read in full before the response is closed.
            return response.body().string();
        }
    }

    private JSONObject getJson(String url) throws IOException, JSONException {
        return new JSONObject(getText(url));
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not reached.
            throw new IllegalStateException(e);
        }
    }

    // ---- channels ----

    public List getChannels() {
        return favorites;
    }

    public List getFavoriteChannels() {
        return favorites;
    }

    public void setFavoriteChannels(List selected) {
        // Copies the list, so later changes by the caller leave the favourites as they are;
        // nothing is written to storage here.
        favorites = new ArrayList(selected);
    }

    public void storeFavoriteChannels(List selected) {
        // One transaction: the reset and every update commit together, so a failure keeps the
        // previous favourites.
        database.beginTransaction();
        try {
            // Every channel is reset first, so a channel left out of selected loses its mark.
            execSql("update Channel set favourite=0, ord=0");
            for (int i = 0; i < selected.size(); i++) {
                Channel channel = (Channel) selected.get(i);
                // ord is the position in selected, e.g. the third channel gets ord 2, which
                // loadChannels sorts by.
                execSql("update Channel set favourite=1, ord=? where id=?", Integer.toString(i), Integer.toString(channel.channelId));
            }
            // From now on downloadChannels leaves the favourite marks of known channels alone.
            setValue("FAVOURITES_SET", "1");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public boolean hasChannels() {
        return exists("select count(*) from Channel");
    }

    public Channel getChannel(int channelId) {
        for (Object o : channels) {
            if (((Channel) o).channelId == channelId) {
                return (Channel) o;
            }
        }
        return null;
    }

    /** Reads the channels from storage: all of them, and the favourites in their order. */
    public void loadChannels() {
        List all = new ArrayList();
        HashMap<Integer, Integer> order = new HashMap<>();
        try (Cursor c = query("select " + CHANNEL_COLUMNS + ", ord from Channel order by title")) {
            while (c.moveToNext()) {
                Channel channel = new Channel(c);
                // Refreshing the Channel already held in channels keeps the object that screens
                // hold, along with its loaded shows.
                Channel known = getChannel(channel.channelId);
                if (known != null) {
                    known.title = channel.title;
                    known.searchTitle = channel.searchTitle;
                    known.category = channel.category;
                    known.imageUrl = channel.imageUrl;
                    known.favourite = channel.favourite;
                    channel = known;
                }
                // Only favourites are shown.
                channel.visible = channel.favourite;
                // Index 5 is ord, selected after CHANNEL_COLUMNS.
                order.put(channel.channelId, c.getInt(5));
                all.add(channel);
            }
        }
        List favs = new ArrayList();
        for (Object o : all) {
            if (((Channel) o).favourite) favs.add(o);
        }
        // Every favourite came from the same query, so each id has an ord. Collections.sort is
        // stable, so equal ord values keep title order.
        Collections.sort(favs, (a, b) -> Integer.compare(order.get(((Channel) a).channelId), order.get(((Channel) b).channelId)));
        // The lists are built locally and assigned last, so the old ones stay whole until loading
        // ends.
        channels = all;
        favorites = favs;
    }

    /**
     * Downloads the channel list and stores it for loadChannels; the user's favourites stay as
     * they are. When the server cannot be reached, the stored channels stay as they were.
     */
    public void downloadChannels() throws JSONException {
        JSONObject data;
        try {
            // Only network errors return quietly; a malformed answer throws JSONException to the
            // caller.
            data = getJson(apiUrl(ApiPoint.channels)).getJSONObject("data");
        } catch (IOException e) {
            DebugLog.logError(e);
            return;
        }
        HashMap<Integer, String> categories = new HashMap<>();
        JSONArray jcats = data.optJSONArray("categories");
        // Categories are optional; the loop condition stops at once when the array is missing.
        for (int i = 0; jcats != null && i < jcats.length(); i++) {
            categories.put(jcats.getJSONObject(i).getInt("id"), jcats.getJSONObject(i).getString("title"));
        }
        JSONArray jchannels = data.getJSONArray("channels");
        // Set means a stored number above 0; storeFavoriteChannels writes 1.
        boolean keepFavourites = getLongValue("FAVOURITES_SET") > 0;
        database.beginTransaction();
        try {
            for (int i = 0; i < jchannels.length(); i++) {
                Channel channel = new Channel((Cursor) null);
                channel.fromJson(jchannels.getJSONObject(i), categories);
                ContentValues values = new ContentValues();
                values.put("id", channel.channelId);
                values.put("title", channel.title);
                values.put("category", channel.category);
                values.put("imageUrl", channel.imageUrl);
                // Update first; 0 rows changed means a new channel, and only then are favourite
                // and ord taken from the server, ord being the channel's position in the answer.
                if (database.update("Channel", values, "id=?", new String[]{Integer.toString(channel.channelId)}) == 0) {
                    values.put("favourite", channel.favourite ? 1 : 0);
                    values.put("ord", i);
                    database.insert("Channel", null, values);
                } else if (!keepFavourites) {
                    execSql("update Channel set favourite=?, ord=? where id=?", channel.favourite ? "1" : "0", Integer.toString(i), Integer.toString(channel.channelId));
                }
            }
            // Time of this download, committed together with the rows.
            setValue("CHANNELS", Long.toString(System.currentTimeMillis()));
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    // ---- programmes ----

    /**
     * Downloads the programmes of the range's day (today for null) for the comma-separated
     * channel ids and stores them. Returns false when the server cannot be reached or answers
     * with an error; the stored data then stays as it was.
     */
    public boolean downloadPrograms(TimeRange range, String channelIds, Map headers, int channelId) {
        if (range == null) range = new TimeRange(0);
        // channelId counts only when no ids are given: 0 or more fetches that one channel, a
        // negative value fetches every channel in channels.
        if (channelIds == null || channelIds.isEmpty()) {
            channelIds = channelId >= 0 ? Integer.toString(channelId) : Tools.joinChannelIds(channels);
        }
        // The day comes from the range start alone, so the range should be one whole TimeRange
        // day.
        String day = formatDay(new Date(range.getStart()));
        try {
            // yyyy-MM-dd needs no URL encoding; only the id list is encoded.
            JSONObject data = getJson(apiUrl(ApiPoint.programs) + "?day=" + day + "&channels=" + encode(channelIds)).getJSONObject("data");
            JSONArray jchannels = data.getJSONArray("channels");
            database.beginTransaction();
            try {
                for (int i = 0; i < jchannels.length(); i++) {
                    JSONObject jchannel = jchannels.getJSONObject(i);
                    Channel channel = new Channel((Cursor) null);
                    channel.channelId = jchannel.getInt("id");
                    // Shows of the channel starting on that day are deleted before the insert, so
                    // shows the server dropped disappear; shows that began the day before stay.
                    execSql("delete from Emise where channelId=? and startTime>=? and startTime<?", Integer.toString(channel.channelId),
                            Long.toString(range.getStart()), Long.toString(range.getEnd()));
                    JSONArray jprograms = jchannel.getJSONArray("programs");
                    for (int j = 0; j < jprograms.length(); j++) {
                        Emise emise = new Emise((Cursor) null);
                        emise.loadFromJson(jprograms.getJSONObject(j), day, channel);
                        storeEmise(emise);
                    }
                }
                // An exception anywhere in the loop rolls back the whole day for every channel,
                // then is caught below.
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            return true;
        } catch (Exception e) {
            DebugLog.logError(e);
            return false;
        }
    }

    private void storeEmise(Emise emise) {
        // The eight values follow EMISE_COLUMNS order.
        execSql("insert or replace into Emise (" + EMISE_COLUMNS + ") values(?,?,?,?,?,?,?,?)",
                Integer.toString(emise.emiseId), emise.title, Long.toString(emise.startTime), Long.toString(emise.endTime),
                Integer.toString(emise.duration), Integer.toString(emise.channelId), Integer.toString(emise.rating), emise.type);
    }

    /**
     * Puts into each channel the stored shows of the range's day (today for null), with those
     * running into the early hours of the next day.
     */
    public void loadPrograms(List channelList, TimeRange range) {
        // A null list does nothing; a null range means today.
        if (channelList == null) return;
        if (range == null) range = new TimeRange(0);
        // Iterates over a copy, so a change to channelList during the loop does not throw.
        for (Object o : new ArrayList(channelList)) {
            Channel channel = (Channel) o;
            ArrayList<Emise> list = new ArrayList<>();
            // Overlap test: shows ending after the day's start and starting before its end plus
            // SHOW_OVERRUN. E.g. a show from 23:30 the day before to 01:00 is included, and so is
            // one starting at 02:00 the next day.
            try (Cursor c = query("select " + EMISE_COLUMNS + " from Emise where channelId=? and endTime>? and startTime<? order by startTime",
                    Integer.toString(channel.channelId), Long.toString(range.getStart()), Long.toString(range.getEnd() + SHOW_OVERRUN))) {
                while (c.moveToNext()) {
                    Emise emise = new Emise(c);
                    emise.channel = channel;
                    list.add(emise);
                }
            }
            // The whole list is replaced; a channel with no stored shows gets an empty list, not
            // null.
            channel.emises = list;
        }
    }

    public void loadChannelEmises(Channel channel, TimeRange range) {
        loadPrograms(Collections.singletonList(channel), range);
    }

    /** The channels whose shows do not cover the range yet. */
    public List getChannelsToLoad(List channelList, TimeRange range) {
        List result = new ArrayList();
        for (Object o : channelList) {
            if (!((Channel) o).overlapsRange(range)) result.add(o);
        }
        return result;
    }

    /** One entry per channel: the programme streams that a refresh downloads. */
    public List<Emise> getEmisions(List channelList, TimeRange range) {
        List<Emise> result = new ArrayList<>();
        for (Object o : channelList) {
            Emise stream = new Emise((Cursor) null);
            stream.channel = (Channel) o;
            stream.channelId = stream.channel.channelId;
            result.add(stream);
        }
        return result;
    }

    public boolean hasPrograms() {
        return exists("select count(*) from Emise");
    }

    public boolean hasLocalData() {
        // Any stored show counts, whatever its day.
        return hasPrograms();
    }

    /** Whether shows of the channel starting on the day (dd.MM.yyyy) are stored. */
    public boolean hasProgram(String date, int channelId) {
        try {
            // The parsed date is already midnight, and offset 0 keeps that day. Text not in
            // dd.MM.yyyy gives false instead of an error.
            TimeRange day = new TimeRange(new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH).parse(date), 0);
            return exists("select count(*) from Emise where channelId=? and startTime>=? and startTime<?",
                    Integer.toString(channelId), Long.toString(day.getStart()), Long.toString(day.getEnd()));
        } catch (ParseException e) {
            return false;
        }
    }

    public Emise getEmise(int emiseId) {
        try (Cursor c = query("select " + EMISE_COLUMNS + " from Emise where id=?", Integer.toString(emiseId))) {
            // Null when the show is no longer stored; channel stays null when the channel is not
            // in channels.
            if (!c.moveToFirst()) return null;
            Emise emise = new Emise(c);
            emise.channel = getChannel(emise.channelId);
            return emise;
        }
    }

    /** Removes shows that ended before yesterday, with their details and download marks. */
    public void removeOldData() {
        // Midnight at the start of yesterday, so shows that still ran yesterday stay, matching the
        // first offline day.
        long limit = new TimeRange(-1).getStart();
        execSql("delete from Emise where endTime<?", Long.toString(limit));
        // ShowDetail's time is the show's end, as loadShowDetail stores it.
        execSql("delete from ShowDetail where time<?", Long.toString(limit));
        execSql("delete from DownloadedDay where time<?", Long.toString(limit));
    }

    // ---- offline download ----

    public boolean isOfflineMode() {
        // Only the exact value 1 turns offline mode on; a missing value means off.
        return getLongValue("OFFLINE") == 1;
    }

    public void setOfflineMode(boolean offline) {
        setValue("OFFLINE", offline ? "1" : "0");
    }

    public boolean isDayDownloaded(String day, int channelId) {
        // day must be yyyy-MM-dd text from formatDay, the same form markDayDownloaded stored.
        return exists("select count(*) from DownloadedDay where day=? and channelId=?", day, Integer.toString(channelId));
    }

    public void markDayDownloaded(String day, long time, String channelId) {
        // Values go in the order day, channelId, time.
        execSql("insert or replace into DownloadedDay values(?,?,?)", day, channelId, Long.toString(time));
    }

    /** Whether every favourite channel is downloaded for the day (yyyy-MM-dd); false without favourites. */
    public boolean isDayDownloaded(String day) {
        if (favorites.isEmpty()) return false;
        for (Object o : favorites) {
            if (!isDayDownloaded(day, ((Channel) o).channelId)) return false;
        }
        return true;
    }

    /** The days that offline mode keeps, from yesterday on, at the current time of day. */
    public static List<Date> getOfflineDays() {
        List<Date> days = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        // Starts at yesterday and steps one calendar day, e.g. on a Monday the list runs from
        // Sunday to the Monday after next.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        for (int i = 0; i < OFFLINE_DAYS; i++) {
            days.add(calendar.getTime());
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return days;
    }

    /** Whether every favourite channel is downloaded for every day that offline mode keeps. */
    public boolean isAllDataDownloaded() {
        for (Date day : getOfflineDays()) {
            // Also false whenever there are no favourites, since isDayDownloaded(day) is false
            // then.
            if (!isDayDownloaded(formatDay(day))) return false;
        }
        return true;
    }

    /** Deletes the downloaded days' shows and marks, keeping today's shows. */
    public void deleteOfflineData() {
        TimeRange today = new TimeRange(0);
        // Keeps only shows starting today; a show that began yesterday and runs into today is
        // deleted too.
        execSql("delete from Emise where startTime<? or startTime>=?", Long.toString(today.getStart()), Long.toString(today.getEnd()));
        execSql("delete from DownloadedDay");
        setOfflineMode(false);
    }

    // ---- search ----

    /** Stored shows whose title contains the text and that have not ended by the given time. */
    public List searchOffline(String text, long now) {
        List result = new ArrayList();
        // The text is bound, not written into the SQL, but % and _ typed by the user still work as
        // LIKE wildcards.
        try (Cursor c = query("select " + EMISE_COLUMNS + " from Emise where title like ? and endTime>? order by startTime",
                "%" + text + "%", Long.toString(now))) {
            while (c.moveToNext()) {
                Emise emise = new Emise(c);
                // channel stays null for channels not loaded into channels.
                emise.channel = getChannel(emise.channelId);
                result.add(emise);
            }
        }
        return result;
    }

    /** The server's search; with upcomingOnly, shows that have ended are left out. */
    public ArrayList searchOnline(String text, boolean upcomingOnly) throws IOException, JSONException {
        // Network and format errors go to the caller.
        JSONArray jprograms = getJson(apiUrl(ApiPoint.search) + "?q=" + encode(text)).getJSONObject("data").getJSONArray("programs");
        ArrayList result = new ArrayList();
        long now = System.currentTimeMillis();
        for (int i = 0; i < jprograms.length(); i++) {
            Emise emise = new Emise((Cursor) null);
            emise.loadFromJsonWithManager(jprograms.getJSONObject(i), this);
            // Compared with the time taken before the loop, so every show is judged against the
            // same moment.
            if (!upcomingOnly || emise.endTime > now) result.add(emise);
        }
        return result;
    }

    // ---- show detail, rating, comments ----

    public ShowDetail getShowDetail(int showId) {
        try (Cursor c = query("select id, time, json from ShowDetail where id=?", Integer.toString(showId))) {
            // Null when not stored; removeOldData drops details whose show ended before yesterday.
            return c.moveToFirst() ? new ShowDetail(c) : null;
        }
    }

    /** Downloads the show's detail; with store, keeps it for the next time. */
    public ShowDetail loadShowDetail(int showId, boolean store) throws IOException {
        String json = getText(apiUrl(ApiPoint.detail) + "?id=" + showId);
        ShowDetail detail = new ShowDetail(null);
        detail.parseJson(json);
        // An invalid detail throws, so nothing is stored for it.
        if (!detail.isValid()) throw new IOException("Invalid show detail " + showId);
        if (store) {
            // Kept with the show's end time, which removeOldData compares against, and the raw
            // JSON.
            execSql("insert or replace into ShowDetail values(?,?,?)", Integer.toString(showId), Long.toString(detail.getEndTime()), json);
        }
        return detail;
    }

    public boolean hasVoted(int showId) {
        // A vote is remembered as one Storage key per show; only its presence counts.
        return getStringValue("VOTE_" + showId) != null;
    }

    public void markVoted(int showId) {
        setValue("VOTE_" + showId, "1");
    }

    /** Sends the vote on a worker thread; the callback runs on the UI thread. */
    public void postVote(final String url, final ResultCallback callback, Context context) {
        // Bound to the main looper, so the callbacks run on the UI thread whichever thread calls
        // this.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            HttpClient http = HttpClient.getInstance();
            // Posts an empty form, so everything the vote needs must be in url.
            Request request = http.buildRequest(url, new FormBody.Builder().build(), null);
            try (Response response = http.execute(request)) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                final String body = response.body().string();
                handler.post(() -> callback.onSuccess(body));
            } catch (Exception e) {
                // Every failure, including a non-2xx status, goes to onFailure.
                handler.post(() -> callback.onFailure(e));
            }
        }).start();
    }

    public JSONArray getComments(int showId, int offset, int limit) throws IOException, JSONException {
        // offset and limit page through the comments and are sent to the server as given.
        return getJson(apiUrl(ApiPoint.comments) + "?showID=" + showId + "&offset=" + offset + "&limit=" + limit)
                .getJSONObject("data").getJSONArray("comments");
    }

    // ---- reminders ----

    public boolean isReminderSet(int showId) {
        // Reminders are keyed by the show id, as text, in the name column.
        return exists("select count(*) from Alarm where name=?", Integer.toString(showId));
    }

    /** Stores a reminder of the show, minutes before its start; disabled ones never notify. */
    public void scheduleReminder(Emise emise, int minutes, boolean enabled) {
        // Falls back to channels when the show carries no channel; a channel found in neither
        // gives an empty channel name.
        Channel channel = emise.channel != null ? emise.channel : getChannel(emise.channelId);
        AlarmItem item = new AlarmItem((Cursor) null);
        item.emiseId = Integer.toString(emise.emiseId);
        item.channelId = emise.channelId;
        // Negative minutes become 0, a reminder at the start time.
        item.offsetMinutes = Math.max(minutes, 0);
        item.startTime = emise.startTime;
        item.channelName = channel != null ? channel.title : "";
        item.showName = emise.title;
        item.enabled = enabled;
        storeAlarm(item);
    }

    private void storeAlarm(AlarmItem item) {
        // Values follow the column order that getAlarms selects, so AlarmItem(Cursor) reads them
        // back in place.
        execSql("insert or replace into Alarm values(?,?,?,?,?,?,?,?)", item.emiseId, Integer.toString(item.channelId),
                Integer.toString(item.offsetMinutes), Long.toString(item.startTime), item.channelName, item.showName,
                Integer.toString(item.type), item.enabled ? "1" : "0");
    }

    public void removeReminder(int showId, Context context) {
        removeAlarmById(Integer.toString(showId));
    }

    public void removeAlarm(AlarmItem item) {
        removeAlarmById(item.emiseId);
    }

    public void removeAlarmById(String id) {
        execSql("delete from Alarm where name=?", id);
    }

    /** All reminders by start; withEmise puts the show into each (built from the reminder when no longer stored). */
    public List<AlarmItem> getAlarms(boolean withEmise) {
        List<AlarmItem> result = new ArrayList<>();
        // Sorted by start, so the earliest reminder comes first.
        try (Cursor c = query("select name, channelId, offsetMinutes, startTime, channelName, showName, type, enabled from Alarm order by startTime")) {
            while (c.moveToNext()) result.add(new AlarmItem(c));
        }
        if (withEmise) {
            for (AlarmItem item : result) {
                // The id is stored as text and parsed back; a non-numeric id throws
                // NumberFormatException.
                Emise emise = getEmise(Integer.parseInt(item.emiseId));
                if (emise == null) {
                    emise = new Emise((Cursor) null);
                    emise.emiseId = Integer.parseInt(item.emiseId);
                    emise.title = item.showName;
                    emise.startTime = item.startTime;
                    // A show rebuilt from the reminder has no length: its end equals its start.
                    emise.endTime = item.startTime;
                    emise.channelId = item.channelId;
                }
                // getEmise leaves channel null for channels that are not loaded, so a minimal
                // Channel is built from the reminder's id and name.
                if (emise.channel == null) {
                    emise.channel = new Channel((Cursor) null);
                    emise.channel.channelId = item.channelId;
                    emise.channel.title = item.channelName;
                }
                item.emise = emise;
            }
        }
        return result;
    }

    public void storeAlarms(List<AlarmItem> alarms) {
        database.beginTransaction();
        try {
            // Replaces every reminder in one transaction, so a failure keeps the old set.
            execSql("delete from Alarm");
            for (AlarmItem item : alarms) storeAlarm(item);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** Drops reminders of shows that started before yesterday. */
    public void cleanupAlarms() {
        // The same limit as removeOldData: midnight at the start of yesterday.
        execSql("delete from Alarm where startTime<?", Long.toString(new TimeRange(-1).getStart()));
    }

    // ---- show type filter ----

    public boolean[] getShowTypeVisibility() {
        // Indexed by ShowType ordinal; all false when nothing is stored.
        boolean[] result = new boolean[Constants.ShowType.values().length];
        String stored = getStringValue("TYPE_FILTER");
        // One character per type; a shorter string leaves the rest false, e.g. "101" turns on fun
        // and kids only.
        for (int i = 0; stored != null && i < result.length && i < stored.length(); i++) {
            result[i] = stored.charAt(i) == '1';
        }
        return result;
    }

    public void setShowTypeVisibility(boolean[] visible) {
        StringBuilder value = new StringBuilder();
        // One '1' or '0' per entry, e.g. only fun and sport on gives "1000001".
        for (boolean b : visible) value.append(b ? '1' : '0');
        setValue("TYPE_FILTER", value.toString());
    }

    // ---- login ----

    /** Logs in at the server; the answer's data gets the session cookies under "_cookies". */
    public JSONObject login(String user, String password) {
        HttpClient http = HttpClient.getInstance();
        // The credentials are sent as the form fields name and password.
        Request request = http.buildRequest(apiUrl(ApiPoint.login),
                new FormBody.Builder().add("name", user).add("password", password).build(), null);
        try (Response response = http.execute(request)) {
            // The body is parsed whatever the status, so the server's error answer reaches the
            // caller.
            JSONObject answer = new JSONObject(response.body().string());
            JSONObject data = answer.optJSONObject("data");
            if (data != null) {
                JSONObject cookies = new JSONObject();
                // Each Set-Cookie header adds its first name=value pair; a later header with the
                // same name overwrites an earlier one.
                for (String header : response.headers("Set-Cookie")) addCookie(cookies, header);
                data.put("_cookies", cookies);
            }
            return answer;
        } catch (IOException | JSONException e) {
            // Network and parse failures surface unchecked, as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    private static void addCookie(JSONObject cookies, String header) throws JSONException {
        // Only the part before the first ';' counts, so attributes are dropped, e.g. "sid=abc;
        // Path=/" stores sid with value abc.
        String pair = header.split(";", 2)[0];
        int eq = pair.indexOf('=');
        // A pair without '=' or with an empty name is skipped.
        if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
    }

    /** Takes the session cookies that a server answer sets. */
    public void processResponse(HttpResponse response) throws JSONException {
        JSONObject info = getUserInfo();
        // Does nothing when no user is stored.
        if (info == null) return;
        JSONObject cookies = info.optJSONObject("_cookies");
        if (cookies == null) cookies = new JSONObject();
        for (Header header : response.getHeaders("Set-Cookie")) addCookie(cookies, header.getValue());
        info.put("_cookies", cookies);
        // The cookies are merged into the stored user JSON, new values replacing old ones of the
        // same name.
        setValue("USER", info.toString());
    }

    public JSONObject getUserInfo() {
        try {
            String stored = getStringValue("USER");
            // Stored text that is not valid JSON reads as logged out.
            return stored == null ? null : new JSONObject(stored);
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean isLoggedIn() {
        return getUserInfo() != null;
    }

    public boolean hasLoginData() {
        // l_arg0 and l_arg1 hold the user name and the encrypted password that saveLogin writes.
        return getStringValue("l_arg0") != null && getStringValue("l_arg1") != null;
    }

    public boolean canLogin() {
        return getLongValue("l_auto") == 1;
    }

    public boolean hasStoredCredentials() {
        return hasLoginData() && canLogin();
    }

    /** Keeps the login; with autoLogin also the name and the encrypted password. */
    public void saveLogin(JSONObject response, boolean autoLogin, String user, String password, Context context)
            throws UnsupportedEncodingException, GeneralSecurityException {
        // Expects a data object in the answer; without one this call fails before anything else is
        // stored.
        setValue("USER", response.optJSONObject("data").toString());
        lastLoginTime = System.currentTimeMillis();
        setValue("l_auto", autoLogin ? "1" : "0");
        // Without autoLogin the name and password are removed, so hasStoredCredentials turns
        // false.
        setValue("l_arg0", autoLogin ? user : null);
        setValue("l_arg1", autoLogin ? encodeValue(password, context) : null);
    }

    public void clearUserData() {
        // Removes the session and the stored credentials together.
        for (String key : new String[]{"USER", "l_arg0", "l_arg1", "l_auto"}) setValue(key, null);
        lastLoginTime = 0;
    }

    private static SecretKeySpec deviceKey(Context context) throws GeneralSecurityException, UnsupportedEncodingException {
        // The same package and device id always give the same key, so a value only decrypts where
        // it was encrypted.
        String seed = context.getPackageName() + ":" + cz.dornetix.tools.Tools.getDeviceId(context);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        // The first 16 bytes of the SHA-256 digest make an AES-128 key.
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    /** AES with a key of this device and a random IV in front, in Base64. */
    public static String encodeValue(String value, Context context) throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] iv = new byte[16];
        // A fresh random IV on each call, so the same password encrypts to different text every
        // time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, deviceKey(context), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
        // Layout: 16 IV bytes, then the ciphertext; decodeValue splits at byte 16.
        byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decodeValue(String value, Context context) throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] in = Base64.decode(value, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV comes from the first 16 bytes and the ciphertext from the rest, as encodeValue
        // writes them.
        cipher.init(Cipher.DECRYPT_MODE, deviceKey(context), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
    }
}
