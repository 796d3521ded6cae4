/*
 * Exercises the main screen's two sliding menus through clicks, swipes and the back key: the left
 * menu's sections, sign-out and exit, and the right menu's tracker grid for personal accounts or
 * its grouped list for enterprise accounts. Each test first calls open with an account number and
 * a corporate flag. It then checks the fragment in the body container, the head's title and
 * subtitle, the dialogs that appear, the cache and the platform's log. The cell helper finds a
 * grid cell by its visible text.
 */
package com.calvilia.acbxt.main;

import static com.calvilia.acbxt.TestSupport.log;
import static com.calvilia.acbxt.TestSupport.await;
import static com.calvilia.acbxt.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.TestSupport;
import com.calvilia.acbxt.app.AppSignIn;
import com.calvilia.acbxt.app.fragment.FragmentAbout;
import com.calvilia.acbxt.app.fragment.FragmentAlert;
import com.calvilia.acbxt.app.fragment.FragmentIndividualSettings;
import com.calvilia.acbxt.app.fragment.FragmentOfflineMap;
import com.calvilia.acbxt.app.fragment.FragmentPreferential;
import com.calvilia.acbxt.app.fragment.FragmentRealtime;
import com.calvilia.acbxt.app.fragment.FragmentTrace;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.dialog.MutiListDialog;
import com.calvilia.acbxt.view.SlidingMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Jobs J13 and J14: the left menu (sections, sign-out, exit) and the right menu of trackers. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends MainTestBase {

    @Test
    public void leftMenuOpensEachSectionAndSignsOutArmingTheChosenTrackers() throws Exception {
        open("13800138000", false);
        SlidingMenu menu = main.findViewById(R.id.app_main_sliding_menu);
        // Entries and sections are parallel arrays, so entry i must open section i and the two
        // must change together; realtime comes last, so the loop ends on the section that back
        // returns to.
        int[] entries = {R.id.menu_track, R.id.menu_alarm, R.id.menu_offline_map, R.id.menu_settings,
                R.id.menu_preferential, R.id.menu_about, R.id.menu_realtime};
        Class<?>[] sections = {FragmentTrace.class, FragmentAlert.class, FragmentOfflineMap.class,
                FragmentIndividualSettings.class, FragmentPreferential.class, FragmentAbout.class, FragmentRealtime.class};
        for (int i = 0; i < entries.length; i++) {
            // The head button reopens the left menu on each round, because choosing a section
            // closes it, as the next checks assert.
            main.findViewById(R.id.app_main_head_menu).performClick();
            assertTrue(menu.isMenuShowing());
            main.findViewById(entries[i]).performClick();
            idle(1);
            assertFalse(menu.isMenuShowing());
            assertEquals(sections[i], main.getSupportFragmentManager().findFragmentById(R.id.app_main_body_container).getClass());
            // The head title takes on the chosen entry's own text.
            assertEquals(text(entries[i]), text(R.id.app_main_head_title));
        }
        main.findViewById(R.id.app_main_head_menu).performClick();
        main.findViewById(R.id.menu_logout).performClick();
        // Confirming sign-out leads to a second dialog: a multi-select list of the account's
        // trackers to arm on leaving.
        dialog("Sign out?").findViewById(R.id.dialog_ok).performClick();
        MutiListDialog<?> arm = dialog(MutiListDialog.class);
        assertTrue(texts(arm.getWindow().getDecorView()).containsAll(Arrays.asList("Silver sedan", "Old van")));
        // OK with the default choice arms; the log check below shows Silver sedan sent with
        // mannual_status 1.
        arm.findViewById(R.id.dialog_ok).performClick();
        // Sign-out finishes the main screen and starts sign-in with the username kept and the
        // password cleared.
        Activity signIn = TestSupport.next(main);
        assertTrue(signIn instanceof AppSignIn);
        assertTrue(main.isFinishing());
        assertEquals("13800138000", text(signIn.getWindow().getDecorView(), R.id.login_username));
        assertEquals("", text(signIn.getWindow().getDecorView(), R.id.login_password));
        assertTrue(log().contains("LOGOUT 13800138000"));
        // The (?s) flag lets .* run across line breaks, because the S7 entry and its fields can
        // sit anywhere in the multi-line log.
        assertTrue(log().matches("(?s).*S7 .*\"mannual_status\": 1, \"alias\": \"Silver sedan\".*"));
    }

    @Test
    public void rightMenuSwitchesAddsAndUnbindsIndividualTrackers() throws Exception {
        open("13800138000", false);
        select("T1001");
        SlidingMenu menu = main.findViewById(R.id.app_main_sliding_menu);
        GridView grid = main.findViewById(R.id.app_main_menu_left_gridview);
        // A swipe starting near the right edge, at width - 10 and y 10, opens the secondary menu
        // of trackers.
        swipe(menu, menu.getWidth() - 10, 10);
        idle(1);
        assertTrue(menu.isSecondaryMenuShowing());
        // For a personal account the enterprise header stays hidden, and the trackers show as a
        // grid, with four cells here.
        assertEquals(View.GONE, main.findViewById(R.id.app_main_menu_left_enterprise).getVisibility());
        assertEquals(4, grid.getChildCount());
        cell(grid, "Red scooter").performClick();
        idle(1);
        assertFalse(menu.isSecondaryMenuShowing());
        // Choosing a cell closes the menu and puts that tracker's number in the head subtitle.
        assertEquals("15800000002", text(R.id.app_main_head_subtitle));
        // a long press enters delete mode; removing the current tracker unbinds it
        cell(grid, "Red scooter").performLongClick();
        idle(1);
        // In delete mode each cell shows its delete badge; the first cell stands for all of them.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.app_main_menu_right_item_delete).getVisibility());
        // In delete mode a click asks to remove the tracker instead of switching to it.
        cell(grid, "Red scooter").performClick();
        dialog("Remove this tracker?").findViewById(R.id.dialog_ok).performClick();
        dialog("Tracker Red scooter has been unbound from this account");
        // The cache no longer holds T1002, and the platform logs the unbind with the tracker's
        // number, which ties Red scooter to T1002.
        assertFalse(CacheHelper.getInstance(main).isExists("T1002"));
        assertTrue(log().contains("POST /unbind 200 {\"tmobile\": \"15800000002\""));
    }

    @Test
    public void rightMenuGroupsEnterpriseTrackersAndSearches() throws Exception {
        open("13900139000", true);
        SlidingMenu menu = main.findViewById(R.id.app_main_sliding_menu);
        ListView list = main.findViewById(R.id.app_main_menu_right_list);
        swipe(menu, menu.getWidth() - 10, 10);
        idle(1);
        // Collapsed, each group shows its name and then a count line.
        assertEquals(Arrays.asList("Delivery vans", "1/2", "Trucks", "1/1"), texts(list));
        // Clicking a group header expands it, and its trackers follow it in the list, with Van 02
        // at position 2.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(1);
        assertEquals("Van 02", texts(list.getChildAt(2)).get(0));
        list.performItemClick(list.getChildAt(2), 2, 0);
        idle(1);
        assertFalse(menu.isSecondaryMenuShowing());
        assertEquals("15800000102", text(R.id.app_main_head_subtitle));
        swipe(menu, menu.getWidth() - 10, 10);
        ((EditText) main.findViewById(R.id.app_main_menu_right_search_text)).setText("Truck");
        idle(1);
        assertEquals(Arrays.asList("Truck 01", "Tracker: 15800000103", "Owner: 13900139000"), texts(list));
    }

    @Test
    public void backClosesTheMenusAndDeleteModeThenReturnsToRealtimeThenExits() throws Exception {
        open("13800138000", false);
        SlidingMenu menu = main.findViewById(R.id.app_main_sliding_menu);
        GridView grid = main.findViewById(R.id.app_main_menu_left_gridview);
        main.findViewById(R.id.app_main_head_menu).performClick();
        main.onBackPressed();
        // Back first closes an open left menu.
        assertFalse(menu.isMenuShowing());
        swipe(menu, menu.getWidth() - 10, 10);
        idle(1);
        cell(grid, "Old van").performLongClick();
        // This back leaves delete mode but keeps the right menu open, as the next two checks show;
        // the back after that closes the menu.
        main.onBackPressed();
        idle(1);
        assertTrue(menu.isSecondaryMenuShowing());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.app_main_menu_right_item_delete).getVisibility());
        main.onBackPressed();
        assertFalse(menu.isSecondaryMenuShowing());
        main.findViewById(R.id.app_main_head_menu).performClick();
        main.findViewById(R.id.menu_about).performClick();
        idle(1);
        // Back from another section returns to realtime instead of leaving.
        main.onBackPressed();
        idle(1);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.app_main_body_container) instanceof FragmentRealtime);
        // exit: declining to arm still exits, with nothing armed
        main.onBackPressed();
        dialog("Exit the app?").findViewById(R.id.dialog_ok).performClick();
        // Cancel on the arming list still finishes the screen: no activity starts, and the exit
        // request carries an empty tids list.
        dialog(MutiListDialog.class).findViewById(R.id.dialog_cancel).performClick();
        await(main::isFinishing);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertTrue(log().contains("\"tids\": []}"));
    }

    /**
     * Matches any visible text inside a cell, then returns that cell's icon, the view that takes
     * clicks and long presses; the AssertionError names the missing cell, so a failed lookup is
     * easy to read.
     */
    static View cell(GridView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++)
            if (texts(grid.getChildAt(i)).contains(name))
                return grid.getChildAt(i).findViewById(R.id.app_main_menu_right_item_icon);
        throw new AssertionError("no cell " + name);
    }
}
