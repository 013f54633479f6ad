/*
 * Builds an explicit intent for the journals list activity from whatever context it is given.
 */
package net.lanlemex.viewer.utils;

import android.content.Context;
import android.content.Intent;

import net.lanlemex.viewer.ui.activities.JournalsListActivity;

public class IntentUtils {

    public static Intent getJournalsListActivityIntent(Context context) {
        return new Intent(context, JournalsListActivity.class);
    }
}
