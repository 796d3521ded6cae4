/*
 * Runs the app the way a user's launch would, as a single Robolectric test with native graphics.
 * It starts the local platform, installs, launches AppStart and then follows started activities
 * for up to five hops. It stops early when a hop starts nothing within five seconds or a dialog
 * appears. It prints the final screen's texts, and those of a showing dialog, then draws whichever
 * view is in front to target/screen.png.
 */
package com.calvilia.acbxt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.calvilia.acbxt.app.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test suite): the host's part of starting the app.
 * It starts the stand-in platform, installs, launches AppStart, runs the main looper and follows
 * the screens the app opens, then reports the screen reached and draws it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startPlatform();
        TestSupport.install();
        Activity activity = Robolectric.buildActivity(AppStart.class).setup().get();
        for (int hop = 0; hop < 5; hop++) {
            final Activity current = activity;
            long end = System.currentTimeMillis() + 5000;
            // Each hop waits for a started activity, a dialog, or the five-second deadline, so a
            // screen that stays put ends the wait instead of hanging.
            TestSupport.await(() -> shadowOf(current).peekNextStartedActivity() != null
                    || ShadowDialog.getLatestDialog() != null || System.currentTimeMillis() > end);
            // Nothing was started, which means a dialog appeared or time ran out: the current
            // activity is the screen reached.
            if (shadowOf(current).peekNextStartedActivity() == null)
                break;
            activity = TestSupport.next(current);
        }
        System.out.println("Screen reached: " + activity.getClass().getSimpleName());
        System.out.println("It shows: " + TestSupport.texts(activity.getWindow().getDecorView()));
        View shown = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is in front of the activity, so its window is the one reported and
        // drawn.
        if (dialog != null && dialog.isShowing()) {
            shown = dialog.getWindow().getDecorView();
            System.out.println("Dialog: " + TestSupport.texts(shown));
        }
        try {
            // Bitmap.createBitmap rejects a zero width or height, which an unmeasured view has, so
            // each dimension is raised to at least 1.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(shown.getWidth(), 1),
                    Math.max(shown.getHeight(), 1), Bitmap.Config.ARGB_8888);
            shown.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/screen.png");
        } catch (Throwable e) {
            System.out.println("No picture: " + e);
        }
    }
}
