/*
 * Shows the journals list and keeps it current. onCreate asks the service for the stored journals
 * and series. The first result triggers at most one server refresh, and only when a connection
 * exists. Each result rebuilds the views through showJournals. In portrait this is one
 * RecyclerView: a header for the first journal, then rows grouped by series and by year. In
 * landscape it is a pager plus either a grid or a series list, chosen by the server configuration.
 * Download status arrives as local broadcasts while the activity is resumed and is passed to
 * whichever adapters exist. Actions on a journal come back through onTopJournalAction and go to
 * the service or open the reader.
 */
package net.lanlemex.viewer.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lanlemex.viewer.ServerConfiguration;
import net.lanlemex.viewer.data.model.RecyclerObject;
import net.lanlemex.viewer.data.model.server.Journal;
import net.lanlemex.viewer.data.model.server.Series;
import net.lanlemex.viewer.data.model.server.ServerDataJournal;
import net.lanlemex.viewer.service.DownloadStatusUpdateIntent;
import net.lanlemex.viewer.service.LanlemexService;
import net.lanlemex.viewer.service.listeners.IGetDatabaseJournals;
import net.lanlemex.viewer.service.listeners.LanlemexServiceCallback;
import net.lanlemex.viewer.ui.adapters.ComplexRecyclerViewAdapter;
import net.lanlemex.viewer.ui.adapters.JournalsViewAdapterCallback;
import net.lanlemex.viewer.ui.adapters.JournalsViewAdapterHelper;
import net.lanlemex.viewer.ui.adapters.JournalsViewBottomAdapter;
import net.lanlemex.viewer.ui.adapters.JournalsViewLandscapeAdapter;
import net.lanlemex.viewer.ui.adapters.JournalsViewListAdapter;
import net.lanlemex.viewer.utils.CollectionUtilities;
import net.lanlemex.viewer.utils.DeviceUtils;
import net.lanlemex.viewer.utils.JournalThumbnailUtil;
import net.lanlemex.viewer.utils.NetworkUtils;
import net.lanlemex.viewer.weeklyfootball.R;

/**
 * The journals list: the grouped list under the latest journal in portrait, the journals pager with
 * the series rows or the journals grid in landscape.
 */
public class JournalsListActivity extends AppCompatActivity implements IGetDatabaseJournals, LanlemexServiceCallback, JournalsViewAdapterCallback {

    /**
     * The receiver is registered in onResume and removed in onPause, so status broadcasts reach it
     * only while the activity is resumed.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The journal id, percent and status are unpacked from the intent and handled on the
            // main thread.
            onDownloadStatusUpdate(DownloadStatusUpdateIntent.getMagId(intent), DownloadStatusUpdateIntent.getPercent(intent), DownloadStatusUpdateIntent.getStatus(intent));
        }
    };

    /**
     * Replaced by each showJournals call. It starts empty, so a status broadcast before the first
     * load finds no journal and is dropped.
     */
    private List<Journal> journals = new ArrayList<>();
    /**
     * Set on the first database result that goes on to ask the server, so this activity instance
     * requests the server list at most once.
     */
    private boolean refreshRequested;

