/*
 * Password recovery screen: the user enters a phone number and the code from a captcha image,
 * which triggers an SMS code request, then enters the SMS code and commits. CaptchaHandler watches
 * the phone and image-code fields; once both are valid while the image panel shows, it calls
 * captchaCallback, whose success starts a 60-second resend countdown and hides the panel.
 * SmsReceiver, a content observer registered in onCreate and removed in onDestroy, reads the
 * newest matching message and fills the SMS code field. Commit checks all three fields and sends
 * the phone, SMS code and account type.
 */
package com.calvilia.acbxt.app;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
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
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.request.CaptchaPsdRequest;
import com.calvilia.acbxt.net.request.ForgetPasswordCaptchaRequest;
import com.calvilia.acbxt.net.request.ForgetPasswordRequest;
import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectExtra;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.inject.app.InjectActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@InjectContentView(layout = R.layout.app_forget_edittext)
public class AppForgetPassword extends InjectActivity {
	
	/**
	 * Only the message body column is read.
	 */
	private static final String[] SMS_PROJECTION = { "body" };
	
	public Uri SMS_INBOX = Uri.parse("content://sms");
	
	@InjectView(id = R.id.app_head_title)
	private TextView titleTextView;
	
	@InjectView(id = R.id.bind_captcha)
	private TextView captcha;
	
	@InjectView(id = R.id.forget_captcha_image)
	private EditText captchaImageText;
	
	@InjectView(id = R.id.app_edittext_content)
	private EditText contentEditText;
	
	@InjectView(id = R.id.app_commit)
	private Button commitBtn;
	
	private CaptchaHandler captchaHandler;
	
	/**
	 * 0 maps to the normal account type; any other value, including the default -1, maps to
	 * enterprise.
	 */
	@InjectExtra("login_type")
	private int type = -1;
	
