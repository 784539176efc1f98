/*
 * Runs the settings screen for a simulated incoming call: it loads one CallConfig from shared
 * preferences, lets the user edit caller name, phone, photo, trigger, call page, ringtone, voice
 * and vibration, and hands the result to BackgroundService when the call is started. Each setting
 * opens a dialog activity with the whole config as bundle extras, and onActivityResult merges the
 * returned extras back into callData. Steps that need runtime permissions go through
 * requestPermissionFor, onRequestPermissionsResult and startPendingAction, with the pending action
 * saved as a mode in CallPrefs between those calls. Labels are redrawn lazily: callers OR UPDATE_*
 * bits into pendingUpdateFlags and then call updateButtons, while refreshViews redraws photo, name
 * and phone. A background thread shakes a random icon every five seconds while the screen is
 * resumed.
 */
package com.caltaro.fakecall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.caltaro.fakecall.dialog.callpage.CallPageDialog;
import com.caltaro.fakecall.dialog.calltrigger.CallTriggerDialog;
import com.caltaro.fakecall.dialog.choosephoto.ChoosePhotoDialog;
import com.caltaro.fakecall.dialog.pickdate.PickDateDialog;
import com.caltaro.fakecall.dialog.picktime.CustomTimeDialog;
import com.caltaro.fakecall.dialog.picktime.PickTimeDialog;
import com.caltaro.fakecall.dialog.voice.RecordVoiceDialog;
import com.caltaro.fakecall.dialog.voice.VoiceDialog;
import com.caltaro.fakecall.promo.PromoList;
import com.caltaro.fakecall.service.BackgroundService;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class MainActivity extends Activity
{
	/**
	 * Background loop that wakes every five seconds and posts one shake animation to the UI
	 * thread; the shared flags running and resumed control whether it keeps looping and whether
	 * the posted work does anything.
	 */
	public class IconShakeThread extends Thread
	{
		@Override
		public void run()
		{
			// Set again at start because onPause clears the shared flag; without this a thread
			// started after a pause would exit at once.
			running = true;

			while (running)
			{
				try
				{
					// The sleep happens on this worker thread, but views may only be touched on
					// the main thread, hence the post through handler.
					Thread.sleep(5 * 1000);

					// If this sleep is interrupted, the exception is swallowed by the empty catch
					// below and the loop re-checks running, which onPause clears before
					// interrupting, so the thread ends.
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							// The runnable can run after onPause has already happened, so it
							// re-checks resumed before animating.
							if (resumed)
							{
								Random r = new Random();
								// nextInt(5) yields 0 to 4, always a valid index into the five
								// iconIds.
								int index = r.nextInt(iconIds.length);

								View v = findViewById(iconIds[index]);

								// Icons may be absent from the layout or hidden, in which case
								// nothing is animated this round.
								if (v != null && v.getVisibility() == View.VISIBLE)
								{
									Animation a = AnimationUtils.loadAnimation(    MainActivity.this,
									                                               R.anim.icon_shake);
									v.startAnimation(a);
								}
							}
						}
					});
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * The same five ids are handed to PromoList in onCreate, so shaken icons are the ones it
	 * fills.
	 */
	private static final int[] iconIds = {R.id.iconButton0,
	                                      R.id.iconButton1,
	                                      R.id.iconButton2,
	                                      R.id.iconButton3,
	                                      R.id.iconButton4};

	/**
	 * The single working config; dialog results are merged into it in place, and it is written to
	 * preferences in onPause and startCall.
	 */
	private CallConfig callData;

	/**
	 * resumed gates the posted shake work; running is the loop condition of IconShakeThread and is
	 * read from that other thread.
	 */
	private boolean resumed, running = true;

	/**
	 * Created when the activity is constructed on the main thread, so everything posted to it runs
	 * on the main thread.
	 */
	Handler handler = new Handler();

	private EditText nameField;
	private EditText phoneField;
	private MainViewAddPhotoView photoButton;
	private Button triggerButton, pageButton, ringtoneButton, voiceButton, vibrationButton;

	private Resources resources;

	/**
	 * Photo source remembered when the crop activity is launched, because the crop result only
	 * carries a path; onCropResult copies it into callData.
	 */
	private byte pickSource;
	private String pickedImagePath;

	/**
	 * Bitmask of UPDATE_* bits naming which buttons updateButtons must relabel; updateButtons
	 * clears it to 0 after each run.
	 */
	private int pendingUpdateFlags;

	/**
	 * Static so the held trigger result outlives this instance while the permission request is
	 * pending.
	 */
	private static Intent pendingTriggerResult;

	/**
	 * Set in onCreate and read by other classes through getScreenWidth; it stays 0 until the first
	 * onCreate runs.
	 */
	private static int screenWidth;

	public static int getScreenWidth()
	{
		return screenWidth;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		callData = new CallConfig();

		SharedPreferences p = getSharedPreferences("FakeCall_shared", MODE_PRIVATE);

		// If stored settings can't be read, the config falls back to reset values instead of
		// half-loaded ones.
		if (!callData.readFromPreferences(p))
		{
			callData.reset();
		}

		// Window features must be requested before setContentView, which is why these two calls
		// come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();

		setContentView(R.layout.activity_main);

		resources = getResources();

		TextView tv = (TextView) findViewById(R.id.labelTopAppsForFree);

		int nativeWidth = resources.getInteger(R.integer.prototype_screen_width);
		int nativeFontSize = resources.getInteger(R.integer.prototype_font_top_apps_for_free);

		// Scales the prototype font size to the real width in pixels; e.g. width 1080, prototype
		// width 720, prototype size 30 gives 1080*30/720 = 45 px. Multiplying before dividing
		// keeps integer precision.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenWidth * nativeFontSize / nativeWidth);

		nameField = (EditText) findViewById(R.id.callerNameEditField);
		// Typed text only reaches callData when the field loses focus; clearInputFocus is called
		// before dialogs and startCall to force this commit.
		nameField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					callData.callerName = nameField.getText().toString();
				}
			}
		});

		phoneField = (EditText) findViewById(R.id.phoneEditField);
		phoneField.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					callData.callerPhone = phoneField.getText().toString();
				}
			}
		});

		photoButton = (MainViewAddPhotoView) findViewById(R.id.callerPhotoButton);

		triggerButton = (Button) findViewById(R.id.callTriggerButton);
		pageButton = (Button) findViewById(R.id.callPageButton);
		voiceButton = (Button) findViewById(R.id.callVoiceButton);
		ringtoneButton = (Button) findViewById(R.id.callRingSoundButton);
		vibrationButton = (Button) findViewById(R.id.callVibrationButton);

		// All five bits are set so the first updateButtons labels every button from the loaded
		// config.
		pendingUpdateFlags = UPDATE_TRIGGER | UPDATE_PAGE | UPDATE_RINGTONE | UPDATE_VOICE | UPDATE_VIBRATION;
		updateButtons();
		// Runs after updateButtons; it loads the photo and writes name and phone back into the
		// fields.
		refreshViews();

		PromoList.setViewIds(iconIds);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Promos are refreshed on each resume, not only on create.
		PromoList.showPromos(this);

		resumed = true;

		// The shake animation is only run on API 14 and above; on older devices no thread is
		// started.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// The null check keeps a single thread; onPause nulls the reference so the next resume
			// starts a fresh one.
			if (shakeThread == null)
			{
				shakeThread = new IconShakeThread();
				shakeThread.start();
			}
		}

		// The info dialog reappears on every resume until its OK button clears firstTime.
		if (callData.firstTime)
		{
			showDialog(DIALOG_INFO);
		}
	}

	/**
	 * Ids for the managed dialogs built in onCreateDialog and shown with showDialog.
	 */
	private final static int DIALOG_INFO = 1, DIALOG_RATING = 2, DIALOG_PERMISSION = 3;

	/**
	 * Managed dialogs are built once per id and cached by the activity; per-show changes such as
	 * the permission message belong in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		switch (id)
		{
			case DIALOG_INFO:
			{
				b.setTitle(R.string.dialog_info_title);
				b.setIcon(R.mipmap.ic_launcher);
				b.setMessage(R.string.dialog_info_msg);
				b.setPositiveButton(R.string.dialog_info_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						callData.firstTime = false;
					}

				});
				return b.create();
			}
			case DIALOG_RATING:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				View view = factory.inflate(R.layout.rate_layout, null);

				b.setTitle(R.string.dialog_rating_title);
				b.setIcon(R.mipmap.ic_launcher_round);
				b.setView(view);

				// Opening the store and setting rated stops all later rating prompts, but this
				// button does not go on to start the call.
				b.setPositiveButton(R.string.dialog_rating_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						PromoList.openMarket(MainActivity.this, getPackageName());
						callData.rated = true;
					}

				});
				// "Later" starts the call again; startCall already stamped ratedLastTime before
				// showing this dialog, so the rating check is skipped and the call goes ahead.
				b.setNegativeButton("Later", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						onStartCall(null);
					}
				});

				return b.create();
			}
			case DIALOG_PERMISSION:
			{
				b.setTitle(R.string.permission_title);
				b.setIcon(android.R.drawable.ic_dialog_alert);
				// An empty message is set so the dialog is built with a message area that
				// onPrepareDialog can fill for each show.
				b.setMessage("");
				b.setPositiveButton(R.string.permission_again, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The retry repeats the request for the action saved by the last
						// requestPermissionFor call.
						int permissionMode = CallPrefs.getLastPermissionMode(MainActivity.this);

						requestPermissionFor(permissionMode);
					}
				});
				// A null listener just dismisses the dialog, dropping the pending action.
				b.setNegativeButton(R.string.permission_cancel, null);

				return b.create();
			}
		}

		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case DIALOG_PERMISSION:
			{
				String message = "";

				// The message follows the last saved mode; record-voice and whistle share one text
				// because both need storage and audio recording, and an unmatched mode leaves the
				// message empty.
				switch (CallPrefs.getLastPermissionMode(this))
				{
					case PERMISSION_TAKEPHOTO:
					case PERMISSION_CHOOSEPHOTO:
					{
						message = getString(R.string.permission_msg_writestorage);
						break;
					}
					case PERMISSION_SELECTCONTACTFORPHOTO:
					{
						message = getString(R.string.permission_msg_readcontacts);
						break;
					}
					case PERMISSION_SELECTCONTACT:
					{
						message = getString(R.string.permission_msg_readcontacts2);
						break;
					}
					case PERMISSION_RECORDVOICE:
					{
						message = getString(R.string.permission_msg_writestorage_audiorecord);
						break;
					}
					case PERMISSION_CHOOSEVOICE:
					{
						message = getString(R.string.permission_msg_writestorage2);
						break;
					}
					case PERMISSION_WHISTLE:
					{
						message = getString(R.string.permission_msg_writestorage_audiorecord);
						break;
					}
				}
				AlertDialog d = (AlertDialog) dialog; // If incorrect ID,
				// crash!!
				d.setMessage(message);
				break;
			}
		}
	}

	/**
	 * Clearing focus fires both focus listeners, which copy the typed name and phone into callData
	 * before anything reads it.
	 */
	public void clearInputFocus()
	{
		nameField.clearFocus();
		phoneField.clearFocus();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Posted shake work that runs after this point does nothing.
		resumed = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// running is cleared before the interrupt so the woken thread sees false and leaves
			// its loop instead of sleeping again.
			running = false;
			if (shakeThread != null)
			{
				shakeThread.interrupt();
				shakeThread = null;
			}
		}
		// SharedPreferences
		SharedPreferences p = getSharedPreferences("FakeCall_shared", MODE_PRIVATE);
		Editor e = p.edit();
		callData.writeToEditor(e);
	}

	public void onClickInfo(View v)
	{
		showDialog(DIALOG_INFO);
	}

	/**
	 * Static holder for the record-voice launch intent, built in onVoiceResult and started by
	 * startRecordVoice once permissions are granted.
	 */
	static Intent recordVoiceIntent = null;

	public void onVoiceSelect(View v)
	{
		clearInputFocus();

		// The dialog gets the full config as extras and returns it through onActivityResult to
		// onVoiceResult.
		Intent i = new Intent(this, VoiceDialog.class);
		i.putExtras(callData.toBundle());
		startActivityForResult(i, REQUEST_CODE_PICKVOICE);
	}

	public void onRingtoneSelect(View v)
	{
		clearInputFocus();

		// The picker is preselected with the system default ringtone, not with
		// callData.ringtoneUri.
		Uri current = RingtoneManager.getActualDefaultRingtoneUri(this,RingtoneManager.TYPE_RINGTONE);
		Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

		i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, resources.getString(R.string.ringtone_picker_title));

		i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, current);
		// Silent is hidden and the default entry shown, so the picker returns either a ringtone or
		// the default.
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);

		try
		{
			// Devices without a ringtone picker throw here; the user gets a toast instead of a
			// crash.
			startActivityForResult(i, REQUEST_CODE_PICKRINGTONE);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(this, R.string.ringtone_selector_na, Toast.LENGTH_SHORT).show();
		}
	}

	public void onSetVibration(View v)
	{
		clearInputFocus();

		// Toggles the flag and relabels only the vibration button.
		callData.vibration = !callData.vibration;

		pendingUpdateFlags |= UPDATE_VIBRATION;
		updateButtons();

	}

	public void onStartCall(View v)
	{
		startCall();
	}

	/**
	 * Twenty minutes in milliseconds: 20 * 60 * 1000 = 1,200,000.
	 */
	private static final long DIALOG_RATING_STARTUP_DELAY = 20 * 60 * 1000;
	IconShakeThread shakeThread;


	/**
	 * Validates the config, may divert to the rating dialog, shows a toast describing the trigger,
	 * saves, starts the background service and closes this screen.
	 */
	public void startCall()
	{
		clearInputFocus();

		// Both name and phone are required; null or empty stops here with a toast and nothing is
		// saved.
		if ((callData.callerName == null) || (callData.callerName.length() <= 0))
		{
			Toast.makeText(this, R.string.toast_moredataneeded_name, Toast.LENGTH_SHORT).show();
			return;
		}

		if ((callData.callerPhone == null) || (callData.callerPhone.length() <= 0))
		{
			Toast.makeText(this, R.string.toast_moredataneeded_phone, Toast.LENGTH_SHORT).show();
			return;
		}

		// ratedLastTime of -1 marks the first call, which is let through and set to 0 below; on
		// the next call now minus 0 is far above the delay, so the prompt appears then, and
		// afterwards at most once per twenty minutes until rated.
		if (callData.ratedLastTime != -1 && !callData.rated)
		{
			// The timestamp is stored before the dialog is shown so that "Later", which calls back
			// into this method, passes the check.
			if (System.currentTimeMillis() - callData.ratedLastTime > DIALOG_RATING_STARTUP_DELAY)
			{
				callData.ratedLastTime = System.currentTimeMillis();

				showDialog(DIALOG_RATING);
				return;
			}

		}

		if (callData.ratedLastTime == -1)
		{
			callData.ratedLastTime = 0; // reset
		}

		StringBuffer sb = new StringBuffer();
		switch (callData.callTrigger)
		{
			case CallConfig.TRIGGER_TIME:
			{
				sb.append(resources.getString(R.string.toast_startcall_time_core));
				sb.append(" ");
				// Milliseconds to whole seconds for the toast; e.g. 45000 becomes 45.
				sb.append(callData.triggerTime / 1000);
				sb.append(" ");
				sb.append(resources.getString(R.string.toast_startcall_time_seconds));
				break;
			}
			case CallConfig.TRIGGER_DATE:
			{
				// A trigger date already in the past aborts before saving or starting anything.
				if (!PickDateDialog.isInFuture(callData.triggerDate))
				{
					Toast.makeText(this,
					               R.string.toast_date_isfrompast_startCall,
					               Toast.LENGTH_LONG).show();
					return;
				}

				sb.append(resources.getString(R.string.toast_startcall_date_core));
				sb.append(" ");
				// Formats in the device's default time zone, with seconds.
				sb.append((new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")).format(new Date(callData.triggerDate)));

				break;
			}
			case CallConfig.TRIGGER_SHAKE:
			{
				sb.append(resources.getString(R.string.toast_startcall_shake));
				break;
			}
			case CallConfig.TRIGGER_WHISTLE:
			{
				sb.append(resources.getString(R.string.toast_startcall_whistle));
				break;
			}
			case CallConfig.TRIGGER_WEARABLE:
			{
				sb.append(resources.getString(R.string.toast_startcall_wearable));
				break;
			}

		}

		Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();

		// Save data
		SharedPreferences p = getSharedPreferences("FakeCall_shared", MODE_PRIVATE);
		Editor e = p.edit();
		callData.writeToEditor(e);

		// Start call

		if (callData.callTrigger != CallConfig.TRIGGER_WEARABLE)
		{
			Intent i = new Intent(this, BackgroundService.class);
			i.putExtras(callData.toBundle());
			startService(i);
		}

		// Reached on every path that passed validation, so the screen closes once the call is
		// scheduled.
		finish();
	}

	public void onSelectContact(View v)
	{
		// The contact pick runs only after READ_CONTACTS is granted, through startPendingAction.
		requestPermissionFor(PERMISSION_SELECTCONTACT);
	}

	private void pickContact()
	{
		clearInputFocus();
		// If the ContactsContract picker can't be launched, the older Contacts provider URI is
		// tried with the same request code.
		try
		{
			startActivityForResult(new Intent(Intent.ACTION_PICK,
			                                  android.provider
			                                                  .ContactsContract
			                                                  .Contacts
			                                                  .CONTENT_URI),
			                       REQUEST_CODE_SELECTCONTACT);
		}
		catch (Exception e)
		{
			startActivityForResult(new Intent(Intent.ACTION_PICK,
			                                  android.provider
			                                                  .Contacts
			                                                  .CONTENT_URI),
			                       REQUEST_CODE_SELECTCONTACT);

		}
	}

	/**
	 * The photo dialog only returns the chosen source; onChoosePhotoResult starts the actual
	 * camera, gallery or contact flow.
	 */
	public void onShowChpDialog(View v)
	{
		clearInputFocus();

		Intent i = new Intent(this, ChoosePhotoDialog.class);
		i.putExtras(callData.toBundle());
		startActivityForResult(i, REQUEST_CODE_CHOOSEPHOTO);
	}

	/**
	 * The trigger dialog's result may lead to a second dialog for date or time in
	 * onCallTriggerResult.
	 */
	public void onShowCtDialog(View v)
	{
		clearInputFocus();

		Intent i = new Intent(this, CallTriggerDialog.class);
		i.putExtras(callData.toBundle());
		startActivityForResult(i, REQUEST_CODE_CALLTRIGGER);
	}

	public void onShowCpDialog(View v)
	{
		clearInputFocus();

		Intent i = new Intent(this, CallPageDialog.class);
		i.putExtras(callData.toBundle());
		startActivityForResult(i, REQUEST_CODE_CALLPAGE);
	}

	/**
	 * Request codes must stay distinct, as onActivityResult dispatches on them alone.
	 */
	private static final int REQUEST_CODE_CALLPAGE = 0;
	private static final int REQUEST_CODE_CALLTRIGGER = 1;
	private static final int REQUEST_CODE_CHOOSEPHOTO = 2;

	private static final int REQUEST_CODE_PICKTIME = 3;
	private static final int REQUEST_CODE_PICKDATE = 4;

	private static final int REQUEST_CODE_PICKVOICE = 5;
	private static final int REQUEST_CODE_CUSTOMTIME = 6;

	private static final int REQUEST_CODE_RECORDVOICE = 7;

	private static final int REQUEST_CODE_SELECTCONTACTFORPHOTO = 17;
	private static final int REQUEST_CODE_SELECTCONTACT = 16;

	private static final int REQUEST_CODE_TAKEPHOTO = 18;
	private static final int REQUEST_CODE_CHOOSEPHOTOFROMGALLERY = 19;
	private static final int REQUEST_CODE_CHOOSEAUDIOFROMGALLERY = 20;

	private static final int REQUEST_CODE_CROPRESULT = 21;
	private static final int REQUEST_CODE_PICKRINGTONE = 22;

	/**
	 * Most cases act only on RESULT_OK with non-null data; a cancelled dialog leaves callData as
	 * it was.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_CALLPAGE:
			{
				if (resultCode == Activity.RESULT_OK)
				{
					if (data != null)
					{
						onCallPageResult(data);
					}
				}
				break;
			}

			case REQUEST_CODE_CALLTRIGGER:
			{
				if (resultCode == Activity.RESULT_OK)
				{
					if (data != null)
					{
						onCallTriggerResult(data);
					}
				}
				break;
			}

			case REQUEST_CODE_CHOOSEPHOTO:
			{
				if (resultCode == Activity.RESULT_OK)
				{
					if (data != null)
					{
						onChoosePhotoResult(data);
					}
				}
				break;
			}

			case REQUEST_CODE_PICKTIME:
			{
				if (resultCode == Activity.RESULT_OK)
				{
					if (data != null)
					{
						onPickTimeResult(data);
					}
				}
				break;
			}

			case REQUEST_CODE_PICKDATE:
			{
				if (resultCode == Activity.RESULT_OK)
				{
					if (data != null)
					{
						onPickDateResult(data);
					}
				}
				break;
			}

			case REQUEST_CODE_PICKVOICE:
			{
				if (resultCode == Activity.RESULT_OK)
				{
					if (data != null)
					{
						onVoiceResult(data);
					}
				}
				break;
			}

			case REQUEST_CODE_CUSTOMTIME:
			{
				if (resultCode == Activity.RESULT_OK)
				{
					if (data != null)
					{
						onCustomTimeResult(data);
					}
				}
				break;
			}

			case REQUEST_CODE_RECORDVOICE:
			{
				if (resultCode == Activity.RESULT_OK)
				{
					if (data != null)
					{
						onRecordVoiceResult(data);
					}

				}
				break;
			}
			// The camera writes to the file given in EXTRA_OUTPUT and returns no data, so only the
			// result code is checked; cropPhoto finds the file through CallPrefs.
			case REQUEST_CODE_TAKEPHOTO:
			{
				if (resultCode == RESULT_OK)
				{
					cropPhoto();
				}
				break;
			}
			case REQUEST_CODE_CHOOSEPHOTOFROMGALLERY:
			{
				if (resultCode ==RESULT_OK && data != null)
				{
					onGalleryPhotoResult(data);
				}
				break;
			}
			case REQUEST_CODE_SELECTCONTACTFORPHOTO:
			{
				if (resultCode ==RESULT_OK && data != null)
				{
					onContactPicked(data, true);
				}
				break;
			}
			case REQUEST_CODE_SELECTCONTACT:
			{
				if (resultCode == RESULT_OK && data != null)
				{
					onContactPicked(data, false);
				}
				break;
			}
			case REQUEST_CODE_CHOOSEAUDIOFROMGALLERY:
			{
				if (resultCode == RESULT_OK && data != null)
				{
					onAudioPicked(data);
				}
				break;
			}
			case REQUEST_CODE_CROPRESULT:
			{
				if (resultCode == RESULT_OK)
				{
					onCropResult(data);
				}
				break;
			}
			// The picker's data goes through even if null; onRingtonePicked handles that and still
			// relabels the button.
			case REQUEST_CODE_PICKRINGTONE:
			{
				if (resultCode != RESULT_OK)
				{
					return;
				}

				onRingtonePicked(data);

				break;
			}
		}
	}

	/**
	 * The crop activity reports the saved image under "image-path"; when it is absent the current
	 * photo stays as it was.
	 */
	private void onCropResult(Intent data)
	{
		String path = data.getStringExtra("image-path");

		if (path == null)
		{
			// not saved
			path = pickedImagePath;
			return;
		}

		// pickSource was set when the crop was launched, telling whether this image came from the
		// camera or the gallery.
		this.callData.photoSource = pickSource;
		this.callData.photoUri = path;

		refreshViews();
	}

	private void onPickDateResult(Intent data)
	{
		// The dialog returns the whole config, so all fields are taken from it, then only the
		// trigger label is rebuilt.
		callData.fromBundle(data.getExtras());
		pendingUpdateFlags |= UPDATE_TRIGGER;
		updateButtons();
	}

	private void onCustomTimeResult(Intent data)
	{
		callData.fromBundle(data.getExtras());
		pendingUpdateFlags |= UPDATE_TRIGGER;
		updateButtons();
	}

	private void onCallPageResult(Intent data)
	{
		// Same full merge as the date result, relabelling the call page button.
		callData.fromBundle(data.getExtras());
		pendingUpdateFlags |= UPDATE_PAGE;
		updateButtons();
	}

	/**
	 * Reads the result into a throwaway CallConfig to inspect the trigger type before deciding
	 * whether callData may change yet.
	 */
	private void onCallTriggerResult(Intent data)
	{
		CallConfig cData = new CallConfig();

		cData.fromBundle(data.getExtras());

		switch (cData.callTrigger)
		{
			case CallConfig.TRIGGER_DATE:
			{
				// Date and time triggers need a second dialog; callData changes only when that
				// dialog returns, so cancelling it keeps the old trigger.
				Intent pick = new Intent(this, PickDateDialog.class);
				pick.putExtras(data.getExtras());
				startActivityForResult(pick, REQUEST_CODE_PICKDATE);
				break;
			}
			case CallConfig.TRIGGER_TIME:
			{
				Intent pick = new Intent(this, PickTimeDialog.class);
				pick.putExtras(data.getExtras());
				startActivityForResult(pick, REQUEST_CODE_PICKTIME);

				break;
			}
			// Whistle settings are held in pendingTriggerResult instead of applied now, so they
			// take effect only once storage and audio permissions are granted.
			case CallConfig.TRIGGER_WHISTLE:
			{
				pendingTriggerResult = data;
				requestPermissionFor(PERMISSION_WHISTLE);
				break;
			}
			case CallConfig.TRIGGER_SHAKE:
			default:
			{
				// Shake and any other trigger type need no follow-up, so the result is merged at
				// once.
				callData.fromBundle(data.getExtras());
				pendingUpdateFlags |= UPDATE_TRIGGER;
				updateButtons();
			}
		}
	}

	/**
	 * Applies the trigger settings held back while the whistle permission was requested.
	 * pendingTriggerResult must have been set by onCallTriggerResult before this runs.
	 */
	private void applyPendingExtras()
	{
		// Relies on pendingTriggerResult being non-null, which onCallTriggerResult ensures before
		// requesting PERMISSION_WHISTLE.
		callData.fromBundle(pendingTriggerResult.getExtras());

		pendingUpdateFlags |= UPDATE_TRIGGER;
		updateButtons();
	}

	/**
	 * Only photoSource is read from the result; camera, gallery and contact sources each go
	 * through a permission request before anything is launched.
	 */
	private void onChoosePhotoResult(Intent data)
	{
		CallConfig cData = new CallConfig();

		cData.fromBundle(data.getExtras());

		switch (cData.photoSource)
		{
			case CallConfig.PHOTO_CAMERA:
			{
				requestPermissionFor(PERMISSION_TAKEPHOTO);
				break;
			}
			case CallConfig.PHOTO_GALLERY:
			{
				requestPermissionFor(PERMISSION_CHOOSEPHOTO);
				break;
			}
			case CallConfig.PHOTO_CONTACTS:
			{
				requestPermissionFor(PERMISSION_SELECTCONTACTFORPHOTO);
				break;
			}
			case CallConfig.PHOTO_DEFAULT:
			{
				// Choosing the default photo clears the stored URI so refreshViews shows the
				// placeholder.
				this.callData.photoSource = CallConfig.PHOTO_DEFAULT;
				this.callData.photoUri = null;

				refreshViews();
				break;
			}
		}
	}
	/**
	 * Does nothing when no camera app can handle the intent; otherwise any failure to prepare the
	 * file ends in a toast.
	 */
	private void takePhoto()
	{
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(getPackageManager()) != null)
		{
			// Create the File where the photo should go
			try
			{
				// The path is saved in CallPrefs before launching because the camera result
				// carries no path; cropPhoto reads it back.
				File photoFile = createImageFile();

				if (photoFile == null)
				{
					throw new Exception();
				}
				
				// createNewFile returns false if a file with this name already exists, e.g. a
				// second photo within the same second.
				if (!photoFile.createNewFile())
				{
					throw new Exception();
				}

				CallPrefs.savePhotoPath(this, photoFile.getAbsolutePath());

				Uri photoURI;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					photoURI = FileProvider.getUriForFile(this,
					                                      "com.caltaro.fakecall.fileprovider",
					                                      photoFile);
				}
				else
				{
					photoURI = Uri.fromFile(photoFile);
				}
				
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				startActivityForResult(takePictureIntent,
						       REQUEST_CODE_TAKEPHOTO);
			}
			catch (Exception ex)
			{
				Toast.makeText(this, R.string.toast_camera_noexternalstorage, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void pickPhotoFromGallery()
	{
		// Lets any app that offers images answer; the result is handled by onGalleryPhotoResult.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent,null),
		                       REQUEST_CODE_CHOOSEPHOTOFROMGALLERY);
	}

	/**
	 * Same two-step fallback as pickContact, but under the request code that makes onContactPicked
	 * take only the photo.
	 */
	private void pickContactForPhoto()
	{
		try
		{
			startActivityForResult(new Intent(Intent.ACTION_PICK,
			                                  android.provider
			                                                  .ContactsContract
			                                                  .Contacts
			                                                  .CONTENT_URI),
			                       REQUEST_CODE_SELECTCONTACTFORPHOTO);
		}
		catch (Exception e)
		{
			startActivityForResult(new Intent(Intent.ACTION_PICK,
			                                  android.provider
			                                                  .Contacts
			                                                  .CONTENT_URI),
			                       REQUEST_CODE_SELECTCONTACTFORPHOTO);
		}
	}

	/**
	 * Preset choices merge the result and then overwrite triggerTime with a fixed millisecond
	 * value; e.g. TIME_30 stores 30000, shown on the button as 30 seconds.
	 */
	private void onPickTimeResult(Intent data)
	{
		CallConfig cData = new CallConfig();

		cData.fromBundle(data.getExtras());

		switch (cData.timeType)
		{
			case CallConfig.TIME_5:
			{
				callData.fromBundle(data.getExtras());
				callData.triggerTime = 5 * 1000;
				break;
			}
			case CallConfig.TIME_10:
			{
				callData.fromBundle(data.getExtras());
				callData.triggerTime = 10 * 1000;
				break;
			}
			case CallConfig.TIME_20:
			{
				callData.fromBundle(data.getExtras());
				callData.triggerTime = 20 * 1000;
				break;
			}
			case CallConfig.TIME_30:
			{
				callData.fromBundle(data.getExtras());
				callData.triggerTime = 30 * 1000;
				break;
			}
			case CallConfig.TIME_45:
			{
				callData.fromBundle(data.getExtras());
				callData.triggerTime = 45 * 1000;
				break;
			}
			case CallConfig.TIME_60:
			{
				callData.fromBundle(data.getExtras());
				callData.triggerTime = 60 * 1000;
				break;
			}
			// The custom choice defers to CustomTimeDialog; callData is not merged here, so the
			// label rebuilt below still shows the old time.
			case CallConfig.TIME_CUSTOM:
			{
				Intent pick = new Intent(this, CustomTimeDialog.class);
				pick.putExtras(data.getExtras());
				startActivityForResult(pick, REQUEST_CODE_CUSTOMTIME);

				break;
			}
		}

		pendingUpdateFlags |= UPDATE_TRIGGER;
		updateButtons();
	}

	/**
	 * Inspects voiceType in a throwaway config; only the none case changes callData here, the
	 * others wait for permission and a further result.
	 */
	private void onVoiceResult(Intent data)
	{
		CallConfig cData = new CallConfig();

		cData.fromBundle(data.getExtras());

		switch (cData.voiceType)
		{
			case CallConfig.VOICE_NONE:
			{
				this.callData.voiceType = CallConfig.VOICE_NONE;
				this.callData.voiceUri = null;

				pendingUpdateFlags |= UPDATE_VOICE;
				updateButtons();
				break;
			}
			case CallConfig.VOICE_RECORD:
			{
				// The intent is stored before the permission request because startPendingAction
				// may only run later from the permission callback.
				recordVoiceIntent = new Intent(this, RecordVoiceDialog.class);
				recordVoiceIntent.putExtras(data.getExtras());

				requestPermissionFor(PERMISSION_RECORDVOICE);
				break;
			}
			case CallConfig.VOICE_GALLERY:
			{
				requestPermissionFor(PERMISSION_CHOOSEVOICE);
				break;
			}
		}
	}

	private void pickAudio()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("audio/*");
		startActivityForResult(Intent.createChooser(intent,null),
		                       REQUEST_CODE_CHOOSEAUDIOFROMGALLERY);
	}

	/**
	 * Needs recordVoiceIntent set by onVoiceResult first.
	 */
	private void startRecordVoice()
	{
		startActivityForResult(recordVoiceIntent, REQUEST_CODE_RECORDVOICE);
	}

	/**
	 * Crops the camera photo whose path takePhoto saved in CallPrefs, asking for a 1:1 scaled
	 * crop.
	 */
	private void cropPhoto()
	{
		boolean result = false;

		String path = CallPrefs.getPhotoPath(this);

		if (path != null)
		{
			Intent cropIntent = new Intent(this, eu.janmuller.android.simplecropimage.CropImage.class);
			cropIntent.putExtra("image-path", path);

			cropIntent.putExtra("scale", true);
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);

			try
			{
				// startActivityForResult returns at once, so result and pickSource are set when
				// the launch itself succeeded, not when cropping finished.
				startActivityForResult(cropIntent, REQUEST_CODE_CROPRESULT);
				result = true;
				pickSource = CallConfig.PHOTO_CAMERA;
			}
			catch (Exception ex)
			{
				NoOpLog.log("Error cropping image=" + ex.getClass().getName() + ":" + ex.getMessage());
			}

			// If the crop screen could not be started, the uncropped photo is used as it is.
			if (!result)
			{
				callData.photoSource = CallConfig.PHOTO_CAMERA;
				callData.photoUri = path;

				refreshViews();
			}
		}
		else
		{
			Toast.makeText(this,R.string.toast_fileerror_image,Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Resolves the picked image to a file path, then crops it from that path into a new DCIM file;
	 * the original stays untouched.
	 */
	private void onGalleryPhotoResult(Intent data)
	{
		String path = getPathFromUri(data.getData());
		if (path == null || path.length() == 0)
		{
			Toast.makeText(this,R.string.toast_fileerror_image,Toast.LENGTH_SHORT).show();
			return;
		}
		// Stored for the crop flow; the crop reads from this path.
		pickedImagePath = path;
		
		File file;
		try
		{
			file = createImageFile();
			if (!file.createNewFile())
			{
				throw new Exception();
			}
		}
		catch (Exception ex)
		{
			Toast.makeText(this, R.string.toast_camera_noexternalstorage, Toast.LENGTH_SHORT).show();
			return;
		}

		boolean result = false;

		if (file != null)
		{
			Intent cropIntent = new Intent(this, eu.janmuller.android.simplecropimage.CropImage.class);
	
			cropIntent.putExtra("image-path", path);
			// The crop result is written to the new file, whose path comes back in onCropResult.
			cropIntent.putExtra("image-path-save", file.getAbsolutePath());

			cropIntent.putExtra("scale", true);
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);

			try
			{
				startActivityForResult(cropIntent, REQUEST_CODE_CROPRESULT);
				result = true;
				pickSource = CallConfig.PHOTO_GALLERY;
			}
			catch (Exception ex)
			{
				NoOpLog.log("Error cropping image=" + ex.getClass().getName() + ":" + ex.getMessage());
			}
		}

		// If the crop screen can't start, the original gallery file becomes the photo directly.
		if (!result)
		{
			callData.photoSource = CallConfig.PHOTO_GALLERY;
			callData.photoUri = path;
	
			refreshViews();
		}
	}
	
	/**
	 * Picks the resolver by platform level: below API 11, API 11 to 18, and API 19 and up, which
	 * covers document-style URIs.
	 */
	private String getPathFromUri(Uri uri)
	{
		NoOpLog.log("Getting path=" + uri.toString() + " | " + uri.getPath());
		String path;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			path = UriPathResolver.getResolverFilePath(this, uri);
		}
		else
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			{
				path = UriPathResolver.getCursorLoaderFilePath(this, uri);
			}
			else
			{
				path = UriPathResolver.getDocumentFilePath(this, uri);
			}
		}
		
		return path;
	}

	private void onAudioPicked(Intent data)
	{
		// Stores the resolved path string, not the content URI; a null result means the audio
		// couldn't be located and shows an error toast.
		String u = AudioUriResolver.getAudioPath(this,data.getData());

		if (u != null)
		{
			this.callData.voiceType = CallConfig.VOICE_GALLERY;

			this.callData.voiceUri = u;

			pendingUpdateFlags |= UPDATE_VOICE;
			updateButtons();
		}
		else
		{
			Toast.makeText(this, R.string.toast_fileerror_audio, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Accepts a recording only if a player can be built from the returned config; the player is
	 * released at once since it only served as a check.
	 */
	private void onRecordVoiceResult(Intent data)
	{
		CallConfig cData = new CallConfig();

		cData.fromBundle(data.getExtras());

		MediaPlayer m = cData.loadAlarmPlayer(this, getContentResolver());

		if (m == null)
		{
			Toast.makeText(this, R.string.toast_recordvoice_error, Toast.LENGTH_SHORT).show();
		}
		else
		{
			m.release();

			this.callData.fromBundle(data.getExtras());

			pendingUpdateFlags |= UPDATE_VOICE;
			updateButtons();
		}
	}

	private void onRingtonePicked(Intent data)
	{
		if (data != null)
		{
			// The picked URI is stored as a string, null if the picker returned none.
			Uri u = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			callData.ringtoneUri = (u == null) ? null : u.toString();

			// The null check below runs after loadRingtone, so it also sees any change that call
			// makes to ringtoneUri.
			callData.loadRingtone(this);

			if (callData.ringtoneUri == null)
			{
				Toast.makeText(this, R.string.toast_ringtoneerror, Toast.LENGTH_SHORT).show();
			}
		}

		// The button is relabelled even when data was null, matching whatever ringtoneUri holds.
		pendingUpdateFlags |= UPDATE_RINGTONE;
		updateButtons();
	}

	/**
	 * Returns a File in the public DCIM folder, creating the folder if needed, named
	 * JPEG_yyyyMMdd_HHmmss.jpg; the file itself is not created here, callers do that.
	 */
	private File createImageFile() throws IOException
	{
		// Create an image file name
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

		if (!storageDir.exists())
		{
			// mkdirs failing is turned into an IOException, which callers report as missing
			// external storage.
			if (!storageDir.mkdirs())
			{
				throw new IOException();
			}
		}

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + ".jpg";
		return new File(storageDir, imageFileName);
	}

	/**
	 * Reads the first row of the picked contact; with photoOnly false it also replaces name and
	 * phone, and in both cases it sets the contact photo URI.
	 */
	private void onContactPicked(Intent data, boolean photoOnly)
	{
		// Set before querying, so photoSource is CONTACTS even if the cursor turns out empty.
		callData.photoSource = CallConfig.PHOTO_CONTACTS;

		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(data.getData(), null, null, null, null);

		if (cursor.moveToFirst())
		{
			int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			if (!photoOnly)
			{
				callData.callerName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				// HAS_PHONE_NUMBER comes back as a string such as "0" or "1", hence the parse.
				if (Integer.parseInt(cursor.getString(
						cursor.getColumnIndex(  ContactsContract.Contacts.HAS_PHONE_NUMBER))) != 0)
				{
					Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					                       null,
					                       ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id,
					                       null,
					                       null);

					// Only the first number of the contact is used; a contact flagged with no
					// number gets a null phone.
					if (pCur.moveToFirst())
					{
						callData.callerPhone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					}

					pCur.close();
				}
				else
				{
					callData.callerPhone = null;
				}
			}

			try
			{
				// From API 14 a display-photo URI is built without checking it exists; if no
				// bitmap loads, refreshViews falls back to the default photo.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					callData.photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
					                                         ContactsContract.Contacts.Photo.DISPLAY_PHOTO)
							.toString();
				}
				else
				{
					// Before API 14 the Data table is queried for a photo row, and the photo URI
					// is set only when such a row exists.
					Cursor c = cr.query(ContactsContract.Data.CONTENT_URI,
					                    null,
					                    ContactsContract.Data.CONTACT_ID
					                    + "=" + id + " AND "
					                    + ContactsContract.Data.MIMETYPE + "='" +
					                    ContactsContract
					                                    .CommonDataKinds
					                                    .Photo
					                                    .CONTENT_ITEM_TYPE
					                    + "'",
					                    null,
					                    null);

					if (c == null)
					{
						callData.photoUri = null;
					}
					else
					{
						if (c.moveToFirst())
						{
							callData.photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts
							                                                                                    .CONTENT_URI, id),
							                                         ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)
									.toString();
						}
						else
						{
							callData.photoUri = null;
						}

						c.close();
					}
				}
			}
			catch (Exception e)
			{
				callData.photoUri = null;
			}

			refreshViews();
		}
		cursor.close();
	}

	/**
	 * Action codes saved by requestPermissionFor and replayed by startPendingAction;
	 * onPrepareDialog also uses them to pick the permission message.
	 */
	private static final int PERMISSION_TAKEPHOTO = 1;
	private static final int PERMISSION_CHOOSEPHOTO = 2;
	private static final int PERMISSION_SELECTCONTACTFORPHOTO = 3;

	private static final int PERMISSION_SELECTCONTACT = 4;
	private static final int PERMISSION_RECORDVOICE = 5;
	private static final int PERMISSION_CHOOSEVOICE = 6;
	private static final int PERMISSION_WHISTLE = 8;

	/**
	 * Loads the photo at the button's width and writes name and phone back into the fields.
	 */
	private void refreshViews()
	{
		int width = photoButton.getWidth();
		// Before the first layout pass the width is 0, so the screen width is used as the target
		// size.
		if (width <= 0)
		{
			// not measured yet
			width = screenWidth;
		}

		Bitmap bitmap = callData.loadPhotoBitmap(getContentResolver(), width);

		// A photo that fails to load is dropped from the config, so later saves don't keep a
		// broken URI.
		if (bitmap == null)
		{
			callData.photoUri = null;
			callData.photoSource = CallConfig.PHOTO_DEFAULT;
			photoButton.setPhoto(null);
		}
		else
		{
			photoButton.setPhoto(bitmap);
		}

		// setText doesn't change focus, so the focus listeners don't fire and callData isn't
		// rewritten here.
		nameField.setText(callData.callerName);
		phoneField.setText(callData.callerPhone);

		nameField.postInvalidate();
		phoneField.postInvalidate();
		photoButton.postInvalidate();
	}

	/**
	 * Each value is a distinct power of two so several can be ORed into pendingUpdateFlags at
	 * once.
	 */
	private static final int UPDATE_TRIGGER = 1;
	private static final int UPDATE_PAGE = 2;
	private static final int UPDATE_RINGTONE = 4;
	private static final int UPDATE_VOICE = 8;
	private static final int UPDATE_VIBRATION = 16;

	/**
	 * Rebuilds the label of each button whose bit is set, then clears all bits; a bit set again
	 * later causes one more rebuild.
	 */
	private void updateButtons()
	{
		StringBuffer sb;
		if ((pendingUpdateFlags & UPDATE_TRIGGER) != 0)
		{
			sb = new StringBuffer();

			sb.append(resources.getString(R.string.button_calltrigger_core));
			sb.append(" ");
			switch (callData.callTrigger)
			{
				case CallConfig.TRIGGER_TIME:
				{
					sb.append(resources.getString(R.string.button_calltrigger_time));
					sb.append(" ");
					// triggerTime in milliseconds shown as whole seconds, e.g. 20000 becomes 20.
					sb.append(callData.triggerTime / 1000);
					sb.append(" ");
					sb.append(resources.getString(R.string.button_calltrigger_time_seconds));
					break;
				}
				case CallConfig.TRIGGER_DATE:
				{
					sb.append(resources.getString(R.string.button_calltrigger_date));
					sb.append(" ");

					// The button shows the date to the minute, while startCall's toast also shows
					// seconds.
					sb.append((new SimpleDateFormat("dd.MM.yyyy HH:mm")).format(new Date(callData.triggerDate)));

					break;
				}
				case CallConfig.TRIGGER_SHAKE:
				{
					sb.append(resources.getString(R.string.button_calltrigger_shake));
					break;
				}
				case CallConfig.TRIGGER_WHISTLE:
				{
					sb.append(resources.getString(R.string.button_calltrigger_whistle));
					break;
				}
				case CallConfig.TRIGGER_WEARABLE:
				{
					sb.append(resources.getString(R.string.button_calltrigger_wearable));
					break;
				}
			}

			triggerButton.setText(sb.toString());
			triggerButton.postInvalidate();
		}

		if ((pendingUpdateFlags & UPDATE_PAGE) != 0)
		{
			sb = new StringBuffer();

			sb.append(resources.getString(R.string.button_callpage_core));
			sb.append(": ");
			switch (callData.callPage)
			{
				case CallConfig.PAGE_INDUSTRIAL:
				{
					sb.append(resources.getString(R.string.callpage_0_name));
					break;
				}
				case CallConfig.PAGE_LIQUID:
				{
					sb.append(resources.getString(R.string.callpage_1_name));
					break;
				}
				case CallConfig.PAGE_HIGHWAY_BROWN:
				{
					sb.append(resources.getString(R.string.callpage_2_name));
					break;
				}
				case CallConfig.PAGE_HIGHWAY_CHROME:
				{
					sb.append(resources.getString(R.string.callpage_3_name));
					break;
				}
				case CallConfig.PAGE_CLASSIC_ANDROID:
				{
					sb.append(resources.getString(R.string.callpage_4_name));
					break;
				}
				case CallConfig.PAGE_MATERIAL:
				{
					sb.append(resources.getString(R.string.callpage_5_name));
					break;
				}
			}

			pageButton.setText(sb.toString());
			pageButton.postInvalidate();
		}

		if ((pendingUpdateFlags & UPDATE_RINGTONE) != 0)
		{
			sb = new StringBuffer();

			sb.append(resources.getString(R.string.button_callringtone_core));
			sb.append(": ");

			Ringtone r = this.callData.loadRingtone(this);

			// A null ringtoneUri means the default ringtone label; otherwise the title comes from
			// the loaded Ringtone.
			if (this.callData.ringtoneUri == null)
			{
				sb.append(resources.getString(R.string.button_callringtone_default));
			}
			else
			{
				sb.append(r.getTitle(this));
			}

			ringtoneButton.setText(sb.toString());
			ringtoneButton.postInvalidate();
		}

		if ((pendingUpdateFlags & UPDATE_VOICE) != 0)
		{
			sb = new StringBuffer();

			sb.append(resources.getString(R.string.button_callvoice_core));
			sb.append(": ");

			// When set, the stored voiceType itself is reset to none, not only the label.
			boolean resetToNone = false;

			try
			{
				switch (callData.voiceType)
				{
					case CallConfig.VOICE_NONE:
					{
						resetToNone = true;
						break;
					}
					case CallConfig.VOICE_RECORD:
					{
						MediaPlayer m = this.callData.loadAlarmPlayer(this, this.getContentResolver());
						// Duration in milliseconds, shown in whole seconds, e.g. 12500 shows 12; a
						// negative value is treated as an unusable recording.
						int len = m.getDuration();
						m.release();

						if (len < 0)
						{
							resetToNone = true;
						}
						else
						{
							sb.append(len / 1000);
							sb.append(" ");
							sb.append(resources.getString(R.string.button_callvoice_seconds));
						}

						break;
					}
					case CallConfig.VOICE_GALLERY:
					{
						if (this.callData.voiceUri != null)
						{

							// The name is looked up in three steps: the provider's display name,
							// then its file path column, then the URI's last path segment.
							String displayName = null;
							Uri u = Uri.parse(this.callData.voiceUri);

							String[] proj = { MediaStore.Audio.Media.DISPLAY_NAME };
							Cursor cursor = null;
							try
							{
								cursor = getContentResolver().query(u,
								                                    proj,
								                                    null,
								                                    null,
								                                    null);

								if (cursor != null && cursor.moveToFirst())
								{
									displayName = cursor.getString(cursor.getColumnIndexOrThrow(proj[0]));
								}

							}
							catch (Exception e)
							{

							}
							finally
							{
								if (cursor != null)
								{
									cursor.close();
								}
							}

							if (displayName == null)
							{
								proj = new String[] { MediaStore.Audio.Media.DATA };

								try
								{
									cursor = getContentResolver().query(u,
									                                    proj,
									                                    null,
									                                    null,
									                                    null);

									if (cursor != null && cursor.moveToFirst())
									{
										displayName = cursor.getString(cursor.getColumnIndexOrThrow(proj[0]));
									}
								}
								catch (Exception e)
								{

								}
								finally
								{
									if (cursor != null)
									{
										cursor.close();
									}
								}
							}

							if (displayName == null)
							{
								displayName = u.getLastPathSegment();
							}

							sb.append(displayName);
						}

						break;
					}
					default:
					{
						resetToNone = true;
					}
				}
			}
			catch (Exception e)
			{
				resetToNone = true;

				Toast.makeText(this, R.string.toast_fileerror_audio, Toast.LENGTH_SHORT).show();
			}

			if (resetToNone)
			{
				this.callData.voiceType = CallConfig.VOICE_NONE;

				sb.append(resources.getString(R.string.button_callvoice_none));
			}

			voiceButton.setText(sb.toString());
			voiceButton.postInvalidate();
		}

		if ((pendingUpdateFlags & UPDATE_VIBRATION) != 0)
		{
			vibrationButton.setText(resources.getString(callData.vibration ? R.string.button_callvibration_on : R.string.button_callvibration_off));
			vibrationButton.postInvalidate();
		}

		this.pendingUpdateFlags = 0;
	}

	/**
	 * Request codes for the permission callback, telling whether one or two grants must be
	 * checked.
	 */
	private static final int REQUEST_CODE_ONE_PERMISSION = 301;
	private static final int REQUEST_CODE_TWO_PERMISSIONS = 302;

	/**
	 * Saves the mode first, so the permission callback, the retry dialog and startPendingAction
	 * can read which action is waiting.
	 */
	private void requestPermissionFor(int mode)
	{
		CallPrefs.saveLastPermissionMode(this, mode);

		// Below API 23 permissions are granted at install, so the action starts directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			String permission;

			String permission2 = null;

			switch (mode)
			{
				// Recording voice and the whistle trigger need storage and audio recording
				// together, so both are requested in one call.
				case PERMISSION_RECORDVOICE:
				case PERMISSION_WHISTLE:
				{
					permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
					permission2 = Manifest.permission.RECORD_AUDIO;

					break;
				}
				case PERMISSION_TAKEPHOTO:
				case PERMISSION_CHOOSEPHOTO:
				case PERMISSION_CHOOSEVOICE:
				{
					permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

					break;
				}

				case PERMISSION_SELECTCONTACT:
				case PERMISSION_SELECTCONTACTFORPHOTO:
				{
					permission = Manifest.permission.READ_CONTACTS;

					break;
				}

				default:
				{
					permission = "";
				}

			}

			if (permission2 == null)
			{
				// When the permission is already held, the action runs at once without a prompt.
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
				{
					// no grant yet, ask for permission
					ActivityCompat.requestPermissions(this,
							       new String[] { permission },
							       REQUEST_CODE_ONE_PERMISSION
					// wait for callback
					);

				}
				else
				{
					startPendingAction();
				}
			}
			else
			{
				int granted_1 =  ContextCompat.checkSelfPermission(this, permission);
				int granted_2 =  ContextCompat.checkSelfPermission(this, permission2);

				if (granted_1 != PackageManager.PERMISSION_GRANTED || granted_2 != PackageManager.PERMISSION_GRANTED)
				{
					ActivityCompat.requestPermissions(this,
							       new String[] { permission, permission2 },
							       REQUEST_CODE_TWO_PERMISSIONS
					// wait for callback
					);

				}
				else
				{
					startPendingAction();
				}
			}
		}
		else
		{
			startPendingAction();
		}
	}

	/**
	 * Any denial, or an empty result array from an interrupted request, shows the permission
	 * dialog whose retry button asks again for the saved mode.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_ONE_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startPendingAction();
				}
				else
				{
					showDialog(DIALOG_PERMISSION);
				}
				break;
			}
			case REQUEST_CODE_TWO_PERMISSIONS:
			{
				// Both grants are required; granting only one of the two counts as a denial.
				if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
				{
					startPendingAction();
				}
				else
				{
					showDialog(DIALOG_PERMISSION);
				}
				break;
			}
		}
	}

	/**
	 * Runs the action for the mode saved by the latest requestPermissionFor call; an unmatched
	 * mode does nothing.
	 */
	private void startPendingAction()
	{
		int mode = CallPrefs.getLastPermissionMode(this);

		switch (mode)
		{
			case PERMISSION_TAKEPHOTO:
			{
				takePhoto();
				break;
			}
			case PERMISSION_CHOOSEPHOTO:
			{
				pickPhotoFromGallery();
				break;
			}
			case PERMISSION_SELECTCONTACTFORPHOTO:
			{
				pickContactForPhoto();
				break;
			}
			case PERMISSION_SELECTCONTACT:
			{
				pickContact();
				break;
			}
			case PERMISSION_CHOOSEVOICE:
			{
				pickAudio();
				break;
			}
			case PERMISSION_RECORDVOICE:
			{
				startRecordVoice();
				break;
			}
			// The whistle trigger's settings sit in the static pendingTriggerResult until the
			// grant arrives.
			case PERMISSION_WHISTLE:
			{
				applyPendingExtras();
				break;
			}
		}
	}
}
