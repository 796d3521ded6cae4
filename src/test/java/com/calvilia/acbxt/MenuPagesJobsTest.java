/*
 * Covers the left-menu pages: promotions, about and feedback, individual and enterprise settings,
 * ACC lock, and the maintenance mileage screen. Tests sign in through TestSupport, open a page
 * with open, and use type and back to drive the app's editor screens and deliver their results.
 * pull and drag reproduce the drag-down that reloads a page. Some tests restart the platform with
 * one text of its data replaced, e.g. a promotion's end or a longer promotion list. count reads
 * how often a request was logged, and noRequestRunning tells when replies are in.
 */
package com.calvilia.acbxt;

import static com.calvilia.acbxt.TestSupport.await;
import static com.calvilia.acbxt.TestSupport.awaitDialog;
import static com.calvilia.acbxt.TestSupport.next;
import static com.calvilia.acbxt.TestSupport.signIn;
import static com.calvilia.acbxt.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilia.acbxt.app.AppEditText;
import com.calvilia.acbxt.app.AppListView;
import com.calvilia.acbxt.app.AppMain;
import com.calvilia.acbxt.app.AppMileage;
import com.calvilia.acbxt.app.AppMileageEdit;
import com.calvilia.acbxt.app.AppPreferentialDetail;
import com.calvilia.acbxt.app.AppResetPassword;
import com.calvilia.acbxt.app.AppTerms;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.dialog.ProgressDialog;
import com.calvilia.acbxt.view.DateTimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Jobs J19-J23: promotions, about, individual and enterprise settings, maintenance mileage. */
@RunWith(RobolectricTestRunner.class)
public class MenuPagesJobsTest {

