package com.mopub.mobileads;

/**
 * Stand-in for the MoPub ad SDK's error codes (an ad service: not rebuilt).
 */
public enum MoPubErrorCode {
	/**
	 * Only NO_FILL is defined here; the real enum has many more codes.
	 */
	NO_FILL
}
