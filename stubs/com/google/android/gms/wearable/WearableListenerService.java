package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Google Play services' wearable listener (a watch and Play services: not rebuilt):
 * the default handling of a message does nothing.
 */
public class WearableListenerService extends Service {

	public void onMessageReceived(MessageEvent messageEvent) {
	}

	/**
	 * Null here means no message ever reaches this service, while the real service returns a
	 * binder that Play services binds to.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
