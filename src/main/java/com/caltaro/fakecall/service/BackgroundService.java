package com.caltaro.fakecall.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import com.caltaro.fakecall.CallConfig;
import com.caltaro.fakecall.NoOpLog;
import com.caltaro.fakecall.callerscreen.CallingScreen;
import com.caltaro.fakecall.service.shake.ShakeDetector;
import com.caltaro.fakecall.service.whistle.WhistleDetector;
import com.caltaro.fakecall.service.whistle.WhistleListener;
import com.caltaro.fakecall.service.whistle.AudioCapture;

/**
 * Service that waits by mode, then opens CallingScreen once and stops itself.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BackgroundService extends Service implements WhistleListener, Runnable {


	private CallConfig 	config;
	
	private ShakeDetector shakeDetector;

	private Thread workerThread;
	private boolean restartRequested;
	private Object lock;
	private PowerManager.WakeLock wakeLock;

	
	private void setWakeLockHeld(boolean keep) {
		if (keep) {
			if (wakeLock != null && !wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}
		else {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}

	/**
	 * Order matters: the worker reference is cleared first so a later start command creates a new
	 * thread instead of interrupting this one.
	 */
	private void launchCallingScreen(){
		setWakeLockHeld(false);
		workerThread = null;
		shakeDetector.stop();
		stopWhistleDetection();

    	// launch activity
		Intent callIntent = new Intent(BackgroundService.this, CallingScreen.class);
		callIntent.putExtras(config.toBundle()); 
		callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //Necessary when service (or activity) starts an activity
		startActivity(callIntent);
    	
		stopSelf();    	
	}

	
	// whistle feature
	private static AudioCapture recorder = null;
	private static WhistleDetector detector = null;

	private void startWhistleDetection() {
		NoOpLog.log("WHISTLE status: trying to start...");
			if (recorder == null && detector == null) {
				NoOpLog.log("WHISTLE status: started...");
				recorder = new AudioCapture();
				recorder.start();
				detector = new WhistleDetector(recorder);
				detector.setListener(this);
				detector.start();				
			}
		}

		private void stopWhistleDetection() {
			NoOpLog.log("WHISTLE status: stoped...");
			if (recorder != null) {
				NoOpLog.log("WHISTLE status: stoped recording");
				recorder.stopCapture();
				recorder = null;
			}
			if (detector != null) {
				NoOpLog.log("WHISTLE status: stoped detection");
				detector.stopDetecting();
				detector = null;
			}
	}


		@Override
		public void onWhistle()	{
			wakeWorkerAndLaunch();
	}

	public void onShakeDetected() {
		wakeWorkerAndLaunch();
	}


		@Override
 	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Wakes a worker parked in lock.wait() before launching; the worker then sees success false
	 * and does not launch a second time.
	 */
	public void wakeWorkerAndLaunch()	{
		// wake up the worker thread, then launch the calling screen
		synchronized(lock) {
			lock.notifyAll();
		}
		launchCallingScreen();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		shakeDetector = new ShakeDetector(BackgroundService.this);
		config = new CallConfig();
		restartRequested = false;
		lock = new Object();
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		if (pm != null) {
			// A partial wake lock keeps the CPU running during sleeps; it is held for the whole
			// worker loop.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FC");
		}
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		shakeDetector.stop();
		stopWhistleDetection();
		setWakeLockHeld(false);
	}	
	


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		Bundle extras = intent.getExtras();
		config.fromBundle(extras);


		// This extra forces the wearable trigger, which matches no case, so the loop ends at once
		// and the call launches.
		if (extras != null && extras.getBoolean("EXTRA_START_FAKE_CALL")) {
			config.callTrigger = CallConfig.TRIGGER_WEARABLE;
		}

		// A worker that ended without launching (the shake detector could not start) is replaced too.
		if (workerThread == null || !workerThread.isAlive()) {
			workerThread = new Thread(this);
			workerThread.start();
		}
		else {
			// Flag set before the interrupt so the worker, on waking, loops with the new config
			// instead of launching.
			restartRequested = true;
			synchronized(lock) {
				// wake the waiting worker thread so it restarts with the new configuration
				workerThread.interrupt();
				lock.notifyAll();
			}
		}

		return START_NOT_STICKY;
	}

	
	// Worker thread: waits according to the configured mode, then launches the calling screen.
	// A new start command makes it restart the wait with the new configuration.
	@Override
	public void run() {
		boolean success;
		// whether the calling screen is launched once the loop ends
		setWakeLockHeld(true);
		// Triggers: time sleeps triggerTime; date sleeps until triggerDate, clamped to 0 if that is
		// past; shake waits on the shake detector; whistle waits for a whistle.
		while(true) {
			success = true;
			switch(config.callTrigger) {
				case CallConfig.TRIGGER_TIME: {
					// wait the configured delay
					try {
						Thread.sleep(config.triggerTime);
					} catch (InterruptedException e) {
						// An interrupt still counts as success; a pending restart decides whether
						// the loop continues.
						success = true;
					}
					break;
				}
				case CallConfig.TRIGGER_DATE: {
						// wait until the configured time
						try {
							Thread.sleep(Math.max(0L, config.triggerDate - System.currentTimeMillis()));
						} catch (InterruptedException e) {
							success = true;
						}
					break;
				}
				case CallConfig.TRIGGER_SHAKE: {
					synchronized(lock) {
						if (shakeDetector.start()) {
							try {
								lock.wait();
							} catch (InterruptedException e) {
							}
						} else {
							shakeDetector.stop();
						}
					}
					// Shake and whistle never launch from here; the launch comes from
					// wakeWorkerAndLaunch.
					success = false;
					break;
				}
				case CallConfig.TRIGGER_WHISTLE: {
					synchronized(lock) {
						startWhistleDetection();
						try {
							lock.wait();
						} catch (InterruptedException e) {
						}
					}
					success = false;
					break;
				}
			}
			if (restartRequested) {
				// reset whistle and shake detection, then wait again
				restartRequested = false;
				stopWhistleDetection();
				shakeDetector.stop();
			}
			else {
				break;
			}
		}
		if (success) {
			launchCallingScreen();
		}

	}


}
