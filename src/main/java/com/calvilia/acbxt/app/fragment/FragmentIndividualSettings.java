/*
 * Shows and edits the settings of the currently selected terminal: profile fields, vibration
 * sensitivity, eight on/off message flags and, for one device type, a remote power (ACC) row.
 * onUpdate clears the held settings on a new selection and calls onPullDownRefresh, whose
 * InquiryCallback stores the reply in settings, and Holder.update copies settings into the views.
 * Edits made in other screens come back through onActivityResult, and each flag toggle sends a
 * SettingsMessageRequest whose OptioinCallback writes the one changed flag back into settings. The
 * shared settings object must be non-null before Holder.update or any action that reads it runs.
 */
package com.calvilia.acbxt.app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvilia.acbxt.Constants;
import com.calvilia.acbxt.R;
import com.calvilia.acbxt.app.AppEditText;
import com.calvilia.acbxt.app.AppListView;
import com.calvilia.acbxt.app.AppMileage;
import com.calvilia.acbxt.app.AppResetPassword;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.Cache;
import com.calvilia.acbxt.cache.entity.Terminal;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.dialog.ConfirmDialog;
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.request.SettingsInquiryRequest;
import com.calvilia.acbxt.net.request.SettingsMessageRequest;
import com.calvilia.acbxt.net.result.SettingsInquiryResult;
import com.calvilia.acbxt.net.result.SettingsInquiryResult.Message;
import com.calvilia.acbxt.view.PullDownRefreshView;
import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;

