/*
 * Lets the user drag its content up past the end of a contained list to request a refresh, drawing
 * a stretching drop and then a spinning ring in the space revealed below. Interception arms the
 * pull (isStartRefresh) only for an upward drag when canScrollDown finds a list at its last row,
 * looking one level inside a PullDownRefreshView child. onTouchEvent then moves the scroll
 * position into positive Y at half the finger's speed. Each draw past one circle slot updates
 * percent, and on release that value and the distance choose between parking at one slot with
 * listener and spinner, or finishRefresh. The caller ends a refresh with finishRefresh.
 */
package com.calvilia.acbxt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Scroller;

public class PullUpRefreshView extends LinearLayout
{
	private int backgroundColor = 0xFFFFFF;
	private int circleColor = 0xFF4ED2E8;
	/**
	 * Radius, margin and stroke start in dp and are converted in the constructor. One circle slot
	 * is 2·radius + 2·margin, 60 dp by default, or 120 px at density 2.
	 */
	private int circleRadius = 20;
	private int circleMargins = 10;
	private int StrokeWidth = 5;

	/**
	 * Pixel distance between the two circle centers at which the drop would be fully stretched;
	 * with the 0.1 floor, percent stops falling once the distance reaches 144.
	 */
	private static final float kViscous = 160;
	/**
	 * Fractions of circleRadius that the top and bottom circles shrink toward as percent falls;
	 * the top circle shrinks far more.
	 */
	private static final float kStartTo = 0.15f;
	private static final float kEndTo = 0.7f;

	/**
	 * Negative because an upward drag lowers raw Y; a move must drop by more than 5 px to be taken
	 * over.
	 */
	private static final int MIN_TOUCH_SLOP = -5;

	private int lastY;
	private Scroller scroller;
	private OnPullUpRefreshListener listener;
	private Paint paint;
	private float density;
	private Task task;

	/**
	 * isRefresh marks the spinning state after a triggering release; isStartRefresh marks an armed
	 * pull, set when the gesture is intercepted.
	 */
	private boolean isRefresh;
	private boolean isStartRefresh;

	/**
	 * Centers of the drop's lower and upper circles, reused each draw.
	 */
	private PointF bottom;
	private PointF top;
	private float percent;

	public interface OnPullUpRefreshListener
	{
		public void onPullUpRefresh();
	}