    /**
     * Only the adapters for the current orientation and layout are created; the others stay null.
     * onDownloadStatusUpdate relies on that to skip them.
     */
    private ComplexRecyclerViewAdapter recyclerAdapter;
    private JournalsViewAdapterHelper topHelper;
    private View topView;
    private JournalsViewLandscapeAdapter landscapeAdapter;
    private JournalsViewListAdapter listAdapter;
    private JournalsViewBottomAdapter gridAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_journals_list);
        ViewPager pager = (ViewPager) findViewById(R.id.journals_view_pager);
        // The null check lets a layout without a pager skip the listener.
        if (pager != null) {
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // landscapeAdapter is assigned in showJournals right before it is set on the
                    // pager, and a pager without an adapter does not scroll.
                    landscapeAdapter.onPageScrolled(position, positionOffset);
                }

                @Override
                public void onPageSelected(int position) {
                    landscapeAdapter.onPageSelected(position);
                }
            });
        }
        // Results come back through the IGetDatabaseJournals callbacks. Only the one that also
        // carries the series builds the list.
        LanlemexService.getInstance().getJournalsFromDatabase(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, DownloadStatusUpdateIntent.filter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onDatabaseJournalsAndSeriesLoaded(Pair<List<Journal>, List<Series>> journalAndSeries) {
        // Stored journals are drawn first. The server refresh, if requested, redraws them when it
        // arrives.
        showJournals(journalAndSeries.first, journalAndSeries.second);
        if (!refreshRequested && NetworkUtils.hasConnection()) {
            refreshRequested = true;
            LanlemexService.getInstance().getJournalsFromServer(this);
        }
    }

    @Override
    public void onDatabaseJournalsLoaded(List<Journal> journals) {
        // The list is shown from onDatabaseJournalsAndSeriesLoaded, which brings the series too.
    }

    @Override
    public void onBannerLoaded(LanlemexService.BannerResponse bannerResponse) {
    }

    @Override
    public void onNetworkJournalsLoaded(ServerDataJournal serverDataJournal) {
        // The server result goes through the same path: the journals come from getMap, together
        // with the server's series.
        showJournals(serverDataJournal.getMap(), serverDataJournal.getSeries());
    }

    @Override
    public void onNetworkJournalsLoadingFailed(LanlemexServiceCallback.Error error) {
        // A missing connection and any other error get different toasts. Whatever list is already
        // shown stays on screen.
        if (error == LanlemexServiceCallback.Error.NO_INTERNET_CONNECTION) {
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.journal_list_cant_load), Toast.LENGTH_LONG).show();
        }
    }

    private void showJournals(List<Journal> journals, List<Series> series) {
        // The list is stored before the empty check, so status lookups always use the latest
        // result, even when nothing is drawn.
        this.journals = journals;
        // An empty list leaves the previous views in place. It also guarantees that
        // journals.get(0) in showPortrait has an element.
        if (journals.isEmpty()) {
            return;
        }
        // Portrait returns early, so in portrait the landscape adapters stay null.
        if (DeviceUtils.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            showPortrait(journals, series);
            return;
        }
        // A new adapter is created on each call, so the server result replaces the pager contents
        // drawn from the stored list.
        landscapeAdapter = new JournalsViewLandscapeAdapter(this, this);
        ((ViewPager) findViewById(R.id.journals_view_pager)).setAdapter(landscapeAdapter);
        landscapeAdapter.updateItems(journals);

        GridView gridView = (GridView) findViewById(R.id.journals_grid_view);
        ListView listView = (ListView) findViewById(R.id.journals_list_view);
        // The configuration flag shows exactly one of the grid and the list.
        boolean useGrid = ServerConfiguration.getInstance().useGridViewForLandscape();
        gridView.setVisibility(useGrid ? View.VISIBLE : View.GONE);
        listView.setVisibility(useGrid ? View.GONE : View.VISIBLE);
        // The grid is sized for the whole landscape width, so it takes the pager's half too.
        findViewById(R.id.journals_view_pager).setVisibility(useGrid ? View.GONE : View.VISIBLE);
        if (useGrid) {
            // The column count and the item sizes come from the same ThumbnailInfo, so the grid's
            // columns and the adapter's thumbnails agree.
            JournalThumbnailUtil.ThumbnailInfo thumbnailInfo = JournalThumbnailUtil.calculateColumnsCountForBottomAdapterLandscape();
            gridView.setNumColumns(thumbnailInfo.getColumnCount());
            gridAdapter = new JournalsViewBottomAdapter(this, this, true, thumbnailInfo);
            gridView.setAdapter(gridAdapter);
            gridAdapter.updateItems(journals);
        } else {
            // The series list gets both the series and the journals grouped by
            // sortedJournalGroups.
            listAdapter = new JournalsViewListAdapter(this, this, false, null);
            listView.setAdapter(listAdapter);
            listAdapter.updateItems(series, CollectionUtilities.sortedJournalGroups(journals, series));
        }
    }

    /**
     * The latest journal on top, then the journals grouped by series, then by year for those in no
     * series.
     */
    private void showPortrait(List<Journal> journals, List<Series> series) {
        // A series id of -1 marks a journal outside any series. Those journals are grouped by year
        // instead.
        List<Journal> journalsInSeries = new ArrayList<>();
        List<Journal> journalsWithoutSeries = new ArrayList<>();
        for (Journal journal : journals) {
            (journal.getSeries() != -1L ? journalsInSeries : journalsWithoutSeries).add(journal);
        }
        // One name map serves both kinds of group: series ids map to the series names, and each
        // year maps to its own digits, such as 2016 to "2016".
        Map<Long, String> groupNames = new HashMap<>();
        for (Series s : series) {
            groupNames.put(s.getId(), s.getName());
        }
        // The groups are copied into a LinkedHashMap so the series groups keep the order from
        // sortedJournalGroups. The year groups are appended after them by putAll.
        HashMap<Long, List<Journal>> groups = new LinkedHashMap<>(CollectionUtilities.sortedJournalGroups(journalsInSeries, series).second);
        HashMap<Long, List<Journal>> years = CollectionUtilities.sortedDateJournalGroups(journalsWithoutSeries);
        for (Long year : years.keySet()) {
            groupNames.put(year, String.valueOf(year));
        }
        groups.putAll(years);

        // The first RecyclerObject argument is the row type: 0 for the single first row that the
        // header view fills, 1 for a group title, and 2 for one journal.
        List<RecyclerObject> objects = new ArrayList<>();
        objects.add(new RecyclerObject(0, null, null));
        for (Map.Entry<Long, List<Journal>> group : groups.entrySet()) {
            // Empty groups get no title row.
            if (!group.getValue().isEmpty()) {
                objects.add(new RecyclerObject(1, groupNames.get(group.getKey()), null));
                for (Journal journal : group.getValue()) {
                    objects.add(new RecyclerObject(2, null, journal));
                }
            }
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.journals_recycler_view);
        // Journal rows take one span each and every other row spans all columns, so each title
        // starts a new line. With 3 columns, a group of 4 journals shows as a row of 3 and then a
        // row of 1.
        final int columns = getResources().getInteger(R.integer.fragment_bottom_journal_list_num_columns);
        GridLayoutManager layoutManager = new GridLayoutManager(this, columns);
        // This is the same list the adapter receives, so a position means the same row for the
        // span lookup and for the adapter.
        final List<RecyclerObject> rows = objects;
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return rows.get(position).getViewType() == 2 ? 1 : columns;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // The header is inflated without attaching it and filled once for the first journal. Later
        // status changes redraw it from onDownloadStatusUpdate.
        topView = getLayoutInflater().inflate(R.layout.journals_view_top, recyclerView, false);
        topHelper = new JournalsViewAdapterHelper(this, this, JournalThumbnailUtil.getInstance().calculateSizeForTopView(), false);
        topHelper.runBaseGetViewMethod(0, topView, journals.get(0));
        // The adapter gets both the flat row list and the group map built above.
        recyclerAdapter = new ComplexRecyclerViewAdapter(this, this, false, null, objects, groups);
        recyclerAdapter.setHeaderView(topView);
        // calcSize gets every journal, not only the grouped rows.
        recyclerAdapter.calcSize(journals);
        recyclerView.setAdapter(recyclerAdapter);
    }

    /**
     * Hands a download status to the shown adapters. The first adapter to see a new status stores
     * it in the shared journal, so the others are refreshed here.
     */
    private void onDownloadStatusUpdate(long journalId, int percent, short status) {
        // The loop does not stop at a match, so with duplicate ids the last matching journal is
        // used.
        Journal journal = null;
        for (Journal j : journals) {
            if (j.getId() == journalId) {
                journal = j;
            }
        }
        // Broadcasts for journals missing from the current list are ignored.
        if (journal == null) {
            return;
        }
        // This is read before any adapter runs. After the first updateItemProgress call the
        // journal already holds the new status, and the comparison would then be false.
        boolean statusChanged = journal.getDownloadStatus() != status;
        if (recyclerAdapter != null) {
            recyclerAdapter.updateItemProgress(journalId, percent, status);
            // An identity check: the header is touched only when the journal is the very object it
            // was filled from. A status change rebuilds the whole header, while a progress-only
            // update just moves its progress.
            if (journal == journals.get(0)) {
                if (statusChanged) {
                    topHelper.runBaseGetViewMethod(0, topView, journal);
                }
                topHelper.updateDownloadProgress((int) journalId, percent, status);
            }
        }
        // The pager adapter always gets the update. The adapters below also redraw all their rows,
        // but only when the status itself changed.
        if (landscapeAdapter != null) {
            landscapeAdapter.updateItemProgress(journalId, percent, status);
        }
        // An empty list adapter is skipped.
        if (listAdapter != null && listAdapter.getCount() > 0) {
            listAdapter.updateItemProgress(journalId, percent, status);
            if (statusChanged) {
                listAdapter.notifyDataSetChanged();
            }
        }
        if (gridAdapter != null) {
            gridAdapter.updateItemProgress(journalId, percent, status);
            if (statusChanged) {
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onTopJournalAction(JournalAction action, Journal journal) {
        // Each action maps to a service call. OPEN starts the reader with a null page, which opens
        // the first page.
        switch (action) {
            case DOWNLOAD:
                LanlemexService.getInstance().startJournalDownload(journal);
                break;
            case CANCEL_DOWNLOAD:
                LanlemexService.getInstance().cancelJournalDownload(journal);
                break;
            case OPEN:
                startActivity(ActivityDisplayJournal.initActivity(journal, null));
                break;
            case DELETE:
                LanlemexService.getInstance().deleteJournal(journal);
                break;
            default:
                // BUY and SUBSCRIBE: every journal of this app offers download.
                break;
        }
    }
}
