package com.calvilia.acbxt;

import static com.calvilia.acbxt.TestSupport.log;
import static com.calvilia.acbxt.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilia.acbxt.app.AppForgetPassword;
import com.calvilia.acbxt.app.AppHelp;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.dialog.ListDialog;
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.calvilia.acbxt.net.request.LoginRequest;
import com.calvilia.acbxt.net.request.PushRequest;
import com.calvilia.acbxt.net.result.PushResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Subscription;

/** The rules the jobs rest on: injected extras and item clicks; one session kept, and renewed on 403. */
@RunWith(RobolectricTestRunner.class)
public class InjectAndSessionRulesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.install();
        TestSupport.startPlatform();
    }

    @Test
    public void absentExtrasKeepTheFieldDefaults() throws Exception {
        // AppHelp with no flag is the help pages: no "start now" button, back leaves, and the last
        // page closes it without opening sign-in.
        AppHelp help = Robolectric.buildActivity(AppHelp.class).setup().get();
        ViewPager pager = help.findViewById(R.id.app_help);
        pager.setCurrentItem(5);
        await(() -> pager.getChildCount() > 0);
        for (int i = 0; i < pager.getChildCount(); i++)
            assertEquals(View.GONE, pager.getChildAt(i).findViewById(R.id.immediately_experience).getVisibility());
        pager.setCurrentItem(6);
        assertTrue(help.isFinishing());
        assertNull(shadowOf(help).getNextStartedActivity());

        // AppForgetPassword with no login_type (-1) asks the corporate routes.
        Activity forget = Robolectric.buildActivity(AppForgetPassword.class).setup().get();
        Matcher picture = Pattern.compile("CAPTCHA captcha_psd (\\d{4})").matcher("");
        await(() -> (picture.reset(log())).find());
        ((EditText) forget.findViewById(R.id.app_edittext_content)).setText("13900139000");
        ((EditText) forget.findViewById(R.id.forget_captcha_image)).setText(picture.group(1));
        await(() -> log().contains("POST /secgetcaptcha/corp 200"));
    }

    @Test
    public void itemClickCallsTheMethodWithThePosition() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] clicked = {-1};
        ListDialog dialog = new ListDialog(activity, "Pick", new String[] {"a", "b", "c"}, 0,
                (d, which) -> clicked[0] = which);
        dialog.show();
        assertEquals("Pick", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        ListView list = dialog.findViewById(R.id.dialog_list);
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals(2, clicked[0]);
        assertFalse(dialog.isShowing());
    }

    private static Application signedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        User user = new User();
        user.username = "13800138000";
        user.password = "123456";
        CacheHelper.getInstance(app).updateUser(user);
        new LoginRequest(app).syncExecuteAndParse();
        return app;
    }

    @Test
    public void theSessionOutlivesARebuiltAdapter() throws Exception {
        Application app = signedIn();
        YdwsApiManager.clean();
        assertEquals(Integer.valueOf(0), new PushRequest(app).syncExecute().status);
        assertFalse(log().contains("403"));
    }

    @Test
    public void aDroppedSessionSignsInAgainByItself() throws Exception {
        Application app = signedIn();
        TestSupport.admin("POST", "/admin/reset", "{}");
        PushResult[] result = new PushResult[1];
        new PushRequest(app).asyncExecute(new HttpCallback<PushResult>(app) {
            @Override
            public void onStart(Subscription subscription) {
            }

            @Override
            public void onSuccess(PushResult response) {
                result[0] = response;
            }
        });
        await(() -> result[0] != null);
        assertEquals("P13800138000", CacheHelper.getInstance(app).findUser().pushId);
        assertTrue(log().matches("(?s).*GET /wspush 403.*LOGIN 13800138000.*GET /wspush 200.*"));
    }
}
