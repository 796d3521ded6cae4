/*
 * An ImageView that shows only the left part of its image, with a width set by rssi out of 60;
 * setRssi changes the value and redraws.
 */
package com.calvilia.acbxt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BluetoothView extends ImageView {

	private int rssi;

	public BluetoothView(Context context) {
		this(context, null, 0);
	}

	public BluetoothView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BluetoothView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Uses integer math: rssi 30 on a 120 px view keeps 60 px, and 0 shows nothing.
	 */
	@Override
	public void draw(Canvas canvas) {
		// 按信号强度裁剪显示宽度
		canvas.clipRect(0, 0, getMeasuredWidth() * rssi / 60, getMeasuredHeight());
		super.draw(canvas);
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
		postInvalidate();
	}
}
