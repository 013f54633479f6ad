/*
 * Runs the journal list activity against the stub server and checks its layout for each
 * orientation and server configuration. It then walks the top journal through download, open,
 * delete and cancel using that item's buttons. Each test starts the activity through startList,
 * which keeps the controller so tearDown can shut the activity down. Catalogue loading and
 * downloads finish asynchronously, so checks poll with MainLooper.idleUntil. topButton and
 * actionText return null while the first recycler item is not laid out, which lets them be polled
 * safely.
 */
package net.lanlemex.viewer.ui.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import net.lanlemex.viewer.MainLooper;
import net.lanlemex.viewer.ServerConfiguration;
import net.lanlemex.viewer.StubJournalServer;
import net.lanlemex.viewer.data.model.server.Journal;
import net.lanlemex.viewer.service.LanlemexService;
import net.lanlemex.viewer.ui.adapters.JournalsViewAdapterCallback;
import net.lanlemex.viewer.weeklyfootball.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JournalsListActivityTest {

    /**
     * Set by startList; tearDown uses it, so every test must call startList or tearDown fails on
     * null.
     */
    private ActivityController<JournalsListActivity> controller;

    @Before
    public void setUp() throws Exception {
        StubJournalServer.ensureRunning();
    }

    @After
    public void tearDown() {
        // Paused, the activity stops taking the download broadcasts of later tests.
        controller.pause().stop().destroy();
    }

    private JournalsListActivity startList() {
        controller = Robolectric.buildActivity(JournalsListActivity.class).setup();
        return controller.get();
    }

    private static Button topButton(JournalsListActivity activity, int id) {
        RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.journals_recycler_view);
        // The layout manager or the first child can be missing before binding, so null is returned
        // instead of throwing and the pollers just retry.
        View top = recyclerView.getLayoutManager() == null ? null : recyclerView.getLayoutManager().findViewByPosition(0);
        return top == null ? null : (Button) top.findViewById(id);
    }

    private static String actionText(JournalsListActivity activity) {
        Button action = topButton(activity, R.id.journals_view_adapter_item_button_action);
        return action == null ? null : action.getText().toString();
    }

    @Test
    public void showsTheGroupedCatalogueInPortrait() throws Exception {
        final JournalsListActivity activity = startList();
        final RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.journals_recycler_view);
        // the top journal, the series group with two journals, the 2025 group with one
        MainLooper.idleUntil(() -> recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() == 6);
        // The top item's action must settle on Download, as nothing has been downloaded in this
        // test.
        MainLooper.idleUntil(() -> "Download".equals(actionText(activity)));
    }

    @Test
    @Config(qualifiers = "land")
    public void showsThePagerAndTheSeriesRowsInLandscape() throws Exception {
        JournalsListActivity activity = startList();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.journals_view_pager);
        final ListView listView = (ListView) activity.findViewById(R.id.journals_list_view);
        // The stub catalogue yields three pager pages and one series row.
        MainLooper.idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        assertEquals(1, listView.getAdapter().getCount());
        pager.setCurrentItem(1);
        // After moving to page 1, that page's centre block must be visible.
        assertEquals(View.VISIBLE, pager.getChildAt(1).findViewById(R.id.journals_view_adapter_item_relative_center).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void showsTheGridInLandscapeWhenTheServerAsks() throws Exception {
        // The catalogue is stored, both configuration flags are saved as true and the device goes
        // offline, so the activity builds from the database with the landscape grid requested.
        StubJournalServer.storeCatalogue();
        ServerConfiguration.getInstance().save(true, true);
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(null);

        JournalsListActivity activity = startList();
        final GridView gridView = (GridView) activity.findViewById(R.id.journals_grid_view);
        MainLooper.idleUntil(() -> gridView.getAdapter() != null && gridView.getAdapter().getCount() == 3);
        // In grid mode the list and pager are hidden, and the grid spans the full content width.
        assertEquals(View.GONE, activity.findViewById(R.id.journals_list_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.journals_view_pager).getVisibility());
        assertEquals(activity.findViewById(android.R.id.content).getWidth(), gridView.getWidth());
    }

    @Test
    public void downloadsOpensCancelsAndDeletesAJournal() throws Exception {
        final JournalsListActivity activity = startList();
        MainLooper.idleUntil(() -> "Download".equals(actionText(activity)));

        // The first click downloads the top journal, and its label turns to Read when done.
        topButton(activity, R.id.journals_view_adapter_item_button_action).performClick();
        MainLooper.idleUntil(() -> "Read".equals(actionText(activity)));
        // Clicking Read starts the reader activity.
        topButton(activity, R.id.journals_view_adapter_item_button_action).performClick();
        assertEquals(ActivityDisplayJournal.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        View top = ((RecyclerView) activity.findViewById(R.id.journals_recycler_view)).getLayoutManager().findViewByPosition(0);
        // The close button on a downloaded item deletes it. listFiles returns null when the
        // directory does not exist, so the null check shows the folder is gone.
        top.findViewById(R.id.journals_view_adapter_item_image_button_close).performClick();
        MainLooper.idleUntil(() -> "Download".equals(actionText(activity)));
        assertNull(LanlemexService.getInstance().getJournalDirectory(102).listFiles());

        // The wait only needs the label to leave Download, so the cancel below catches the
        // download while it is in progress.
        topButton(activity, R.id.journals_view_adapter_item_button_action).performClick();
        MainLooper.idleUntil(() -> !"Download".equals(actionText(activity)));
        // A journal with id 102 and most fields null or zero is enough for the cancel action.
        Journal journal = new Journal(102, null, null, null, 0, null, 1, null, false, false, null);
        // The cancel goes straight through the activity's callback instead of a button click.
        activity.onTopJournalAction(JournalsViewAdapterCallback.JournalAction.CANCEL_DOWNLOAD, journal);
        // The pause lets the cancel settle outside the looper before waiting for Download to
        // return.
        Thread.sleep(300);
        MainLooper.idleUntil(() -> "Download".equals(actionText(activity)));
    }
}
