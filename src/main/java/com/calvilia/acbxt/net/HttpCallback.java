/*
 * Default hooks for an async request: onStart shows a progress dialog tied to the subscription,
 * onEnd closes it, and onError closes it and then shows the message in an alert.
 */
package com.calvilia.acbxt.net;

import android.app.Dialog;
import android.content.Context;

import com.calvilia.acbxt.dialog.AlertDialog;
import com.calvilia.acbxt.dialog.ProgressDialog;

import rx.Subscription;

public class HttpCallback<T> {

    private Context context;
    private Dialog progressDialog;

    public HttpCallback(Context context) {
        this.context = context;
    }

    public void onStart(Subscription subscription) {
        progressDialog = new ProgressDialog(context, subscription, this);
        progressDialog.show();
    }

    public void onEnd() {
        // progressDialog is set only in onStart, so onStart must run before onEnd or onError.
        progressDialog.dismiss();
    }

    public void onError(String message) {
        progressDialog.dismiss();
        new AlertDialog(context, message).show();
    }

    public void onCancel() {
    }

    public void onSuccess(T response) {
    }

}
