/*
 * Asks the wspush endpoint for push credentials, then in onParse stores the returned id and key on
 * the cached user record.
 */
package com.calvilia.acbxt.net.request;

import android.content.Context;

import com.calvilia.acbxt.cache.Cache;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.net.HttpRequest;
import com.calvilia.acbxt.net.YdwsApiManager;
import com.calvilia.acbxt.net.result.PushResult;

public class PushRequest extends HttpRequest<PushResult> {

    public PushRequest(Context context) {
        super(context);
    }

    @Override
    protected PushResult onApi() throws Exception {
        return YdwsApiManager.getApi(context).wspush();
    }

    @Override
    protected void onParse(PushResult result) {
        // This is a read-modify-write: the cached user is loaded, only pushId and pushKey are
        // replaced, and the same object is written back, so the other user fields keep their
        // values.
        Cache cache = CacheHelper.getInstance(context);
        User user = cache.findUser();
        user.pushId = result.res.id;
        user.pushKey = result.res.key;
        cache.updateUser(user);
    }
}
