/*
 * Lets the user pick a future date and time for the call, and returns it as epoch milliseconds
 * inside the caller's CallConfig. onCreate loads the config from the intent extras, finds the date
 * and time pickers and scales the titles and the OK button. onStart resets both pickers to the
 * current moment. The activity is its own click listener: onClick builds a Calendar from the
 * pickers, accepts it only if isInFuture holds, and then sets the result and finishes; otherwise
 * it shows a toast and stays open.
 */
package com.caltaro.fakecall.dialog.pickdate;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.ikovac.fakecall.view.TimePicker;
import com.caltaro.fakecall.CallConfig;
import com.caltaro.fakecall.MainActivity;
import com.caltaro.fakecall.R;

import java.util.Calendar;

public class PickDateDialog extends Activity implements
		android.view.View.OnClickListener {

	private TimePicker timePicker;
	private DatePicker datePicker;
	/**
	 * Config received from the caller; only triggerDate is written here before it is sent back.
	 */
	private CallConfig settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_date);

		// Settings
		if (settings == null)
			settings = new CallConfig();
		// A new instance has a null settings field, so a fresh CallConfig is filled from the
		// extras.
		settings.fromBundle(getIntent().getExtras());

		// Init Data & Time picker
		datePicker = (DatePicker) findViewById(R.id.dialogDateDatePicker);
		timePicker = (TimePicker) findViewById(R.id.dialogDateTimePicker);
		// The time picker shows 24-hour time; getCurrentHour is the HOUR_OF_DAY in either view.
		timePicker.setIs24HourView(true);

		// RENDERING
		Resources res = getResources();

		Button button = (Button) findViewById(R.id.dialogDateButtonOk);
		// The activity itself handles the OK click in onClick.
		button.setOnClickListener(this);

		float appScale = ((float) MainActivity.getScreenWidth() / (float) res
				.getInteger(R.integer.prototype_screen_width));
		// TITLES
		TextView dateTitle = (TextView) findViewById(R.id.dialogDateTitle);
		dateTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				res.getInteger(R.integer.prototype_dialog_fontsize) * appScale);
		dateTitle.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				(int) (res.getInteger(R.integer.prototype_dialog_title_height) * appScale)));

		TextView timeTitle = (TextView) findViewById(R.id.dialogTimeTitle);
		timeTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				res.getInteger(R.integer.prototype_dialog_fontsize) * appScale);
		timeTitle.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				(int) (res.getInteger(R.integer.prototype_dialog_title_height) * appScale)));

		// The OK button uses its own font size resource rather than the shared dialog font size.
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, res
				.getInteger(R.integer.prototype_dialog_buttonok_fontsize)
				* appScale);

	}

	/**
	 * Returns the chosen date to {@code MainActivity} as result and finishes
	 * activity, or shows a toast if the date is in the past
	 */
	@Override
	public void onClick(View v) {
		// GET DATE
		Calendar calendar = Calendar.getInstance();
		// DatePicker months are zero-based, as Calendar.MONTH expects. set does not touch
		// MILLISECOND, so the built time keeps the milliseconds of the moment the Calendar was
		// created.
		calendar.set(datePicker.getYear(), datePicker.getMonth(),
				datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
				timePicker.getCurrentMinute(), timePicker.getCurrentSeconds());

		// VALIDATE DATE
		if (isInFuture(calendar.getTimeInMillis())) {
			// Stored as epoch milliseconds, the same value that was just checked.
			settings.triggerDate = calendar.getTimeInMillis();

			Intent returnIntent = new Intent(this, MainActivity.class);
			returnIntent.putExtras(settings.toBundle());

			setResult(RESULT_OK, returnIntent);

			finish();
		} else {
			// For a past time nothing is returned; the dialog stays open so the user can adjust
			// the pickers.
			Toast.makeText(this, R.string.toast_date_isfrompast,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * @param dateTime
	 *            In millis
	 * @return true if time/date is set for future and false if it is in past
	 */
	public static boolean isInFuture(long dateTime) {
		// The comparison is strict, so a time exactly equal to now counts as past.
		return dateTime > System.currentTimeMillis();
	}

	@Override
	protected void onStart() {
		// onStart runs each time the activity becomes visible, so the pickers go back to the
		// current date and time, and any earlier choice is lost after the dialog returns from the
		// background.
		super.onStart();
		// Set default date
		Calendar calendar = Calendar.getInstance();
		// The null listener means no change callbacks are fired by this reset.
		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		// Set default time
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		timePicker.setCurrentSecond(calendar.get(Calendar.SECOND));
	}
}
