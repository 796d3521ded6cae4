/*
 * Tests the realtime map screen against the local platform: the info panel, the head's arm button,
 * the follow line, own location, Bluetooth search, the compass, the map type, ACC outcome dialogs,
 * settings round trips, trial and enterprise limits, and the return to sign-in once no tracker is
 * left. Most tests call open and select, act through views, then wait on a toast, a view state,
 * the cache or the platform log. Tests that start the push service keep it in push so the after
 * step can destroy it, and one test changes the default locale, which the after step restores. The
 * found and marker helpers feed Bluetooth results in and find map markers by icon.
 */
package com.calvilia.acbxt.main;

import static com.calvilia.acbxt.TestSupport.log;
import static com.calvilia.acbxt.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.calvilia.acbxt.R;
import com.calvilia.acbxt.TestSupport;
import com.calvilia.acbxt.app.AppListView;
import com.calvilia.acbxt.app.AppMain;
import com.calvilia.acbxt.app.AppMainInfo;
import com.calvilia.acbxt.app.AppSignIn;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.dialog.AppGuidDialog;
import com.calvilia.acbxt.dialog.BluetoothGuidDialg;
import com.calvilia.acbxt.dialog.MapTypeDialog;
import com.calvilia.acbxt.service.ServicePush;
import com.calvilia.acbxt.service.entity.SHandler;
import com.calvilia.acbxt.utils.SoundManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

