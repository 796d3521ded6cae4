/*
 * Plays back a terminal's recorded track on a Baidu map within a fragment. InquiryViewOperation
 * collects a begin and end time and sends the track request, and TraceInquiryCallback passes the
 * result to OverlayOperation, which draws the route and swaps the search panel for the playback
 * controls. CtrlViewOperation's buttons start and stop PlayThread, a main-thread Handler loop that
 * advances OverlayOperation one point per second, or step it by hand. The helpers share the
 * fragment fields, above all the current index inside OverlayOperation and the
 * isNeedShowInfoWindow flag. They must all be built in onActivityCreated before onUpdate or
 * onPause runs, since those dereference them.
 */
package com.calvilia.acbxt.app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.calvilia.acbxt.R;
import com.calvilia.acbxt.app.AppMainInfo;
import com.calvilia.acbxt.cache.entity.Point;
import com.calvilia.acbxt.cache.entity.Terminal;
import com.calvilia.acbxt.dialog.TimePickerDialog;
import com.calvilia.acbxt.net.HttpCallback;
import com.calvilia.acbxt.net.request.GeocodeRequest;
import com.calvilia.acbxt.net.request.MasspointInquiryBasicRequest;
import com.calvilia.acbxt.net.result.GeocodeResult;
import com.calvilia.acbxt.net.result.MasspointInquiryBasicResult;
import com.calvilia.acbxt.utils.TimeFormat;
import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressWarnings("deprecation")
@InjectContentView(layout = R.layout.view_trace)
public class FragmentTrace extends FragmentMap {
	/** 回放线程 */
	private PlayThread playThread;
	/** 回放控制 */
	private CtrlViewOperation ctrlViewOperation;
	/** 起始时间和结束时间显示 */
	private InquiryViewOperation inquiryViewOperation;
	/** 覆盖物管理 */
	private OverlayOperation overlayOperation;
	/** InfoWindow */
	private InfoWindowOperation infoWindowOperation;

