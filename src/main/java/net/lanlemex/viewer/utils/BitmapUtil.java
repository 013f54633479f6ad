package net.lanlemex.viewer.utils;

public class BitmapUtil {

    /**
     * The largest power of two by which both sides can be divided and still be at least the
     * required size; never below 1.
     */
    public static int calculateInSampleSize(int width, int height, int requiredWidth, int requiredHeight) {
        int inSampleSize = 1;
        while (width / (inSampleSize * 2) >= requiredWidth && height / (inSampleSize * 2) >= requiredHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
