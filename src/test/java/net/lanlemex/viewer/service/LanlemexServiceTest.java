/*
 * Exercises the service singleton against the local stub journal server. It covers storing the
 * catalogue, reading journals and series back from the database, downloading with status
 * broadcasts, cancelling, deleting, and the offline error path. The test class is itself the
 * callback for both the server and the database listener interfaces, so results land in its
 * fields. Each test waits by polling the main looper until those fields or the recorded status
 * list change. Before every test the stub server is made to run, and a receiver is registered for
 * download status broadcasts.
 */
package net.lanlemex.viewer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lanlemex.viewer.MainLooper;
import net.lanlemex.viewer.ServerConfiguration;
import net.lanlemex.viewer.StubJournalServer;
import net.lanlemex.viewer.data.model.server.Journal;
import net.lanlemex.viewer.data.model.server.Series;
import net.lanlemex.viewer.data.model.server.ServerDataJournal;
import net.lanlemex.viewer.service.listeners.IGetDatabaseJournals;
import net.lanlemex.viewer.service.listeners.LanlemexServiceCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanlemexServiceTest implements LanlemexServiceCallback, IGetDatabaseJournals {
    /**
     * Holds the status codes from download broadcasts in arrival order, with a repeat of the last
     * code dropped, so a run of progress broadcasts for status 2 records a single 2.
     */
    private final List<Short> statuses = new ArrayList<>();
    /**
     * Set by onNetworkJournalsLoadingFailed; the offline test reads it straight after its call
     * with no idling, so it expects the failure to be reported synchronously.
     */
    private Error error;
    /**
     * Stays null until the database callback delivers journals and series; the read-back test
     * idles the main looper until it is set.
     */
    private Pair<List<Journal>, List<Series>> fromDatabase;

    @Before
    public void setUp() throws Exception {
        // Every test fetches or downloads from the stub server, so it has to be up before anything
        // else runs.
        StubJournalServer.ensureRunning();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                short status = DownloadStatusUpdateIntent.getStatus(intent);
                // The Short taken from the list is unboxed before the comparison, so != compares
                // values. For example, with statuses [1, 2] an incoming 2 leaves the list
                // unchanged, while an incoming 3 appends.
                if (statuses.isEmpty() || statuses.get(statuses.size() - 1) != status) {
                    statuses.add(status);
                }
            }
        }, DownloadStatusUpdateIntent.filter());
    }

    @Test
    public void fetchesStoresAndReadsBackTheCatalogue() throws Exception {
        // The stored catalogue comes back in the order 102, 101, 201, which is not sorted by id,
        // so the tests below pick journals by position.
        List<Journal> journals = StubJournalServer.storeCatalogue();
        assertEquals(Arrays.asList(102L, 101L, 201L), Arrays.asList(journals.get(0).getId(), journals.get(1).getId(), journals.get(2).getId()));
        assertEquals(1038L, journals.get(0).getArchiveSize());
        // The third journal has -1 as its series, the value used for a journal outside any series.
        assertEquals(-1L, journals.get(2).getSeries());
        // After the catalogue is stored, the configuration singleton reads back the new label on
        // and the landscape grid off.
        assertTrue(ServerConfiguration.getInstance().showNewLabel());
        assertFalse(ServerConfiguration.getInstance().useGridViewForLandscape());

        // The database read is asynchronous, and its result arrives through
        // onDatabaseJournalsAndSeriesLoaded, hence the idle loop below.
        LanlemexService.getInstance().getJournalsFromDatabase(this);
        MainLooper.idleUntil(() -> fromDatabase != null);
        assertEquals(3, fromDatabase.first.size());
        assertEquals("Weekly Football", fromDatabase.second.get(0).getName());
        // A freshly stored journal has status -1, which the adapter test labels Download.
        assertEquals(-1, fromDatabase.first.get(0).getDownloadStatus());
    }

    @Test
    public void downloadsUnpacksAndDeletesAJournalKeepingItsStatus() throws Exception {
        final Journal journal = StubJournalServer.storeCatalogue().get(2);
        LanlemexService.getInstance().startJournalDownload(journal);
        // Status 5 is the last code of a finished download. Once it appears, the folded list must
        // hold exactly 1, 2, 3, 5.
        MainLooper.idleUntil(() -> statuses.contains((short) 5));
        assertEquals(Arrays.asList((short) 1, (short) 2, (short) 3, (short) 5), statuses);
        // The unpacked archive must leave page3.png and magazine.json in the journal's directory.
        File folder = LanlemexService.getInstance().getJournalDirectory(journal.getId());
        assertTrue(new File(folder, "page3.png").isFile());
        assertTrue(new File(folder, "magazine.json").isFile());

        // Storing the catalogue again keeps the local status 5 rather than resetting it to -1.
        assertEquals(5, StubJournalServer.storeCatalogue().get(2).getDownloadStatus());

        // No idling follows the delete, so removing the directory and resetting the status both
        // happen within the call.
        LanlemexService.getInstance().deleteJournal(journal);
        assertFalse(folder.exists());
        assertEquals(-1, StubJournalServer.storeCatalogue().get(2).getDownloadStatus());
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesItsFiles() throws Exception {
        Journal journal = StubJournalServer.storeCatalogue().get(0);
        LanlemexService.getInstance().startJournalDownload(journal);
        // Cancel is issued straight after start, before the looper has run.
        LanlemexService.getInstance().cancelJournalDownload(journal);
        // The pause lets work outside the main looper settle; the wait then ends once the last
        // recorded status is -1.
        Thread.sleep(500);
        MainLooper.idleUntil(() -> !statuses.isEmpty() && statuses.get(statuses.size() - 1) == -1);
        // Cancelling removes the whole journal directory and resets the stored status to -1.
        assertFalse(LanlemexService.getInstance().getJournalDirectory(journal.getId()).exists());
        assertEquals(-1, StubJournalServer.storeCatalogue().get(0).getDownloadStatus());
    }

    @Test
    public void answersNoConnectionWhenOffline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, the service finds no connection.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        LanlemexService.getInstance().getJournalsFromServer(this);
        assertEquals(Error.NO_INTERNET_CONNECTION, error);
    }

    /**
     * Banner and network journal results are ignored here; only the failure callback is used, by
     * the offline test.
     */
    @Override
    public void onBannerLoaded(LanlemexService.BannerResponse bannerResponse) {
    }

    @Override
    public void onNetworkJournalsLoaded(ServerDataJournal serverDataJournal) {
    }

    @Override
    public void onNetworkJournalsLoadingFailed(Error error) {
        this.error = error;
    }

    /**
     * Stores the pair the read-back test waits for: first holds the journals, second the series.
     */
    @Override
    public void onDatabaseJournalsAndSeriesLoaded(Pair<List<Journal>, List<Series>> journalAndSeries) {
        fromDatabase = journalAndSeries;
    }

    @Override
    public void onDatabaseJournalsLoaded(List<Journal> journals) {
    }
}
