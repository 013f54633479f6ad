/*
 * Reads and writes two values in a private preferences file: whether the tracking consent was
 * accepted, and the time of the last journal list update. It also derives portrait and landscape
 * screen sizes from the current display metrics. Every method reaches the preferences or the
 * resources through MagazineApplication.getInstance(), so that instance must exist before any of
 * them runs.
 */
package net.lanlemex.viewer.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import net.lanlemex.viewer.MagazineApplication;

/**
 * The app's settings, kept in its preferences, and the device's screen sizes.
 */
public class Settings {
    private static final String PREFERENCES = "settings";
    private static final String KEY_APPS_FLYER_DIALOG_ACCEPTED = "apps_flyer_dialog_accepted";
    private static final String KEY_LAST_JOURNAL_UPDATE = "last_journal_update";

    /**
     * The preferences are looked up again on each call. MODE_PRIVATE keeps the file readable by
     * this app only.
     */
    private static SharedPreferences preferences() {
        return MagazineApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean isAppsFlyerDialogAccepted() {
        return preferences().getBoolean(KEY_APPS_FLYER_DIALOG_ACCEPTED, false);
    }

    /**
     * The flag can only be set to true here, never cleared. With apply the disk write happens
     * later, but a read right after already returns true.
     */
    public static void saveAppsFlyerDialogAccepted() {
        preferences().edit().putBoolean(KEY_APPS_FLYER_DIALOG_ACCEPTED, true).apply();
    }

    /**
     * Time in milliseconds of the last journal list update, or -1 when there was none.
     */
    public static long getLastJournalUpdate() {
        // The -1 default lets callers tell "never updated" from any real time.
        return preferences().getLong(KEY_LAST_JOURNAL_UPDATE, -1L);
    }

    public static void saveLastJournalUpdate(long time) {
        preferences().edit().putLong(KEY_LAST_JOURNAL_UPDATE, time).apply();
    }

    private static DisplayMetrics metrics() {
        return MagazineApplication.getInstance().getResources().getDisplayMetrics();
    }

    /**
     * Taking the shorter side gives the portrait width whatever the current rotation, so a
     * 1920x1080 landscape display gives 1080.
     */
    public static int getDeviceWidthPortrait() {
        return Math.min(metrics().widthPixels, metrics().heightPixels);
    }

    public static int getDeviceHeightPortrait() {
        return Math.max(metrics().widthPixels, metrics().heightPixels);
    }

    /**
     * The landscape sizes are the portrait ones swapped, so 1080x1920 in portrait becomes
     * 1920x1080.
     */
    public static int getDeviceWidthLandscape() {
        return getDeviceHeightPortrait();
    }

    public static int getDeviceHeightLandscape() {
        return getDeviceWidthPortrait();
    }
}
