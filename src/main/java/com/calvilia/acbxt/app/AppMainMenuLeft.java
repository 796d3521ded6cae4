/*
 * Handles clicks in AppMain's left menu. Each navigation item swaps AppMain's fragment only when
 * the current one is of a different type, then hides the menu. For logout and exit, a normal user
 * confirms, may pick terminals from a preselected list, and a LogoutRequest carrying the picked
 * tids is sent. Other user types confirm and send the request with an empty list. LogoutCallback
 * ends every path: it either blanks the stored password and opens sign-in (action 0) or just
 * finishes AppMain (action 1).
 */
package com.calvilia.acbxt.app;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.app.fragment.FragmentAbout;
import com.calvilia.acbxt.app.fragment.FragmentAlert;
import com.calvilia.acbxt.app.fragment.FragmentEnterpriseSettings;
import com.calvilia.acbxt.app.fragment.FragmentIndividualSettings;
import com.calvilia.acbxt.app.fragment.FragmentOfflineMap;
import com.calvilia.acbxt.app.fragment.FragmentPreferential;
import com.calvilia.acbxt.app.fragment.FragmentRealtime;
import com.calvilia.acbxt.app.fragment.FragmentTrace;
import com.calvilia.acbxt.cache.Cache;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.Terminal;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.dialog.ConfirmDialog;
import com.calvilia.acbxt.dialog.MutiListDialog;
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.request.LogoutRequest;
import com.calvilia.acbxt.service.ServicePush;
import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectView;

import java.util.ArrayList;
import java.util.List;

public class AppMainMenuLeft {

	@InjectView(id = R.id.app_main_menu_left_title)
	private TextView titleView;

	private AppMain appMain;

	public AppMainMenuLeft(AppMain appMain, View view) {
		this.appMain = appMain;

		// Binds the annotated title field and click handlers against the given menu view.
		Inject.init(this, view);
	}

	@InjectClick(id = R.id.menu_realtime)
	public void actionRealtime(View v) {
		// The type check keeps a tap on the current screen from rebuilding its fragment; the menu
		// is hidden either way.
		if (!(appMain.fragment instanceof FragmentRealtime)) {
			appMain.changeFragment(new FragmentRealtime());
		}
		appMain.hideMenu();
	}

	@InjectClick(id = R.id.menu_alarm)
	public void actionAlarm(View v) {
		if (!(appMain.fragment instanceof FragmentAlert)) {
			appMain.changeFragment(new FragmentAlert());
		}
		appMain.hideMenu();
	}

	@InjectClick(id = R.id.menu_offline_map)
	public void actionOffline(View v) {
		if (!(appMain.fragment instanceof FragmentOfflineMap)) {
			appMain.changeFragment(new FragmentOfflineMap());
		}
		appMain.hideMenu();
	}

	@InjectClick(id = R.id.menu_settings)
	public void actionSettings(View v) {
		User user = CacheHelper.getInstance(appMain).findUser();
		// Enterprise accounts get the enterprise settings screen; every other user type gets the
		// individual one.
		if (user.type == User.TYPE_ENTERPRISE) {
			if (!(appMain.fragment instanceof FragmentEnterpriseSettings)) {
				appMain.changeFragment(new FragmentEnterpriseSettings());
			}
		} else {
			if (!(appMain.fragment instanceof FragmentIndividualSettings)) {
				appMain.changeFragment(new FragmentIndividualSettings());
			}
		}

		appMain.hideMenu();
	}

	@InjectClick(id = R.id.menu_preferential)
	public void actionPreferential(View v) {
		if (!(appMain.fragment instanceof FragmentPreferential)) {
			appMain.changeFragment(new FragmentPreferential());
		}
		appMain.hideMenu();
	}

	@InjectClick(id = R.id.menu_about)
	public void actionAbout(View v) {
		if (!(appMain.fragment instanceof FragmentAbout)) {
			appMain.changeFragment(new FragmentAbout());
		}

		appMain.hideMenu();
	}

	@InjectClick(id = R.id.menu_track)
	public void actionTrace(View v) {
		if (!(appMain.fragment instanceof FragmentTrace)) {
			appMain.changeFragment(new FragmentTrace());
		}
		appMain.hideMenu();
	}

