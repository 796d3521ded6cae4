/*
 * Changes the signed-in account's password. actionCommit validates the three fields and stops at
 * the first failure with a toast, then sends ResetPasswordRequest. On success, Callback writes the
 * new password into the cached user, the same record AppSignIn prefills its fields from.
 */
package com.calvilia.acbxt.app;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.request.ResetPasswordRequest;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.inject.app.InjectActivity;

@InjectContentView(layout = R.layout.app_reset_password)
public class AppResetPassword extends InjectActivity {

    @InjectView(id = R.id.app_head_title)
    private TextView titleTextView;

    @InjectView(id = R.id.old_password)
    private TextView oldPasswordTextView;

    @InjectView(id = R.id.new_password)
    private TextView newPasswordTextView;

    @InjectView(id = R.id.repeat_password)
    private TextView confirmPasswordTextView;

    @InjectView(id = R.id.app_commit)
    private Button commitBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleTextView.setText(R.string.settings_reset_password);
        commitBtn.setText(R.string.commit);
    }

    @InjectClick(id = R.id.app_head_back)
    public void actionBack(View view) {
        finish();
    }

    @InjectClick(id = R.id.app_commit)
    public void actionCommit(View view) {
        String oldPassword = oldPasswordTextView.getText().toString();
        String newPassword = newPasswordTextView.getText().toString();
        String repeatPassword = confirmPasswordTextView.getText().toString();
        if (TextUtils.isEmpty(oldPassword)) {
            showLongToast(R.string.alert_old_password_null);
            return;
        }
        if (TextUtils.isEmpty(newPassword)) {
            showLongToast(R.string.alert_new_password_null);
            return;
        }
        if (TextUtils.isEmpty(repeatPassword)) {
            showLongToast(R.string.alert_repeat_password_null);
            return;
        }
        // Rule order: all fields present, new password at least six characters, letters and digits
        // only, then the repeat identical. The old password is checked here only for presence.
        if (newPassword.length() < 6) {
            showLongToast(R.string.alert_new_password_error);
            return;
        }

        // The * would accept an empty string, but empty input was refused above, so this only
        // rejects other characters such as spaces or symbols.
        if (!newPassword.matches("^[0-9A-Za-z]*$")) {
            showLongToast(R.string.alert_new_password_match);
            return;
        }
        if (!repeatPassword.equals(newPassword)) {
            showLongToast(R.string.alert_repeat_password_error);
            return;
        }
        // Trial accounts are refused only after validation, so they still see field errors first.
        if (CacheHelper.getInstance(this).findUser().type == User.TYPE_TRIAL) {
            showLongToast(R.string.alert_trial_not_support);
        } else {
            ResetPasswordRequest request = new ResetPasswordRequest(this);
            request.oldPassword = oldPassword;
            request.newPassword = newPassword;
            request.asyncExecute(new Callback(this));
        }
    }

    class Callback extends HttpCallback<HttpResult> {

        public Callback(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(HttpResult data) {
            User user = CacheHelper.getInstance(AppResetPassword.this).findUser();
            // The password is read from the field at response time rather than taken from the
            // request; updateUser is followed by onSave on the same cache instance.
            user.password = newPasswordTextView.getText().toString();
            CacheHelper.getInstance(AppResetPassword.this).updateUser(user);
            CacheHelper.getInstance(AppResetPassword.this).onSave(AppResetPassword.this);
            AppResetPassword.this.showLongToast(R.string.alert_reset_password_success);
            AppResetPassword.this.finish();
        }
    }
}
