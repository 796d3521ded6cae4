/*
 * Shows a full-screen dimmed overlay with a transparent circle in the top-left corner, sized to
 * the main header height. Two white hint texts sit on top: one under the header and one
 * right-aligned and centered vertically. MyViewGroup measures and places the overlay MyView and
 * the two texts, and MyView paints the dim layer and cuts the circle. The first touch anywhere
 * reports to the listener and dismisses the dialog.
 */
package com.calvilia.acbxt.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvilia.acbxt.R;

public class AppGuidDialog extends Dialog {
	public interface OnDismissListener {
		public void onDismiss();
	}

	private OnDismissListener listener;

	public AppGuidDialog(Context context, AppGuidDialog.OnDismissListener listener) {
		super(context, R.style.MyDialogGuid);
		// Back does not close it, so the touch handler below is what reports the dismissal.
		this.setCancelable(false);
		this.listener = listener;

		MyViewGroup view = new MyViewGroup(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);
		setContentView(view);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The listener is cleared after its call, so the several touch events of one tap trigger
		// onDismiss at most once.
		if (listener != null) {
			listener.onDismiss();
			listener = null;
		}
		dismiss();
		return super.onTouchEvent(event);
	}

	class MyView extends View {
		private Paint paint;
		private PorterDuffXfermode porterDuffXfermode;
		private float radius;

		public MyView(Context context) {
			super(context);
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

			// Half the header height in whole pixels, since the division is done on ints; a
			// 97-pixel header gives 48.
			radius = getResources().getDimensionPixelSize(R.dimen.app_main_head_height) / 2;
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(0x80000000);
			paint.setXfermode(null);
			// DST_OUT erases the already drawn dim layer wherever the fully opaque paint lands,
			// leaving a clear hole.
			paint.setXfermode(porterDuffXfermode);
			paint.setColor(0xFFFFFFFF);

			// Centered at (radius, radius), the circle touches the top and left edges and its
			// diameter equals the header height.
			canvas.drawCircle(radius, radius, radius, paint);
		}
	}

	class MyViewGroup extends ViewGroup {
		private MyView myView;
		private TextView textView1;
		private TextView textView2;

		public MyViewGroup(Context context) {
			super(context);
			myView = new MyView(context);
			addView(myView);

			textView1 = new TextView(context);
			textView1.setTextColor(0xffffffff);
			textView1.setText(R.string.guid_app_left);
			textView1.setTextSize(14);
			Drawable drawable = getResources().getDrawable(R.drawable.hand_left);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textView1.setCompoundDrawables(drawable, null, null, null);
			addView(textView1);

			textView2 = new TextView(context);
			textView2.setTextColor(0xffffffff);
			textView2.setText(R.string.guid_app_right);
			textView2.setTextSize(14);
			textView2.setGravity(Gravity.RIGHT);
			drawable = getResources().getDrawable(R.drawable.hand_right);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			textView2.setCompoundDrawables(null, null, drawable, null);
			addView(textView2);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// Children are placed only when this group's bounds change; otherwise they keep their
			// last positions.
			if (changed) {
				initRectF();
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			myView.measure(widthMeasureSpec, heightMeasureSpec);

			// Leaves 10dp on each side; a 1080-pixel width at density 3 gives 1020.
			int with = (int) (getMeasuredWidth() - 20 * getResources().getDisplayMetrics().density);
			// The height spec is UNSPECIFIED, so each text takes its natural height.
			textView1.measure(MeasureSpec.makeMeasureSpec(with, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			textView2.measure(MeasureSpec.makeMeasureSpec(with, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}

		private void initRectF() {
			myView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
			int margins = (int) (10 * getResources().getDisplayMetrics().density);
			// The first hint starts 10dp below the header and spans the width between the margins.
			int top = margins + getResources().getDimensionPixelSize(R.dimen.app_main_head_height);
			textView1.layout(margins, top, getMeasuredWidth() - margins, top + textView1.getMeasuredHeight());

			// Centers the second hint using a computed font line height, not its measured height;
			// a 1920-pixel height with a 53-pixel line gives a top of 933.
			top = (getMeasuredHeight() - getFontHeight(textView2.getTextSize())) / 2;
			textView2.layout(margins, top, margins + textView2.getMeasuredWidth(),
					top + textView2.getMeasuredHeight());
		}

		public int getFontHeight(float fontSize) {
			Paint paint = new Paint();
			paint.setTextSize(fontSize);
			Paint.FontMetrics fm = paint.getFontMetrics();
			// Distance from top to descent, rounded up, plus 2 pixels; descent 10.2 and top -40.5
			// give 51 + 2 = 53.
			return (int) Math.ceil(fm.descent - fm.top) + 2;
		}

	}
}