/** Jobs J11, J12, J15 and J24: the map view with its info panel, the head and the ACC report. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends MainTestBase {
    /**
     * Set only by tests that start the push service, and null otherwise, which stopPush checks.
     */
    private ServiceController<ServicePush> push;
    /**
     * The default locale when the test object is built, restored after each test because one test
     * switches to German.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void stopPush() {
        // Destroying the service ends its connection, so the connection does not carry into the
        // next test.
        if (push != null)
            push.destroy();
        Locale.setDefault(locale);
    }

    @Test
    public void infoPanelShowsTheTrackerAndARefreshPicksUpItsNewPosition() throws Exception {
        open("13800138000", false);
        select("T1001");
        View info = main.findViewById(R.id.view_realtime_info);
        assertEquals("Silver sedan", text(info, R.id.info_name));
        assertEquals("Keji Road, Science Park, Nanshan District, Shenzhen, Guangdong", text(info, R.id.info_address));
        assertEquals("Real-time", text(R.id.app_main_head_title));
        assertEquals("15800000001", text(R.id.app_main_head_subtitle));
        assertTrue(main.findViewById(R.id.app_main_head_status).isSelected());
        // The tracker reports a new position: the push service stores it, the next tick shows it.
        push = Robolectric.buildService(ServicePush.class).create();
        // The report is posted only after the connect line appears in the log, so the push
        // connection is already there to carry it.
        await(() -> log().contains("PUSH-CONNECT"));
        TestSupport.admin("POST", "/admin/report", "{\"tid\":\"T1001\",\"lat\":22.5134,\"lng\":113.9436,\"speed\":30,\"degree\":90}");
        // The push service writes the cache off the main thread; the speed is compared as a float,
        // 30f for the reported 30.
        await(() -> CacheHelper.getInstance(main).findTerminalByTid("T1001").speed == 30f);
        idle(15);
        // The new point brings a new address, a speed shown with one decimal and the 90-degree
        // heading named East.
        assertEquals("Shenzhen Bay Park, Nanshan District, Shenzhen, Guangdong", text(info, R.id.info_address));
        assertEquals("30.0 km/h", text(info, R.id.info_speed));
        assertEquals("East", text(info, R.id.info_degree));
    }

    @Test
    public void tappingTheInfoPanelLooksUpAMissingAddressOrElseClosesIt() throws Exception {
        open("13800138000", false);
        select("T1002");
        AppMainInfo info = main.findViewById(R.id.view_realtime_info);
        // Clearing the cached address makes the panel offer a lookup on its next refresh.
        CacheHelper.getInstance(main).updateTerminalAddress("T1002", null);
        idle(15);
        assertEquals("Tap to look up the address", text(info, R.id.info_address));
        // On a phone whose language writes a decimal comma.
        Locale.setDefault(Locale.GERMANY);
        // The lookup must still return the address while numbers in the default locale format with
        // a comma, such as 22,5 for 22.5.
        info.findViewById(R.id.info).performClick();
        await(() -> text(info, R.id.info_address).startsWith("Renmin South Road"));
        // The looked-up address is also written back to the cache.
        assertTrue(CacheHelper.getInstance(main).findTerminalByTid("T1002").address.startsWith("Renmin South Road"));
        info.findViewById(R.id.info).performClick();
        idle(1);
        info.computeScroll(); // the panel slides as frames are drawn, which the host does not do
        // Closed means scrolled by the panel's full height, so the scroll offset is the negative
        // of that height.
        assertEquals(-info.getInfoHeight(), info.getScrollY());
    }

    @Test
    public void afterAPushGapTheFollowedTrackersLineHoldsThePointsReportedMeanwhile() throws Exception {
        open("13800138000", false);
        select("T1001");
        View track = main.findViewById(R.id.view_realtime_track);
        // With tracking on, the current tracker's points are drawn as a line.
        track.performClick();
        await(track::isSelected);
        // The line's point list is read from the cache before the reports, so its size can be
        // compared afterwards.
        List<LatLng> line = CacheHelper.getInstance(main).findTerminalSwitch().tracePoint;
        int before = line.size();
        // Two reports are posted while no push service runs, so they can only arrive when it
        // connects.
        TestSupport.admin("POST", "/admin/report", "{\"tid\":\"T1001\",\"lat\":22.52,\"lng\":113.95}");
        Thread.sleep(1100); // the next report falls in a later second
        TestSupport.admin("POST", "/admin/report", "{\"tid\":\"T1001\",\"lat\":22.53,\"lng\":113.96}");
        push = Robolectric.buildService(ServicePush.class).create();
        // beatTime is private, so it is reached by reflection and set while the connection is
        // still being made.
        Field beat = ServicePush.class.getDeclaredField("beatTime");
        beat.setAccessible(true);
        beat.setLong(push.get(), System.currentTimeMillis() - 600000); // the last beat: 10 minutes ago
        await(() -> log().contains("PUSH-CONNECT"));
        // Both missed points now appear in the list read earlier: before + 2.
        assertEquals(before + 2, line.size());
    }

    @Test
    public void headArmsAndDisarmsTheCurrentTracker() throws Exception {
        open("13800138000", false);
        select("T1001");
        ImageView defend = main.findViewById(R.id.app_main_head_defend);
        defend.performClick();
        // String.valueOf turns the toast's CharSequence into a String so equals can match it; with
        // no toast it gives the text null and the wait goes on.
        await(() -> "Armed".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        idle(1);
        // The drawable's source resource shows whether the head icon is in its armed or its
        // disarmed state.
        assertEquals(R.drawable.checkbox_defend_on, shadowOf(defend.getDrawable()).getCreatedFromResId());
        defend.performClick();
        await(() -> "Disarmed".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        idle(1);
        assertEquals(R.drawable.checkbox_defend_off_top, shadowOf(defend.getDrawable()).getCreatedFromResId());
        // The platform log shows the disarm request with mannual_status 0.
        assertTrue(log().contains("\"tid\": \"T1001\", \"mannual_status\": 0"));
    }

    @Test
    public void realtimeViewGuidesLocatesTracksShowsOwnLocationAndSearchesByBluetooth() throws Exception {
        // Signs in without open, and each guide dialog that follows is handled in turn below.
        main = TestSupport.signIn("13800138000", "123456", false);
        View search = main.findViewById(R.id.view_realtime_search);
        touch(dialog(AppGuidDialog.class));
        dialog(BluetoothGuidDialg.class);
        // The search button is visible while the Bluetooth guide is up and hidden once the guide
        // is touched away; after T1001 is selected it shows again, as a later check asserts.
        assertEquals(View.VISIBLE, search.getVisibility());
        touch(dialog(BluetoothGuidDialg.class));
        assertEquals(View.INVISIBLE, search.getVisibility());
        select("T1001");
        main.findViewById(R.id.view_realtime_locate).performClick();
        // Locate reports its result by toast, so the wait is on that text.
        await(() -> "Location updated".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        View track = main.findViewById(R.id.view_realtime_track);
        track.performClick();
        await(track::isSelected);
        // own location: the device's fix shows as a marker
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider must be enabled for the simulated fix to reach the app.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5376);
        fix.setLongitude(113.9756);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        main.findViewById(R.id.view_realtime_location).performClick();
        idle(1);
        // The own-location marker is found by its icon resource rather than by overlay index.
        Marker me = marker(main.getMap(), R.drawable.user_gpsvalid);
        assertTrue(me.isVisible());
        assertEquals(22.5376, me.getPosition().latitude, 1e-6);
        // Bluetooth search: the tracker's signal gives its distance, with beeps
        assertEquals(View.VISIBLE, search.getVisibility());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        search.performClick();
        await(search::isSelected);
        // A device whose address matches no tracker leaves the result panel hidden.
        found(adapter, "00:11:22:33:44:99", -40);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.view_realtime_bluetooth_result).getVisibility());
        // The tracker's own address shows the result: -70 reads as Near, and the stronger -60 as
        // Very close.
        found(adapter, "00:11:22:33:44:01", -70);
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_realtime_bluetooth_result).getVisibility());
        assertEquals("Near", text(R.id.view_realtime_bluetooth_result_distance));
        found(adapter, "00:11:22:33:44:01", -60);
        assertEquals("Very close", text(R.id.view_realtime_bluetooth_result_distance));
        // The signal text comes from the RSSI of the latest result, here -60.
        assertEquals("Signal 40", text(R.id.view_realtime_bluetooth_result_dbm));
        Object fragment = main.getSupportFragmentManager().findFragmentById(R.id.app_main_body_container);
        // The beeps are checked through private fields of the fragment and its Bluetooth helper,
        // reached with the field helper.
        assertTrue(((SoundManager) field(field(fragment, "blueToothOperation"), "soundManager")).isPlaying());
        // compass: shown while the tracker is off the map; a tap centres it
        View compass = main.findViewById(R.id.compass);
        // Centring the map far from the tracker moves it off screen, which brings up the compass.
        main.getMap().setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(23.5, 114.5)));
        assertEquals(View.VISIBLE, compass.getVisibility());
        compass.performClick();
        assertEquals(View.GONE, compass.getVisibility());
        // map type
        main.findViewById(R.id.map_type_btn).performClick();
        dialog(MapTypeDialog.class).findViewById(R.id.map_satellite).performClick();
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, main.getMap().getMapType());
    }

    @Test
    public void accOutcomeShowsOnceAndAFailureOffersTheAccPicker() throws Exception {
        open("13800138000", false);
        // The handler is built directly and fed S8 packets as strings, with no push connection.
        SHandler handler = new SHandler(main.getApplicationContext());
        // The ACC time is stored in seconds, so the milliseconds are divided by 1000; it is set
        // again before each packet.
        CacheHelper.getInstance(main).updateTerminalAccTime("T1001", System.currentTimeMillis() / 1000);
        handler.onMessage("S8", "{\"packet_type\":\"S8\",\"res\":[{\"tid\":\"T1001\",\"biz_type\":0,\"acc_message\":\"1\"}]}");
        idle(15);
        dialog("The ACC command was carried out").findViewById(R.id.dialog_ok).performClick();
        idle(15);
        // After OK and more idling no dialog is showing, so the same outcome is not announced a
        // second time.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        CacheHelper.getInstance(main).updateTerminalAccTime("T1001", System.currentTimeMillis() / 1000);
        handler.onMessage("S8", "{\"packet_type\":\"S8\",\"res\":[{\"tid\":\"T1001\",\"biz_type\":0,\"acc_message\":\"0\"}]}");
        idle(15);
        // acc_message 0 is the failure case, and its dialog's OK opens the ACC picker.
        dialog("The tracker did not carry out the ACC command").findViewById(R.id.dialog_ok).performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(AppListView.class.getName(), picker.getComponent().getClassName());
        // The picker is AppListView in its ACC mode, for the same tracker.
        assertEquals(AppListView.FLAG_ACC, picker.getIntExtra("flag", 0));
        assertEquals("T1001", picker.getStringExtra("tid"));
    }

    @Test
    public void returningFromTheLocationAndBluetoothSettingsStartsWhatTheyWereOpenedFor() throws Exception {
        open("13800138000", false);
        select("T1001");
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        View locate = main.findViewById(R.id.view_realtime_location);
        locate.performClick();
        dialog("GPS is off. Open the location settings?").findViewById(R.id.dialog_ok).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // Even a cancelled result starts locating on return, as the selected button shows.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(locate.isSelected());
        View search = main.findViewById(R.id.view_realtime_search);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        search.performClick();
        dialog("Bluetooth is off. Turn it on?").findViewById(R.id.dialog_ok).performClick();
        settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.intent.getAction());
        // Bluetooth is switched on while in settings, so the return starts the search.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        await(search::isSelected);
    }

    @Test
    public void trialAndEnterpriseUsersMayNotArm() throws Exception {
        AppSignIn signIn = Robolectric.buildActivity(AppSignIn.class).setup().get();
        // The test-account button opens the main screen directly from sign-in.
        signIn.findViewById(R.id.test_account).performClick();
        main = (AppMain) TestSupport.next(signIn);
        skipGuides();
        // A trial account sees its number masked in the subtitle.
        assertEquals("15800000***", text(R.id.app_main_head_subtitle));
        main.findViewById(R.id.app_main_head_defend).performClick();
        assertEquals("Not available for trial accounts", ShadowToast.getTextOfLatestToast());
        // The same test then opens an enterprise account, which refuses arming with a different
        // message.
        open("13900139000", true);
        main.findViewById(R.id.app_main_head_defend).performClick();
        assertEquals("Please ask your company administrator to change this", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoTrackerLeftTheUserIsSentBackToSignIn() throws Exception {
        open("13800138000", false);
        for (String tid : new String[] {"T1001", "T1002", "T1003"})
            CacheHelper.getInstance(main).deleteTerminal(tid);
        idle(15);
        dialog(main.getString(R.string.dialog_no_tracker_found)).findViewById(R.id.dialog_ok).performClick();
        Activity signIn = TestSupport.next(main);
        assertTrue(signIn instanceof AppSignIn);
        // The password is cleared on this return.
        assertEquals("", text(signIn.getWindow().getDecorView(), R.id.login_password));
    }

    void found(BluetoothAdapter adapter, String mac, int rssi) {
        // ACTION_FOUND carries the device and an RSSI extra that is read as a short, hence the
        // cast.
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(mac))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
        // Idles before the caller checks the result panel.
        idle(1);
    }

    /**
     * Returns the first marker whose icon came from that resource; the AssertionError fails the
     * test when none matches.
     */
    static Marker marker(BaiduMap map, int icon) {
        for (Overlay o : map.getOverlays())
            if (o instanceof Marker && ((Marker) o).getIcon().getResourceId() == icon)
                return (Marker) o;
        throw new AssertionError("no marker");
    }
}
