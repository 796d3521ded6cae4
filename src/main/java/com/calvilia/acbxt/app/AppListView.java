/*
 * Shows a single-choice list for one tracker and acts on the tapped row, in a mode picked by the
 * flag extra. initData turns the extras into row labels, a title and the checked index in data,
 * which MyAdapter marks. In the sensitivity mode a tap sends a settings request and returns the
 * new level on success. In the ACC mode a tap asks for confirmation, sends an ACC request for tid
 * and shows a result dialog whose button closes the screen. Trial users only get a toast.
 */
package com.calvilia.acbxt.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.cache.CacheHelper;
import com.calvilia.acbxt.cache.entity.User;
import com.calvilia.acbxt.dialog.AlertDialog;
import com.calvilia.acbxt.dialog.ConfirmDialog;
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.acbxt.net.HttpResult;
import com.calvilia.acbxt.net.request.AccRequest;
import com.calvilia.acbxt.net.request.SettingsTerminalRequest;
import com.calvilia.acbxt.net.result.AccResult;
import com.calvilia.acbxt.net.result.SettingsInquiryResult;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectExtra;
import com.calvilia.inject.annotation.InjectItemClick;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.inject.app.InjectActivity;

import java.util.ArrayList;
import java.util.List;

@InjectContentView(layout = R.layout.app_listview)
public class AppListView extends InjectActivity {
	public static final int FLAG_VIBL = 1;
	public static final int FLAG_ACC = 2;
	@InjectExtra
	private int flag = -1;
	/**
	 * Checked row index, -1 for none; the sensitivity mode receives a 1-based level here and the
	 * ACC mode overwrites it with the tapped row.
	 */
	@InjectExtra
	private int data = -1;
	@InjectExtra
	private String alias;
	@InjectExtra
	private String tid;
	@InjectView(id = R.id.app_listview_list)
	private ListView contentListView;
	@InjectView(id = R.id.app_head_title)
	private TextView titleTextView;
	private MyAdapter adapter;
	private String[] dataStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
		adapter = new MyAdapter();
		contentListView.setAdapter(adapter);
	}

	@InjectItemClick(id = R.id.app_listview_list)
	public void actionItemSelected(AdapterView<?> parent, View view, int position, long id) {
		actionCommit(position);
	}

	@InjectClick(id = R.id.app_head_back)
	public void actionBack(View view) {
		finish();
	}

	public void actionCommit(int position) {
		if (CacheHelper.getInstance(AppListView.this).findUser().type == User.TYPE_TRIAL) {
			showLongToast(R.string.alert_trial_not_support);
			return;
		}
		switch (flag) {
		case FLAG_VIBL:
			// The row already checked closes the screen without a request: a level extra of 3
			// became data 2, so tapping row 2 finishes, while tapping row 0 sends sensitivity 1.
			if (position == data) {
				finish();
				return;
			}
			SettingsInquiryResult.Terminal terminal = new SettingsInquiryResult.Terminal();
			terminal.tid = tid;
			terminal.sensitivity = position + 1;
			SettingsTerminalRequest request = new SettingsTerminalRequest(this);
			request.terminal = terminal;
			request.asyncExecute(new ViblCallback(this, terminal.sensitivity));
			break;
		case FLAG_ACC:
			// Moves the check mark at once; AccCallback later sends this same index as the status.
			data = position;
			adapter.notifyDataSetChanged();
			int message = position == 0 ? R.string.settings_acc_lock : R.string.settings_acc_unlock;
			AccCallback accCallback = new AccCallback(AppListView.this);
			ConfirmDialog confirmDialog = new ConfirmDialog(this, message, accCallback);
			confirmDialog.show();
			break;
		default:
			break;
		}
	}

	/**
	 * Once the settings request succeeds, finishes with RESULT_OK and the new level in the "data"
	 * extra.
	 */
	class ViblCallback extends HttpCallback<HttpResult> {
		private int sensitivity;

		public ViblCallback(Context context, int sensitivity) {
			super(context);
			this.sensitivity = sensitivity;
		}

		@Override
		public void onSuccess(HttpResult data) {
			Intent intent = new Intent();
			intent.putExtra("data", sensitivity);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void initData() {
		switch (flag) {
		case FLAG_VIBL:
			// Shifts the 1-based level to a row index; the -1 default becomes -2, which matches no
			// row, so no mark shows.
			data = data - 1;
			dataStr = getResources().getStringArray(R.array.settings_vib_selected);
			titleTextView.setText(getString(R.string.settings_sensitivity));
			break;
		case FLAG_ACC:
			data = -1;
			dataStr = getResources().getStringArray(R.array.settings_acc_selected);
			titleTextView.setText(alias);
			break;
		default:
			break;
		}
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataStr == null ? 0 : dataStr.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Visibility is set on every call, so a recycled row never keeps another row's mark.
			View v = convertView;
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.app_listview_item, parent, false);
			}
			TextView tv = (TextView) v.findViewById(R.id.app_listview_item_data);
			tv.setText(dataStr[position]);
			if (data == -1) {
				v.findViewById(R.id.app_listview_item_selected).setVisibility(View.INVISIBLE);
			} else {
				v.findViewById(R.id.app_listview_item_selected).setVisibility(
						position == data ? View.VISIBLE : View.INVISIBLE);
			}
			return v;
		}
	}

	/**
	 * One object serves both dialogs and the request: the confirm's positive button sends the
	 * request with this object as its callback, and the result dialog's button finishes the
	 * screen.
	 */
	class AccCallback extends HttpCallback<AccResult> implements ConfirmDialog.OnClickListener, AlertDialog.OnClickListener {
		private List<AccResult.Res> ress;

		public AccCallback(Context context) {
			super(context);
		}

		@Override
		public void onClick(Dialog dialog, int which, boolean check) {
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				dialog.dismiss();
			} else if (which == DialogInterface.BUTTON_POSITIVE) {
				AccRequest accRequest = new AccRequest(AppListView.this);
				List<String> tids = new ArrayList<String>();
				tids.add(tid);
				accRequest.tids = tids;
				// data here is the activity field, the tapped row stored in actionCommit, so row 0
				// is sent as status 0.
				accRequest.status = data;
				accRequest.asyncExecute(this);
			}
		}

		@Override
		public void onClick(Dialog dialog) {
			finish();
		}

		@Override
		public void onSuccess(AccResult data) {
			super.onSuccess(data);
			ress = data.ress;
		}

		@Override
		public void onEnd() {
			super.onEnd();
			// One alert per result; any status other than 1302, null included, records the current
			// time in seconds as the terminal's ACC time before the wait message.
			for (AccResult.Res res : ress) {
				// 1302: request sent too frequently
				if (res.status != null && res.status == 1302) {
					new AlertDialog(AppListView.this, R.string.settings_acc_frequent, this).show();
				} else {
					CacheHelper.getInstance(AppListView.this).updateTerminalAccTime(tid,
							System.currentTimeMillis() / 1000);
					new AlertDialog(AppListView.this, R.string.settings_acc_wait_result, this).show();
				}
			}

		}

	}
}
