/*
 * Opens a single magazine. It loads journals from the database, refreshes the list from the server
 * when the stored update time is stale and a connection exists, and picks which journal to open.
 * If that journal is not yet on the device, it starts a download and shows a progress dialog.
 * Local download-status broadcasts drive the dialog until status 5, which opens
 * ActivityDisplayJournal and finishes this activity. The fields journal, journalToArchive,
 * progressDialog and downloadedJournalSize are shared between the selection steps and the
 * broadcast handler.
 */
package net.lanlemex.viewer.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

import net.lanlemex.viewer.data.model.server.Journal;
import net.lanlemex.viewer.data.model.server.Series;
import net.lanlemex.viewer.data.model.server.ServerDataJournal;
import net.lanlemex.viewer.service.DownloadStatusUpdateIntent;
import net.lanlemex.viewer.service.LanlemexService;
import net.lanlemex.viewer.service.ProgressHelper;
import net.lanlemex.viewer.service.listeners.IGetDatabaseJournals;
import net.lanlemex.viewer.service.listeners.LanlemexServiceCallback;
import net.lanlemex.viewer.settings.Settings;
import net.lanlemex.viewer.utils.NetworkUtils;
import net.lanlemex.viewer.weeklyfootball.R;

public class SingleMagazineActivity extends AppCompatActivity implements IGetDatabaseJournals, LanlemexServiceCallback {

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so status
     * broadcasts sent while the activity is paused are not seen.
     */
    private DownloadBroadcastReceiver downloadReceiver;
    /**
     * Created by showLoadingProgressDialog and then updated or dismissed by
     * onDownloadStatusUpdate.
     */
    private ProgressDialog progressDialog;
    /**
     * Archive size in whole megabytes, never below 1; scales the download percent into the "loaded
     * of total" text.
     */
    private int downloadedJournalSize;
    /**
     * The journal being opened or downloaded; broadcasts are matched against its id.
     */
    private Journal journal;
    /**
     * The previously loaded journal that an accepted update replaces; it is deleted only after the
     * new one reaches status 5.
     */
    private Journal journalToArchive;

