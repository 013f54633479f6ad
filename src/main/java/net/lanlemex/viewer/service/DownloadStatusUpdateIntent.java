/*
 * Builds and reads the broadcast that carries one journal's id, progress and download status. The
 * sender creates it with the constructor; receivers register with filter() and read the extras
 * through the static getters.
 */
package net.lanlemex.viewer.service;

import android.content.Intent;
import android.content.IntentFilter;

/**
 * The local broadcast that tells a journal's download status and progress (0-200).
 */
public class DownloadStatusUpdateIntent extends Intent {
    public static final String ACTION = "net.lanlemex.viewer.service.DOWNLOAD_STATUS_UPDATE";
    private static final String EXTRA_MAG_ID = "mag_id";
    private static final String EXTRA_PERCENT = "percent";
    private static final String EXTRA_STATUS = "status";

    public DownloadStatusUpdateIntent(long magId, int percent, short status) {
        super(ACTION);
        putExtra(EXTRA_MAG_ID, magId);
        putExtra(EXTRA_PERCENT, percent);
        putExtra(EXTRA_STATUS, status);
    }

    public static IntentFilter filter() {
        return new IntentFilter(ACTION);
    }

    public static long getMagId(Intent intent) {
        // Missing extras read as id -1, progress 0 and status -1, the not-downloaded code.
        return intent.getLongExtra(EXTRA_MAG_ID, -1L);
    }

    public static int getPercent(Intent intent) {
        return intent.getIntExtra(EXTRA_PERCENT, 0);
    }

    public static short getStatus(Intent intent) {
        return intent.getShortExtra(EXTRA_STATUS, (short) -1);
    }
}
