/*
 * Holds an immutable pixel width and height, such as a fitted page size.
 */
package net.lanlemex.viewer.ui.journal.view.custom_view_pager;

/**
 * Width and height in pixels.
 */
public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
