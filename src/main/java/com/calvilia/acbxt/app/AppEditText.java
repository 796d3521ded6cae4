/*
 * Screen that edits one text value (a license number, a device name or feedback), chosen by the
 * flag extra, which sets the title, length cap and layout. Commit checks the trimmed text; the two
 * profile cases send a profile update carrying the tid and one changed field, and feedback sends a
 * feedback request. The shared Callback then updates the cache or shows a toast and closes,
 * returning the new value to the caller in the profile cases. A live counter shows the current
 * length against the cap.
 */
package com.calvilia.acbxt.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.request.FeedbackRequest;
import com.calvilia.acbxt.net.request.SettingsProfileRequest;
import com.calvilia.acbxt.net.result.SettingsInquiryResult;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectExtra;
import com.calvilia.inject.annotation.InjectSystemService;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.inject.app.InjectActivity;

@InjectContentView(layout = R.layout.app_edittext)
public class AppEditText extends InjectActivity implements TextWatcher {
	
	public static final int FLAG_CNUM = 1;
	public static final int FLAG_NAME = 2;
	public static final int FLAG_FEEDBACK = 3;
	
	/**
	 * Length cap for the current flag; it stays 0 for an unknown flag and also feeds the counter
	 * text.
	 */
	private int max;
	
	@InjectView(id = R.id.app_head_title)
	private TextView titleTextView;
	@InjectView(id = R.id.app_edittext_content)
	private EditText contentEditText;
	@InjectView(id = R.id.app_edittext_tibs)
	private TextView tibsTextView;
	@InjectView(id = R.id.app_commit)
	private Button commitBtn;
	
	/** FLAG_CNUM：表示修改车牌；FLAG_NAME：表示修改设备名称，FLAG_FEEDBACK:表示意见反馈 */
	@InjectExtra
	private int flag = -1;
	/** 存放车牌或设备名称或意见反馈的原始数据 */
	@InjectExtra
	private String data;
	@InjectExtra
	private String tid;
	
	@InjectSystemService
	private InputMethodManager inputMethodManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		switch (flag) {
		case FLAG_CNUM:
			max = 20;
			contentEditText.addTextChangedListener(this);
			titleTextView.setText(R.string.settings_license_number);
			break;
		case FLAG_NAME:
			max = 20;
			contentEditText.addTextChangedListener(this);
			titleTextView.setText(R.string.settings_name);
			break;
		case FLAG_FEEDBACK:
			max = 300;
			contentEditText.addTextChangedListener(this);
			titleTextView.setText(R.string.about_feedback);
			contentEditText.setSingleLine(false);
			contentEditText.setLines(5);
			commitBtn.setText(R.string.commit);
			break;

		default:
			break;
		}
		// Runs before the filter is installed, so the original data is not cut to max; it also
		// fires afterTextChanged, e.g. a 7-character value shows 7/20.
		contentEditText.setText(data);
		InputFilter[] filters = { new InputFilter.LengthFilter(max) };
		contentEditText.setFilters(filters);
		// Selects all text so the first keystroke replaces the old value.
		contentEditText.setSelection(0, contentEditText.getText().length());
		contentEditText.requestFocus();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		inputMethodManager.showSoftInput(contentEditText, 0);
		inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@InjectClick(id = R.id.app_head_back)
	public void actionBack(View view) {
		finish();
	}

	@InjectClick(id = R.id.app_commit)
	public void actionCommit(View view) {
		if (flag == FLAG_FEEDBACK) {// 意见反馈不支持试用用户
			User user = CacheHelper.getInstance(this).findUser();
			if (user.type == User.TYPE_TRIAL) {
				showLongToast(R.string.alert_trial_not_support);
				return;
			}
		}
		
		String text = contentEditText.getText().toString().trim();
		switch (flag) {
		case FLAG_CNUM:
			// isEmpty also covers a null string; the text is already trimmed, so input of only
			// spaces is rejected.
			if (TextUtils.isEmpty(text) || text.length() == 0) {
				showLongToast(R.string.alert_settings_license_number_error);
				return;
			}
			// 没有修改数据按返回
			if (data.equals(text)) {
				finish();
				return;
			}
			// Only tid and terminalName are set; in the name case below the text goes into name
			// instead.
			SettingsInquiryResult.Profile cnumProfile = new SettingsInquiryResult.Profile();
			cnumProfile.tid = tid;
			cnumProfile.terminalName = text;
			SettingsProfileRequest cnumRequest = new SettingsProfileRequest(this);
			cnumRequest.profile = cnumProfile;
			cnumRequest.asyncExecute(new Callback(this));
			break;
		case FLAG_NAME:
			if (TextUtils.isEmpty(text) || text.length() == 0) {
				showLongToast(R.string.alert_settings_name_error);
				return;
			}
			// 没有修改数据按返回
			if (data.equals(text)) {
				finish();
				return;
			}
			SettingsInquiryResult.Profile nameProfile = new SettingsInquiryResult.Profile();
			nameProfile.tid = tid;
			nameProfile.name = text;
			SettingsProfileRequest nameRequest = new SettingsProfileRequest(this);
			nameRequest.profile = nameProfile;
			nameRequest.asyncExecute(new Callback(this));
			break;
		case FLAG_FEEDBACK:
			// Trimmed length must reach 10: " too short " trims to 9 characters and is rejected.
			if (text.length() < 10) {
				showLongToast(R.string.alert_feedback_is_null);
			} else {
				FeedbackRequest request = new FeedbackRequest(this);
				request.content = text;
				request.asyncExecute(new Callback(this));
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Counter shows length against cap, e.g. 12/300 for feedback.
		tibsTextView.setText(s.length() + "/" + max);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	/**
	 * One callback type serves all three requests; onSuccess branches on the activity's flag, not
	 * on the result.
	 */
	class Callback extends HttpCallback<HttpResult> {
		
		public Callback(Context context) {
			super(context);
		}
		
		@Override
		public void onSuccess(HttpResult data) {
			switch (AppEditText.this.flag) {
			// No break: after caching the new terminal name this case falls through to FLAG_NAME,
			// so both return the text to the caller.
			case FLAG_CNUM:
				String newDevicename = AppEditText.this.contentEditText
						.getText().toString().trim();
				CacheHelper.getInstance(AppEditText.this)
						.updateTerminalName(tid, newDevicename);
			case FLAG_NAME:
				Intent intent = new Intent();
				// The trimmed text is returned under the key data with RESULT_OK.
				intent.putExtra("data", AppEditText.this.contentEditText.getText().toString().trim());
				setResult(RESULT_OK, intent);
				finish();
				break;
			case FLAG_FEEDBACK:
				showLongToast(R.string.alert_feedback_success);
				finish();
				break;
			default:
				break;
			}
		}
	}
}
