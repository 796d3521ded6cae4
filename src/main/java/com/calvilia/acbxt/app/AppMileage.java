/*
 * Shows a vehicle's maintenance mileage settings for the tid extra. They load from the server on
 * create and on each pull-down refresh through InquiryCallback, which stores the result in the
 * shared mileage field and calls update to fill the text views. The assistant mobile and
 * next-maintenance distance rows open AppMileageEdit for a result, and a returned Mileage replaces
 * the field and is redrawn. The next-maintenance-time row opens a date picker whose choice is sent
 * as an edit request, and EditCallbak writes the new day into mileage only after the server
 * accepts it. Trial users see masked phone numbers and cannot save a date.
 */
package com.calvilia.acbxt.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.dialog.TimePickerDialog;
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.request.MileageEditRequest;
import com.calvilia.acbxt.net.request.MileageInquiryRequest;
import com.calvilia.acbxt.net.result.MileageInquiryResult;
import com.calvilia.acbxt.net.result.MileageInquiryResult.Mileage;
import com.calvilia.acbxt.view.PullDownRefreshView;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectExtra;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.inject.app.InjectActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@InjectContentView(layout = R.layout.view_maintenance_mileages)
public class AppMileage extends InjectActivity implements PullDownRefreshView.OnPullDownRefreshListener,
        TimePickerDialog.OnClickListener {
    
    @InjectView(id = R.id.pull_view)
    private PullDownRefreshView refreshView;
    @InjectView(id = R.id.app_head_title)
    private TextView titleTextView;
    @InjectView(id = R.id.settings_owner_car)
    private TextView settingsOwnerCarText;//车主手机号码
    @InjectView(id = R.id.settings_second_owner_car)
    private TextView settingsSecondOwnerCar;//负责人手机号码
    @InjectView(id = R.id.settings_next_maintenance_mileage)
    private TextView settingsNextMaintenanceMileage;//下次保养里程
    @InjectView(id = R.id.settings_current_drive_mileage)
    private TextView settingsCurrentDriveMileage;//当前行驶里程
    @InjectView(id = R.id.settings_next_maintenance_time)
    private TextView settingsNextMaintenanceTime;//下次保养时间
    @InjectView(id = R.id.settings_left_maintenance_mileage)
    private TextView settingsLeftMaintenanceMileage;//剩余里程数
    @InjectView(id = R.id.view_maintenance_mileagess_image)
    private ImageView errorView;
    @InjectView(id = R.id.view_maintenance_mileages_content)
    private View contentView;
    
	@InjectExtra
	private String tid;
	
	/**
	 * Last loaded or edited settings. It is null until the first inquiry finishes, and becomes an
	 * empty Mileage if that inquiry ends without data, so later reads always have an object.
	 */
	private Mileage mileage;
	
	
    /**
     * Formats dayNotification, which is kept in seconds, after it is scaled to milliseconds.
     */
    private SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyy-MM-dd", 
            Locale.US);
    
	
    /**
     * Serves both the first load and pull-down refreshes. onError and onEnd run their base
     * handling and then share onCancel's cleanup.
     */
    class InquiryCallback extends HttpCallback<MileageInquiryResult> {

        public InquiryCallback(Context context) {
            super(context);
        }

        @Override
        public void onCancel() {
            refreshView.finishRefresh();
            // Only a load that has produced no data yet shows the error image. A failed refresh
            // after an earlier success keeps the data shown and just stops the refresh indicator.
            if ( mileage == null ) {
                errorView.setVisibility(View.VISIBLE);
                mileage = new Mileage();
            }
        }
        
        @Override
        public void onError(String errorMessage) {
            super.onError(errorMessage);
            this.onCancel();
        }
        
        @Override
        public void onEnd() {
            super.onEnd();
            this.onCancel();
        }

        @Override
        public void onSuccess(MileageInquiryResult res) {
            errorView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            mileage = res.mileage;
            // Copies this screen's tid extra onto the result, so the object passed to
            // AppMileageEdit and cloned for edit requests carries it.
            mileage.tid = tid;
            update();
        }

    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.refreshView.setOnPullDownRefreshListener(this);
        this.refreshView.setRectColor(getResources().getColor(R.color.head_background));
        this.titleTextView.setText(R.string.settings_maintenance_mileage);
        
        
		// The first load uses the same callback as a pull-down refresh, so errors and the end of
		// loading are handled alike.
		MileageInquiryRequest req = new MileageInquiryRequest(this);
		req.tid = tid;
		req.asyncExecute(new InquiryCallback(this));
	}
	
	
    /**
     * 打开负责人手机号码编辑页面
     * @param view
     */
    @InjectClick(id = R.id.settings_second_owner_car)
    public void acitonAssistMobile(View view){
        Intent intent = new Intent(this,AppMileageEdit.class);
        intent.putExtra("flag", AppMileageEdit.FLAG_ASSIST_MOBILE);
        // Passes the current mileage as the edit screen's starting values. The edited copy comes
        // back in onActivityResult under the data key.
        intent.putExtra("mileage",mileage);
        startActivityForResult(intent, 0);
    }
    /**
     * 打开距离下次保养信息编辑页面
     * @param view
     */
    @InjectClick(id = R.id.settings_next_maintenance_mileage)
    public void actionDistanceNotification(View view){
        Intent intent = new Intent(this,AppMileageEdit.class);
        intent.putExtra("flag", AppMileageEdit.FLAG_DISTANCE_NOTIFICATION);
        intent.putExtra("mileage",mileage);
        startActivityForResult(intent, 0);
    }
	
    /**
     * 打开时间选取器
     * @param view
     */
    @InjectClick(id = R.id.settings_next_maintenance_time)
	public void actionTimeNotification(View view) {
		// The picker starts at the stored day scaled from seconds to milliseconds, or at the
		// current time when dayNotification is 0 (unset). The chosen time arrives in onClick.
		TimePickerDialog dialog = new TimePickerDialog(this);
		dialog.setFormat("yMd");
		dialog.setOnClickListener(this);

		// 设置默认时间
		dialog.setDate(mileage.dayNotification == 0 ? 
		        System.currentTimeMillis() : mileage.dayNotification * 1000);

		dialog.show();
	}

    /**
     * 返回
     * @param view
     */
    @InjectClick(id = R.id.app_head_back)
	public void actionBack(View view) {
		this.finish();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, such as backing out of the edit screen, leaves mileage and the
        // views unchanged.
        if ( resultCode == RESULT_OK ) {
            this.mileage = data.getParcelableExtra("data");
            this.update();
        }
    }
    
	public void update() {
        // Trial users see each number cut after its first run of eight digits, e.g. 12345678901
        // becomes 12345678***. A number with no eight digits in a row is shown unchanged.
        if ( CacheHelper.getInstance(this).findUser().type == User.TYPE_TRIAL ) {
	        settingsOwnerCarText.setText(this.mileage.mobile.replaceFirst(
	                "([0-9]{8}).*", "$1***"));
	        settingsSecondOwnerCar.setText(this.mileage.assistMobile
	                .replaceFirst("([0-9]{8}).*", "$1***"));
        } else {
            settingsOwnerCarText.setText(this.mileage.mobile);
            settingsSecondOwnerCar.setText(this.mileage.assistMobile);
        }
        // Distances are printed divided by 1000, so a stored 5000500 is passed to the format
        // string as 5000.5.
        settingsNextMaintenanceMileage.setText(getString(R.string.settings_maintenance_mileage_km, 
                this.mileage.notificationDistance / 1000f));
        settingsCurrentDriveMileage.setText(getString(R.string.settings_maintenance_mileage_km, 
                this.mileage.currentDistance / 1000f));
        // Remaining distance is shown as zero once current mileage reaches or passes the target.
        // For example, a target of 10000000 and a current value of 10500000 give -500, which is
        // shown as 0.
        float leftMileage = ( mileage.notificationDistance - mileage.currentDistance ) / 1000f;
        settingsLeftMaintenanceMileage.setText(getString(R.string.settings_maintenance_mileage_km, 
        		leftMileage > 0.000001f ? leftMileage : 0f));


        
        //下次保养时间
        if(mileage.dayNotification == 0){
            // Zero in dayNotification means no date is set, so a placeholder string is shown
            // instead of formatting time zero.
            settingsNextMaintenanceTime.setText(getString(R.string.settings_undef_next_maintenance_time));
        } else {
        	// dayNotification is in seconds, so it is scaled to milliseconds for Date.
        	Date date = new Date(mileage.dayNotification * 1000);
            settingsNextMaintenanceTime.setText(yyyyMMdd.format(date));
        }
	}

	@Override
	public void onPullDownRefresh() {
        // Sends the same request as onCreate with a fresh callback, and the pulled view is
        // released in that callback's onCancel.
        MileageInquiryRequest request = new MileageInquiryRequest(this);
        request.tid = tid;
        request.asyncExecute(new InquiryCallback(this));
	}
	


	/**
	 * Returns seconds, the unit dayNotification uses, with hours, minutes and seconds cleared. Sub-second
	 * parts fall away in the division.
	 */
	private long getTimeOfNotification(long time){
		// Calendar.getInstance uses the device's default time zone, so the cleared time is local
		// midnight.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		return c.getTimeInMillis() / 1000;
	}
	
	/**
	 * 设置时回调
	 * <br>设置下次保养时间并提交到服务器
	 */
	@Override
	public void onClick(Dialog dialog, long time) {
		// Both times are cut to the start of their local day before the comparison, so any time
		// today is accepted. At 15:30 now, a pick of 09:00 today maps to the same midnight and is
		// not earlier.
		long nowTime = getTimeOfNotification(System.currentTimeMillis());
		long timeOfDialog = getTimeOfNotification(time);
		if(timeOfDialog < nowTime ){
			showLongToast(R.string.settings_maintenance_time_too_early);
		} else {
	        User user = CacheHelper.getInstance(this).findUser();
	        if ( user.type == User.TYPE_TRIAL ) {
	            showLongToast(R.string.alert_trial_not_support);
	        } else {
	        	// Edits a clone, so the shown mileage changes only after the server accepts the
	        	// new day in EditCallbak.
	        	Mileage newMileage = mileage.clone();
	        	newMileage.dayNotification = timeOfDialog;
	        	
		        MileageEditRequest request = new MileageEditRequest(this);
		        request.mileage = newMileage;
		        request.asyncExecute(new EditCallbak(this, timeOfDialog));
	        }
		}
	}

    /**
     * Remembers the day sent with one edit request and applies it to the shared mileage on
     * success. A request that does not succeed leaves the field as it was.
     */
    class EditCallbak extends HttpCallback<HttpResult> {

    	private long dayNotification;
    	
        public EditCallbak(Context context,long dayNotification) {
            super(context);
            this.dayNotification = dayNotification;
        }

        @Override
        public void onSuccess(HttpResult res) {
            mileage.dayNotification = dayNotification;
            update();
        }

    }
}
