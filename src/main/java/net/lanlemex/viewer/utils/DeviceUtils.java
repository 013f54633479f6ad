/*
 * Answers device questions from the application instance and android.os.Build. These are the
 * screen orientation, the Android id, OpenGL ES 2 support, free bytes on external storage, a
 * readable device name, API-level checks and exact matches on two device models.
 */
package net.lanlemex.viewer.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import net.lanlemex.viewer.MagazineApplication;

public class DeviceUtils {

    private static final String DEVICE_MANUFACTURE_MEIZU = "Meizu";
    private static final String DEVICE_MODEL_M353 = "M353";
    private static final String DEVICE_MODEL_RITMIX_RMD_720 = "RMD-720";

    public static int getOrientation() {
        return MagazineApplication.getInstance().getResources().getConfiguration().orientation;
    }

    public static String getId() {
        return Settings.System.getString(MagazineApplication.getInstance().getContentResolver(),
                Settings.System.ANDROID_ID);
    }

    public static boolean isSupportsEs2() {
        ActivityManager activityManager = (ActivityManager) MagazineApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits and the minor in its lower
        // 16, so 0x20000 means ES 2.0 or newer.
        return configurationInfo.reqGlEsVersion >= 0x20000;
    }

    public static long getAvailableBytes() throws IllegalArgumentException {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both factors are widened to long before multiplying. 4096-byte blocks times 1,000,000
        // free blocks is 4,096,000,000, which would overflow int.
        return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model already starts with the manufacturer, the model is used alone to avoid
        // repeating it, and the prefix test is case-sensitive. Example: manufacturer "samsung" and
        // model "GT-I9000" give "Samsung GT-I9000".
        if (model != null && model.startsWith(manufacturer)) {
            return capitalizeDeviceName(model);
        } else {
            return capitalizeDeviceName(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character and leaves the rest as is. Null or empty input gives an
     * empty string.
     */
    private static String capitalizeDeviceName(String string) {
        if (string == null || string.length() == 0) {
            return "";
        }

        char first = string.charAt(0);
        if (Character.isUpperCase(first)) {
            return string;
        } else {
            return Character.toUpperCase(first) + string.substring(1);
        }
    }

    public static boolean isPreJBDevice() {
        // True only below JELLY_BEAN_MR2.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isPostJBDevice() {
        // Strictly above KITKAT, so KITKAT itself gives false.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    public static boolean isMeizu353Device() {
        // Both comparisons are exact and case-sensitive.
        return Build.MANUFACTURER.equals(DEVICE_MANUFACTURE_MEIZU) && Build.MODEL.equals(DEVICE_MODEL_M353);
    }

    public static boolean isRitmixDevice() {
        return Build.MODEL.equals(DEVICE_MODEL_RITMIX_RMD_720);
    }
}
