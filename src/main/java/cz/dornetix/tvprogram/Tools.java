/*
 * Static helpers for the TV-program screens, built on a shared tools class. They turn a Date into
 * today, tomorrow or weekday text from App's labels, convert time units to milliseconds, and join
 * ids of shows or channels into comma strings. They also walk view trees, defer work until after
 * layout, launch URLs or intents, and build simple modal dialogs from layout resources. The only
 * shared state is one date formatter, which is guarded by synchronization. The dialog helpers put
 * the Dialog in each button's tag, so a caller's listener can reach it and dismiss it.
 */
package cz.dornetix.tvprogram;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import cz.dornetix.tvprogram.model.Channel;
import cz.dornetix.tvprogram.model.Emise;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class Tools extends cz.dornetix.tools.Tools {

	/**
	 * Counts commas and adds one: "1,5,9" gives 3. An empty string also gives 1, and a trailing
	 * comma counts as one more item.
	 */
	public static int countItems(String str) {
		int items = 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == ',') items++;
		}
		return ++items;
	}

	/**
	 * Adds getTop() for childView and each ancestor up to, but not including, svParent, which
	 * gives childView's vertical position inside the scroll content. svParent must be an ancestor
	 * of childView, or the walk runs past the view tree and the cast fails.
	 */
	public static int sumTopOffset(ScrollView svParent, View childView) {
		int offset = 0;
		while (! childView.equals(svParent)) {
			offset += childView.getTop();
			childView = (View) childView.getParent();
		}
		return offset;
	}

	/** Returns Today for actual day, Tomorrow for next day or real Day of Week name for other days. */
	public static String getDayName(Date date, boolean withTomorrow) {
		// Today is checked before tomorrow. DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and
		// minus one it indexes App.dayNames, so that array has to start with Sunday.
		if (isToday(date)) {
			return App.todayLabel;
		} else if (withTomorrow && isTomorrow(date)) {
			return App.tomorrowLabel;
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return App.dayNames[cal.get(Calendar.DAY_OF_WEEK)-1];
		}
	}
	/**
	 * Picks its label the same way as getDayName, but only the today and tomorrow labels are
	 * lowercased, using the default locale; weekday names come back as stored.
	 */
	public static String getDayNameLowerCase(Date date, boolean withTomorrow) {
		if (isToday(date)) {
			return App.todayLabel.toLowerCase();
		} else if (withTomorrow && isTomorrow(date)) {
			return App.tomorrowLabel.toLowerCase();
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return App.dayNames[cal.get(Calendar.DAY_OF_WEEK)-1];
		}
	}

	/**
	 * Produces text such as "05.03." for 5 March. SimpleDateFormat is not thread-safe, which is
	 * why getDateLabel uses it inside a synchronized block.
	 */
	private static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd.MM.", Locale.getDefault());
	/** Return "Today", "Tomorrow" or easy readable date. */
	public static String getDateLabel(Date date) {
		// Unlike getDayName, this always offers the tomorrow label.
		if (isToday(date)) return App.todayLabel;
		if (isTomorrow(date)) return App.tomorrowLabel;
		synchronized (dayMonthFormat) {
			return dayMonthFormat.format(date);
		}
	}

	/** Returns current active Activity. */
	public static Activity getCurrentActivity() {
		// Reads the framework's internal ActivityThread records by reflection and returns the
		// activity of the first record whose paused flag is false. Any reflection failure, or
		// having no unpaused record, yields null. When several activities are unpaused, the map's
		// iteration order decides which one is returned.
		try{
			Class activityThreadClass = Class.forName("android.app.ActivityThread");
			Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
			Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
			activitiesField.setAccessible(true);
			Map activities = (Map) activitiesField.get(activityThread);
			for (Object activityRecord : activities.values()) {
				Class activityRecordClass = activityRecord.getClass();
				Field pausedField = activityRecordClass.getDeclaredField("paused");
				pausedField.setAccessible(true);
				if (!pausedField.getBoolean(activityRecord)) {
					Field activityField = activityRecordClass.getDeclaredField("activity");
					activityField.setAccessible(true);
					Activity activity = (Activity) activityField.get(activityRecord);
					return activity;
				}
			}
		} catch (Exception e) {
		}

		return null;
	}

	/** Convert hours (hours) to millis. */
	public static long hoursToMillis(float hours) {
		// For example, 1.5 hours gives 5,400,000 ms; the cast truncates any fraction of a
		// millisecond.
		return (long)(hours*60*60*1000);
	}

	/** Convert minutes to millis. */
	public static long minutesToMillis(double minutes) {
		// For example, 2.5 minutes gives 150,000 ms.
		return (long)(minutes*60*1000);
	}

	/** get position of item identical to obj (not equals()) */
	public static int indexOfIdentity(List list, Object obj) {
		// Compares by reference, so an equal but distinct object gives -1, while a null obj
		// matches the first null element.
		for (int i = 0; i < list.size(); i++) if (obj == list.get(i)) return i;
		return -1;
	}

	/**
	 * True for these four connection-level exception types and their subclasses. Null gives false,
	 * and wrapped causes are not examined.
	 */
	public static boolean isNetworkError(Throwable exception) {
		return exception instanceof UnknownHostException ||
				exception instanceof NoRouteToHostException ||
				exception instanceof SocketTimeoutException ||
				exception instanceof ConnectException;

	}

	/**
	 * Reads today's day of year before setTime overwrites the same Calendar with date, so one
	 * instance serves both values.
	 */
	public static boolean isToday(Date date) {
		// compare just day of year, assume that same day of year in different year means some week before or after and change day intentionally
		Calendar calToday = Calendar.getInstance();
		int todayDay = calToday.get(Calendar.DAY_OF_YEAR);
		calToday.setTime(date);
		return todayDay == calToday.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Adding one DAY_OF_YEAR rolls into the next year, so on 31 December tomorrow is day 1. As in
	 * isToday, only the day of year is compared.
	 */
	public static boolean isTomorrow(Date date) {
		Calendar calTomorrow = Calendar.getInstance();
		calTomorrow.add(Calendar.DAY_OF_YEAR, 1);
		int todayDay = calTomorrow.get(Calendar.DAY_OF_YEAR);
		calTomorrow.setTime(date);
		return todayDay == calTomorrow.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * A null url gives false without calling openUri; otherwise openUri's result is returned.
	 */
	public static boolean openUrl(String url, final Context context) {
		if (url != null) {
			final Uri uri = Uri.parse(url);
			return cz.dornetix.tools.Tools.openUri(uri, context);
		} else {
			return false;
		}
	}

	public static void openIntentOrUrl(String url, final Context context) {
		if (url.startsWith("intent://")) {
			try {
				Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				if (intent != null) {
					ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
					if (info != null) {
						context.startActivity(intent);
					} else {
						// no app can handle the intent, open its fallback URL instead
						String fallbackUrl = intent.getStringExtra("browser_fallback_url");
						if (!TextUtils.isEmpty(fallbackUrl)) {
							openUrl(fallbackUrl, context);
						}
					}
				}
			} catch (Exception ex) {
				DebugLog.logError(ex);
			}
		} else {
			// here url is usual http[s]://
			new CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url));
		}
	}

	/**
	 * Drops one final comma, so "1,2," becomes "1,2". On an empty buffer charAt throws, the
	 * exception is caught and the call does nothing.
	 */
	public static void removeTrailingComma(StringBuffer bu) {
		try {
			if (bu.charAt(bu.length()-1) == ',') bu.setLength(bu.length()-1);
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns the JSONObjects in array order. If any element is not an object, getJSONObject
	 * throws and no list is returned.
	 */
	public static List toJsonObjectList(JSONArray array) throws JSONException {
	    List list = new ArrayList();
	    for (int i = 0; i < array.length(); i++) {
		list.add(array.getJSONObject(i));
	    }
	    return list;
	}

	/**
	 * Indexed by Calendar.DAY_OF_WEEK to give a Monday-first position: Monday gives 0, Saturday 5
	 * and Sunday (1) gives 6. Slot 0 is never a valid weekday.
	 */
	static int [] weekdayIndexMap = new int[] { -1, 6, 0, 1, 2, 3, 4, 5 };

	/**
	 * Zero or a negative baseTime means now. The result is 00:00:10 of that day in the default
	 * time zone, keeping the base time's milliseconds.
	 */
	public static Calendar getDayCalendar(long baseTime) {
		Calendar cal = Calendar.getInstance();
		if (baseTime > 0) cal.setTimeInMillis(baseTime);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 10);
		return cal;
	}

	/** Convert days to millis. */
	public static long daysToMillis(int days) {
		// The long factor keeps the product from overflowing int: 30 days gives 2,592,000,000.
		return days*(24*60*60*1000L);
	}

	/**
	 * Runs action once, after the next layout pass; exceptions from unregistering or from action
	 * are caught. If the observer is no longer alive, nothing is registered and action never runs.
	 */
	public static void runAfterLayout(final View view, final Runnable action) {
		ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					try {
						// Fetches the observer again, because the one captured at registration may
						// have been replaced once the view was attached.
						view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					} catch (Exception e) {
					}
					try {
						action.run();
					} catch (Exception e) {
					}
				}
			});
		}
	}

	/** Find parent of view with specified class. */
	public static View findParentOfClass(View viewChild, Class cls) {
		// Matches the exact runtime class only, so a subclass of cls does not match, and the start
		// view itself is never tested. Reaching the top of the tree throws, and that returns null.
		try {
			do {
				viewChild = (View)viewChild.getParent();
			} while (viewChild.getClass() != cls);
			return viewChild;
		} catch (Exception ex) {
			return null;
		}
	}

	public static void showMessage(String title, String message, final Context context) {
		showDialog(title, message, null, context);
	}

	private static void styleDialogLayout(LinearLayout layoutMessage) {
	}

	/**
	 * Empty title or message texts are hidden rather than shown blank. The dialog can't be
	 * cancelled, so the button is the only way to close it. Nothing is shown if context is a
	 * finishing Activity.
	 */
	public static void showDialog(String title, String message, final View.OnClickListener listener, Context context) {
		final Dialog dialog = new Dialog(context, R.style.custom_dialog);
		LinearLayout layoutMessage = (LinearLayout)View.inflate(context, R.layout.dialog_message, null);
		styleDialogLayout(layoutMessage);
		dialog.setContentView(layoutMessage);
		dialog.setCancelable(false);
		TextView tvTitle = (TextView)dialog.findViewById(R.id.dialog_title);
		TextView tvMessage = (TextView)dialog.findViewById(R.id.dialog_body);
		// show title if exists
		if (!TextUtils.isEmpty(title)) {
			tvTitle.setText(title);
		} else {
			tvTitle.setVisibility(View.GONE);
		}
		// show message if exists
		if (!TextUtils.isEmpty(message)) {
			tvMessage.setText(message);
		} else {
			tvMessage.setVisibility(View.GONE);
		}
		// set OK button
		Button btOK = (Button)dialog.findViewById(R.id.dialog_button_cancel);
		btOK.setTag(dialog);
		// set OK button listener - from arguments or default one (simple close)
		if (listener != null) {
			btOK.setOnClickListener(listener);
		} else {
			btOK.setOnClickListener(v -> { dialog.dismiss(); });
		}

		// show dialog if activity is not finishing
		if (context instanceof Activity && ((Activity)context).isFinishing()) return;
		dialog.show();
	}

	/**
	 * Both buttons share one listener and carry the dialog in their tags. The listener must tell
	 * them apart by view id and dismiss the dialog itself, since neither button closes it and it
	 * can't be cancelled.
	 */
	public static void showConfirmDialog(final View.OnClickListener listener, Context context) {
		final Dialog dialog = new Dialog(context, R.style.custom_dialog);
		LinearLayout layoutConfirm = (LinearLayout)View.inflate(context, R.layout.dialog_confirm, null);
		styleDialogLayout(layoutConfirm);
		dialog.setContentView(layoutConfirm);
		dialog.setCancelable(false);
		Button btCancel = (Button)dialog.findViewById(R.id.dialog_cancel);
		btCancel.setTag(dialog);
		btCancel.setOnClickListener(listener);
		Button btConfirm = (Button)dialog.findViewById(R.id.dialog_confirm);
		btConfirm.setTag(dialog);
		btConfirm.setOnClickListener(listener);

		// show dialog if activity is not finishing
		if (context instanceof Activity && ((Activity)context).isFinishing()) return;
		dialog.show();
	}

	public static boolean isEmiseAfterMinutes(Emise emise, BaseActivity activity, int minutesForHide) {
		// True while the show's start is at least minutesForHide minutes away. With 5, a show
		// starting in 6 minutes gives true and one starting in 4 gives false.
		return (emise.startTime - minutesForHide*(60*1000L)) >= System.currentTimeMillis();
	}

	/**
	 * Null or empty gives "". Otherwise each item's toString is followed by a comma and the last
	 * comma is then cut, so [3, 7] gives "3,7". A null element throws.
	 */
	public static String joinWithComma(List list) {
		if (list == null || list.isEmpty()) return "";
		if (list.size() == 1) return list.get(0).toString();
		StringBuilder builder = new StringBuilder();
		for (Object item : list) {
			builder.append(item.toString());
			builder.append(',');
		}
		builder.setLength(builder.length()-1);
		return builder.toString();
	}

	/** The distinct channel ids of the shows, comma separated, in the order they first appear. */
	public static String getStreams(List<Emise> emises) {
		// The set drops repeated channel ids and keeps the order each was first seen, so shows on
		// channels 4, 2, 4 give "4,2".
		LinkedHashSet<Integer> ids = new LinkedHashSet<>();
		for (Emise emise : emises) ids.add(emise.channelId);
		return joinWithComma(new ArrayList<>(ids));
	}

	/** The limit that MainActivity.initData compares the stored "CHANNELS" value with: the given days in milliseconds. */
	public static long getTimeLimit(int days) {
		// For example, 7 days gives 604,800,000.
		return daysToMillis(days);
	}

	/**
	 * Joins the way joinWithComma does, but writes each Channel's channelId: channels 12 and 5
	 * give "12,5". Any element that is not a Channel throws ClassCastException.
	 */
	public static String joinChannelIds(List list) {
		if (list == null || list.isEmpty()) return "";
		if (list.size() == 1) return Integer.toString(((Channel) list.get(0)).channelId);
		StringBuilder builder = new StringBuilder();
		for (Channel item : (List<Channel>) list) {
			builder.append(Integer.toString(item.channelId));
			builder.append(',');
		}
		builder.setLength(builder.length()-1);
		return builder.toString();
	}

}
