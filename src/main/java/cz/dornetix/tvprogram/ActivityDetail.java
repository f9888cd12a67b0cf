/*
 * Shows the detail screen for one TV show: title, air date and time range, description, channel
 * logo, header image with thumbnails, star rating and comment count, plus a reminder toggle and a
 * star vote. onCreate and onNewIntent read the show and channel ids from the intent and look up
 * the emission and any cached detail; bindShowDetail fills the views from a detail, and
 * fetchDetail reloads it in the background. The reload rebinds only when rating or comment count
 * changed. The fields showId, emise and showDetail are shared by the binding code, the click
 * handlers and the background callbacks, so they must be set before bindShowDetail runs. Screen
 * tracking is armed in onResume and fires once a detail is bound.
 */
package cz.dornetix.tvprogram;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.gms.ads.AdSize;
import com.nineoldandroids.view.ViewHelper;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import cz.dornetix.ads.AdMobView;
import cz.dornetix.tvprogram.helpers.AddReminderDialogFragment;
import cz.dornetix.tvprogram.helpers.ColorizeFragment;
import cz.dornetix.tvprogram.model.Channel;
import cz.dornetix.tvprogram.model.Emise;
import cz.dornetix.tvprogram.model.ModelClass;
import cz.dornetix.tvprogram.model.ShowDetail;

import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

public class ActivityDetail extends BaseActivity implements ObservableScrollViewCallbacks {

    /* package */ Channel channel;
    /* package */ ShowDetail showDetail;
    /* package */ int showId;
    /* package */ Emise emise;
    /**
     * Set in onResume and cleared after the first successful trackScreen, so the analytics screen
     * is reported once per resume even when the detail arrives after onResume.
     */
    private boolean screenTrackPending;
    ImageView image;
    ImageView channelLogo;
    TextView titleView;
    TextView timeView;
    TextView titleNoImageView;
    TextView timeRangeView;
    TextView descriptionView;
    LinearLayout thumbContainer;
    ImageView reminderIcon;
    DisplayMetrics displayMetrics;
    ObservableScrollView scrollView;
    HorizontalScrollView thumbScrollView;
    /**
     * The five rating stars in display order; bindShowDetail relies on this order to fill stars
     * from left to right.
     */
    ImageView[] starViews;
    TextView discussionLabel;
    private AdMobView adView;
    /**
     * True once a background reload of the detail has been started or has finished. bindShowDetail
     * checks it before starting another reload, so a rebind from that reload does not trigger yet
     * another fetch.
     */
    boolean detailFetched;


    /**
     * Two ad sizes taken from Constants.
     */
    private static final AdSize[] adSizes = new AdSize[] {
        Constants.MEDIUM_RECTANGLE,
        Constants.LARGE_SQUARE
    };

