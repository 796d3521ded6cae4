/*
 * Shows details of one tracked point in a panel that slides vertically by scrolling its own
 * content. Each updateFrom method fills the same text views from a different source (a terminal's
 * location, an alert, a pushed message or a trace point). It stores that source as point and
 * records its kind in infoType, which getPoint and getInfoType hand to callers. show and dismiss
 * start a Scroller animation that computeScroll replays frame by frame. Each resulting scroll
 * change, like a tap on the panel, is reported to the single registered listener.
 */
package com.calvilia.acbxt.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.calvilia.acbxt.R;
import com.calvilia.acbxt.cache.entity.Point;
import com.calvilia.acbxt.cache.entity.Terminal;
import com.calvilia.acbxt.net.result.AlertInquiryResult;
import com.calvilia.acbxt.net.result.MasspointInquiryBasicResult;
import com.calvilia.acbxt.service.entity.S5Res;
import com.calvilia.acbxt.utils.TimeFormat;
import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectView;

public class AppMainInfo extends LinearLayout {

	/**
	 * Tells which updateFrom method last filled the panel; None stays until the first one runs.
	 */
	public static enum InfoType {
		Locate, Push, Alert, Trace, None;
	}

	@InjectView(id = R.id.info)
	private View rootView;
	@InjectView(id = R.id.info_name)
	private TextView nameView;
	@InjectView(id = R.id.info_power)
	private TextView powerView;
	@InjectView(id = R.id.info_count)
	private TextView countView;
	@InjectView(id = R.id.info_speed)
	private TextView speedView;
	@InjectView(id = R.id.info_degree)
	private TextView degreeView;
	@InjectView(id = R.id.info_time)
	private TextView timeView;
	@InjectView(id = R.id.info_address)
	private TextView addressView;

	/**
	 * Uses the nested OnClickListener declared at the bottom, not View.OnClickListener, and
	 * receives both taps and scroll changes.
	 */
	private com.calvilia.acbxt.app.AppMainInfo.OnClickListener listener;
	private Point point;
	private InfoType infoType = InfoType.None;
	/**
	 * Drives the slide animation; its position is read back only in computeScroll.
	 */
	private Scroller scroller;