	@InjectClick(id = R.id.menu_logout)
	public void actionLogout(View v) {
		User user = CacheHelper.getInstance(appMain).findUser();
		// Only normal users go through the terminal-selection step; others confirm straight into a
		// LogoutCallback with action 0.
		if (user.type == User.TYPE_NORMAL) {
			new ConfirmDialog(appMain, R.string.dialog_to_signout,
					logoutListener).show();
		} else {
			new ConfirmDialog(appMain, R.string.dialog_to_signout,
					new LogoutCallback(appMain, 0)).show();
		}
	}

	/**
	 * Built during field initialization, before the constructor sets appMain; this works because
	 * appMain is read only when a button is clicked.
	 */
	private ConfirmDialog.OnClickListener logoutListener = new ConfirmDialog.OnClickListener() {

		@Override
		public void onClick(Dialog dialog, int which, boolean checked) {
			// Any button other than OK leaves the user signed in.
			if (which == Dialog.BUTTON_POSITIVE) {
				List<MutiListDialog.Item<String>> disarmedList = getDisarmedList();
				// With no terminals to offer, the selection dialog is skipped and the request goes
				// out with an empty tid list.
				if (disarmedList.size() == 0) {
					logoutRequest(new ArrayList<String>(), 0);
				} else {
					new MutiListDialog<String>(appMain, appMain
							.getResources().getString(
									R.string.dialog_defend_on_logout),
							disarmedList, logoutDefendListener).show();
				}
			}
		}

	};

	private MutiListDialog.OnClickListener<String> logoutDefendListener = new MutiListDialog.OnClickListener<String>() {

		@Override
		public void onClick(Dialog dialog, int which,
				List<MutiListDialog.Item<String>> datas) {
			List<String> disarmedList = new ArrayList<String>();
			// Any other button leaves the list empty but still logs out, so dismissing the
			// selection dialog drops the tids, not the logout.
			if (which == Dialog.BUTTON_POSITIVE) {
				for (MutiListDialog.Item<String> data : datas) {
					if (data.isSelected()) {
						disarmedList.add(data.getValue());
					}
				}
			}
			logoutRequest(disarmedList, 0);
		}

	};

	/**
	 * Builds one preselected item per terminal from findTerminalByDefend, showing its alias and
	 * carrying its tid; a null result gives an empty list.
	 */
	private List<MutiListDialog.Item<String>> getDisarmedList() {
		Cache cache = CacheHelper.getInstance(appMain);
		List<Terminal> terminalList = cache
				.findTerminalByDefend();
		List<MutiListDialog.Item<String>> disarmedList = new ArrayList<MutiListDialog.Item<String>>();
		if (terminalList != null) {
			for (Terminal terminal : terminalList) {
				MutiListDialog.Item<String> item = new MutiListDialog.Item<String>();
				item.setSelected(true);
				item.setDisplayName(terminal.alias);
				item.setValue(terminal.tid);
				disarmedList.add(item);
			}
		}
		return disarmedList;
	}

	@InjectClick(id = R.id.menu_exit)
	public void actionExit(View v) {
		exit();
	}
	
	/**
	 * Same flow as actionLogout but with the exit prompt and action 1, so confirming finishes
	 * AppMain without going to sign-in.
	 */
	public void exit() {
		User user = CacheHelper.getInstance(appMain).findUser();
		if (user.type == User.TYPE_NORMAL) {
			new ConfirmDialog(appMain, R.string.dialog_to_exit, exitListener)
					.show();
		} else {
			new ConfirmDialog(appMain, R.string.dialog_to_exit,
					new LogoutCallback(appMain, 1)).show();
		}
	}

	private ConfirmDialog.OnClickListener exitListener = new ConfirmDialog.OnClickListener() {

		@Override
		public void onClick(Dialog dialog, int which, boolean checked) {
			if (which == Dialog.BUTTON_POSITIVE) {
				List<MutiListDialog.Item<String>> disarmedList = getDisarmedList();
				if (disarmedList.size() == 0) {
					logoutRequest(new ArrayList<String>(), 1);
				} else {
					new MutiListDialog<String>(appMain, appMain
							.getResources().getString(
									R.string.dialog_defend_on_exit),
							disarmedList, exitDefendListener).show();
				}
			}
		}

	};

