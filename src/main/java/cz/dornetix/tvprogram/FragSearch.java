/*
 * Runs a search screen: the user types a query into the action bar field, and the search or done
 * key starts a background lookup for queries longer than two characters. runSearch searches
 * offline when the device is not online; otherwise it searches online and falls back to the
 * offline search if that finds nothing. showResults splits the shows into those on visible
 * channels and the rest, then rebuilds the shared items list with header rows between the groups,
 * and SearchResultAdapter draws from that list. The last full result list and the query are saved
 * to instance state and restored in onViewCreated, from either the arguments' "state" bundle or
 * the saved state. Tapping the clear icon at the right of the field empties the field and the
 * list.
 */
package cz.dornetix.tvprogram;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.dornetix.tvprogram.model.Channel;
import cz.dornetix.tvprogram.model.Emise;
import cz.dornetix.tvprogram.model.ModelClass;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class FragSearch extends BaseFragment {
	/**
	 * Single backing list for SearchResultAdapter, mixing header placeholders (Emise built around
	 * a view) with show entries; it is cleared and refilled in place so the adapter keeps pointing
	 * at the same list.
	 */
	private final ArrayList items = new ArrayList();
	/**
	 * Unsplit copy of the list last passed to showResults; onSaveInstanceState stores it only
	 * while it is non-null and non-empty, and a search that finds nothing sets it to null.
	 */
	private ArrayList results;
	private ListView listView;
	private EditText searchInput;
	private String query;
	private DisplayMetrics displayMetrics;
	protected SearchResultAdapter adapter;
	private ViewGroup topHeader;
	private TextView favHeader, otherHeader, bottomHeader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys "emise" and "str" are the ones onViewCreated reads back on restore.
		if(results!=null && !results.isEmpty()) {
			outState.putParcelableArrayList("emise", results);
			outState.putString("str", query);
		}
	}

	@Override
	public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
		super.onViewCreated(fragmentView, null);
		displayMetrics = getResources().getDisplayMetrics();
		listView = (ListView) findViewById(R.id.listview);
		listView.setOnItemClickListener((parent, view, position, id) -> openDetail(parent, view, position, id));
		adapter = new SearchResultAdapter();
		listView.setAdapter(adapter);
		searchInput = (EditText) findViewById(R.id.actionbar_input);
		Drawable background = searchInput.getBackground();
		background.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

		try {
			searchInput.setOnTouchListener((v, event) -> onSearchTouch(v, event));
			searchInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Whitespace-only text counts as empty, so "  " removes the clear icon and "
					// a" shows it.
					String str = s.toString().trim();
					if(str.isEmpty()) str = null;
					// Each branch also checks whether the right drawable is already present, so
					// the drawables are only swapped when the empty or non-empty state actually
					// changes, not on every keystroke.
					if(str==null && checkClearIcon(searchInput)) {
						searchInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search, 0, 0, 0);
					} else {
						if(str!=null && !checkClearIcon(searchInput)) {
							searchInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search, 0, R.drawable.cancelicon_on, 0);
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable editable) {
				}

			});
			searchInput.setOnEditorActionListener((v, actionId, event) -> onSearchEditorAction(v, actionId, event));
		} catch (Exception e) {
		}

		// When getArguments() returns a bundle, its "state" entry replaces savedInstanceState entirely, even
		// if that entry is null.
		Bundle args = savedInstanceState;
		if(getArguments()!=null) {
			args = getArguments().getBundle("state");

		}
		// The list is only restored when the bundle holds "emise"; setText then fires the
		// TextWatcher, which shows the clear icon again for a non-empty query.
		if(args!=null) {
			ArrayList<Emise> emise = args.getParcelableArrayList("emise");
			if(emise!=null) {
                this.query = args.getString("str");
                searchInput.setText(query);
				showResults(emise);
			}
		}

	}

	@Override
	public View getProgressView() {
		return findViewById(R.id.work_indicator);
	}

	private boolean checkClearIcon(EditText editText) {
		// getCompoundDrawables returns left, top, right and bottom in that order, so index 2 is
		// the right-hand clear icon.
		return (editText.getCompoundDrawables()[2]!=null);
	}

	private void runSearch(final String query) {
		final BaseActivity activity = (BaseActivity) getActivity();
		// doWork fills foundItems, and onFinish or onError then updates the list or message views
		// from those fields.
		App.runInBackground(activity, 0, new BgRunnable("search") {
			private ArrayList foundItems;
			private boolean networkError;

			@Override
			public void doWork() throws IOException, JSONException {
				if(!DataMan2.isOnline(getActivity())) {
					foundItems = (ArrayList) App.dataMan.searchOffline(query, System.currentTimeMillis());
				} else {
					foundItems = App.dataMan.searchOnline(query, true);
					// A null or empty online result falls back to the offline search at the
					// current time before giving up.
					if(foundItems==null || foundItems.isEmpty()) {
						foundItems = (ArrayList) App.dataMan.searchOffline(query, System.currentTimeMillis());
					}
				}
			}

			@Override
			public void onFinish() {
				// Clearing results also stops onSaveInstanceState from saving the previous list.
				if(foundItems==null || foundItems.isEmpty()) {
					results = null;
					listView.setVisibility(View.GONE);
					findViewById(R.id.noDataMessage).setVisibility(View.VISIBLE);
				} else {
					showResults(foundItems);
				}
			}

			@Override
			public void onError(Throwable e) {
				super.onError(e);
				networkError = Tools.isNetworkError(e);
				// A network error, or no local data at all, hides both the list and the no-data
				// message and shows a snackbar; any other error falls through to onFinish, which
				// then shows the no-data message if nothing was found.
				if(networkError || !App.dataMan.hasLocalData()) {
					listView.setVisibility(View.GONE);
					findViewById(R.id.noDataMessage).setVisibility(View.GONE);
					showSnackbarRes(R.string.data_snackbar_err, (ViewGroup) findViewById(R.id.contentPanel));
				} else onFinish();
			}

		});
	}

	private boolean onSearchEditorAction(TextView view, int actionId, KeyEvent event) {
		// Both the search and done keys are handled and consumed; other actions return false so
		// the default handling continues.
		if(actionId==EditorInfo.IME_ACTION_SEARCH || actionId==EditorInfo.IME_ACTION_DONE) {
			query = searchInput.getText().toString().trim();
			getBaseActivity().hideKeyboard(searchInput);
			// The query field is updated and the keyboard hidden even when nothing is searched;
			// with an empty query nothing else happens.
			if(query.isEmpty()) return true;
			// Length is counted after trimming, so "ab" shows the short-phrase message while "abc"
			// starts a search.
			if(query.length()<=2) { // krátký dotaz
				showMessageRes(R.string.searchPhraseShort);
			} else {
				runSearch(query);
			}
			return true;
		}
		return false;
	}

	private boolean onSearchTouch(View view, MotionEvent event) {
		if(event.getAction()==MotionEvent.ACTION_DOWN) {
			// Hit zone of the clear icon: the touch x must be at least the field's right edge
			// minus 20 dp and the icon width. For example, right 1000, density 2 and icon width 48
			// give a threshold of 1000 - 40 - 48 = 912.
			if(checkClearIcon(searchInput) &&
					event.getRawX()>=searchInput.getRight()-20*displayMetrics.density-searchInput.getCompoundDrawables()[2].getBounds().width()) {
				// A down event in the clear zone is not consumed, so the EditText handles it
				// itself.
				return false;
			}
			// A down event elsewhere on an already focused field shows the keyboard and consumes
			// the event.
			if(searchInput.hasFocus()) {
				showKeyboard(searchInput);
				return true;
			}
		}
		else if(event.getAction()==MotionEvent.ACTION_UP) {
			if(checkClearIcon(searchInput) &&
					event.getRawX()>=searchInput.getRight()-20*displayMetrics.density-searchInput.getCompoundDrawables()[2].getBounds().width()) {
				// zmáèknuto tlaèítko CLEAR
				getBaseActivity().hideKeyboard(searchInput);
				// Clearing the text also fires the TextWatcher; the icon is reset here directly as
				// well.
				searchInput.setText("");
				searchInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search, 0, 0, 0);
				// Empties the displayed rows.
				items.clear();
				adapter.notifyDataSetChanged();
				findViewById(R.id.noDataMessage).setVisibility(View.GONE);
				return true;
			}
		}
		return false;
	}


	private void showResults(ArrayList emise) {
		// Copied before emise is changed by removeAll below, so results keeps every show. The
		// caller's list itself ends up holding only the shows on visible channels.
		results = new ArrayList(emise);
		// Channels are loaded before getChannel is called for each show.
		App.dataMan.loadChannels();
		ArrayList others = new ArrayList();
		for(Object show : emise) {
			Channel channel = App.dataMan.getChannel(((Emise) show).channelId);
			// Shows whose channel is unknown or hidden go into others.
			if(channel==null || !channel.visible) others.add(show);
		}
		emise.removeAll(others);
		items.clear();
		// Each header view is inflated once and reused by later searches; the adapter returns
		// these views unchanged as their rows.
		if (topHeader == null) { // první použití
			topHeader = (ViewGroup) getLayoutInflater().inflate(R.layout.row_channel_fav_headertop, null, false);
			 ((TextView) topHeader.getChildAt(0)).setText(R.string.searchEmpty);
			((TextView) topHeader.getChildAt(1)).setText(R.string.SHOWSOTHERSTATIONS);
		}
		if (favHeader == null) { // první použití
			favHeader = (TextView) getLayoutInflater().inflate(R.layout.row_header_pt, null, false);
			favHeader.setText(R.string.SHOWSFAVSTATIONS);
		}
		if (otherHeader == null) { // první použití
			otherHeader = (TextView) getLayoutInflater().inflate(R.layout.row_header_pt, null, false);
			otherHeader.setText(R.string.SHOWSOTHERSTATIONS);
		}
		if (bottomHeader == null) { // první použití
			bottomHeader = (TextView) getLayoutInflater().inflate(R.layout.row_header, null, false);
		}
		// With only hidden-channel shows, the top header explains that nothing matched and
		// introduces the other stations. With only visible-channel shows, just the favourites
		// header is used. In every other case both sections get headers. For example, 3 visible
		// and 2 hidden shows give [fav header, 3 shows, other header, 2 shows, bottom header],
		// which is 8 rows.
		if (emise.isEmpty() && !others.isEmpty()) {
			items.add(new Emise(topHeader));
			items.addAll(others);
		} else if (!emise.isEmpty() && others.isEmpty()) {
			items.add(new Emise(favHeader));
			items.addAll(emise);
		} else {
			items.add(new Emise(favHeader));
			items.addAll(emise);
			items.add(new Emise(otherHeader));
			items.addAll(others);
		}
		items.add(new Emise(bottomHeader)); // vždy na spodku
		adapter.notifyDataSetChanged();
		listView.setVisibility(View.VISIBLE);
		findViewById(R.id.noDataMessage).setVisibility(View.GONE);
	}


	private void openDetail(AdapterView arg0, View v, int position, long arg3) {
		try {
			// The show comes from the row tag that getView sets on each show row.
			Emise emise = (Emise) v.getTag();
			Intent intent = new Intent(getActivity(), ActivityDetail.class);
			intent.putExtra("channelID", emise.channelId);
			intent.putExtra("showID", emise.emiseId);
			intent.putExtra("title", emise.title);
			startActivity(intent);
		} catch (Exception e) {
		}
	}


	class SearchResultAdapter extends ArrayAdapter<Emise> {

		public SearchResultAdapter() {
			// items is passed to the superclass, but getItem and getCount below read items
			// directly.
			super(FragSearch.this.requireContext(), R.layout.row_search_result, items);
		}


		@Override public Emise getItem(int position) {
			return (Emise) items.get(position);
		}


		public int indexOfItem(Emise station) {
			return items.indexOf(station);
		}


		@Override public int getCount() {
			return items.size();
		}


		/**
		 * Type 1 marks header rows and type 0 marks show rows; with getViewTypeCount returning 2,
		 * the ListView only offers recycled show rows to show rows.
		 */
		@Override public int getItemViewType(int position) {
			Emise emise = (Emise) items.get(position);
			if (emise.hasView())
				return 1;
			else
				return 0;
		}


		@Override public int getPosition(Emise emise) {
			return indexOfItem(emise);
		}


		@Override public int getViewTypeCount() {
			return 2;
		}


		@Override public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup row = null;
			try {
				Emise emise = (Emise) items.get(position);
				// Header rows return their own view and never go through inflation or recycling.
				if (emise.hasView())
					return emise.view;
				if (convertView instanceof ViewGroup)
					row = (ViewGroup) convertView; // recycle
				else {
					row = (ViewGroup) getLayoutInflater().inflate(R.layout.row_search_result, parent, false);
				}
				row.setTag(emise);

				TextView time = (TextView) row.findViewById(R.id.time);
				TextView time2 = (TextView) row.findViewById(R.id.time2);
				TextView station = (TextView) row.findViewById(R.id.stationname);
				TextView name = (TextView) row.findViewById(R.id.name);
				Channel channel = emise.channel;
				// The channel lookup is cached on the show after the first time it is drawn.
				if (channel==null)  {
					channel = App.dataMan.getChannel(emise.channelId);
					emise.channel = channel;
				}
				// Shows on visible channels get a darker title; the others get lighter text
				// throughout.
				if(channel!=null && channel.visible) {
					name.setTextColor(App.darkTextColor);
					time.setTextColor(App.lightTextColor);
					time2.setTextColor(App.lightTextColor);
					station.setTextColor(App.lightTextColor);
				} else {
					name.setTextColor(App.lightTextColor);
					time.setTextColor(App.lightTextColor2);
					time2.setTextColor(App.lightTextColor2);
					station.setTextColor(App.lightTextColor2);
				}
				name.setText(emise.title);
				String channelName = "";
				if(channel!=null) channelName = channel.title;
				station.setText(channelName);
				Date date = emise.getStartDate();
				String dayname = Tools.getDayNameLowerCase(date, true);
				String timeshort = ModelClass.formatShortDate(date);
				String timef = String.format("%s %s", dayname, timeshort);
				time.setText(timef);
				// With a positive duration the row shows "start - end"; otherwise it shows only
				// the start time.
				if(emise.duration>0) {
					time2.setText(ModelClass.formatTime(date)+ " - "+ModelClass.formatTime(emise.getEndDate()));
				} else {
					time2.setText(ModelClass.formatTime(date));
				}
				return row;
			} catch (Exception e) {
			}
			return row;
		}
	}


}