	public PullUpRefreshView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		isRefresh = false;
		isStartRefresh = false;
		scroller = new Scroller(context);
		paint = new Paint();
		density = context.getResources().getDisplayMetrics().density;
		circleRadius = dp2px(circleRadius);
		circleMargins = dp2px(circleMargins);
		StrokeWidth = dp2px(StrokeWidth);
		bottom = new PointF();
		top = new PointF();
		task = new Task();
	}

	public void setOnPullUpRefreshListener(OnPullUpRefreshListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setBackgroundColor(int backgroundColor)
	{
		this.backgroundColor = backgroundColor;
	}

	public void setCircleColor(int circleColor)
	{
		this.circleColor = circleColor;
	}

	public void setCircleRadius(int circleRadius)
	{
		this.circleRadius = dp2px(circleRadius);
	}

	public void setCircleMargins(int circleMargins)
	{
		this.circleMargins = dp2px(circleMargins);
	}

	private int dp2px(int dp)
	{
		return (int) (dp * density + .5);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// While an animation runs, touches go to the children.
		if (!scroller.isFinished())
		{
			return false;
		}
		boolean result = false;
		int action = ev.getAction();
		int y = (int) ev.getRawY();
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			int step = y - lastY;
			lastY = y;
			// Taken over only on an upward move beyond the slop when the list cannot scroll
			// further down; this also arms onTouchEvent, which ignores events otherwise.
			if (step < MIN_TOUCH_SLOP && !canScrollDown())
			{
				result = true;
				isStartRefresh = true;
				return result;
			}
			break;
		default:
			break;
		}
		if (!result)
		{
			result = super.onInterceptTouchEvent(ev);
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (isStartRefresh)
		{
			// Keeps ancestors from taking the rest of the gesture while this view is pulling.
			this.requestDisallowInterceptTouchEvent(true);
			int action = ev.getAction();
			int y = (int) ev.getRawY();
			switch (action)
			{
			case MotionEvent.ACTION_MOVE:
				// An upward drag of 20 px gives step -10 and lifts the content 10 px.
				int step = (y - lastY) / 2;
				lastY = y;
				handleDown(step);
				break;
			case MotionEvent.ACTION_UP:
				// percent comes from the last draw of a stretched drop and is floored at 0.1.
				// Reaching the floor, with the drop still pulled past one circle, means it was
				// stretched far enough to trigger a refresh.
				if (getScrollY() > circleRadius * 2 + circleMargins * 2 && percent <= 0.1001f)
				{
					isRefresh = true;
					isStartRefresh = false;
					int dy = circleRadius * 2 + circleMargins * 2;
					dy = getScrollY() - dy;
					// Parks at one slot: with slot 120 and scrollY 300 it scrolls by -180 over 180
					// ms.
					scroller.startScroll(0, getScrollY(), 0, -dy, dy);
					postInvalidate();
					if (listener != null)
					{
						listener.onPullUpRefresh();
					}
					task.startUpdate();
				}
				else
				{
					finishRefresh();
				}
				break;
			default:
				break;
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		task.stopUpdate();
		super.onDetachedFromWindow();
	}

	public void finishRefresh()
	{
		task.stopUpdate();
		isRefresh = false;
		// Also used for a short release; the return duration in ms equals the distance.
		scroller.startScroll(0, getScrollY(), 0, -getScrollY(),
				Math.abs(getScrollY()));
		postInvalidate();
	}

	private void handleDown(int dy)
	{
		// Clamps at 0 so the content never moves below its resting place.
		int y = getScrollY() - dy;
		if (y < 0)
		{
			scrollTo(0, 0);
		}
		else
		{
			scrollBy(0, -dy);
		}
	}

	/**
	 * Point at distance from center, with angle in radians measured from straight up: 0 is
	 * above and π/2 is to the left.
	 */
	private PointF pointLineToArc(PointF center, double angle, float distance)
	{
		PointF point = new PointF();
		point.x = (float) (center.x - distance * Math.sin(angle));
		point.y = (float) (center.y - distance * Math.cos(angle));
		return point;
	}

	private float distansBetween(PointF a, PointF b)
	{
		return (float) Math
				.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y));
	}

	private void buildPath(Canvas canvas, float startRadius, float endRadius,
			float percent, PointF top, PointF bottom)
	{
		Path path = new Path();
		path.reset();

		// start line respective bottom circle
		float angle1 = 60 + 30 * percent;
		// top circle start two point
		PointF sp1 = pointLineToArc(top, Math.PI / 2, startRadius);
		PointF sp2 = pointLineToArc(top, -Math.PI / 2, startRadius);
		// long line end two point
		PointF ep1 = pointLineToArc(bottom, angle1 * Math.PI / 180, endRadius);
		PointF ep2 = pointLineToArc(bottom, -angle1 * Math.PI / 180, endRadius);

		// sp1 and sp2 are the left and right extremes of the top circle; ep1 and ep2 lie on the
		// bottom circle at angle1 either side of straight up, which is 63° at the floor and 90° at
		// percent 1.
		path.moveTo(sp1.x, sp1.y);
		// Each side curves through a control point 40% of the way from the bottom point to the top
		// one, nudged 5 px inward, giving a waisted neck; the straight segment closes the shape
		// inside the bottom circle.
		path.quadTo(ep1.x + (sp1.x - ep1.x) * 0.4f + 5,
				ep1.y + (sp1.y - ep1.y) * 0.4f, ep1.x, ep1.y);
		path.lineTo(ep2.x, ep2.y);
		path.quadTo(ep2.x + (sp2.x - ep2.x) * 0.4f - 5,
				ep2.y + (sp2.y - ep2.y) * 0.4f, sp2.x, sp2.y);
		path.close();

		// At the 0.1 floor the neck is skipped and two separate circles remain, the state
		// onTouchEvent treats as a triggering release.
		if (percent > 0.10001f)
		{
			canvas.drawPath(path, paint);
		}

		// draw arc
		path.reset();
		RectF rectf = new RectF(top.x - startRadius, top.y - startRadius,
				top.x + startRadius, top.y + startRadius);
		path.addArc(rectf, 0, 360);
		canvas.drawPath(path, paint);

		// draw second arc
		path.reset();
		RectF rectf1 = new RectF(bottom.x - endRadius, bottom.y - endRadius,
				bottom.x + endRadius, bottom.y + endRadius);
		path.addArc(rectf1, 0, 360);
		canvas.drawPath(path, paint);
	}

	private void onDrawDown(Canvas canvas)
	{
		Rect rect = new Rect();
		// With positive scroll, the band below the content spans measuredHeight to measuredHeight
		// + scrollY in this view's coordinates.
		rect.set(0, getMeasuredHeight(), getMeasuredWidth(), getMeasuredHeight()
				+ getScrollY());
		canvas.clipRect(rect);
		// Reset clears the stroke style and gradient shader a spinner draw may have left on the
		// shared paint.
		paint.reset();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(backgroundColor);
		canvas.drawRect(rect, paint);

		paint.setColor(circleColor);
		Path path = new Path();
		path.reset();
		// Within one slot it draws the spinner while refreshing or a plain circle while a pull is
		// armed; beyond it, the stretching drop.
		if (circleRadius * 2 + circleMargins * 2 >= getScrollY())
		{
			if (isRefresh)
			{
				int[] color =
				{ backgroundColor, circleColor & 0xAAFFFFFF };
				// Gradient runs from the background to a translucent circle color around the slot
				// center; rotating the canvas by Task's count in degrees spins it.
				SweepGradient sweepGradient = new SweepGradient(
						getMeasuredWidth() / 2, getMeasuredHeight()
								+ circleRadius + circleMargins, color, null);
				paint.setShader(sweepGradient);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(StrokeWidth);
				canvas.rotate(task.getCount(), getMeasuredWidth() / 2,
						getMeasuredHeight() + circleRadius + circleMargins);
				// Shrinking the radius by the stroke width keeps the ring's outer edge inside
				// circleRadius.
				canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight()
						+ circleRadius + circleMargins, circleRadius
						- StrokeWidth, paint);
			}
			else if (isStartRefresh)
			{
				path.addCircle(getMeasuredWidth() / 2, getMeasuredHeight()
						+ circleRadius + circleMargins, circleRadius, Path.Direction.CCW);
				path.close();
				canvas.drawPath(path, paint);
			}
		}
		else
		{
			bottom.x = getMeasuredWidth() / 2;
			// The lower circle follows the bottom of the band while the upper one stays at the
			// slot center.
			bottom.y = getMeasuredHeight() + getScrollY() - circleMargins
					- circleRadius;
			top.x = getMeasuredWidth() / 2;
			top.y = getMeasuredHeight() + circleMargins + circleRadius;

			// The distance equals scrollY minus one slot. At density 2 (slot 120, radius 40) with
			// scrollY 200: distance 80, percent 0.5, startRadius 40·(0.15+0.85·0.5) = 23,
			// endRadius 40·(0.7+0.3·0.5) = 34.
			percent = 1 - distansBetween(top, bottom) / kViscous;
			if (percent < 0.1f)
				percent = 0.1f;

			float startRadius = circleRadius
					* (kStartTo + (1 - kStartTo) * percent);
			float endRadius = circleRadius
					* (kEndTo + (1 - kEndTo) * percent);

			buildPath(canvas, startRadius, endRadius, percent, top, bottom);
		}
	}

	private boolean canScrollDown()
	{
		// Finds the first ListView or PullDownRefreshView child; for the latter it looks one level
		// inside for a ListView.
		View childView = null;
		int i;
		for (i = 0; i < getChildCount(); i++)
		{
			childView = getChildAt(i);
			if (childView instanceof ListView
					|| childView instanceof PullDownRefreshView)
			{
				break;
			}
		}
		if (childView != null && childView instanceof PullDownRefreshView)
		{
			PullDownRefreshView pdv = (PullDownRefreshView) childView;
			for (i = 0; i < pdv.getChildCount(); i++)
			{
				childView = pdv.getChildAt(i);
				if (childView instanceof ListView)
				{
					break;
				}
			}
		}

		if (childView instanceof ListView)
		{
			ListView v = (ListView) childView;
			int lastPosition = v.getLastVisiblePosition();
			View lastV = v.getChildAt(v.getChildCount() - 1);
			// At its end only when the last item is visible and its row's bottom equals this
			// view's height minus the list's bottom padding; a list with no rows reports true.
			if (lastPosition != v.getCount() - 1 || lastV == null
					|| lastV.getBottom() != getMeasuredHeight() - v.getPaddingBottom())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		// Without a list this reports it can still scroll, so a pull never starts.
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		// scrollY stays at or above 0 here, so any nonzero value means the content is lifted.
		if (getScrollY() != 0)
		{
			onDrawDown(canvas);
		}
	}

	@Override
	public void computeScroll()
	{
		if (scroller.computeScrollOffset())
		{
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	/**
	 * Every 20 ms count advances by 10 degrees and wraps from 350 to 0, one turn per 36 steps or
	 * 720 ms.
	 */
	class Task implements Runnable
	{
		private Handler handler;
		private int count;
		private boolean isRun;

		public Task()
		{
			handler = new Handler();
			count = 0;
		}

		@Override
		public void run()
		{
			if (count == 350)
			{
				count = 0;
			}
			else
			{
				count += 10;
			}
			postInvalidate();
			handler.postDelayed(this, 20);
		}

		public int getCount()
		{
			return count;
		}

		public boolean isRun()
		{
			return isRun;
		}

		public void startUpdate()
		{
			isRun = true;
			count = 0;
			handler.removeCallbacks(this);
			handler.post(this);
		}

		public void stopUpdate()
		{
			isRun = false;
			handler.removeCallbacks(this);
		}
	}
}
