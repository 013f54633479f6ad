/*
 * Unit-tests the helper that binds journal item views, along with the list, recycler and grid
 * adapters that use it. The test class is the adapter callback and records every JournalAction it
 * receives, so clicks can be checked in order. Journals come from journal(), all 1038 bytes and
 * priced, and item views are inflated from the bottom item layout. Tests cover the label and
 * buttons for each download status, the progress text, how grid captions share heights two by two,
 * grouping by series or year, series rows taking progress for their own journals, and recycled
 * views for a journal with no description.
 */
package net.lanlemex.viewer.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.lanlemex.viewer.data.model.RecyclerObject;
import net.lanlemex.viewer.data.model.server.Journal;
import net.lanlemex.viewer.data.model.server.Series;
import net.lanlemex.viewer.ui.journal.view.custom_view_pager.Size;
import net.lanlemex.viewer.utils.CollectionUtilities;
import net.lanlemex.viewer.utils.JournalThumbnailUtil;
import net.lanlemex.viewer.weeklyfootball.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class JournalsViewAdapterHelperTest implements JournalsViewAdapterCallback {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every helper in these tests gets this 200 by 281 thumbnail size with its matching drawable.
     */
    private final JournalThumbnailUtil.ThumbnailInfo thumbnailInfo = new JournalThumbnailUtil.ThumbnailInfo(new Size(200, 281), R.drawable.journal_thumbnail_200_281);
    /**
     * Records each action passed to onTopJournalAction in order; only
     * eachStatusGetsItsLabelAndActions checks it.
     */
    private final List<JournalAction> actions = new ArrayList<>();

    @Override
    public void onTopJournalAction(JournalAction action, Journal journal) {
        actions.add(action);
    }

    private static Journal journal(long id, long series, String date) {
        // Every journal built here is 1038 bytes, priced 1.99 and described; one test builds a
        // journal without a description by hand.
        return new Journal(id, "Journal " + id, "About " + id, id + ".zip", 1038, date, series, "1.99", true, false, null);
    }

    private View item() {
        // Inflating with a parent but attachToRoot false gives the view layout params without
        // adding it to the parent.
        return LayoutInflater.from(context).inflate(R.layout.journals_view_adapter_item_bottom, new FrameLayout(context), false);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void eachStatusGetsItsLabelAndActions() {
        JournalsViewAdapterHelper helper = new JournalsViewAdapterHelper(context, this, thumbnailInfo, false);
        Journal journal = journal(7, 1, "2026-12-01 10:00:00");
        View view = item();
        View action = view.findViewById(R.id.journals_view_adapter_item_button_action);
        View close = view.findViewById(R.id.journals_view_adapter_item_image_button_close);

        // With no status set, the action reads Download, its click reports DOWNLOAD, and close
        // stays invisible.
        helper.runBaseGetViewMethod(1, view, journal);
        assertEquals("Download", text(view, R.id.journals_view_adapter_item_button_action));
        action.performClick();
        assertEquals(View.INVISIBLE, close.getVisibility());

        // Status 1 shows In queue in the size label, hides the action and shows the progress
        // layout; close then reports CANCEL_DOWNLOAD.
        journal.setDownloadStatus((short) 1);
        helper.runBaseGetViewMethod(1, view, journal);
        assertEquals("In queue", text(view, R.id.journals_view_adapter_item_button_size));
        assertEquals(View.INVISIBLE, action.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.journals_view_adapter_item_linear_layout).getVisibility());
        close.performClick();

        // Status 2 hides the size label and shows the progress label.
        journal.setDownloadStatus((short) 2);
        helper.runBaseGetViewMethod(1, view, journal);
        assertEquals(View.VISIBLE, view.findViewById(R.id.journals_view_adapter_item_button_progress).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.journals_view_adapter_item_button_size).getVisibility());

        // Status 3 shows Unpacking… in the size label.
        journal.setDownloadStatus((short) 3);
        helper.runBaseGetViewMethod(1, view, journal);
        assertEquals("Unpacking…", text(view, R.id.journals_view_adapter_item_button_size));

        // Status 5 reads Read: the action then reports OPEN and close reports DELETE, which
        // completes the expected order.
        journal.setDownloadStatus((short) 5);
        helper.runBaseGetViewMethod(1, view, journal);
        assertEquals("Read", text(view, R.id.journals_view_adapter_item_button_action));
        action.performClick();
        close.performClick();
        assertEquals(Arrays.asList(JournalAction.DOWNLOAD, JournalAction.CANCEL_DOWNLOAD, JournalAction.OPEN, JournalAction.DELETE), actions);
    }

    @Test
    public void progressLabelShowsTheDownloadedShareOfTheSize() {
        JournalsViewAdapterHelper helper = new JournalsViewAdapterHelper(context, this, thumbnailInfo, false);
        Journal journal = journal(7, 1, "2026-12-01 10:00:00");
        journal.setDownloadStatus((short) 2);
        View view = item();
        helper.runBaseGetViewMethod(1, view, journal);
        // 1038 bytes count as 1 MB; 90 is half of the download part of the 0-200 scale
        helper.updateDownloadProgress(7, 90, (short) 2);
        // Half of the 1 MB total gives 0.5 of 1 MB.
        assertEquals("0.5 of 1 MB", text(view, R.id.journals_view_adapter_item_button_progress));
    }

    /**
     * Maps each journal to its argument position, the index used to read gridHelper's list of
     * heights.
     */
    private static HashMap<Journal, Integer> indexes(Journal... journals) {
        HashMap<Journal, Integer> indexes = new HashMap<>();
        for (int i = 0; i < journals.length; i++) {
            indexes.put(journals[i], i);
        }
        return indexes;
    }

    /**
     * A helper of the grid items, whose caption heights are 40, 60 and 30 in the order of the indexes.
     */
    private JournalsViewAdapterHelper gridHelper(HashMap<Journal, Integer> indexes) {
        JournalsViewAdapterHelper helper = new JournalsViewAdapterHelper(context, this, thumbnailInfo, false);
        helper.applyBottomAdapterMode(false);
        // setMaxTextViewHeight reads the array by position: 0, then the journal index map, then
        // the caption heights by index.
        helper.setMaxTextViewHeight(new Object[]{0, indexes, new ArrayList<>(Arrays.asList(40, 60, 30))});
        return helper;
    }

    @Test
    public void gridItemsPairTheirHeightsTwoByTwo() {
        Journal first = journal(1, 1, "2026-12-01 10:00:00");
        Journal second = journal(2, 1, "2026-11-01 10:00:00");
        Journal third = journal(3, 1, "2026-10-01 10:00:00");
        HashMap<Journal, Integer> indexes = indexes(first, second, third);
        JournalsViewAdapterHelper helper = gridHelper(indexes);

        int[] heights = new int[3];
        for (Journal journal : Arrays.asList(first, second, third)) {
            View view = item();
            // Each journal is bound at its own index, so its height is taken from its pair in
            // index order.
            helper.runBaseGetViewMethod(indexes.get(journal), view, journal);
            heights[indexes.get(journal)] = ((TextView) view.findViewById(R.id.journals_view_adapter_item_text_view)).getMinHeight();
        }
        // Indexes 0 and 1 pair, and both take max(40, 60) = 60; index 2 has no partner and keeps
        // its own 30.
        assertEquals("[60, 60, 30]", Arrays.toString(heights));
    }

    @Test
    public void groupedListKeysGroupsBySeriesOrYearAndPairsWithinAGroup() {
        Journal first = journal(1, 1, "2026-12-01 10:00:00");
        Journal second = journal(2, 1, "2026-11-01 10:00:00");
        Journal withoutSeries = journal(3, -1, "2025-06-15 10:00:00");
        // Position 0 is the top item, 1 and 4 are group headers, and 2, 3 and 5 are journals.
        // Series 1 is keyed by its id, and the journal without a series by its year, 2025.
        List<RecyclerObject> objects = Arrays.asList(new RecyclerObject(0, null, null),
                new RecyclerObject(1, "Series", null), new RecyclerObject(2, null, first), new RecyclerObject(2, null, second),
                new RecyclerObject(1, "2025", null), new RecyclerObject(2, null, withoutSeries));
        HashMap<Long, List<Journal>> groups = new HashMap<>();
        groups.put(1L, Arrays.asList(first, second));
        groups.put(2025L, Collections.singletonList(withoutSeries));

        HashMap<Journal, Integer> indexes = indexes(first, second, withoutSeries);
        JournalsViewAdapterHelper helper = gridHelper(indexes);

        int[] heights = new int[3];
        // Only journal positions are bound, and each height is stored at the journal's index, not
        // its list position.
        for (int position : new int[]{2, 3, 5}) {
            View view = item();
            helper.runGroupedGetViewMethod(position, view, objects, groups);
            heights[indexes.get((Journal) objects.get(position).getObject())] = ((TextView) view.findViewById(R.id.journals_view_adapter_item_text_view)).getMinHeight();
        }
        // first and second pair within series 1 at 60; withoutSeries is alone in the 2025 group,
        // so it keeps 30 even though it follows them.
        assertEquals("[60, 60, 30]", Arrays.toString(heights));

        // a list that starts with a journal: the first item pairs with the next one
        View view = item();
        // Here the sublist holds only first and second, so position 0 takes max(40, 60) = 60.
        helper.runGroupedGetViewMethod(0, view, objects.subList(2, 4), groups);
        assertEquals(60, ((TextView) view.findViewById(R.id.journals_view_adapter_item_text_view)).getMinHeight());
    }

    @Test
    public void eachSeriesRowTakesTheProgressOfItsOwnJournals() {
        Journal first = journal(1, 1, "2026-12-01 10:00:00");
        List<Series> series = Arrays.asList(new Series(1, "One"), new Series(2, "Two"));
        // The list adapter has one row per series and is fed groups sorted by CollectionUtilities.
        JournalsViewListAdapter adapter = new JournalsViewListAdapter(context, this, false, null);
        adapter.updateItems(series, CollectionUtilities.sortedJournalGroups(Arrays.asList(first, journal(2, 2, "2026-11-01 10:00:00")), series));
        // before any row is built
        adapter.updateItemProgress(1, 0, (short) 1);
        // The update sent before any row existed must pass without error; rows 0 and 1 are then
        // built for series One and Two.
        adapter.getView(0, null, new FrameLayout(context));
        adapter.getView(1, null, new FrameLayout(context));
        // Journal 1 belongs to series 1, so its row takes the update, and the journal object
        // itself ends with status 2.
        adapter.updateItemProgress(1, 0, (short) 2);
        assertEquals(2, first.getDownloadStatus());
    }

    @Test
    public void aJournalWithNoDescriptionOnlineShowsNoOtherJournalInARecycledItem() {
        Journal described = journal(1, 1, "2026-12-01 10:00:00");
        // Same series and size as described, but with a null description.
        Journal bare = new Journal(2, "Journal 2", null, "2.zip", 1038, "2026-11-01 10:00:00", 1, "1.99", true, false, null);
        List<Journal> journals = Arrays.asList(described, bare);
        HashMap<Long, List<Journal>> groups = new HashMap<>();
        groups.put(1L, journals);
        ComplexRecyclerViewAdapter list = new ComplexRecyclerViewAdapter(context, this, false, null,
                Arrays.asList(new RecyclerObject(1, "One", null), new RecyclerObject(2, null, described), new RecyclerObject(2, null, bare)), groups);
        list.calcSize(journals);
        // A single holder of view type 2, the journal type, is rebound across positions to act
        // like a recycled view.
        RecyclerView.ViewHolder holder = list.createViewHolder(new FrameLayout(context), 2);
        list.bindViewHolder(holder, 1);
        // Binding bare into a holder that last showed described hides the item rather than leaving
        // described's content on screen.
        list.bindViewHolder(holder, 2);
        assertEquals(View.INVISIBLE, holder.itemView.getVisibility());
        // Rebinding described shows the item again, so the hidden state does not stick.
        list.bindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.getVisibility());

        JournalsViewBottomAdapter grid = new JournalsViewBottomAdapter(context, this, false, null);
        grid.updateItems(journals);
        // The view from position 0 is passed back as convertView for position 1 and ends up
        // invisible the same way.
        View view = grid.getView(0, null, new FrameLayout(context));
        grid.getView(1, view, new FrameLayout(context));
        assertEquals(View.INVISIBLE, view.getVisibility());
    }
}
