/*
 * Wraps an AudioRecord that captures mono 16-bit PCM from the microphone at 44100 Hz and hands
 * 2048-byte frames to the whistle detector only when they are loud enough. The constructor builds
 * the recorder and retries with CHANNEL_IN_MONO if the first channel setting is rejected.
 * startCapture and stopCapture start it and stop-and-release it. readWhistleFrame blocks on a read
 * and filters out quiet frames, and run only starts capture.
 */
package com.caltaro.fakecall.service.whistle;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.caltaro.fakecall.NoOpLog;

public class AudioCapture extends Thread {

  private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
  private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
  private int sampleRate = 44100;
  private int bufferSize = 2048;
  
  private boolean recording;
  private AudioRecord audioRecord;
  /**
   * Reused for every read; the returned array is this same buffer and is overwritten by the next
   * read.
   */
  byte[] buffer;
  
  public AudioCapture() {
    // The recorder's internal buffer is sized to the platform minimum, separately from the
    // 2048-byte frame read each time.
    int recorderBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding);
    try {
      audioRecord = new AudioRecord(AudioSource.MIC, sampleRate, channelConfig, audioEncoding, recorderBufferSize);
    }
    catch (IllegalArgumentException e1) {
      // retry with the mono input channel configuration
      channelConfig = AudioFormat.CHANNEL_IN_MONO;
      recorderBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding);
      audioRecord = new AudioRecord(AudioSource.MIC, sampleRate, channelConfig, audioEncoding, recorderBufferSize);
    }

    buffer = new byte[bufferSize];
  
    NoOpLog.log("WHISTLE: recorder initialized...");
  }
  
  public AudioRecord getAudioRecord() {
    return audioRecord;
  }
  
  public void startCapture() {
  	try {
      audioRecord.startRecording();
      recording = true;
      NoOpLog.log("WHISTLE: recorder started...");
  	} catch (Exception e) {
      NoOpLog.log("WHISTLE: error=" + e.getMessage());
      e.printStackTrace();
  	}
  }
  
  public void stopCapture() {
  	try {
      audioRecord.stop();
      audioRecord.release();
      recording = false;
      NoOpLog.log("WHISTLE: recorder stoped...");
  	} catch (Exception e) {
  		e.printStackTrace();
  	}
  }

  /**
   * Throws when the recorder cannot be read (it never started), which ends the detector's loop.
   */
  public byte[] readWhistleFrame() {
    // A negative return is an error code; the exception propagates to the detector's loop.
    if (audioRecord.read(buffer, 0, bufferSize) < 0)
      throw new IllegalStateException("WHISTLE: recorder is not recording");
    int sum = 0;
    for (int i=0; i < bufferSize; i += 2) {
      // Little-endian decode: the low byte is masked to unsigned and the shifted high byte keeps
      // the sign. For example, bytes 0x10 and 0xFF give 0xFF10, which is -240.
      short s = (short)((buffer[i] & 0xFF) | (buffer[i + 1] << 8));
      sum += Math.abs(s);
    }

    // Sums over 1024 samples. Integer division by 2048 and then halving gives about a quarter of
    // the mean magnitude. Example: a sum of 204800 gives 100, then 50, which is at least 30, so
    // the frame is kept.
    int average = (int)((sum / bufferSize) / 2.0f);
    if (average < 30.0f)
      return null;

    return buffer;
  }
  
  public void run() {
    startCapture();
  }
}
