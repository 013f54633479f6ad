/*
 * Manages the local catalogue and journal files. Catalogue work runs on one background thread: it
 * fetches the server's JSON, writes it into SQLite in one transaction and reads it back, then
 * posts the results to the main thread. Downloads run one at a time on a second thread; each task
 * streams the archive to a file, unpacks it into the journal's folder and deletes the archive,
 * storing every status change in the database and broadcasting it. The downloads map, guarded by
 * the instance lock, holds the queued or running task for each journal id and lets a cancel stop
 * that task at its next progress report.
 */
package net.lanlemex.viewer.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.lanlemex.viewer.MagazineApplication;
import net.lanlemex.viewer.ServerConfiguration;
import net.lanlemex.viewer.data.model.server.Journal;
import net.lanlemex.viewer.data.model.server.Series;
import net.lanlemex.viewer.data.model.server.ServerDataJournal;
import net.lanlemex.viewer.service.listeners.IGetDatabaseJournals;
import net.lanlemex.viewer.service.listeners.LanlemexServiceCallback;
import net.lanlemex.viewer.utils.Log;
import net.lanlemex.viewer.utils.NetworkUtils;
import net.lanlemex.viewer.weeklyfootball.R;

/**
 * Keeps the catalogue in a local database, fetches it from the journal server, and downloads and
 * unpacks journals one at a time, telling their status through DownloadStatusUpdateIntent.
 */
public class LanlemexService {
    private static final String TABLE_JOURNALS = "journals";
    private static final String TABLE_SERIES = "series";
    private static final String JOURNALS_FOLDER = "journals";
    /**
     * These codes match Journal's downloadStatus values and are what the download_status column
     * and the broadcasts carry.
     */
    private static final short STATUS_ERROR = -2;
    private static final short STATUS_NOT_LOADED = -1;
    private static final short STATUS_QUEUED = 1;
    private static final short STATUS_DOWNLOADING = 2;
    private static final short STATUS_UNPACKING = 3;
    private static final short STATUS_UNPACKED = 5;

    private static LanlemexService instance;

    private final Context context;
    private final SQLiteOpenHelper database;
    /**
     * Results of background work are posted here so that listeners receive them on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread serialises every catalogue fetch, store and read, so a server refresh cannot
     * interleave with a database read.
     */
    private final ExecutorService databaseExecutor = Executors.newSingleThreadExecutor();
    /**
     * A separate single thread runs downloads in the order they were queued, one at a time,
     * without blocking catalogue work.
     */
    private final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Maps a journal id to its queued or running task; it is read and changed only while this
     * object's lock is held.
     */
    private final Map<Long, DownloadTask> downloads = new HashMap<>();

    /**
     * A banner of the journal server. The app loads none.
     */
    public static class BannerResponse {
    }

    /**
     * The service of the running application.
     */
    public static synchronized LanlemexService getInstance() {
        // Rebuilt when the stored context is no longer the current application object, so the
        // returned service is bound to that object.
        if (instance == null || instance.context != MagazineApplication.getInstance()) {
            instance = new LanlemexService(MagazineApplication.getInstance());
        }
        return instance;
    }

    private LanlemexService(Context context) {
        this.context = context;
        this.database = new DatabaseHelper(context);
    }

    /**
     * The folder a journal is unpacked into.
     */
    public File getJournalDirectory(long journalId) {
        // Journal 42 unpacks into files/journals/42 in the app's private storage, next to its
        // archive files/journals/42.zip.
        return new File(new File(context.getFilesDir(), JOURNALS_FOLDER), String.valueOf(journalId));
    }

    private File getArchiveFile(long journalId) {
        return new File(new File(context.getFilesDir(), JOURNALS_FOLDER), journalId + ".zip");
    }

