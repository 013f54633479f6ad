package net.lanlemex.viewer.data.model.journal;

import java.util.EnumMap;
import java.util.Map;

/**
 * One page of an unpacked journal: its background image file for each orientation and mode.
 */
public class Page {

    public enum BackgroundType {
        PORTRAIT, LANDSCAPE, PORTRAIT_2PPS_MODE, LANDSCAPE_2PPS_MODE
    }

    private final boolean twoPagesPerScreenMode;
    private final Map<BackgroundType, String> backgrounds = new EnumMap<>(BackgroundType.class);

    public Page(boolean twoPagesPerScreenMode) {
        this.twoPagesPerScreenMode = twoPagesPerScreenMode;
    }

    /**
     * Whether the page is shown two pages per screen.
     */
    public boolean is2PPSMode() {
        return twoPagesPerScreenMode;
    }

    public void setBackgroundFilename(BackgroundType type, String filename) {
        backgrounds.put(type, filename);
    }

    /**
     * The file name relative to the journal's folder, or null when the page has none of that type.
     */
    public String getBackgroundFilename(BackgroundType type) {
        return backgrounds.get(type);
    }
}
