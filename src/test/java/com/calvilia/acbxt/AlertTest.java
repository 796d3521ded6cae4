/*
 * Exercises the alarm section of the main screen for the tracker "Silver sedan": searching a time
 * range and chosen alarm types, paging the results with a pull-up gesture, and showing one alarm
 * on the map. setUp starts the platform, signs in a personal account, picks the tracker and opens
 * FragmentAlert. The tests then set the search through TestSupport.pickTime and chooseTypes, press
 * search, and read the list, the toasts and the map. pullUp reproduces the finger gesture the list
 * needs to load its next page.
 */
package com.calvilia.acbxt;

import static com.calvilia.acbxt.TestSupport.await;
import static com.calvilia.acbxt.TestSupport.pickTime;
import static com.calvilia.acbxt.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.baidu.mapapi.map.Marker;
import com.calvilia.acbxt.app.AppMain;
import com.calvilia.acbxt.app.fragment.FragmentAlert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    /**
     * Assigned in setUp, so each test works on its own signed-in main screen.
     */
    private AppMain main;

    @Before
    public void setUp() throws Exception {
        TestSupport.startPlatform();
        TestSupport.install();
        main = TestSupport.signIn("13800138000", "123456", false);
        TestSupport.switchTracker(main, "Silver sedan");
        TestSupport.openSection(main, R.id.menu_alarm, FragmentAlert.class);
    }

    @Test
    public void searchPagesAndShowOnTheMap() throws Exception {
        // The tracker raises 21 illegal-movement alarms now; with its power cut and illegal
        // movement of the last three days, 23 alarms of the two chosen categories.
        for (int i = 0; i < 21; i++)
            TestSupport.admin("POST", "/admin/report", "{\"tid\":\"T1001\",\"lat\":22.55,\"lng\":114.0,\"category\":4}");
        long now = System.currentTimeMillis();
        // The end is set a minute past now so the reports just posted fall inside the range; the
        // begin goes back three days.
        pickTime(main, R.id.view_alert_search_end, now + 60000);
        pickTime(main, R.id.view_alert_search_begin, now - 3 * 24 * 3600000L);
        chooseTypes(0, 2, 3);   // all off, then power cut and illegal movement

        main.findViewById(R.id.view_alert_search_go).performClick();
        ListView list = main.findViewById(R.id.alert_listview);
        await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        // The first search shows one page of 20 rows. One pull-up loads the other 3 of the 23, and
        // a pull with nothing left raises the "finished" toast.
        assertEquals(20, list.getCount());
        pullUp(list, 300);
        await(() -> list.getCount() == 23);
        pullUp(list, 300);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.alert_toast_finish), ShadowToast.getTextOfLatestToast());
        // A short pull, under one circle's height, is let go without asking again.
        int toasts = ShadowToast.shownToastCount();
        // Any reply to this pull is given a second of main-looper time, so an unchanged toast
        // count shows that no load was asked for.
        pullUp(list, 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(toasts, ShadowToast.shownToastCount());

        // The second-to-last row is the power-cut alarm. Its third text is the category, and its
        // fourth must appear in the info panel with the tracker's name.
        View row = list.getChildAt(list.getChildCount() - 2);
        List<String> shown = texts(row);
        assertEquals("Power cut", shown.get(2));
        list.performItemClick(row, list.getCount() - 2, 0);
        assertEquals(View.GONE, main.findViewById(R.id.view_alert_content).getVisibility());
        // Tapping the row hides the list and puts a marker on the map, and the map is centred on
        // that marker.
        Marker marker = (Marker) main.getMap().getOverlays().get(0);
        assertEquals(marker.getPosition(), main.getMap().getMapStatus().target);
        assertTrue(texts(main.findViewById(R.id.view_alert_info)).containsAll(List.of("Silver sedan", shown.get(3))));
        main.findViewById(R.id.view_alert_back).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_alert_content).getVisibility());
    }

    /**
     * With every type turned off the search is refused with a toast. One type with no alarms gives
     * a second toast and shows the empty view.
     */
    @Test
    public void noTypeOrNoAlarmIsSaid() throws Exception {
        chooseTypes(0);
        main.findViewById(R.id.view_alert_search_go).performClick();
        assertEquals(main.getString(R.string.alert_no_type), ShadowToast.getTextOfLatestToast());
        chooseTypes(7);   // tracker online: none today
        main.findViewById(R.id.view_alert_search_go).performClick();
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(main.getString(R.string.alert_no_alert), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.alert_no_data).getVisibility());
    }

    /** Opens the alarm types, taps the rows at the given positions and confirms. */
    private void chooseTypes(int... positions) throws Exception {
        main.findViewById(R.id.view_alert_search_type).performClick();
        Dialog types = TestSupport.awaitDialog();
        ListView rows = types.findViewById(R.id.dialog_list);
        for (int p : positions) {
            rows.setSelection(p);
            await(() -> rows.getChildCount() > p - rows.getFirstVisiblePosition());
            rows.performItemClick(rows.getChildAt(p - rows.getFirstVisiblePosition()), p, 0);
        }
        types.findViewById(R.id.dialog_ok).performClick();
    }

    /** Scrolls to the last alarm and drags the list up by the distance, as a finger does. */
    private void pullUp(ListView list, int distance) throws Exception {
        // The list must be at its last row before the pull, and a second of looper time lets that
        // scroll settle.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric draws no frames: one draw, a second on, runs the views' scroll animations
        // (a refresh's settling among them) to their end.
        View decor = main.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        View pull = main.findViewById(R.id.alert_pull_up);
        long t = SystemClock.uptimeMillis();
        float y = pull.getHeight() - 10;
        for (float[] e : new float[][] {{MotionEvent.ACTION_DOWN, y}, {MotionEvent.ACTION_MOVE, y - 20},
                {MotionEvent.ACTION_MOVE, y - distance}, {MotionEvent.ACTION_UP, y - distance}})
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], pull.getWidth() / 2f, e[1], 0));
    }
}
