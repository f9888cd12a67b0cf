/*
 * Shows the channel list of the main tab and controls the offline download of program data.
 * showChannels puts the channels from App.dataMan between a top and a bottom spacer row, in a
 * HeterogeneousAdapter inside a SwipeRefreshLayout. Data arrives by three background paths, and
 * each one ends in showChannels. loadProgramData runs on first start or when a swipe finds no
 * channels, onRefresh serves a swipe, and loadData does a full reload. The download icon shows
 * whether every channel has program for eight days, and public progress methods update the icon
 * area during a download. The channels list is saved into and restored from the instance state
 * bundle.
 */
package cz.dornetix.tvprogram;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.skocken.efficientadapter.lib.adapter.AbsViewHolderAdapter;
import com.skocken.efficientadapter.lib.adapter.HeterogeneousAdapter;

import cz.dornetix.tools.AsyncTask;
import cz.dornetix.tvprogram.holders.BottomSpacerHolder;
import cz.dornetix.tvprogram.holders.MainRowHolder;
import cz.dornetix.tvprogram.holders.SpacerRowHolder;
import cz.dornetix.tvprogram.model.Channel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FragMainList extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, Runnable
{
    /**
     * Built in onViewCreated; showChannels fills it with the spacer holder classes around the
     * Channel items.
     */
    protected HeterogeneousAdapter adapter;
    protected SwipeRefreshLayout swipeLayout;
    protected RecyclerView recyclerView;
    /**
     * Time of the last showChannels or stale reload, from System.currentTimeMillis; reloadIfStale
     * compares it against 90 seconds.
     */
    public long lastLoadMillis;
    /**
     * One-shot flag read in onViewCreated. The first instance that starts without saved state
     * clears it and loads program data, so later instances do not load again.
     */
    public static boolean loadOnStart;
    /**
     * Last list passed to showChannels or restored from the bundle. While it is null,
     * updateDownloadIcon returns early and onSaveInstanceState saves nothing.
     */
    private List channels;
    private ImageView downloadIcon;
    private ImageView downloadArrow;
    private ProgressBar downloadProgress;
    /**
     * Set when channels were shown since the last onResume. onResume then skips its own icon
     * update and clears the flag.
     */
    private boolean loaded;
    /**
     * True while loadData runs. onRefresh then only stops the refresh spinner, so two fetches
     * never overlap.
     */
    boolean fullReloading = false;
    /**
     * Positive button of the delete dialog: closes the dialog, then deletes the offline data.
     */
    private void onDeleteDataConfirmed(DialogInterface dialog, int which)
    {
        dialog.cancel();
        cancelOfflineDownload();
    }
    private void cancelOfflineDownload()
    {
        // After the delete, data is missing, so the plain offline icon is shown.
        App.dataMan.deleteOfflineData();
        downloadIcon.setImageResource(R.drawable.ic_download_offline);
    }
    /**
     * Positive button of the download dialog. App gets only a weak reference to this fragment, so
     * it does not keep the fragment from being collected.
     */
    private void onDownloadConfirmed(DialogInterface dialog, int which)
    {
        dialog.cancel();
        downloadIcon.setImageResource(R.drawable.ic_download_offline);
        App.getInstance().startDownload(channels, new WeakReference(this));
        App.dataMan.setOfflineMode(true);
    }
    private void onDownloadClick(View view)
    {
        showDownloadDialog();
    }
    @SuppressWarnings("unused")
    private void onChannelClick(AbsViewHolderAdapter adapter, View view, Object item, int position)
    {
        // Opens ActivityChannel with the channelId extra; any failure, such as an item that is not
        // a Channel, is printed and ignored.
        try {
            Channel channel = (Channel) item;
            Intent intent = new Intent(getActivity(), ActivityChannel.class);
            intent.putExtra("channelID", channel.channelId);
            startActivity(intent);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
    /**
     * Picks one of four actions by state, checked in this order. A running download asks to cancel
     * it, and offline mode with no running download restarts the download at once without a
     * dialog. Complete data offers deletion, and otherwise the dialog offers a download.
     */
    private void showDownloadDialog()
    {
        if (App.getInstance().isDownloading()) {
            new AlertDialog.Builder(requireContext()).setMessage("Přerušit stahování programu do režimu offline?").setPositiveButton("Ano", (d,w) -> {
                App.getInstance().cancel();
                d.cancel();
            }).setNegativeButton("Ne", (d,w) -> d.cancel()).show();
        } else if (App.dataMan.isOfflineMode()) {
            this.downloadIcon.setImageResource(R.drawable.ic_download_offline);
            App.getInstance().startDownload(this.channels, new WeakReference(this));
        } else if (App.dataMan.isAllDataDownloaded()) {
            new AlertDialog.Builder(requireContext()).setMessage("Všechna data byla již stažena. Přejete si je smazat?").setPositiveButton("Smazat", (d, w) -> onDeleteDataConfirmed(d, w)).setNegativeButton("Zrušit", (d, w) -> d.cancel()).show();
        } else {
            new AlertDialog.Builder(requireContext()).setMessage("Stáhnout program pro režim offline?").setPositiveButton(Html.fromHtml("<b>Stáhnout</b>"), (d,w) -> onDownloadConfirmed(d, w)).setNegativeButton("Zrušit", (d,w) -> d.cancel()).show();
        }
    }
    private void setupSwipeRefresh(SwipeRefreshLayout swipeLayout)
    {
        // A swipe then calls onRefresh on this fragment.
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_red_dark, android.R.color.holo_orange_dark, android.R.color.holo_red_light, android.R.color.holo_orange_light);
    }
    /**
     * Full first load: shows the progress view, runs getMainActivity().initData() in the
     * background, then fills the list.
     */
    private void loadProgramData()
    {
        setProgressVisible(true);
        App.runInBackground((BaseActivity)getActivity(), 0, new BgRunnable("") {
            @Override
            public void doWork()
            {
                getMainActivity().initData();
            }
            @Override
            public void onFinish()
            {
                // Stops the swipe spinner too, because onRefresh falls back to this method when no
                // channels exist.
                swipeLayout.setRefreshing(false);
                FragMainList.this.setProgressVisible(false);
                // Exceptions from showChannels are swallowed so that the empty check and the
                // pending intent handling below still run.
                try {
                    showChannels(App.dataMan.getChannels());
                } catch (Exception e) {
                }
                if (App.dataMan.getChannels() == null || App.dataMan.getChannels().isEmpty()) {
                    showSnackbarRes(R.string.data_snackbar_err, (ViewGroup) findViewById(R.id.root));
                }
                // Runs after the list is filled, whether or not loading succeeded.
                getMainActivity().handlePendingIntent();
            }
            @Override
            public void onError(Throwable err)
            {
                // Errors take the same finish path, so the progress view is hidden and the
                // snackbar appears when no channels were loaded.
                super.onError(err);
                onFinish();
            }
            @Override
            public boolean isBlocking()
            {
                return true;
            }
        });
    }
    /**
     * Checks offline data in the background and sets the icon: red when every channel has program
     * for each checked day, plain when any is missing. It returns early while a download runs or
     * no channels are known. The loop scans a copy of the channels, so later changes to the field
     * do not reach it.
     */
    private void updateDownloadIcon(final boolean fast)
    {
        if (App.getInstance().isDownloading() || channels == null) {
            return;
        }
        final List<Channel> channelsCopy = new ArrayList<>(channels);
        new AsyncTask<Void, Void, Void>() {
            boolean dataMissing = false;
            @Override
            protected Void doInBackground(Void... params)
            {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_YEAR, -1); //počítáme od včera
                // Eight days from yesterday: with today the 10th, dates 9 through 16 are checked,
                // each formatted by DataMan2.formatDate.
                for (int i = 0; i < 8; i++) {
                    Date now = calendar.getTime();
                    for (Channel channel : channelsCopy) {
                        String date = DataMan2.formatDate(now);
                        if (!App.dataMan.hasProgram(date, channel.channelId)) {
                            dataMissing = true;
                            // Leaves only the channel loop for this day; dataMissing stays true
                            // for the rest of the scan.
                            break;
                        }
                    }
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result)
            {
                updateIcon(result);
            }
            protected void updateIcon(Void result)
            {
                // downloadIcon is null until onViewCreated has run, so the icon is then left
                // alone.
                if (getDownloadIcon() != null) {
                    getDownloadIcon().setImageResource(dataMissing ? R.drawable.ic_download_offline : R.drawable.ic_download_offline_red);
                }
            }
        }.executeOnExecutor(AsyncTask.threadPoolExecutor);
    }
    private ImageView getDownloadIcon()
    {
        return downloadIcon;
    }
    /**
     * Re-shows channels from App.dataMan only when tab 0 is selected and more than 90 000 ms have
     * passed since lastLoadMillis. For a load at time t, a call at t+60 s does nothing and one at
     * t+91 s reloads. Off the main thread it posts this fragment as a Runnable to recyclerView, so
     * run repeats the check on the main thread.
     */
    public void reloadIfStale()
    {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            try {
                if (getMainActivity().isTabSelected(0) && System.currentTimeMillis() - lastLoadMillis > 90 * 1000) {
                    // Stamped before showChannels, so even if showChannels returns early on null
                    // channels, the next try waits another 90 s.
                    lastLoadMillis = System.currentTimeMillis();
                    showChannels(App.dataMan.getChannels());
                }
            } catch (Exception ignore) {
            }
        } else {
            recyclerView.post(this);
        }
    }
    /**
     * Rebuilds all rows as top spacer, one row per channel, then bottom spacer; three channels
     * give five rows at positions 0 to 4. Null input leaves the rows, the channels field and
     * lastLoadMillis unchanged. Afterwards it stores the list, recomputes the icon and sets loaded
     * for onResume.
     */
    public void showChannels(List channels)
    {
        if (channels == null) {
            return;
        }
        adapter.clear();
        adapter.add(SpacerRowHolder.class);
        adapter.addAll(channels);
        adapter.add(BottomSpacerHolder.class);
        adapter.notifyDataSetChanged();
        lastLoadMillis = System.currentTimeMillis();
        this.channels = channels;
        updateDownloadIcon(false);
        loaded = true;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_mainlist, container, false);
    }
    /**
     * Returns the icon area to its idle look and recomputes the icon from the data.
     */
    public void showIdleIcon()
    {
        downloadIcon.setVisibility(View.VISIBLE);
        downloadArrow.setVisibility(View.INVISIBLE);
        downloadProgress.setVisibility(View.INVISIBLE);
        updateDownloadIcon(true);
    }
    /**
     * Shows the arrow and the progress bar at done out of total; startDownloadProgress does the
     * same starting from zero.
     */
    public void updateDownloadProgress(int done, int total)
    {
        downloadArrow.setVisibility(View.VISIBLE);
        downloadProgress.setProgress(done);
        downloadProgress.setMax(total);
        downloadProgress.setVisibility(View.VISIBLE);
    }
    public void startDownloadProgress(int total)
    {
        downloadArrow.setVisibility(View.VISIBLE);
        downloadProgress.setProgress(0);
        downloadProgress.setMax(total);
        downloadProgress.setVisibility(View.VISIBLE);
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // App.debugMode is a one-shot trigger: it is cleared, and a full loadData runs in place of
        // the staleness check.
        if (App.debugMode) {
            App.debugMode = false;
            loadData();
        } else {
            reloadIfStale();
        }
        if (App.getInstance().isDownloading()) {
            // Hands App a weak reference to this instance while a download is running.
            App.getInstance().setListFragment(new WeakReference(this));
        }
        // If loaded is set, showChannels already updated the icon. Clearing it makes the next
        // onResume update the icon unless channels are shown again in between.
        if (!loaded) {
            updateDownloadIcon(false);
        }
        loaded = false;
    }
    @Override
    public void onSaveInstanceState(Bundle out)
    {
        super.onSaveInstanceState(out);
        if (channels != null) {
            // Written under "ch" and read back under the same key in onViewCreated.
            out.putParcelableArrayList("ch", (ArrayList)channels);
        }
    }
    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState)
    {
        super.onViewCreated(fragmentView, null);
        downloadIcon = (ImageView) findViewById(R.id.ic_download);
        downloadArrow = (ImageView) findViewById(R.id.ic_download_arr);
        downloadProgress = (ProgressBar) findViewById(R.id.ic_download_progress);
        {
            downloadIcon.setOnClickListener(this::onDownloadClick);
        }
        ViewGroup root = (ViewGroup) findViewById(R.id.rootContent);
        // The rootContent view is the SwipeRefreshLayout; the RecyclerView is created in code and
        // added as its child.
        swipeLayout = (SwipeRefreshLayout) root;
        setupSwipeRefresh(swipeLayout);
        {
            recyclerView = new RecyclerView(requireContext());
            recyclerView.setHasFixedSize(true);
            swipeLayout.addView(recyclerView);
            {
                // The spinner starts at half the action bar height and ends at 1.5 times it; a 56
                // px bar gives 28 px and 84 px.
                swipeLayout.setProgressViewOffset(false, getResources().getDimensionPixelSize(R.dimen.actionbar_h) / 2, (int)(1.5f * (float)getResources().getDimensionPixelSize(R.dimen.actionbar_h)));
            }
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new HeterogeneousAdapter(new ArrayList()) {
                // Cases 0 and 2 match the values getItemViewType returns for the top and bottom
                // spacer; any other value selects the channel row layout.
                protected int getLayoutResId(int pos)
                {
                    switch (pos) {
                    case 0: return R.layout.row_ab_spacer;
                    case 2: return R.layout.row_ab_spacer_bottom;
                    default: return R.layout.row_mainlist;
                    }
                }
                // Same mapping as getLayoutResId, giving the holder class for each type.
                protected Class getViewHolderClass(int pos)
                {
                    switch (pos) {
                    case 0: return SpacerRowHolder.class;
                    case 2: return BottomSpacerHolder.class;
                    default: return MainRowHolder.class;
                    }
                }
                public int getItemViewType(int position)
                {
                    // Only the first row is the top spacer and only the row at getItemCount() - 1 the
                    // bottom one, matching the order built in showChannels.
                    if (position == 0) {
                        return 0;
                    } else if (position == getItemCount() - 1) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
            };
            adapter.setHasStableIds(false);
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener((adpt, view, item, position) -> onChannelClick(adpt, view, item, position));
        }
        // A bundle under "state" from getArguments() wins over savedInstanceState. Restored channels are
        // shown without any fetch.
        Bundle b = getArguments() != null ? getArguments().getBundle("state") : savedInstanceState;
        // Even when the bundle holds no "ch" list, the icon check runs (and returns early on null
        // channels) and loaded is set.
        if (b != null) {
            ArrayList<Channel> ch = b.getParcelableArrayList("ch");
            channels = ch;
            if (channels != null) {
                showChannels(channels);
            }
            updateDownloadIcon(false);
            loaded = true;
        } else if (loadOnStart) {
            loadOnStart = false;
            loadProgramData();
        }
    }
    @Override
    public void onRefresh()
    {
        if (fullReloading) {
            swipeLayout.setRefreshing(false);
            return;
        }
        // With no channels yet there is nothing to refresh, so the full initial load runs instead.
        if (App.dataMan.getChannels() == null || App.dataMan.getChannels().isEmpty()) {
            loadProgramData();
            return;
        }
        App.runInBackground((BaseActivity)getActivity(), 0, new BgRunnable("refresh") {
            @Override
            public void doWork()
            {
                // Downloads programs for all known channel ids, then loads programs for the
                // channels.
                App.dataMan.downloadPrograms(null, Tools.joinChannelIds(App.dataMan.getChannels()), null, -1);
                App.dataMan.loadPrograms(App.dataMan.getChannels(), null);
            }
            @Override
            public void onFinish()
            {
                // Success and failure end the same way: the spinner stops and the current channels
                // are shown.
                swipeLayout.setRefreshing(false);
                showChannels(App.dataMan.getChannels());
            }
            @Override
            public void onError(Throwable err)
            {
                swipeLayout.setRefreshing(false);
                showChannels(App.dataMan.getChannels());
            }
            @Override
            public boolean isBlocking()
            {
                return false;
            }
        });
    }
    @Override
    public View getProgressView()
    {
        return findViewById(R.id.work_indicator);
    }
    @Override
    public void run()
    {
        //volané cez post z reloadIfStale mimo hlavného vlákna
        reloadIfStale();
    }
    @Override
    void loadData()
    {
        // Set before the task starts and cleared in both onFinish and onError, so a failed reload
        // does not leave swipe refresh blocked.
        fullReloading = true;
        App.runInBackground((BaseActivity)getActivity(), 0, new BgRunnable("full-reload") {
            @Override
            public void doWork()
            {
                App.dataMan.downloadPrograms(null, Tools.joinChannelIds(App.dataMan.getChannels()), null, -1);
                App.dataMan.loadPrograms(App.dataMan.getChannels(), null);
            }
            @Override
            public void onFinish()
            {
                fullReloading = false;
                showChannels(App.dataMan.getChannels());
                // Tells the main activity on success and on error alike.
                getMainActivity().onFullReloadDone();
            }
            @Override
            public void onError(Throwable err)
            {
                fullReloading = false;
                showChannels(App.dataMan.getChannels());
                getMainActivity().onFullReloadDone();
            }
            @Override
            public boolean isBlocking()
            {
                return true;
            }
        });
    }
}