    /**
     * Reads the stored journals, newest published first, and their series in the background.
     */
    public void getJournalsFromDatabase(final IGetDatabaseJournals listener) {
        // Both reads run on the catalogue thread, so they see a finished store rather than one
        // half written.
        databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final List<Journal> journals = readJournals();
                final List<Series> series = readSeries();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both callbacks receive the same lists, in this order, within one
                        // main-thread message.
                        listener.onDatabaseJournalsAndSeriesLoaded(new Pair<>(journals, series));
                        listener.onDatabaseJournalsLoaded(journals);
                    }
                });
            }
        });
    }

    /**
     * Fetches the catalogue from the journal server and stores it, keeping the download statuses.
     */
    public void getJournalsFromServer(final LanlemexServiceCallback callback) {
        // With no connection, the failure is reported at once on the calling thread and nothing is
        // queued.
        if (!NetworkUtils.hasConnection()) {
            callback.onNetworkJournalsLoadingFailed(LanlemexServiceCallback.Error.NO_INTERNET_CONNECTION);
            return;
        }
        databaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.catalog_url)).openConnection();
                    try {
                        // The catalogue URL comes from a string resource; any answer other than
                        // 200 becomes an IOException and is reported as SERVER_ERROR.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException("catalogue answered " + connection.getResponseCode());
                        }
                        storeCatalogue(new JSONObject(NetworkUtils.streamToString(connection.getInputStream())));
                    } finally {
                        connection.disconnect();
                    }
                    // Reads back from the database instead of using the parsed JSON, so the result
                    // carries the download statuses stored locally.
                    final ServerDataJournal serverDataJournal = new ServerDataJournal(readJournals(), readSeries());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onNetworkJournalsLoaded(serverDataJournal);
                        }
                    });
                } catch (IOException | JSONException e) {
                    // Network, HTTP-status and parsing failures all end here; a store rolled back
                    // by an exception leaves the previous catalogue in place.
                    Log.w(e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onNetworkJournalsLoadingFailed(LanlemexServiceCallback.Error.SERVER_ERROR);
                        }
                    });
                }
            }
        });
    }

    private void storeCatalogue(JSONObject catalogue) throws JSONException {
        SQLiteDatabase db = database.getWritableDatabase();
        // All the deletes and writes below commit together or not at all: a missing required field
        // throws a JSONException, which rolls back the transaction and skips the flag save after
        // it.
        db.beginTransaction();
        try {
            // Series are replaced wholesale, while journals are merged row by row below.
            db.delete(TABLE_SERIES, null, null);
            JSONArray series = catalogue.getJSONArray("series");
            for (int i = 0; i < series.length(); i++) {
                ContentValues values = new ContentValues();
                values.put("id", series.getJSONObject(i).getLong("id"));
                values.put("name", series.getJSONObject(i).getString("name"));
                db.insert(TABLE_SERIES, null, values);
            }
            JSONArray journals = catalogue.getJSONArray("journals");
            for (int i = 0; i < journals.length(); i++) {
                JSONObject journal = journals.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("id", journal.getLong("id"));
                values.put("caption", journal.getString("caption"));
                // Optional fields fall back to null, to -1 for no series, or to false; required
                // ones throw.
                values.put("description", journal.optString("description", null));
                values.put("archive_name", journal.getString("archiveName"));
                values.put("archive_size", journal.getLong("archiveSize"));
                values.put("published_date", journal.getString("publishedDate"));
                values.put("series", journal.optLong("series", -1L));
                values.put("price", journal.optString("price", null));
                values.put("metered", journal.optBoolean("metered"));
                values.put("purchased", journal.optBoolean("purchased"));
                JSONArray stores = journal.optJSONArray("stores");
                // The stores array is saved as one comma-separated string: ["a","b"] joins to
                // "a","b" and, once its quotes are stripped, becomes a,b, which readJournals
                // splits back.
                values.put("stores", stores == null ? null : stores.join(",").replace("\"", ""));
                // The update leaves download_status untouched, so known journals keep their
                // status; only when no row matched is the journal inserted as not downloaded.
                if (db.update(TABLE_JOURNALS, values, "id = ?", new String[]{String.valueOf(journal.getLong("id"))}) == 0) {
                    values.put("download_status", STATUS_NOT_LOADED);
                    db.insert(TABLE_JOURNALS, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Reached only after a committed store; absent flags are saved as false.
        ServerConfiguration.getInstance().save(catalogue.optBoolean("showNewLabel"), catalogue.optBoolean("useGridViewForLandscape"));
    }

    private List<Journal> readJournals() {
        List<Journal> journals = new ArrayList<>();
        // Dates are stored as text in yyyy-MM-dd HH:mm:ss form, so descending string order puts
        // the newest first; equal dates fall back to the higher id first.
        Cursor cursor = database.getReadableDatabase().query(TABLE_JOURNALS, null, null, null, null, null, "published_date DESC, id DESC");
        try {
            while (cursor.moveToNext()) {
                String stores = cursor.getString(cursor.getColumnIndexOrThrow("stores"));
                Journal journal = new Journal(cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("caption")),
                        cursor.getString(cursor.getColumnIndexOrThrow("description")),
                        cursor.getString(cursor.getColumnIndexOrThrow("archive_name")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("archive_size")),
                        cursor.getString(cursor.getColumnIndexOrThrow("published_date")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("series")),
                        cursor.getString(cursor.getColumnIndexOrThrow("price")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("metered")) != 0,
                        cursor.getInt(cursor.getColumnIndexOrThrow("purchased")) != 0,
                        TextUtils.isEmpty(stores) ? null : Arrays.asList(stores.split(",")));
                // The status comes from the database rather than the server, so it reflects the
                // last stored download state.
                journal.setDownloadStatus(cursor.getShort(cursor.getColumnIndexOrThrow("download_status")));
                journals.add(journal);
            }
        } finally {
            cursor.close();
        }
        return journals;
    }

    private List<Series> readSeries() {
        List<Series> series = new ArrayList<>();
        Cursor cursor = database.getReadableDatabase().query(TABLE_SERIES, null, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                series.add(new Series(cursor.getLong(cursor.getColumnIndexOrThrow("id")), cursor.getString(cursor.getColumnIndexOrThrow("name"))));
            }
        } finally {
            cursor.close();
        }
        return series;
    }

    /**
     * Queues the journal's download; a journal already queued or downloading is left as it is.
     */
    public void startJournalDownload(Journal journal) {
        DownloadTask task;
        synchronized (this) {
            // A second request for a journal already in the map is ignored, so a journal never has
            // two tasks at once.
            if (downloads.containsKey(journal.getId())) {
                return;
            }
            task = new DownloadTask(journal);
            downloads.put(journal.getId(), task);
            // Broadcasts QUEUED under the lock before the task can start; a fresh task is not
            // cancelled, so publish cannot throw here.
            publish(task, STATUS_QUEUED, 0);
        }
        // The single download thread runs the task after any tasks queued before it.
        downloadExecutor.execute(task);
    }

    /**
     * Stops the journal's download and removes its partial files.
     */
    public void cancelJournalDownload(Journal journal) {
        synchronized (this) {
            // Removing the task first lets a new download of the same journal start at once, while
            // the old task stops at its next publish.
            DownloadTask task = downloads.remove(journal.getId());
            if (task != null) {
                task.cancelled = true;
            }
            // This runs under the same lock that publish holds, so once it has run the cancelled
            // task can store no further status.
            updateStatus(journal.getId(), STATUS_NOT_LOADED, 0);
        }
        // Deletes the folder and the archive whether or not a task existed.
        deleteFiles(journal.getId());
    }

    /**
     * Removes the journal's files.
     */
    public void deleteJournal(Journal journal) {
        // Files go first, then the status returns to not downloaded; any running task is left
        // untouched.
        deleteFiles(journal.getId());
        synchronized (this) {
            updateStatus(journal.getId(), STATUS_NOT_LOADED, 0);
        }
    }

    private void deleteFiles(long journalId) {
        deleteRecursively(getJournalDirectory(journalId));
        deleteRecursively(getArchiveFile(journalId));
    }

    private static void deleteRecursively(File file) {
        // listFiles gives null for a plain file or a missing path, so the recursion stops there; a
        // failed delete, such as on a path that does not exist, is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Stores the status and broadcasts it with the progress.
     */
    private void updateStatus(long journalId, short status, int percent) {
        ContentValues values = new ContentValues();
        values.put("download_status", status);
        // The row is updated before the broadcast, so a receiver that reloads from the database
        // sees the new status; an unknown id updates no row but is still broadcast.
        database.getWritableDatabase().update(TABLE_JOURNALS, values, "id = ?", new String[]{String.valueOf(journalId)});
        LocalBroadcastManager.getInstance(context).sendBroadcast(new DownloadStatusUpdateIntent(journalId, percent, status));
    }

    /**
     * Tells a task's progress; a cancelled task stops here.
     */
    private synchronized void publish(DownloadTask task, short status, int percent) {
        // A task checks its flag only when it reports progress, and this exception unwinds it out
        // of download or unpack.
        if (task.cancelled) {
            throw new CancellationException();
        }
        updateStatus(task.journal.getId(), status, percent);
    }

    private class DownloadTask implements Runnable {
        private final Journal journal;
        private volatile boolean cancelled;

        DownloadTask(Journal journal) {
            this.journal = journal;
        }

        @Override
        public void run() {
            File archive = getArchiveFile(journal.getId());
            try {
                // The steps run in a fixed order: download the archive, unpack it, delete it, then
                // report UNPACKED at 200, but only if none of them failed or was cancelled.
                publish(this, STATUS_DOWNLOADING, 0);
                download(archive);
                unpack(archive, getJournalDirectory(journal.getId()));
                archive.delete();
                publish(this, STATUS_UNPACKED, ProgressHelper.MAX_PROGRESS);
            } catch (CancellationException e) {
                // The cancel has already reset the status, so the task only removes whatever it
                // wrote.
                deleteFiles(journal.getId());
            } catch (IOException | RuntimeException e) {
                Log.w(e);
                deleteFiles(journal.getId());
                try {
                    // A cancel that arrived meanwhile makes publish refuse the error status; that
                    // refusal is logged, and the not-downloaded status from the cancel stands.
                    publish(this, STATUS_ERROR, 0);
                } catch (CancellationException cancelled) {
                    Log.i(cancelled);
                }
            } finally {
                synchronized (LanlemexService.this) {
                    // Only its own entry is removed: after a cancel, a newer task for the same
                    // journal may already sit in the map, and it must stay.
                    if (downloads.get(journal.getId()) == this) {
                        downloads.remove(journal.getId());
                    }
                }
            }
        }

        private void download(File archive) throws IOException {
            // The archive URL is the resource base followed by the journal's archive name.
            URL url = new URL(context.getString(R.string.archive_url_base) + journal.getArchiveName());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + " answered " + connection.getResponseCode());
                }
                // Uses the server's Content-Length when it gives one, and otherwise the
                // catalogue's archive size; with neither, progress stays 0 until the end.
                long total = connection.getContentLength() > 0 ? connection.getContentLength() : journal.getArchiveSize();
                // Creates the journals folder on first use.
                archive.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(archive);
                try {
                    byte[] buffer = new byte[8192];
                    long read = 0;
                    int lastPercent = 0;
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                        read += count;
                        // Maps bytes onto 0-180: 500000 of 1000000 bytes gives 90.
                        int percent = ProgressHelper.getDownloadProgress(read, total);
                        // Broadcasts only when the value changes, so each progress step is sent
                        // once rather than once per 8 KB buffer.
                        if (percent != lastPercent) {
                            publish(this, STATUS_DOWNLOADING, percent);
                            lastPercent = percent;
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        private void unpack(File archive, File folder) throws IOException {
            ZipFile zip = new ZipFile(archive);
            try {
                int done = 0;
                // Unpacking starts at 180, where the download scale ends.
                publish(this, STATUS_UNPACKING, ProgressHelper.getStartUnpack());
                for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = entries.nextElement();
                    File target = new File(folder, entry.getName());
                    if (entry.isDirectory()) {
                        target.mkdirs();
                    } else {
                        // Parent folders are created for file entries too, since an archive need
                        // not list a directory before the files inside it.
                        target.getParentFile().mkdirs();
                        InputStream in = zip.getInputStream(entry);
                        OutputStream out = new FileOutputStream(target);
                        try {
                            byte[] buffer = new byte[8192];
                            for (int count; (count = in.read(buffer)) != -1; ) {
                                out.write(buffer, 0, count);
                            }
                        } finally {
                            in.close();
                            out.close();
                        }
                    }
                    // Reported after every entry: with 10 entries, the fifth gives 180 + 5 * 20 /
                    // 10 = 190, and the last reaches 200.
                    publish(this, STATUS_UNPACKING, ProgressHelper.getUnpackProgress(++done, zip.size()));
                }
            } finally {
                zip.close();
            }
        }
    }

    /**
     * Schema of the two tables; the journal id is the primary key that storeCatalogue matches on.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String NAME = "journals.db";
        private static final int VERSION = 1;

        DatabaseHelper(Context context) {
            super(context, NAME, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_JOURNALS + " (id INTEGER PRIMARY KEY, caption TEXT, description TEXT, "
                    + "archive_name TEXT, archive_size INTEGER, published_date TEXT, series INTEGER, price TEXT, "
                    + "metered INTEGER, purchased INTEGER, stores TEXT, download_status INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_SERIES + " (id INTEGER PRIMARY KEY, name TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops both tables, which loses the stored download statuses, and
            // recreates them empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_JOURNALS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERIES);
            onCreate(db);
        }
    }
}
