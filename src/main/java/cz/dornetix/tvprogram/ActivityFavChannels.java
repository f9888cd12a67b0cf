/*
 * Lets the user choose and order favourite channels in a drag-sortable list that can be narrowed
 * with a search box. onCreate copies every channel, marks those found in the saved favourites,
 * sorts favourites first and inserts two header rows: one at the top and a separator between
 * favourites and the rest. Dragging, toggling a check icon and typing a query each change
 * allChannels or query, then rebuildVisible refills visibleChannels, which the adapter reads, and
 * notifyDataSetChanged redraws the list. Favourites are written back from the order of allChannels
 * on back or when the activity is finishing.
 */
package cz.dornetix.tvprogram;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import cz.dornetix.tvprogram.model.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityFavChannels extends BaseActivity {
    /**
     * Built in onCreate; its drop listener feeds onRowMoved.
     */
    private DragSortListView listView;
    private DisplayMetrics metrics;
    /**
     * The full editable order: the top header, favourites, the separator, then the remaining
     * channels.
     */
    private List allChannels;
    /**
     * The adapter's backing list, so it is only ever cleared and refilled in place, never replaced.
     */
    private List visibleChannels;
    private List favorites;
    private String query;
    private View searchView;
    private EditText searchField;
    /**
     * True while a non-empty query limits visibleChannels, so drag positions have to be translated
     * through listIndex.
     */
    boolean filtering;
    ActivityFavChannels.FavChannelAdapter adapter;
    /**
     * The separator row; its position in allChannels decides which channels count as favourites.
     */
    Channel headerChannel;
    Channel headerTopChannel;

    // Adds the top header and the separator placed before the first non-favourite channel.
    private void addHeaders(List channels) {
        // Index of the first non-favourite before any header is inserted. The top header inserted
        // at 0 shifts it by one, hence the +1 below. Example: [A, B, C] with only C not a
        // favourite gives 2, and the separator ends up at 3 in [top, A, B, sep, C].
        int firstHiddenIndex = -1;
        for (Object item : channels) {
            Channel channel = (Channel) item;
            if (!channel.visible) {
                firstHiddenIndex = Tools.indexOfIdentity(channels, channel);
                break;
            }
        }

        this.headerChannel = new Channel(this.getLayoutInflater().inflate(R.layout.row_channel_fav_header, null, false), 1);
        this.headerTopChannel = new Channel(this.getLayoutInflater().inflate(R.layout.row_channel_fav_headertop, null, false), -1);
        channels.add(0, this.headerTopChannel);
        if (firstHiddenIndex >= 0) {
            channels.add(firstHiddenIndex + 1, this.headerChannel);
        } else {
            // An index of -1 (every channel is a favourite) puts the separator last.
            channels.add(this.headerChannel);
        }

    }

    private boolean hasClearIcon(EditText field) {
        // Index 2 of getCompoundDrawables() is the right-hand drawable, which applyQuery sets to
        // the clear icon while a query exists.
        return field.getCompoundDrawables()[2] != null;
    }

    private void onRowMoved(int from, int to) {
        // A drop at position 0 would land above the top header, so it is ignored.
        if (to != 0) {
            if (this.filtering) {
                // Positions in the filtered list are mapped back to positions in the full list.
                from = ((Channel)this.visibleChannels.get(from)).listIndex;
                to = ((Channel)this.visibleChannels.get(to)).listIndex;
            }

            // Example: [top, A, B, sep, C] moving C from 4 to 1 gives [top, C, A, B, sep]; the
            // separator is now at 4 and C (to 1 < 4, not a favourite) becomes one.
            Channel moved = (Channel)this.allChannels.remove(from);
            this.allChannels.add(to, moved);
            // The separator index is taken after the move, because the removal and insert may have
            // shifted it.
            int headerIndex = Tools.indexOfIdentity(this.allChannels, this.headerChannel);
            boolean wasVisible = moved.visible;
            // Crossing the separator toggles the favourite state.
            if (wasVisible && to > headerIndex || !wasVisible && to < headerIndex) {
                moved.visible = !wasVisible;
            }

            // Renumbers listIndex so that later filtered moves map to the new positions.
            this.rebuildVisible();
            this.adapter.notifyDataSetChanged();
        }
    }

    private boolean onSearchTouch(View view, MotionEvent event) {
        // Action 0 is ACTION_DOWN. A press inside the clear-icon zone returns false so the
        // matching ACTION_UP (action 1) can be handled below.
        if (event.getAction() == 0) {
            // The zone starts 20 dp plus the icon width left of the field's right edge. Example:
            // density 2, right 700 and icon width 48 give 700 - 40 - 48 = 612.
            if (this.hasClearIcon(this.searchField) && event.getRawX() >= (float)this.searchField.getRight() - this.metrics.density * 20.0F - (float)this.searchField.getCompoundDrawables()[2].getBounds().width()) {
                return false;
            } else if (this.searchField.hasFocus()) {
                // A press on an already focused field brings the keyboard back and consumes the
                // event.
                this.showKeyboard(this.searchField);
                return true;
            } else {
                return false;
            }
        } else if (event.getAction() == 1 && this.hasClearIcon(this.searchField) && event.getRawX() >= (float)this.searchField.getRight() - this.metrics.density * 20.0F - (float)this.searchField.getCompoundDrawables()[2].getBounds().width()) {
            // Clearing the text and restoring the plain search icon returns the list to all
            // channels.
            this.searchField.setText("");
            this.searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search, 0, 0, 0);
            this.hideKeyboard(this.searchField);
            this.rebuildVisible();
            this.adapter.notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    private boolean onSearchAction(TextView view, int actionId, KeyEvent event) {
        // actionId 3 is the IME search action. The list already follows the text through
        // applyQuery, so only the trimmed query is stored and the keyboard is hidden.
        if (actionId == 3) {
            this.query = this.searchField.getText().toString().trim();
            this.hideKeyboard(this.searchField);
            return true;
        } else {
            return false;
        }
    }

    private void applyQuery(String text) {
        // Whitespace-only input counts as no query. Example: "  ab " becomes "ab", and "   "
        // becomes null, which shows every channel.
        text = text.trim();
        String newQuery = text;
        if (text.isEmpty()) {
            newQuery = null;
        }

        this.query = newQuery;
        this.rebuildVisible();
        this.adapter.notifyDataSetChanged();
        // The right-hand icon is swapped only when its state has to change: the clear icon appears
        // with the first query character and goes away when the field is emptied.
        if (newQuery == null && this.hasClearIcon(this.searchField)) {
            this.searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search, 0, 0, 0);
        } else if (newQuery != null && !this.hasClearIcon(this.searchField)) {
            this.searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search, 0, R.drawable.cancelicon_on, 0);
        }

    }

    private void rebuildVisible() {
        this.visibleChannels.clear();

        // listIndex records each channel's index in allChannels. onRowMoved relies on it to map
        // filtered positions back, so it is refreshed on every rebuild.
        for (int index = 0; index < this.allChannels.size(); index++) {
            ((Channel)this.allChannels.get(index)).listIndex = index;
        }

        if (this.query != null && !this.query.isEmpty()) {
            // Lowercased in place, so later rebuilds and startsWith see the same lowercase query.
            this.query = this.query.toLowerCase();
            this.filtering = true;

            for (Object item : this.allChannels) {
                Channel channel = (Channel) item;
                // Rows that carry a view (the headers) always stay, so the separator still divides
                // favourites from the rest while filtering.
                if (channel.hasView()) {
                    this.visibleChannels.add(channel);
                } else if (channel.searchTitle.startsWith(this.query)) {
                    this.visibleChannels.add(channel);
                }
            }
        } else {
            // Without a query the adapter shows allChannels in the same order, so drag positions
            // equal positions in allChannels.
            this.visibleChannels.addAll(this.allChannels);
            this.filtering = false;
        }

    }

    private void saveFavorites() {
        try {
            // Favourites are collected in their current on-screen order, so that order becomes the
            // saved order.
            List selected = new ArrayList();
            int count = this.allChannels.size();

            for(int index = 0; index < count; ++index) {
                Channel channel = (Channel)this.allChannels.get(index);
                if (channel.visible) {
                    selected.add(channel);
                }
            }

            // Storage is written only when the selection or its order differs from the current
            // favourites.
            if (!App.dataMan.getFavoriteChannels().equals(selected)) {
                App.dataMan.setFavoriteChannels(selected);
                App.dataMan.storeFavoriteChannels(selected);
                App.debugMode = true;
            }
        } catch (Exception e) {
        }

    }

    private void trackScreen() {
        App.logDebug("Settings: channels");
        App.getAnalytics().setCurrentScreen(this, "Settings: channels", null);
    }

    /**
     * Runs before addHeaders, so only real channels are compared here.
     */
    private void sortChannels(List channels) {
        // Favourites come first, ordered by favouritePosition; the others follow alphabetically by
        // searchTitle.
        Collections.sort(channels, (Channel first, Channel second) -> {
            if (first.visible != second.visible || !first.visible) {
                if (first.visible == second.visible) {
                    return first.searchTitle.compareTo(second.searchTitle);
                } else {
                    return first.visible ? -1 : 1;
                }
            } else if (!(first.favouritePosition > second.favouritePosition)) {
                return -1;
            } else {
                return 1;
            }
        });
    }

    /**
     * Returns true when it emptied a visible, non-empty search, so a back press clears the search
     * instead of leaving the screen.
     */
    public boolean clearSearchIfShown() {
        if (this.searchView == null) {
            return false;
        } else if (this.searchView.getVisibility() == View.VISIBLE && this.searchField.getText().length() > 0) {
            this.hideKeyboard(this.searchField);
            this.searchField.setText("");
            this.searchField.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search, 0, 0, 0);
            this.rebuildVisible();
            this.adapter.notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    public void onClickBack(View view) {
        // The first back press only clears an active search; the next one saves and closes.
        if (!this.clearSearchIfShown()) {
            this.saveFavorites();
            this.finish();
        }
    }

    public void onClickCheck(View view) {
        // The check icon's tag is set to its channel in getView.
        Channel channel = (Channel)view.getTag();
        channel.visible = !channel.visible;
        this.allChannels.remove(channel);
        // Taken after the removal. A new favourite goes at the separator's index (just above it,
        // last among favourites); a removed one goes just below it. Example: [top, A, sep, C],
        // checking C gives [top, A, C, sep].
        int headerIndex = Tools.indexOfIdentity(this.allChannels, this.headerChannel);
        if (channel.visible) {
            this.allChannels.add(headerIndex, channel);
        } else {
            this.allChannels.add(headerIndex + 1, channel);
        }

        this.rebuildVisible();
        this.adapter.notifyDataSetChanged();
    }

    public void onClickRow(View view) {
        try {
            Channel channel = (Channel)view.getTag();
            // A tap on a child without a tag falls back to the row itself, whose tag getView sets
            // to the channel.
            if (channel == null) {
                channel = (Channel)((View)view.getParent()).getTag();
            }

            Intent intent = new Intent(this.getActivity(), ActivityChannel.class);
            intent.putExtra("channelID", channel.channelId);
            this.startActivity(intent);
        } catch (Exception e) {
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Another screen asked every activity to close, so nothing is built.
            if (App.dataMan.finishAll) {
                this.finish();
                return;
            }

            this.setContentView(R.layout.activity_favchannels);
            this.metrics = this.getResources().getDisplayMetrics();
            this.listView = (DragSortListView)this.findViewById(R.id.listview);
            this.listView.setDropListener((from, to) -> {
                onRowMoved(from, to);
            });
            this.favorites = App.dataMan.getFavoriteChannels();
            // This is a copy, so reordering here leaves App.dataMan.channels untouched until
            // favourites are saved.
            this.allChannels = new ArrayList(App.dataMan.channels);
            for (int index = 0; index < this.allChannels.size(); index++) {
                Channel channel = (Channel)this.allChannels.get(index);
                // Membership is taken from the saved favourites list.
                channel.visible = this.favorites.contains(channel);
                if (channel.visible) {
                    // The channel's saved favourite position, which sortChannels orders by.
                    channel.favouritePosition = Tools.indexOfIdentity(this.favorites, channel);
                }
            }

            this.sortChannels(this.allChannels);
            this.addHeaders(this.allChannels);
            // The adapter's backing list starts as the full list.
            this.visibleChannels = new ArrayList(this.allChannels);

            // Numbered after the headers are inserted, so listIndex matches positions in
            // allChannels.
            for (int index = 0; index < this.allChannels.size(); index++) {
                ((Channel)this.allChannels.get(index)).listIndex = index;
            }

            this.adapter = this.new FavChannelAdapter(this, R.layout.row_channel_fav);
            // Changes reach the screen only through the explicit notifyDataSetChanged calls after
            // each edit.
            this.adapter.setNotifyOnChange(false);
            this.listView.setAdapter(this.adapter);
            this.searchView = this.findViewById(R.id.actionbar_input);
            this.searchField = (EditText)this.searchView;
            this.tintEditTextById(R.id.actionbar_input);
            this.searchField.setOnTouchListener((view, event) -> {
                return onSearchTouch(view, event);
            });
            this.searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    // Every keystroke re-filters the list straight away.
                    applyQuery(text.toString());
                }
            });
            this.searchField.setOnEditorActionListener((view, actionId, event) -> {
                return onSearchAction(view, actionId, event);
            });
        } catch (Exception e) {
        }

    }

    @Override
    protected void onDestroy() {
        try {
            // Drops the inflated header views held by the two header channels when the screen goes
            // away.
            this.headerChannel.view = null;
            this.headerTopChannel.view = null;
        } catch (Throwable e) {
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is BACK; only the first press, not auto-repeats, is handled.
        if (keyCode == 4 && event.getRepeatCount() == 0) {
            if (this.clearSearchIfShown()) {
                return true;
            }

            // Favourites are saved before the default handling closes the screen.
            this.saveFavorites();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Covers closing paths that do not pass through the back handlers.
        if (this.isFinishing()) {
            this.saveFavorites();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.trackScreen();
    }

    private class FavChannelAdapter extends ArrayAdapter {
        public FavChannelAdapter(Context context, int resource) {
            // Hands visibleChannels to ArrayAdapter as its backing list, which is why that list is
            // only refilled in place.
            super(context, resource, visibleChannels);
        }

        private View headerViewOf(Channel channel, View convertView, ViewGroup parent) {
            // Header rows reuse the view stored in their channel; convertView is not used.
            return channel.view;
        }

        @Override
        public Channel getItem(int position) {
            return (Channel)visibleChannels.get(position);
        }

        public int channelIndex(Channel channel) {
            return Tools.indexOfIdentity(visibleChannels, channel);
        }

        @Override
        public int getCount() {
            return visibleChannels.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 for header rows and 0 for channel rows, matching the two types from
            // getViewTypeCount, so a recycled header view is never passed to the channel-row
            // branch.
            return ((Channel)visibleChannels.get(position)).hasView() ? 1 : 0;
        }

        @Override
        public int getPosition(Object item) {
            return this.channelIndex((Channel)item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Channel channel = (Channel)visibleChannels.get(position);
            if (channel.hasView()) {
                return this.headerViewOf(channel, convertView, parent);
            } else {
                ViewGroup row;
                if (convertView instanceof ViewGroup) {
                    row = (ViewGroup)convertView;
                } else {
                    row = (ViewGroup)ActivityFavChannels.this.getLayoutInflater().inflate(R.layout.row_channel_fav, parent, false);
                }

                // The row layout must keep the check icon, logo and title as children 0, 1 and 2.
                ImageView checkView = (ImageView)row.getChildAt(0);
                checkView.setTag(channel);
                ImageView logoView = (ImageView)row.getChildAt(1);
                TextView titleView = (TextView)row.getChildAt(2);
                titleView.setText(channel.title);

                try {
                    Bitmap bitmap = App.getChannelBitmap(channel.channelId);
                    if (bitmap != null) {
                        logoView.setImageBitmap(bitmap);
                    } else {
                        // The logo is cleared first so a recycled row does not show the previous
                        // channel's logo while the image loads from imageUrl.
                        logoView.setImageBitmap(null);
                        App.displayImage(logoView, channel.imageUrl, 0, true, null);
                    }
                } catch (Exception e) {
                }

                View grabber = row.findViewById(R.id.row_grabber);
                if (channel.visible) {
                    grabber.setAlpha(1.0F);
                    logoView.setAlpha(1.0F);
                    titleView.setTextColor(ActivityFavChannels.this.getResources().getColor(R.color.darktextcolor));
                    checkView.setImageResource(R.drawable.checkbuttonhl_on);
                } else {
                    grabber.setAlpha(0.625F);
                    logoView.setAlpha(0.75F);
                    titleView.setTextColor(ActivityFavChannels.this.getResources().getColor(R.color.lighttextcolor));
                    checkView.setImageResource(R.drawable.checkbutton_on);
                }

                row.setTag(channel);
                return row;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }
}