	private long mFetchTime = 0;
	private SmsReceiver mSmsReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSmsReceiver = new SmsReceiver();
		getContentResolver().registerContentObserver(SMS_INBOX, true, mSmsReceiver);
		titleTextView.setText(R.string.title_find_password);
		// Built after super.onCreate because its constructor binds views from the window's decor
		// view and attaches listeners to them.
		captchaHandler = new CaptchaHandler(this, captchaCallback);
		ImageView iv = (ImageView) findViewById(R.id.forget_captcha_image_get);
		// Loads the first captcha image right away.
		actionCaptchaImage(iv);
	}
	
	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(mSmsReceiver);
		// Stops the countdown so onTick no longer updates the view after the screen closes.
		captchaHandler.cancel();
		super.onDestroy();
	}

	@InjectClick(id = R.id.app_head_back)
	public void actionBack(View view) {
		finish();
	}

	@InjectClick(id = R.id.app_commit)
	public void actionCommit(View view) {

		String text = contentEditText.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			showLongToast(R.string.alert_number_is_null);
			return;
		} else if (!text.matches(Constants.REG_PHONE)) {
			showLongToast(R.string.alert_number_is_not_macth);
			return;
		}
		
		// The image code is only checked for length; the request below carries the SMS code, not
		// this value.
		String captchaImg = captchaImageText.getText().toString();
		if (TextUtils.isEmpty(captchaImg)) {
			showLongToast(R.string.alert_captcha_cant_be_null_img);
			return;
		} else if (captchaImg.length() < 4) {
			showLongToast(R.string.alert_captcha_less_four_img);
			return;
		}
		
		String captcha = this.captcha.getText().toString();
		if (TextUtils.isEmpty(captcha)) {
			showLongToast(R.string.alert_captcha_cant_be_null);
			return;
		} else if (captcha.length() < 4) {
			showLongToast(R.string.alert_captcha_less_four);
			return;
		}
		
		ForgetPasswordRequest request = new ForgetPasswordRequest(this);
		request.mobile = text;
		request.captcha = captcha;
		request.type = type == 0 ? ForgetPasswordRequest.TYPE_NORMAL : ForgetPasswordRequest.TYPE_ENTERPRISE;
		request.asyncExecute(new PasswordCallback(this));
	}
	
	@InjectClick(id = R.id.bind_getcaptcha)
	public void actionCaptcha(View view) {
		// Reopens the image panel, clears the old SMS code and loads a fresh image; the countdown
		// keeps this view disabled until it ends.
		captchaHandler.showImageCaptcha();
		captcha.setText("");
		ImageView iv = (ImageView) findViewById(R.id.forget_captcha_image_get);
		actionCaptchaImage(iv);
	}
	
	@InjectClick(id = R.id.forget_captcha_image_get)
	public void actionCaptchaImage(View v) {
		final ImageView iv = (ImageView) v;
		// Clearing the field fires CaptchaHandler.afterTextChanged, but an empty code fails
		// REG_CAPTCHA, so no SMS request goes out.
		captchaImageText.setText("");
		HttpCallback<Bitmap> callback = new HttpCallback<Bitmap>(this) {
			@Override
			public void onSuccess(Bitmap result) {
				iv.setImageBitmap(result);
			}
		};
		CaptchaPsdRequest request = new CaptchaPsdRequest(this);
		request.asyncExecute(callback);
	}
	
	private final CaptchaHandler.CaptchaCallback captchaCallback = new CaptchaHandler.CaptchaCallback() {
		@Override
		public void onCaptcahFocus() {
			// Only warns about the phone number when the image-code field gains focus; typing is
			// not blocked.
			String umobile = contentEditText.getText().toString();
			if (TextUtils.isEmpty(umobile)) {
				showLongToast(R.string.alert_number_is_null);
			} else if (!umobile.matches(Constants.REG_PHONE)) {
				showLongToast(R.string.alert_number_is_not_macth);
			}
		}
		
		@Override
		public void onCaptcha(String mobile, String captcha) {
			HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(
					AppForgetPassword.this) {
				@Override
				public void onSuccess(HttpResult result) {
					showLongToast(R.string.alert_forget_captcha_success);
					// Starting the countdown disables resend, and hiding the panel stops further
					// edits from sending more requests.
					captchaHandler.start();
					captchaHandler.dismissImageCaptcha();
				}
			};
			ForgetPasswordCaptchaRequest request = new ForgetPasswordCaptchaRequest(AppForgetPassword.this);
			request.mobile = mobile;
			request.captcha = captcha;
			// Uses the same 0-to-normal mapping as the password request.
			request.type = type == 0 ? ForgetPasswordRequest.TYPE_NORMAL : ForgetPasswordRequest.TYPE_ENTERPRISE;
			request.asyncExecute(callback);
		}
	};
	
	class PasswordCallback extends HttpCallback<HttpResult> {
		
		public PasswordCallback(Context context) {
			super(context);
		}
		
		@Override
		public void onSuccess(HttpResult data) {
			showLongToast(R.string.alert_forget_password_success);
			finish();
		}
	}
	
	/**
	 * Serves as both the resend countdown and the watcher for the phone and image-code fields; the
	 * callback is its only link back to the activity.
	 */
	private static class CaptchaHandler extends CountDownTimer implements
			View.OnFocusChangeListener, TextWatcher {
		
		private interface CaptchaCallback {
			void onCaptcahFocus();
			void onCaptcha(String mobile, String captcha);
		}
		
		@InjectView(id = R.id.forget_captcha_image_view)
		private View captchaImageRootView;
		@InjectView(id = R.id.forget_captcha_image)
		private EditText captchaImageText;
		@InjectView(id = R.id.app_edittext_content)
		private EditText accountView;
		@InjectView(id = R.id.bind_getcaptcha)
		private TextView getCaptchaView;
		private CaptchaCallback callback;
		
		public CaptchaHandler(Activity activity, CaptchaCallback callback) {
			// 60000 ms total with a 1000 ms tick, so the label shows millisUntilFinished / 1000,
			// e.g. 42000 ms left shows 42; Inject.init must run before the fields below are used.
			super(60 * 1000, 1000);
			Inject.init(this, activity.getWindow().getDecorView());
			this.callback = callback;
			captchaImageText.setOnFocusChangeListener(this);
			accountView.addTextChangedListener(this);
			captchaImageText.addTextChangedListener(this);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			// Disabled on every tick so resend cannot be pressed until onFinish.
			getCaptchaView.setEnabled(false);
			getCaptchaView.setText(getCaptchaView
					.getContext()
					.getString(R.string.register_get_captcha_again,
							millisUntilFinished / 1000));
		}
		
		@Override
		public void onFinish() {
			getCaptchaView.setText(R.string.register_get_captcha_img);
			getCaptchaView.setEnabled(true);
		}
		
		private void dismissImageCaptcha() {
			// Hides first, then attaches a 200 ms slide from its place to one full width left.
			if (captchaImageRootView.getVisibility() != View.GONE) {
				captchaImageRootView.setVisibility(View.GONE);
				TranslateAnimation translateAnimation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, -1,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0);
				translateAnimation.setDuration(200);
				captchaImageRootView.setAnimation(translateAnimation);
			}
		}
		
		private void showImageCaptcha() {
			captchaImageText.setText("");
			// Shows first, then attaches a 200 ms slide in from one full width left.
			if (captchaImageRootView.getVisibility() != View.VISIBLE) {
				captchaImageRootView.setVisibility(View.VISIBLE);
				TranslateAnimation translateAnimation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, -1,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0);
				translateAnimation.setDuration(200);
				captchaImageRootView.setAnimation(translateAnimation);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every edit to either field. Each edit that leaves both fields valid sends
			// another SMS request while the image panel shows; it is hidden from a sent request until
			// resend opens it again.
			String mobile = accountView.getText().toString();
			String captcha = captchaImageText.getText().toString();
			// Both checks use full-string matching, so the image code must be exactly four digits:
			// 1234 passes, 12345 does not.
			if (mobile.matches(Constants.REG_PHONE)
					&& captcha.matches(Constants.REG_CAPTCHA)
					&& captchaImageRootView.getVisibility() == View.VISIBLE) {
				callback.onCaptcha(mobile, captcha);
			}
		}
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Only gaining focus triggers the check; losing it does nothing.
			if (hasFocus) {
				callback.onCaptcahFocus();
			}
		}
	}
	
	/**
	 * Its Handler is made on the thread that builds it, here the main thread in onCreate, so
	 * onChange runs there and may set view text.
	 */
	class SmsReceiver extends ContentObserver {

		public SmsReceiver() {
			super(new Handler());
		}
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Selects messages from one sender dated within the last 300000 ms (five minutes) and
			// after mFetchTime, newest first.
			Cursor c =
					getContentResolver().query(SMS_INBOX, SMS_PROJECTION,
							"address = '10600000000000000'" + " AND date > "
									+ (System.currentTimeMillis() - 300000) +
									" AND date > " + mFetchTime, null,
							"date desc");
			// Only the newest row is examined.
			if (c.moveToNext()) {
				String body = c.getString(0);
				// Matches a full-width colon, four digits and a full-width comma; substring(1, 5)
				// drops the colon, so ：1234， yields 1234.
				Pattern pattern = Pattern.compile("：\\d{4}，");
				Matcher matcher = pattern.matcher(body);
				if (matcher.find()) {
					captcha.setText(matcher.group().substring(1, 5));
				}
			}
			// Closes the cursor whether or not a row was found.
			c.close();
		}

	}
}
