/*
 * Checks a journal's store list for the Android store name.
 */
package net.lanlemex.viewer.utils;

import java.util.List;

public class ServerUtils {
    private static final String STORE_ANDROID = "android";

    /**
     * Whether the journal's subscription stores include Android's.
     */
    public static boolean hasAndroidSubscriptions(List<String> stores) {
        // The match ignores case, so "ANDROID" counts too. An empty list gives false.
        for (String store : stores) {
            if (STORE_ANDROID.equalsIgnoreCase(store)) {
                return true;
            }
        }
        return false;
    }
}
