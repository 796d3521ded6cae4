/*
 * Drives the track-playback section through its search bar, playback controls and map. Each test
 * starts from a reset platform, a fresh install with permissions granted and a personal sign-in,
 * with "Silver sedan" as the current tracker and the trace section open. Times are set through the
 * same picker dialog the user opens. The route and the moving marker are then read back from the
 * map's overlay list, where the route sits at index 1 and the marker at index 4, and the step
 * counter is read from the info panel.
 */
package com.calvilia.acbxt;

import static com.calvilia.acbxt.TestSupport.await;
import static com.calvilia.acbxt.TestSupport.pickTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.calvilia.acbxt.app.AppMain;
import com.calvilia.acbxt.app.fragment.FragmentTrace;
import com.calvilia.acbxt.dialog.TimePickerDialog;
import com.calvilia.acbxt.utils.TimeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TraceTest {
    /**
     * Milliseconds in one hour; every range below is built from it, for example 8 * 24 * HOUR for
     * eight days.
     */
    private static final long HOUR = 3600000L;
    private AppMain main;

    @Before
    public void setUp() throws Exception {
        TestSupport.startPlatform();
        TestSupport.install();
        main = TestSupport.signIn("13800138000", "123456", false);
        TestSupport.switchTracker(main, "Silver sedan");
        TestSupport.openSection(main, R.id.menu_track, FragmentTrace.class);
    }

    @Test
    public void queryPlayAndTapTheRoute() throws Exception {
        long now = System.currentTimeMillis();
        // Eight days back: the end follows to seven days after the start.
        pickTime(main, R.id.view_trace_search_begin_view, now - 8 * 24 * HOUR);
        // The range-warning toast shows, and the check below expects the end field to read now - 8
        // d + 7 d = now - 24 h, formatted to the minute.
        assertEquals(main.getString(R.string.alert_time_is_out_of_range), ShadowToast.getTextOfLatestToast());
        assertEquals(TimeFormat.formatYMDHM(now - 24 * HOUR),
                ((TextView) main.findViewById(R.id.view_trace_search_end)).getText().toString());
        // A two-hour window, 28 h to 26 h ago, that holds the 27 h-old trip; the end is set before
        // the begin.
        pickTime(main, R.id.view_trace_search_end_view, now - 26 * HOUR);
        pickTime(main, R.id.view_trace_search_begin_view, now - 28 * HOUR);
        main.findViewById(R.id.view_trace_search_go).performClick();
        View ctrl = main.findViewById(R.id.view_trace_ctrl);
        // Waiting on the controls lets the query finish off the main thread while the main looper
        // keeps running.
        await(() -> ctrl.getVisibility() == View.VISIBLE);
        // The stand-in's trip of 27 h ago: 36 points, one a minute.
        Polyline route = (Polyline) main.getMap().getOverlays().get(1);
        // A copy of the route's points, so the later position checks compare against the points as
        // first drawn.
        List<LatLng> points = new ArrayList<>(route.getPoints());
        assertEquals(36, points.size());
        // Once a query succeeds, the search bar is hidden while the controls show.
        assertEquals(View.GONE, main.findViewById(R.id.view_trace_search).getVisibility());

        Marker marker = (Marker) main.getMap().getOverlays().get(4);
        // Play puts the marker on the first point at once; the counter is 1-based, so index 0
        // reads 1/36.
        main.findViewById(R.id.view_trace_ctrl_play).performClick();
        assertEquals(points.get(0), marker.getPosition());
        assertTrue(info().contains("1/36"));
        // One second of main-looper time moves playback on by exactly one point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(points.get(1), marker.getPosition());
        assertTrue(info().contains("2/36"));

        // A map tap on a route point jumps playback to it: index 20 shows as 21/36.
        main.getMap().getOnMapClickListener().onMapClick(points.get(20));
        assertEquals(points.get(20), marker.getPosition());
        assertTrue(info().contains("21/36"));
        // Next steps one point past the tapped one, to index 21.
        main.findViewById(R.id.view_trace_ctrl_next).performClick();
        assertEquals(points.get(21), marker.getPosition());
    }

    @Test
    public void thePickerShowsTheDaySetAfterAShorterMonth() throws Exception {
        main.findViewById(R.id.view_trace_search_begin_view).performClick();
        TimePickerDialog dialog = (TimePickerDialog) TestSupport.awaitDialog();
        // getInstance keeps the current time of day; the set calls below change only the year,
        // month and day.
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.NOVEMBER, 30);
        dialog.setDate(day.getTimeInMillis());
        day.set(2026, Calendar.DECEMBER, 31);
        // November has 30 days, so the day column's maximum is 30 when December 31 arrives;
        // NumberPicker clamps a value above its maximum, so 31 shows only if the range is widened
        // before the day is applied.
        dialog.setDate(day.getTimeInMillis());
        assertEquals(31, ((NumberPicker) dialog.findViewById(R.id.day)).getValue());
    }

    @Test
    public void anEmptyRangeSaysNoLocationAndLeavesNoRouteToTap() throws Exception {
        long now = System.currentTimeMillis();
        pickTime(main, R.id.view_trace_search_begin_view, now - 28 * HOUR);
        pickTime(main, R.id.view_trace_search_end_view, now - 26 * HOUR);
        main.findViewById(R.id.view_trace_search_go).performClick();
        await(() -> main.findViewById(R.id.view_trace_ctrl).getVisibility() == View.VISIBLE);
        // Index 20 of the first route, kept so it can be tapped after that route has been
        // replaced.
        LatLng old = ((Polyline) main.getMap().getOverlays().get(1)).getPoints().get(20);
        // Closes the controls before the second query is set up.
        main.findViewById(R.id.view_trace_ctrl_open_or_close).performClick();

        // Six to five days back is inside the seven-day limit but holds no points in the
        // platform's data.
        pickTime(main, R.id.view_trace_search_begin_view, now - 6 * 24 * HOUR);
        pickTime(main, R.id.view_trace_search_end_view, now - 5 * 24 * HOUR);
        main.findViewById(R.id.view_trace_search_go).performClick();
        // The empty result is reported only by a toast, so the wait is on the toast itself.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.info_no_location), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.view_trace_ctrl).getVisibility());
        // A tap where the earlier route ran finds nothing to show.
        main.getMap().getOnMapClickListener().onMapClick(old);
        // Overlay 4 is the playback marker; it stays hidden because the empty result left no route
        // for the tap to match.
        assertFalse(main.getMap().getOverlays().get(4).isVisible());
        assertFalse(info().contains("21/36"));
    }

    /**
     * The visible texts of the info panel, where the step counter such as 21/36 appears.
     */
    private List<String> info() {
        return TestSupport.texts(main.findViewById(R.id.view_trace_info));
    }
}