@InjectContentView(layout = R.layout.view_individual_settings)
public class FragmentIndividualSettings extends Fragment
        implements PullDownRefreshView.OnPullDownRefreshListener {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; REQUEST_CNUM
     * is also used for the ACC screen launched from this fragment.
     */
    private static final int REQUEST_CNUM = 0;
    private static final int REQUEST_NAME = 1;
    private static final int REQUEST_SENSITIVITY = 2;
    @InjectView(id = R.id.view_individual_settings_content)
    private View contentView;
    @InjectView(id = R.id.view_individual_settings_image)
    private ImageView errorView;
    @InjectView(id = R.id.pull_view)
    private PullDownRefreshView refreshView;
    /**
     * Binds the settings rows and their click handlers; it is created and injected in
     * onActivityCreated, so onUpdate, which calls into it, must not run before that.
     */
    private Holder holder;
    /**
     * Last inquiry reply: null until one arrives or after a selection change, an empty
     * SettingsInquiryResult after a failed first load, and edited in place by onActivityResult and
     * OptioinCallback.
     */
    private SettingsInquiryResult settings;
    /**
     * True while an inquiry is in flight, so onUpdate does not start a second one for the same
     * terminal.
     */
    private boolean isLoading;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.menu_settings);
        holder = new Holder();
        // Injects the Holder's annotated views and click methods against this fragment's root
        // view, so Holder fields are usable only after this call.
        Inject.init(holder, getView());
        refreshView.setOnPullDownRefreshListener(this);
        refreshView.setRectColor(getResources().getColor(R.color.head_background));
        // Starts idle; the first onUpdate then fetches because settings is still null.
        isLoading = false;
    }

    @Override
    public void onUpdate(Terminal terminal, boolean selChange) {
        super.onUpdate(terminal, selChange);
        // A new selection discards the old terminal's settings and hides the content until a reply
        // for the new terminal arrives in InquiryCallback.onSuccess.
        if (selChange) {
            settings = null;
            contentView.setVisibility(View.GONE);
        }
        // Runs on every update, not just after a fetch, because it reads only the terminal's
        // devType, accTime and login, not settings.
        holder.updateAccView();
        // Fetch only when nothing is held and no request is pending; a new selection fetches at
        // once, and a reply for an earlier terminal is dropped.
        if (settings == null && (!isLoading || selChange)) {
            onPullDownRefresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled editor changes nothing; on success the edited value comes back in the "data"
        // extra and is written straight into settings without a new inquiry.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CNUM:
                    settings.profile.terminalName = data.getStringExtra("data");
                    break;
                case REQUEST_NAME:
                    settings.profile.name = data.getStringExtra("data");
                    break;
                case REQUEST_SENSITIVITY:
                    // Falls back to 1 when the extra is missing; the value is later used as an
                    // index into R.array.settings_vib.
                    settings.terminal.sensitivity = data.getIntExtra("data", 1);
                    break;
            }
            holder.update();
        }
    }

    @Override
    public void onPullDownRefresh() {
        // Set before the request is sent so an onUpdate arriving meanwhile for the same terminal
        // does not start another; only InquiryCallback.onCancel clears it.
        isLoading = true;
        SettingsInquiryRequest request = new SettingsInquiryRequest(appMain);
        // The callback built next captures the same tid, which is how it recognises replies for a
        // terminal that is no longer selected.
        request.tid = terminal.tid;
        request.asyncExecute(new InquiryCallback(appMain));
    }

    /**
     * Owns the injected views of the settings page and the click handlers that open editor screens
     * or toggle message flags; its methods read the enclosing fragment's settings and terminal.
     */
    class Holder {
        @InjectView(id = R.id.settings_cellphone)
        private TextView cellphoneTextView;
        @InjectView(id = R.id.settings_license_number)
        private TextView cnumTextView;
        @InjectView(id = R.id.settings_name)
        private TextView nameTextView;
        @InjectView(id = R.id.settings_sensitivity)
        private TextView sensitivityTextView;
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
        @InjectView(id = R.id.setting_acc_seperator, visibility = View.GONE)
        private View remotePowerSeperator;
        @InjectView(id = R.id.settings_acc_view, visibility = View.GONE)
        private View remotePowerSettingView;
        @InjectView(id = R.id.settings_acc_detailtextview)
        private TextView remoteDetailTextView;
        @InjectView(id = R.id.settings_parking_defend_view, visibility = View.GONE)
        private View parkingDefendView;

        /**
         * Reads the cached user on each call, so whether the phone number is masked follows the
         * current account type.
         */
        public void update() {
            User user = CacheHelper.getInstance(appMain).findUser();
            if (user.type == User.TYPE_TRIAL) {
                // The first run of eight digits and everything after it become those eight digits
                // plus "***", e.g. "12345678901" becomes "12345678***"; a number with no eight
                // digits in a row is shown unchanged.
                cellphoneTextView.setText(settings.profile.mobile.replaceFirst("([0-9]{8}).*", "$1***"));
            } else {
                cellphoneTextView.setText(settings.profile.mobile);
            }
            cnumTextView.setText(settings.profile.terminalName);
            nameTextView.setText(settings.profile.name);
            // sensitivity must be a valid index into this array, otherwise the lookup throws
            // ArrayIndexOutOfBoundsException.
            sensitivityTextView.setText(appMain.getResources().getStringArray(R.array.settings_vib)[settings.terminal.sensitivity]);
            // A flag counts as on only when it equals 1; any other value leaves that switch
            // unselected.
            batteryAlarmImageView.setSelected(settings.message.battery == 1);
            powerDownImageView.setSelected(settings.message.powerOff == 1);
            abnormalMovementImageView.setSelected(settings.message.move == 1);
            abnormalVibrationImageView.setSelected(settings.message.shake == 1);
            abnormalCommunicationImageView.setSelected(settings.message.conmunication == 1);
            loginRemindingImageView.setSelected(settings.message.login == 1);
            regionEnterImageView.setSelected(settings.message.regionEnter == 1);
            regionOutImageView.setSelected(settings.message.regionOut == 1);
        }

        public void updateAccView() {
            // The remote power row is shown only for the device type Constants.DEV_TYPE_ZJ210; a
            // null devType hides it.
            if (terminal.devType != null && terminal.devType.equals(Constants.DEV_TYPE_ZJ210)) {
                remotePowerSeperator.setVisibility(View.VISIBLE);
                remotePowerSettingView.setVisibility(View.VISIBLE);
                // accTime is in seconds, as it is compared with currentTimeMillis / 1000, and zero
                // means no command is recorded.
                if (terminal.accTime != 0) {
                    // an ACC command sent less than two minutes ago is still pending
                    if ((System.currentTimeMillis() / 1000 - terminal.accTime) < Constants.ACC_TIMEOUT) {
                        remoteDetailTextView.setText(R.string.settings_acc_busy);
                    } else {
                        if (terminal.login == 0) {
                            ConfirmDialog cfDialog = new ConfirmDialog(appMain, R.string.settings_acc_failed, accFailedConfirmListener);
                            cfDialog.setRight(R.string.settings_acc_retry);
                            cfDialog.show();
                        }
                        CacheHelper.getInstance(appMain).updateTerminalAccTime(terminal.tid, 0);
                        remoteDetailTextView.setText("");
                    }
                } else {
                    remoteDetailTextView.setText("");
                }
            } else {
                remotePowerSeperator.setVisibility(View.GONE);
                remotePowerSettingView.setVisibility(View.GONE);
            }
        }

        /**
         * The retry button reopens the ACC list screen for this terminal with the same extras as
         * actionAccSetting.
         */
        private ConfirmDialog.OnClickListener accFailedConfirmListener = new ConfirmDialog.OnClickListener() {
            @Override
            public void onClick(Dialog dialog, int which, boolean isChecked) {
                if (which == Dialog.BUTTON_POSITIVE) {
                    Intent intent = new Intent(appMain, AppListView.class);
                    intent.putExtra("flag", AppListView.FLAG_ACC);
                    intent.putExtra("tid", terminal.tid);
                    intent.putExtra("alias", terminal.alias);
                    startActivityForResult(intent, REQUEST_CNUM);
                }

            }
        };

        /**
         * Passes the current sensitivity so the list can start from it; the chosen value returns
         * in onActivityResult under REQUEST_SENSITIVITY.
         */
        @InjectClick(id = R.id.settings_sensitivity_view)
        public void actionSensitivity(View view) {
            Intent intent = new Intent(appMain, AppListView.class);
            intent.putExtra("flag", AppListView.FLAG_VIBL);
            intent.putExtra("tid", terminal.tid);
            intent.putExtra("data", settings.terminal.sensitivity);
            appMain.startActivityForResult(intent, REQUEST_SENSITIVITY);
        }

        @InjectClick(id = R.id.settings_acc_view)
        public void actionAccSetting(View view) {
            // Same pending check as updateAccView: while an earlier command is inside the
            // ACC_TIMEOUT window the user gets a toast instead of the screen.
            if (terminal.accTime != 0
                    && (System.currentTimeMillis() / 1000 - terminal.accTime) < Constants.ACC_TIMEOUT) {
                showLongToast(R.string.settings_acc_busy);
            } else {
                Intent intent = new Intent(appMain, AppListView.class);
                intent.putExtra("flag", AppListView.FLAG_ACC);
                intent.putExtra("tid", terminal.tid);
                intent.putExtra("alias", terminal.alias);
                appMain.startActivityForResult(intent, REQUEST_CNUM);
            }

        }

        /**
         * Edits the terminal name; the result is written to settings.profile.terminalName in
         * onActivityResult.
         */
        @InjectClick(id = R.id.settings_license_number_view)
        public void actionCnum(View view) {
            Intent intent = new Intent(appMain, AppEditText.class);
            intent.putExtra("flag", AppEditText.FLAG_CNUM);
            intent.putExtra("tid", terminal.tid);
            intent.putExtra("data", settings.profile.terminalName);
            appMain.startActivityForResult(intent, REQUEST_CNUM);
        }

        @InjectClick(id = R.id.settings_name_view)
        public void actionName(View view) {
            Intent intent = new Intent(appMain, AppEditText.class);
            intent.putExtra("flag", AppEditText.FLAG_NAME);
            intent.putExtra("tid", terminal.tid);
            intent.putExtra("data", settings.profile.name);
            appMain.startActivityForResult(intent, REQUEST_NAME);
        }

        /**
         * Opened without a request code, so nothing on this page changes when that screen closes.
         */
        @InjectClick(id = R.id.settings_maintenance_mileage_view)
        public void actionMaintenanceMileage(View view) {
            Intent intent = new Intent(appMain, AppMileage.class);
            intent.putExtra("tid", terminal.tid);
            appMain.startActivity(intent);
        }

        @InjectClick(id = R.id.settings_battery_alarm_view)
        public void actionBatteryAlarm(View v) {
            // Only the toggled field is assigned on the new Message: 0 flips to 1 and any other
            // value flips to 0. Each toggle below follows the same pattern.
            Message message = new Message();
            message.battery = settings.message.battery == 0 ? 1 : 0;
            // The view id tells OptioinCallback which single field of settings to update once the
            // server accepts the change.
            actionMessage(message, v.getId());
        }

        @InjectClick(id = R.id.settings_powerdown_view)
        public void actionPowerDown(View v) {
            Message message = new Message();
            message.powerOff = settings.message.powerOff == 0 ? 1 : 0;
            actionMessage(message, v.getId());
        }

        @InjectClick(id = R.id.settings_abnormal_movement_alarm_view)
        public void actionAbnormalMovement(View v) {
            Message message = new Message();
            message.move = settings.message.move == 0 ? 1 : 0;
            actionMessage(message, v.getId());
        }

        @InjectClick(id = R.id.settings_abnormal_vibration_alarm_view)
        public void actionAbnormalVibration(View v) {
            Message message = new Message();
            message.shake = settings.message.shake == 0 ? 1 : 0;
            actionMessage(message, v.getId());
        }

        @InjectClick(id = R.id.settings_abnormal_communication_Reminding_view)
        public void actionAbnormalCommunicationReminding(View v) {
            Message message = new Message();
            message.conmunication = settings.message.conmunication == 0 ? 1 : 0;
            actionMessage(message, v.getId());
        }

        @InjectClick(id = R.id.settings_platform_login_reminding_view)
        public void actionPlatformLoginReminding(View v) {
            Message message = new Message();
            message.login = settings.message.login == 0 ? 1 : 0;
            actionMessage(message, v.getId());
        }

        @InjectClick(id = R.id.settings_platform_region_enter_alarm_view)
        public void actionPlatformRegionEnterAlarm(View v) {
            Message message = new Message();
            message.regionEnter = settings.message.regionEnter == 0 ? 1 : 0;
            actionMessage(message, v.getId());
        }

        @InjectClick(id = R.id.settings_platform_region_out_alarm_view)
        public void actionPlatformRegionOutAlarm(View v) {
            Message message = new Message();
            message.regionOut = settings.message.regionOut == 0 ? 1 : 0;
            actionMessage(message, v.getId());
        }

        /**
         * Trial users get a toast and no request is sent; otherwise the new value reaches settings
         * only in OptioinCallback.onSuccess, so the switch keeps its old state until then.
         */
        public void actionMessage(Message message, int id) {
            Cache cacheHelper = CacheHelper.getInstance(appMain);
            User user = cacheHelper.findUser();
            if (user.type == User.TYPE_TRIAL) {
                appMain.showLongToast(R.string.alert_trial_not_support);
                return;
            }

            SettingsMessageRequest request = new SettingsMessageRequest(appMain);
            request.message = message;
            request.asyncExecute(new OptioinCallback(appMain, id, message));
        }

        @InjectClick(id = R.id.settings_reset_password_view)
        public void actionResetPassword(View view) {
            Intent intent = new Intent(appMain, AppResetPassword.class);
            appMain.startActivity(intent);
        }

        /**
         * Sets the flag named by the view id to the value sent once the request succeeds, so two
         * requests for the same value leave it as the server has it.
         */
        class OptioinCallback extends HttpCallback<HttpResult> {
            /**
             * The clicked view id, matched against the same ids in onSuccess; an unmatched id
             * changes nothing but still redraws the page.
             */
            private int action;
            private Message sent;

            public OptioinCallback(Context context, int action, Message sent) {
                super(context);
                this.action = action;
                this.sent = sent;
            }

            @Override
            public void onSuccess(HttpResult data) {
                switch (action) {
                    case R.id.settings_battery_alarm_view:
                        settings.message.battery = sent.battery;
                        break;
                    case R.id.settings_powerdown_view:
                        settings.message.powerOff = sent.powerOff;
                        break;
                    case R.id.settings_abnormal_movement_alarm_view:
                        settings.message.move = sent.move;
                        break;
                    case R.id.settings_abnormal_vibration_alarm_view:
                        settings.message.shake = sent.shake;
                        break;
                    case R.id.settings_abnormal_communication_Reminding_view:
                        settings.message.conmunication = sent.conmunication;
                        break;
                    case R.id.settings_platform_login_reminding_view:
                        settings.message.login = sent.login;
                        break;
                    case R.id.settings_platform_region_enter_alarm_view:
                        settings.message.regionEnter = sent.regionEnter;
                        break;
                    case R.id.settings_platform_region_out_alarm_view:
                        settings.message.regionOut = sent.regionOut;
                        break;
                }
                holder.update();
            }

        }
    }

    /**
     * Handles the settings inquiry; every outcome is ignored unless the terminal selected now is
     * the one the request was made for.
     */
    class InquiryCallback extends HttpCallback<SettingsInquiryResult> {
        /**
         * Initialised when the callback is built in onPullDownRefresh, so it holds the tid the
         * request was sent with.
         */
        private final String tid = terminal.tid;

        public InquiryCallback(Context context) {
            super(context);
        }

        /**
         * Ends the loading state and the pull-down animation; onError and onEnd both route here
         * after their base handling.
         */
        @Override
        public void onCancel() {
            if (!tid.equals(terminal.tid))
                return;
            isLoading = false;
            refreshView.finishRefresh();
            // After a failed first load the error image is shown and an empty result is stored, so
            // settings is no longer null and onUpdate stops refetching until a pull-down or a new
            // selection.
            if (settings == null) {
                errorView.setVisibility(View.VISIBLE);
                settings = new SettingsInquiryResult();
            }
        }

        @Override
        public void onError(String message) {
            super.onError(message);
            onCancel();
        }

        @Override
        public void onEnd() {
            super.onEnd();
            onCancel();
        }

        /**
         * isLoading is not cleared here; only onCancel clears it.
         */
        @Override
        public void onSuccess(SettingsInquiryResult data) {
            if (!tid.equals(terminal.tid))
                return;
            errorView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            settings = data;
            holder.update();
        }

    }
}
