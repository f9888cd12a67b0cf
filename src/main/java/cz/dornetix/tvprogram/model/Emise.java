/*
 * Models one broadcast with start and end times in epoch milliseconds, where endTime is startTime
 * plus duration minutes. It is filled from a cursor, from one of two JSON shapes, or from a
 * Parcel. The Parcel form carries channelId and the cell coordinates but not channel or view, so
 * the channel object has to be looked up again after unparcelling. Timing helpers take the clock
 * value from the caller.
 */
package cz.dornetix.tvprogram.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ProgressBar;

import cz.dornetix.tvprogram.DataMan2;
import cz.dornetix.tvprogram.Tools;

import java.util.Date;

import org.json.JSONObject;

public class Emise extends ModelClass implements Parcelable {
    public int cellLeft;
    public String type;
    public Channel channel;
    public int cellTop;
    public int emiseId;
    public String title;
    public long startTime;
    public int duration;
    public long endTime;
    public int rating;
    public int cellBottom;
    public int cellRight;
    public int channelId;
    public View view;

    /**
     * Field order must match writeToParcel exactly.
     */
    protected Emise(Parcel in) {
        cellLeft = in.readInt();
        cellTop = in.readInt();
        cellBottom = in.readInt();
        cellRight = in.readInt();
        emiseId = in.readInt();
        title = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        duration = in.readInt();
        type = in.readString();
        rating = in.readInt();
        channelId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(cellLeft);
        dest.writeInt(cellTop);
        dest.writeInt(cellBottom);
        dest.writeInt(cellRight);
        dest.writeInt(emiseId);
        dest.writeString(title);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeInt(duration);
        dest.writeString(type);
        dest.writeInt(rating);
        dest.writeInt(channelId);
    }

    public Date getEndDate() {
        return new Date(endTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Negative once the start has passed. The millisecond difference is divided by
     * Tools.minutesToMillis(1.0).
     */
    public float minutesUntilStart(long currentTime) {
        return (float)(startTime - currentTime) / Tools.minutesToMillis(1.0);
    }

    public static final Creator<Emise> CREATOR = new Creator<Emise>() {
        @Override
        public Emise createFromParcel(Parcel in) {
            return new Emise(in);
        }

        @Override
        public Emise[] newArray(int size) {
            return new Emise[size];
        }
    };

    public Date getStartDate() {
        return new Date(startTime);
    }

    public Emise(View view) {
        this.view = view;
    }

    /**
     * Reads columns 0 to 7 in a fixed order. An exception stops reading and leaves the later
     * fields at their defaults.
     */
    public Emise(Cursor cursor) {
        if (cursor!=null) {
            try {
                emiseId = cursor.getInt(0);
                title = cursor.getString(1);
                startTime = cursor.getLong(2);
                endTime = cursor.getLong(3);
                duration = cursor.getInt(4);
                channelId = cursor.getInt(5);
                rating = cursor.getInt(6);
                type = cursor.getString(7);
            } catch (Exception e) {
            }
        }
    }

    public String getStartText() {
        return formatTime(getStartDate());
    }

    public boolean hasView() {
        return view!=null;
    }

    /**
     * Half-open interval: true at startTime, false at endTime, so back-to-back broadcasts never
     * both count as airing.
     */
    public boolean isAiring(long t) {
        return (t>=startTime && t<endTime);
    }

    /**
     * day and start are joined with a space and parsed with the yyyy-MM-dd HH:mm pattern, so start
     * carries hours and minutes only. Example: duration 90 puts endTime 5,400,000 ms after
     * startTime. Any failure is swallowed, keeping the fields already set.
     */
    public void loadFromJson(JSONObject jemise, String day, Channel channel) {
        try {
            emiseId = jemise.getInt("id");
            title = jemise.getString("title");
            duration = jemise.getInt("duration");

            String start = jemise.getString("start");

            Date startDate = parseDateTime(day + " " + start);
            startTime = startDate.getTime();
            endTime = startTime + duration * 60000L;
            this.channel = channel;
            channelId = channel.channelId;

            type = jemise.optString("type");
            rating = jemise.optInt("rating", 0);
        } catch(Exception e) {

        }
    }

    /**
     * start uses the seconds-precision pattern. If it fails, startTime keeps its previous value
     * and loading continues. rating is required, so a missing rating throws before channel is
     * looked up from man.
     */
    public void loadFromJsonWithManager(JSONObject jemise, DataMan2 man) {
        try {
            emiseId = jemise.getInt("id");
            title = jemise.getString("title");
            duration = jemise.optInt("duration", 0);

            String start = jemise.getString("start");

            try {
                Date startDate;
                synchronized (fullDateFormat) {
                    startDate = fullDateFormat.parse(start);
                }
                startTime = startDate.getTime();
            } catch (Exception e) {
            }
            endTime = startTime + duration * 60000L;
            channelId = jemise.optInt("channelID");
            type = jemise.optString("type");
            rating = jemise.getInt("rating");

            channel = man.getChannel(channelId);


        } catch(Exception e) {

        }

    }

    /**
     * Progress is in thousandths of the duration, and a currentTimeMillis of 0 means now. Example:
     * duration 60 with 15 minutes elapsed gives 900000*1000/3600000 = 250. ProgressBar clamps
     * values outside 0..1000, and a zero duration shows 0.
     */
    public void updateProgress(ProgressBar bar, long currentTimeMillis) {
        if (currentTimeMillis==0)
            currentTimeMillis = System.currentTimeMillis();
        bar.setMax(1000);
        long d = duration * 60000L;
        if (d>0) {
            bar.setProgress((int) ((currentTimeMillis - startTime) * 1000L / d));
        } else
            bar.setProgress(0);
    }
}
