/*
 * Takes messages from a paired wearable. For the path /button_pressed, matched ignoring case, it
 * starts the background service with a fake-call flag plus the saved call settings; other paths
 * get the default handling.
 */
package com.caltaro.fakecall;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.caltaro.fakecall.service.BackgroundService;

public class WearMessageListenerService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (messageEvent.getPath().equalsIgnoreCase("/button_pressed")) {
            startFakeCall();
        } else {
            super.onMessageReceived(messageEvent);
        }
    }

    private void startFakeCall() {
        CallConfig config = new CallConfig();
        // reset is applied when the saved settings cannot be read.
        boolean success = config.readFromPreferences(this.getSharedPreferences("FakeCall_shared", MODE_PRIVATE));
        if (!success) {
            config.reset();
        }

        Intent serviceIntent = new Intent(this, BackgroundService.class);
        serviceIntent.putExtra("EXTRA_START_FAKE_CALL", true);
        serviceIntent.putExtras(config.toBundle());

        startService(serviceIntent);
    }

}
