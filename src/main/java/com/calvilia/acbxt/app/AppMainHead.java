/*
 * Drives the main screen's header, binding its views from the given content view through
 * Inject.init. AppMain's refresh calls onUpdate with the switched tracker, which sets the
 * subtitle, defend icon and status icon and keeps the tracker for clicks. The defend button sends
 * a DefendRequest to flip that tracker's state. Callback then writes the new state to the cache
 * and restarts the refresh, so the header redraws from it.
 */
package com.calvilia.acbxt.app;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.Terminal;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.request.DefendRequest;
import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectView;

public class AppMainHead {
	private AppMain appMain;
	@InjectView(id = R.id.app_main_head_defend)
	private ImageView defendView;
	
	public ImageView getDefendView(){
		return defendView;
	}
	@InjectView(id = R.id.app_main_head_title)
	private TextView titleView;
	@InjectView(id = R.id.app_main_head_subtitle)
	private TextView subTitleView;
	@InjectView(id = R.id.app_main_head_status)
	private ImageView status;
	private Terminal terminal;

	public AppMainHead(AppMain appMain, View view) {
		this.appMain = appMain;
		Inject.init(this, view);
	}

	@InjectClick(id = R.id.app_main_head_defend)
	public void actionDefend(View v) {
		if (CacheHelper.getInstance(appMain).findUser().type == User.TYPE_TRIAL) {
			appMain.showLongToast(R.string.alert_trial_not_support);
		} else if (CacheHelper.getInstance(appMain).findUser().type == User.TYPE_ENTERPRISE){
			appMain.showLongToast(R.string.alter_corp_toast);
		} else {
			// Uses the tracker from the last onUpdate, so at least one refresh must have run;
			// state 0 sends 1, and any other state, 2 included, sends 0.
			if (terminal.mannualStatus == 0) {
				DefendRequest request = new DefendRequest(appMain);
				request.tid = terminal.tid;
				request.mannualStatus = 1;
				request.asyncExecute(new Callback(appMain, terminal.tid, 1));
			} else {
				DefendRequest request = new DefendRequest(appMain);
				request.tid = terminal.tid;
				request.mannualStatus = 0;
				request.asyncExecute(new Callback(appMain, terminal.tid, 0));
			}
		}
	}

	@InjectClick(id = R.id.app_main_head_menu)
	public void actionMenu(View v) {
		appMain.displayOrHideMenu();
		// 隐藏键盘
		InputMethodManager imm = (InputMethodManager)appMain.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}
	public void setTitle(int titleId) {
		titleView.setText(titleId);
	}
	public void onUpdate(Terminal terminal) {
		this.terminal = terminal;
		if (CacheHelper.getInstance(appMain).findUser().type == User.TYPE_TRIAL) {
			// Trial accounts see the first run of eight digits followed by ***, so "12345678901"
			// becomes "12345678***"; a number without eight digits in a row is shown unchanged.
			subTitleView.setText(terminal.mobile.replaceFirst("([0-9]{8}).*", "$1***"));
		} else {
			subTitleView.setText(terminal.mobile);
		}
		// States 1 and 2 share the armed icon; any other value leaves the previous icon in place.
		switch (terminal.mannualStatus) {
		case 0:
			defendView.setImageResource(R.drawable.checkbox_defend_off_top);
			break;
		case 1:
			defendView.setImageResource(R.drawable.checkbox_defend_on);
			break;
		case 2:
			defendView.setImageResource(R.drawable.checkbox_defend_on);
			break;
		}
		status.setSelected(terminal.login == 1);
	}

	class Callback extends HttpCallback<HttpResult> {
		private String tid;
		private int armStatus;
		public Callback(Context context,String tid, int armStatus) {
			super(context);
			this.tid = tid;
			this.armStatus = armStatus;
		}

		@Override
		public void onSuccess(HttpResult data) {
			if(armStatus == 0){
				appMain.showLongToast(R.string.alert_disarm_success);
			}else if(armStatus == 1){
				appMain.showLongToast(R.string.alert_arm_success);
			}else if(armStatus == 2){
				appMain.showLongToast(R.string.alert_arm_success);
			}
			// Runs only on success: the cache gets the new state, and the next tick, 300 ms later,
			// redraws the header from it.
			CacheHelper.getInstance(appMain).updateTerminalDefend(tid, armStatus);
			appMain.startUpdateUi();
		}
	}
}
