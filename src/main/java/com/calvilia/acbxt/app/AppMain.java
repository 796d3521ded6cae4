/*
 * Hosts the main screen: a sliding menu whose content holds the header, a Baidu map and the
 * current fragment, with a left menu and a right menu chosen by account type. updateUiTask drives
 * the screen: it first runs 300 ms after startUpdateUi, then every 15 s while the cache has a
 * switched tracker. Each run checks ACC results through AccChecker and passes the tracker to the
 * fragment, header and menus. Pause and destroy stop it, and it stops itself once no tracker is
 * found. Push intents switch the tracker and reach FragmentRealtime in two delayed steps through
 * PushTask.
 */
package com.calvilia.acbxt.app;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.calvilia.acbxt.Constants;
import com.calvilia.acbxt.R;
import com.calvilia.acbxt.app.fragment.Fragment;
import com.calvilia.acbxt.app.fragment.FragmentRealtime;
import com.calvilia.acbxt.cache.Cache;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.Terminal;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.dialog.AlertDialog;
import com.calvilia.acbxt.dialog.ConfirmDialog;
import com.calvilia.acbxt.service.entity.S5Res;
import com.calvilia.acbxt.view.SlidingMenu;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.inject.app.InjectFragmentActivity;

@InjectContentView(layout = R.layout.app_main)
public class AppMain extends InjectFragmentActivity {
	@InjectView(id = R.id.app_main_sliding_menu)
	protected SlidingMenu slidingMenu;
	protected MapView mapView;
	protected Fragment fragment;
	protected AppMainHead appMainHead;
	protected AppMainMenuLeft appMainMenuLeft;
	protected AppMainMenuRight appMainMenuRight;

