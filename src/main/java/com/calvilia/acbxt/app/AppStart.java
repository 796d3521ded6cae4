/*
 * Runs the startup screen: it first checks for a newer app version, then sends the user to the
 * help guide, the sign-in screen, or a login check that leads to the main screen. onCreate sends a
 * CheckUpdateRequest whose results arrive in CheckUpdateCallback. That callback also answers the
 * update and error dialogs, so a retry reuses the same callback. When no update is shown, the
 * cached help flag picks firstLogin or login. login either opens sign-in directly or sends a
 * LoginRequest handled by LoginCallback, and each route starts the next screen and then finishes
 * this one.
 */
package com.calvilia.acbxt.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.dialog.ConfirmDialog;
import com.calvilia.acbxt.dialog.UpdateDialog;
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.acbxt.net.request.CheckUpdateRequest;
import com.calvilia.acbxt.net.request.LoginRequest;
import com.calvilia.acbxt.net.result.CheckUpdateResult;
import com.calvilia.acbxt.net.result.LoginResult;
import com.calvilia.acbxt.service.ServicePush;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.app.InjectActivity;

import rx.Subscription;

@InjectContentView(layout = R.layout.app_start)
public class AppStart extends InjectActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 检测更新
        CheckUpdateRequest request = new CheckUpdateRequest(this);
        request.asyncExecute(new CheckUpdateCallback(this));
    }

    /**
     * 判断下版本是否需要更新的回调类
     */
    class CheckUpdateCallback extends HttpCallback<CheckUpdateResult>
            implements UpdateDialog.OnClickListener, ConfirmDialog.OnClickListener {

        public CheckUpdateCallback(Context context) {
            super(context);
        }

        @Override
        public void onStart(Subscription subscription) {

        }

        @Override
        public void onError(String msg) {
            // The error dialog takes this callback as its listener, so its buttons land in
            // onClick. It is not cancelable, so the user must pick retry or exit.
            final ConfirmDialog confirmDialog = new ConfirmDialog(AppStart.this, msg, this);
            confirmDialog.setCancelable(false);
            confirmDialog.setRight(R.string.bt_try);
            confirmDialog.setLeft(R.string.bt_exit);
            confirmDialog.show();
        }

        @Override
        public void onEnd() {

        }

        @Override
        public void onSuccess(final CheckUpdateResult data) {
            // Only a strictly higher server version code opens the update dialog: a cached 5
            // against a server 6 shows it, while 5 against 5 goes straight on to help or login.
            if (data.versionInfo.versionCode > CacheHelper.getInstance(AppStart.this).findVersionCode()) {
                UpdateDialog dialog = new UpdateDialog(AppStart.this);
                dialog.setVersionInfo(data.versionInfo);
                dialog.setOnClickListener(this);
                dialog.show();
            } else {
                if (CacheHelper.getInstance(AppStart.this).isShowHelp()) {
                    firstLogin();
                } else {
                    login();
                }
            }
        }

        public void firstLogin(){
            // The cache save happens before the help screen opens. The help screen gets "flag" set
            // to FLAG_GUIDE.
            CacheHelper.getInstance(AppStart.this).onSave(AppStart.this);
            Intent intent = new Intent(AppStart.this, AppHelp.class);
            intent.putExtra("flag", AppHelp.FLAG_GUIDE);
            startActivity(intent);
            finish();
        }

        /**
         * 试用用户或用户名为空时进入登录界面
         * 非试用用户需要对账号检验后，进入首页
         */
        public void login() {
            User user = CacheHelper.getInstance(AppStart.this).findUser();
            // A trial account or an empty stored username both send the user to sign-in without
            // any network call.
            if (user.type == User.TYPE_TRIAL || user.username.length() <= 0) {
                Intent intent = new Intent(AppStart.this, AppSignIn.class);
                startActivity(intent);
                finish();
            } else {    // 这里需要注意先检测当前登录用户的信息是有效
                LoginRequest request = new LoginRequest(AppStart.this);
                // Only stored non-trial accounts with a username reach this request, and
                // LoginCallback decides where its outcome leads.
                request.asyncExecute(new LoginCallback(AppStart.this));
            }
        }

        @Override
        public void onFinish() {
            // Closes the startup screen without going on to help or login.
            AppStart.this.finish();
        }

        @Override
        public void onCancel() {
            // Continues startup the same way onSuccess does when no update is needed.
            super.onCancel();
            if (CacheHelper.getInstance(AppStart.this).isShowHelp()) {
                firstLogin();
            } else {
                login();
            }
        }

        @Override
        public void onClick(Dialog dialog, int which, boolean check) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    CheckUpdateRequest request = new CheckUpdateRequest(AppStart.this);
                    // Reissues the check with this same callback, so the retry's success or error
                    // comes back to these methods and may show the dialog again.
                    request.asyncExecute(this);
                    break;
                default:
                    // Any other button closes the startup screen.
                    AppStart.this.finish();
                    break;
            }
        }
    }

    /**
     * 登录判断后的回调类
     * 这里需要自定义错误提示，不能使用默认的错误提示
     * 无论是否登录成功，都需要判断当前选中的设备是否为空
     * 如果为空，需要跳转到登录界面
     */
    class LoginCallback extends HttpCallback<LoginResult> {

        public LoginCallback(Context context) {
            super(context);
        }

        @Override
        public void onStart(Subscription subscription) {

        }

        @Override
        public void onError(String msg) {
            // Any login error is treated like a cancel and sends the user to sign-in.
            onCancel();
        }

        @Override
        public void onCancel() {
            Intent intent = new Intent(AppStart.this, AppSignIn.class);
            startActivity(intent);
            finish();
        }

        @Override
        public void onEnd() {
            // This runs after a successful login (a failure goes to onError alone). With no
            // selected terminal in the cache, the user goes back to sign-in.
            if (CacheHelper.getInstance(AppStart.this).findTerminalSwitch() == null) {
                onCancel();
            } else {
                User user = CacheHelper.getInstance(AppStart.this).findUser();
                // The push service is started only for non-trial users.
                if (user.type != User.TYPE_TRIAL) {
                    Intent intent = new Intent(AppStart.this, ServicePush.class);
                    startService(intent);
                }

                Intent intent = new Intent(AppStart.this, AppMain.class);
                startActivity(intent);
                // Finishing here keeps the startup screen out of the back stack once the main
                // screen is open.
                finish();
            }
        }
    }
}
