/*
 * Persists two boolean display flags in a private preferences file and reads them back on demand,
 * so the values last across restarts. One lazily created instance is shared, and every call
 * fetches the preferences through the application object, so MagazineApplication must have started
 * first.
 */
package net.lanlemex.viewer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The display flags that the journal server sends with the catalogue. They are kept in the
 * preferences, so they hold offline.
 */
public class ServerConfiguration {
    private static final String PREFERENCES = "server_configuration";
    private static final String KEY_SHOW_NEW_LABEL = "show_new_label";
    private static final String KEY_USE_GRID_VIEW_FOR_LANDSCAPE = "use_grid_view_for_landscape";

    private static ServerConfiguration instance;

    public static ServerConfiguration getInstance() {
        if (instance == null) {
            instance = new ServerConfiguration();
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return MagazineApplication.getInstance().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * apply() writes to disk in the background, but the getters see the new values at once.
     */
    public void save(boolean showNewLabel, boolean useGridViewForLandscape) {
        preferences().edit()
                .putBoolean(KEY_SHOW_NEW_LABEL, showNewLabel)
                .putBoolean(KEY_USE_GRID_VIEW_FOR_LANDSCAPE, useGridViewForLandscape)
                .apply();
    }

    public boolean showNewLabel() {
        // Both flags read false until save has run once.
        return preferences().getBoolean(KEY_SHOW_NEW_LABEL, false);
    }

    public boolean useGridViewForLandscape() {
        return preferences().getBoolean(KEY_USE_GRID_VIEW_FOR_LANDSCAPE, false);
    }
}
