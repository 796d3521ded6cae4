/*
 * Draws the image, then a 1 px outline along its left, top and right edges with rounded top
 * corners of 5 dp radius, leaving the bottom edge open.
 */
package com.calvilia.acbxt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.calvilia.acbxt.R;

/**
 * 设置圆角ImageView, 有边界
 */
public class RoundCornerImageView extends ImageView
{

	private Paint paint = new Paint();
	private RectF oval;
	
	public RoundCornerImageView(Context context)
	{
		this(context, null, 0);
	}

	public RoundCornerImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public RoundCornerImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		paint.setColor(getResources().getColor(R.color.div_blue));
		paint.setStrokeWidth(1);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		oval = new RectF();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		// The side lines start below this radius and the top line stops short of it, so the corner
		// arcs join them.
		float radius = 5.0f * getResources().getDisplayMetrics().density;
		canvas.drawLine(0, radius, 0, height, paint);
		canvas.drawLine(radius, 0, width - radius, 0, paint);
		canvas.drawLine(width - 1, radius, width - 1, height, paint);

		oval.left = 1;
		oval.top = 1;
		oval.right = radius * 2 - 1;
		oval.bottom = radius * 2 - 1;
		// Start 180 with sweep 90 traces the top-left corner; ovals are inset by 1 px so the
		// stroke stays inside the view.
		canvas.drawArc(oval, 180, 90, false, paint);
		
		oval.left = width - radius * 2 + 1;
		oval.top = 1;
		oval.right = width - 1;
		oval.bottom = radius * 2 - 1;
		// Start 270 with sweep 90 traces the top-right corner.
		canvas.drawArc(oval, 270, 90, false, paint);
	}
}
