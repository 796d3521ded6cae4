/*
 * Edits one field of a Mileage passed in by the caller, either the assistant mobile number or the
 * next-maintenance distance, chosen by the flag extra. onCreate sets the input type, length limit
 * and starting text for that field and shows the keyboard, while the TextWatcher keeps a length
 * counter current. actionCommit checks the input and sends a cloned Mileage with the change. On
 * success, Callback returns that clone to the caller under the data key and closes the screen.
 */
package com.calvilia.acbxt.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calvilia.acbxt.Constants;
import com.calvilia.acbxt.R;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.request.MileageEditRequest;
import com.calvilia.acbxt.net.result.MileageInquiryResult.Mileage;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectExtra;
import com.calvilia.inject.annotation.InjectSystemService;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.inject.app.InjectActivity;

@InjectContentView(layout = R.layout.app_edittext)
public class AppMileageEdit extends InjectActivity implements TextWatcher {

	/**
	 * Values the caller puts in the flag extra. AppMileage sends one of these two with request
	 * code 0.
	 */
	public final static int FLAG_ASSIST_MOBILE = 4;
	public final static int FLAG_DISTANCE_NOTIFICATION = 5;

	@InjectView(id = R.id.app_edittext_tibs)
	private TextView tibsTextView;
	@InjectView(id = R.id.app_edittext_content)
	private EditText contentEditText;
	@InjectView(id = R.id.app_head_title)
	private TextView titleTextView;

	@InjectSystemService
	private InputMethodManager inputMethodManager;

	/**
	 * Defaults to -1 when the extra is absent, which matches neither case in onCreate or
	 * actionCommit.
	 */
	@InjectExtra
	private int flag = -1;
	@InjectExtra
	private Mileage mileage;

	/**
	 * Character limit for the field, used both by the input filter and by the counter in
	 * afterTextChanged.
	 */
	private int max;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		switch (flag) {
		case FLAG_ASSIST_MOBILE:
			this.max = 11;
			// The watcher is added before setText, so the counter already shows the starting
			// text's length, e.g. 11/11 for a full number.
			this.contentEditText.addTextChangedListener(this);
			this.contentEditText.setInputType(InputType.TYPE_CLASS_PHONE);
			this.titleTextView.setText(R.string.settings_second_owner_car);
	        if ( CacheHelper.getInstance(this).findUser().type == User.TYPE_TRIAL ) {
	        	this.contentEditText.setText(""); //trial version not show assist mobile
	        } else {
	        	this.contentEditText.setText(mileage.assistMobile);
	        }
			break;
		case FLAG_DISTANCE_NOTIFICATION:
			this.max = 9;
			this.contentEditText.addTextChangedListener(this);
			this.contentEditText.setSingleLine(false);
			this.contentEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			this.titleTextView.setText(R.string.settings_next_maintenance_mileage);
			// The stored distance is shown in whole thousands by integer division, so 5000500
			// starts the field as 5000. actionCommit multiplies it back by 1000.
			this.contentEditText.setText(String.valueOf(mileage.notificationDistance/1000));
			break;
		}
		InputFilter[] filters = { new InputFilter.LengthFilter(max) };
		contentEditText.setFilters(filters);
		// Selecting all of the starting text lets the first keystroke replace it.
		contentEditText.setSelection(0, contentEditText.getText().length());
		contentEditText.requestFocus();
		// show soft input keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		inputMethodManager.showSoftInput(contentEditText, 0);
		inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

	}
	
	/**
	 * 返回
	 * @param view
	 */
	@InjectClick(id = R.id.app_head_back)
	public void actionBack(View view){
		finish();
	}

	/**
	 * 提交数据到服务器
	 * @param view
	 */
	@InjectClick(id = R.id.app_commit)
	public void actionCommit(View view){
        // Trial users are stopped before any validation or request.
        if ( CacheHelper.getInstance(this).findUser().type == User.TYPE_TRIAL ) {
            showLongToast(R.string.alert_trial_not_support);
            return;
        }
		String value = contentEditText.getText().toString().trim();
		// Both fields are sent on every commit. Each starts from the stored value, and only the
		// flagged one is replaced.
		long distanceNotification = mileage.notificationDistance;
		switch (flag) {
		case FLAG_ASSIST_MOBILE:
			if(TextUtils.isEmpty(value)){
				showLongToast(R.string.alert_number_is_null);
				return ;
			}
			// String.matches tests the whole trimmed number against Constants.REG_PHONE, not just
			// a part of it.
			if (!value.matches(Constants.REG_PHONE)) {
				showLongToast(R.string.alert_number_is_not_macth);
				return ;
			}
			break;
		case FLAG_DISTANCE_NOTIFICATION:
			if(TextUtils.isEmpty(value)){
				showLongToast(R.string.alert_distance_notification_is_null);
				return ;
			} else {
				// Nine digits times 1000 stays well within long range. Entering 12 gives 12000.
				distanceNotification = Long.parseLong(value) * 1000;
				// value is reset to the stored assistant number, so the assignment below leaves
				// that number unchanged in the clone.
				value = mileage.assistMobile;
				
				// The target must be strictly greater than current mileage. With a current value
				// of 12000, entering 12 is rejected and 13 is accepted.
				if ( distanceNotification <= mileage.currentDistance ) {
					showLongToast(R.string.settings_maintenace_mileage_compare);
					return;
				}
			}
			break;
		}
		// The clone is sent and returned, so the received mileage stays untouched if the request
		// does not succeed.
		Mileage newMileage = mileage.clone();
		newMileage.notificationDistance = distanceNotification;
		newMileage.assistMobile = value;

		MileageEditRequest request = new MileageEditRequest(this);
		request.mileage = newMileage;
		request.asyncExecute(new Callback(this, newMileage));

	}

	/**
	 * Its mileage field hides the activity's and holds the edited clone. AppMileage reads that
	 * clone back from the data extra in onActivityResult.
	 */
	class Callback extends HttpCallback<HttpResult> {

		private Mileage mileage;

		public Callback(Context context,Mileage mileage) {
			super(context);
			this.mileage = mileage;
		}

		@Override
		public void onSuccess(HttpResult res) {
			Intent intent = new Intent();
			intent.putExtra("data",mileage);
			setResult(RESULT_OK, intent);
			finish();
		}
		
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Shows the current length over the limit, e.g. 7/11.
		tibsTextView.setText(s.length() + "/" + max);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
