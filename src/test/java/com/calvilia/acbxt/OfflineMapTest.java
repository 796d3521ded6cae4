/*
 * Drives the offline map screen end to end on Robolectric, checking search, downloads, pause,
 * delete and the Wi-Fi rule. setUp signs in, opens the offline map section, switches to its full
 * list and keeps the two list views in fields shared by both tests. tapCity filters that list to
 * one row and clicks it, so a city or province must be tapped through it. row reads a download
 * row's texts. wifi swaps the active network and broadcasts the change, and it must be called
 * before a tap that is meant to start a download.
 */
package com.calvilia.acbxt;

import static com.calvilia.acbxt.TestSupport.await;
import static com.calvilia.acbxt.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calvilia.acbxt.app.AppMain;
import com.calvilia.acbxt.app.fragment.FragmentOfflineMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {
    private AppMain main;
    private ListView all;
    private ListView downloads;

    @Before
    public void setUp() throws Exception {
        TestSupport.startPlatform();
        TestSupport.install();
        main = TestSupport.signIn("13800138000", "123456", false);
        TestSupport.openSection(main, R.id.menu_offline_map, FragmentOfflineMap.class);
        main.findViewById(R.id.offline_all).performClick();
        // The full list fills asynchronously after the tab click, so the fields are read only once
        // it exists and has drawn at least one row.
        await(() -> main.findViewById(R.id.all_list) != null && ((ListView) main.findViewById(R.id.all_list)).getChildCount() > 0);
        all = main.findViewById(R.id.all_list);
        downloads = main.findViewById(R.id.download_list);
    }

    @Test
    public void searchDownloadPauseAndDelete() throws Exception {
        assertEquals(6, all.getCount());   // four cities and two provinces
        tapCity("广东");                    // a province opens on its five cities
        // After the province opens, the count is still six, and row 1 now shows 广州市.
        await(() -> all.getCount() == 6 && texts(all.getChildAt(1)).contains("广州市"));
        // Off Wi-Fi (the host's mobile network) no download starts.
        tapCity("深圳");
        // wifi has not been called yet, so the tap meets a non-Wi-Fi network. The app answers with
        // the offline_wifi toast, and the download list stays hidden.
        assertEquals(main.getString(R.string.offline_wifi), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, downloads.getVisibility());

        wifi(true);
        tapCity("深圳");
        tapCity("广州");
        main.findViewById(R.id.offline_download).performClick();
        // Both taps were queued, so the list becomes visible with exactly two rows.
        await(() -> downloads.getVisibility() == View.VISIBLE && downloads.getChildCount() == 2);
        // In list order: Guangzhou waits while Shenzhen downloads, then starts.
        assertEquals(List.of("广州市", "Size: 32 MB", "Status: waiting"), row(0));
        await(() -> "Status: downloaded".equals(row(1).get(2)));
        // Once Shenzhen (row 1) has finished, Guangzhou (row 0) moves from waiting to a bare
        // percentage such as "12%".
        await(() -> row(0).get(2).matches("\\d+%"));

        // Clicking a row reveals its item_operation panel. On a row that is downloading,
        // item_start acts as the pause control, as the next wait for "paused" shows.
        downloads.performItemClick(downloads.getChildAt(0), 0, 0);
        await(() -> downloads.getChildAt(0).findViewById(R.id.item_operation).getVisibility() == View.VISIBLE);
        downloads.getChildAt(0).findViewById(R.id.item_start).performClick();
        await(() -> "Status: paused".equals(row(0).get(2)));

        downloads.performItemClick(downloads.getChildAt(1), 1, 0);
        await(() -> downloads.getChildAt(1).findViewById(R.id.item_operation).getVisibility() == View.VISIBLE);
        downloads.getChildAt(1).findViewById(R.id.item_delete).performClick();
        // Deleting the finished Shenzhen row leaves one row, and it must be the paused Guangzhou
        // one.
        await(() -> downloads.getCount() == 1);
        assertEquals("广州市", row(0).get(0));
    }

    @Test
    public void leavingWifiPausesAndComingBackResumes() throws Exception {
        wifi(true);
        // Wi-Fi has to be on for the tap to be accepted. It is switched off only afterwards, so
        // the queued download begins without Wi-Fi.
        tapCity("舟山");
        wifi(false);
        main.findViewById(R.id.offline_download).performClick();
        await(() -> downloads.getChildCount() == 1);
        // With the network on mobile, a new download is created paused rather than refused.
        // Restoring Wi-Fi lets it run to "downloaded".
        assertEquals("Status: paused", row(0).get(2));
        wifi(true);
        await(() -> "Status: downloaded".equals(row(0).get(2)));
    }

    private void tapCity(String name) throws Exception {
        ((EditText) main.findViewById(R.id.all_search)).setText(name);
        // The wait needs both a single match in the adapter and a single drawn child, so that
        // getChildAt(0) is the filtered row and not a stale one.
        await(() -> all.getCount() == 1 && all.getChildCount() == 1);
        all.performItemClick(all.getChildAt(0), 0, 0);
    }

    /**
     * Returns an empty list instead of failing when the row has not been drawn yet, so the awaited
     * conditions can simply be polled again.
     */
    private List<String> row(int position) {
        View item = downloads.getChildAt(position);
        return item == null ? new ArrayList<>() : texts(item);
    }

    private void wifi(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is reported as connected in both cases; only its type changes between
        // TYPE_WIFI and TYPE_MOBILE.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Receivers learn of the change only through the CONNECTIVITY_ACTION broadcast. Idling the
        // main looper for 50 ms lets them run before the caller goes on.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
