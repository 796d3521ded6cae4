/*
 * Shows a dimmed full-screen layer with a small menu of three choices pinned under the header at
 * the right edge. Each choice passes 2, 1 or 0 to the listener and then dismisses the dialog. A
 * touch elsewhere on the layer dismisses it without a callback.
 */
package com.calvilia.acbxt.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.calvilia.acbxt.R;
import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectClick;

public class DefendDialog extends Dialog {
	public interface OnClickListener {
		public void onDenfendClick(int which);
	} // defend_type 0 关闭, 1 强, 2 智能

	private OnClickListener listener;

	public DefendDialog(Context context, OnClickListener l) {
		super(context, R.style.MyDialogGuid);
		listener = l;
		MyViewGroup rootView = new MyViewGroup(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(params);
		setContentView(rootView);
	}

	class MyViewGroup extends RelativeLayout {
		private View typeView;

		public MyViewGroup(Context context) {
			super(context);

			// Inject.init receives this group and the inflated menu, whose views carry the ids
			// named by the @InjectClick methods below.
			typeView = LayoutInflater.from(context).inflate(R.layout.dialog_defend, this, false);
			Inject.init(this, typeView);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(ALIGN_PARENT_RIGHT);
			params.addRule(ALIGN_PARENT_TOP);
			params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.app_main_head_height), getResources().getDimensionPixelSize(R.dimen.default_margins), 0);
			addView(typeView, params);

			// Scales from 0 to 1 around a pivot at 96% of the menu's width and 0.5% of its height,
			// so it grows out of its top-right corner over 150 ms.
			ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.96f,
					Animation.RELATIVE_TO_SELF, 0.005f) {};
			animation.setDuration(150);
			typeView.startAnimation(animation);
		}

		@InjectClick(id = R.id.defend_smart)
		public void actionSmart(View v) {
			if (listener != null) {
				listener.onDenfendClick(2);
			}
			dismiss();
		}

		@InjectClick(id = R.id.defend_strong)
		public void actionStrong(View v) {
			if (listener != null) {
				listener.onDenfendClick(1);
			}
			dismiss();
		}

		@InjectClick(id = R.id.defend_off)
		public void actionOff(View v) {
			if (listener != null) {
				listener.onDenfendClick(0);
			}
			dismiss();
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Touches not consumed by the menu reach here and close the dialog with no choice
			// reported.
			dismiss();
			return super.onTouchEvent(event);
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			// The dim color is painted before the children, so the menu is drawn over it undimmed.
			canvas.drawColor(0x80000000);
			super.dispatchDraw(canvas);
		}
	}
}
