package com.calvilia.acbxt;

import static com.calvilia.acbxt.TestSupport.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;

import com.calvilia.acbxt.app.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.stopPlatform();
        TestSupport.install();
    }

    @Test
    public void withNoPlatformOffersRetryOrExit() throws Exception {
        ActivityController<AppStart> controller = Robolectric.buildActivity(AppStart.class).setup();
        Dialog dialog = awaitDialog();
        Button retry = dialog.findViewById(R.id.dialog_ok);
        Button exit = dialog.findViewById(R.id.dialog_cancel);
        assertEquals(controller.get().getString(R.string.bt_try), retry.getText().toString());
        assertEquals(controller.get().getString(R.string.bt_exit), exit.getText().toString());
        exit.performClick();
        assertTrue(controller.get().isFinishing());
    }
}
