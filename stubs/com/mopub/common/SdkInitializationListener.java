package com.mopub.common;

/**
 * Stand-in for the MoPub ad SDK's initialization callback (an ad service: not rebuilt).
 */
public interface SdkInitializationListener {
	void onInitializationFinished();
}
