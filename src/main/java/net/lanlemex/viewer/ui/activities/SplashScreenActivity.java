/*
 * Shows the splash layout while a 1.5-second countdown runs in the foreground. When the countdown
 * ends, onFinish either opens the journals list and finishes, or shows the AppsFlyer dialog
 * fragment, depending on its condition. The timer is cancelled on pause and on back.
 */
package net.lanlemex.viewer.ui.activities;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import net.lanlemex.viewer.settings.Settings;
import net.lanlemex.viewer.ui.dialogs.AppsFlyerDialogFragment;
import net.lanlemex.viewer.utils.IntentUtils;
import net.lanlemex.viewer.utils.Log;
import net.lanlemex.viewer.weeklyfootball.R;

public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Milliseconds.
     */
    private static final int SPLASH_SCREEN_DELAY = 1500;

    private CountDownTimer splashScreenTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        // Gives the Log utility the application context before later screens log anything.
        Log.setApplicationContext(getApplicationContext());
        splashScreenTimer = new SplashScreenTimer(SPLASH_SCREEN_DELAY);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started on every resume; because onPause cancels it, returning to the screen restarts
        // the full 1500 ms.
        splashScreenTimer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the countdown in the background; onResume starts it again.
        splashScreenTimer.cancel();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancelling after back keeps the timer from opening the journals list once the user has
        // left.
        splashScreenTimer.cancel();
    }

    public class SplashScreenTimer extends CountDownTimer {

        public SplashScreenTimer(long displayTime) {
            // Interval equals the duration, so only onFinish does work; onTick is empty.
            super(displayTime, displayTime);
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            if ("".isEmpty() || Settings.isAppsFlyerDialogAccepted()) {
                startActivity(IntentUtils.getJournalsListActivityIntent(SplashScreenActivity.this));
                // Finishing removes the splash from the back stack, so back from the list does not
                // return here.
                SplashScreenActivity.this.finish();
            } else {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                new AppsFlyerDialogFragment().show(ft, null);
            }
        }
    }
}
