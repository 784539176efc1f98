/*
 * Takes a whole number of seconds typed by the user and returns it as milliseconds in the caller's
 * CallConfig. onCreate reads the upper limit from resources, loads the config from the intent
 * extras, and sizes the title, input and OK button to the screen width. onClick checks the entered
 * number and either finishes with the result or shows a toast saying why the input was rejected.
 * onStart clears the input each time the dialog is shown.
 */
package com.caltaro.fakecall.dialog.picktime;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.caltaro.fakecall.CallConfig;
import com.caltaro.fakecall.MainActivity;
import com.caltaro.fakecall.R;

public class CustomTimeDialog extends Activity implements
		android.view.View.OnClickListener {

	// INTENT ARGUMENTS
	private CallConfig settings;
	// EDITED COMPONENT
	private EditText input;
	// LIMIT VALUE
	private int maxSeconds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_customtime);

		// INIT
		Resources res = getResources();
		// Inclusive upper bound for the entered seconds, read once per creation.
		maxSeconds = res.getInteger(R.integer.dialog_customtime_maxseconds);

		// SETTINGS
		if (settings == null)
			settings = new CallConfig();
		settings.fromBundle(getIntent().getExtras());

		// EDITED COMPONENT
		input = (EditText) findViewById(R.id.dialogCustomTimeTextView);

		// BUTTON
		Button button = (Button) findViewById(R.id.dialogCustomTimeButtonOk);
		// The activity itself handles the OK click.
		button.setOnClickListener(this);

		// RENDERING
		float appScale = ((float) MainActivity.getScreenWidth() / (float) res
				.getInteger(R.integer.prototype_screen_width));
		int buttonHeight = (int) (res
				.getInteger(R.integer.prototype_dialog_button_height) * appScale);
		// TITLES
		TextView title = (TextView) findViewById(R.id.dialogCustomTimeTitle);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				res.getInteger(R.integer.prototype_dialog_fontsize) * appScale);
		title.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				(int) (res.getInteger(R.integer.prototype_dialog_title_height) * appScale)));
		// INPUT
		input.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				res.getInteger(R.integer.prototype_dialog_fontsize) * appScale);
		// The input field takes the scaled button height so it lines up with the dialog's buttons.
		input.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				buttonHeight));
		// BUTTON
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, res
				.getInteger(R.integer.prototype_dialog_buttonok_fontsize)
				* appScale);

	}

	@Override
	public void onClick(View v) {
		// Stays null on success; any value assigned below means the input was rejected, and it is
		// shown as a toast at the end.
		String message = null;
		try {
			// Empty or non-numeric text, or a number outside the int range, makes parseInt throw,
			// and the catch reports it as invalid.
			int value = Integer.parseInt(input.getText().toString());
			if (value <= 0) {
				message = getResources().getString(
						R.string.toast_customtime_valuetoolow);
			} else if (value > maxSeconds) {
				// The limit is appended so the user can see it; for example, a maximum of 300
				// yields the too-high text followed by " 300".
				message = getResources().getString(
						R.string.toast_customtime_valuetoohigh)
						+ " " + maxSeconds;
			} else {
				// Converts seconds to milliseconds: 90 becomes 90000. The checks above keep the
				// value between 1 and maxSeconds.
				settings.triggerTime = (value * 1000);

				Intent returnIntent = new Intent(this, MainActivity.class);
				returnIntent.putExtras(settings.toBundle());

				setResult(RESULT_OK, returnIntent);

				finish();
			}
		} catch (Exception exc) {
			message = getResources().getString(
					R.string.toast_customtime_valueinvalid);
		}

		// Only a rejected input reaches this point with a message; a success has already called
		// finish.
		if (message != null) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Clears the text each time the dialog becomes visible, so a value left from an earlier
		// use is not shown.
		input.setText(null);
	}
}
