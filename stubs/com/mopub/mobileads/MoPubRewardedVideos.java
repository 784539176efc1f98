package com.mopub.mobileads;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the MoPub ad SDK's rewarded videos (an ad service: not rebuilt): no video ever
 * loads; a load reports a failure later on the main thread.
 */
public class MoPubRewardedVideos {

	private static MoPubRewardedVideoListener listener;

	public static void setRewardedVideoListener(MoPubRewardedVideoListener rewardedVideoListener) {
		listener = rewardedVideoListener;
	}

	public static boolean hasRewardedVideo(String adUnitId) {
		return false;
	}

	public static void loadRewardedVideo(final String adUnitId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onRewardedVideoLoadFailure(adUnitId, MoPubErrorCode.NO_FILL);
			}
		});
	}

	/**
	 * No callback follows here, while the real SDK reports either the video's start or a playback
	 * error.
	 */
	public static void showRewardedVideo(String adUnitId) {
	}
}
