/*
 * Shows a titleless dialog of four toggle buttons for choosing where the caller's photo comes
 * from, and returns that choice. onCreate reads a CallConfig from the intent extras, attaches one
 * listener per button and scales the title and buttons from prototype sizes to the screen width.
 * Each listener sets photoSource and calls returnResult. returnResult puts the full config into a
 * result intent and finishes, so a single tap ends the dialog.
 */
package com.caltaro.fakecall.dialog.choosephoto;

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

public class ChoosePhotoDialog extends Activity {

	private ToggleButton[] toggleButtons;
	private CallConfig settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// SETTINGS
		if (settings == null)
			settings = new CallConfig();
		// settings is null on a new instance, so a fresh CallConfig is filled from the caller's
		// extras. This step needs no views, so it can run before setContentView.
		settings.fromBundle(getIntent().getExtras());

		setContentView(R.layout.dialog_choosephoto);

		// BUTTON INIT
		ToggleButton buttonCamera = (ToggleButton) findViewById(R.id.dialogChpButtonCamera);
		ToggleButton buttonGallery = (ToggleButton) findViewById(R.id.dialogChpButtonGallery);
		ToggleButton buttonContacts = (ToggleButton) findViewById(R.id.dialogChpButtonContacts);
		ToggleButton buttonNone = (ToggleButton) findViewById(R.id.dialogChpButtonNone);

		// BUTTON GROUP
		toggleButtons = new ToggleButton[] { buttonCamera, buttonGallery,
				buttonContacts, buttonNone };

		// The checked state is ignored, so any change to the button selects the camera and
		// finishes the dialog.
		buttonCamera.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				settings.photoSource = CallConfig.PHOTO_CAMERA;
				returnResult();
			}
		});

		buttonGallery.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				settings.photoSource = CallConfig.PHOTO_GALLERY;
				returnResult();
			}
		});

		buttonContacts
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						settings.photoSource = CallConfig.PHOTO_CONTACTS;
						returnResult();
					}
				});

		buttonNone.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The None button stores PHOTO_DEFAULT; it has no source constant of its own.
				settings.photoSource = CallConfig.PHOTO_DEFAULT;
				returnResult();
			}
		});

		// RENDERING
		Resources res = getResources();
		// Scale from prototype width to screen width, computed in float. For example, 720 over 720
		// gives 1.0, so prototype sizes are used unchanged.
		float appScale = ((float) MainActivity.getScreenWidth() / (float) res
				.getInteger(R.integer.prototype_screen_width));
		int buttonHeight = (int) (res
				.getInteger(R.integer.prototype_dialog_button_height) * appScale);
		// TITLE
		TextView title = (TextView) findViewById(R.id.dialogChpTitle);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				res.getInteger(R.integer.prototype_dialog_fontsize) * appScale);
		title.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				(int) (res.getInteger(R.integer.prototype_dialog_title_height) * appScale)));
		// Every button gets the same scaled height and the same font size.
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
		// The intent is only a carrier for the extras returned through setResult.
		Intent returnIntent = new Intent(this, MainActivity.class);
		returnIntent.putExtras(settings.toBundle());
		// setResult has to come before finish, or the caller gets no data.
		setResult(RESULT_OK, returnIntent);

		finish();
	}

	/**
	 * Only calls the superclass.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

}