	public AppMainInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}
	
	/**
	 * Overloads rather than overrides View.setOnClickListener because the parameter type differs,
	 * so a View.OnClickListener passed in goes to the inherited method instead.
	 */
	public void setOnClickListener(com.calvilia.acbxt.app.AppMainInfo.OnClickListener listener) {
		this.listener = listener;
	}

	public AppMainInfo(Context context) {
		this(context, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Inflation must come before Inject.init, since the ids named in the InjectView fields
		// exist only once the layout is attached to this view.
		LayoutInflater.from(getContext()).inflate(R.layout.app_main_info, this,
				true);

		Inject.init(this, this);
	}

	public void updateFromLocate(Terminal terminal) {
		// Terminal is itself a Point, so it is stored directly, and update later re-reads its
		// address.
		point = terminal;
		infoType = InfoType.Locate;
		nameView.setText(getContext()
				.getString(R.string.info_name, terminal.alias));
		powerView.setVisibility(View.VISIBLE);
		countView.setVisibility(View.GONE);
		powerView.setText(terminal.pbat);
		speedView.setText(getContext().getString(R.string.info_speed,
				terminal.speed));
		degreeView.setText(terminal.getDegreeStr());
		// Without a usable address, the geocoding placeholder string is shown instead.
		if (terminal.isAvailableAddress()) {
			addressView.setText(terminal.address);
		} else {
			addressView.setText(R.string.info_address_geocode);
		}
		timeView.setText(getContext().getString(
				R.string.info_time,
				TimeFormat.formatYMDHMS(terminal.getTimeMillis())));
	}

	public void updateFromAlert(Terminal terminal, AlertInquiryResult.Alert alert) {
		point = alert;
		infoType = InfoType.Alert;
		nameView.setText(getContext()
				.getString(R.string.info_name, terminal.alias));
		// category 2 is the power alert, which carries a battery level
		if (alert.category == 2) {
			powerView.setVisibility(View.VISIBLE);
			powerView.setText(alert.pbat);
		} else {
			powerView.setVisibility(View.GONE);
		}
		countView.setVisibility(View.GONE);
		speedView.setText(getContext().getString(R.string.info_speed,
				alert.speed));
		degreeView.setText(alert.getDegreeStr());
		if (alert.isAvailableAddress()) {
			addressView.setText(alert.address);
		} else {
			addressView.setText(R.string.info_address_geocode);
		}
		timeView.setText(getContext()
				.getString(R.string.info_time,
						TimeFormat.formatYMDHMS(alert.getTimeMillis())));
	}

	public void updateFromPush(S5Res s5) {
		point = s5;
		infoType = InfoType.Push;
		// The category indexes the alarm_type_show array directly, so it must lie within that
		// array's bounds or this throws.
		nameView.setText(getContext().getResources().getStringArray(
				R.array.alarm_type_show)[s5.category]);
		powerView.setVisibility(View.GONE);
		countView.setVisibility(View.GONE);
		speedView.setText(getContext()
				.getString(R.string.info_speed, s5.speed));
		degreeView.setText(s5.getDegreeStr());
		if (s5.isAvailableAddress()) {
			addressView.setText(s5.address);
		} else {
			addressView.setText(R.string.info_address_geocode);
		}
		timeView.setText(getContext().getString(
				R.string.info_time,
				TimeFormat.formatYMDHMS(s5.getTimeMillis())));
	}

	public void updateFromTrace(Terminal terminal, MasspointInquiryBasicResult.TracePoint tracePoint,
			String count) {
		point = tracePoint;
		infoType = InfoType.Trace;
		nameView.setText(getContext().getString(R.string.info_name,
				terminal.alias));
		powerView.setVisibility(View.GONE);
		countView.setVisibility(View.VISIBLE);
		countView.setText(count);
		// Values under 1000 are rounded to a whole number for info_distance_m, e.g. 850.4 shows as
		// 850; larger ones are divided by 1000 for info_distance, e.g. 3000 is passed as 3.
		if (tracePoint.distance < 1000) {
			speedView.setText(getContext().getString(
					R.string.info_distance_m, Math.round(tracePoint.distance)));
		} else {
			speedView.setText(getContext().getString(R.string.info_distance,
					tracePoint.distance / 1000));
		}
		degreeView.setText(tracePoint.getDegreeStr());
		if (tracePoint.isAvailableAddress()) {
			addressView.setText(tracePoint.address);
		} else {
			addressView.setText(R.string.info_address_geocode);
		}
		timeView.setText(getContext().getString(
				R.string.info_time,
				TimeFormat.formatYMDHMS(tracePoint.getTimeMillis())));
	}
	
	public void update() {
		// Refreshes only the address from the stored point and leaves the other views unchanged;
		// point is null until an updateFrom method has run.
		addressView.setText(point.address);
	}

	public boolean isShowing() {
		// Only an offset of exactly 0 counts as showing, so the panel reads as not showing for the
		// whole of either animation.
		return getScrollY() == 0;
	}

	public Point getPoint() {
		return point;
	}

	public InfoType getInfoType() {
		return infoType;
	}

	public void show() {
		int scrollHeight = getScrollY();
		// Scrolls from the current offset back to 0, with a duration in ms equal to the distance
		// in pixels; from -300 it moves 300 px over 300 ms.
		scroller.startScroll(0, scrollHeight, 0, -scrollHeight, -scrollHeight);
		postInvalidate();
	}

	public void dismiss() {
		// The target offset is minus the panel height, pushing the content below the view. With a
		// 200 px panel, from 0 it moves -200 px over 200 ms; from -50 it moves only the remaining
		// 150 px.
		int measureHeight = getInfoHeight() + getScrollY();
		int scrollHeight = getScrollY();
		scroller.startScroll(0, scrollHeight, 0, -measureHeight, measureHeight);
		postInvalidate();
	}

	public int getInfoHeight() {
		// Uses the measured height, so before the first layout pass this is 0 and dismiss would
		// move nothing.
		return rootView.getMeasuredHeight();
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset returns false once the animation ends, which stops this chain of
		// redraws; each true step applies the new position and asks for another frame.
		if (scroller.computeScrollOffset()) {
			int scrollY = scroller.getCurrY();
			int scrollX = scroller.getCurrX();
			scrollTo(scrollX, scrollY);
			postInvalidate();
		}
	}

	@InjectClick(id = R.id.info)
	public void actionRoot(View v) {
		if (listener != null) {
			listener.onClick(this);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		// Fires for every scroll step of show and dismiss, not only at their end.
		if (listener != null) {
			listener.onScrollChanged();
		}
	}
	
	public interface OnClickListener {
		public void onClick(AppMainInfo info);
		
		public void onScrollChanged();
	}

}