    /**
     * Makes the header image 3/5 of the shorter screen side, so its height is the same in portrait
     * and landscape. Example: on a 1080x1920 screen, min is 1080 and 1080 * 3 / 5 = 648 px. The
     * multiply runs before the integer divide, so precision is not lost to truncation.
     */
    private void sizeImageView() {
        ViewGroup.LayoutParams lp = image.getLayoutParams();
        lp.height = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels) * 3 / 5;
        image.setLayoutParams(lp);
    }

    private void fetchDetail() {

        // Set before the task starts, not when it finishes, so a bindShowDetail call made while
        // the request is running does not start a second one.
        detailFetched = true;

        // Fetch details in background
        App.runInBackground(getActivity(), 0, new BgRunnable("FETCH_prog") {

            ShowDetail fetched = null;

            @Override
            public void doWork() throws IOException {
                // The second argument is passed as true to loadShowDetail here, the same as in
                // every other load call in this class.
                fetched = App.dataMan.loadShowDetail(showId, true);
            }

            @Override
            public void onFinish() {
                // Only rating and comment count are compared with the version already bound, so
                // changes in other fields of the fetched detail are not shown. The rebind also
                // replaces showDetail with the fetched object.
                if (showDetail.rating != fetched.rating || showDetail.getCommentsCount() != fetched.getCommentsCount()) {
                    // There are some differences from cache - rebind detail
                    bindShowDetail(showDetail = fetched);
                }
            }

            @Override
            public boolean isBlocking() {
                // Returns false, so the reload runs behind a screen that already has content.
                return false;
            }
        });

    }

    @SuppressWarnings("ConstantConditions")
    private void clearViews() {
        try {
            findViewById(R.id.scroll).setVisibility(View.INVISIBLE);
            if (emise != null) {
                // A show that has already started cannot get a reminder, so the icon is hidden.
                // For a future show the highlighted drawable means a reminder is already set.
                if (emise.startTime < System.currentTimeMillis()) {
                    reminderIcon.setVisibility(View.INVISIBLE);
                } else {
                    reminderIcon.setVisibility(View.VISIBLE);
                    reminderIcon.setImageResource(App.dataMan.isReminderSet(showId) ? R.drawable.remindershl_on : R.drawable.remindersicon_on);
                }
            } else {
                reminderIcon.setVisibility(View.INVISIBLE);
            }
            timeView.setText("");
            timeRangeView.setText("");
            titleView.setText("");
            titleNoImageView.setText("");
            channelLogo.setImageBitmap(null);
            descriptionView.setText("");
            thumbContainer.removeAllViews();
            image.setBackgroundColor(Color.BLACK);
            image.setImageBitmap(null);
        } catch (Exception ignored) {
        }
    }

    private void showStarVoteDialog() {
        try {
            // Each show can be voted on once. Once submitVote has marked it as voted, a snackbar
            // appears here instead of the dialog.
            if (App.dataMan.hasVoted(showId)) {
                showSnackbarRes(R.string.starAlreadyVoted, (ViewGroup) findViewById(R.id.root));
            } else {
                // Show dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.starVoteTitle);

                // Prepare adapter for dialog listview
                ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getActivity(), R.layout.row_stars) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.row_stars, parent, false);
                        int rating = position + 1;
                        int cnt = 0;
                        ImageView[] stars = new ImageView[5];
                        stars[cnt++] = (ImageView) layout.findViewById(R.id.star1);
                        stars[cnt++] = (ImageView) layout.findViewById(R.id.star2);
                        stars[cnt++] = (ImageView) layout.findViewById(R.id.star3);
                        stars[cnt++] = (ImageView) layout.findViewById(R.id.star4);
                        stars[cnt++] = (ImageView) layout.findViewById(R.id.star5);
                        cnt = 0;
                        for (ImageView star : stars) {
                            // The counter is pre-incremented, so star n (1 to 5) is full when n <=
                            // rating. For position 2, rating is 3: stars 1 to 3 are full and stars
                            // 4 and 5 are empty.
                            star.setImageResource(++cnt <= rating ? R.drawable.star_full : R.drawable.star_empty);
                        }
                        return layout;
                    }
                };
                // Adds the five placeholder items that give the list its five rows, one per
                // possible rating.
                for (int i = 0; i < 5; i++) {
                    adapter.add(i);
                }
                // Create list view
                ListView list = new ListView(getActivity());
                builder.setView(list);
                list.setAdapter(adapter);
                // The dialog is created first so the click listener can dismiss it. It is then
                // shown through ColorizeFragment, not directly.
                final Dialog dlg = builder.create();
                list.setOnItemClickListener((parent, view, pos, id) -> onStarVoteSelected(dlg, parent, view, pos, id));
                new ColorizeFragment(dlg).show(fragmentManager(), "stars");
            }
        } catch (Exception ignored) {
        }
    }

    private void onStarVoteSelected(Dialog dlg, AdapterView<?> parent, View view, int pos, long id) {
        dlg.dismiss();
        // List positions 0 to 4 become ratings 1 to 5.
        submitVote(pos + 1);
    }

    private void onReminderRemoveConfirmed(ImageView icon, DialogInterface dialog, int which) {
        // Remove reminder
        try {
            // After removal the icon stays visible but goes back to the drawable for "no
            // reminder", so a second tap opens the add-reminder dialog.
            App.dataMan.removeReminder(showId, null);
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(R.drawable.remindersicon_on);
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills every view from the detail. It first clears the screen, so the same method works both
     * for the first bind and for a rebind after a background reload. Everything after clearViews
     * runs in one try block, so an exception part-way leaves the views that were already filled as
     * they are. trackScreen runs after that block either way.
     */
    private void bindShowDetail(ShowDetail detail) {

        showDetail = detail;
        clearViews();

        try {

            // Enable scrollview
            findViewById(R.id.scroll).setVisibility(View.VISIBLE);

            ImageView reminder = (ImageView) findViewById(R.id.actionbar_ico_right);
            // Same rule as clearViews: the reminder icon appears only for an emission that has not
            // started yet.
            if (emise == null || emise.startTime < System.currentTimeMillis()) {
                reminder.setVisibility(View.INVISIBLE);
            } else {
                reminder.setVisibility(View.VISIBLE);
                reminder.setImageResource(App.dataMan.isReminderSet(showId) ? R.drawable.remindershl_on : R.drawable.remindersicon_on);
            }

            titleView.setText(detail.title);

            TextView actionbarTitle = (TextView) findViewById(R.id.actionbar_title);
            actionbarTitle.setText(detail.title);

            Date startDate = detail.getStart();
            // Combines the day name and the short date into the line above the time range; the
            // time range line shows start and end times joined by " - ".
            timeView.setText(String.format("%s %s", Tools.getDayName(startDate, true), ModelClass.formatShortDate(startDate)));
            timeRangeView.setText(ModelClass.formatTime(startDate) + " - " + ModelClass.formatTime(detail.getEndDate()));

            String desc = detail.description;
            try {
                // The description is treated as HTML. If parsing throws, the raw text is shown
                // instead.
                Spanned html = Html.fromHtml(desc);
                descriptionView.setText(html);
            } catch (Exception e) {
                descriptionView.setText(desc);
            }

            // Plain text without anchors gets its bare web URLs turned into links. Text that
            // already has href anchors only needs the link movement method so the spans it
            // contains respond to taps.
            if (!desc.contains("href")) {
                Linkify.addLinks(descriptionView, Linkify.WEB_URLS);
            } else {
                // HTML already contains links, "activate" them
                descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            Bitmap chnLogo = App.getChannelBitmap(channel.channelId);
            channelLogo.setImageBitmap(chnLogo);

            // The first gallery image is the header. A cached bitmap is shown at once; otherwise
            // the view is cleared and the image is loaded asynchronously. With no gallery, the
            // title moves from the image overlay to the plain title view.
            if (detail.hasGallery()) {
                String imgUrl = detail.getGalleryImage(0);
                Bitmap cachedBitmap = App.loadCachedBitmap(imgUrl);
                if (cachedBitmap != null) {
                    image.setImageBitmap(cachedBitmap);
                } else {
                    image.setImageBitmap(null);
                    App.displayImage(image, imgUrl, 0, true, null);
                }
                titleView.setVisibility(View.VISIBLE);
                image.setVisibility(View.VISIBLE);
                titleNoImageView.setVisibility(View.GONE);

            } else {
                titleView.setVisibility(View.GONE);
                image.setVisibility(View.GONE);
                titleNoImageView.setVisibility(View.VISIBLE);
                titleNoImageView.setText(detail.title);
            }

            float rating = showDetail.rating;
            int cnt = 0;
            for (ImageView star : starViews) {
                // Star n is full when n <= rating, and half when n <= rating + 0.55. Example for
                // rating 3.5: stars 1 to 3 are full, star 4 is half (4 <= 4.05) and star 5 is
                // empty. For rating 3.4, star 4 gives 4 <= 3.95, which is false, so it is empty. A
                // half star therefore needs a fractional part of at least 0.45.
                star.setImageResource(++cnt <= rating ? R.drawable.star_full : (cnt <= rating + 0.55F ? R.drawable.star_halfempty : R.drawable.star_empty));
            }

            // A single image is already shown as the header, so the thumbnail strip is built only
            // when there are two or more.
            if (detail.getGalleryCount() > 1) {
                // Has more than 1 gallery images, show thumbs
                LayoutInflater layoutInflater = getLayoutInflater();
                for (int cnter = 0; cnter < detail.getGalleryCount(); cnter++) {
                    ViewGroup layout = (ViewGroup) layoutInflater.inflate(R.layout.cell_thumb, thumbContainer, false);
                    ImageView thumb = (ImageView) layout.getChildAt(0);
                    // The gallery index is stored as the tag on both the thumb and its container,
                    // so onClickThumb gets the index whichever of the two carries the click
                    // handler.
                    thumb.setTag(cnter);
                    String thumbUrl = detail.getThumbnailUrl(cnter);
                    Bitmap bmp = App.loadCachedBitmap(thumbUrl);
                    layout.setTag(cnter);
                    if (bmp != null) {
                        thumb.setImageBitmap(bmp);
                    } else {
                        App.displayImage(thumb, thumbUrl, 0, false, null);
                    }
                    thumbContainer.addView(layout);
                }
                thumbContainer.setVisibility(View.VISIBLE);
                thumbScrollView.setVisibility(View.VISIBLE);
            }

            discussionLabel.setText(getResources().getString(R.string.disqusInfo, Integer.toString(showDetail.getCommentsCount())));

            // The reload runs only when one has not already been started and the device is online.
            // Offline, the cached detail stays as it is.
            if (!detailFetched && App.dataMan.isOnline()) {
                fetchDetail();
            }

        } catch (Exception ignored) {
        }

        trackScreen();
    }

    private void trackScreen() {
        // Reports the screen only once a detail is known and onResume has armed the flag. Clearing
        // the flag keeps later rebinds from reporting it again.
        if (showDetail != null && screenTrackPending) {
            // Analytics
            App.logDebug("Program (" + showDetail.articleId + "): " + showDetail.title);
            App.getAnalytics().setCurrentScreen(this, "Program " + showDetail.articleId, null);
            screenTrackPending = false;
        }
    }


    @Override
    public View getProgressView() {
        return findViewById(R.id.work_indicator);
    }

    /**
     * Sends a 1 to 5 rating to the rating server as a path such as ".../tvrating/item/123/4". Only
     * a successful response marks the show as voted and confirms it with a snackbar. onFailure
     * does nothing, so the user can try again.
     */
    protected void submitVote(int rating) {

        // Post vote
        String url = DataMan2.ratingServer() + "/tvrating/item/" + showId + "/" + rating;
        App.dataMan.postVote(url, new DataMan2.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                App.dataMan.markVoted(showId);
                showSnackbarRes(R.string.voteOk, (ViewGroup) findViewById(R.id.root));
            }

            @Override
            public void onFailure(Throwable ex) {
            }

        }, this);


    }

    @SuppressWarnings("UnusedParameters")
    public void onClickAlarm(View layout) {
        try {
            final Emise target = App.dataMan.getEmise(showId);
            final ImageView icon = (ImageView) findViewById(R.id.actionbar_ico_right);

            // The icon is visible only for a future emission, because bindShowDetail and
            // clearViews set it that way. Taps on a hidden icon are ignored.
            if (icon.getVisibility() == View.VISIBLE) {

                // If a reminder already exists, the user is asked to confirm removal. Otherwise
                // the add-reminder dialog offers lead times.
                if (App.dataMan.isReminderSet(target.emiseId)) {
                    AlertDialog dlg = new AlertDialog.Builder(this)
                            .setTitle(R.string.ConfirmTitle)
                            .setMessage(R.string.RemindersRemoveConfirm)
                            .setPositiveButton(R.string.yes, (dialog, which) -> onReminderRemoveConfirmed(icon, dialog, which))
                            .setNegativeButton(R.string.no, null)
                            .create();
                    new ColorizeFragment(dlg).show(fragmentManager(), "confirm");
                } else {
                    new AddReminderDialogFragment(target, true,
                            new AddReminderDialogFragment.iCallback() {

                                @Override
                                public void onSave(String title, JSONObject reminders) {
                                }

                                @Override
                                public void onTimeSelected(int pos, String txt) {
                                    try {
                                        // The option matching the AlarmNoNotif string schedules
                                        // with -1 minutes and the flag false. Any other option
                                        // reads its lead time in minutes from notifTimesMins at
                                        // the same position.
                                        if (getString(R.string.AlarmNoNotif).equals(txt)) {
                                            App.dataMan.scheduleReminder(target, -1, false);
                                            icon.setVisibility(View.VISIBLE);
                                            icon.setImageResource(R.drawable.remindershl_on);
                                        } else {
                                            int dur = getResources().getIntArray(R.array.notifTimesMins)[pos];
                                            // The reminder is scheduled, and the icon highlighted,
                                            // only when Tools.isEmiseAfterMinutes approves the
                                            // chosen lead time for this emission.
                                            if (Tools.isEmiseAfterMinutes(target, getActivity(), dur)) {
                                                App.dataMan.scheduleReminder(target, dur, true);
                                                icon.setVisibility(View.VISIBLE);
                                                icon.setImageResource(R.drawable.remindershl_on);
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }

                                @Override
                                public void onCancel(JSONObject reminders) {
                                }
                            }

                    ).show(fragmentManager(), "alarmTimePopup");
                }
            }
        } catch (Exception ignored) {
        }
    }


    public void onClickBack(@SuppressWarnings("UnusedParameters") View layout) {
        finish();
    }

    public void onClickDiscussion(@SuppressWarnings("UnusedParameters") View layout) {
        try {
            Intent discussion = new Intent(this, ActivityDiscussion.class);
            discussion.putExtra("showID", showId);
            startActivity(discussion);
        } catch (Exception ignored) {
        }
    }

    public void onClickImage(@SuppressWarnings("UnusedParameters") View layout) {
        try {
            // Opens the gallery at index 0 only when the detail has at least one image. A null
            // showDetail throws here and the exception is swallowed.
            if (showDetail.getGalleryCount() > 0) {
                Intent test = new Intent(this, ActivityGallery.class);
                test.putExtra("ed", 0);
                ActivityGallery.show = showDetail; // Pass detail using static
                startActivity(test);
            }
        } catch (Exception ignored) {
        }
    }

    public void onClickStarsLine(@SuppressWarnings("UnusedParameters") View v) {
        showStarVoteDialog();
    }

    @SuppressWarnings("UnusedParameters")
    public void onClickThumb(View v) {
        try {
            // Unboxes the Integer gallery index that bindShowDetail stored as the tag. A view
            // without that tag throws, and the tap is ignored.
            int clickPos = (int) v.getTag();
            Intent test = new Intent(this, ActivityGallery.class);
            test.putExtra("ed", clickPos);
            ActivityGallery.show = showDetail; // Pass detail using static
            startActivity(test);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail);

        // Screen metrics are read before sizeImageView needs them.
        displayMetrics = getResources().getDisplayMetrics();

        try {

            LinearLayout panelAd = (LinearLayout) findViewById(R.id.panel_ad);

            // Cleared at startup so the first bind may start a reload.
            detailFetched = false;

            reminderIcon = (ImageView) findViewById(R.id.actionbar_ico_right);
            reminderIcon.setVisibility(View.INVISIBLE);
            discussionLabel = (TextView) findViewById(R.id.discussionLabel);

            scrollView = (ObservableScrollView) findViewById(R.id.scroll);
            scrollView.setScrollViewCallbacks(this);

            titleNoImageView = (TextView) findViewById(R.id.titleNoImage);
            image = (ImageView) findViewById(R.id.image);
            titleView = (TextView) findViewById(R.id.title);
            timeView = (TextView) findViewById(R.id.time);
            timeRangeView = (TextView) findViewById(R.id.time2);
            channelLogo = (ImageView) findViewById(R.id.chanLogo);
            descriptionView = (TextView) findViewById(R.id.description);
            // Link taps are enabled from the start, before any description is bound.
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

            starViews = new ImageView[5];

            starViews[0] = (ImageView) findViewById(R.id.star1);
            starViews[1] = (ImageView) findViewById(R.id.star2);
            starViews[2] = (ImageView) findViewById(R.id.star3);
            starViews[3] = (ImageView) findViewById(R.id.star4);
            starViews[4] = (ImageView) findViewById(R.id.star5);

            sizeImageView();

            thumbScrollView = (HorizontalScrollView) findViewById(R.id.hScrollView);
            thumbContainer = (LinearLayout) findViewById(R.id.thumbcontent);

            // Missing extras default to 0 for the channel and show ids.
            channel = App.dataMan.getChannel(getIntent().getIntExtra("channelID", 0));
            showId = getIntent().getIntExtra("showID", 0);
            emise = App.dataMan.getEmise(showId);
            showDetail = App.dataMan.getShowDetail(showId);

            // Shows the reminder icon for a future emission before any detail is bound.
            // bindShowDetail later also chooses its drawable.
            if (emise != null && emise.startTime > System.currentTimeMillis()) {
                reminderIcon.setVisibility(View.VISIBLE);
            }

            // The caller's title fills the action bar right away, before the detail is loaded.
            String titleTxt = getIntent().getStringExtra("title");
            if (titleTxt != null) {
                TextView actionbarTitle = (TextView) findViewById(R.id.actionbar_title);
                actionbarTitle.setText(titleTxt);
            }

            // Show title/hide image by default
            titleView.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
            titleNoImageView.setVisibility(View.VISIBLE);

            // A cached detail is shown at once and then refreshed. Without a cache, the screen
            // stays empty until the background load finishes.
            if (showDetail != null) {
                bindShowDetail(showDetail);
                fetchDetail();
            } else {
                // Fetch details in background
                App.runInBackground(getActivity(), 0, new BgRunnable("FETCH_prog") {
                    @Override
                    public void doWork() throws IOException {
                        // Runs off the UI thread. The loaded detail is stored in the shared field,
                        // and onFinish binds it.
                        showDetail = App.dataMan.loadShowDetail(showId, true);
                        // Marks the detail as fresh, so the bind in onFinish does not start a
                        // second reload.
                        detailFetched = true;
                    }

                    @Override
                    public void onFinish() {
                        bindShowDetail(showDetail);
                    }

                    // On failure the screen is cleared. The error snackbar appears only for
                    // network errors or when the device is offline.
                    @Override
                    public void onError(Throwable e) {
                        // Clear views
                        clearViews();

                        // Display error snackbar
                        if (Tools.isNetworkError(e) || !App.dataMan.isOnline()) {
                            SnackbarManager.show(Snackbar.with(getApplicationContext())
                                            .text(R.string.data_snackbar_err)
                                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                            .type(SnackbarType.MULTI_LINE)
                                    , (ViewGroup) findViewById(R.id.root));
                        }
                    }
                });
            }


        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop AdView
        if(adView != null) {
            // Forwards the lifecycle event to the ad view only if one exists.
            adView.onDestroy();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Only an intent carrying both a non-zero show id and a title replaces the current show.
        // Any other intent leaves the screen as it is.
        if (intent.getIntExtra("showID", 0) != 0 && intent.getStringExtra("title") != null) {
            clearViews();
            try {
                // The new ids and lookups replace the shared fields before any bind or background
                // task reads them.
                showId = intent.getIntExtra("showID", 0);
                channel = App.dataMan.getChannel(intent.getIntExtra("channelID", 0));
                emise = App.dataMan.getEmise(showId);
                showDetail = App.dataMan.getShowDetail(showId);

                String titleTxt = intent.getStringExtra("title");
                if (titleTxt != null) {
                    TextView actionbarTitle = (TextView) findViewById(R.id.actionbar_title);
                    actionbarTitle.setText(titleTxt);
                }

                // Show title/hide image by default
                titleView.setVisibility(View.GONE);
                image.setVisibility(View.GONE);
                titleNoImageView.setVisibility(View.VISIBLE);

                if (showDetail != null) {
                    // A new show's cached detail gets its own refresh.
                    detailFetched = false;
                    bindShowDetail(showDetail);
                } else {
                    // Fetch details in background
                    App.runInBackground(getActivity(), 0, new BgRunnable("FETCH_prog") {
                        @Override
                        public void doWork() throws IOException {
                            // This load does not change detailFetched, so whether the bind after
                            // it starts another reload depends on the value left from the previous
                            // show.
                            showDetail = App.dataMan.loadShowDetail(showId, true);
                        }

                        @Override
                        public void onFinish() {
                            bindShowDetail(showDetail);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Clear views
                            clearViews();

                            // Display error snackbar
                            if (Tools.isNetworkError(e) || !App.dataMan.isOnline()) {
                                SnackbarManager.show(Snackbar.with(getApplicationContext())
                                                .text(R.string.data_snackbar_err)
                                                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                                .type(SnackbarType.MULTI_LINE)
                                        , (ViewGroup) findViewById(R.id.root));
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Unlike the other handlers, this one prints the failure instead of swallowing it
                // silently.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // AdMob
        if (adView != null) {
            // Keeps the ad view's lifecycle in step with the activity, like onResume and
            // onDestroy.
            adView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Arms screen tracking on every resume. If the detail is already bound it is reported
        // right away; otherwise the next bindShowDetail reports it.
        screenTrackPending = true;
        trackScreen();
        // AdMob
        if (adView != null) {
            adView.onResume();
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Parallax
        if (image.getVisibility() == View.VISIBLE) {
            // The header moves at half the scroll speed, which gives the parallax effect. Example:
            // at scrollY 300 the image is shifted down 150 px, so it appears to move up only 150
            // px. A hidden image is not moved.
            float newPos = scrollY / 2.0f;
            ViewHelper.setTranslationY(image, newPos);
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }
}
