/*
 * Test helpers that make sure a local journal server process answers on the port from the app's
 * catalog_url, then drive the app's own service against it. storeCatalogue loads the server's
 * journal list. download fetches one journal until a broadcast for it carries status 5. Both block
 * the test thread and pump the main looper through MainLooper.idleUntil until the callback or
 * broadcast arrives.
 */
package net.lanlemex.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.lanlemex.viewer.data.model.server.Journal;
import net.lanlemex.viewer.data.model.server.ServerDataJournal;
import net.lanlemex.viewer.service.DownloadStatusUpdateIntent;
import net.lanlemex.viewer.service.LanlemexService;
import net.lanlemex.viewer.service.listeners.LanlemexServiceCallback;
import net.lanlemex.viewer.weeklyfootball.R;

/**
 * Starts the journal server stand-in of stubs/ on the port the app's settings name, unless it runs,
 * and prepares the app's catalogue and downloads through it.
 */
public final class StubJournalServer {

    private StubJournalServer() {
    }

    public static void ensureRunning() throws Exception {
        // The port comes from the catalog URL resource, so the server listens where the app
        // connects. getPort gives -1 when the URL names no port.
        int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.catalog_url)).getPort();
        // A server that already accepts connections on that port is reused.
        if (isRunning(port)) {
            return;
        }
        // Runs stubs/JournalServer.java through the current JVM's java launcher as a single source
        // file, with the data folder and the port as arguments. Output and errors go to
        // target/journal-server.log.
        final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/JournalServer.java", "stubs/data", String.valueOf(port))
                .redirectOutput(new File("target/journal-server.log")).redirectErrorStream(true).start();
        // The process is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Waits up to 300 times 100 ms, about 30 seconds, for the port to accept connections. It
        // returns without an error even if the port never opens.
        for (int i = 0; i < 300 && !isRunning(port); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean isRunning(int port) {
        // Connects with a 500 ms timeout. Any failure counts as not running.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fetches and stores the catalogue, newest first.
     */
    public static List<Journal> storeCatalogue() throws Exception {
        ensureRunning();
        // Filled by the callback on the main looper and polled from the test thread through
        // idleUntil.
        final List<Journal> journals = new ArrayList<>();
        LanlemexService.getInstance().getJournalsFromServer(new LanlemexServiceCallback() {
            @Override
            public void onBannerLoaded(LanlemexService.BannerResponse bannerResponse) {
            }

            @Override
            public void onNetworkJournalsLoaded(ServerDataJournal serverDataJournal) {
                journals.addAll(serverDataJournal.getMap());
            }

            @Override
            public void onNetworkJournalsLoadingFailed(Error error) {
                // Throwing inside the callback fails the test with the service's error.
                throw new AssertionError(error);
            }
        });
        // Waits until at least one journal has arrived. An empty catalogue fails with "timed out".
        MainLooper.idleUntil(() -> !journals.isEmpty());
        return journals;
    }

    /**
     * Downloads and unpacks the journal.
     */
    public static void download(final Journal journal) throws Exception {
        // A one-element array lets the anonymous receiver set a flag that the lambda below reads.
        final boolean[] done = new boolean[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a broadcast for this journal with status 5 sets the flag, and |= keeps it
                // set once it is true.
                done[0] |= DownloadStatusUpdateIntent.getMagId(intent) == journal.getId() && DownloadStatusUpdateIntent.getStatus(intent) == 5;
            }
        };
        // Registered before the download starts, so no status broadcast is missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, DownloadStatusUpdateIntent.filter());
        LanlemexService.getInstance().startJournalDownload(journal);
        MainLooper.idleUntil(() -> done[0]);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
    }
}
