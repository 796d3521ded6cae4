/*
 * Shows the settings of the current terminal on a pull-to-refresh screen. A pull-down, or an
 * update with nothing cached, sends a settings inquiry for terminal.tid, and a successful reply
 * fills the Hoder's views. Three fields are shared state: settings holds the last result, hoder
 * holds the views bound to the layout, and isLoading gates new requests from onUpdate. Each
 * InquiryCallback remembers the tid it was sent for and ignores replies once the current terminal
 * differs. Errors, cancels and ends all go through onCancel, which ends the refresh and, if
 * nothing was loaded, shows the error image; taps on setting rows only show a toast.
 */
package com.calvilia.acbxt.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.cache.entity.Terminal;
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.acbxt.net.request.SettingsInquiryRequest;
import com.calvilia.acbxt.net.result.SettingsInquiryResult;
import com.calvilia.acbxt.view.PullDownRefreshView;
import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;

@InjectContentView(layout = R.layout.view_enterprise_settings)
public class FragmentEnterpriseSettings extends Fragment implements PullDownRefreshView.OnPullDownRefreshListener {
	@InjectView(id = R.id.view_settings_enterprise_content)
	private View contentView;
	@InjectView(id = R.id.view_settings_enterprise_image)
	private ImageView errorView;
	@InjectView(id = R.id.pull_view)
	private PullDownRefreshView refreshView;

	/**
	 * Null means a fetch is still wanted; onCancel may store an empty result here so that later
	 * updates do not refetch after a failure.
	 */
	private SettingsInquiryResult settings;
	private Hoder hoder;
	/**
	 * Set when a request starts and cleared only in onCancel, so onUpdate will not start a second
	 * request while one is pending.
	 */
	private boolean isLoading;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The holder's views and click handlers are bound against the fragment's root view here,
		// so hoder.update() must not run before this.
		hoder = new Hoder();
		Inject.init(hoder, getView());
		setTitle(R.string.menu_settings);

		refreshView.setOnPullDownRefreshListener(this);
		refreshView.setRectColor(getResources().getColor(R.color.head_background));

