/*
 * Checks that a request rejected with 403 after the platform dropped the session logs in again and
 * is then answered. signedIn stores an account in the cache and runs a synchronous login. The test
 * resets the platform through its admin interface and sends a push request asynchronously. It then
 * expects the result to arrive, the push id to be cached, and the log to show the 403, the new
 * login and the successful retry, in that order.
 */
package com.calvilia.acbxt;

import static com.calvilia.acbxt.TestSupport.log;
import static com.calvilia.acbxt.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.acbxt.net.request.LoginRequest;
import com.calvilia.acbxt.net.request.PushRequest;
import com.calvilia.acbxt.net.result.PushResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Subscription;

/** The rule the jobs rest on: a session the platform dropped is renewed on its 403. */
@RunWith(RobolectricTestRunner.class)
public class InjectAndSessionRulesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.install();
        TestSupport.startPlatform();
    }

    /**
     * The user is stored in the cache before the login request runs, so the test begins signed in
     * with that account.
     */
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
    public void aDroppedSessionSignsInAgainByItself() throws Exception {
        Application app = signedIn();
        // Resets the platform, so the session from the earlier login is no longer known to it.
        TestSupport.admin("POST", "/admin/reset", "{}");
        PushResult[] result = new PushResult[1];
        // Only onSuccess records anything; the result array is what the await below polls.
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
        // (?s) lets .* cross line breaks, so the pattern checks only the order of the three log
        // entries, whatever lies between them.
        assertTrue(log().matches("(?s).*GET /wspush 403.*LOGIN 13800138000.*GET /wspush 200.*"));
    }
}
