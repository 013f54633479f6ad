/*
 * Computes the size at which an image fits inside a target box while keeping its aspect ratio,
 * with one routine that fits to height first (portrait) and one that fits to width first
 * (landscape).
 */
package net.lanlemex.viewer.utils;

import net.lanlemex.viewer.settings.Settings;
import net.lanlemex.viewer.ui.journal.view.custom_view_pager.Size;

public class TransformationUtil {

    public static Size getInscribedImageSizePortrait(Size imageSize, Size maxTargetSize) {
        int dstHeight = maxTargetSize.height;
        // Example: a 1000x2000 image in a 600x800 box gives width round(1000*800/2000)=400, which
        // fits, so 400x800 is returned.
        int dstWidth = Math.round(1f * imageSize.width * dstHeight / imageSize.height);
        if (dstWidth > maxTargetSize.width) {
            int fixedWidth = maxTargetSize.width;
            int fixedHeight;
            // When the image matches the device portrait size exactly, fixedHeight equals the box
            // height, the check below fails, and the height-fitted size is returned even though it
            // is wider than the box.
            if (Settings.getDeviceHeightPortrait() == imageSize.height && imageSize.width == Settings.getDeviceWidthPortrait()) {
                fixedHeight = maxTargetSize.height;
            } else {
                // Example: a 2000x1000 image in a 600x800 box gives height
                // round(1000*600/2000)=300, so 600x300 is returned.
                fixedHeight = Math.round(1f * imageSize.height * fixedWidth / imageSize.width);
            }
            if (fixedHeight < maxTargetSize.height) {
                return new Size(fixedWidth, fixedHeight);
            }
        }

        return new Size(dstWidth, dstHeight);
    }

    public static Size getInscribedImageSizeLandscape(Size imageSize, Size maxTargetSize) {
        int initialPageWidth = maxTargetSize.width;
        // Example: a 2000x1000 image in a 1200x800 box gives height 600, which fits, so 1200x600
        // is returned.
        int initialPageHeight = Math.round(1f * imageSize.height * initialPageWidth / imageSize.width);
        if (initialPageHeight > maxTargetSize.height) {
            int fixedHeight = maxTargetSize.height;
            int fixedWidth = Math.round(1f * imageSize.width * fixedHeight / imageSize.height);
            if (fixedWidth < maxTargetSize.width) {
                initialPageWidth = fixedWidth;
                initialPageHeight = fixedHeight;
            }
        }
        return new Size(initialPageWidth, initialPageHeight);
    }
}
