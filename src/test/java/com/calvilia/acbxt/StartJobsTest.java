/*
 * Covers AppStart's start-up path: the version check with its update dialog and download, retrying
 * a failed check, the guide on a first start, and the automatic sign-in with a saved account.
 * setUp only installs, so each test starts or stops the platform itself, and the update test shuts
 * it down again in finally. Screens are followed with next and dialogs with awaitDialog from
 * TestSupport. savedAccount writes a user into the Cache and starts a new process, so AppStart
 * reads it as saved by an earlier run.
 */
package com.calvilia.acbxt;

import static com.calvilia.acbxt.TestSupport.await;
import static com.calvilia.acbxt.TestSupport.awaitDialog;
import static com.calvilia.acbxt.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvilia.acbxt.app.AppHelp;
import com.calvilia.acbxt.app.AppMain;
import com.calvilia.acbxt.app.AppSignIn;
import com.calvilia.acbxt.app.AppStart;
import com.calvilia.acbxt.cache.Cache;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.service.ServicePush;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.time.Duration;

/** Jobs J1-J3: the update check, the guide on a version's first start, the automatic sign-in. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.install();
    }

    private static Activity launch() {
        return Robolectric.buildActivity(AppStart.class).setup().get();
    }

    @Test
    public void newerVersionOffersTheUpdateAndDownloadsIt() throws Exception {
        try {
            // The label and the versioncode pair passed to the platform make its check report a
            // version different from the installed one. The dialog that follows names 2.2.18.
            TestSupport.startPlatform("newer", "\"versioncode\": 11247", "\"versioncode\": 11248");
            Activity start = launch();
            Dialog dialog = awaitDialog();
            assertEquals("New version 2.2.18", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
            assertEquals("1. Faster trace playback\n2. Alarm list paging\n3. Fixes",
                    ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
            Button update = dialog.findViewById(R.id.dialog_ok);
            update.performClick();
            // The click turns the OK button into a progress label and queues exactly one
            // DownloadManager request, while AppStart stays open.
            assertEquals("Downloading 0%", update.getText().toString());
            DownloadManager downloads = (DownloadManager) start.getSystemService(Context.DOWNLOAD_SERVICE);
            assertEquals(1, shadowOf(downloads).getRequestCount());
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
            assertEquals("http://127.0.0.1:18090/download/acbxt-2.2.18.apk", request.getUri().toString());
            assertFalse(start.isFinishing());
            // 30 of 40 MB so far: the percentage holds for a file of that size.
            request.setTotalSize(40000000L);
            request.setBytesSoFar(30000000L);
            // Progress is read when the downloads content URI changes. 30000000 of 40000000 bytes
            // is 30000000 * 100 / 40000000 = 75, hence "Downloading 75%" after the looper idles.
            start.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals("Downloading 75%", update.getText().toString());
            // Back does not close the dialog, and leaves its download running.
            dialog.onBackPressed();
            assertTrue(dialog.isShowing());
            assertEquals(1, shadowOf(downloads).getRequestCount());
            // The system finishes the download; the stand-in's file is no package signed as this
            // app, so it is removed, not installed, and the app closes.
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // Download id 0 matches the first request of the shadow DownloadManager, so the
            // completion broadcast refers to this download.
            start.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
            await(() -> !dialog.isShowing());
            assertTrue(start.isFinishing());
            // The request count drops to zero because the downloaded file is removed, and no
            // installer activity is started.
            assertEquals(0, shadowOf(downloads).getRequestCount());
            assertNull(shadowOf(start).getNextStartedActivity());
        } finally {
            TestSupport.stopPlatform();
        }
    }

    @Test
    public void failedCheckOffersRetryAndRetryChecksAgain() throws Exception {
        // Stopping the platform before launch makes the version check fail, and AppStart shows the
        // retry message instead of going on.
        TestSupport.stopPlatform();
        Activity start = launch();
        Dialog dialog = awaitDialog();
        assertEquals("Connection failed, please try again later",
                ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        TestSupport.startPlatform();
        dialog.findViewById(R.id.dialog_ok).performClick();
        // The versions are equal now: start-up goes on, to the guide of a first start.
        assertTrue(next(start) instanceof AppHelp);
        assertTrue(start.isFinishing());
    }

    @Test
    public void firstStartShowsTheGuideThenSignIn() throws Exception {
        TestSupport.startPlatform();
        Activity start = launch();
        AppHelp help = (AppHelp) next(start);
        assertNull(ShadowDialog.getLatestDialog());
        ViewPager pager = help.findViewById(R.id.app_help);
        // The guide opens on page 1 of 7 adapter pages. The test jumps to page 5, where the button
        // is expected to be visible.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(7, pager.getAdapter().getCount());
        pager.setCurrentItem(5);
        View[] experience = new View[1];
        // ViewPager children are not in page order, so every child is searched for a visible
        // immediately_experience button. The one-element array lets the lambda hand the found view
        // out.
        await(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View button = pager.getChildAt(i).findViewById(R.id.immediately_experience);
                if (button.getVisibility() == View.VISIBLE)
                    experience[0] = button;
            }
            return experience[0] != null;
        });
        experience[0].performClick();
        assertTrue(next(help) instanceof AppSignIn);
        assertTrue(help.isFinishing());
    }

    /** Saves an account as an earlier run would have, and starts a new process. */
    private static void savedAccount(String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Cache cache = CacheHelper.getInstance(app);
        User user = new User();
        user.username = "13800138000";
        user.password = password;
        cache.updateUser(user);
        cache.isShowHelp(); // that run's first start showed the guide
        // onSave persists the cache before newProcess, so the new process reads the account and
        // the guide flag back.
        cache.onSave(app);
        TestSupport.newProcess();
    }

    @Test
    public void savedAccountSignsInByItself() throws Exception {
        TestSupport.startPlatform();
        savedAccount("123456");
        Activity start = launch();
        // With the correct saved password, AppStart goes straight to AppMain, starts ServicePush
        // and logs a LOGIN for the saved number.
        assertTrue(next(start) instanceof AppMain);
        assertEquals(ServicePush.class.getName(),
                shadowOf(start).getNextStartedService().getComponent().getClassName());
        assertTrue(TestSupport.log().contains("LOGIN 13800138000"));
    }

    @Test
    public void wrongSavedPasswordLeadsToSignIn() throws Exception {
        TestSupport.startPlatform();
        savedAccount("654321");
        Activity start = launch();
        // A wrong saved password makes the sign-in fail. The user lands on AppSignIn, and the push
        // service is not started.
        assertTrue(next(start) instanceof AppSignIn);
        assertNull(shadowOf(start).getNextStartedService());
    }
}
