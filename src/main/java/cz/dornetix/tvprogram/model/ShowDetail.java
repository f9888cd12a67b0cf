/*
 * Holds the detail of one show, taken from the data.article object of a JSON document that comes
 * from cursor column 2 or through parseJson. Gallery accessors read entries of the article's
 * gallery array. isValid confirms a start date, title, positive id and positive duration before
 * callers rely on getEndTime.
 */
package cz.dornetix.tvprogram.model;

import android.database.Cursor;

import cz.dornetix.tvprogram.Tools;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowDetail extends ModelClass {
    public int articleId;
    public long rawDuration;
    public long duration;
    public String title;
    public String descriptionUrl;
    public String startText;
    public String description;
    public String type;
    public Date startDate;
    public String json;
    public JSONArray gallery;
    public float rating;
    public int commentsCount;

    private boolean isPositiveLong(long value) {
        return value>0;
    }

    private boolean isNotEmpty(String value) {
        return value!=null && value.length()>0;
    }

    private boolean isSet(Date date) {
        return date != null;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public Date getEndDate() {
        return new Date(getEndTime());
    }

    /**
     * startDate must be set, or this throws NullPointerException; isValid covers that case.
     */
    public long getEndTime() {
        return startDate.getTime() + Tools.minutesToMillis(duration);
    }

    /**
     * Returns null when gallery is null or i is out of range, since both throw inside the try. A
     * missing key gives an empty string.
     */
    public String getImageUrl(int i) {
        try {
            JSONObject jimg = gallery.getJSONObject(i);
            return jimg.optString("image");
        } catch (Exception e) {
        }
        return null;
    }

    public int getGalleryCount() {
        if (gallery!=null) {
            return gallery.length();
        } else
            return 0;
    }

    public String getThumbnailUrl(int i) {
        try {
            JSONObject jimg = gallery.getJSONObject(i);
            return jimg.optString("thumbnail");
        } catch (Exception e) {
        }
        return null;
    }

    public String getGalleryImage(int i) {
        try {
            JSONObject jimg = gallery.getJSONObject(i);
            return jimg.optString("image");
        } catch (Exception e) {
        }
        return null;
    }


    public Date getStart() {
        return startDate;
    }

    public boolean isValid() {
        return isSet(startDate) && isNotEmpty(title) && isPositiveLong(articleId) && isPositiveLong(duration);
    }

    public boolean hasGallery() {
        return getGalleryCount()>0;
    }

    public ShowDetail(Cursor c) {
        if (c!=null) {
            parseJson(c.getString(2));
        }
    }

    /**
     * A failure in the first block leaves the later fields unset, and json is stored only once the
     * root parses. The start is parsed in its own try with the seconds-precision pattern, so a bad
     * or missing start leaves startDate null without affecting the other fields.
     */
    public void parseJson(String json) {
        try {
            JSONObject jroot = new JSONObject(json);
            this.json = json;
            JSONObject jarticle = jroot.getJSONObject("data").getJSONObject("article");
            articleId = jarticle.getInt("id");
            rawDuration = jarticle.optLong("rawDuration");
            duration = jarticle.optInt("duration");
            title = jarticle.optString("title");
            descriptionUrl = jarticle.optString("descriptionURL");
            startText = jarticle.optString("start");
            description = jarticle.optString("description");
            commentsCount = jarticle.optInt("commentsCount");
            rating = (float) jarticle.optDouble("rating", 0);
            type = jarticle.optString("type");
            gallery = jarticle.optJSONArray("gallery");


        } catch(Exception e) {
        }

        try {
            synchronized (fullDateFormat) {
                startDate = fullDateFormat.parse(startText);
            }
        } catch(Exception e) {
        }
    }

}