	/**
	 * Decides whether update() opens the info panel when it is closed; play, stop and a newly
	 * loaded trace set it true, and a map tap away from the route sets it false, so playback then
	 * stays quiet until play is pressed again.
	 */
	boolean isNeedShowInfoWindow = true;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.menu_trace);
		// The Handler inside PlayThread is created here on the thread running onActivityCreated,
		// so every playback step later runs on that thread and may touch the map and views.
		playThread = new PlayThread();
		inquiryViewOperation = new InquiryViewOperation(getView());
		ctrlViewOperation = new CtrlViewOperation(getView());
		overlayOperation = new OverlayOperation(baiduMap);
		infoWindowOperation = new InfoWindowOperation(getView());
		// Starting state: the time search panel is visible, and the controls stay hidden until a
		// trace of two or more points is loaded.
		inquiryViewOperation.show();
		ctrlViewOperation.dismiss();
	}

	@Override
	public void onUpdate(Terminal terminal, boolean isSwitched) {
		// Checked before super.onUpdate is called, so this sees the terminal field as it was
		// before that call.
		if (this.terminal == null) {
			infoWindowOperation.dismiss();
		}
		// A different terminal invalidates the drawn trace, so playback stops, the times reset to
		// today, the overlays are hidden and the search panel returns.
		if (isSwitched) {
			ctrlViewOperation.pause();
			inquiryViewOperation.clean();
			overlayOperation.clean();
			inquiryViewOperation.show();
			ctrlViewOperation.dismiss();
		}
		super.onUpdate(terminal, isSwitched);
	}

	@Override
	public void onPause() {
		// Removes the pending Handler callback so playback does not keep stepping the map while
		// the fragment is paused.
		ctrlViewOperation.pause();
		super.onPause();
	}

	/********************************* 回放线程 *********************************/
	class PlayThread implements Runnable {
		private Handler handler = new Handler();
		private boolean isExecuted = false;

		public boolean isExecuted() {
			return isExecuted;
		}

		/**
		 * Removing any queued callback first keeps repeated starts from running two chains at
		 * once, which would step twice per second; the first step comes one second after the call.
		 */
		public void startUpdate() {
			isExecuted = true;
			handler.removeCallbacks(this);
			handler.postDelayed(this, 1000);
		}

		public void stopUpdate() {
			isExecuted = false;
			handler.removeCallbacks(this);
		}

		@Override
		public void run() {
			// Each tick moves one point forward; next() returns false once the last point is
			// reached, and pause() then resets the play icon and ends the loop.
			if (!overlayOperation.next()) {
				showLongToast(R.string.trace_finish);
				ctrlViewOperation.pause();
			} else if (isExecuted) {
				handler.postDelayed(this, 1000);
			}
		}
	}

	/********************************* 信息窗口，覆盖物，回放控制，起始时间和结束时间显示 *********************************/
	class InfoWindowOperation implements AppMainInfo.OnClickListener {
		@InjectView(id = R.id.view_trace_info)
		private AppMainInfo infoView;

		public InfoWindowOperation(View view) {
			Inject.init(this, view);
			infoView.setOnClickListener(this);
		}

		public void dismiss() {
			infoView.dismiss();
		}

		public boolean isShowing() {
			return infoView.isShowing();
		}

		public int getHeight() {
			return infoView.getInfoHeight();
		}

		public void show(MasspointInquiryBasicResult.TracePoint point, String title) {
			infoView.updateFromTrace(terminal, point, title);
			infoView.show();
		}

		/**
		 * A tap on a point whose address is known closes the panel; otherwise playback pauses so
		 * the panel stays on this point, and a reverse geocode is sent for its coordinates, with
		 * GeocodeCallback writing the answer back.
		 */
		@Override
		public void onClick(AppMainInfo view) {
			Point point = view.getPoint();
			if (point.isAvailableAddress()) {
				view.dismiss();
			} else {
				ctrlViewOperation.pause();
				GeocodeRequest request = new GeocodeRequest(appMain);
				request.latitude = point.getLat();
				request.longitude = point.getLng();
				request.asyncExecute(new GeocodeCallback(appMain, view));
			}
		}

		@Override
		public void onScrollChanged() {

		}

	}

	class OverlayOperation implements BaiduMap.OnMarkerClickListener, BaiduMap.OnMapClickListener {
		private BaiduMap baiduMap;
		private Polyline startLine;
		private Polyline endLine;
		private Marker startMarker;
		private Marker endMarker;
		private Marker marker;
		private List<MasspointInquiryBasicResult.TracePoint> tracePoints;
		private List<LatLng> lines;
		private int index = 0;

		/**
		 * All five overlays are added once, hidden, at a placeholder position; later code only
		 * moves, reshapes and shows or hides them, and the rising zIndex stacks the moving marker
		 * above both end markers and the two lines.
		 */
		public OverlayOperation(BaiduMap baiduMap) {
			this.baiduMap = baiduMap;
			baiduMap.setOnMapClickListener(this);
			baiduMap.setOnMarkerClickListener(this);

			int zIndex = 0;

			// Gives the hidden lines a two-point placeholder path until a real trace replaces it.
			List<LatLng> line = new ArrayList<LatLng>();
			line.add(new LatLng(0, 0));
			line.add(new LatLng(0, 0));

			PolylineOptions startLineOptions = new PolylineOptions().color(getResources().getColor(R.color.line_red)).points(line).zIndex(zIndex++).visible(false);
			startLine = (Polyline) baiduMap.addOverlay(startLineOptions);

			PolylineOptions endLineOptions = new PolylineOptions().color(getResources().getColor(R.color.line_blue)).points(line).zIndex(zIndex++).visible(false);
			endLine = (Polyline) baiduMap.addOverlay(endLineOptions);

			MarkerOptions startMarkerOptions = new MarkerOptions().position(new LatLng(0, 0)).extraInfo(new Bundle()).icon(BitmapDescriptorFactory.fromResource(R.drawable.v2_icon_qidian)).zIndex(zIndex++).visible(false);
			startMarker = (Marker) baiduMap.addOverlay(startMarkerOptions);

			MarkerOptions endMarkerOptions = new MarkerOptions().position(new LatLng(0, 0)).extraInfo(new Bundle()).icon(BitmapDescriptorFactory.fromResource(R.drawable.v2_icon_zhongdian)).zIndex(zIndex++).visible(false);
			endMarker = (Marker) baiduMap.addOverlay(endMarkerOptions);

			MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(0, 0)).anchor(0.5f, 0.5f).extraInfo(new Bundle()).icon(BitmapDescriptorFactory.fromResource(R.drawable.user_gpsvalid)).zIndex(zIndex++).visible(false);
			marker = (Marker) baiduMap.addOverlay(markerOptions);
		}

		/**
		 * Hides every overlay and rewinds to the first point, leaving the map as if no trace were
		 * loaded.
		 */
		public void clean() {
			startLine.setVisible(false);
			endLine.setVisible(false);
			startMarker.setVisible(false);
			endMarker.setVisible(false);
			marker.setVisible(false);
			infoWindowOperation.dismiss();
			index = 0;
			// The old trace goes too, so a map tap finds no route until a new one loads.
			tracePoints = null;
		}

		/**
		 * Rewinds to the first point and redraws the whole route as the blue line; the start and
		 * end markers stay visible and the flag is set so the next play opens the panel again.
		 */
		public void stop() {
			index = 0;
			startLine.setVisible(false);
			marker.setVisible(false);
			endLine.setPoints(lines);
			endLine.setVisible(true);
			infoWindowOperation.dismiss();
			isNeedShowInfoWindow = true;
		}

		/**
		 * Returns false without moving when already at the first point, which the caller reports
		 * with a toast.
		 */
		public boolean pre() {
			if (index <= 0) {
				return false;
			}
			index--;
			update();
			return true;
		}

		/**
		 * Returns false without moving at the last point; PlayThread and actionNext rely on that
		 * to stop or warn.
		 */
		public boolean next() {
			if (index >= tracePoints.size() - 1) {
				return false;
			}
			index++;
			update();
			return true;
		}

		/**
		 * Splits the route at the current point: the red line runs from the first point to it and
		 * the blue line from it to the end, the two sharing the current point. With 5 points and
		 * index 2, red covers points 0 to 2 and blue 2 to 4; at index 0 red is hidden, and at the
		 * last index blue is hidden.
		 */
		public void update() {
			// index addresses both tracePoints and lines, so the two lists must be the same length
			// and aligned point for point.
			MasspointInquiryBasicResult.TracePoint point = tracePoints.get(index);
			marker.setPosition(point.getLatLng());
			marker.setVisible(true);

			if (index > 0) {
				startLine.setPoints(lines.subList(0, index + 1));
				startLine.setVisible(true);
			} else {
				startLine.setVisible(false);
			}

			if (index < lines.size() - 1) {
				endLine.setPoints(lines.subList(index, lines.size()));
				endLine.setVisible(true);
			} else {
				endLine.setVisible(false);
			}

			if (infoWindowOperation.isShowing() || isNeedShowInfoWindow) {
				// The title is the 1-based position over the total, such as "3/5" for index 2 of 5
				// points.
				infoWindowOperation.show(point, String.format("%1$d/%2$d", index + 1, tracePoints.size()));
			}

			android.graphics.Point screenPoint = baiduMap.getProjection().toScreenLocation(point.getLatLng());
			// The map recenters on the marker when it comes within 20 pixels of the left, right or
			// top edge, or passes the bottom less the open panel's height; with an 800-pixel view
			// and a 200-pixel panel, a point at y 650 triggers it.
			if (screenPoint.x < 20 || screenPoint.x > getView().getMeasuredWidth() - 20 || screenPoint.y < 20 || screenPoint.y > getView().getMeasuredHeight() - (infoWindowOperation.isShowing() ? infoWindowOperation.getHeight() : 0)) {
				MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(point.getLatLng());
				baiduMap.animateMapStatus(update);
			}
		}

		/**
		 * Replaces any earlier trace, then picks the display by point count: none, one, or two and
		 * more.
		 */
		public void update(MasspointInquiryBasicResult data) {
			clean();
			tracePoints = data.tracePoints;
			lines = data.lines;

			// With no points, the search panel stays up and the user is told there is no trace.
			if (tracePoints.size() == 0) {
				inquiryViewOperation.show();
				ctrlViewOperation.dismiss();
				showLongToast(R.string.alert_no_trace);
			} else if (tracePoints.size() == 1) {
				// A single point has nothing to step through, so only the end marker is shown, its
				// panel opened through onMarkerClick, and the map zoomed to level 17 while the
				// controls stay hidden.
				MasspointInquiryBasicResult.TracePoint point = tracePoints.get(0);
				endMarker.setPosition(point.getLatLng());
				endMarker.setVisible(true);

				onMarkerClick(endMarker);

				MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(point.getLatLng(), 17);
				baiduMap.animateMapStatus(update);

				inquiryViewOperation.show();
				ctrlViewOperation.dismiss();
			} else {
				// Two or more points show the full route in blue between the start and end
				// markers, fit the map to the route bounds, and trade the search panel for the
				// controls.
				endLine.setPoints(lines);
				endLine.setVisible(true);

				MasspointInquiryBasicResult.TracePoint point = tracePoints.get(0);
				startMarker.setPosition(point.getLatLng());
				startMarker.setVisible(true);

				point = tracePoints.get(tracePoints.size() - 1);
				endMarker.setPosition(point.getLatLng());
				endMarker.setVisible(true);
				MapStatusUpdate update = MapStatusUpdateFactory.newLatLngBounds(data.bounds);
				baiduMap.animateMapStatus(update);

				inquiryViewOperation.dismiss();
				ctrlViewOperation.show();
			}
		}

		/**
		 * Each marker opens the panel for the point it stands for: the moving marker for the
		 * current index, the end marker as "n/n", and the start marker as "1/n". Returning true
		 * consumes the tap.
		 */
		@Override
		public boolean onMarkerClick(Marker marker) {
			// A hidden marker of a cleared trace may still be tapped: there is nothing to show.
			if (tracePoints == null) {
				return true;
			}
			if (marker == this.marker) {
				MasspointInquiryBasicResult.TracePoint point = tracePoints.get(index);
				infoWindowOperation.show(point, String.format("%1$d/%2$d", index + 1, tracePoints.size()));
			} else if (marker == endMarker) {
				MasspointInquiryBasicResult.TracePoint point = tracePoints.get(tracePoints.size() - 1);
				infoWindowOperation.show(point, String.format("%1$d/%2$d", tracePoints.size(), tracePoints.size()));
			} else if (marker == startMarker) {
				MasspointInquiryBasicResult.TracePoint point = tracePoints.get(0);
				infoWindowOperation.show(point, String.format("%1$d/%2$d", 1, tracePoints.size()));
			}
			return true;
		}

		@Override
		public void onMapClick(LatLng location) {
			if (tracePoints == null) {
				return;
			}

			// A track of fewer than 3 points has no interior point to pick, so taps are ignored.
			if (tracePoints.size() < 3) {
				return;
			}

			// 找出离点击位置最近的轨迹点（不含首尾）
			double min = Double.MAX_VALUE;
			int minIndex = 0;
			// The loop runs from 1 to lines.size() - 2, which leaves out the first and last
			// points.
			int size = lines.size() - 1;
			LatLng point;
			for (int i = 1; i < size; i++) {
				point = lines.get(i);
				// A cheap sum of degree differences is enough to rank the candidates; the real
				// closeness test is done in screen pixels below.
				double distance = Math.abs(point.latitude - location.latitude) + Math.abs(point.longitude - location.longitude);
				if (distance < min) {
					min = distance;
					minIndex = i;
				}
			}

			LatLng selectPoint = lines.get(minIndex);

			android.graphics.Point tapScreenPoint = baiduMap.getProjection().toScreenLocation(location);
			android.graphics.Point selectScreenPoint = baiduMap.getProjection().toScreenLocation(selectPoint);
			// The nearest point is only taken if it lies within 40 pixels of the tap; a tap 30
			// pixels right and 20 below gives about 36 and selects it.
			double distance = Math.sqrt(Math.pow(tapScreenPoint.x - selectScreenPoint.x, 2.) + Math.pow(tapScreenPoint.y - selectScreenPoint.y, 2.));
			if (distance < 40) {
				index = minIndex;
				update();
			} else {
				// A tap away from the route closes the panel and clears the flag, so stepping does
				// not reopen it.
				infoWindowOperation.dismiss();
				isNeedShowInfoWindow = false;
			}
		}

		@Override
		public boolean onMapPoiClick(MapPoi poi) {
			// Returning false leaves point-of-interest taps to the map's default handling.
			return false;
		}

	}

	class CtrlViewOperation {
		@InjectView(id = R.id.view_trace_ctrl)
		private View rootView;
		@InjectView(id = R.id.view_trace_ctrl_pre)
		private View preView;
		@InjectView(id = R.id.view_trace_ctrl_next)
		private View nextView;
		@InjectView(id = R.id.view_trace_ctrl_play)
		private ImageView playView;
		@InjectView(id = R.id.view_trace_ctrl_stop)
		private View stopView;

		@InjectView(id = R.id.view_trace_ctrl_open_or_close)
		private ImageView inquiryView;

		/**
		 * Time of the last accepted previous or next tap, used to ignore taps less than 500 ms
		 * apart.
		 */
		private long lastClickTime;

		public CtrlViewOperation(View view) {
			Inject.init(this, view);
		}

		/**
		 * The open or close icon is set to match whether the search panel is currently visible.
		 */
		public void show() {
			rootView.setVisibility(View.VISIBLE);
			if (inquiryViewOperation.isShowing()) {
				inquiryView.setImageResource(R.drawable.trace_ctrl_open);
			} else {
				inquiryView.setImageResource(R.drawable.trace_ctrl_close);
			}
		}

		public void dismiss() {
			rootView.setVisibility(View.GONE);
		}

		public void pause() {
			playView.setImageResource(R.drawable.trace_ctrl_play);
			playThread.stopUpdate();
		}

		/**
		 * 播放或暂停
		 */
		@InjectClick(id = R.id.view_trace_ctrl_play)
		public void actionPlay(View view) {
			if (playThread.isExecuted()) {
				playView.setImageResource(R.drawable.trace_ctrl_play);
				playThread.stopUpdate();
			} else {
				isNeedShowInfoWindow = true;
				playView.setImageResource(R.drawable.trace_ctrl_pause);
				playThread.startUpdate();
				overlayOperation.update();
			}
		}

		@InjectClick(id = R.id.view_trace_ctrl_stop)
		public void actionStop(View view) {
			playView.setImageResource(R.drawable.trace_ctrl_play);
			playThread.stopUpdate();
			overlayOperation.stop();
		}

		@InjectClick(id = R.id.view_trace_ctrl_pre)
		public void actionPre(View view) {
			if (System.currentTimeMillis() - lastClickTime < 500) {
				return;
			}
			boolean playFlag = playThread.isExecuted();
			playThread.stopUpdate();
			if (!overlayOperation.pre()) {
				showLongToast(R.string.trace_start);
			}
			if (playFlag) {
				playThread.startUpdate();
			}
			lastClickTime = System.currentTimeMillis();
		}

		@InjectClick(id = R.id.view_trace_ctrl_next)
		public void actionNext(View view) {
			if (System.currentTimeMillis() - lastClickTime < 500) {
				return;
			}
			boolean playFlag = playThread.isExecuted();
			playThread.stopUpdate();
			if (!overlayOperation.next()) {
				showLongToast(R.string.trace_end);
			}
			if (playFlag) {
				playThread.startUpdate();
			}
			lastClickTime = System.currentTimeMillis();
		}

		@InjectClick(id = R.id.view_trace_ctrl_open_or_close)
		public void actionInquiry(View view) {
			if (inquiryViewOperation.isShowing()) {
				inquiryViewOperation.dismiss();
				inquiryView.setImageResource(R.drawable.trace_ctrl_close);
			} else {
				inquiryViewOperation.show();
				inquiryView.setImageResource(R.drawable.trace_ctrl_open);
			}
		}
	}

	class InquiryViewOperation implements TimePickerDialog.OnClickListener {
		@InjectView(id = R.id.view_trace_search)
		private View rootView;

		@InjectView(id = R.id.view_trace_search_begin_view)
		private View fromView;
		@InjectView(id = R.id.view_trace_search_begin)
		private TextView fromTextView;

		@InjectView(id = R.id.view_trace_search_end_view)
		private View toView;
		@InjectView(id = R.id.view_trace_search_end)
		private TextView toTextView;

		@InjectView(id = R.id.view_trace_search_go)
		private View inquiryView;
		/**
		 * One dialog serves both fields; 0 means the pick goes to the begin time, and any other
		 * value to the end time.
		 */
		private int dialogType;
		private Calendar fromCalendar;
		private Calendar toCalendar;

		private TimePickerDialog dialog;

		public InquiryViewOperation(View view) {
			Inject.init(this, view);
			dialog = new TimePickerDialog(appMain);
			dialog.setOnClickListener(this);
			clean();
		}

		public void show() {
			rootView.setVisibility(View.VISIBLE);
		}

		public void dismiss() {
			rootView.setVisibility(View.GONE);
		}

		public boolean isShowing() {
			return rootView.getVisibility() == View.VISIBLE;
		}

		/**
		 * Resets the range to run from midnight today to the current minute.
		 */
		public void clean() {
			fromCalendar = Calendar.getInstance();
			fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
			fromCalendar.set(Calendar.MINUTE, 0);
			fromCalendar.set(Calendar.SECOND, 0);
			fromTextView.setText(TimeFormat.formatYMDHM(fromCalendar));

			toCalendar = Calendar.getInstance();
			toCalendar.set(Calendar.SECOND, 0);
			toTextView.setText(TimeFormat.formatYMDHM(toCalendar));
		}

		@InjectClick(id = R.id.view_trace_search_begin_view)
		public void actionFrom(View view) {
			dialogType = 0;
			dialog.setDate(fromCalendar.getTimeInMillis());
			dialog.show();
		}

		@InjectClick(id = R.id.view_trace_search_end_view)
		public void actionTo(View view) {
			dialogType = 1;
			dialog.setDate(toCalendar.getTimeInMillis());
			dialog.show();
		}

		@InjectClick(id = R.id.view_trace_search_go)
		public void actionInquiry(View view) {
			// Nothing is sent without a terminal; otherwise the old trace and controls are cleared
			// before the request, and the times are sent as seconds since the epoch.
			if (terminal != null) {
				overlayOperation.clean();
				ctrlViewOperation.dismiss();
				ctrlViewOperation.pause();
				MasspointInquiryBasicRequest request = new MasspointInquiryBasicRequest(appMain);
				request.tid = terminal.tid;
				request.from = fromCalendar.getTimeInMillis() / 1000;
				request.to = toCalendar.getTimeInMillis() / 1000;
				request.asyncExecute(new TraceInquiryCallback(appMain));
			}
		}

		@Override
		public void onClick(Dialog picker, long date) {
			// A begin after the end is refused and nothing changes. A begin more than 7 days
			// (604,800,000 ms) before the end is kept, and the end is moved to exactly 7 days
			// after it; a begin picked 9 days before the end thus leaves a 7-day range.
			if (dialogType == 0) {
				if (date > toCalendar.getTimeInMillis()) {
					showLongToast(R.string.alert_timestart_less_timeend);
				} else if (toCalendar.getTimeInMillis() - date > 7*24*60*60*1000L) {
					showLongToast(R.string.alert_time_is_out_of_range);
					fromCalendar.setTimeInMillis(date);
					fromTextView.setText(TimeFormat.formatYMDHM(fromCalendar));
					toCalendar.setTimeInMillis(date + 7*24*60*60*1000L);
					toTextView.setText(TimeFormat.formatYMDHM(toCalendar));
				} else {
					fromCalendar.setTimeInMillis(date);
					fromTextView.setText(TimeFormat.formatYMDHM(fromCalendar));
				}
			} else {
				// The mirror of the begin rules: an end before the begin is refused, and an end
				// more than 7 days after it pulls the begin up to exactly 7 days earlier.
				if (date < fromCalendar.getTimeInMillis()) {
					showLongToast(R.string.alert_timeend_greater_timestart);
				} else if(date - fromCalendar.getTimeInMillis() > 7*24*60*60*1000L){
					showLongToast(R.string.alert_time_is_out_of_range);
					toCalendar.setTimeInMillis(date);
					toTextView.setText(TimeFormat.formatYMDHM(toCalendar));
					fromCalendar.setTimeInMillis(date - 7*24*60*60*1000L);
					fromTextView.setText(TimeFormat.formatYMDHM(fromCalendar));
				} else {
					toCalendar.setTimeInMillis(date);
					toTextView.setText(TimeFormat.formatYMDHM(toCalendar));
				}
			}
		}
	}

	class TraceInquiryCallback extends HttpCallback<MasspointInquiryBasicResult> {

		public TraceInquiryCallback(Context context) {
			super(context);
		}

		@Override
		public void onSuccess(MasspointInquiryBasicResult data) {
			// An empty answer only raises a toast, leaving the cleared map and the still-visible
			// search panel as actionInquiry left them.
			if (data.tracePoints.size() == 0) {
				showLongToast(R.string.info_no_location);
			} else {
				overlayOperation.update(data);
				isNeedShowInfoWindow = true;
			}
		}
	}

	class GeocodeCallback extends HttpCallback<GeocodeResult> {
		private AppMainInfo view;
		private Point point;

		public GeocodeCallback(Context context, AppMainInfo view) {
			super(context);
			this.view = view;
			// The point is taken now, at request time, so the answer is stored on the point that
			// was looked up even if the panel has moved to another one since.
			this.point = view.getPoint();
		}

		@Override
		public void onSuccess(GeocodeResult data) {
			// Writes into the point the lookup was made for; the view shows it while it holds it.
			point.address = data.address.description;
			view.update();
		}
	}
}
