/*
 * Tests the single magazine flow. On start, the activity either downloads the latest journal under
 * a progress dialog or, when an older one is already downloaded, offers an update; it then opens
 * the reader and finishes. awaitReader is the shared end check, and askForUpdate sets up the
 * update dialog by storing the catalogue and downloading journal 101 first. The offline cases
 * check the toast for a failed download, and that a download status broadcast arriving before any
 * journal is chosen is ignored. tearDown needs the controller that start sets.
 */
package net.lanlemex.viewer.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import net.lanlemex.viewer.MainLooper;
import net.lanlemex.viewer.StubJournalServer;
import net.lanlemex.viewer.data.model.server.Journal;
import net.lanlemex.viewer.service.DownloadStatusUpdateIntent;
import net.lanlemex.viewer.service.LanlemexService;
import net.lanlemex.viewer.settings.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SingleMagazineActivityTest {

    private ActivityController<SingleMagazineActivity> controller;

    @Before
    public void setUp() throws Exception {
        StubJournalServer.ensureRunning();
    }

    @After
    public void tearDown() {
        // Paused, the activity stops taking the download broadcasts of later tests.
        controller.pause().stop().destroy();
    }

    private SingleMagazineActivity start() {
        controller = Robolectric.buildActivity(SingleMagazineActivity.class).setup();
        return controller.get();
    }

    private static Intent awaitReader(final SingleMagazineActivity activity) throws Exception {
        // Polls with peek so the intent is not consumed, then takes it. The reader must be the
        // started activity, and this activity must be finishing.
        MainLooper.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityDisplayJournal.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return intent;
    }

    @Test
    public void firstRunDownloadsTheLatestJournalAndOpensTheReader() throws Exception {
        SingleMagazineActivity activity = start();
        MainLooper.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Intent reader = awaitReader(activity);
        // Journal 102, first in the stub catalogue, reaches the reader as the journal_id extra.
        assertEquals(102L, reader.getLongExtra("journal_id", -1));
        assertTrue(LanlemexService.getInstance().getJournalDirectory(102).isDirectory());
        // The download also records a last-update time above zero.
        assertTrue(Settings.getLastJournalUpdate() > 0);
    }

    private SingleMagazineActivity askForUpdate() throws Exception {
        List<Journal> journals = StubJournalServer.storeCatalogue();
        // Journal 101 is already on disk, so at start the activity shows an alert instead of
        // downloading 102 directly.
        StubJournalServer.download(journals.get(1));
        SingleMagazineActivity activity = start();
        MainLooper.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return activity;
    }

    @Test
    public void updateDownloadsTheLatestAndDeletesTheOldJournal() throws Exception {
        SingleMagazineActivity activity = askForUpdate();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting downloads 102, opens it and removes 101's directory.
        assertEquals(102L, awaitReader(activity).getLongExtra("journal_id", -1));
        assertFalse(LanlemexService.getInstance().getJournalDirectory(101).exists());
    }

    @Test
    public void cancellingTheUpdateOpensTheLoadedJournal() throws Exception {
        SingleMagazineActivity activity = askForUpdate();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining opens the already downloaded 101.
        assertEquals(101L, awaitReader(activity).getLongExtra("journal_id", -1));
    }

    private static void goOffline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
    }

    @Test
    public void aFailedDownloadShowsTheErrorToastAndClosesTheProgressDialog() throws Exception {
        StubJournalServer.storeCatalogue();
        // Journal 102's archive_name is set to missing.zip directly in the journals table, and the
        // device is taken offline, so the download of the latest journal fails.
        SQLiteDatabase database = RuntimeEnvironment.getApplication().openOrCreateDatabase("journals.db", Context.MODE_PRIVATE, null);
        ContentValues missingArchive = new ContentValues();
        missingArchive.put("archive_name", "missing.zip");
        database.update("journals", missingArchive, "id = ?", new String[]{"102"});
        database.close();
        goOffline();

        start();
        // The failure must show the toast and leave the progress dialog dismissed.
        MainLooper.idleUntil(() -> "The journal could not be downloaded".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aDownloadStatusBeforeAnyJournalIsChosenIsIgnored() throws Exception {
        goOffline();
        SingleMagazineActivity activity = start();
        // Offline with no stored catalogue, the list fails to load, so no journal has been chosen
        // when the broadcast arrives.
        MainLooper.idleUntil(() -> "The journal list can't be loaded".equals(ShadowToast.getTextOfLatestToast()));
        // sendBroadcastSync delivers at once on this thread; the test passes as long as handling
        // the broadcast throws nothing.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new DownloadStatusUpdateIntent(102, 0, (short) 2));
    }
}
