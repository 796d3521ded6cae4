/*
 * Sign-in screen that prefills from the cached user, lets the user pick personal or enterprise
 * login, and logs in either with typed credentials or as a trial account. Both paths write a User
 * into CacheHelper before sending LoginRequest, which gets no fields set here. Both share
 * Callback, which opens the main screen only when the cache holds a terminal switch.
 */
package com.calvilia.acbxt.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calvilia.acbxt.Constants;
import com.calvilia.acbxt.R;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.dialog.AlertDialog;
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.acbxt.net.request.LoginRequest;
import com.calvilia.acbxt.net.result.LoginResult;
import com.calvilia.acbxt.service.ServicePush;
import com.calvilia.acbxt.view.ClearEditText;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.inject.app.InjectActivity;

@InjectContentView(layout = R.layout.app_signin)
public class AppSignIn extends InjectActivity {

    @InjectView(id = R.id.login_personal_checkbox)
    private TextView personalView;

    @InjectView(id = R.id.login_corp_checkbox)
    private TextView corpView;

    @InjectView(id = R.id.login_username)
    private ClearEditText usernameText;

    @InjectView(id = R.id.login_password)
    private ClearEditText passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        User user = CacheHelper.getInstance(this).findUser();

        usernameText.setText(user.username);
        passwordText.setText(user.password);
        // Trial and normal users both show as personal, because only TYPE_ENTERPRISE selects the
        // enterprise option.
        updateUserType(user.type == User.TYPE_ENTERPRISE);
        // Puts the cursor after the prefilled username.
        int length = usernameText.getText().length();
        usernameText.setSelection(length, length);
        usernameText.requestFocus();
    }

    /**
     * Keeps exactly one option selected; sign-in, test account and forgot password all read this
     * selected state.
     */
    private void updateUserType(boolean isCorp) {
        personalView.setSelected(!isCorp);
        corpView.setSelected(isCorp);
    }

    @InjectClick(id = R.id.login_signin)
    public void actionSignIn(View view) {
        String username = usernameText.getText().toString();
        String password = passwordText.getText().toString();
        if (TextUtils.isEmpty(username)) {
            showLongToast(R.string.alert_username_is_null);
            usernameText.setShakeAnimation();
            return;
        }

        if (!username.matches(Constants.REG_PHONE)) {
            showLongToast(R.string.alert_username_is_not_phone_number);
            usernameText.setShakeAnimation();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showLongToast(R.string.alert_password_is_null);
            passwordText.setShakeAnimation();
            return;
        }

        // Length is the only password rule at sign-in; the letters-and-digits rule is applied only
        // when resetting.
        if (password.length() < 6) {
            showLongToast(R.string.alert_password_length_less_than_six);
            passwordText.setShakeAnimation();
            return;
        }
        // A fresh User replaces the cached one, so fields not set here keep their defaults.
        // Personal maps to TYPE_NORMAL and enterprise to TYPE_ENTERPRISE.
        User userModel = new User();
        userModel.username = username;
        userModel.password = password;
        userModel.type = personalView.isSelected() ? User.TYPE_NORMAL : User.TYPE_ENTERPRISE;

        CacheHelper.getInstance(this).updateUser(userModel);
        LoginRequest request = new LoginRequest(this);
        request.asyncExecute(new Callback(this));
    }

    @InjectClick(id = R.id.login_terms)
    public void actionTerms(View view) {
        Intent intent = new Intent(this, AppTerms.class);
        startActivity(intent);
    }

    @InjectClick(id = R.id.login_create_account)
    public void actionCreateAccount(View view) {
        Intent intent = new Intent(this, AppRegister.class);
        startActivity(intent);
    }

    @InjectClick(id = R.id.login_forget_password)
    public void actionForgetPassword(View view) {
        Intent intent = new Intent(this, AppForgetPassword.class);
        // login_type is 0 for personal and 1 for enterprise.
        intent.putExtra("login_type", personalView.isSelected() ? 0 : 1);
        startActivity(intent);
    }

    @InjectClick(id = R.id.login_corp_checkbox)
    public void actionCorp(View view) {
        updateUserType(true);
    }

    @InjectClick(id = R.id.login_personal_checkbox)
    public void actionPersonal(View view) {
        updateUserType(false);
    }

    @InjectClick(id = R.id.test_account)
    public void actionTestAccount(View view) {
        // Trial login is offered only in personal mode, and the trial User carries no username or
        // password.
        if (corpView.isSelected()) {
            showLongToast(R.string.alert_corp);
        } else {
            User userModel = new User();
            userModel.type = User.TYPE_TRIAL;
            CacheHelper.getInstance(this).updateUser(userModel);
            LoginRequest request = new LoginRequest(this);
            request.asyncExecute(new Callback(this));
        }
    }

    @InjectClick(id = R.id.service_phone)
    public void actionServicePhone(View view) {
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.service_call)));
        startActivity(intent);
    }

    class Callback extends HttpCallback<LoginResult> {

        public Callback(Context context) {
            super(context);
        }

        @Override
        public void onEnd() {
            super.onEnd();
            // With no terminal switch in the cache, the user stays on this screen with a notice.
            if (CacheHelper.getInstance(AppSignIn.this).findTerminalSwitch() == null) {
                new AlertDialog(AppSignIn.this, R.string.dialog_no_tracker_found).show();
            } else {
                // Trial sessions do not start the push service.
                if (CacheHelper.getInstance(AppSignIn.this).findUser().type != User.TYPE_TRIAL) {
                    AppSignIn.this.startService(new Intent(AppSignIn.this, ServicePush.class));
                }
                Intent intent = new Intent(AppSignIn.this, AppMain.class);
                AppSignIn.this.startActivity(intent);
                // Finishing removes sign-in from the back stack, so pressing Back on the main
                // screen does not return here.
                AppSignIn.this.finish();
            }
        }
    }
}
