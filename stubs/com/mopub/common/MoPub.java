package com.mopub.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

/**
 * Stand-in for the MoPub ad SDK (an ad service: not rebuilt). Initialization reports finished
 * later on the main thread; the lifecycle calls do nothing.
 */
public class MoPub {

	private static boolean initialized;
	private static final PersonalInfoManager personalInfoManager = new PersonalInfoManager();

	public static boolean isSdkInitialized() {
		return initialized;
	}

	/**
	 * The context and configuration are ignored here, while the real SDK reads the configuration's
	 * ad unit id to start.
	 */
	public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				initialized = true;
				listener.onInitializationFinished();
			}
		});
	}

	public static PersonalInfoManager getPersonalInformationManager() {
		return personalInfoManager;
	}

	public static void onCreate(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}
}
