/*
 * Walks the app's chain of activities under Robolectric, with native graphics and a fixed 360x640
 * dp screen. It starts the launcher activity from the package manager and lets the main looper and
 * background threads settle. It then draws the window's decor view into a PNG and moves on to the
 * next activity the app started. The walk ends when no activity was started, or after ten screens.
 */
package net.lanlemex.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric, its host here: starts the manifest's launcher activity, then each
 * activity that one starts, saving every screen under target/screens/. Kept out of the test run:
 * mvn test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // The cap of ten screens also ends the walk when activities keep starting one another.
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start and resume before it is drawn.
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            // Gives background work time to post its results to the activity before drawing: 30
            // rounds of 200 ms looper time plus 100 ms of real sleep.
            settle();
            // Files are named by step and class, so screen 1 of class X is saved as 1-X.png.
            save(activity.getWindow().getDecorView(), new File("target/screens/" + screen + "-" + activityClass.getSimpleName() + ".png"));
            System.out.println("Activity: " + activityClass.getName());
            // The next started intent is taken and consumed; null, when nothing was started, ends
            // the loop.
            intent = shadowOf(application).getNextStartedActivity();
        }
    }

    /**
     * Runs the main looper while the app's background work comes back to it.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
    }

    private static void save(View view, File file) throws Exception {
        // The bitmap matches the decor view's laid-out size. ARGB_8888 keeps full color for the
        // PNG.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target/screens on the first save.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
