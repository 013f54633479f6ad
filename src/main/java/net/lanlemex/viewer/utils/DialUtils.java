/*
 * Opens the phone dialer with the given URI, and shows a long toast instead if there is no
 * telephony service or if any step throws.
 */
package net.lanlemex.viewer.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import net.lanlemex.viewer.weeklyfootball.R;

public class DialUtils {

    public static void performCall(Context ctx, String URLtoCall) {

        try {
            TelephonyManager mTM = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            Log.v("TM= " + mTM);
            if (mTM != null) {

                try {
                    Log.i("Output URL", URLtoCall);
                    // ACTION_DIAL only fills in the dialer, so the user still places the call and
                    // no call permission is needed.
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(URLtoCall));
                    ctx.startActivity(dialIntent);
                } catch (Exception e) {
                    // Reached when startActivity throws, for example when no activity handles the
                    // intent.
                    Toast.makeText(ctx, R.string.no_calls_supports_message, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(ctx, R.string.no_calls_supports_message, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // The outer catch covers failures in getSystemService or logging, before the dial
            // intent is attempted.
            Toast.makeText(ctx, R.string.no_calls_supports_message, Toast.LENGTH_LONG).show();
        }
    }
}
