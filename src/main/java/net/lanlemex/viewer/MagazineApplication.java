/*
 * Application object that publishes itself through a static accessor when the process starts, sets
 * up the shared image loader with default settings and reports whether the screen is tablet-sized.
 */
package net.lanlemex.viewer;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MagazineApplication extends Application {
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    private static MagazineApplication instance;

    public static MagazineApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance() returns null until this line has run.
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * A tablet is a device whose smallest width is 600 dp or more.
     */
    public boolean isTablet() {
        // A 360 dp phone gives false; a screen 600 dp or wider gives true.
        return getResources().getConfiguration().smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
    }
}
