/*
 * Shows the ringing screen of a simulated incoming call. It loads the caller settings from the
 * intent, picks a skin from callPage, plays the ringtone and an optional repeating vibration while
 * visible, and arms a timeout. onContentChanged binds the skin and posts timeoutTask on the skin's
 * timer view; if the timeout fires or the call is declined, a missed-call notification is posted
 * and the activity finishes. Answering cancels the timeout and passes the same settings to
 * AnsweringScreen as a bundle. Ringing stops in onPause and starts again in onResume.
 */
package com.caltaro.fakecall.callerscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.media.Ringtone;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.caltaro.fakecall.R;
import com.caltaro.fakecall.CallConfig;

public class CallingScreen extends Activity {

	private CallConfig config;
	private CallingView screen;
	private Ringtone ringtone;
	private Runnable timeoutTask;
	private View timerView;
	private Vibrator vibrator;
	private long[] vibrationPattern;
	private Resources resources;

	/**
	 * Display width used to size the caller photo; it falls back to system display metrics when
	 * the window reports zero or less.
	 */
	private static int screenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// save screen width
		CallingScreen.screenWidth = getWindowManager().getDefaultDisplay()
				.getWidth();

		if (screenWidth <= 0)
			screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

		// load resources
		this.resources = this.getResources();

		// save the timeout task, which will draw missed call notification
		this.timeoutTask = new Runnable() {
			@Override
			public void run() {
				CallingScreen.this.showMissedCallNotification();
			}
		};

		// deserialize config
		if (this.config == null)
			this.config = new CallConfig();
		this.config.fromBundle(this.getIntent().getExtras());

		// instantiate handler based on platform
		switch (this.config.callPage) {

		case CallConfig.PAGE_HIGHWAY_CHROME:

			this.screen = new com.caltaro.fakecall.callerscreen.android6.CallingScreenBinder();

			break;
		case CallConfig.PAGE_CLASSIC_ANDROID:
		case CallConfig.PAGE_MATERIAL:

			screen = new com.caltaro.fakecall.callerscreen.samsungS3.SamsungS3CallingScreen();
			break;
		case CallConfig.PAGE_LIQUID:
			screen = new com.caltaro.fakecall.callerscreen.samsungS6.SamsungS6CallingLayout();		
			break;
		default:
			screen = new com.caltaro.fakecall.callerscreen.samsungS5.SamsungS5CallerScreen();
			break;
		}

		// This must follow the switch: setContentView triggers onContentChanged, which binds
		// screen and posts the timeout.
		this.setContentView(this.screen.getLayoutResId());
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				);

		// May be null; setRingingActive checks before playing or stopping.
		this.ringtone = this.config.loadRingtone(this);

		// Starts with no delay, then vibrates for the active time and pauses for the passive time;
		// repeat index 1 loops from the active entry and skips the leading 0.
		this.vibrationPattern = new long[] {
				0,
				this.resources
						.getInteger(R.integer.vibration_active_time),
				this.resources
						.getInteger(R.integer.vibration_passive_time) };

		this.vibrator = (Vibrator) this
				.getSystemService(Activity.VIBRATOR_SERVICE);
	}

	@Override
	public void onContentChanged() {
		// bind model to view
		screen.bind(this, this.config.loadPhotoBitmap(getContentResolver(),
				screenWidth), this.config.callerName, this.config.callerPhone);

		// Without a timer view no timeout is posted, so the call rings until it is answered or
		// declined.
		this.timerView = screen.getTimerView();
		if (this.timerView != null)
			this.timerView.postDelayed(this.timeoutTask,
					this.resources
							.getInteger(R.integer.missed_call_timeout));
	}

	@Override
	protected void onStart() {
		super.onStart();

		setRingingActive(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		setRingingActive(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onStart and onResume both start ringing; the isPlaying check keeps the ringtone from
		// restarting, while vibrate is called again.
		setRingingActive(true);
	}

	private void setRingingActive(final boolean active) {
		if (active) {
			if (this.ringtone != null && !this.ringtone.isPlaying())
				this.ringtone.play();

			// Vibration starts only when the config enables it, but the cancel in the other branch
			// runs either way.
			if (this.vibrator != null && this.config.vibration)
				this.vibrator.vibrate(this.vibrationPattern, 1);

		} else {

			if (this.ringtone != null && this.ringtone.isPlaying())
				this.ringtone.stop();

			if (this.vibrator != null)
				this.vibrator.cancel();
		}
	}

	@SuppressWarnings("deprecation")
	private void showMissedCallNotification() {

		// When reached through onCancelCall, this removes the pending timeout so it cannot fire
		// again after finish.
		if (this.timerView != null)
			this.timerView.removeCallbacks(this.timeoutTask);

		NotificationManager notifMgr = null;
		android.app.Notification notification = null;

		Intent intent = new Intent();

		// Set intent type
		intent.setAction(Intent.ACTION_VIEW);
		// Tapping the notification opens the call log list.
		intent.setType(android.provider.CallLog.Calls.CONTENT_TYPE);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// From API level O a notification channel is required, so one is created; older releases
		// use the fixed id.
		String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O?createChannelId():"miscellaneous";
		String title = this.resources.getString(R.string.notification_title);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
		builder.setSmallIcon(R.drawable.ic_notification)
				.setShowWhen(true)
				.setContentTitle(title)
				.setContentText(this.resources
						.getString(R.string.notification_text)
						+ " "
						+ this.config.callerName
						+ " (" + this.config.callerPhone + ")")
				.setTicker(title)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, 1, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			builder.setPriority(Notification.PRIORITY_HIGH);

		// show the full notification on the lock screen
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			builder.setVisibility(Notification.VISIBILITY_PUBLIC);

		notification = builder.build();

		notifMgr = (NotificationManager) this
				.getSystemService(Activity.NOTIFICATION_SERVICE);
		// The id is always 1, so a newer missed-call notification replaces the previous one.
		notifMgr.notify(1, notification);

		this.finish();
	}

	@SuppressLint("NewApi")
	private String createChannelId() {
        // Runs on each missed call on O and later; creating a channel whose id already exists adds
        // no second channel.
        NotificationChannel notificationChannel =
                new NotificationChannel("fakecall_channel", "Call Channel",
                NotificationManager.IMPORTANCE_HIGH);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        return notificationChannel.getId();
    }

	/**
	 * Declining ends the same way as an expired timeout.
	 */
	public void onCancelCall(View v) {
		this.showMissedCallNotification();
	}

	public void onAnswerCall(View v) {
		if (this.timerView != null)
			this.timerView.removeCallbacks(this.timeoutTask);

		// The settings travel as extras, and AnsweringScreen rebuilds its CallConfig from them.
		Intent intent = new Intent(this, AnsweringScreen.class);
		intent.putExtras(this.config.toBundle());
		this.startActivity(intent);

		this.finish();
	}

	/**
	 * Falls back to system metrics when onCreate has not stored a positive width.
	 */
	public static int getScreenWidth() {
		return screenWidth > 0 ? screenWidth : Resources.getSystem()
				.getDisplayMetrics().widthPixels;
	}
}
