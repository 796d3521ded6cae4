/*
 * Shows a guide overlay that dims the screen, cuts a rounded transparent window over a target view
 * and places a white hint text just below it. MyView paints the dim layer and the cut-out;
 * MyViewGroup sizes MyView to fill the group and positions the text. Both find the target's
 * position from getLocationInWindow, shifted up by the top of the window's visible display frame.
 * The dialog cannot be cancelled with back, but any touch dismisses it.
 */
package com.calvilia.acbxt.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvilia.acbxt.R;

public class SettingsGuidDialog extends Dialog {
    class MyView extends View {
        private RectF rectf = new RectF();
        private Paint paint = new Paint();
        /**
         * DST_OUT erases the existing pixels wherever the drawn shape is opaque, so the shape's
         * alpha, not its color, decides what is cut.
         */
        private PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        private float margins;
        private Rect statusBarRect = new Rect();

        public MyView(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);

            // 5dp serves as both the horizontal inset and the corner radius of the cut-out.
            margins = 5f * context.getResources().getDisplayMetrics().density;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (changed) {
                initRectF();
            }
        }

        private void initRectF() {
            SettingsGuidDialog.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(statusBarRect);
            rectf.left = margins;
            rectf.right = getMeasuredWidth() - margins;

            guidView.getLocationInWindow(point);

            // For example, a target at window y 300 with the visible frame starting at 75 gives a
            // top of 225, and a bottom of 225 plus the target's height.
            rectf.top = point[1] - statusBarRect.top;
            rectf.bottom = rectf.top + guidView.getMeasuredHeight();
        }

        private int[] point = new int[] { 0, 0 };

        @Override
        protected void onDraw(Canvas canvas) {
            // point[0] is still 0 until a location has been read, so the rectangle is recomputed
            // on each draw while the target's x is 0.
            if (point[0] == 0) {
                initRectF();
            }

            canvas.drawColor(0x80000000);

            // Cut a transparent rounded hole over the guided view
            paint.setXfermode(null);
            paint.setXfermode(porterDuffXfermode);
            paint.setColor(Color.WHITE);

            // Drawn with DST_OUT over the dim fill, this rounded rectangle clears the dimming
            // above the target.
            canvas.drawRoundRect(rectf, margins, margins, paint);
        }
    }

    class MyViewGroup extends ViewGroup {
        private MyView myView;
        private TextView textView;
        private Rect statusBarRect = new Rect();
        private int[] point = new int[] { 0, 0 };

        public MyViewGroup(Context context) {
            super(context);
            myView = new MyView(context);
            addView(myView);

            textView = new TextView(context);
            textView.setTextColor(Color.WHITE);
            textView.setText(R.string.guid_settings);
            textView.setTextSize(14f);
            addView(textView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // MyView gets the group's own specs, so it covers the whole group.
            myView.measure(widthMeasureSpec, heightMeasureSpec);
            // The text is 20dp narrower than the group, matching the 10dp left margin applied in
            // layout: a 1080 px group at density 3 gives 1020 px.
            int width = (int) (getMeasuredWidth() - 20f * getResources().getDisplayMetrics().density);
            textView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Children are placed only when the group's bounds change; onDraw covers the case
            // where the target's location was not yet known.
            if (changed) {
                initRectF();
            }
        }

        private void initRectF() {
            myView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());

            guidView.getLocationInWindow(point);

            SettingsGuidDialog.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(statusBarRect);

            int margins = (int) (10 * getResources().getDisplayMetrics().density);
            // The text sits half a margin below the target. For example, a target at window y 400,
            // a frame top of 75, a height of 150 and a 30 px margin give 400-75+150+15 = 490.
            int top = point[1] - statusBarRect.top + guidView.getMeasuredHeight() + margins / 2;

            textView.layout(margins, top, margins + textView.getMeasuredWidth(), top + textView.getMeasuredHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (point[0] == 0) {
                initRectF();
                // Redraws in 100 ms, so layout is retried until a nonzero x location is read.
                postInvalidateDelayed(100);
            }
        };
    }

    private View guidView;

    public SettingsGuidDialog(Context context, View view) {
        super(context, R.style.MyDialogGuid);

        this.guidView = view;
        // Back cannot close the overlay; onTouchEvent handles dismissal instead.
        setCancelable(false);

        MyViewGroup viewGroup = new MyViewGroup(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        viewGroup.setLayoutParams(layoutParams);
        setContentView(viewGroup);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dismiss();
        return super.onTouchEvent(event);
    }

}
