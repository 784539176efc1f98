/*
 * Records a voice clip into the public Music directory and hands the call configuration back to
 * the caller with its voiceUri set. The call config arrives in the intent extras. One button
 * toggles between starting and stopping a MediaRecorder, and a Handler-driven runnable refreshes
 * the elapsed-seconds label once a second while recording. Stopping with save stores the file URI,
 * shows the clip length and returns the config as RESULT_OK. Pausing or resuming the screen stops
 * without saving. The state, recorder and outputFile fields are shared by the click handler,
 * stopRecording and the lifecycle callbacks.
 */
package com.caltaro.fakecall.dialog.voice;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caltaro.fakecall.MainActivity;
import com.caltaro.fakecall.R;
import com.caltaro.fakecall.CallConfig;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordVoiceDialog extends Activity {

  public static enum RecordState {
    IDLE, RECORDING;
  }
  
  private TextView statusText;
  private Button okButton;
  /**
   * Becomes RECORDING only after startRecording succeeds. stopRecording sets it back to IDLE only
   * when a recorder is active.
   */
  RecordState state = RecordState.IDLE;
  private CallConfig callData;
  
  private MediaRecorder recorder;
  private File outputFile;
  
  private Handler handler = new Handler();
  
  private Runnable timerTask = new Runnable() {
    // The counter lives in the single runnable instance and is never reset, so it keeps counting
    // across recordings made by the same activity.
    private int seconds = 0;
    public void run() {
      statusText.setText(getResources().getString(R.string.dialog_recordvoice_recording) + " " + seconds + " " + getResources().getString(R.string.dialog_recordvoice_seconds));
      seconds++;
      // Reschedules itself every 1000 ms until stopRecording removes it from the handler.
      handler.postDelayed(this, 1000);
    }
  };
  
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.dialog_recordvoice);
    
    if (callData == null)
      callData = new CallConfig();

    // incoming call data from bundle extras
    callData.fromBundle(getIntent().getExtras());

    statusText = (TextView)findViewById(R.id.dialogRecordVoiceText);
    okButton = (Button)findViewById(R.id.dialogRecordVoiceButtonOk);

    // Ok button click
    okButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // start recording voice
        if (state == RecordState.IDLE) {
          // On failure the state stays IDLE, so the next click tries to record again.
          if (startRecording()) {
            state = RecordState.RECORDING;
            okButton.setText(R.string.dialog_recordvoice_button_stop);
            // Calling run directly shows "0" at once and schedules the next tick one second later.
            timerTask.run();
            Toast.makeText(RecordVoiceDialog.this, R.string.dialog_recordvoice_toast_start, Toast.LENGTH_SHORT).show();
          }
          else {
            Toast.makeText(RecordVoiceDialog.this, R.string.toast_recordvoice_error, Toast.LENGTH_SHORT).show();
          }
        }
        // stop recording voice
        else if (state == RecordState.RECORDING) {
          // Must run before returnResult because it resets the button and stores voiceUri in
          // callData, which returnResult then copies into the result.
          stopRecording(true);
          // return to the main activity
          returnResult();
        }
      }
    });
    
    // scale dialog size
    Resources resources = getResources();
    // Example: a screen width of 720 against a prototype width of 480 gives 1.5. A prototype
    // button height of 60 then becomes 90 px, and the int cast truncates any fraction.
    float appScale = (float)MainActivity.getScreenWidth() / resources.getInteger(R.integer.prototype_screen_width);
    int dialogButtonHeight = (int)(appScale * resources.getInteger(R.integer.prototype_dialog_button_height));
    
    // scale title text
    TextView titleText = (TextView)findViewById(R.id.dialogRecordVoiceTitle);
    titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, appScale * resources.getInteger(R.integer.prototype_dialog_fontsize));
    titleText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)(appScale * resources.getInteger(R.integer.prototype_dialog_title_height))));
    
    // scale button and text height
    statusText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, dialogButtonHeight));
    statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, appScale * resources.getInteger(R.integer.prototype_dialog_fontsize));
    okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, appScale * resources.getInteger(R.integer.prototype_dialog_buttonok_fontsize));
  }

  /**
   * Returns true only if the recorder reached start. Any exception releases the recorder and
   * deletes the file already created, leaving both fields null. MediaRecorder needs this order:
   * source, then format, then encoder and output file, then prepare before start.
   */
  private boolean startRecording() {
    try {
      outputFile = createOutputFile();
      recorder = new MediaRecorder();
      recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION );
      recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
      // Wideband AMR on API level 10 (GINGERBREAD_MR1) and above, narrowband AMR below that.
      recorder.setAudioEncoder(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1 ?
                               MediaRecorder.AudioEncoder.AMR_WB : MediaRecorder.AudioEncoder.AMR_NB);
      recorder.setOutputFile(outputFile.getAbsolutePath());
      recorder.prepare();
      recorder.start();
    } catch (Exception e) {
      if (recorder != null) {
        recorder.release();
        recorder = null;
      }
      if (outputFile != null) {
        if (outputFile.exists() && outputFile.isFile())
          outputFile.delete();
        outputFile = null;
      }
    }   
    
    return recorder != null;
  }

  /**
   * With no active recorder it only removes the timer, so calling it from onPause and onResume
   * while idle changes nothing else. With save false the recorded file is deleted and voiceUri is
   * left as it was.
   */
  private void stopRecording(boolean save) {
    handler.removeCallbacks(timerTask);
    if (recorder != null) {
      // Whatever the outcome, the button records anew.
      state = RecordState.IDLE;
      okButton.setText(R.string.dialog_recordvoice_button_record);
      try {
        recorder.stop();
        recorder.release();
        recorder = null;
        // Save voice recording to config
        if (save) {
          callData.voiceUri = Uri.fromFile(outputFile).toString();
          MediaPlayer ap = callData.loadAlarmPlayer(this, getContentResolver());
          // getDuration is in milliseconds and integer division truncates, so a 4700 ms clip is
          // reported as 4 seconds.
          int seconds = ap.getDuration() / 1000;
          ap.release();
          Resources resources = getResources();
          Toast.makeText(RecordVoiceDialog.this, resources.getString(R.string.dialog_recordvoice_toast_end_part1) + " " + seconds + " " + resources.getString(R.string.dialog_recordvoice_toast_end_part2), Toast.LENGTH_LONG).show();          
        }
        else
          outputFile.delete();
        outputFile = null;
      } catch (Exception e) {
        if (outputFile != null && outputFile.exists() && outputFile.isFile())
          outputFile.delete();
        if (recorder != null) {
          recorder.release();
          recorder = null;
        }
        outputFile = null;
      }
    }    
  }

  /**
   * Sends the whole config bundle, not just voiceUri, back to the launching activity and closes
   * this one.
   */
  public void returnResult() {
    Intent intent = new Intent(this, MainActivity.class);
    intent.putExtras(callData.toBundle());
    setResult(RESULT_OK, intent);
    finish();  
  }
  
  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Leaving the screen stops recording without saving: voiceUri is not changed and the partial
    // file is deleted.
    stopRecording(false);    
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Resuming also stops without saving, so no recording carries over when the screen comes back.
    stopRecording(false);    
  }

  /**
   * Creates the Music directory if needed, then a new empty file named voice_ plus a
   * yyyyMMdd_HHmmss timestamp plus .3gp. It throws IOException if the directory cannot be made or
   * the file cannot be created. This includes a name that already exists, such as a second
   * recording started within the same second.
   */
  private File createOutputFile() throws IOException {
    File recordDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    if (!recordDir.exists() && !recordDir.mkdirs())
      throw new IOException();
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    File file = new File(recordDir, "voice_" + timeStamp + ".3gp");
    if (!file.createNewFile() || !file.isFile())
      throw new IOException();
    
    return file;
  }
}