		// Starts false so the first onUpdate can fetch.
		isLoading = false;
	}

	@Override
	public void onUpdate(Terminal terminal, boolean isSwitch) {
		super.onUpdate(terminal, isSwitch);
		// On a terminal switch the old result is dropped and its content hidden, which forces the
		// fetch below even if the earlier request has not finished.
		if (isSwitch) {
			settings = null;
			contentView.setVisibility(View.GONE);
		}
		// Fetch only when nothing is cached and no request is in flight, so repeated updates do
		// not stack requests; a switch fetches at once, and a reply for an earlier terminal is dropped.
		if (settings == null && (!isLoading || isSwitch)) {
			onPullDownRefresh();
		}
	}

	@Override
	public void onPullDownRefresh() {
		// The request carries the tid that is current now; the callback created on the next line
		// captures the same tid for its checks.
		isLoading = true;
		SettingsInquiryRequest request = new SettingsInquiryRequest(appMain);
		request.tid = terminal.tid;
		request.asyncExecute(new InquiryCallback(appMain));
	}

	/**
	 * Every path out of a request that is not a success is routed into onCancel, so the loading
	 * flag and the refresh view are reset in one place.
	 */
	class InquiryCallback extends HttpCallback<SettingsInquiryResult> {
		/**
		 * Initialised when the callback is built, so it records the terminal the request was sent
		 * for, not the one current when the reply arrives.
		 */
		private final String tid = terminal.tid;

		public InquiryCallback(Context context) {
			super(context);
		}

		@Override
		public void onCancel() {
			// A reply for a terminal the user has since left must not touch shared state, or it
			// would clear isLoading for the newer request.
			if (!tid.equals(terminal.tid))
				return;
			isLoading = false;
			refreshView.finishRefresh();
			// With no data, the error image is shown and an empty result is stored, so settings is
			// no longer null and onUpdate stops retrying until a pull-down or a terminal switch.
			if (settings == null) {
				errorView.setVisibility(View.VISIBLE);
				settings = new SettingsInquiryResult();
			}
		}

		@Override
		public void onError(String error) {
			// Shares onCancel's reset after the base class has handled the error.
			super.onError(error);
			onCancel();
		}
		
		@Override
		public void onEnd() {
			// Same reset as for an error; when settings already holds data, only the flag and the
			// refresh view change.
			super.onEnd();
			onCancel();
		}

		@Override
		public void onSuccess(SettingsInquiryResult data) {
			// Same stale-terminal check as in onCancel; for example, a reply for tid A that
			// arrives after switching to B is dropped.
			if (!tid.equals(terminal.tid))
				return;
			errorView.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
			// settings must be assigned before update(), which reads every field from it.
			settings = data;
			hoder.update();
		}
	}

	/**
	 * Holds the setting views; its fields and click methods are bound by Inject.init in
	 * onActivityCreated.
	 */
	class Hoder {
		@InjectView(id = R.id.settings_license_number)
		private TextView cnumTextView;
		@InjectView(id = R.id.settings_message_number)
		private TextView cMessageTextView;
		@InjectView(id = R.id.settings_sensitivity)
		private TextView sensitivityTextView;
		@InjectView(id = R.id.settings_speed_limit__switch, visibility = View.GONE)
		private ImageView overspeedSwitchView;
		@InjectView(id = R.id.settings_speed_limit_view)
		private View speedLimitView;
		@InjectView(id = R.id.settings_speed_limit_text, visibility = View.GONE)
		private TextView speedLimitTextView;

		@InjectView(id = R.id.settings_enterprise_cellphone)
		private TextView cellphoneTextView;
		@InjectView(id = R.id.settings_enterprise_contacts_name)
		private TextView contactsNameTextView;
		@InjectView(id = R.id.settings_enterprise_contacts_phone)
		private TextView contactsPhoneTextView;
		@InjectView(id = R.id.settings_enterprise_contacts_offline_phone)
		private TextView contactsOfflienPhoneTextView;
		@InjectView(id = R.id.settings_enterprise_contacts_address)
		private TextView contactsAddressTextView;
		@InjectView(id = R.id.settings_enterprise_contacts_email)
		private TextView contactsEmailTextView;
		@InjectView(id = R.id.settings_battery_alarm)
		private ImageView batteryAlarmImageView;
		@InjectView(id = R.id.settings_powerdown)
		private ImageView powerDownImageView;
		@InjectView(id = R.id.settings_abnormal_movement_alarm)
		private ImageView abnormalMovementImageView;
		@InjectView(id = R.id.settings_abnormal_vibration_alarm)
		private ImageView abnormalVibrationImageView;
		@InjectView(id = R.id.settings_abnormal_communication_Reminding)
		private ImageView abnormalCommunicationImageView;
		@InjectView(id = R.id.settings_platform_login_reminding)
		private ImageView loginRemindingImageView;
		@InjectView(id = R.id.settings_platform_region_enter_alarm)
		private ImageView regionEnterImageView;
		@InjectView(id = R.id.settings_platform_region_out_alarm)
		private ImageView regionOutImageView;
		@InjectView(id = R.id.settings_sms_speed_limit_switch)
		private ImageView smsSpeedLimitImageView;

		public void update() {
			cnumTextView.setText(settings.profile.terminalName);
			cMessageTextView.setText(settings.terminal.ownerMobile);
			// Sensitivity is used as an index into the settings_vib string array, so 2 shows the
			// third entry; a value outside the array's bounds throws.
			sensitivityTextView.setText(appMain.getResources().getStringArray(R.array.settings_vib)[settings.terminal.sensitivity]);

			cellphoneTextView.setText(settings.group.name);
			contactsNameTextView.setText(settings.group.contacts);
			contactsPhoneTextView.setText(settings.group.mobile);
			contactsOfflienPhoneTextView.setText(settings.group.offlineMobile);
			contactsAddressTextView.setText(settings.group.address);
			contactsEmailTextView.setText(settings.group.email);

			// Each flag selects its icon only when it equals exactly 1; 0 or any other value
			// leaves it unselected.
			batteryAlarmImageView.setSelected(settings.message.battery == 1);
			powerDownImageView.setSelected(settings.message.powerOff == 1);
			abnormalMovementImageView.setSelected(settings.message.move == 1);
			abnormalVibrationImageView.setSelected(settings.message.shake == 1);
			abnormalCommunicationImageView.setSelected(settings.message.conmunication == 1);
			loginRemindingImageView.setSelected(settings.message.login == 1);
			regionEnterImageView.setSelected(settings.message.regionEnter == 1);
			regionOutImageView.setSelected(settings.message.regionOut == 1);
			smsSpeedLimitImageView.setSelected(settings.message.speedLimit == 1);

			// A positive limit such as 80 shows the formatted text with "80" and hides the switch;
			// 0 shows the switch unselected instead; a negative value changes neither view.
			if (settings.terminal.speedLimit > 0) {
				speedLimitTextView.setVisibility(View.VISIBLE);
				overspeedSwitchView.setVisibility(View.GONE);
				speedLimitTextView.setText(getString(R.string.settings_speed_limit_data, String.valueOf(settings.terminal.speedLimit)));
			} else if (settings.terminal.speedLimit == 0) {
				speedLimitTextView.setVisibility(View.GONE);
				overspeedSwitchView.setVisibility(View.VISIBLE);
				overspeedSwitchView.setSelected(false);
			}
		}

		/**
		 * None of the click handlers below changes a setting; each shows the same long toast.
		 */
		@InjectClick(id = R.id.settings_license_number)
		public void actionLicenseNumberView(View v){
			showLongToast(R.string.alter_corp_toast);
		}
		
		@InjectClick(id = R.id.settings_message_number)
		public void actionMessageNumberView(View v){
			showLongToast(R.string.alter_corp_toast);
		}
		
		@InjectClick(id = R.id.settings_sensitivity)
		public void actionSensitivityView(View v){
			showLongToast(R.string.alter_corp_toast);
		}
		
		@InjectClick(id = R.id.settings_speed_limit_view)
		public void actionTrackerSpeedLimitView(View v){
			showLongToast(R.string.alter_corp_toast);
		}
		
		@InjectClick(id = R.id.settings_enterprise_cellphone)
		public void actionEnterpriseCellphoneView(View v){
			showLongToast(R.string.alter_corp_toast);
		}
		
		@InjectClick(id = R.id.settings_enterprise_contacts_name)
		public void actionEnterpriseContactsNameView(View v){
			showLongToast(R.string.alter_corp_toast);
		}
		
		@InjectClick(id = R.id.settings_enterprise_contacts_phone)
		public void actionEnterpriseContactsPhoneView(View v){
			showLongToast(R.string.alter_corp_toast);
		}
		
		@InjectClick(id = R.id.settings_enterprise_contacts_offline_phone)
		public void actionEnterpriseContactsOfflinePhoneView(View v){
			showLongToast(R.string.alter_corp_toast);
		}
		
		@InjectClick(id = R.id.settings_enterprise_contacts_address)
		public void actionEnterpriseContactsAddressView(View v){
			showLongToast(R.string.alter_corp_toast);
		}
		
		@InjectClick(id = R.id.settings_enterprise_contacts_email)
		public void actionEnterpriseContactsEmailView(View v){
			showLongToast(R.string.alter_corp_toast);
		}
		
		/**
		 * The alarm rows react to clicks on their container views ending in _view, not on the
		 * icons updated in update().
		 */
		@InjectClick(id = R.id.settings_battery_alarm_view)
		public void actionBatteryAlarmView(View v){
			showLongToast(R.string.alter_corp_toast);
		}
		
		@InjectClick(id = R.id.settings_powerdown_view)
		public void actionPowerdownView(View v){
			showLongToast(R.string.alter_corp_toast);
		}
		
		@InjectClick(id = R.id.settings_abnormal_movement_alarm_view)
		public void actionAbnormalMovementAlarmView(View v){
			showLongToast(R.string.alter_corp_toast);
		}
		
		@InjectClick(id = R.id.settings_abnormal_vibration_alarm_view)
		public void actionAbnormalVibrationAlarmView(View v){
			showLongToast(R.string.alter_corp_toast);
		}
		
		@InjectClick(id = R.id.settings_abnormal_communication_Reminding_view)
		public void actionAbnormalCommunicationRemindingView(View v){
			showLongToast(R.string.alter_corp_toast);
		}
		
		@InjectClick(id = R.id.settings_platform_login_reminding_view)
		public void actionPlatformLoginRemindingView(View v){
			showLongToast(R.string.alter_corp_toast);
		}
		
		@InjectClick(id = R.id.settings_platform_region_enter_alarm_view)
		public void actionPlatformRegionEnterAlarmView(View v){
			showLongToast(R.string.alter_corp_toast);
		}
		
		@InjectClick(id = R.id.settings_platform_region_out_alarm_view)
		public void actionPlatformRegionOutAlarmView(View v){
			showLongToast(R.string.alter_corp_toast);
		}
		
		@InjectClick(id = R.id.settings_sms_speed_limit_view)
		public void actionSmsSpeedLimitView(View v){
			showLongToast(R.string.alter_corp_toast);
		}
	}
}
