/*
 * Runs on its own worker thread, pulling loud frames from AudioCapture, asking the musicg
 * WhistleApi whether each is a whistle, and notifying the WhistleListener once enough recent
 * frames are. The constructor builds the WaveHeader from the recorder's format and sample rate. A
 * sliding window holds the last windowSize results, with whistleCount tracking its true entries.
 * When that count reaches hitThreshold, the window is cleared and the listener is called. The loop
 * runs while worker still refers to the current thread, so stopDetecting ends it after the current
 * read; an exception from readWhistleFrame ends it too.
 */
package com.caltaro.fakecall.service.whistle;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.caltaro.fakecall.NoOpLog;
import com.musicg.api.WhistleApi;
import com.musicg.wave.WaveHeader;

import java.util.LinkedList;

public class WhistleDetector extends Thread {

  /**
   * Volatile so the loop sees the null written by stopDetecting from another thread.
   */
  private volatile Thread worker;
  private WhistleListener listener;

  private AudioCapture audioCapture;
  /**
   * With both values at 3, only three whistle frames in a row trigger a detection.
   */
  private int whistleCount, windowSize = 3, hitThreshold = 3;
  private LinkedList<Boolean> recentHits = new LinkedList<Boolean>();
  
  private WhistleApi whistleApi;
  private WaveHeader waveHeader;
  
  public WhistleDetector(AudioCapture audioCapture) {
    this.audioCapture = audioCapture;

    AudioRecord audioRecord = audioCapture.getAudioRecord();
    
    // Stays 0 for any encoding other than 8- or 16-bit PCM.
    int bit = 0;
    if (audioRecord.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT)
      bit = 16;
    else if (audioRecord.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT)
      bit = 8;
    
    waveHeader = new WaveHeader();
    waveHeader.setChannels(1);
    waveHeader.setBitsPerSample(bit);
    waveHeader.setSampleRate(audioRecord.getSampleRate());
    
    whistleApi = new WhistleApi(waveHeader);
    
    NoOpLog.log("WHISTLE: detector initialized...");
  }
  
  private void resetWindow() {
    whistleCount = 0;
    recentHits.clear();
    for (int i=0; i<windowSize; i++)
      recentHits.add(false);
  }
  
  /**
   * Runs this object's run method on a new Thread rather than starting this Thread itself.
   */
  public void start() {
    worker = new Thread(this);
    worker.start();
  }

  public void stopDetecting() {
    worker = null;
  }
  
  public void run() {
    try {
      boolean isWhistle;
      resetWindow();

      Thread myThread = Thread.currentThread();
      while (worker == myThread) {
        byte[] frame = audioCapture.readWhistleFrame();
        if (frame != null) {
          NoOpLog.log("WHISTLE: *Whistle:");
          isWhistle = whistleApi.isWhistle(frame);

          // Dropping the oldest entry, and decrementing when it was a hit, keeps whistleCount
          // equal to the number of true entries.
          if (recentHits.getFirst())
            whistleCount--;
          recentHits.removeFirst();
  
          recentHits.add(isWhistle);
          if (isWhistle)
            whistleCount++;
  
          NoOpLog.log("WHISTLE: num:" + whistleCount);
          if(whistleCount >= hitThreshold){
            resetWindow();
            onWhistleDetected();
          }            
        }
        else {
          // A quiet frame counts as a miss, so silence between whistles breaks a run.
          if (recentHits.getFirst())
            whistleCount--;
          recentHits.removeFirst();
          recentHits.add(false);          
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  private void onWhistleDetected() {
    NoOpLog.log("WHISTLE: whistle detected...");
    // Called on the worker thread; with no listener set, the detection is dropped.
    if (listener != null)
      listener.onWhistle();
  }

  public void setListener(WhistleListener listener) {
    this.listener = listener;
  }
}
