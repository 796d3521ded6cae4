/*
 * Lets the user drag its content down to request a refresh, drawing a loading indicator in the
 * space revealed above the children. Touch interception takes over only a downward drag made while
 * the contained ListView or ScrollView is already at its top. onTouchEvent then moves this
 * layout's own scroll position into negative Y at half the finger's speed. Releasing at or past
 * maxHeight parks the content at -maxHeight, starts the Task animation and notifies the listener,
 * and the caller ends it with finishRefresh. Both returns animate through the Scroller and
 * computeScroll, and dispatchDraw paints the indicator whenever scrollY is negative.
 */
package com.calvilia.acbxt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Scroller;

public class PullDownRefreshView extends LinearLayout
{
	private int backgroundColor = 0xFFFFFF;
	/**
	 * Three shades for the squares: idle, highlighted, and the square the highlight just left.
	 * setRectColor derives the first and third from one color by masking its alpha.
	 */
	private int rectColor = 0x774ED2E8;
	private int rectHighColor = 0xFF4ED2E8;
	private int rectHighAfterColor = 0xBB4ED2E8;
	/**
	 * Both start in dp and are converted to pixels in the constructor and setters; maxHeight
	 * depends on them and is recomputed whenever either changes.
	 */
	private int itemSize = 8;
	private int iemMargins = 2;

	/**
	 * Pixels the raw Y must grow between two move events before a downward drag is taken over.
	 */
	private static final int MIN_TOUCH_SLOP = 5;
	/**
	 * Degrees between neighbouring squares on the orbit, so eight squares fill a full circle.
	 */
	private static final float UP_ANGLE = 45;

	private Scroller scroller;
	private OnPullDownRefreshListener listener;
	private Paint paint;
	private Task task;

	/**
	 * Pull distance in pixels at which a release triggers a refresh and the indicator switches
	 * from the orbit to the grid. With default 8 dp squares and 2 dp gaps at density 2 it is (3·16
	 * + 2·4)·4 = 224.
	 */
	private int maxHeight;

	private float density;
	/**
	 * Raw screen Y of the last event, shared by both touch handlers; raw coordinates are not
	 * shifted by this view's own scrolling.
	 */
	private int lastY;

	public interface OnPullDownRefreshListener
	{
		public void onPullDownRefresh();
	}