    /**
     * Captured when JUnit creates the test instance, before any test runs, so tearDown can undo
     * the time zone the mileage test sets.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        TestSupport.startPlatform();
        TestSupport.install();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void promotionsListOnlyRunningOnesAPullDropsAnEndedOneAndATapOpensOne() throws Exception {
        // The battery check ends 8 s after the stand-in starts.
        long started = System.currentTimeMillis();
        // Restarts the platform with the data text "end": 604800 replaced by "end": 8, so a pull
        // after the sleep must drop that promotion from the list.
        TestSupport.startPlatform("ending", "\"end\": 604800", "\"end\": 8");
        AppMain main = signIn("13800138000", "123456", false);
        ListView list = (ListView) open(main, R.id.menu_preferential, R.id.view_latest_preferential_list);
        await(() -> list.getChildCount() == 2);
        assertEquals("Free battery check", ((TextView) list.getChildAt(1).findViewById(R.id.activity_title)).getText().toString());
        // The wait counts from before the restart, so time spent signing in is not added. Math.max
        // keeps the argument from going negative, which Thread.sleep rejects.
        Thread.sleep(Math.max(0, started + 9000 - System.currentTimeMillis()));
        pull(main.findViewById(R.id.pull_view));
        await(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppPreferentialDetail detail = (AppPreferentialDetail) next(main);
        WebView web = detail.findViewById(R.id.webView);
        // The detail page loads the promotion's page from the local platform address.
        assertEquals("http://127.0.0.1:18090/promotion/1.html", shadowOf(web).getLastLoadedUrl());
        // The page leaves other keys (volume) to the system; back closes it.
        assertFalse(detail.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void aDragDownOnAListScrolledToALaterPromotionDoesNotReload() throws Exception {
        // Builds ten more running promotions, ids 4 to 13, put at the front of the platform's
        // list. Together with the two already running this makes the 12 rows awaited below.
        StringBuilder more = new StringBuilder("\"promotions\": [");
        for (int id = 4; id < 14; id++)
            more.append("{\"id\": ").append(id).append(", \"title\": \"Offer ").append(id)
                    .append("\", \"begin\": -86400, \"end\": 86400, \"body\": \"\"}, ");
        TestSupport.startPlatform("many", "\"promotions\": [", more.toString());
        AppMain main = signIn("13800138000", "123456", false);
        ListView list = (ListView) open(main, R.id.menu_preferential, R.id.view_latest_preferential_list);
        await(() -> list.getCount() == 12 && list.getChildCount() > 0);
        list.setSelection(5);
        // Row 5 is at the very top of the list, so the list is not scrolled to its start. A drag
        // down must then neither open a reload dialog nor scroll the pull view.
        await(() -> list.getFirstVisiblePosition() == 5 && list.getChildAt(0).getTop() == list.getListPaddingTop());
        drag(main.findViewById(R.id.pull_view));
        assertFalse(dialogShowing());
        assertEquals(0, main.findViewById(R.id.pull_view).getScrollY());
    }

    @Test
    public void aboutShowsVersionAndHomeAndSendsFeedback() throws Exception {
        AppMain main = signIn("13800138000", "123456", false);
        TextView version = (TextView) open(main, R.id.menu_about, R.id.versionCode);
        assertEquals("2.2.18", version.getText().toString());
        assertEquals("127.0.0.1:18090", ((TextView) main.findViewById(R.id.about_home)).getText().toString());
        main.findViewById(R.id.about_feedback).performClick();
        AppEditText edit = (AppEditText) next(main);
        // A short text is refused with a toast. The accepted text finishes the editor and is sent,
        // so its content appears in the logged request body.
        type(edit, "Too short");
        assertEquals(main.getString(R.string.alert_feedback_is_null), ShadowToast.getTextOfLatestToast());
        type(edit, "The trace playback is great");
        await(edit::isFinishing);
        assertEquals(main.getString(R.string.alert_feedback_success), ShadowToast.getTextOfLatestToast());
        await(() -> TestSupport.log().contains("\"content\": \"The trace playback is great\""));

        main.findViewById(R.id.about_terms).performClick();
        assertTrue(next(main) instanceof AppTerms);
        main.findViewById(R.id.service_phone).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(main.getString(R.string.service_call), dial.getDataString());
        main.findViewById(R.id.about_home).performClick();
        // The home address opens as a URL with the http scheme added.
        assertEquals("http://127.0.0.1:18090", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /**
     * Edits the plate, name and sensitivity through their editor screens, checking that an invalid
     * value is refused. Then each notification option is toggled. A pull reloads everything from
     * the platform to show the changes were kept.
     */
    @Test
    public void individualSettingsEditEachValue() throws Exception {
        AppMain main = signIn("13800138000", "123456", false);
        View content = open(main, R.id.menu_settings, R.id.view_individual_settings_content);
        await(() -> content.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("15800000003", "YUE-B33221", "Zhang Wei", "Medium"),
                Arrays.asList(text(main, R.id.settings_cellphone), text(main, R.id.settings_license_number),
                        text(main, R.id.settings_name), text(main, R.id.settings_sensitivity)));

        main.findViewById(R.id.settings_license_number_view).performClick();
        AppEditText plate = (AppEditText) next(main);
        // A lone space is refused like an empty name, so blank input is checked beyond being
        // empty.
        type(plate, " ");
        assertEquals(main.getString(R.string.alert_settings_license_number_error), ShadowToast.getTextOfLatestToast());
        type(plate, "YUE-B99999");
        back(main, plate);
        main.findViewById(R.id.settings_name_view).performClick();
        AppEditText name = (AppEditText) next(main);
        type(name, "");
        assertEquals(main.getString(R.string.alert_settings_name_error), ShadowToast.getTextOfLatestToast());
        type(name, "Li Lei");
        back(main, name);
        main.findViewById(R.id.settings_sensitivity_view).performClick();
        AppListView vibl = (AppListView) next(main);
        ListView rows = vibl.findViewById(R.id.app_listview_list);
        await(() -> rows.getChildCount() == 3);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        back(main, vibl);
        int[] options = {R.id.settings_battery_alarm, R.id.settings_powerdown, R.id.settings_abnormal_movement_alarm,
                R.id.settings_abnormal_vibration_alarm, R.id.settings_abnormal_communication_Reminding,
                R.id.settings_platform_login_reminding, R.id.settings_platform_region_enter_alarm,
                R.id.settings_platform_region_out_alarm};
        boolean[] before = new boolean[options.length];
        for (int i = 0; i < options.length; i++) {
            View option = main.findViewById(options[i]);
            // Each toggle waits for the option to change and its dialog to close before the next,
            // so the sends do not overlap.
            boolean was = before[i] = option.isSelected();
            ((View) option.getParent()).performClick();
            await(() -> option.isSelected() != was && !dialogShowing());
        }

        pull(main.findViewById(R.id.pull_view));
        assertEquals(Arrays.asList("YUE-B99999", "Li Lei", "High"), Arrays.asList(text(main, R.id.settings_license_number),
                text(main, R.id.settings_name), text(main, R.id.settings_sensitivity)));
        for (int i = 0; i < options.length; i++)
            assertEquals(!before[i], main.findViewById(options[i]).isSelected());
        // Two taps before the first reply send the same value twice: it shows as the platform keeps it.
        View first = main.findViewById(options[0]);
        ((View) first.getParent()).performClick();
        ((View) first.getParent()).performClick();
        await(() -> count("PUT /smsoption") == options.length + 2 && noRequestRunning());
        assertEquals(before[0], first.isSelected());

        main.findViewById(R.id.settings_reset_password_view).performClick();
        assertTrue(next(main) instanceof AppResetPassword);
    }

