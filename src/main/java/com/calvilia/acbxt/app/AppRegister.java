/*
 * Registers a new account bound to a tracker number or, when started with the login extra, adds
 * another tracker to the signed-in account. Getting the SMS code takes two steps. The user types
 * an image code into a panel, and once CaptchaHandler's text watcher sees both phone numbers and
 * the image code valid, captchaCallback sends RegisterCaptchaRequest; on success the 60-second
 * countdown starts and the panel hides. An SMS content observer fills the SMS code field from a
 * matching incoming message. actionCommit validates everything before RegisterRequest, whose
 * BindCallback either stores the terminal and closes the screen or shows a success dialog.
 */
package com.calvilia.acbxt.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvilia.acbxt.Constants;
import com.calvilia.acbxt.R;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.Terminal;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.dialog.AlertDialog;
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.request.CaptchaImageRequest;
import com.calvilia.acbxt.net.request.RegisterCaptchaRequest;
import com.calvilia.acbxt.net.request.RegisterRequest;
import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectExtra;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.inject.app.InjectActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@InjectContentView(layout = R.layout.app_register)
public class AppRegister extends InjectActivity {
    /**
     * Only the message body column is requested, so column 0 of the SMS cursor is the text parsed
     * for the code.
     */
    private static final String[] SMS_PROJECTION = new String[]{"body"};

    /**
     * Filled from the launching intent; true means adding a tracker to the account already signed
     * in, false means creating a new account.
     */
    @InjectExtra
    private boolean login = false;

    @InjectView(id = R.id.app_head_title)
    private TextView titleTextView;

    @InjectView(id = R.id.bind_commit)
    private Button commiteBtn;

    @InjectView(id = R.id.bind_tibs)
    private TextView tibs;

    @InjectView(id = R.id.bind_umobile)
    private TextView umobile;

    @InjectView(id = R.id.bind_tmobile)
    private TextView tmobile;

    @InjectView(id = R.id.bind_captcha)
    private TextView captcha;

    /**
     * Image code typed by the user; CaptchaHandler binds the same view id to its own field and
     * watches it.
     */
    @InjectView(id = R.id.register_captcha_image)
    private EditText captchaImageText;

    private CaptchaHandler captchaHandler;

    private SmsReceiver mSmsReceiver;
    /**
     * Observed with notifyForDescendants set to true in onCreate, so changes under any child URI
     * of the SMS provider also trigger SmsReceiver.
     */
    public Uri SMS_INBOX = Uri.parse("content://sms");
    /**
     * Lower bound on SMS date in SmsReceiver's query; nothing in this class changes it from 0, so
     * that clause admits any positive date and only the five-minute window limits results.
     */
    private long mFetchTime = 0;

    /**
     * Given to the success dialog of a new registration so that dismissing it also closes this
     * screen.
     */
    private AlertDialog.OnClickListener bindSuccessListener = new AlertDialog.OnClickListener() {
        @Override
        public void onClick(Dialog dialog) {
            finish();
        }
    };