	public PullDownRefreshView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		scroller = new Scroller(context);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		density = context.getResources().getDisplayMetrics().density;
		itemSize = dp2px(itemSize);
		iemMargins = dp2px(iemMargins);
		maxHeight = (3 * itemSize + 2 * iemMargins) * 4;
		task = new Task();
	}

	public void setOnPullDownRefreshListener(OnPullDownRefreshListener listener)
	{
		this.listener = listener;
	}

	public void setItemSize(int itemSize)
	{
		this.itemSize = dp2px(itemSize);
		maxHeight = (3 * this.itemSize + 2 * iemMargins) * 4;
	}

	public void setIemMargins(int iemMargins)
	{
		this.iemMargins = dp2px(iemMargins);
		maxHeight = (3 * itemSize + 2 * this.iemMargins) * 4;
	}

	@Override
	public void setBackgroundColor(int backgroundColor)
	{
		// Only stores the fill of the revealed band; the superclass is not called.
		this.backgroundColor = backgroundColor;
	}

	public void setRectColor(int rectColor)
	{
		// ANDing caps the alpha byte: an opaque color gives alpha 0x77 for idle squares and 0xBB
		// for the trailing one, while the highlight keeps the full color.
		this.rectColor = (rectColor & 0x77ffffff);
		this.rectHighAfterColor = (rectColor & 0xbbffffff);
		this.rectHighColor = rectColor;
	}

	private int dp2px(int dp)
	{
		// Rounds to the nearest pixel, e.g. 5 dp at density 1.5 gives 7.5 + .5, truncated to 8.
		return (int) (dp * density + .5);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// While a return or park animation runs, touches go to the children, so a new pull cannot
		// start mid-animation.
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
			if (step > MIN_TOUCH_SLOP && !canScrollUp())
			{
				result = true;
				return true;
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
		int action = ev.getAction();
		int y = (int) ev.getRawY();
		switch (action)
		{
		case MotionEvent.ACTION_MOVE:
			// Halving makes the content lag the finger: a 20 px drag moves it 10 px.
			int step = (y - lastY) / 2;
			lastY = y;
			handleUp(step);
			
			break;

		case MotionEvent.ACTION_UP:
			cancelUp();
			break;
		default:
			break;
		}
		// Returning true keeps the rest of the gesture coming here after interception.
		return true;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Removes pending Task posts so the handler stops invalidating a detached view.
		task.stopUpdate();
		super.onDetachedFromWindow();
	}

	public void finishRefresh()
	{
		// Scrolls back to 0 with a duration in ms equal to the distance, e.g. 224 ms from -224.
		scroller.startScroll(0, getScrollY(), 0, -getScrollY(),
				Math.abs(getScrollY()));
		postInvalidate();
		task.stopUpdate();
	}

	private void cancelUp()
	{
		if (-getScrollY() >= maxHeight)
		{
			// Distance back up to -maxHeight, also used as the duration in ms: from -300 with
			// maxHeight 224, dy is 76.
			int dy = -getScrollY() - maxHeight;
			scroller.startScroll(0, getScrollY(), 0, dy, dy);
			task.startUpdate();
			if (listener != null)
			{
				listener.onPullDownRefresh();
			}
		}
		else
		{
			int dy = -getScrollY();
			scroller.startScroll(0, getScrollY(), 0, dy, dy);
			task.stopUpdate();
		}
		postInvalidate();
	}

	private void handleUp(int dy)
	{
		// Clamps so the content never rises above its resting place: from -30 a step of -40 would
		// give 10, so it snaps to 0.
		int y = getScrollY() - dy;
		if (y > 0)
		{
			scrollTo(0, 0);
		}
		else
		{
			scrollBy(0, -dy);
		}
	}

	private void onDrawUp(Canvas canvas)
	{
		Rect rect = new Rect();
		// In scrolled coordinates the band above the content spans scrollY to 0; clipping keeps
		// the indicator off the children.
		rect.set(0, getScrollY(), getMeasuredWidth(), 0);
		canvas.clipRect(rect);
		paint.setColor(backgroundColor);
		canvas.drawRect(rect, paint);
		if (-getScrollY() < maxHeight)
		{
			paint.setColor(rectColor);
			for (int i = 0; i < 8; i++)
			{
				// Each square sits 45° from the next, and the ring turns half a degree per pixel
				// pulled.
				float angle = (float) -((i * UP_ANGLE + getScrollY() / 2.0) * Math.PI / 180);
				float radius = (float) Math.sqrt(2 * Math.pow(getMeasuredWidth() / 2, 2));
				// The radius starts at half the diagonal of a square as wide as the view and
				// shrinks linearly to 0 at maxHeight: at width 720 it starts near 509 and is about
				// 255 halfway through a 224 px pull.
				radius -= (-getScrollY() * radius / maxHeight);
				rect.left = (int) ((getMeasuredWidth() - itemSize) / 2 + radius
						* Math.cos(angle));
				// The orbit's center sits maxHeight/2 below the top of the band, so it moves with
				// the pull.
				rect.top = (int) (getScrollY() + (maxHeight - itemSize) / 2 + radius
						* Math.sin(angle));
				rect.right = rect.left + itemSize;
				rect.bottom = rect.top + itemSize;
				canvas.drawRect(rect, paint);
			}
		}
		else if (-getScrollY() >= maxHeight)
		{
			// The grid stays fixed around -maxHeight/2, the middle of the band where the content
			// parks during a refresh. Start values sit one column right and two rows above the
			// first cell because the first iteration steps them back.
			rect.left = (getMeasuredWidth() - itemSize) / 2 + itemSize
					+ iemMargins;
			rect.top = (-maxHeight - itemSize) / 2 - (itemSize * 2)
					- (2 * iemMargins);
			for (int i = 0; i < 9; i++)
			{
				// Cells are numbered row by row, 0 1 2 / 3 4 5 / 6 7 8; each new row moves back
				// two columns and down one step.
				if (i % 3 == 0)
				{
					rect.left -= 2 * (itemSize + iemMargins);
					rect.top += itemSize + iemMargins;
				}
				else
				{
					rect.left += itemSize + iemMargins;
				}
				rect.right = rect.left + itemSize;
				rect.bottom = rect.top + itemSize;

				if (task.isRun)
				{
					// Counts 0 to 7 walk the highlight clockwise around the border through cells
					// 0, 1, 2, 5, 8, 7, 6, 3, leaving center cell 4 idle. The cell lit on the
					// previous count gets the trailing shade.
					switch (task.getCount())
					{
					case 0:
						if (i == 0)
						{
							paint.setColor(rectHighColor);
						}
						else if (i == 3)
						{
							paint.setColor(rectHighAfterColor);
						}
						else
						{
							paint.setColor(rectColor);
						}
						break;
					case 1:
						if (i == 1)
						{
							paint.setColor(rectHighColor);
						}
						else if (i == 0)
						{
							paint.setColor(rectHighAfterColor);
						}
						else
						{
							paint.setColor(rectColor);
						}
						break;
					case 2:
						if (i == 2)
						{
							paint.setColor(rectHighColor);
						}
						else if (i == 1)
						{
							paint.setColor(rectHighAfterColor);
						}
						else
						{
							paint.setColor(rectColor);
						}
						break;
					case 3:
						if (i == 5)
						{
							paint.setColor(rectHighColor);
						}
						else if (i == 2)
						{
							paint.setColor(rectHighAfterColor);
						}
						else
						{
							paint.setColor(rectColor);
						}
						break;
					case 4:
						if (i == 8)
						{
							paint.setColor(rectHighColor);
						}
						else if (i == 5)
						{
							paint.setColor(rectHighAfterColor);
						}
						else
						{
							paint.setColor(rectColor);
						}
						break;
					case 5:
						if (i == 7)
						{
							paint.setColor(rectHighColor);
						}
						else if (i == 8)
						{
							paint.setColor(rectHighAfterColor);
						}
						else
						{
							paint.setColor(rectColor);
						}
						break;
					case 6:
						if (i == 6)
						{
							paint.setColor(rectHighColor);
						}
						else if (i == 7)
						{
							paint.setColor(rectHighAfterColor);
						}
						else
						{
							paint.setColor(rectColor);
						}
						break;
					case 7:
						if (i == 3)
						{
							paint.setColor(rectHighColor);
						}
						else if (i == 6)
						{
							paint.setColor(rectHighAfterColor);
						}
						else
						{
							paint.setColor(rectColor);
						}
						break;
					default:
						paint.setColor(rectColor);
						break;
					}
				}
				else
				{
					paint.setColor(rectColor);
				}

				canvas.drawRect(rect, paint);
			}
		}
	}

	private boolean canScrollUp()
	{
		// Uses the first ListView or ScrollView child. When none exists the loop leaves the last
		// child here, which matches neither type, so the result is false.
		View childView = null;
		for (int i = 0; i < getChildCount(); i++)
		{
			childView = getChildAt(i);
			if (childView instanceof ListView
					|| childView instanceof ScrollView)
			{
				break;
			}
		}
		if (childView != null)
		{
			if (childView instanceof ListView)
			{
				ListView v = (ListView) childView;
				// An empty list has no first child and counts as at its top.
				View firstV = v.getChildAt(0);
				// The list counts as at its top when its first item is shown and sits at the
				// list's top padding.
				if (firstV != null && (v.getFirstVisiblePosition() != 0
						|| firstV.getTop() != v.getListPaddingTop()))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else if (childView instanceof ScrollView)
			{
				ScrollView v = (ScrollView) childView;
				// A ScrollView can scroll up exactly when its own offset is above 0.
				if (v.getScrollY() == 0)
				{
					return false;
				}
				else
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		if (getScrollY() < 0)
		{
			onDrawUp(canvas);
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
	 * Once started, advances count and redraws every 50 ms on the handler's thread, so one lap of
	 * eight steps takes 400 ms.
	 */
	class Task implements Runnable
	{
		private Handler handler;
		private int count;
		private boolean isRun;

		public Task()
		{
			// The Handler binds to the looper of the thread that constructs the view.
			handler = new Handler();
			count = 0;
		}

		@Override
		public void run()
		{
			if (count == 7)
			{
				count = 0;
			}
			else
			{
				count++;
			}
			postInvalidate();
			handler.postDelayed(this, 50);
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
			// Clearing pending posts first keeps a single callback chain even if startUpdate is
			// called twice.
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
