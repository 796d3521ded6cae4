/*
 * Holds shared constants: two timing values, input patterns for phone numbers and four-digit
 * codes, a default map position and zoom, JSON keys, a broadcast action, an audio file name and a
 * device type code.
 */
package com.calvilia.acbxt;

import android.annotation.SuppressLint;

@SuppressLint("SdCardPath")
public class Constants {
	/** 加速度最长差时 */
	public static final long ACC_TIMEOUT = 2 * 60;
	/** 预约加速最小间隔时间 */
	public static final int ACC_FREQUENT = 21 * 60 + 42;
	
	/**
	 * Used with String.matches, so the whole input must fit: a 1, one character from the class,
	 * then nine digits, e.g. 13812345678 (11 characters).
	 */
	public static final String REG_PHONE = "^1[3|4|5|8]\\d{9}";
	/**
	 * Exactly four digits under String.matches: 1234 passes, 123 and 12345 fail.
	 */
	public static final String REG_CAPTCHA = "\\d{4}";
	
	/** 默认纬度 */
	public static final double DEFAULT_LATITUDE = 22.545178;
	/** 默认经度 */
	public static final double DEFAULT_LONGITUDE = 113.42206;
	public static final float DEFAULT_LEVEL = 12.0f;
	
	public static final String KEY_ALL_LASTPOSITION = "KEY_ALL_LASTPOSITION";
	
	/** 查询所有车辆多少次取一次lastPosition */
	public static final int DO_ALL_LASTPOSITION_COUNT = 10;
	
	public static final String JSON_TITLE = "title";
	public static final String JSON_BEGINTIME = "begintime";
	public static final String JSON_ENDTIME = "endtime";
	public static final String JSON_FILEPATH = "filepath";
	
	/** 连接变化 */
	public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	
	/** 录音文件名 */
	public static final String AUDIONAME = "di.wav";
	
	public static final String DEV_TYPE_ZJ210 = "D";
	
}
