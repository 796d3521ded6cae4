/*
 * Fetches a list of offers with PreferentialRequest and shows it in a pull-to-refresh list,
 * keeping only offers whose end time is still in the future. onActivityCreated wires the refresh
 * view, creates the shared preferentials list and its adapter, then starts a first fetch.
 * InquiryCallback rebuilds that list on success. Its onCancel, also called from onError and onEnd,
 * stops the refresh animation and switches between the list and an empty-state image. Tapping a
 * row opens AppPreferentialDetail with that offer's url.
 */
package com.calvilia.acbxt.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.app.AppPreferentialDetail;
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.acbxt.net.request.PreferentialRequest;
import com.calvilia.acbxt.net.result.PreferentialResult;
import com.calvilia.acbxt.view.PullDownRefreshView;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectItemClick;
import com.calvilia.inject.annotation.InjectView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@InjectContentView(layout = R.layout.view_preferential)
public class FragmentPreferential extends Fragment implements PullDownRefreshView.OnPullDownRefreshListener {

	@InjectView(id = R.id.pull_view)
	private PullDownRefreshView refreshView;
	@InjectView(id = R.id.view_latest_preferential_list)
	private ListView contentlistView;

	@InjectView(id = R.id.view_latest_preferential_none)
	private ImageView mImageView;

	private List<PreferentialResult.Preferential> preferentials;

	private ContentAdapter contentAdapter;

	/**
	 * Largest end time in seconds seen across all fetches; onSuccess only ever raises it, never
	 * lowers it.
	 */
	private long mlastUpdateActivityTime = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.preferential_title);
		refreshView.setOnPullDownRefreshListener(this);
		refreshView.setRectColor(getResources().getColor(R.color.head_background));
		// The list must exist before the adapter is built, since getCount reads it; the fetch on
		// the next lines then loads data without waiting for a user pull.
		preferentials = new ArrayList<PreferentialResult.Preferential>();
		contentAdapter = new ContentAdapter();
		contentlistView.setAdapter(contentAdapter);
		onPullDownRefresh();
	}

	@InjectItemClick(id = R.id.view_latest_preferential_list)
	public void actionContentSelected(AdapterView<?> parent, View view, int position, long id) {
		Intent prefintent = new Intent(appMain, AppPreferentialDetail.class);
		// The position indexes the filtered list directly, the same list the adapter draws, so a
		// tapped row maps to the offer it shows.
		prefintent.putExtra("url", preferentials.get(position).url);
		startActivity(prefintent);
	}

	@Override
	public void onPullDownRefresh() {
		PreferentialRequest request;
		request = new PreferentialRequest(appMain);
		request.asyncExecute(new InquiryCallback(appMain));
	}

	class ContentAdapter extends BaseAdapter {

		public SimpleDateFormat timeformat = null;

		public ContentAdapter() {
			// The pattern comes from a string resource and is formatted with Locale.CHINA whatever
			// the device locale is.
			timeformat = new SimpleDateFormat(appMain.getString(R.string.date_format), Locale.CHINA);
		}

		@Override
		public int getCount() {
			return preferentials.size();
		}

		@Override
		public Object getItem(int position) {
			return preferentials.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart; only the position identifies
			// an offer.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as is; both text fields are overwritten below, so no stale
			// text remains.
			if (convertView == null) {
				convertView = appMain.getLayoutInflater().inflate(R.layout.view_preferential_item, parent, false);
			}

			PreferentialResult.Preferential preferential = preferentials.get(position);
			TextView title = (TextView) convertView.findViewById(R.id.activity_title);
			title.setText(preferential.title);

			TextView time = (TextView) convertView.findViewById(R.id.activity_time);
			// times are in seconds, the formatter expects milliseconds
			time.setText(getString(R.string.preferential_activity_time,
					timeformat.format(preferential.from * 1000L), timeformat.format(preferential.to * 1000L)));

			return convertView;
		}

	}

	class InquiryCallback extends HttpCallback<PreferentialResult> {

		public InquiryCallback(Context context) {
			super(context);

		}

		@Override
		public void onCancel() {
			refreshView.finishRefresh();
			// The check runs on whatever the list holds, so after a failed refresh any rows loaded
			// earlier stay visible.
			if (preferentials.size() == 0) {
				mImageView.setVisibility(View.VISIBLE);
				contentlistView.setVisibility(View.GONE);
			} else {
				mImageView.setVisibility(View.GONE);
				contentlistView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onError(String message) {
			super.onError(message);
			onCancel();
		}

		@Override
		public void onSuccess(PreferentialResult data) {
			long nowUpdateTime = 0;
			preferentials.clear();
			// Seconds since the epoch, the same unit as from and to.
			nowUpdateTime = System.currentTimeMillis() / 1000;
			long newEndTime = 0;
			// keep only activities that have not ended yet and track the latest end time
			for (PreferentialResult.Preferential preferential : data.preferentials) {
				if (preferential.to > nowUpdateTime) {
					preferentials.add(preferential);
				}
				// The maximum covers every returned offer, including ended ones. With now at 1000
				// and offers ending at 900 and 1500, only the second is shown, but newEndTime
				// still passes through 900 before ending at 1500.
				if (newEndTime > preferential.to)
					continue;
				newEndTime = preferential.to;
			}
			// The latest end time seen is kept, and the adapter is told to redraw after every
			// rebuild of the list.
			if (newEndTime > mlastUpdateActivityTime) {
				mlastUpdateActivityTime = newEndTime;
			}
			contentAdapter.notifyDataSetChanged();
		}

		@Override
		public void onEnd() {

			super.onEnd();
			// Resets visibility when the request finishes, whatever the outcome.
			onCancel();
		}

	}

}
