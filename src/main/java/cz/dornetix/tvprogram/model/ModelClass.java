/*
 * Base class sharing fixed-pattern date formats with the model subclasses. SimpleDateFormat keeps
 * mutable state, so every use here and in subclasses synchronizes on the format instance itself,
 * and new uses must do the same. Locale.ENGLISH fixes digits and symbols, while the device's
 * default time zone applies.
 */
package cz.dornetix.tvprogram.model;

import cz.dornetix.tvprogram.Constants;
import cz.dornetix.tvprogram.IDebugSwitch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ModelClass implements IDebugSwitch, Constants {

    protected static final SimpleDateFormat dateTimeFormat;

    protected static final SimpleDateFormat timeFormat;

    protected static final SimpleDateFormat dateFormat;

    protected static final SimpleDateFormat shortDateFormat;

    protected static final SimpleDateFormat fullDateFormat;

    static {
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        timeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
        shortDateFormat = new SimpleDateFormat("dd.MM.", Locale.ENGLISH);
        fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    }


    public static String formatShortDate(Date date) {
        synchronized (shortDateFormat) {
            return shortDateFormat.format(date);
        }
    }

    public static String formatTime(Date date) {
        synchronized (timeFormat) {
            return timeFormat.format(date);
        }
    }

    /**
     * Expects yyyy-MM-dd HH:mm and throws ParseException on text it cannot parse.
     */
    public static Date parseDateTime(String value) throws ParseException {
        synchronized (dateTimeFormat) {
            return dateTimeFormat.parse(value);
        }
    }
}