    @Test
    public void accLockIsSentAndShownAsPending() throws Exception {
        AppMain main = signIn("13800138000", "123456", false);
        // Chooses the tracker in the cache the way the right menu would, so the ACC row has a
        // tracker to act on.
        CacheHelper.getInstance(main).updateTerminalSwitch("T1001"); // as the right menu does (J14)
        View acc = open(main, R.id.menu_settings, R.id.settings_acc_view);
        await(() -> acc.getVisibility() == View.VISIBLE);
        acc.performClick();
        AppListView list = (AppListView) next(main);
        ListView rows = list.findViewById(R.id.app_listview_list);
        await(() -> rows.getChildCount() == 2);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        String sent = "POST /acc 200 {\"tids\": [\"T1001\"], \"op_type\": 0}";
        // Counting before the confirmation makes the await wait for exactly one new send, whatever
        // was logged earlier.
        int sends = count(sent);
        awaitDialog().findViewById(R.id.dialog_ok).performClick();
        await(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.settings_acc_wait_result)));
        await(() -> count(sent) == sends + 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertTrue(list.isFinishing());
        // Advances the looper clock 15 seconds so the main screen's periodic refresh runs and
        // shows the lock as pending. A second tap is then refused with the busy toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // the main screen's next refresh
        assertEquals(main.getString(R.string.settings_acc_busy), text(main, R.id.settings_acc_detailtextview));
        acc.performClick();
        assertEquals(main.getString(R.string.settings_acc_busy), ShadowToast.getTextOfLatestToast());
    }

    /**
     * For a personal and then a corporate account, a reload is started and the chosen tracker is
     * switched in the cache. AppMain's refresh task is then run by hand, and the page must show
     * the new tracker's plate, not the late reply for the old one.
     */
    @Test
    public void aReplyForTheTrackerSwitchedFromIsNotShownForTheNextOne() throws Exception {
        for (boolean corporate : new boolean[] {false, true}) {
            AppMain main = signIn(corporate ? "13900139000" : "13800138000", "123456", corporate);
            View content = open(main, R.id.menu_settings,
                    corporate ? R.id.view_settings_enterprise_content : R.id.view_individual_settings_content);
            await(() -> content.getVisibility() == View.VISIBLE);
            // A reload is on its way when the next refresh finds another tracker chosen.
            drag(main.findViewById(R.id.pull_view));
            CacheHelper.getInstance(main).updateTerminalSwitch(corporate ? "T2001" : "T1002");
            // Reads the private field updateUiTask by reflection; renaming that field makes this
            // test fail with NoSuchFieldException.
            Field refresh = AppMain.class.getDeclaredField("updateUiTask");
            refresh.setAccessible(true);
            ((Runnable) refresh.get(main)).run();
            await(() -> content.getVisibility() == View.VISIBLE && noRequestRunning());
            assertEquals(corporate ? "YUE-B70001" : "YUE-B6E789", text(main, R.id.settings_license_number));
        }
    }

    /**
     * The enterprise page shows the company's values, and tapping a value only raises the
     * read-only toast.
     */
    @Test
    public void enterpriseSettingsAreReadOnly() throws Exception {
        AppMain main = signIn("13900139000", "123456", true);
        View content = open(main, R.id.menu_settings, R.id.view_settings_enterprise_content);
        await(() -> content.getVisibility() == View.VISIBLE);
        assertTrue(texts(content).containsAll(Arrays.asList("YUE-B80001", "13900139000", "Medium",
                "Pearl River Logistics Co.", "Li Na", "13900139001", "60 km/h")));
        main.findViewById(R.id.settings_license_number).performClick();
        assertEquals(main.getString(R.string.alter_corp_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mileageDistanceAssistMobileAndDate() throws Exception {
        // An afternoon, where the 12-hour clock field differs from the hour of the day.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks the offset that makes local time 15:xx. At 20:00 UTC the offset is (15 - 20 + 24)
        // % 24 = 19; that is over 14, so it becomes -5 and the zone is GMT-05:00. At 03:00 UTC it
        // is 12, giving GMT+12:00. %+03d writes the sign and two digits.
        int offset = (15 - hour + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset > 14 ? offset - 24 : offset)));
        AppMain main = signIn("13800138000", "123456", false);
        View content = open(main, R.id.menu_settings, R.id.view_individual_settings_content);
        await(() -> content.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.settings_maintenance_mileage_view).performClick();
        AppMileage mileage = (AppMileage) next(main);
        await(() -> "88000.0 km".equals(text(mileage, R.id.settings_current_drive_mileage)));
        assertEquals(Arrays.asList("13800138000", "90000.0 km", "2000.0 km", mileage.getString(R.string.settings_undef_next_maintenance_time)),
                Arrays.asList(text(mileage, R.id.settings_owner_car), text(mileage, R.id.settings_next_maintenance_mileage),
                        text(mileage, R.id.settings_left_maintenance_mileage), text(mileage, R.id.settings_next_maintenance_time)));

        mileage.findViewById(R.id.settings_next_maintenance_mileage).performClick();
        AppMileageEdit distance = (AppMileageEdit) next(mileage);
        type(distance, "80000");
        // 80000 is below the current 88000 km, so it is refused. 95000 is accepted, leaving 95000
        // - 88000 = 7000 km.
        assertEquals(mileage.getString(R.string.settings_maintenace_mileage_compare), ShadowToast.getTextOfLatestToast());
        type(distance, "95000");
        back(mileage, distance);
        assertEquals("7000.0 km", text(mileage, R.id.settings_left_maintenance_mileage));
        mileage.findViewById(R.id.settings_second_owner_car).performClick();
        AppMileageEdit assist = (AppMileageEdit) next(mileage);
        type(assist, "12345");
        // Five digits are refused as a phone number; the eleven-digit number is kept and shown.
        assertEquals(mileage.getString(R.string.alert_number_is_not_macth), ShadowToast.getTextOfLatestToast());
        type(assist, "13912345678");
        back(mileage, assist);
        assertEquals("13912345678", text(mileage, R.id.settings_second_owner_car));

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        pickDate(mileage, day.getTimeInMillis());
        // The request carries the chosen day's local midnight in seconds, not the time picked.
        await(() -> !dialogShowing() && TestSupport.log().contains("\"day_notification\": " + midnight(day) / 1000 + "}"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        assertEquals(format.format(day.getTime()), text(mileage, R.id.settings_next_maintenance_time));
        Calendar today = Calendar.getInstance();
        // Today's midnight is accepted and shown; yesterday is refused with a toast.
        pickDate(mileage, midnight(today));
        await(() -> format.format(today.getTime()).equals(text(mileage, R.id.settings_next_maintenance_time)));
        today.add(Calendar.DAY_OF_MONTH, -1);
        pickDate(mileage, today.getTimeInMillis());
        assertEquals(mileage.getString(R.string.settings_maintenance_time_too_early), ShadowToast.getTextOfLatestToast());
    }

    /** Clicks the left menu entry and waits for the screen's view. */
    private static View open(AppMain main, int menu, int view) throws Exception {
        main.findViewById(menu).performClick();
        await(() -> main.findViewById(view) != null);
        return main.findViewById(view);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Fills the editor's field and taps its commit button. */
    private static void type(Activity edit, String value) {
        ((EditText) edit.findViewById(R.id.app_edittext_content)).setText(value);
        edit.findViewById(R.id.app_commit).performClick();
    }

    /** Waits until the screen finishes and hands its result to the one that started it. */
    private static void back(Activity caller, Activity started) throws Exception {
        await(started::isFinishing);
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());
    }

    /**
     * Sets the picker's value directly instead of scrolling its wheels, then confirms.
     */
    private static void pickDate(AppMileage mileage, long time) throws Exception {
        mileage.findViewById(R.id.settings_next_maintenance_time).performClick();
        Dialog picker = awaitDialog();
        ((DateTimePicker) picker.findViewById(R.id.dialog_datatimepicker)).setDate(time);
        picker.findViewById(R.id.dialog_ok).performClick();
    }

    /**
     * Works on a clone, so the caller's Calendar keeps its time of day; midnight is in the
     * Calendar's own zone.
     */
    private static long midnight(Calendar day) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** How many times the stand-in logged the text. */
    private static int count(String text) throws Exception {
        return TestSupport.log().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    private static boolean dialogShowing() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /** No request's progress dialog shows. */
    private static boolean noRequestRunning() {
        return ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** A finger drags the view down and lets go; waits for the reload it starts. */
    private static void pull(View view) throws Exception {
        drag(view);
        assertTrue(dialogShowing());
        await(() -> !dialogShowing());
    }

    /** A finger drags the view down and lets go. */
    private static void drag(View view) {
        view.computeScroll(); // as a drawn frame would: the host draws none, so the last settle never ends
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 30; y <= 1200; y += 20)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1200, 0));
    }
}
