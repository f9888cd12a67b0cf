/*
 * Represents one TV channel and, optionally, its ordered list of Emise broadcasts. Instances come
 * from a database cursor, from a JSON object plus a category lookup map, or from a Parcel, and
 * copy makes a detached duplicate. Channels are equal when their channelId matches. findEmiseAfter
 * and overlapsRange walk the emises list in list order to pick a broadcast or test coverage of a
 * time range.
 */
package cz.dornetix.tvprogram.model;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import cz.dornetix.tvprogram.DataMan2;
import cz.dornetix.tvprogram.Tools;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class Channel extends ModelClass implements Parcelable {
    public int order;
    public String category;
    public String title;
    public boolean favourite;
    public String imageUrl;
    public int channelId;
    public ArrayList<Emise> emises;
    public String searchTitle;
    public int favouritePosition;
    public int listIndex;
    public boolean visible;
    public View view;

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one must be
     * mirrored in the other. view is not carried across.
     */
    protected Channel(Parcel in) {
        order = in.readInt();
        category = in.readString();
        channelId = in.readInt();
        title = in.readString();
        searchTitle = in.readString();
        favourite = in.readByte() != 0;
        imageUrl = in.readString();
        visible = in.readByte() != 0;
        emises = in.createTypedArrayList(Emise.CREATOR);
        favouritePosition = in.readInt();
        listIndex = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(order);
        dest.writeString(category);
        dest.writeInt(channelId);
        dest.writeString(title);
        dest.writeString(searchTitle);
        dest.writeByte((byte) (favourite ? 1 : 0));
        dest.writeString(imageUrl);
        dest.writeByte((byte) (visible ? 1 : 0));
        // A null list is written as an empty one, so the reading side always gets a non-null
        // emises list.
        if (emises != null) {
            ArrayList<Emise> listCopy = new ArrayList<>(emises);
            dest.writeTypedList(listCopy);
        } else {
            dest.writeTypedList(new ArrayList<Emise>());
        }
        dest.writeInt(favouritePosition);
        dest.writeInt(listIndex);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        @Override
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    public Channel(View header, int order) {
        view = header;
        this.order = order;
    }

    /**
     * Columns 0 to 4 are read in a fixed order, and title must be non-null or toLowerCase throws.
     * A null cursor leaves all defaults, which copy uses.
     */
    public Channel(Cursor cursor) {
        if (cursor!=null) {
            channelId = cursor.getInt(0);
            title = cursor.getString(1);
            searchTitle = title.toLowerCase();
            category = cursor.getString(2);
            imageUrl = cursor.getString(3);
            favourite = cursor.getInt(4)==1;
        }
    }

    /**
     * order and view are not copied. With copyEmises the new list is shallow: both channels share
     * the same Emise objects.
     */
    public Channel copy(boolean copyEmises) {
        Channel channel = new Channel((Cursor) null);
        channel.channelId = channelId;
        channel.title = title;
        channel.searchTitle = searchTitle;
        channel.imageUrl = imageUrl;
        channel.category = category;
        channel.favourite = favourite;
        channel.visible = visible;
        channel.searchTitle = searchTitle;
        channel.favouritePosition = favouritePosition;
        channel.listIndex = listIndex;

        if (copyEmises && emises!=null)
            channel.emises = new ArrayList<>(emises);

        return channel;
    }

    /**
     * emises must be non-null. Emise and ModelClass define no equals, so this finds the same
     * instance, not a look-alike.
     */
    public int indexOfEmise(Emise emise) {
        return emises.indexOf(emise);
    }

    /**
     * Matches on channelId alone, so list lookups such as indexOf find a channel by id whatever
     * its other fields hold.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Channel) {
            return ((Channel) obj).channelId == channelId;
        }
        return super.equals(obj);
    }

    /**
     * Skips retryCount broadcasts that have not yet ended and returns the next one. It returns
     * null if none remains or an exception occurs. Example: end times 10:00, 11:00 and 12:00 with
     * currentTime 10:30 and retryCount 1: 10:00 does not qualify, 11:00 is skipped, and 12:00 is
     * returned.
     */
    public Emise findEmiseAfter(long currentTime, int retryCount) {
        try {
            if (emises!=null) {
                for (Emise emise:emises) {
                    if (emise.endTime>currentTime) {
                        if (retryCount <=0) {
                            return emise;
                        } else {
                            retryCount--;
                        }
                    }
                }

            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * True only when some broadcast starts no later than the widened end, and some broadcast, not
     * necessarily the same one, ends at or after (or starts after) the range start. A null or
     * empty list gives false.
     */
    public boolean overlapsRange(DataMan2.TimeRange range) {
        if (emises != null && !emises.isEmpty()) {
            boolean hasStartPart = false;
            boolean hasEndPart = false;

            long topRange = range.getEnd();
            long bottomRange = range.getStart();
            long groupTimeMax = Long.MIN_VALUE;
            long groupTimeMin = Long.MAX_VALUE;


            // The upper bound is widened by Tools.hoursToMillis(4.0F) before any broadcast is
            // tested.
            topRange += Tools.hoursToMillis(4.0F);

            for(Emise e: emises) {

                if (!hasStartPart) {
                    if ((e.startTime <= topRange)||(e.endTime >= topRange && e.startTime < topRange)) {
                        hasStartPart = true;
                    }
                }
                if (!hasEndPart) {
                    if ((e.endTime >= bottomRange)||(e.startTime > bottomRange)) {
                        hasEndPart = true;
                    }
                }
                if (e.startTime < groupTimeMin)
                    groupTimeMin = e.startTime;
                if (e.endTime > groupTimeMax)
                    groupTimeMax = e.endTime;
            }

            if (!hasStartPart || !hasEndPart)
                return false;
            return true;
        }

        return false;
    }

    public boolean hasView() {
        return view!=null;
    }

    /**
     * id and title are required and throw JSONException when missing. catId defaults to 1, and an
     * id absent from catmap becomes an empty category. imageURL2x is preferred, falling back to
     * imageURL when optString yields an empty string.
     */
    public void fromJson(JSONObject jchan, HashMap<Integer, String> catmap) throws JSONException {
        channelId = jchan.getInt("id");
        category = catmap.get(jchan.optInt("catId", 1));
        if (category==null)
            category = "";
        favourite = jchan.optInt("defaultFavourite", 0)==1;
        title = jchan.getString("title");
        searchTitle = title.toLowerCase();

        imageUrl = jchan.optString("imageURL2x");
        if (imageUrl.isEmpty()) {
            imageUrl = jchan.optString("imageURL");
        }
    }

    @Override
    public String toString() {
        return title;
    }
}