	/**
	 * Mirrors logoutDefendListener but passes action 1; here too, a non-OK button still exits,
	 * just without tids.
	 */
	private MutiListDialog.OnClickListener<String> exitDefendListener = new MutiListDialog.OnClickListener<String>() {

		@Override
		public void onClick(Dialog dialog, int which,
				List<MutiListDialog.Item<String>> datas) {
			List<String> disarmedList = new ArrayList<String>();
			if (which == Dialog.BUTTON_POSITIVE) {
				for (MutiListDialog.Item<String> data : datas) {
					if (data.isSelected()) {
						disarmedList.add(data.getValue());
					}
				}
			}
			logoutRequest(disarmedList, 1);
		}

	};

	public void onUpdate(Terminal terminal) {
		// Shows the given terminal's alias as the menu title.
		titleView.setText(terminal.alias);
	}

	/**
	 * Stops the push service and cancels all of the app's notifications, then sends the logout
	 * with the chosen tids and the stored devid. The reply goes to a LogoutCallback that carries
	 * the given action.
	 */
	private void logoutRequest(List<String> tids, int action) {
		appMain.stopService(new Intent(appMain, ServicePush.class));
		NotificationManager manager = (NotificationManager) appMain
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();

		LogoutRequest logoutRequest = new LogoutRequest(appMain);
		logoutRequest.tids = tids;
		logoutRequest.devid = CacheHelper.getInstance(appMain).findDevid();
		logoutRequest.asyncExecute(new LogoutCallback(appMain, action));
	}

	/**
	 * Serves twice: as the confirm-dialog listener for non-normal users and as the HTTP callback
	 * of the request it sends, so the action chosen at construction reaches onCancel.
	 */
	class LogoutCallback extends HttpCallback<HttpResult> implements
			ConfirmDialog.OnClickListener {
		// 0: sign out and return to sign-in, 1: exit the app
		private int action;

		public LogoutCallback(Context context, int action) {
			super(context);
			this.action = action;
		}

		@Override
		public void onClick(Dialog dialog, int which, boolean checked) {
			// Repeats logoutRequest's steps with an empty tid list and this object as the
			// callback.
			if (which == Dialog.BUTTON_POSITIVE) {
				appMain.stopService(new Intent(appMain,
						ServicePush.class));
				NotificationManager manager = (NotificationManager) appMain
						.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancelAll();

				LogoutRequest logoutRequest = new LogoutRequest(
						appMain);
				logoutRequest.tids = new ArrayList<String>();
				logoutRequest.devid = CacheHelper.getInstance(appMain)
						.findDevid();
				logoutRequest.asyncExecute(this);
			}
		}

		@Override
		public void onError(String errorMsg) {
			// onError and onEnd both lead to onCancel, so the local sign-out or exit runs whether
			// the request ends or fails.
			onEnd();
		}

		@Override
		public void onEnd() {
			super.onEnd();
			onCancel();
		}

		@Override
		public void onCancel() {
			// Action 0 saves the user with a blank password, saves the cache and turns showLocate
			// off. It then opens AppSignIn with the close animation before finishing AppMain.
			if (action == 0) {
				User user = CacheHelper.getInstance(appMain).findUser();
				user.password = "";
				CacheHelper.getInstance(appMain).updateUser(user);
				CacheHelper.getInstance(appMain).onSave(appMain);
				CacheHelper.getInstance(appMain).updateShowLocate(false);

				Intent intent = new Intent(appMain, AppSignIn.class);
				appMain.startActivity(intent);
				appMain.overridePendingTransition(R.anim.close_enter,
						R.anim.close_exit);

				appMain.finish();
			} else {
				// Exit only turns showLocate off and finishes AppMain, leaving the saved password
				// untouched.
				CacheHelper.getInstance(appMain).updateShowLocate(false);

				appMain.finish();
			}
		}

	}

}
