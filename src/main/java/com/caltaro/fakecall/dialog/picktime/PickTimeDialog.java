/*
 * Offers seven toggle buttons, six fixed delays and a custom option, and returns the chosen delay
 * type in the caller's CallConfig. onCreate reads the config from the intent extras, attaches one
 * listener per button and scales the title and buttons from prototype sizes to the screen width.
 * Each listener writes its own constant into timeType and then calls returnResult. returnResult
 * puts the whole config into a result intent and finishes. Because of that, the first button
 * change ends the dialog, and no other config field is touched here.
 */
package com.caltaro.fakecall.dialog.picktime;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.caltaro.fakecall.CallConfig;
import com.caltaro.fakecall.MainActivity;
import com.caltaro.fakecall.R;

/**
 * Activity for picking call time method. <br>
 * It shows list of possible methods <br>
 * Layout - {@code R.layout.dialog_time}
 */
public class PickTimeDialog extends Activity {

	/**
	 * Buttons in display order, grouped so the rendering loop can size all seven the same way.
	 */
	private ToggleButton[] toggleButtons;
	/**
	 * Config received from the caller; the listeners change only timeType before returnResult
	 * sends it back.
	 */
	private CallConfig settings;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above has to come before this call, or Android rejects it.
		setContentView(R.layout.dialog_time);

		// SETTINGS
		if (settings == null)
			settings = new CallConfig();
		// On a new instance settings is null, so a fresh CallConfig is filled from the caller's
		// extras.
		settings.fromBundle(getIntent().getExtras());

		// BUTTON INIT
		ToggleButton button5sec = (ToggleButton) findViewById(R.id.dialogTimeButton5sec);
		ToggleButton button10sec = (ToggleButton) findViewById(R.id.dialogTimeButton10sec);
		ToggleButton button20sec = (ToggleButton) findViewById(R.id.dialogTimeButton20sec);
		ToggleButton button30sec = (ToggleButton) findViewById(R.id.dialogTimeButton30sec);
		ToggleButton button45sec = (ToggleButton) findViewById(R.id.dialogTimeButton45sec);
		ToggleButton button60sec = (ToggleButton) findViewById(R.id.dialogTimeButton60sec);
		ToggleButton buttonCustom = (ToggleButton) findViewById(R.id.dialogTimeButtonCustom);

		// BUTTON GROUP
		toggleButtons = new ToggleButton[] { button5sec, button10sec,
				button20sec, button30sec, button45sec, button60sec,
				buttonCustom };

		// isChecked is ignored, so any state change, whether on or off, selects this delay and
		// closes the dialog.
		button5sec.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Codes follow button order: 5s 0, 10s 1, 20s 2, 30s 3, 45s 4, 60s 5, custom 6.
				settings.timeType = CallConfig.TIME_5;
				returnResult();
			}
		});

		button10sec.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				settings.timeType = CallConfig.TIME_10;
				returnResult();
			}
		});

		button20sec.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				settings.timeType = CallConfig.TIME_20;
				returnResult();
			}
		});

		button30sec.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				settings.timeType = CallConfig.TIME_30;
				returnResult();
			}
		});

		button45sec.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				settings.timeType = CallConfig.TIME_45;
				returnResult();
			}
		});

		button60sec.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				settings.timeType = CallConfig.TIME_60;
				returnResult();
			}
		});

		buttonCustom.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Custom only records its code and returns. No seconds value is entered here.
				settings.timeType = CallConfig.TIME_CUSTOM;
				// Like the fixed delays, this finishes at once; whatever reads the returned
				// timeType decides what to do with it.
				returnResult();
			}
		});

		// RENDERING
		Resources res = getResources();

		// Ratio of screen width to prototype width, in float so the division keeps its fraction.
		// For example, 540 over 720 gives 0.75, so a 100 px prototype button becomes 75 px.
		float appScale = ((float) MainActivity.getScreenWidth() / (float) res
				.getInteger(R.integer.prototype_screen_width));
		// The cast drops the fraction, so 0.75 times 90 gives 67 px, not 67.5.
		int buttonHeight = (int) (res
				.getInteger(R.integer.prototype_dialog_button_height) * appScale);
		// TITLE
		TextView title = (TextView) findViewById(R.id.dialogTimeTitle);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				res.getInteger(R.integer.prototype_dialog_fontsize) * appScale);
		title.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				(int) (res.getInteger(R.integer.prototype_dialog_title_height) * appScale)));

		// Gives all seven buttons the same scaled height and font size.
		for (int i = 0; i < toggleButtons.length; i++) {
			// BUTTONS
			toggleButtons[i].setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT, buttonHeight));
			toggleButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, res
					.getInteger(R.integer.prototype_dialog_fontsize)
					* appScale);
		}

	}

	/**
	 * Returns the settings to {@code MainActivity} as result and finishes
	 * activity
	 */
	private void returnResult() {
		// The intent only carries the extras back through setResult; it is never started as an
		// activity.
		Intent returnIntent = new Intent(this, MainActivity.class);
		returnIntent.putExtras(settings.toBundle());
		// Set before finish so the caller receives RESULT_OK with the updated config.
		setResult(RESULT_OK, returnIntent);

		finish();
	}

	/**
	 * Only calls the superclass; the buttons are not reset when the dialog becomes visible again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}
}
