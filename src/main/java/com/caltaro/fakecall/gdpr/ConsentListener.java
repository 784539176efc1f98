/*
 * Single callback that hands over the user's consent answer as an int.
 */
package com.caltaro.fakecall.gdpr;

/**
 * Receives the user's answer to the ad consent dialog: 0 agreed, 1 disagreed.
 */
public interface ConsentListener {
    void onConsentAnswer(int answer);
}
