/*
 * Shows a full-screen dimmed overlay with a rounded transparent window over two views of the
 * calling screen, running from guidView1's left edge to guidView2's right edge. A hint text sits
 * just above that window. MyView and MyViewGroup each read the views' window positions and shift
 * them by the top of the visible display frame into this dialog's coordinates. Both keep
 * re-checking every 100 ms while the stored x position is still 0. The first touch reports to the
 * listener and dismisses the dialog.
 */
package com.calvilia.acbxt.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvilia.acbxt.R;

public class BluetoothGuidDialg extends Dialog {
	private View guidView1;
	private View guidView2;
	private OnDismissListener listener;

	public interface OnDismissListener {
		public void onDismiss();
	}

	/**
	 * Both guide views must belong to a laid-out window, or getLocationInWindow and their measured
	 * sizes give no usable positions.
	 */
	public BluetoothGuidDialg(Context context, View guidView1, View guldView2,
			BluetoothGuidDialg.OnDismissListener listener) {
		super(context, R.style.MyDialogGuid);
		this.setCancelable(false);
		this.listener = listener;
		this.guidView1 = guidView1;
		this.guidView2 = guldView2;

		MyViewGroup view = new MyViewGroup(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);
		setContentView(view);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (listener != null) {
			listener.onDismiss();
			listener = null;
		}
		dismiss();
		return super.onTouchEvent(event);
	}

	class MyView extends View {
		private RectF rectf;
		private int[] point;
		private Rect statusBarRect;
		private Paint paint;
		private PorterDuffXfermode porterDuffXfermode;
		private float margins;

		public MyView(Context context) {
			super(context);
			point = new int[] { 0, 0 };
			statusBarRect = new Rect();
			rectf = new RectF();
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

			// 5dp as a float, used both as padding around the window and as its corner radius.
			margins = context.getResources().getDisplayMetrics().density * 5;
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			if (changed) {
				initRectF();
			}
		}

		private void initRectF() {
			// Positions are in window coordinates; subtracting the visible frame's top moves them
			// into this overlay's coordinates.
			BluetoothGuidDialg.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(statusBarRect);
			guidView1.getLocationInWindow(point);
			// With density 2, margins is 10; guidView1 at (100, 300) and a frame top of 50 give
			// left 90 and top 240.
			rectf.left = point[0] - margins;
			rectf.top = point[1] - margins - statusBarRect.top;
			guidView2.getLocationInWindow(point);
			rectf.right = point[0] + guidView2.getMeasuredWidth() + margins;
			// The height comes from guidView1 alone, so the window assumes both views share its
			// row height.
			rectf.bottom = rectf.top + guidView1.getMeasuredHeight() + 2 * margins;
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			// After initRectF, point holds guidView2's x. While that x is 0 the position is
			// treated as unknown: it is recomputed and a redraw is scheduled 100 ms later,
			// repeating until the value changes.
			if (point[0] == 0) {
				initRectF();
				postInvalidateDelayed(100);
			}
			canvas.drawColor(0x80000000);
			paint.setXfermode(null);
			paint.setXfermode(porterDuffXfermode);
			paint.setColor(0xFFFFFFFF);

			canvas.drawRoundRect(rectf, margins, margins, paint);
		}
	}

	class MyViewGroup extends ViewGroup {
		private MyView myView;
		private TextView textView;
		private int[] point;
		private Rect statusBarRect;

		public MyViewGroup(Context context) {
			super(context);
			point = new int[] { 0, 0 };
			statusBarRect = new Rect();

			myView = new MyView(context);
			addView(myView);

			textView = new TextView(context);
			textView.setTextColor(0xffffffff);
			textView.setText(R.string.guid_bluetooth);
			textView.setTextSize(14);
			textView.setGravity(Gravity.RIGHT);
			addView(textView);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			if (changed) {
				initRectF();
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			myView.measure(widthMeasureSpec, heightMeasureSpec);

			int margins = (int) (10 * getResources().getDisplayMetrics().density);
			guidView2.getLocationInWindow(point);
			// The hint is as wide as guidView2's right edge less 20dp. With that edge at 580 and
			// margins at 20, the width is 540, so the right-aligned text ends 20 pixels short of
			// the edge.
			int width = point[0] + guidView2.getMeasuredWidth() - margins * 2;
			textView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}

		private void initRectF() {
			myView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
			int margins = (int) (10 * getResources().getDisplayMetrics().density);

			BluetoothGuidDialg.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(statusBarRect);
			guidView2.getLocationInWindow(point);
			int width = point[0] + guidView2.getMeasuredWidth() - margins * 2;
			// Measured again here because guidView2 may have moved since onMeasure.
			textView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

			// The hint's bottom sits 10dp above guidView2's top, and the text extends upward from
			// there.
			int top = point[1] - statusBarRect.top - margins;
			textView.layout(margins, top - textView.getMeasuredHeight(), margins + textView.getMeasuredWidth(), top);
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
			// Same polling as MyView.onDraw, so the hint is placed once guidView2 has a position.
			if (point[0] == 0) {
				initRectF();
				postInvalidateDelayed(100);
			}
		}
	}
}
