/*
 * Shows a non-dismissable-by-touch progress dialog tied to an optional Rx subscription and HTTP
 * callback. On back, it unsubscribes the request, notifies the callback of the cancel, and then
 * runs the normal back handling.
 */
package com.calvilia.acbxt.dialog;

import android.content.Context;
import android.view.KeyEvent;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.inject.annotation.InjectDialog;

import rx.Subscription;

@InjectDialog(layout = R.layout.dialog_progress, canceledOnTouchOutside = false)
public class ProgressDialog extends com.calvilia.inject.app.InjectDialog {
    private Subscription subscription;
    private HttpCallback<?> callback;

    public ProgressDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    public ProgressDialog(Context context, Subscription subscription, HttpCallback<?> callback) {
        this(context);
        this.subscription = subscription;
        this.callback = callback;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed to onBackPressed and consumed, so the cancel path always runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (subscription != null) {
            subscription.unsubscribe();
            // Clearing the field makes a second back press skip the unsubscribe and onCancel; the
            // callback is notified only if a subscription was supplied.
            subscription = null;

            if (callback != null) {
                callback.onCancel();
            }
        }
        super.onBackPressed();
    }
}
