/*
 * Computes the pixel size at which a magazine page image is shown on screen, from fixed server
 * canvas sizes and the device sizes stored in Settings. It returns that size together with the
 * fraction of the canvas width that the page covers.
 */
package net.lanlemex.viewer.utils;

import android.content.res.Configuration;
import android.support.v4.util.Pair;

import net.lanlemex.viewer.settings.Settings;
import net.lanlemex.viewer.ui.journal.view.custom_view_pager.Size;

public class JournalViewerHelper {

    private static final int SERVER_CANVAS_HEIGHT_LANDSCAPE = 748;
    private static final int SERVER_CANVAS_HEIGHT_PORTRAIT = 1004;

    private static final int SERVER_CANVAS_WIDTH_LANDSCAPE = 1024;
    private static final int SERVER_CANVAS_WIDTH_PORTRAIT = 768;


    public static Pair<Size, Float> getInscribedImageSize(int position,
                                                          Size imageSize,
                                                          final boolean twoPagesPerScreenMode,
                                                          final int magazineOrientation,
                                                          final boolean hasLandscapeOrientationOnly,
                                                          final boolean is2PPSpageLandscape) {

        // The canvas is 768x1004 by default and 1024x748 when the magazine is landscape.
        int imageHeightServer = SERVER_CANVAS_HEIGHT_PORTRAIT;
        int imageWidthServerDefault = SERVER_CANVAS_WIDTH_PORTRAIT;

        if (magazineOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            imageHeightServer = SERVER_CANVAS_HEIGHT_LANDSCAPE;
            imageWidthServerDefault = SERVER_CANVAS_WIDTH_LANDSCAPE;
        }

        // Scales the image width to the canvas height, and percentage is that width over the
        // canvas width. Example: a 600x1004 image in a portrait magazine gives 600 and 600 / 768 =
        // 0.78125.
        int imageWidthServer = Math.round((float) imageSize.width * imageHeightServer / imageSize.height);

        int width;
        int height;

        int widthDifference = imageWidthServerDefault - imageWidthServer;
        float percentage = ((float)imageWidthServer / (float)imageWidthServerDefault);

        // Any device orientation other than portrait takes this branch.
        if (DeviceUtils.getOrientation() != Configuration.ORIENTATION_PORTRAIT) {

            // Landscape-only magazines fit the device's landscape height and ignore percentage,
            // unless the page is a two-pages-per-screen landscape page.
            if (hasLandscapeOrientationOnly && !is2PPSpageLandscape) {
                height = Settings.getDeviceHeightLandscape();
                width = Math.round((float) imageSize.width * height / imageSize.height);
            } else {
                width = Settings.getDeviceWidthLandscape();

                if (!twoPagesPerScreenMode) {
                    width *= percentage; //change width to width of real size of preview
                }

                height = Math.round((float) imageSize.height * width / imageSize.width);
            }
        } else {

            width = Settings.getDeviceWidthPortrait();

            if (!twoPagesPerScreenMode) {
                // The compound assignment truncates the float product back to int: 720 x 0.78125 =
                // 562.5 becomes 562.
                width *= percentage; //change width to width of real size of preview
            }

            // Continuing the example, a 600x1004 image at width 562 gives height round(940.4) =
            // 940.
            height = Math.round((float) imageSize.height * width / imageSize.width);

            int deviceHeight = Settings.getDeviceHeightPortrait();
            // If the page is taller than the portrait screen, it is refitted to the device height
            // with its aspect ratio kept. The landscape branch has no such limit.
            if (height > deviceHeight) {
                width = Math.round((float) imageSize.width * deviceHeight / imageSize.height);
                height = deviceHeight;
            }
        }

        return new Pair<>(new Size(width, height), percentage);
    }
}
