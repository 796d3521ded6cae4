/*
 * Drives the account flows of the app end to end under Robolectric, against the platform
 * TestSupport starts before each test: sign-in, the trial account, creating an account, adding
 * trackers, recovering and changing a password, and the static pages. Each test builds the real
 * activities, types into their fields and clicks their buttons. It follows the activity each click
 * starts through TestSupport.next, then checks toasts, the app's AlertDialog, the user and
 * terminals kept by CacheHelper, and the text the platform logs. Verification codes are not known
 * ahead of time, so fromLog waits until the log shows a matching line and reads the code from it.
 */
package com.calvilia.acbxt;

import static com.calvilia.acbxt.TestSupport.log;
import static com.calvilia.acbxt.TestSupport.await;
import static com.calvilia.acbxt.TestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.calvilia.acbxt.app.AppForgetPassword;
import com.calvilia.acbxt.app.AppFunctionIntroductionEnterprise;
import com.calvilia.acbxt.app.AppFunctionIntroductionIndividual;
import com.calvilia.acbxt.app.AppMain;
import com.calvilia.acbxt.app.AppRegister;
import com.calvilia.acbxt.app.AppResetPassword;
import com.calvilia.acbxt.app.AppSignIn;
import com.calvilia.acbxt.app.AppTerms;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.dialog.AlertDialog;
import com.calvilia.acbxt.service.ServicePush;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs J4-J10: sign-in, trial, new account, add a tracker, forgotten and changed password, pages. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Runs before each test, so every test starts with the app installed by TestSupport and a
     * platform running to answer its requests.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.install();
        TestSupport.startPlatform();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and their
     * listeners are set before a test clicks them.
     */
    private static AppSignIn signInScreen() {
        return Robolectric.buildActivity(AppSignIn.class).setup().get();
    }

    /**
     * Sets the text directly, without key events; an id whose view is not an EditText fails with a
     * ClassCastException.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Only the latest toast is read, so an assertion made right after a click sees that click's
     * toast; if the click raised none, an older toast is returned.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Resolves the string resource through the application, so assertions compare against the text
     * the screens themselves load.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Waits for the app's alert and returns its message. */
    private static String alert() throws Exception {
        // A one-element array lets the polled lambda hand its result out, since a lambda can only
        // capture effectively final locals; the loop keeps the last showing AlertDialog it finds.
        Dialog[] found = new Dialog[1];
        await(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && d.isShowing())
                    found[0] = d;
            return found[0] != null;
        });
        // Once await returns, found[0] holds the alert, and its message view gives the text that
        // is compared.
        return ((TextView) found[0].findViewById(R.id.dialog_message)).getText().toString();
    }

    /**
     * Clicks OK on each alert that is showing, and does nothing when none is.
     */
    private static void closeAlert() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing())
                d.findViewById(R.id.dialog_ok).performClick();
    }

    /** The last code the stand-in's log shows for the pattern (what the user reads or receives). */
    private String fromLog(String pattern) throws Exception {
        // Offset 0 scans the whole log, so the code returned is from the last matching line of the
        // test so far.
        return fromLog(0, pattern);
    }

    /** As fromLog, in what the log shows after its first {@code from} characters. */
    private String fromLog(int from, String pattern) throws Exception {
        // The pattern is compiled and the log read again on each poll, so lines logged while
        // waiting are seen. The while loop keeps the last match: lines "SMS 13700137000 1234" and
        // then "SMS 13700137000 5678" give "5678". Skipping the first from characters keeps out
        // codes from an earlier round of the same test.
        String[] code = new String[1];
        await(() -> {
            Matcher m = Pattern.compile(pattern).matcher(log().substring(from));
            while (m.find())
                code[0] = m.group(1);
            return code[0] != null;
        });
        return code[0];
    }

    /**
     * Each invalid input is answered by a toast and sends nothing; a wrong password gets the
     * platform's message in an alert; the right one opens the main screen and starts the push
     * service.
     */
    @Test
    public void signInChecksInputThenReachesTheMainScreen() throws Exception {
        AppSignIn signIn = signInScreen();
        type(signIn, R.id.login_username, "");
        signIn.findViewById(R.id.login_signin).performClick();
        assertEquals(text(R.string.alert_username_is_null), toast());
        type(signIn, R.id.login_username, "13800138000");
        type(signIn, R.id.login_password, "12345");
        signIn.findViewById(R.id.login_signin).performClick();
        assertEquals(text(R.string.alert_password_length_less_than_six), toast());
        // No request path appears in the log, so both checks stopped the input before a request
        // was sent.
        assertFalse(log().contains("/android"));

        type(signIn, R.id.login_password, "654321");
        signIn.findViewById(R.id.login_signin).performClick();
        assertEquals("Wrong username or password", alert());
        closeAlert();
        type(signIn, R.id.login_password, "123456");
        signIn.findViewById(R.id.login_signin).performClick();
        // The same click must also start ServicePush, which is read back as the next started
        // service.
        assertTrue(next(signIn) instanceof AppMain);
        assertEquals(ServicePush.class.getName(),
                shadowOf(signIn).getNextStartedService().getComponent().getClassName());

        // Corporate: the enterprise account signs in as one.
        AppMain main = TestSupport.signIn("13900139000", "123456", true);
        assertEquals(User.TYPE_ENTERPRISE, CacheHelper.getInstance(main).findUser().type);
        assertTrue(CacheHelper.getInstance(main).isExists("T2003"));
    }

    /**
     * The trial button refuses while the corporate box is checked. After switching to personal it
     * opens the main screen with a trial user, logs a trial login and starts no push service.
     */
    @Test
    public void trialSignInIsForPersonalOnly() throws Exception {
        AppSignIn signIn = signInScreen();
        signIn.findViewById(R.id.login_corp_checkbox).performClick();
        signIn.findViewById(R.id.test_account).performClick();
        assertEquals(text(R.string.alert_corp), toast());
        signIn.findViewById(R.id.login_personal_checkbox).performClick();
        signIn.findViewById(R.id.test_account).performClick();
        assertTrue(next(signIn) instanceof AppMain);
        assertNull(shadowOf(signIn).getNextStartedService());
        assertEquals(User.TYPE_TRIAL, CacheHelper.getInstance(signIn).findUser().type);
        assertTrue(log().contains("LOGIN trial"));
    }

    /**
     * Registering shows an alert on opening. The picture code then hides its panel by itself, and
     * the SMS button counts down. After the countdown a new picture is needed, and typing it sends
     * a second SMS. Committing with the latest SMS code binds the tracker.
     */
    @Test
    public void createAnAccountWithTheCodesAndGetTheCodeAgain() throws Exception {
        AppSignIn signIn = signInScreen();
        signIn.findViewById(R.id.login_create_account).performClick();
        AppRegister register = (AppRegister) next(signIn);
        assertEquals(text(R.string.alert_tracker_opened), alert());
        closeAlert();
        type(register, R.id.bind_umobile, "13700137000");
        type(register, R.id.bind_tmobile, "15800000009");
        // The picture code is read from the log, so the screen must already have asked for it when
        // fromLog is called.
        type(register, R.id.register_captcha_image, fromLog("CAPTCHA captcha_image (\\d{4})\\b"));
        View panel = register.findViewById(R.id.register_captcha_image_view);
        await(() -> panel.getVisibility() == View.GONE);
        assertEquals(text(R.string.alert_captcha_success), toast());
        TextView again = register.findViewById(R.id.bind_getcaptcha);
        assertFalse(again.isEnabled());
        assertTrue(again.getText().toString().matches("Resend in \\d+ s"));

        // "Get code" again once the countdown is over: a new picture, then a new SMS code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(again.isEnabled());
        assertEquals(text(R.string.register_get_captcha_img), again.getText().toString());
        again.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Splitting on the text gives one more piece than it has occurrences, so 3 pieces means
        // the second picture request is logged.
        await(() -> log().split("CAPTCHA captcha_image").length == 3);
        String picture = fromLog("CAPTCHA captcha_image (\\d{4})\\b");
        type(register, R.id.register_captcha_image, picture);
        // No button is clicked here: typing the new picture code is what sends the second SMS, and
        // waiting for its line keeps fromLog from returning the first SMS code.
        await(() -> log().split("SMS 13700137000").length == 3);

        type(register, R.id.bind_captcha, fromLog("SMS 13700137000 (\\d{4})\\b"));
        register.findViewById(R.id.bind_commit).performClick();
        assertEquals(text(R.string.alert_bind_success), alert());
        closeAlert();
        assertTrue(register.isFinishing());
        assertTrue(log().contains("BIND 13700137000 T9001"));
    }

    /**
     * Adds two trackers in turn from the last cell of the right menu. Each round waits for the
     * grid to grow by one. Afterwards the push service's reload must replace the pending entries
     * with the platform's terminal.
     */
    @Test
    public void addTwoTrackersInARowFromTheRightMenu() throws Exception {
        AppMain main = TestSupport.signIn("13800138000", "123456", false);
        main.displayOrHideSecondMenu();
        GridView grid = main.findViewById(R.id.app_main_menu_left_gridview);
        for (String tmobile : new String[] {"15800000019", "15800000029"}) {
            int cells = grid.getAdapter().getCount();
            // The log length before the click marks where this round starts, so fromLog(seen, ...)
            // ignores the codes of the previous round.
            int seen = log().length();
            grid.getAdapter().getView(cells - 1, null, grid).findViewById(R.id.app_main_menu_right_item_icon)
                    .performClick();
            AppRegister register = (AppRegister) next(main);
            closeAlert();
            EditText own = register.findViewById(R.id.bind_umobile);
            assertEquals("13800138000", own.getText().toString());
            // Adding from the menu fills in the signed-in account's number and locks it.
            assertFalse(own.isEnabled());
            type(register, R.id.bind_tmobile, tmobile);
            type(register, R.id.register_captcha_image, fromLog(seen, "CAPTCHA captcha_image (\\d{4})\\b"));
            type(register, R.id.bind_captcha, fromLog(seen, "SMS 13800138000 (\\d{4})\\b"));
            register.findViewById(R.id.bind_commit).performClick();
            await(register::isFinishing);
            assertEquals(text(R.string.alert_bind_success_add), toast());
            await(() -> grid.getAdapter().getCount() == cells + 1);
        }
        await(() -> TestSupport.texts(grid).containsAll(Arrays.asList("15800000019", "15800000029")));
        assertTrue(log().contains("BIND 13800138000 T9002"));

        // The platform's word reaches the app through the push service's reload.
        ServiceController<ServicePush> push = Robolectric.buildService(ServicePush.class).create();
        await(() -> CacheHelper.getInstance(main).findTerminalByTid("T9002") != null
                && !CacheHelper.getInstance(main).isExists("15800000029"));
        await(() -> grid.getAdapter().getCount() == 6
                && !TestSupport.texts(grid).contains(text(R.string.right_menu_status_binding)));
        // Destroying the service stops it from running on into later tests.
        push.destroy();
    }

    /**
     * The corporate box checked before "forgot password" sends the recovery through the corporate
     * requests. The new password arrives by SMS, and signing in with it must succeed.
     */
    @Test
    public void recoverAForgottenPassword() throws Exception {
        AppSignIn signIn = signInScreen();
        signIn.findViewById(R.id.login_corp_checkbox).performClick();
        signIn.findViewById(R.id.login_forget_password).performClick();
        AppForgetPassword forget = (AppForgetPassword) next(signIn);
        assertEquals(text(R.string.title_find_password),
                ((TextView) forget.findViewById(R.id.app_head_title)).getText().toString());
        type(forget, R.id.app_edittext_content, "13900139000");
        // This screen's picture request logs under captcha_psd, not the captcha_image used when
        // registering.
        type(forget, R.id.forget_captcha_image, fromLog("CAPTCHA captcha_psd (\\d{4})\\b"));
        type(forget, R.id.bind_captcha, fromLog("SMS 13900139000 (\\d{4})\\b"));
        forget.findViewById(R.id.app_commit).performClick();
        await(forget::isFinishing);
        assertEquals(text(R.string.alert_forget_password_success), toast());
        assertTrue(log().contains("POST /secgetcaptcha/corp 200") && log().contains("POST /password/corp 200"));
        // The new password comes by SMS, and signs in.
        String password = fromLog("SMS 13900139000 (\\d{6})");
        assertTrue(TestSupport.signIn("13900139000", password, true) instanceof AppMain);
    }

    /**
     * A repeat that differs from the new password is refused with a toast. A matching one finishes
     * the screen, saves the new password in the cached user and logs the PUT.
     */
    @Test
    public void changeThePassword() throws Exception {
        AppMain main = TestSupport.signIn("13800138000", "123456", false);
        main.findViewById(R.id.app_main_head_menu).performClick();
        main.findViewById(R.id.menu_settings).performClick();
        await(() -> main.findViewById(R.id.settings_reset_password_view) != null);
        main.findViewById(R.id.settings_reset_password_view).performClick();
        Activity reset = next(main);
        assertTrue(reset instanceof AppResetPassword);
        type(reset, R.id.old_password, "123456");
        type(reset, R.id.new_password, "abc123");
        type(reset, R.id.repeat_password, "abc124");
        reset.findViewById(R.id.app_commit).performClick();
        assertEquals(text(R.string.alert_repeat_password_error), toast());
        type(reset, R.id.repeat_password, "abc123");
        reset.findViewById(R.id.app_commit).performClick();
        await(reset::isFinishing);
        assertEquals(text(R.string.alert_reset_password_success), toast());
        assertEquals("abc123", CacheHelper.getInstance(main).findUser().password);
        assertTrue(log().contains("PUT /password 200"));
    }

    /**
     * The terms page shows its text and closes on back. The service line starts a dial intent.
     * Help under About opens the introduction for the account's kind, checked for a personal and
     * then a corporate sign-in.
     */
    @Test
    public void staticPagesAndTheServiceLine() throws Exception {
        AppSignIn signIn = signInScreen();
        signIn.findViewById(R.id.login_terms).performClick();
        Activity terms = next(signIn);
        assertTrue(terms instanceof AppTerms);
        assertTrue(TestSupport.texts(terms.getWindow().getDecorView()).contains(text(R.string.terms_contents)));
        terms.findViewById(R.id.app_head_back).performClick();
        assertTrue(terms.isFinishing());

        signIn.findViewById(R.id.service_phone).performClick();
        Intent dial = shadowOf(signIn).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008008000", dial.getDataString());

        // About > help: the function introduction of the account's kind.
        for (boolean corporate : new boolean[] {false, true}) {
            AppMain main = TestSupport.signIn(corporate ? "13900139000" : "13800138000", "123456", corporate);
            main.findViewById(R.id.app_main_head_menu).performClick();
            main.findViewById(R.id.menu_about).performClick();
            await(() -> main.findViewById(R.id.about_help) != null);
            main.findViewById(R.id.about_help).performClick();
            Activity intro = next(main);
            assertEquals(corporate ? AppFunctionIntroductionEnterprise.class : AppFunctionIntroductionIndividual.class,
                    intro.getClass());
            assertEquals(text(R.string.function_introduction),
                    ((TextView) intro.findViewById(R.id.app_head_title)).getText().toString());
            intro.findViewById(R.id.app_head_back).performClick();
            assertTrue(intro.isFinishing());
        }
    }
}
