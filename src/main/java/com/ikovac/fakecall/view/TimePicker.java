/*
 * Lays out three NumberPickers side by side with equal weight, for hours 0 to 23 and for minutes
 * and seconds 0 to 59. Plain getters and setters work directly on their values. The 12-hour view
 * changes only how the hour is displayed, never the value that is stored.
 */
package com.ikovac.fakecall.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Picks a time of day to the second: hour, minute and second side by side. In the 12-hour view
 * the hours read 12 AM to 11 PM; getCurrentHour always gives the hour of the day, 0 to 23.
 */
public class TimePicker extends LinearLayout {

	private final NumberPicker hour, minute, second;

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		hour = addPicker(context, 23);
		minute = addPicker(context, 59);
		second = addPicker(context, 59);
	}

	private NumberPicker addPicker(Context context, int max) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(0);
		picker.setMaxValue(max);
		// A width of 0 with weight 1 splits the row into three equal parts.
		addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return picker;
	}

	public void setIs24HourView(boolean is24HourView) {
		// Example: 0 shows (0+11)%12+1 = 12 AM, 12 shows 12 PM, 13 shows (24%12)+1 = 1 PM; a null
		// formatter shows the raw number.
		hour.setFormatter(is24HourView ? null
				: value -> ((value + 11) % 12 + 1) + (value < 12 ? " AM" : " PM"));
	}

	/**
	 * These setters unbox their argument, so a null value throws NullPointerException.
	 */
	public void setCurrentHour(Integer value) {
		hour.setValue(value);
	}

	public void setCurrentMinute(Integer value) {
		minute.setValue(value);
	}

	public void setCurrentSecond(Integer value) {
		second.setValue(value);
	}

	public Integer getCurrentHour() {
		return hour.getValue();
	}

	public Integer getCurrentMinute() {
		return minute.getValue();
	}

	public Integer getCurrentSeconds() {
		return second.getValue();
	}
}