    @SuppressLint("AppCompatMethod")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_journal);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        getSupportActionBar().hide();

        downloadReceiver = new DownloadBroadcastReceiver();

        // Asynchronous; the list comes back through onDatabaseJournalsLoaded with this activity as
        // listener.
        LanlemexService.getInstance().getJournalsFromDatabase(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        downloadReceiver.register();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onDatabaseJournalsLoaded(List<Journal> journals) {
        boolean needProcessFromServer;
        // -1 means no time has been stored; otherwise the list counts as current only while the
        // stored time is not earlier than the current clock.
        final long journalsLastUpdateTime = Settings.getLastJournalUpdate();
        final boolean isUpToDate = (journalsLastUpdateTime != -1L)
                && (journalsLastUpdateTime >= Calendar.getInstance().getTimeInMillis());

        // When offline or current, the database list is used as is instead of asking the server.
        if (isUpToDate || !NetworkUtils.hasConnection()) {
            needProcessFromServer = false;
        } else {
            needProcessFromServer = true;
        }

        if (needProcessFromServer) {
            // The answer arrives in onNetworkJournalsLoaded or onNetworkJournalsLoadingFailed.
            LanlemexService.getInstance().getJournalsFromServer(this);
        } else {
            processJournals(journals);
        }

    }

    @Override
    public void onDatabaseJournalsAndSeriesLoaded(Pair<List<Journal>, List<Series>> journalAndSeries) {
    }

    @Override
    public void onBannerLoaded(LanlemexService.BannerResponse bannerResponse) {

    }

    @Override
    public void onNetworkJournalsLoaded(ServerDataJournal serverDataJournal) {
        // Server results go through the same selection as database results.
        processJournals(serverDataJournal.getMap());
    }

    @Override
    public void onNetworkJournalsLoadingFailed(LanlemexServiceCallback.Error error) {
        switch (error) {
            case NO_INTERNET_CONNECTION:
                Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(this, getString(R.string.journal_list_cant_load), Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Picks the journal marked loaded and treats element 0 as the newest. If several are marked
     * loaded, the last one in list order wins; an empty list only shows an error toast.
     */
    private void processJournals(List<Journal> journals) {
        if (journals.size() < 1) {
            Toast.makeText(this, getString(R.string.journal_list_cant_load), Toast.LENGTH_LONG).show();
        } else {
            Journal loadedJournal = null;
            for (Journal j : journals) {
                if (j.isLoaded()) {
                    loadedJournal = j;
                }
            }
            Journal latestJournalInTheChannel = journals.get(0);

            determineBehavior(loadedJournal, latestJournalInTheChannel);

        }
    }

    /**
     * No loaded journal: open or download the newest. The loaded journal equals the newest (by
     * Journal.equals): open it. The loaded journal is older: ask the user whether to update.
     */
    private void determineBehavior(Journal loadedJournal, Journal latestJournal) {
        if (loadedJournal == null) {
            if (latestJournal == null) {
                Toast.makeText(this, getString(R.string.no_journals_in_the_channel), Toast.LENGTH_LONG).show();
                journal = null;
            } else {

                journal = latestJournal;
                startMagazineLoad();
            }
        } else {
            journal = loadedJournal;
            if (loadedJournal.equals(latestJournal)) {
                startMagazineLoad();
            } else {
                askForUpdate(latestJournal);
            }
        }
    }

    private void startMagazineLoad() {
        // 4 and 5: the magazine is already loaded / loaded and unpacked
        if (!(journal.getDownloadStatus() == 4 || journal.getDownloadStatus() == 5)) {
            // The download runs in the service; progress and completion come back as broadcasts
            // handled in onDownloadStatusUpdate.
            LanlemexService.getInstance().startJournalDownload(journal);
            showLoadingProgressDialog(journal);
        } else {
            // Already on the device, so the viewer opens at once and this activity finishes.
            Intent startIntent = ActivityDisplayJournal.initActivity(journal, null);
            finish();
            startActivity(startIntent);
        }
    }

    /**
     * The dialog cannot be dismissed, so one of the buttons always runs. Update keeps the old
     * journal in journalToArchive and switches to the newest. Cancel opens the journal already
     * loaded.
     */
    private void askForUpdate(final Journal latestJournal) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.update_dialog_title);
        builder.setMessage(R.string.update_journal_question);
        builder.setPositiveButton(R.string.update_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                journalToArchive = journal;
                journal = latestJournal;
                startMagazineLoad();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startMagazineLoad();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    private void onDownloadStatusUpdate(long magazineId, int percent, int status) {
        // Broadcasts for other magazines, or before a journal is chosen, are ignored.
        if (journal != null && journal.getId() == magazineId) {
            // -2: download error, 5: all work done
            if (status == -2) {
                Toast.makeText(this, getString(R.string.toast_journal_download_error), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            } else if (status != 5) {
                progressDialog.setProgress(percent);
                // Percent is scaled so that ProgressHelper.getStartUnpack() equals the full
                // archive size. For a 12 MB archive, half of that value gives 6.0 MB.
                double loadedSizeMB = ((double) percent * downloadedJournalSize) / ProgressHelper.getStartUnpack();
                // Rounds to one decimal: 6.04 becomes 60.4, then 60, then 6.0.
                loadedSizeMB = Math.round(loadedSizeMB * 10d) / 10d;
                // Reaching the full size means the download is done and unpacking is under way.
                if (loadedSizeMB >= downloadedJournalSize) {
                    progressDialog.setMessage(getString(R.string.journals_view_adapter_unpacking));
                } else {
                    if (loadedSizeMB < 0) {
                        loadedSizeMB = 0;
                    }
                    progressDialog.setMessage(getString(R.string.downlodDialogMessage) + " " + getString(R.string.journals_view_adapter_item_of, loadedSizeMB, downloadedJournalSize));
                }
            } else {
                // Stores the completion time that onDatabaseJournalsLoaded later compares against
                // the clock.
                Settings.saveLastJournalUpdate(Calendar.getInstance().getTimeInMillis());
                if (journalToArchive != null) {
                    // The old journal is removed only after the new one is complete, so a failed
                    // update still leaves the old copy.
                    LanlemexService.getInstance().deleteJournal(journalToArchive);
                    journalToArchive = null;
                }
                progressDialog.dismiss();

                Intent startIntent = ActivityDisplayJournal.initActivity(journal, null);
                finish();
                startActivity(startIntent);
            }
        }
    }

    private void showLoadingProgressDialog(Journal j) {
        progressDialog = new ProgressDialog(this);

        progressDialog.setTitle(R.string.downlodDialogTitle);
        // Converts the byte count to megabytes; archives small enough to give 0 are shown as 1 so
        // the text never reads "of 0".
        downloadedJournalSize = (int) (j.getArchiveSize() / 1024 / 1024 + 0.5);
        if (downloadedJournalSize == 0) {
            downloadedJournalSize = 1;
        }
        progressDialog.setMessage(getString(R.string.downlodDialogMessage) + " " + getString(R.string.journals_view_adapter_item_of, 0, downloadedJournalSize));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Broadcast percent values are passed straight to setProgress against this maximum.
        progressDialog.setMax(ProgressHelper.MAX_PROGRESS);
        progressDialog.setCancelable(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Hides the numeric "x/y" label; this setter only exists from Honeycomb on.
            progressDialog.setProgressNumberFormat(null);
        }

        progressDialog.show();
    }

    /**
     * Reads percent, status and magazine id from each intent and hands them to
     * onDownloadStatusUpdate. LocalBroadcastManager delivers on the main thread, so the dialog can
     * be touched directly.
     */
    private class DownloadBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int percent = DownloadStatusUpdateIntent.getPercent(intent);
            int status = DownloadStatusUpdateIntent.getStatus(intent);
            long magazineId = DownloadStatusUpdateIntent.getMagId(intent);

            onDownloadStatusUpdate(magazineId, percent, status);
        }

        public void register() {
            IntentFilter filter = DownloadStatusUpdateIntent.filter();
            // Only intents matching the filter from DownloadStatusUpdateIntent reach onReceive.
            LocalBroadcastManager.getInstance(SingleMagazineActivity.this).registerReceiver(this, filter);
        }
    }

}
