package net.lanlemex.viewer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import net.lanlemex.viewer.weeklyfootball.R;

/**
 * Starts the journal server stand-in of stubs/ on the port the app's settings name, unless it runs.
 */
public final class StubJournalServer {

    private StubJournalServer() {
    }

    public static void ensureRunning() throws Exception {
        int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.catalog_url)).getPort();
        if (isRunning(port)) {
            return;
        }
        final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/JournalServer.java", "stubs/data", String.valueOf(port))
                .redirectOutput(new File("target/journal-server.log")).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !isRunning(port); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean isRunning(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
