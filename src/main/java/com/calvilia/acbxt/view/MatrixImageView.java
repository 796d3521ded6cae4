/*
 * An ImageView that pans its image with one finger and pinch-zooms it with two, using an image
 * matrix; a quick second tap zooms in around the tapped point. Touch handling rebuilds the matrix
 * from savedMatrix plus the gesture's offset or scale. fixPosition runs on every draw and when a
 * gesture ends, keeping the image scaled to cover the view with no empty border. mode records
 * whether moves drag, zoom or are ignored.
 */
package com.calvilia.acbxt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.ImageView;

public class MatrixImageView extends ImageView {

	// 这三个变量为状态值
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final int NONE = 0;

	// Matrix有9格
	private Matrix matrix = new Matrix();
	/**
	 * Holds the matrix from the gesture's start; each move is applied to a copy of it, so moves
	 * don't add up.
	 */
	private Matrix savedMatrix = new Matrix();

	private int mode = NONE; // 默认为无状态
	/**
	 * The touch point at ACTION_DOWN, used as the origin for drag offsets.
	 */
	private PointF start = new PointF();
	private PointF mid = new PointF();// 最后一次缩放的中点
	private float oldDist = 1f;// 最后一次缩放开始时两指间的距离

	public MatrixImageView(Context context) {
		this(context, null, 0);
	}

	public MatrixImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MatrixImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		fixPosition();
		super.onDraw(canvas);
	}

	/**
	 * Order matters: translation is capped at 0, scale is raised to cover, then the right and
	 * bottom edges are pulled to the view edge.
	 */
	private void fixPosition() {
		// Matrix有9格
		float v[] = new float[9];
		matrix.getValues(v);
		Rect rect = getDrawable().getBounds();

		// 固定x,y轴位移
		if (v[Matrix.MTRANS_X] > 0) {
			v[Matrix.MTRANS_X] = 0;
		}
		if (v[Matrix.MTRANS_Y] > 0) {
			v[Matrix.MTRANS_Y] = 0;
		}

		// 固定缩放比
		if (rect.width() * v[Matrix.MSCALE_X] < getMeasuredWidth()) {
			// For example, a 200 px wide drawable in a 400 px view gets a scale of 2.
			v[Matrix.MSCALE_X] = getMeasuredWidth() * 1.0f / rect.width();
		}
		if (rect.height() * v[Matrix.MSCALE_Y] < getMeasuredHeight()) {
			v[Matrix.MSCALE_Y] = getMeasuredHeight() * 1.0f / rect.height();
		}

		// 保持xy比例一致
		if (v[Matrix.MSCALE_X] > v[Matrix.MSCALE_Y]) {
			v[Matrix.MSCALE_Y] = v[Matrix.MSCALE_X];
		} else {
			v[Matrix.MSCALE_X] = v[Matrix.MSCALE_Y];
		}

		// 固定位移
		float scaledW = rect.width() * v[Matrix.MSCALE_X], scaledH = rect.height() * v[Matrix.MSCALE_Y];
		// For example, with a 400 px view and a 600 px scaled width, a translation of -300 ends
		// the image at 300 px, so it becomes -200.
		if ((v[Matrix.MTRANS_X] + scaledW) < getMeasuredWidth()) {
			v[Matrix.MTRANS_X] = getMeasuredWidth() - scaledW;
		}
		if ((v[Matrix.MTRANS_Y] + scaledH) < getMeasuredHeight()) {
			v[Matrix.MTRANS_Y] = getMeasuredHeight() - scaledH;
		}

		matrix.setValues(v);
		setImageMatrix(matrix);
	}

	private long lastKeyUpTime = 0L;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		// 手指按下
		case MotionEvent.ACTION_DOWN:
			matrix.set(getImageMatrix());
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;// 拖动状态
			break;

		// 松开
		case MotionEvent.ACTION_UP:
			// A second release within 300 ms of the previous one counts as a double tap.
			if (System.currentTimeMillis() - lastKeyUpTime < 300) {
				float v[] = new float[9];
				matrix.getValues(v);
				// Converts the tap into drawable coordinates, which are then scaled by 1.3 and
				// placed at the view's centre.
				float mX = (event.getX() - v[Matrix.MTRANS_X]) / v[Matrix.MSCALE_X];
				float mY = (event.getY() - v[Matrix.MTRANS_Y]) / v[Matrix.MSCALE_Y];
				v[Matrix.MSCALE_X] *= 1.3;
				v[Matrix.MSCALE_Y] *= 1.3;
				if (v[Matrix.MSCALE_X] > 2) {
					v[Matrix.MSCALE_X] = 0;
				}
				if (v[Matrix.MSCALE_Y] > 2) {
					v[Matrix.MSCALE_Y] = 0;
				}
				mX *= v[Matrix.MSCALE_X];
				mY *= v[Matrix.MSCALE_Y];
				v[Matrix.MTRANS_X] = getMeasuredWidth() / 2 - mX;
				v[Matrix.MTRANS_Y] = getMeasuredHeight() / 2 - mY;
				matrix.setValues(v);
				// Reset so that a third quick tap starts a new pair instead of zooming again.
				lastKeyUpTime = 0;
				fixPosition();
				mode = NONE;
			} else {
				lastKeyUpTime = System.currentTimeMillis();
				fixPosition();
				mode = NONE;
			}
			break;

		// 又一根手指放在屏幕上时
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Zoom starts only when the fingers are over 10 px apart, since the distance ratio
			// swings widely when they are closer.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;

		// 触摸取消或多点触摸中有手指离开屏幕时
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_UP:
			fixPosition();
			mode = NONE;
			break;

		// 手指在屏幕上移动时
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// The ratio is taken against the starting distance, so going from 100 px to
					// 150 px scales by 1.5 around the starting midpoint.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}

		// 重绘视图
		setImageMatrix(matrix);
		// Consuming every event keeps the later MOVE and UP events arriving.
		return true;
	}

	// 求前两个触点之间的距离
	private float spacing(MotionEvent event) {
		// x轴正半轴往右，y轴正半轴往下
		float x = event.getX(0) - event.getX(1);
		// Reads pointer indices 0 and 1, so it is called only on events with at least two
		// pointers.
		float y = event.getY(0) - event.getY(1);

		return FloatMath.sqrt(x * x + y * y);
	}

	// 设定中点
	private void midPoint(PointF point, MotionEvent event) {
		// x轴正半轴往右，y轴正半轴往下
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
}