	/**
	 * All delayed work here, the refresh ticks and both push steps, runs through this handler on
	 * the main thread's looper.
	 */
	private Handler handler = new Handler();
	private AccChecker accChecker = new AccChecker();
	private Runnable updateUiTask = new Runnable() {
		// Tracker from the previous tick, null until a tick finds one.
		private Terminal old;

		@Override
		public void run() {
			accChecker.check();
			// 更新界面
			Cache cache = CacheHelper.getInstance(AppMain.this);
			Terminal terminal = cache.findTerminalSwitch();
			if (terminal == null) {
				// No reschedule on this branch, so the loop stays ended until startUpdateUi runs
				// again.
				onNoTrackerFound();
			} else {
				// 判断是否发生切换
				boolean isTrackerSwitch = false;
				// 刚开启
				if (old == null) {
					isTrackerSwitch = false;
				}
				// 发生切换
				else if (!old.tid.equals(terminal.tid)) {
					isTrackerSwitch = true;
				}
				// 当前设备已经被解绑
				if (isTrackerSwitch && !cache.isExists(old.tid)) {
					onTrackerUnbinded(old.alias);
				}
				// true on the first run or after a tracker switch
				boolean isFirst = false;
				if (!isTrackerSwitch) {
					isFirst = old == null;
				} else {
					isFirst = true;
				}
				// Each tick skips the fragment while it is not attached and the right menu while
				// it is not showing.
				if (fragment.isAdded())
					fragment.onUpdate(terminal, isFirst);
				appMainHead.onUpdate(terminal);
				appMainMenuLeft.onUpdate(terminal);
				if (slidingMenu.isSecondaryMenuShowing())
					appMainMenuRight.onUpdate(terminal);
				// Posted before old is updated; both happen within this call, so the next tick
				// compares against this terminal.
				handler.postDelayed(updateUiTask, 15000);
				old = terminal;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The panels must exist before changeFragment below starts the loop, whose ticks call
		// onUpdate on them.
		appMainHead = new AppMainHead(this, slidingMenu.getContent());
		appMainMenuLeft = new AppMainMenuLeft(this, slidingMenu.getMenu());
		// Enterprise accounts get the enterprise right menu; every other type, trial included,
		// gets the individual one.
		if (CacheHelper.getInstance(this).findUser().type != User.TYPE_ENTERPRISE) {
			appMainMenuRight = new AppMainMenuRightIndividual(this, slidingMenu.getSecondaryMenu());
		} else {
			appMainMenuRight = new AppMainMenuRightEnterprise(this, slidingMenu.getSecondaryMenu());
		}
		slidingMenu.setSecondaryOnOpenListner(new RightOpenListener());
		slidingMenu.setOnCloseListener(new MenuCloseListener());
		// 地图初始化
		FrameLayout mapContainer = (FrameLayout) slidingMenu.getContent().findViewById(R.id.app_main_body_mapview);
		MapStatus mapStatus = new MapStatus.Builder().target(new LatLng(Constants.DEFAULT_LATITUDE, Constants.DEFAULT_LONGITUDE)).zoom(Constants.DEFAULT_LEVEL).build();
		BaiduMapOptions baiduMapOptions = new BaiduMapOptions().zoomControlsEnabled(false).scaleControlEnabled(false)
				.mapStatus(mapStatus);
		mapView = new MapView(this, baiduMapOptions);
		// Walks the map's view tree depth first and gives each SurfaceView a transparent
		// background; other views are left as they are.
		setMapTransparent(mapView);
		mapContainer.addView(mapView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mapView.getMap().getUiSettings().setOverlookingGesturesEnabled(false);
		Fragment realtime = new FragmentRealtime();
		changeFragment(realtime);
		// Handles a push that launched the activity; pushes delivered to an existing instance come
		// through onNewIntent.
		doPush(getIntent());
	}

	private void setMapTransparent(ViewGroup group) {
		int childCount = group.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				setMapTransparent((ViewGroup) child);
			} else if (child instanceof SurfaceView) {
				child.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	private void doPush(Intent intent) {
		// 显示设备
		S5Res s5Res = intent.getParcelableExtra("s5Res");
		if (s5Res != null) {
			Cache cache = CacheHelper.getInstance(this);
			// Switches the cache to the pushed tracker, then reads back which tracker is actually
			// switched.
			cache.updateTerminalSwitch(s5Res.tid);
			Terminal terminal = cache.findTerminalSwitch();
			// 如果这是一个已切换的设备，但tid和push的tid不一致
			if (!s5Res.tid.equals(terminal.tid)) {
				// 如果不是同一个设备
				String alias = s5Res.alias;
				// A mismatch with a null alias falls through, and the push is still delivered.
				if (alias != null) {
					// 这是已切换设备，但是被解绑的提示
					onTrackerUnbinded(alias);
					return;
				}
			}
			s5Res.coordinateConverter();
			handler.postDelayed(new PushTask(s5Res, false), 500);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		doPush(intent);
		super.onNewIntent(intent);
	}

	public void changeFragment(Fragment f) {
		fragment = f;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.app_main_body_container, f);
		// commitAllowingStateLoss lets the switch go through after the state is saved, where
		// commit would throw; the fragment field is already set before the transaction runs.
		transaction.commitAllowingStateLoss();
		// 打开刷新
		startUpdateUi();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		// 关闭界面刷新
		stopUpdateUi();
		CacheHelper.getInstance(this).onSave(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		// 打开界面刷新
		startUpdateUi();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The fragment is told first, then the map is destroyed and the loop stopped; the app's
		// notifications are cancelled before super.onDestroy.
		fragment.onMyDestroy();
		mapView.onDestroy();
		stopUpdateUi();
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		manager.cancelAll();
		super.onDestroy();
	}

	@Override
	public void setTitle(int resid) {
		appMainHead.setTitle(resid);
	}

	@Override
	public void onBackPressed() {
		// Back closes the right menu through its own handler, then the left menu, then offers the
		// key to the fragment; if the fragment declines, any other fragment is replaced by
		// FragmentRealtime, and only from FragmentRealtime does the left menu's exit run.
		if (slidingMenu.isSecondaryMenuShowing()) {
			appMainMenuRight.onBackPressed();
		} else if (slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
		} else if (!fragment.onBackPressed()) {
			if (!(fragment instanceof FragmentRealtime)) {
				changeFragment(new FragmentRealtime());
			} else {
				appMainMenuLeft.exit();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// The menu key toggles the left menu and is reported handled; other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			displayOrHideMenu();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Drops the fragment index the support library puts in the upper 16 bits of a fragment's code.
		fragment.onActivityResult(requestCode & 0xffff, resultCode, data);
	}

	public void showMenu() {
		slidingMenu.showMenu();
	}

	public void hideMenu() {
		slidingMenu.showContent();
	}

	public void displayOrHideMenu() {
		if (slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
		} else {
			slidingMenu.showMenu();
		}
	}

	public void displayOrHideSecondMenu() {
		if (slidingMenu.isSecondaryMenuShowing()) {
			slidingMenu.showContent();
		} else {
			slidingMenu.showSecondaryMenu();
		}
	}

	public void startUpdateUi() {
		// Removing first keeps a single refresh chain when calls overlap, such as one from
		// changeFragment and one from onResume.
		handler.removeCallbacks(updateUiTask);
		handler.postDelayed(updateUiTask, 300);
	}

	public void stopUpdateUi() {
		handler.removeCallbacks(updateUiTask);
	}

	public BaiduMap getMap() {
		return mapView.getMap();
	}

	public void onNoTrackerFound() {
		// The loop is stopped before the isFinishing check, so it stops even when no dialog is
		// shown.
		stopUpdateUi();
		if (!isFinishing()) {
			AlertDialog dialog = new AlertDialog(this, R.string.dialog_no_tracker_found,
					new AlertDialog.OnClickListener() {
						@Override
						public void onClick(Dialog dialog) {
							// 重置密码
							User user = CacheHelper.getInstance(AppMain.this).findUser();
							user.password = "";
							CacheHelper.getInstance(AppMain.this).updateUser(user);
							// 交给登录界面
							Intent intent = new Intent(AppMain.this, AppSignIn.class);
							startActivity(intent);
							finish();
						}
					});
			dialog.show();
		}
	}

	public void onTrackerUnbinded(String tracker) {
		AlertDialog dialog = new AlertDialog(this, getString(R.string.dialog_tracker_is_unbind, tracker));
		dialog.show();
	}

	/**
	 * Opening the right menu calls fragment.onClose, and MenuCloseListener calls fragment.onOpen,
	 * each only while the fragment is attached.
	 */
	class RightOpenListener implements SlidingMenu.OnOpenListener {
		@Override
		public void onOpen() {
			appMainMenuRight.onOpen();
			if (fragment.isAdded())
				fragment.onClose();
		}
	}

	class MenuCloseListener implements SlidingMenu.OnCloseListener {
		@Override
		public void onClose() {
			appMainMenuRight.onClose();
			if (fragment.isAdded())
				fragment.onOpen();
		}
	}

	class AccChecker {
		/**
		 * While this is set, check() does nothing, so only one ACC dialog is handled at a time. It
		 * is cleared by the failed dialog's listener, or at once after a success or when the
		 * message is neither "1" nor "0".
		 */
		private Terminal accTerminal = null;
		/**
		 * Reads accTerminal before clearing it, so the retry screen gets its tid and alias; every
		 * button clears it so the next tick can check again.
		 */
		private ConfirmDialog.OnClickListener accFailedConfirmListener = new ConfirmDialog.OnClickListener() {
			@Override
			public void onClick(Dialog dialog, int which, boolean check) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = new Intent(AppMain.this, AppListView.class);
					intent.putExtra("flag", AppListView.FLAG_ACC);
					intent.putExtra("tid", accTerminal.tid);
					intent.putExtra("alias", accTerminal.alias);
					startActivityForResult(intent, 0);
				}
				accTerminal = null;
			}
		};

		public void check() {
			if (accTerminal != null) {
				return;
			}
			// Called on each refresh tick; a null from the cache means nothing is pending and
			// leaves the guard clear.
			accTerminal = CacheHelper.getInstance(AppMain.this).findAccTerminal();
			if (accTerminal == null) {
				return;
			}
			if (accTerminal.accMessage.equals("1")) {
				new AlertDialog(AppMain.this, getString(R.string.settings_acc_success)).show();
				accTerminal = null;
			} else if (accTerminal.accMessage.equals("0")) {
				ConfirmDialog cfDialog = new ConfirmDialog(AppMain.this, R.string.settings_acc_failed,
						accFailedConfirmListener);
				cfDialog.setRight(R.string.settings_acc_retry);
				cfDialog.show();
			} else {
				accTerminal = null;
			}
		}
	}

	/**
	 * The first step (open false) shows FragmentRealtime and closes the right menu, then posts the
	 * second step 500 ms later. The second step shows the content and passes s5Res to the fragment
	 * unless the tracker is gone from the cache.
	 */
	class PushTask implements Runnable {
		private S5Res s5Res;
		private boolean open;

		public PushTask(S5Res s5Res, boolean open) {
			this.s5Res = s5Res;
			this.open = open;
		}

		@Override
		public void run() {
			if (open) {
				// 如果该设备已经被解绑
				if (!CacheHelper.getInstance(AppMain.this).isExists(s5Res.tid)) {
					showLongToast(R.string.dialog_tracker_is_unbinded);
				} else {
					slidingMenu.showContent();
					// The cast relies on the first step having set fragment to a FragmentRealtime.
					FragmentRealtime realtime = (FragmentRealtime) fragment;
					realtime.onPush(s5Res);
				}
			} else {
				if (!(fragment instanceof FragmentRealtime)) {
					changeFragment(new FragmentRealtime());
				}
				if (slidingMenu.isSecondaryMenuShowing()) {
					appMainMenuRight.onBackPressed();
				}
				handler.postDelayed(new PushTask(s5Res, true), 500);
			}
		}
	}
}
