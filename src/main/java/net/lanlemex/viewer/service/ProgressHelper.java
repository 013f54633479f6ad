package net.lanlemex.viewer.service;

/**
 * Download progress runs on a 0-200 scale: downloading fills 0 up to getStartUnpack(), unpacking
 * fills the rest.
 */
public class ProgressHelper {
    public static final int MAX_PROGRESS = 200;
    private static final int START_UNPACK = 180;

    public static int getStartUnpack() {
        return START_UNPACK;
    }

    /**
     * Progress while downloading: the share of the bytes read, scaled to 0..getStartUnpack().
     */
    public static int getDownloadProgress(long bytesRead, long totalBytes) {
        return totalBytes <= 0 ? 0 : (int) (bytesRead * START_UNPACK / totalBytes);
    }

    /**
     * Progress while unpacking: the share of the entries unpacked, scaled to getStartUnpack()..200.
     */
    public static int getUnpackProgress(int entriesDone, int totalEntries) {
        return START_UNPACK + (totalEntries <= 0 ? 0 : entriesDone * (MAX_PROGRESS - START_UNPACK) / totalEntries);
    }
}
