/*
 * Parses the page file of an unpacked journal into two orientation flags and an ordered list of
 * pages, each carrying its background file names keyed by type. read() is the only way to build
 * one; it fills the page list in file order, and getPages() hands back that same list.
 */
package net.lanlemex.viewer.data.model.journal;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.lanlemex.viewer.utils.NetworkUtils;

/**
 * An unpacked journal, read from the page file of its archive:
 * {"portrait": true, "landscape": false, "pages": [{"2pps": false, "backgrounds": {"PORTRAIT": "1.png"}}]}
 */
public class Magazine {
    public static final String PAGE_FILE = "magazine.json";

    private final boolean portraitOrientation;
    private final boolean landscapeOrientation;
    private final List<Page> pages = new ArrayList<>();

    private Magazine(boolean portraitOrientation, boolean landscapeOrientation) {
        this.portraitOrientation = portraitOrientation;
        this.landscapeOrientation = landscapeOrientation;
    }

    /**
     * Reads the page file of the journal unpacked into the given folder.
     */
    public static Magazine read(File journalFolder) throws IOException, JSONException {
        JSONObject json = new JSONObject(NetworkUtils.streamToString(new FileInputStream(new File(journalFolder, PAGE_FILE))));
        // Missing flags default to portrait only.
        Magazine magazine = new Magazine(json.optBoolean("portrait", true), json.optBoolean("landscape", false));
        for (int i = 0; i < json.getJSONArray("pages").length(); i++) {
            JSONObject pageJson = json.getJSONArray("pages").getJSONObject(i);
            Page page = new Page(pageJson.optBoolean("2pps", false));
            // Each page must have a backgrounds object, or a JSONException ends the whole read.
            JSONObject backgrounds = pageJson.getJSONObject("backgrounds");
            // Only keys spelled exactly like a BackgroundType name are kept: for {"PORTRAIT":
            // "1.png", "x": "2.png"} the page stores PORTRAIT as 1.png and ignores x.
            for (Page.BackgroundType type : Page.BackgroundType.values()) {
                if (backgrounds.has(type.name())) {
                    page.setBackgroundFilename(type, backgrounds.getString(type.name()));
                }
            }
            magazine.pages.add(page);
        }
        return magazine;
    }

    public boolean hasPortraitOrientation() {
        return portraitOrientation;
    }

    public boolean hasLandscapeOrientation() {
        return landscapeOrientation;
    }

    public List<Page> getPages() {
        return pages;
    }
}
