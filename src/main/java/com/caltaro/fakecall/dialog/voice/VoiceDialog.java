/*
 * Offers three toggle buttons that choose how the fake call's voice is supplied: by recording,
 * from a gallery file, or none. It reads the CallConfig from the launching intent's extras. A
 * checked-state change on any button sets voiceType to the matching constant and immediately
 * returns the whole config to the caller with RESULT_OK, closing the dialog. The rest of onCreate
 * scales the title and buttons in proportion to the screen width.
 */
package com.caltaro.fakecall.dialog.voice;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.caltaro.fakecall.MainActivity;
import com.caltaro.fakecall.R;
import com.caltaro.fakecall.CallConfig;

public class VoiceDialog extends Activity {

  private ToggleButton[] toggleButtons;
  private CallConfig callData;
  
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_voice);
    
    if (callData == null)
      callData = new CallConfig();

    // incoming call data from bundle extras
    callData.fromBundle(getIntent().getExtras());
  
    ToggleButton buttonRecord = (ToggleButton)findViewById(R.id.dialogVoiceButtonRecord);
    ToggleButton buttonFile = (ToggleButton)findViewById(R.id.dialogVoiceButtonFile);
    ToggleButton buttonNone = (ToggleButton)findViewById(R.id.dialogVoiceButtonNone);
    // The array order is used only by the scaling loop below.
    toggleButtons = new ToggleButton[] { buttonRecord, buttonFile, buttonNone };

    // button record click
    buttonRecord.setOnCheckedChangeListener(new OnCheckedChangeListener() {
     
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Runs on both check and uncheck because the checked flag is ignored.
        callData.voiceType = CallConfig.VOICE_RECORD;
        returnResult();
      }
    });
    
    // button file click
    buttonFile.setOnCheckedChangeListener(new OnCheckedChangeListener() {
     
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Like the record button, this fires on both check and uncheck.
        callData.voiceType = CallConfig.VOICE_GALLERY;
        returnResult();
      }
    });
           
    // button none click
    buttonNone.setOnCheckedChangeListener(new OnCheckedChangeListener() {
     
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        callData.voiceType = CallConfig.VOICE_NONE;
        returnResult();
      }
    });
    
    // scale dialog size
    Resources resources = getResources();
    // The scale is the screen width divided by the prototype width. Heights and font sizes are
    // multiplied by it, and the heights are truncated to whole pixels.
    float appScale = (float)MainActivity.getScreenWidth() / resources.getInteger(R.integer.prototype_screen_width);
    int dialogButtonHeight = (int)(appScale * resources.getInteger(R.integer.prototype_dialog_button_height));
    
    // scale title text
    TextView titleText = (TextView)findViewById(R.id.dialogVoiceTitle);
    titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, appScale * resources.getInteger(R.integer.prototype_dialog_fontsize));
    titleText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)(appScale * resources.getInteger(R.integer.prototype_dialog_title_height))));
    
    // scale button and text height
    for (int i = 0; i < toggleButtons.length; i++) {
      toggleButtons[i].setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, dialogButtonHeight));
      toggleButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, appScale * resources.getInteger(R.integer.prototype_dialog_fontsize));
    }
  }

  // return to the main activity
  private void returnResult() {
    // The result carries every field of the config, so the caller receives whatever it passed in
    // plus the new voiceType.
    Intent intent = new Intent(this, MainActivity.class);
    intent.putExtras(callData.toBundle());
    setResult(RESULT_OK, intent);
    finish();
  }
  
  @Override
  protected void onStart() {
    super.onStart();
  }
}
