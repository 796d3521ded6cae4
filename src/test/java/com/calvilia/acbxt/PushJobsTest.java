/*
 * Exercises ServicePush and SHandler against the push server of the local platform started by
 * TestSupport. Alarm packets become notifications whose tap opens AppMain on the alarmed tracker;
 * state and position packets update the Cache silently; a dropped connection and an expired
 * session both lead to a reconnect. Server events are triggered through admin calls, or by feeding
 * SHandler.onMessage a packet directly. Progress is measured by counting words in the platform log
 * with logged, and by reading the shared Cache singleton through cache(). Each test that builds
 * the service stores it in a field, so tearDown can destroy it.
 */
package com.calvilia.acbxt;

import static com.calvilia.acbxt.TestSupport.admin;
import static com.calvilia.acbxt.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.calvilia.acbxt.app.AppMain;
import com.calvilia.acbxt.cache.Cache;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.service.ServicePush;
import com.calvilia.acbxt.service.entity.SHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/** J25: the push service, its connection to the stand-in's push server and the packets. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    private ServiceController<ServicePush> service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.startPlatform();
        TestSupport.install();
        // Notifications are read back through the shadow of the application's NotificationManager,
        // so the tests can count them and inspect their contents.
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        // JUnit makes a fresh instance for each test, so service is non-null only when that test
        // built the service.
        if (service != null)
            service.destroy();
    }

    private static Cache cache() {
        return CacheHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** How often the stand-in logged the word since the test began. */
    private int logged(String word) throws Exception {
        // A limit of -1 keeps trailing empty strings, so an occurrence at the very end still
        // counts. For example, "a PUSH-CONNECT" splits into two parts, giving 1. The word is used
        // as a regex, which is harmless for these plain words.
        return TestSupport.log().split(word, -1).length - 1;
    }

    @Test
    public void alarmNotifiesAndOpensTheMainScreenOnItsTrackerAndTheServiceReconnects() throws Exception {
        // The controller is kept so that the notification's intent can later be delivered to the
        // running AppMain through newIntent.
        ActivityController<AppMain> controller = TestSupport.signInMain("13800138000", "123456", false);
        AppMain main = controller.get();
        service = Robolectric.buildService(ServicePush.class).create();
        // Exactly one connect in the log means the service has reached the push server once,
        // before any event is sent.
        await(() -> logged("PUSH-CONNECT") == 1);

        // A category 3 report for T1002 is expected to produce a notification and to update the
        // cached position and address of that terminal.
        admin("POST", "/admin/report", "{\"tid\":\"T1002\",\"lat\":22.5455,\"lng\":114.088,\"category\":3}");
        await(() -> notifications.size() == 1);
        assertEquals(Long.valueOf(81163800), cache().findTerminalByTid("T1002").latitude);
        assertTrue(cache().findTerminalByTid("T1002").address.startsWith("Huaqiang North Road"));
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Red scooter", shadowOf(notification).getContentTitle().toString());
        assertEquals("Power cut", shadowOf(notification).getContentText().toString());
        // The sound is the app's raw alert resource, addressed by package name and resource id.
        assertEquals("android.resource://com.calvilia.acbxt/" + R.raw.alert, notification.sound.toString());

        // The tap: the system starts the saved intent; AppMain (singleTop, on top) gets it as new.
        notification.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppMain.class.getName(), tap.getComponent().getClassName());
        // The launch mode is checked because it decides whether the running AppMain gets the tap
        // through onNewIntent, which controller.newIntent imitates.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP,
                main.getPackageManager().getActivityInfo(tap.getComponent(), 0).launchMode);
        controller.newIntent(tap);
        await(() -> pushMarker(main.getWindow().getDecorView()) != null);
        // The shown marker carries the push_3 drawable for this category 3 alarm, and T1002
        // becomes the switched-to terminal in the cache.
        assertEquals(R.drawable.push_3, pushMarker(main.getWindow().getDecorView()).getIcon().getResourceId());
        assertEquals("T1002", cache().findTerminalSwitch().tid);

        admin("POST", "/admin/state", "{\"tid\":\"T1001\",\"mannual_status\":1}");
        // A state change for another terminal reaches the cache without a new notification, as the
        // final count of one confirms.
        await(() -> cache().findTerminalByTid("T1001").mannualStatus == 1);

        admin("POST", "/admin/drop", "{}");
        // After the server drops the connection, a second connect in the log shows the service
        // reconnected by itself.
        await(() -> logged("PUSH-CONNECT") == 2);
        admin("POST", "/admin/state", "{\"tid\":\"T1003\",\"login\":1,\"battery\":40}");
        await(() -> cache().findTerminalByTid("T1003").login == 1
                && "40".equals(cache().findTerminalByTid("T1003").pbat));
        // State packets after the reconnect are still applied, and they still add no notification
        // beyond the alarm's.
        assertEquals(1, notifications.size());
    }

    @Test
    public void anAlarmWithoutAGpsTimeStillOpensTheMainScreenOnItsTracker() throws Exception {
        ActivityController<AppMain> controller = TestSupport.signInMain("13800138000", "123456", false);
        long now = System.currentTimeMillis() / 1000;
        // The S5 packet is given straight to SHandler. It lacks the gps_time field, which the
        // other S5 packets here carry.
        new SHandler(RuntimeEnvironment.getApplication()).onMessage("S5", "{\"packet_type\":\"S5\",\"res\":[{"
                + "\"tid\":\"T1002\",\"alias\":\"Red scooter\",\"biz_type\":0,\"category\":3,"
                + "\"latitude\":81163800,\"longitude\":410716800,\"speed\":0,\"degree\":0,\"timestamp\":" + now + "}]}");
        await(() -> notifications.size() == 1);
        // The system keeps the tap's intent as a parcel and delivers what it reads back.
        Parcel parcel = Parcel.obtain();
        // The saved intent is written to a Parcel and read back, as the system would deliver it,
        // so the test covers extras that survive parcelling.
        parcel.writeParcelable(shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent(), 0);
        parcel.setDataPosition(0);
        controller.newIntent(parcel.readParcelable(Intent.class.getClassLoader()));
        await(() -> pushMarker(controller.get().getWindow().getDecorView()) != null);
        assertEquals("T1002", cache().findTerminalSwitch().tid);
    }

    /** The visible marker of the map that shows a push (the top overlay), or null. */
    private static Marker pushMarker(View view) {
        // The search is depth-first and returns the first MapView found. Only that map's last
        // overlay is checked, and it is cast to Marker when visible.
        if (view instanceof MapView) {
            java.util.List<Overlay> overlays = ((MapView) view).getMap().getOverlays();
            Overlay top = overlays.get(overlays.size() - 1);
            return top.isVisible() ? (Marker) top : null;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Marker marker = pushMarker(((ViewGroup) view).getChildAt(i));
                if (marker != null)
                    return marker;
            }
        return null;
    }

    @Test
    public void whenTheSessionHasExpiredTheServiceSignsInAgainAndConnects() throws Exception {
        TestSupport.signIn("13800138000", "123456", false);
        // Resetting the server invalidates the session held from the sign-in, so the service has
        // to log in again before it can connect.
        admin("POST", "/admin/reset", "{}");
        service = Robolectric.buildService(ServicePush.class).create();
        await(() -> logged("PUSH-CONNECT") == 1);
        // Two LOGIN lines: one from the test's sign-in and one from the service's sign-in again
        // before connecting.
        assertEquals(2, logged("LOGIN 13800138000"));
    }

    @Test
    public void positionsUpdateQuietlyAndAlarmsOfOtherTrackersAreDropped() throws Exception {
        TestSupport.signIn("13800138000", "123456", false);
        SHandler handler = new SHandler(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis() / 1000;
        // T1003 gets a category 1 position, while T9999, which the signed-in account's terminals
        // do not include, gets a category 3 alarm.
        handler.onMessage("S5", "{\"packet_type\":\"S5\",\"res\":[{\"tid\":\"T1003\",\"biz_type\":0,\"category\":1,"
                + "\"latitude\":81000000,\"longitude\":409500000,\"timestamp\":" + now + ",\"gps_time\":" + now + "},"
                + "{\"tid\":\"T9999\",\"biz_type\":0,\"category\":3,\"latitude\":81000000,\"longitude\":409500000,"
                + "\"timestamp\":" + now + ",\"gps_time\":" + now + "}]}");
        assertEquals(Long.valueOf(81000000), cache().findTerminalByTid("T1003").latitude);
        // The position is stored synchronously, by the time onMessage returns. Neither packet
        // raises a notification.
        assertEquals(0, notifications.size());
    }
}
