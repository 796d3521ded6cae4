/*
 * Base class for one API call, which subclasses supply through onApi, run either on the caller's
 * thread or asynchronously through RxJava. The async path runs Task on the io scheduler and
 * delivers results to Callback on the main thread, which forwards them to the HttpCallback. Task
 * retries once after a fresh login when the call fails with a message containing 403, turns an
 * HttpResult with a non-zero status into an error, and runs onAssist and onParse before emitting
 * the response. The subscription lets the callback cancel, and Task checks for that between steps.
 */
package com.calvilia.acbxt.net;

import android.content.Context;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.cache.Cache;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.User;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class HttpRequest<T> {

    protected Context context;
    private HttpCallback<T> callback;

    public HttpRequest(Context context) {
        this.context = context;
    }

    //http api
    protected abstract T onApi() throws Exception;

    //http api assistant
    protected void onAssist(T response) {
    }

    //cookies out of date
    protected void onCookiesOutDate() throws Exception {
        // Logs in again as the cached user: trial users use the trial login, others the stored
        // credentials with an enterprise or individual account type. A non-zero status throws with
        // the server's message, which Task reports as a connection failure.
        Cache cache = CacheHelper.getInstance(context);
        User user = cache.findUser();
        HttpResult res;
        if (user.type != User.TYPE_TRIAL) {
            res = YdwsApiManager.getApi(context).login(user.username, user.password,
                    cache.findDevid(), cache.findVersionName(),
                    user.type == User.TYPE_ENTERPRISE ? "enterprise" : "individual", 0, 1);
        } else
            res = YdwsApiManager.getApi(context).loginTrial(1);
        if (res.status != 0)
            throw new Exception(res.message);
    }

    //response result parse
    protected void onParse(T response) {
    }

    public void asyncExecute(HttpCallback<T> callback) {
        this.callback = callback;
        // Subscribing starts the work before onStart runs, but when called on the main thread,
        // results are posted there and so arrive after onStart has shown its dialog.
        Subscription subscription = rx.Observable.create(new Task())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Callback());
        if (callback != null)
            callback.onStart(subscription);
    }

    public T syncExecute() throws Exception {
        // Calls onApi on the calling thread, with no network check, retry or hooks.
        return onApi();
    }

    public T syncExecuteAndParse() throws Exception {
        T response = onApi();
        // Hooks run only for an HttpResult with status 0; other response types are returned
        // without them, whereas the async path runs them for non-HttpResult responses too.
        if (response instanceof HttpResult && ((HttpResult) response).status == 0) {
            onAssist(response);
            onParse(response);
        }
        return response;
    }

    class Task implements rx.Observable.OnSubscribe<T> {

        @Override
        public void call(Subscriber<? super T> subscriber) {
            // Runs on the io thread, so onApi, onAssist and onParse run there too and must not
            // touch views.
            if (!HttpUtils.isNetworkAvailable(context)) {
                subscriber.onError(new Throwable(
                        context.getString(R.string.dialog_no_network_found)));
            } else {
                T response = null;
                boolean isOut = false;
                try {
                    response = onApi();
                } catch (Exception e) {
                    String errorMsg = e.getMessage();
                    // Any exception message containing 403 marks an expired session; any other
                    // failure ends with the generic connect-fail message.
                    if (errorMsg != null && errorMsg.indexOf("403") != -1) {
                        isOut = true;
                    } else {
                        subscriber.onError(new Throwable(
                                context.getString(R.string.dialog_connect_fail)));
                        return;
                    }
                }

                if (!subscriber.isUnsubscribed()) {
                    if (isOut) {
                        try {
                            //log in again
                            onCookiesOutDate();
                        } catch (Exception e) {
                            subscriber.onError(new Throwable(
                                    context.getString(R.string.dialog_connect_fail)));
                            return;
                        }

                        // Checked again after the login round trip, so a cancel during it stops
                        // before the retry.
                        if (subscriber.isUnsubscribed())
                            return;

                        try {
                            // The retry happens once; a second failure, even another 403, ends
                            // with connect-fail.
                            response = onApi();
                        } catch (Exception e) {
                            subscriber.onError(new Throwable(
                                    context.getString(R.string.dialog_connect_fail)));
                            return;
                        }
                    }

                    if (!subscriber.isUnsubscribed()) {
                        // A non-zero status becomes an error carrying the server's message; a null
                        // or non-HttpResult response skips this check.
                        if (response instanceof HttpResult && ((HttpResult) response).status != 0) {
                            subscriber.onError(new Throwable(
                                    ((HttpResult) response).message));
                            return;
                        }
                        onAssist(response);
                        if (!subscriber.isUnsubscribed()) {
                            onParse(response);
                            subscriber.onNext(response);
                            subscriber.onCompleted();
                        }
                    }
                }
            }
        }
    }

    class Callback extends Subscriber<T> {

        @Override
        public void onCompleted() {
            if (callback != null)
                callback.onEnd();
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
            if (callback != null) {
                String errorMsg = e.getMessage();
                // A null or empty message is replaced with the generic connect-fail text, so the
                // callback gets readable text.
                if (errorMsg == null || errorMsg.length() == 0)
                    callback.onError(context.getString(R.string.dialog_connect_fail));
                else
                    callback.onError(e.getMessage());
            }
        }

        @Override
        public void onNext(T response) {
            if (callback != null)
                callback.onSuccess(response);
        }
    }

}
