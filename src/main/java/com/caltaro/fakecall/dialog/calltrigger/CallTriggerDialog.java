/*
 * Shows a titleless dialog of five toggle buttons, each picking one call trigger, and sends the
 * choice back to the activity that started it. onCreate loads a CallConfig from the intent extras,
 * gives each button a listener, and sizes the title and buttons to the screen width. When any
 * button changes, its listener writes that button's trigger constant into the shared settings and
 * calls returnResult. returnResult packs the whole config into a result intent and finishes, so
 * the first tap closes the dialog. No other config field is changed here.
 */
package com.caltaro.fakecall.dialog.calltrigger;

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

public class CallTriggerDialog extends Activity {
	/**
	 * Buttons in display order, kept together so the rendering loop can give each the same size
	 * and font.
	 */
	private ToggleButton[] toggleButtons;
	/**
	 * Config received from the caller; the listeners edit it and returnResult sends it back.
	 */
	private CallConfig settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android refuses window features that are
		// requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_calltriger);

		// SETTINGS
		if (settings == null)
			settings = new CallConfig();
		// On a fresh instance settings is still null, so a new CallConfig is made and then filled
		// from the extras the caller passed in.
		settings.fromBundle(getIntent().getExtras());

		// BUTTON INIT
		ToggleButton buttonTime = (ToggleButton) findViewById(R.id.dialogCtButtonTime);
		ToggleButton buttonDate = (ToggleButton) findViewById(R.id.dialogCtButtonDate);
		ToggleButton buttonShake = (ToggleButton) findViewById(R.id.dialogCtButtonShake);
		ToggleButton buttonWhistle = (ToggleButton) findViewById(R.id.dialogCtButtonWhistle);
		ToggleButton buttonWearable = (ToggleButton) findViewById(R.id.dialogCtButtonWearable);

		// BUTTON GROUP
		toggleButtons = new ToggleButton[] { buttonTime, buttonDate,
				buttonShake, buttonWhistle, buttonWearable };

		// isChecked is ignored, so turning a button either on or off selects its trigger and
		// closes the dialog.
		buttonTime.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				settings.callTrigger = CallConfig.TRIGGER_TIME;
				returnResult();
			}
		});
		buttonDate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				settings.callTrigger = CallConfig.TRIGGER_DATE;
				returnResult();
			}
		});
		buttonShake.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				settings.callTrigger = CallConfig.TRIGGER_SHAKE;
				returnResult();
			}
		});
		buttonWhistle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				settings.callTrigger = CallConfig.TRIGGER_WHISTLE;
				returnResult();
			}
		});
		buttonWearable
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						settings.callTrigger = CallConfig.TRIGGER_WEARABLE;
						returnResult();
					}
				});

		// RENDERING
		Resources res = getResources();
		// Ratio of this screen's width to the prototype layout width; the float casts stop the
		// division from truncating. For example, 1080 over 720 gives 1.5, so prototype sizes grow
		// by half.
		float appScale = ((float) MainActivity.getScreenWidth() / (float) res
				.getInteger(R.integer.prototype_screen_width));
		// The int cast truncates: a prototype height of 85 at scale 1.5 is 127.5, which gives 127
		// px.
		int buttonHeight = (int) (res
				.getInteger(R.integer.prototype_dialog_button_height) * appScale);

		// TITLE
		TextView title = (TextView) findViewById(R.id.dialogCtTitle);
		// COMPLEX_UNIT_PX makes the scaled value raw pixels, so the text grows in step with the
		// scaled layout rather than with the user's font setting.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				res.getInteger(R.integer.prototype_dialog_fontsize) * appScale);
		title.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				(int) (res.getInteger(R.integer.prototype_dialog_title_height) * appScale)));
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
	public void returnResult() {
		// This intent only carries the extras back through setResult; it is never started.
		Intent returnIntent = new Intent(this, MainActivity.class);
		returnIntent.putExtras(settings.toBundle());
		// The result has to be set before finish so the caller receives it along with RESULT_OK.
		setResult(RESULT_OK, returnIntent);

		finish();
	}

	/**
	 * Only calls the superclass; no state is refreshed when the dialog becomes visible again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}
}