    private final CaptchaHandler.CaptchaCallback captchaCallback = new CaptchaHandler.CaptchaCallback() {
        // Checks the account number, then the tracker number, and toasts only the first problem
        // found; it neither moves focus nor blocks typing, so the image code can still be entered.
        @Override
        public void onCaptcahFocus() {
            String umobile = AppRegister.this.umobile.getText().toString();
            if (TextUtils.isEmpty(umobile)) {
                AppRegister.this.showLongToast(R.string.alert_number_is_null);
            } else {
                if (!umobile.matches(Constants.REG_PHONE)) {
                    AppRegister.this.showLongToast(R.string.alert_number_is_not_macth);
                } else {
                    String tmoblie = AppRegister.this.tmobile.getText().toString();
                    if (TextUtils.isEmpty(tmoblie)) {
                        AppRegister.this.showLongToast(R.string.alert_tracker_cant_be_null);
                    } else {
                        if (!tmoblie.matches(Constants.REG_PHONE)) {
                            AppRegister.this.showLongToast(R.string.alert_tracker_not_match);
                        }
                    }
                }
            }
        }

        @Override
        public void onCaptcha(String umobile, String tmoblie, String captcha) {
            HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(AppRegister.this) {
                @Override
                public void onSuccess(HttpResult result) {
                    AppRegister.this.showLongToast(R.string.alert_captcha_success);
                    // Starting the countdown disables the resend button for 60 seconds, and hiding
                    // the panel stops afterTextChanged from sending again until actionCaptcha
                    // shows it.
                    captchaHandler.start();
                    captchaHandler.dismissImageCaptcha();
                }
            };
            // In add-tracker mode a trial user is refused before any request; a new registration
            // skips this check because login is false.
            if (login && CacheHelper.getInstance(AppRegister.this).findUser().type == User.TYPE_TRIAL) {
                AppRegister.this.showLongToast(R.string.alert_trial_not_support);
            } else {
                RegisterCaptchaRequest request = new RegisterCaptchaRequest(AppRegister.this);
                request.umobile = umobile;
                request.tmobile = tmoblie;
                request.captcha = captcha;
                request.asyncExecute(callback);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In add mode a trial account's number field stays editable; for any other account the
        // cached username is filled in and locked, and focus moves to the tracker field.
        if (login) {
            if (CacheHelper.getInstance(this).findUser().type == User.TYPE_TRIAL) {
                umobile.requestFocus();
            } else {
                umobile.setText(CacheHelper.getInstance(this).findUser().username);
                umobile.setEnabled(false);
                tmobile.requestFocus();
            }
            titleTextView.setText(R.string.title_add_account);
            commiteBtn.setText(R.string.register_add);
            tibs.setText(R.string.register_cars_add_tibs);
        } else {
            titleTextView.setText(R.string.title_create_account);
            // For a new account the field is prefilled from the SIM's line number; null becomes
            // empty, and a number starting with '+' loses its first three characters, so '+991234'
            // becomes '1234'.
            TelephonyManager telephoneManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            String phoneNumber = telephoneManager.getLine1Number();
            if (phoneNumber == null) {
                phoneNumber = "";
            }
            if (phoneNumber.startsWith("+")) {
                phoneNumber = phoneNumber.substring(3);
            }
            umobile.setText(phoneNumber);
        }
        // Registered before the first captcha request, so an SMS arriving at any point while this
        // screen lives can fill the code; onDestroy unregisters it.
        mSmsReceiver = new SmsReceiver();
        getContentResolver().registerContentObserver(SMS_INBOX, true, mSmsReceiver);
        new AlertDialog(this, R.string.alert_tracker_opened).show();
        // Built after the activity's views are already in use, because its constructor looks up
        // views in the window's decor view and attaches listeners at once. It must exist before
        // actionCaptcha or onDestroy run.
        captchaHandler = new CaptchaHandler(this, captchaCallback);
        ImageView iv = (ImageView) this.findViewById(R.id.register_captcha_image_get);
        // An image code is fetched straight away so the panel already has a picture when the user
        // opens it.
        actionCaptchaImage(iv);
    }

    @Override
    protected void onDestroy() {
        // Without this the observer would keep a reference to the destroyed activity, and the
        // timer could keep updating the resend button.
        getContentResolver().unregisterContentObserver(mSmsReceiver);
        captchaHandler.cancel();
        super.onDestroy();
    }

    @InjectClick(id = R.id.app_head_back)
    public void actionBack(View view) {
        finish();
    }

    @InjectClick(id = R.id.register_captcha_image_get)
    public void actionCaptchaImage(View v) {
        // The view is cast to ImageView, so callers must pass the captcha image view; onCreate and
        // actionCaptcha look it up by id. Clearing the typed code first keeps an old code from
        // pairing with the new picture.
        final ImageView iv = (ImageView) v;
        captchaImageText.setText("");
        HttpCallback<Bitmap> callback = new HttpCallback<Bitmap>(this) {
            @Override
            public void onSuccess(Bitmap result) {
                iv.setImageBitmap(result);
            }
        };
        CaptchaImageRequest request = new CaptchaImageRequest(this);
        request.asyncExecute(callback);
    }

    @InjectClick(id = R.id.bind_getcaptcha)
    public void actionCaptcha(View view) {
        // Resend path: show the image panel, clear the old SMS code and load a fresh picture. The
        // SMS request itself goes out only once a valid image code is typed.
        captchaHandler.showImageCaptcha();
        captcha.setText("");
        ImageView iv = (ImageView) this.findViewById(R.id.register_captcha_image_get);
        actionCaptchaImage(iv);
    }

    @InjectClick(id = R.id.bind_commit)
    public void actionCommit(View view) {

        // Checks stop at the first failure with a toast, in this order: account number, tracker
        // number, image code present and at least four characters, trial refusal in add mode, then
        // SMS code present and at least four characters.
        String umobile = this.umobile.getText().toString();
        if (TextUtils.isEmpty(umobile)) {
            showLongToast(R.string.alert_number_is_null);
        } else {
            if (!umobile.matches(Constants.REG_PHONE)) {
                showLongToast(R.string.alert_number_is_not_macth);
            } else {
                String tmoblie = this.tmobile.getText().toString();
                if (TextUtils.isEmpty(tmoblie)) {
                    showLongToast(R.string.alert_tracker_cant_be_null);
                } else {
                    if (!tmoblie.matches(Constants.REG_PHONE)) {
                        showLongToast(R.string.alert_tracker_not_match);
                    } else {
                        String imgCode = captchaImageText.getText().toString();
                        if (TextUtils.isEmpty(imgCode)) {
                            showLongToast(R.string.alert_captcha_cant_be_null_img);
                        } else if (imgCode.length() < 4) {
                            showLongToast(R.string.alert_captcha_less_four_img);
                        } else if (login && CacheHelper.getInstance(this).findUser().type == User.TYPE_TRIAL) {
                            showLongToast(R.string.alert_trial_not_support);
                        } else {
                            String captcha = this.captcha.getText().toString();
                            if (TextUtils.isEmpty(captcha)) {
                                showLongToast(R.string.alert_captcha_cant_be_null);
                            } else if (captcha.length() < 4) {
                                showLongToast(R.string.alert_captcha_less_four);
                            } else {
                                // The request carries only the two numbers and the SMS code; the
                                // image code was already sent with RegisterCaptchaRequest.
                                RegisterRequest request = new RegisterRequest(this);
                                request.umobile = umobile;
                                request.tmobile = tmoblie;
                                request.captcha = captcha;
                                request.asyncExecute(new BindCallback(this));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Result handler for RegisterRequest; its work is done in onEnd, after the base class's own
     * onEnd.
     */
    class BindCallback extends HttpCallback<HttpResult> {
        public BindCallback(Context context) {
            super(context);
        }

        @Override
        public void onEnd() {
            super.onEnd();
            if (login) {
                // In add mode the tracker number is read from the field when the response arrives,
                // not from the request. It is stored as a new terminal in the cache before the
                // screen closes.
                String tmobile = AppRegister.this.tmobile.getText().toString();
                Terminal terminal = new Terminal(tmobile);
                CacheHelper.getInstance(AppRegister.this).addTerminal(terminal);
                AppRegister.this.showLongToast(R.string.alert_bind_success_add);
                AppRegister.this.finish();
            } else {
                // A new registration waits for the user to dismiss the dialog, and
                // bindSuccessListener then finishes the screen.
                new AlertDialog(AppRegister.this, R.string.alert_bind_success, bindSuccessListener).show();
            }
        }
    }

    /**
     * Owns the resend countdown and the image-code panel, and turns field edits and focus into
     * CaptchaCallback calls. Because it is static, it reaches the activity only through the
     * callback and the views it binds itself.
     */
    private static class CaptchaHandler extends CountDownTimer implements View.OnFocusChangeListener, TextWatcher {

        @InjectView(id = R.id.bind_getcaptcha)
        private TextView getCaptchaView;

        @InjectView(id = R.id.bind_umobile)
        private EditText accountView;

        @InjectView(id = R.id.bind_tmobile)
        private EditText tmoblieView;

        @InjectView(id = R.id.register_captcha_image)
        private EditText captchaImageText;

        @InjectView(id = R.id.register_captcha_image_view)
        private View captchaImageRootView;
        private CaptchaCallback callback;

        public CaptchaHandler(Activity activity, CaptchaCallback callback) {
            // Counts down 60,000 ms in 1,000 ms steps, so onTick runs about once a second.
            super(60 * 1000, 1000);
            // Fills the annotated fields from the activity's window; they must be bound before the
            // listener lines below use them.
            Inject.init(this, activity.getWindow().getDecorView());
            this.callback = callback;
            // Focus on the image code field triggers the number checks, and edits to any of the
            // three fields trigger afterTextChanged.
            captchaImageText.setOnFocusChangeListener(this);
            accountView.addTextChangedListener(this);
            tmoblieView.addTextChangedListener(this);
            captchaImageText.addTextChangedListener(this);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            getCaptchaView.setEnabled(false);
            // Integer division gives whole seconds left, so 45,300 ms shows 45; the button stays
            // disabled until onFinish.
            getCaptchaView.setText(getCaptchaView.getContext().getString(R.string.register_get_captcha_again, millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            // Restores the button's label and lets it be pressed again to reopen the image panel.
            getCaptchaView.setText(R.string.register_get_captcha_img);
            getCaptchaView.setEnabled(true);
        }

        private void dismissImageCaptcha() {
            // Acts only when the panel is not already gone; the animation moves it from its place
            // by one of its own widths to the left over 200 ms.
            if (captchaImageRootView.getVisibility() != View.GONE) {
                captchaImageRootView.setVisibility(View.GONE);
                TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                translateAnimation.setDuration(200);
                captchaImageRootView.setAnimation(translateAnimation);
            }
        }

        private void showImageCaptcha() {
            // The image code is cleared even when the panel is already visible, so a new picture
            // never meets the old code.
            captchaImageText.setText("");
            if (captchaImageRootView.getVisibility() != View.VISIBLE) {
                captchaImageRootView.setVisibility(View.VISIBLE);
                // Slides in from one width to the left back to its own position over 200 ms.
                TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                translateAnimation.setDuration(200);
                captchaImageRootView.setAnimation(translateAnimation);
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only gaining focus runs the checks; losing focus does nothing.
            if (hasFocus) {
                callback.onCaptcahFocus();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Runs after every edit to any of the three fields. It fires on each edit that leaves all
         * three valid, so changing one valid number to another valid number sends a new request,
         * while the image panel shows; it is hidden from a sent request until resend opens it again.
         */
        @Override
        public void afterTextChanged(Editable s) {
            String umobile = accountView.getText().toString();
            String tmoblie = tmoblieView.getText().toString();
            String captcha = captchaImageText.getText().toString();
            // All four conditions must hold; the image code must match Constants.REG_CAPTCHA,
            // which is applied only here, while actionCommit checks its length alone.
            if (umobile.matches(Constants.REG_PHONE)
                    && tmoblie.matches(Constants.REG_PHONE)
                    && captcha.matches(Constants.REG_CAPTCHA)
                    && captchaImageRootView.getVisibility() == View.VISIBLE) {
                callback.onCaptcha(umobile, tmoblie, captcha);
            }
        }

        /**
         * Implemented by the activity's captchaCallback field.
         */
        private interface CaptchaCallback {
            void onCaptcahFocus();

            void onCaptcha(String umobile, String tmoblie, String captcha);
        }
    }

    // Fills in the captcha from the newest verification SMS of the last five minutes
    class SmsReceiver extends ContentObserver {
        public SmsReceiver() {
            // The Handler is created on the thread that builds the observer, the main thread in
            // onCreate, so onChange runs there and may set the field's text.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Selects messages from the one sender, dated within the last five minutes and after
            // mFetchTime, newest first. With now at 1,000,000 ms, the cutoff is 700,000 ms.
            Cursor cursor = getContentResolver().query(SMS_INBOX,
                    SMS_PROJECTION, "address = '10650000000000000' AND date > " +
                            (System.currentTimeMillis() - 5 * 60 * 1000) + " AND date > " +
                            mFetchTime, null, "date desc");
            if (cursor != null) {
                // Only the newest matching row is read; older ones are ignored.
                if (cursor.moveToNext()) {
                    String msg = cursor.getString(0);
                    // The pattern finds four digits with one delimiter character on each side;
                    // substring(1, 5) drops the leading delimiter and keeps just the digits. A
                    // body without that shape leaves the field untouched.
                    Pattern pattern = Pattern.compile("：\\d{4}，");
                    Matcher matcher = pattern.matcher(msg);
                    if (matcher.find()) {
                        String matchStr = matcher.group();
                        String captcha = matchStr.substring(1, 5);
                        AppRegister.this.captcha.setText(captcha);
                    }
                }
                // Closed whether or not a row matched.
                cursor.close();
            }
        }
    }
}
