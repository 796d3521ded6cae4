/*
 * A composite picker whose five NumberPickers for year, month, day, hour and minute all read from
 * one Calendar. Each spinner change moves that Calendar by exactly one unit of its field.
 * updateSpinners then copies every field back to the spinners, so a carry such as 23:59 to 00:00
 * of the next day shows up everywhere. setDate and getTimeInMillis write and read the same
 * Calendar, and setFormat hides each spinner whose letter is missing.
 */
package com.calvilia.acbxt.view;

import android.content.Context;
import android.content.res.Configuration;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.calvilia.acbxt.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class DateTimePicker extends FrameLayout {

	private static final int DEFAULT_START_YEAR = 1900;
	private static final int DEFAULT_END_YEAR = 2100;

	private final NumberPicker mMinuteSpinner;
	private final NumberPicker mHourSpinner;
	private final NumberPicker mDaySpinner;
	private final NumberPicker mMonthSpinner;
	private final NumberPicker mYearSpinner;

	private Locale mCurrentLocale;
	private int mNumberOfMonths;
	private String[] mShortMonths;
	private Calendar mCurrentDate;

	/**
	 * Case matters here: 'M' is the month and 'm' the minute, and 'h' controls the 0-23 hour
	 * spinner. For example, "yMd" hides both time spinners.
	 */
	public void setFormat(String format) {
		setViewVisibility(mYearSpinner, format.indexOf('y') != -1);
		setViewVisibility(mMonthSpinner, format.indexOf('M') != -1);
		setViewVisibility(mDaySpinner, format.indexOf('d') != -1);
		setViewVisibility(mHourSpinner, format.indexOf('h') != -1);
		setViewVisibility(mMinuteSpinner, format.indexOf('m') != -1);
	}

	private void setViewVisibility(View v, boolean visible) {
		if (visible) {
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
	}

	public DateTimePicker(Context context) {
		this(context, null, 0);
	}

	public DateTimePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DateTimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// This runs before mCurrentDate is set, so it builds mShortMonths from a fresh Calendar;
		// the month labels below depend on that array.
		setCurrentLocale(Locale.getDefault());
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.date_time_picker, this, true);

		mDaySpinner = (NumberPicker) findViewById(R.id.day);
		mDaySpinner.setFormatter(NumberPicker.getTwoDigitFormatter());
		mDaySpinner.setOnValueChangedListener(onChangeListener);

		mMonthSpinner = (NumberPicker) findViewById(R.id.month);
		mMonthSpinner.setFormatter(NumberPicker.getTwoDigitFormatter());
		mMonthSpinner.setOnValueChangedListener(onChangeListener);

		mYearSpinner = (NumberPicker) findViewById(R.id.year);
		mYearSpinner.setOnValueChangedListener(onChangeListener);

		mHourSpinner = (NumberPicker) findViewById(R.id.hour);
		mHourSpinner.setFormatter(NumberPicker.getTwoDigitFormatter());
		mHourSpinner.setOnValueChangedListener(onChangeListener);

		mMinuteSpinner = (NumberPicker) findViewById(R.id.minute);
		mMinuteSpinner.setFormatter(NumberPicker.getTwoDigitFormatter());
		mMinuteSpinner.setOnValueChangedListener(onChangeListener);

		mCurrentDate = Calendar.getInstance();

		mYearSpinner.setMinValue(DEFAULT_START_YEAR);
		mYearSpinner.setMaxValue(DEFAULT_END_YEAR);
		// Labels are cleared before the range changes and set again afterwards, so the array
		// always matches Calendar's 0-11 month values.
		mMonthSpinner.setDisplayedValues(null);
		mMonthSpinner.setMinValue(Calendar.JANUARY);
		mMonthSpinner.setMaxValue(Calendar.DECEMBER);
		String[] displayedValues = Arrays.copyOfRange(mShortMonths, mMonthSpinner.getMinValue(),
				mMonthSpinner.getMaxValue() + 1);
		mMonthSpinner.setDisplayedValues(displayedValues);
		mHourSpinner.setMaxValue(23);
		mHourSpinner.setMinValue(0);
		mMinuteSpinner.setMaxValue(59);
		mMinuteSpinner.setMinValue(0);
		updateSpinners();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setCurrentLocale(newConfig.locale);
		// Gives one label per month, matching the 0-11 range set in the constructor.
		mMonthSpinner.setDisplayedValues(mShortMonths);
	}

	private void updateSpinners() {
		mMinuteSpinner.setValue(mCurrentDate.get(Calendar.MINUTE));
		mHourSpinner.setValue(mCurrentDate.get(Calendar.HOUR_OF_DAY));
		mMonthSpinner.setValue(mCurrentDate.get(Calendar.MONTH));
		mYearSpinner.setValue(mCurrentDate.get(Calendar.YEAR));
		mDaySpinner.setMinValue(1);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(mCurrentDate.getTimeInMillis());
		int day = mCurrentDate.get(Calendar.DAY_OF_MONTH);
		// Before the 15th, the day maximum comes from the previous month's length; otherwise it
		// comes from this month's. For example, the 10th of March gives 28 or 29 and the 20th of
		// April gives 30. getDay expects months 1-12, hence the +1.
		if (day < 15) {
			c.add(Calendar.MONTH, -1);
			int days = getDay(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
			mDaySpinner.setMaxValue(days);
		} else {
			mDaySpinner.setMaxValue(getDay(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1));
		}
		// Set once the range fits the date, so the spinner does not clamp it to the old maximum.
		mDaySpinner.setValue(day);
	}

	public void setDate(long time) {
		mCurrentDate.setTimeInMillis(time);
		updateSpinners();
	}

	public long getTimeInMillis() {
		return mCurrentDate.getTimeInMillis();
	}

	private void setCurrentLocale(Locale locale) {
		// The same locale leaves the Calendar and the labels as they are.
		if (locale.equals(mCurrentLocale)) {
			return;
		}
		mCurrentLocale = locale;
		// The Calendar is rebuilt for the new locale at the same instant, so the chosen time is
		// kept.
		mCurrentDate = getCalendarForLocale(mCurrentDate, locale);
		mNumberOfMonths = mCurrentDate.getActualMaximum(Calendar.MONTH) + 1;
		mShortMonths = new String[mNumberOfMonths];
		for (int i = 0; i < mNumberOfMonths; i++) {
			mShortMonths[i] = DateUtils.getMonthString(Calendar.JANUARY + i, DateUtils.LENGTH_MEDIUM);
		}
	}

	/**
	 * The first call, from the constructor, passes null and gets a fresh Calendar at the current
	 * time.
	 */
	private Calendar getCalendarForLocale(Calendar oldCalendar, Locale locale) {
		if (oldCalendar == null) {
			return Calendar.getInstance(locale);
		} else {
			final long currentTimeMillis = oldCalendar.getTimeInMillis();
			Calendar newCalendar = Calendar.getInstance(locale);
			newCalendar.setTimeInMillis(currentTimeMillis);
			return newCalendar;
		}
	}

	private NumberPicker.OnValueChangeListener onChangeListener = new NumberPicker.OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// A normal step is +1 or -1, but a wrap jumps the other way. Minute 59 to 0 gives -59
			// and counts as forward, while 0 to 59 gives +59 and counts as backward. Each callback
			// therefore adds or removes exactly one unit.
			int offset = newVal - oldVal;

			if (picker == mDaySpinner) {
				if (offset == 1 || offset < -1) {
					// Calendar.add carries into larger fields, so the 31st of January plus one day
					// becomes the 1st of February.
					mCurrentDate.add(Calendar.DAY_OF_MONTH, 1);
				} else {
					mCurrentDate.add(Calendar.DAY_OF_MONTH, -1);
				}
			} else if (picker == mMonthSpinner) {
				if (offset == 1 || offset < -1) {
					mCurrentDate.add(Calendar.MONTH, 1);
				} else {
					mCurrentDate.add(Calendar.MONTH, -1);
				}
			} else if (picker == mYearSpinner) {
				if (offset == 1 || offset < -1) {
					mCurrentDate.add(Calendar.YEAR, 1);
				} else {
					mCurrentDate.add(Calendar.YEAR, -1);
				}
			} else if (picker == mHourSpinner) {
				if (offset == 1 || offset < -1) {
					mCurrentDate.add(Calendar.HOUR_OF_DAY, 1);
				} else {
					mCurrentDate.add(Calendar.HOUR_OF_DAY, -1);
				}
			} else if (picker == mMinuteSpinner) {
				if (offset == 1 || offset < -1) {
					mCurrentDate.add(Calendar.MINUTE, 1);
				} else {
					mCurrentDate.add(Calendar.MINUTE, -1);
				}
			} else {
				throw new IllegalArgumentException();
			}

			// Updates all five spinners, including the day range, after any carry.
			updateSpinners();
		}
	};

	private int getDay(int year, int month) {
		int day;
		switch (month) {
		case 2: // 2月闰年29天
			// Century years must divide by 400 and other years by 4, so 1900 gives 28 while 2000
			// and 1996 give 29.
			day = ((((year % 100) == 0 && (year % 400) == 0) || ((year % 100) != 0 && (year % 4) == 0)) ? 29 : 28);
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			day = 30;
			break;
		default:
			day = 31;
			break;
		}
		return day;
	}

}
