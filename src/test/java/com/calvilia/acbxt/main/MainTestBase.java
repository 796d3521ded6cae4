package com.calvilia.acbxt.main;

import static com.calvilia.acbxt.TestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.TestSupport;
import com.calvilia.acbxt.app.AppMain;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.dialog.AppGuidDialog;
import com.calvilia.acbxt.dialog.BluetoothGuidDialg;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

/** Shared steps of the main screen's tests: a fresh install, signing in, gestures, dialogs. */
abstract class MainTestBase {
    AppMain main;

    @Before
    public void setUp() throws Exception {
        TestSupport.startPlatform();
        TestSupport.install();
    }

    /** Signs in, waits for the first refresh and leaves the first-run guides. */
    AppMain open(String username, boolean corporate) throws Exception {
        main = TestSupport.signIn(username, "123456", corporate);
        return skipGuides();
    }

    /** Waits for the first refresh and leaves the first-run guides if they show. */
    AppMain skipGuides() throws Exception {
        await(() -> text(R.id.app_main_head_subtitle).length() > 0);
        for (Dialog d : new ArrayList<>(ShadowDialog.getShownDialogs()))
            if (d instanceof AppGuidDialog && d.isShowing()) {
                touch(d);
                touch(dialog(BluetoothGuidDialg.class));
            }
        return main;
    }

    /** Makes tid the current tracker (set-up only: switching is J14's path). */
    void select(String tid) throws Exception {
        CacheHelper.getInstance(main).updateTerminalSwitch(tid);
        main.startUpdateUi();
        String mobile = CacheHelper.getInstance(main).findTerminalByTid(tid).mobile;
        await(() -> text(R.id.app_main_head_subtitle).equals(mobile));
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits until the latest dialog shown is a T and is on screen. */
    static <T extends Dialog> T dialog(Class<T> type) throws Exception {
        await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** Waits for a dialog showing the message, and returns it. */
    static Dialog dialog(String message) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(message));
        return ShadowDialog.getLatestDialog();
    }

    static void touch(Dialog dialog) {
        dialog.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    /** A horizontal swipe across view, as a finger does it. */
    static void swipe(View view, float fromX, float toX) {
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 5; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
    }

    static Object field(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null)
                    throw e;
            }
        }
    }
}
