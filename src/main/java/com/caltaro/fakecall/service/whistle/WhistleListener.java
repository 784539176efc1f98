/*
 * Callback that WhistleDetector invokes on its worker thread after detecting a whistle.
 */
package com.caltaro.fakecall.service.whistle;

public interface WhistleListener {
  void onWhistle();
}
