/*
 * Picks one of four server thumbnail sizes (200x281, 319x448, 400x562, 638x896) and its matching
 * placeholder drawable for journal covers, based on screen dimensions. A lazily created singleton
 * records the screen's shorter side and a portrait list height once, in its constructor. Its
 * instance methods choose sizes by threshold bands on those fixed values, while the static column
 * method reads landscape dimensions from Settings instead. Each choice comes back as a
 * ThumbnailInfo, whose size getThumbnailUrl turns into a preview address. calculateMaxScale
 * derives a scale divider from the same shorter side and the current aspect ratio.
 */
package net.lanlemex.viewer.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.math.BigDecimal;

import net.lanlemex.viewer.MagazineApplication;
import net.lanlemex.viewer.data.model.server.Journal;
import net.lanlemex.viewer.settings.Settings;
import net.lanlemex.viewer.ui.journal.view.custom_view_pager.Size;
import net.lanlemex.viewer.weeklyfootball.R;

public class JournalThumbnailUtil {

    /**
     * Created on the first getInstance call; every later call returns this object with the metrics
     * it recorded then.
     */
    private static JournalThumbnailUtil instance;

    private static final String EXT_ZIP = ".zip";
    private static final int DEVICE_WIDTH_THRESHOLD_300 = 300;
    private static final int DEVICE_WIDTH_THRESHOLD_400 = 400;
    private static final int DEVICE_WIDTH_THRESHOLD_500 = 500;
    private static final int DEVICE_WIDTH_THRESHOLD_640 = 640;
    private static final int DEVICE_WIDTH_THRESHOLD_800 = 800;
    private static final int DEVICE_WIDTH_THRESHOLD_1400 = 1400;
    private static final int DEVICE_HEIGHT_THRESHOLD_300 = 300;
    private static final int DEVICE_HEIGHT_THRESHOLD_400 = 400;
    private static final int DEVICE_HEIGHT_THRESHOLD_570 = 570;
    private static final int DEVICE_HEIGHT_THRESHOLD_600 = 600;
    /**
     * Read from resources during class initialization, so the application instance must exist
     * before this class is first used.
     */
    private static final int HEIGHT_OFFSET_LANDSCAPE =
            MagazineApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.journals_thumbnail_util_height_offset);
    /**
     * This and DEVICE_HEIGHT_THRESHOLD_570 are compared against calculatedSmallestWidth, in
     * calculateMaxScale and in the landscape band choice.
     */
    private static final int DEVICE_HEIGHT_THRESHOLD_900 = 900;
    /**
     * Margins subtracted from the available space before a thumbnail is tested against it.
     */
    private static final int HEIGHT_OFFSET_TOP_PORTRAIT = 100;
    private static final int HEIGHT_OFFSET_BOTTOM_LANDSCAPE = 100;
    private static final int WIDTH_OFFSET_BOTTOM_LANDSCAPE = 100;

    private static final int SERVER_THUMBNAIL_WIDTH_200 = 200;
    private static final int SERVER_THUMBNAIL_WIDTH_319 = 319;
    private static final int SERVER_THUMBNAIL_WIDTH_400 = 400;
    private static final int SERVER_THUMBNAIL_WIDTH_638 = 638;

    private static final int SERVER_THUMBNAIL_HEIGHT_562 = 562;
    private static final int SERVER_THUMBNAIL_HEIGHT_896 = 896;
    private static final int SERVER_THUMBNAIL_HEIGHT_281 = 281;
    private static final int SERVER_THUMBNAIL_HEIGHT_448 = 448;

    private int calculatedHeightForPortrait;
    /**
     * The screen's shorter side in pixels: the width if built in portrait, the height if in
     * landscape. It is fixed at construction and does not follow later rotation.
     */
    private int calculatedSmallestWidth;
    private boolean isTablet;

    public static JournalThumbnailUtil getInstance() {
        if (instance == null) {
            instance = new JournalThumbnailUtil();
        }

        return instance;
    }

    private JournalThumbnailUtil() {
        final DisplayMetrics dm = new DisplayMetrics();
        final WindowManager wm = (WindowManager) MagazineApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);

        wm.getDefaultDisplay().getMetrics(dm);

        //getting the smallest side of the screen
        if (DeviceUtils.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            calculatedSmallestWidth = dm.widthPixels;
        } else {
            calculatedSmallestWidth = dm.heightPixels;
        }

        // Pixel height of the activity_display_list_height dimension. calculateSizeForTopView uses
        // it to check that a thumbnail fits vertically.
        calculatedHeightForPortrait = MagazineApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.activity_display_list_height);

        isTablet = MagazineApplication.getInstance().isTablet();
    }

    /**
     * Pairs a thumbnail size with the drawable to show for it. columnCount stays 0 unless
     * setColumnCount is called, which here happens only in
     * calculateColumnsCountForBottomAdapterLandscape.
     */
    public static class ThumbnailInfo {
        Size size;
        int resId;
        int columnCount;

        public ThumbnailInfo(Size size, int resId) {
            this.size = size;
            this.resId = resId;
        }

        public Size getSize() {
            return size;
        }

        public int getResId() {
            return resId;
        }

        public int getColumnCount() {
            return columnCount;
        }

        public void setColumnCount(int columnCount) {
            this.columnCount = columnCount;
        }
    }

    public static ThumbnailInfo calculateColumnsCountForBottomAdapterLandscape() {
        int deviceWidthLandscape = Settings.getDeviceWidthLandscape();
        int deviceHeightLandscape = Settings.getDeviceHeightLandscape();

        int thumbnailWidth = SERVER_THUMBNAIL_WIDTH_200;
        int thumbnailHeight = SERVER_THUMBNAIL_HEIGHT_281;
        int resourceId = R.drawable.journal_thumbnail_200_281;

        // Tries 3 columns, then 2. For each count it takes the largest size whose count times
        // width fits in the landscape width minus 100 and whose height fits in the landscape
        // height minus 100, with both comparisons strict.
        int columnCount = 3;
        while (columnCount != 1) {
            // Example: 1280x800 gives 1180 and 700. 3 x 638 = 1914 and 3 x 400 = 1200 are too
            // wide, but 3 x 319 = 957 < 1180 and 448 < 700, so the result is 319x448 with 3
            // columns.
            if ((deviceWidthLandscape - WIDTH_OFFSET_BOTTOM_LANDSCAPE) > (columnCount * SERVER_THUMBNAIL_WIDTH_638) &&
                    (deviceHeightLandscape - HEIGHT_OFFSET_BOTTOM_LANDSCAPE) > SERVER_THUMBNAIL_HEIGHT_896) {

                thumbnailWidth = SERVER_THUMBNAIL_WIDTH_638;
                thumbnailHeight = SERVER_THUMBNAIL_HEIGHT_896;
                resourceId = R.drawable.journal_thumbnail_638_896;
                break;
            } else if ((deviceWidthLandscape - WIDTH_OFFSET_BOTTOM_LANDSCAPE) > (columnCount * SERVER_THUMBNAIL_WIDTH_400) &&
                    (deviceHeightLandscape - HEIGHT_OFFSET_BOTTOM_LANDSCAPE) > SERVER_THUMBNAIL_HEIGHT_562) {

                thumbnailWidth = SERVER_THUMBNAIL_WIDTH_400;
                thumbnailHeight = SERVER_THUMBNAIL_HEIGHT_562;
                resourceId = R.drawable.journal_thumbnail_400_562;
                break;
            } else if ((deviceWidthLandscape - WIDTH_OFFSET_BOTTOM_LANDSCAPE) > (columnCount * SERVER_THUMBNAIL_WIDTH_319) &&
                    (deviceHeightLandscape - HEIGHT_OFFSET_BOTTOM_LANDSCAPE) > SERVER_THUMBNAIL_HEIGHT_448) {

                thumbnailWidth = SERVER_THUMBNAIL_WIDTH_319;
                thumbnailHeight = SERVER_THUMBNAIL_HEIGHT_448;
                resourceId = R.drawable.journal_thumbnail_319_448;
                break;
            } else if ((deviceWidthLandscape - WIDTH_OFFSET_BOTTOM_LANDSCAPE) > (columnCount * SERVER_THUMBNAIL_WIDTH_200) &&
                    (deviceHeightLandscape - HEIGHT_OFFSET_BOTTOM_LANDSCAPE) > SERVER_THUMBNAIL_HEIGHT_281) {

                thumbnailWidth = SERVER_THUMBNAIL_WIDTH_200;
                thumbnailHeight = SERVER_THUMBNAIL_HEIGHT_281;
                resourceId = R.drawable.journal_thumbnail_200_281;
                break;
            }
            // The loop stops once the count reaches 1 without testing it. If nothing fits at 2
            // columns, the initial 200x281 is returned with one column.
            columnCount--;
        }

        final ThumbnailInfo thumbnailInfo = new ThumbnailInfo(new Size(thumbnailWidth, thumbnailHeight), resourceId);
        thumbnailInfo.setColumnCount(columnCount);

        return thumbnailInfo;
    }

    public static String getThumbnailUrl(final Context context, final Size thumbnailSize, final Journal journal) {
        // Removes every ".zip" from the archive name, then fills the preview_url_base format with
        // that name and the size's width and height.
        return context.getString(R.string.preview_url_base, journal.getArchiveName().replace(EXT_ZIP, ""), thumbnailSize.width, thumbnailSize.height);
    }

    public ThumbnailInfo calculateSizeForBottomAdapter() {

        int thumbnailWidth;
        int thumbnailHeight;
        int resourceId;

        // Bands on the shorter side: below 640 gives 200x281, 640 to 800 gives 319x448, above 1400
        // gives 638x896, and 801 to 1400 falls through to 400x562. Example: 720 gives 319x448.
        if (calculatedSmallestWidth < DEVICE_WIDTH_THRESHOLD_640) {

            thumbnailWidth = SERVER_THUMBNAIL_WIDTH_200;
            thumbnailHeight = SERVER_THUMBNAIL_HEIGHT_281;
            resourceId = R.drawable.journal_thumbnail_200_281;

        } else if ((calculatedSmallestWidth <= DEVICE_WIDTH_THRESHOLD_800)) {

            thumbnailWidth = SERVER_THUMBNAIL_WIDTH_319;
            thumbnailHeight = SERVER_THUMBNAIL_HEIGHT_448;
            resourceId = R.drawable.journal_thumbnail_319_448;

        } else if (calculatedSmallestWidth > DEVICE_WIDTH_THRESHOLD_1400) {

            thumbnailWidth = SERVER_THUMBNAIL_WIDTH_638;
            thumbnailHeight = SERVER_THUMBNAIL_HEIGHT_896;
            resourceId = R.drawable.journal_thumbnail_638_896;


        } else {

            thumbnailWidth = SERVER_THUMBNAIL_WIDTH_400;
            thumbnailHeight = SERVER_THUMBNAIL_HEIGHT_562;
            resourceId = R.drawable.journal_thumbnail_400_562;
        }

        return new ThumbnailInfo(new Size(thumbnailWidth, thumbnailHeight), resourceId);
    }

    public ThumbnailInfo calculateSizeForTopView() {

        int thumbnailWidth;
        int thumbnailHeight;
        int resourceId;

        boolean isThumbChanged = false;
        int thumbnailWidthSmall = SERVER_THUMBNAIL_WIDTH_200;
        int thumbnailHeightSmall = SERVER_THUMBNAIL_HEIGHT_281;

        //screen dimensions reduced by a factor of 1.2
        int calculatedSmallestWidthInternal = (int) (calculatedSmallestWidth / 1.2);
        // The int cast truncates, so 1080 / 1.2 gives 900. Both values are divided by 1.2.
        int calculatedHeightForPortraitInternal = (int) (calculatedHeightForPortrait / 1.2);

        // Bands on the reduced width: below 300, 300 to 399, 400 to 499, and 500 or more. Example:
        // a shorter side of 320 reduces to 266, which gives 200x281 with no height check.
        if (calculatedSmallestWidthInternal < DEVICE_WIDTH_THRESHOLD_300) {

            thumbnailWidth = SERVER_THUMBNAIL_WIDTH_200;
            thumbnailHeight = SERVER_THUMBNAIL_HEIGHT_281;
            resourceId = R.drawable.journal_thumbnail_200_281;

        } else if (calculatedSmallestWidthInternal < DEVICE_WIDTH_THRESHOLD_400) {

            thumbnailWidth = SERVER_THUMBNAIL_WIDTH_319;
            thumbnailHeight = SERVER_THUMBNAIL_HEIGHT_448;
            resourceId = R.drawable.journal_thumbnail_319_448;

            // If the reduced list height minus 100 cannot hold the chosen height, the size steps
            // down one level. Here the main fields are set straight to 200x281, so the result is
            // the same either way the return picks.
            if ((calculatedHeightForPortraitInternal - HEIGHT_OFFSET_TOP_PORTRAIT) < thumbnailHeight) {
                thumbnailWidth = thumbnailWidthSmall;
                thumbnailHeight = thumbnailHeightSmall;
                resourceId = R.drawable.journal_thumbnail_200_281;
                isThumbChanged = true;
            }

        } else if (calculatedSmallestWidthInternal < DEVICE_WIDTH_THRESHOLD_500) {
            thumbnailWidth = SERVER_THUMBNAIL_WIDTH_400;
            thumbnailHeight = SERVER_THUMBNAIL_HEIGHT_562;
            resourceId = R.drawable.journal_thumbnail_400_562;

            if ((calculatedHeightForPortraitInternal - HEIGHT_OFFSET_TOP_PORTRAIT) < thumbnailHeight) {
                // In this branch and the next, the step-down size goes into the Small fields,
                // which the return uses when isThumbChanged is set.
                thumbnailWidthSmall = SERVER_THUMBNAIL_WIDTH_319;
                thumbnailHeightSmall = SERVER_THUMBNAIL_HEIGHT_448;
                resourceId = R.drawable.journal_thumbnail_319_448;
                isThumbChanged = true;
            }

        } else {

            thumbnailWidth = SERVER_THUMBNAIL_WIDTH_638;
            thumbnailHeight = SERVER_THUMBNAIL_HEIGHT_896;
            resourceId = R.drawable.journal_thumbnail_638_896;

            // Example: 1080 reduces to 900 and picks 638x896. With a list height of 960, the
            // reduced height is 800, and 800 - 100 = 700 < 896, so 400x562 is returned.
            if ((calculatedHeightForPortraitInternal - HEIGHT_OFFSET_TOP_PORTRAIT) < thumbnailHeight) {
                thumbnailWidthSmall = SERVER_THUMBNAIL_WIDTH_400;
                thumbnailHeightSmall = SERVER_THUMBNAIL_HEIGHT_562;
                resourceId = R.drawable.journal_thumbnail_400_562;
                isThumbChanged = true;
            }
        }

        // When isThumbChanged is true, resourceId already holds the step-down drawable, so only
        // the size has to be chosen here.
        return ((isThumbChanged) ?
                new ThumbnailInfo(new Size(thumbnailWidthSmall, thumbnailHeightSmall), resourceId) :
                new ThumbnailInfo(new Size(thumbnailWidth, thumbnailHeight), resourceId));
    }

    public ThumbnailInfo calculateSizeForAdapterLandscape() {
        // Gets the larger size of the landscape band pair.
        return calculateSizeForTopAdapterLandscape(false);
    }

    public ThumbnailInfo calculateSizeForTopAdapterLandscapeForSide() {
        // Gets the smaller size of the landscape band pair.
        return calculateSizeForTopAdapterLandscape(true);
    }

    public float[] calculateMaxScale() {

        final DisplayMetrics dm = new DisplayMetrics();
        final WindowManager wm = (WindowManager) MagazineApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);

        wm.getDefaultDisplay().getMetrics(dm);

        // The ratio comes from the display metrics at call time, not from the recorded fields, so
        // it is below 1 while the device is in portrait.
        final BigDecimal ratio = new BigDecimal((float) dm.widthPixels / (float) dm.heightPixels);
        // ROUND_CEILING at one decimal always rounds up: 1024x768 gives 1.333..., kept as 1.4.
        float tempScaleRound = ratio.setScale(1, BigDecimal.ROUND_CEILING).floatValue();

        float divider = 1.0f;

        // Only above 900 does the ratio matter: 1.6 or more gives 1.4, 1.4 to 1.6 gives 1.3,
        // otherwise 1.0. Between 571 and 900 the divider is 1.0, between 401 and 570 it is 1.3,
        // and 400 or less gives 1.4. Example: 768 gives 1.0 at any ratio.
        if (calculatedSmallestWidth > DEVICE_HEIGHT_THRESHOLD_900) {

            if (tempScaleRound >= 1.6f) {
                divider = 1.4f;
            } else if (tempScaleRound >= 1.4f && tempScaleRound < 1.6f) {
                divider = 1.3f;
            } else {
                divider = 1.0f;
            }
        }
        else if (calculatedSmallestWidth > DEVICE_HEIGHT_THRESHOLD_570) {
            divider = 1.0f;
        } else if (calculatedSmallestWidth > DEVICE_WIDTH_THRESHOLD_400) {
            divider = 1.3f;
        } else {
            divider = 1.4f;
        }

        // Index 0 is the divider and index 1 the rounded ratio.
        return new float[]{divider, tempScaleRound};
    }

    /**
     * Each band pairs a size with the next smaller one. isSide selects the smaller. At 400 or less
     * both are 200x281.
     */
    private ThumbnailInfo calculateSizeForTopAdapterLandscape(boolean isSide) {

        int thumbnailWidth;
        int thumbnailHeight;
        int resourceId;

        int thumbnailWidthPrev;
        int thumbnailHeightPrev;
        int resourceIdPrev;

        // Bands on the shorter side: above 900 pairs 638x896 with 400x562, 571 to 900 pairs
        // 400x562 with 319x448, and 401 to 570 pairs 319x448 with 200x281.
        if (calculatedSmallestWidth > DEVICE_HEIGHT_THRESHOLD_900) {

            thumbnailWidth = SERVER_THUMBNAIL_WIDTH_638;
            thumbnailHeight = SERVER_THUMBNAIL_HEIGHT_896;
            resourceId = R.drawable.journal_thumbnail_638_896;

            thumbnailWidthPrev = SERVER_THUMBNAIL_WIDTH_400;
            thumbnailHeightPrev = SERVER_THUMBNAIL_HEIGHT_562;
            resourceIdPrev = R.drawable.journal_thumbnail_400_562;

        } else if (calculatedSmallestWidth > DEVICE_HEIGHT_THRESHOLD_570) {

            thumbnailWidth = SERVER_THUMBNAIL_WIDTH_400;
            thumbnailHeight = SERVER_THUMBNAIL_HEIGHT_562;
            resourceId = R.drawable.journal_thumbnail_400_562;

            thumbnailWidthPrev = SERVER_THUMBNAIL_WIDTH_319;
            thumbnailHeightPrev = SERVER_THUMBNAIL_HEIGHT_448;
            resourceIdPrev = R.drawable.journal_thumbnail_319_448;

        } else if (calculatedSmallestWidth > DEVICE_WIDTH_THRESHOLD_400) {

            thumbnailWidth = SERVER_THUMBNAIL_WIDTH_319;
            thumbnailHeight = SERVER_THUMBNAIL_HEIGHT_448;
            resourceId = R.drawable.journal_thumbnail_319_448;

            thumbnailWidthPrev = SERVER_THUMBNAIL_WIDTH_200;
            thumbnailHeightPrev = SERVER_THUMBNAIL_HEIGHT_281;
            resourceIdPrev = R.drawable.journal_thumbnail_200_281;

        } else {
            thumbnailWidth = SERVER_THUMBNAIL_WIDTH_200;
            thumbnailHeight = SERVER_THUMBNAIL_HEIGHT_281;
            resourceId = R.drawable.journal_thumbnail_200_281;

            thumbnailWidthPrev = SERVER_THUMBNAIL_WIDTH_200;
            thumbnailHeightPrev = SERVER_THUMBNAIL_HEIGHT_281;
            resourceIdPrev = R.drawable.journal_thumbnail_200_281;
        }

        if (isSide) {

            return new ThumbnailInfo(new Size(thumbnailWidthPrev, thumbnailHeightPrev), resourceIdPrev);

        } else {
            return new ThumbnailInfo(new Size(thumbnailWidth, thumbnailHeight), resourceId);
        }
    }
}
