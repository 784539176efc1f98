/*
 * Drives the main screen's call-settings panel through Robolectric and checks the labels it shows
 * and the preferences it stores. Each test clicks a button on MainActivity, builds the dialog
 * activity MainActivity asked for with next, and clicks inside it with tap. When that dialog
 * finishes, its result goes back so MainActivity relabels its button. Permission prompts are
 * answered by calling onRequestPermissionsResult directly. Recorded or picked audio counts as
 * playable only once playable has registered media info for it. Every helper idles the main looper
 * afterwards, because the activities post their work there.
 */
package com.caltaro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.caltaro.fakecall.dialog.callpage.CallPageDialog;
import com.caltaro.fakecall.dialog.callpage.CallPageItemView;
import com.caltaro.fakecall.dialog.calltrigger.CallTriggerDialog;
import com.caltaro.fakecall.dialog.pickdate.PickDateDialog;
import com.caltaro.fakecall.dialog.picktime.CustomTimeDialog;
import com.caltaro.fakecall.dialog.picktime.PickTimeDialog;
import com.caltaro.fakecall.dialog.voice.RecordVoiceDialog;
import com.caltaro.fakecall.dialog.voice.VoiceDialog;
import com.ikovac.fakecall.view.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

/** The bottom panel of the main screen: trigger, call page, voice, ringtone and vibration. */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsTest {

	/**
	 * Kept so stored() can pause the same activity whose views the test clicked.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() {
		// setup() runs create, start and resume, so the panel's buttons already carry their labels
		// from the stored settings.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		idle();
	}

	/** Opens the main screen anew with a stored voice. */
	private void restartWithVoice(byte type, String uri) {
		CallConfig c = new CallConfig();
		c.voiceType = type;
		c.voiceUri = uri;
		// Written to the same "FakeCall_shared" file MainActivity reads. The old activity is not
		// paused first, because pausing makes it store its own settings (see stored) and those
		// would replace these.
		c.writeToEditor(main.getSharedPreferences("FakeCall_shared", Activity.MODE_PRIVATE).edit());
		// Cleared so that a toast read after the restart can only come from the new activity, as
		// storedVoiceThatNoLongerPlaysFallsBackToNone needs.
		ShadowToast.reset();
		setUp();
	}

	/** The settings as main stores them when it pauses. */
	private SharedPreferences stored() {
		// Pausing is what writes the settings, so a read without it would show the values from
		// before the test's clicks.
		controller.pause();
		return main.getSharedPreferences("FakeCall_shared", Activity.MODE_PRIVATE);
	}

	private static void idle() {
		// Runs every task queued on the main looper, including work the activities post after a
		// click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String label(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private String str(int id) {
		return main.getString(id);
	}

	/** Starts the activity that main started for a result, as Android would. */
	private <T extends Activity> T next(Class<T> cls) {
		// getNextStartedActivityForResult takes the intent off the queue, so each call moves on to
		// the next request MainActivity made.
		Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), i.getComponent().getClassName());
		// Built from the very intent MainActivity started, so dialog.getIntent() later matches the
		// request in receiveResult.
		T dialog = Robolectric.buildActivity(cls, i).setup().get();
		idle();
		return dialog;
	}

	/** Taps a view of the dialog and, when the dialog finished, hands its result back to main. */
	private void tap(Activity dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
		// A dialog that refused its input stays open and sends nothing back; only a finished one
		// produces a result for main.
		if (dialog.isFinishing()) {
			ShadowActivity s = shadowOf(dialog);
			// The result code and intent the dialog set go to main's onActivityResult under the
			// request it was started with.
			shadowOf(main).receiveResult(dialog.getIntent(), s.getResultCode(), s.getResultIntent());
			idle();
		}
	}

	private void pickTrigger(int buttonId) {
		main.findViewById(R.id.callTriggerButton).performClick();
		tap(next(CallTriggerDialog.class), buttonId);
	}

	/** Answers main's last permission request, as the system's permission screen would. */
	private void answerPermissions(boolean granted) {
		ShadowActivity.PermissionsRequest r = shadowOf(main).getLastRequestedPermission();
		int[] results = new int[r.requestedPermissions.length];
		// Every requested permission gets the same answer; a mixed answer is never produced here.
		Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		// Called directly instead of through a permission screen, with the request code
		// MainActivity itself used.
		main.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
		idle();
	}

	private void pickVoice(int buttonId) {
		main.findViewById(R.id.callVoiceButton).performClick();
		tap(next(VoiceDialog.class), buttonId);
	}

	private static void playable(Uri uri, int durationMs) {
		// MediaInfo(durationMs, 0) gives the source that duration and no preparation delay. A
		// source without such info is one the app fails to play, as
		// unplayableRecordingKeepsTheVoiceAsItWas shows.
		ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
				new ShadowMediaPlayer.MediaInfo(durationMs, 0));
	}

	/** Records through RecordVoiceDialog; a positive duration makes the new file playable. */
	private void recordVoice(int durationMs) {
		pickVoice(R.id.dialogVoiceButtonRecord);
		// Recording needs both storage and microphone, requested together and in this order.
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO),
				Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
		answerPermissions(true);
		RecordVoiceDialog rec = next(RecordVoiceDialog.class);
		// The first tap on the OK button starts the recording and creates the file; the dialog
		// stays open.
		tap(rec, R.id.dialogRecordVoiceButtonOk);
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
				.listFiles((d, n) -> n.matches("voice_\\d{8}_\\d{6}\\.3gp"));
		assertEquals(1, files.length);
		// Registered after the file exists, because its uri comes from the listing. A duration of
		// zero skips this and leaves the recording unplayable.
		if (durationMs > 0)
			playable(Uri.fromFile(files[0]), durationMs);
		// The second tap stops the recording and finishes the dialog, so tap passes the result to
		// main.
		tap(rec, R.id.dialogRecordVoiceButtonOk);
	}

	@Test
	public void timeTriggerSetsPresetSeconds() {
		pickTrigger(R.id.dialogCtButtonTime);
		// The preset button closes PickTimeDialog at once; its result alone relabels the trigger.
		tap(next(PickTimeDialog.class), R.id.dialogTimeButton45sec);
		assertEquals("Call in 45 seconds", label(R.id.callTriggerButton));
	}

	@Test
	public void customTimeTakesWholeSecondsWithinBounds() {
		pickTrigger(R.id.dialogCtButtonTime);
		tap(next(PickTimeDialog.class), R.id.dialogTimeButtonCustom);
		CustomTimeDialog dialog = next(CustomTimeDialog.class);
		EditText input = (EditText) dialog.findViewById(R.id.dialogCustomTimeTextView);
		int max = main.getResources().getInteger(R.integer.dialog_customtime_maxseconds);
		// Each row pairs a refused input with the toast it must produce: empty and non-numeric
		// text are invalid, 0 is too low, and max + 1 is too high, with the limit appended after a
		// space.
		String[][] refused = { { "", str(R.string.toast_customtime_valueinvalid) },
				{ "x", str(R.string.toast_customtime_valueinvalid) },
				{ "0", str(R.string.toast_customtime_valuetoolow) },
				{ String.valueOf(max + 1), str(R.string.toast_customtime_valuetoohigh) + " " + max } };
		for (String[] r : refused) {
			input.setText(r[0]);
			tap(dialog, R.id.dialogCustomTimeButtonOk);
			assertEquals(r[1], ShadowToast.getTextOfLatestToast());
			assertFalse(dialog.isFinishing());
		}
		// The limit itself is accepted, so the upper bound is inclusive.
		input.setText(String.valueOf(max));
		tap(dialog, R.id.dialogCustomTimeButtonOk);
		assertEquals("Call in " + max + " seconds", label(R.id.callTriggerButton));
	}

	@Test
	public void dateTriggerRefusesThePastAndSetsAFutureMoment() {
		pickTrigger(R.id.dialogCtButtonDate);
		PickDateDialog dialog = next(PickDateDialog.class);
		DatePicker date = (DatePicker) dialog.findViewById(R.id.dialogDateDatePicker);
		TimePicker time = (TimePicker) dialog.findViewById(R.id.dialogDateTimePicker);
		Calendar c = Calendar.getInstance();
		// One minute before now is in the past even when the minute wraps round the hour or
		// midnight, since Calendar.add carries into the larger fields.
		c.add(Calendar.MINUTE, -1);
		time.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		time.setCurrentMinute(c.get(Calendar.MINUTE));
		date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		tap(dialog, R.id.dialogDateButtonOk);
		assertEquals(str(R.string.toast_date_isfrompast), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog.isFinishing());

		// Two days after a moment one minute ago always falls on a later day than today, so 13:14
		// on it is in the future whatever the clock says.
		c.add(Calendar.DAY_OF_MONTH, 2);
		c.set(Calendar.HOUR_OF_DAY, 13);
		c.set(Calendar.MINUTE, 14);
		date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		time.setCurrentHour(13);
		time.setCurrentMinute(14);
		time.setCurrentSecond(15);
		tap(dialog, R.id.dialogDateButtonOk);
		// The label shows minutes only; the seconds set on the picker appear only in the stored
		// value.
		assertEquals("Call on " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(c.getTime()),
				label(R.id.callTriggerButton));
		c.set(Calendar.SECOND, 15);
		// c still holds the milliseconds of Calendar.getInstance(), so both sides are cut to whole
		// seconds before they are compared.
		assertEquals(c.getTimeInMillis() / 1000, stored().getLong("fakecall.trigger.date", 0) / 1000);
	}

	@Test
	public void shakeTriggerAppliesAtOnce() {
		// The shake trigger needs no further dialog or permission; the label changes as soon as
		// the trigger dialog closes.
		pickTrigger(R.id.dialogCtButtonShake);
		assertEquals("Call on shake", label(R.id.callTriggerButton));
	}

	@Test
	public void whistleTriggerAppliesOnlyOnceBothPermissionsAreGranted() {
		pickTrigger(R.id.dialogCtButtonWhistle);
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO),
				Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));

		// Refusing leaves the trigger at the label it had before, here "Call in 5 seconds". It
		// also brings up an AlertDialog explaining why both permissions are needed.
		answerPermissions(false);
		assertEquals("Call in 5 seconds", label(R.id.callTriggerButton));
		AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(str(R.string.permission_msg_writestorage_audiorecord), shadowOf(asked).getMessage().toString());

		// The same last request is answered again, now granted, and only then does the whistle
		// trigger apply.
		answerPermissions(true);
		assertEquals("Call on whistle", label(R.id.callTriggerButton));
	}

	@Test
	public void callPageGridMovesTheCheckMarkAndReturnsThePage() {
		main.findViewById(R.id.callPageButton).performClick();
		CallPageDialog dialog = next(CallPageDialog.class);
		GridView grid = (GridView) dialog.findViewById(R.id.dialogCpGridView);
		// Six call pages with one child each, the child index equal to the page constant, which
		// the loops and the item click rely on.
		assertEquals(6, grid.getChildCount());
		// Exactly one item is checked at the start: PAGE_HIGHWAY_BROWN, the page of fresh
		// settings.
		for (int i = 0; i < 6; i++)
			assertEquals(i == CallConfig.PAGE_HIGHWAY_BROWN, ((CallPageItemView) grid.getChildAt(i)).getItemData().checked);

		View material = grid.getChildAt(CallConfig.PAGE_MATERIAL);
		// The click moves the single check mark rather than adding a second one, as the next loop
		// checks.
		grid.performItemClick(material, CallConfig.PAGE_MATERIAL, 0);
		for (int i = 0; i < 6; i++)
			assertEquals(i == CallConfig.PAGE_MATERIAL, ((CallPageItemView) grid.getChildAt(i)).getItemData().checked);

		tap(dialog, R.id.dialogCpButtonOk);
		// The button label names the chosen page through its string resource.
		assertEquals("Call screen: " + str(R.string.callpage_5_name), label(R.id.callPageButton));
	}

	@Test
	public void noneClearsTheVoice() {
		// A stored gallery voice is labelled with the last segment of its uri.
		restartWithVoice(CallConfig.VOICE_GALLERY, "file:///sdcard/Music/song.mp3");
		assertEquals("Voice: song.mp3", label(R.id.callVoiceButton));
		pickVoice(R.id.dialogVoiceButtonNone);
		assertEquals("Voice: None", label(R.id.callVoiceButton));
	}

	@Test
	public void recordedVoiceShowsItsWholeSeconds() {
		recordVoice(12500);
		// The label truncates to whole seconds: 12500 ms shows as 12, not 13.
		assertEquals("Voice: 12 seconds", label(R.id.callVoiceButton));
	}

	@Test
	public void leavingTheRecorderDropsThePartialFileAndTheButtonRecordsAgain() {
		pickVoice(R.id.dialogVoiceButtonRecord);
		answerPermissions(true);
		Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
		// Built by hand rather than with next, so the controller stays available to pause and
		// resume the recorder.
		ActivityController<RecordVoiceDialog> rec = Robolectric.buildActivity(RecordVoiceDialog.class, i).setup();
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		tap(rec.get(), R.id.dialogRecordVoiceButtonOk);
		// The first tap started a recording, leaving one file in the music folder.
		assertEquals(1, music.list().length);

		// Leaving the screen mid-recording deletes the file. On return, the OK button starts a
		// fresh recording and shows the stop label.
		rec.pause().resume();
		assertEquals(0, music.list().length);
		tap(rec.get(), R.id.dialogRecordVoiceButtonOk);
		assertFalse(rec.get().isFinishing());
		assertEquals(str(R.string.dialog_recordvoice_button_stop),
				((TextView) rec.get().findViewById(R.id.dialogRecordVoiceButtonOk)).getText().toString());
		assertEquals(1, music.list().length);
	}

	@Test
	public void unplayableRecordingKeepsTheVoiceAsItWas() {
		restartWithVoice(CallConfig.VOICE_GALLERY, "file:///sdcard/Music/song.mp3");
		// Recording with duration 0 leaves the new file unplayable, so the error toast shows and
		// the earlier gallery voice stays.
		recordVoice(0);
		assertEquals(str(R.string.toast_recordvoice_error), ShadowToast.getTextOfLatestToast());
		assertEquals("Voice: song.mp3", label(R.id.callVoiceButton));
	}

	@Test
	public void pickedAudioFileShowsItsName() throws Exception {
		// An empty file in the app's files dir is enough, since only its name reaches the label.
		File song = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.mp3");
		assertTrue(song.createNewFile());

		pickVoice(R.id.dialogVoiceButtonFile);
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
				Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
		answerPermissions(true);
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		// The file picker is wrapped in a chooser; the GET_CONTENT intent for any audio type sits
		// in EXTRA_INTENT.
		Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("audio/*", picker.getType());

		// The result goes back under the chooser intent, the one MainActivity actually started.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
		idle();
		assertEquals("Voice: song.mp3", label(R.id.callVoiceButton));
	}

	@Test
	public void unresolvablePickShowsTheAudioError() {
		pickVoice(R.id.dialogVoiceButtonFile);
		answerPermissions(true);
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		// No provider answers this authority, so the voice cannot be opened and falls back to none
		// with the audio file error.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.example.gone/audio/1")));
		idle();
		assertEquals(str(R.string.toast_fileerror_audio), ShadowToast.getTextOfLatestToast());
		assertEquals("Voice: None", label(R.id.callVoiceButton));
	}

	@Test
	public void storedVoiceThatNoLongerPlaysFallsBackToNone() {
		// The stored recording's file does not exist and has no media info. The check made while
		// the screen starts therefore shows the error and drops the voice.
		restartWithVoice(CallConfig.VOICE_RECORD, "file:///sdcard/Music/voice_gone.3gp");
		assertEquals(str(R.string.toast_fileerror_audio), ShadowToast.getTextOfLatestToast());
		assertEquals("Voice: None", label(R.id.callVoiceButton));
	}

	@Test
	public void ringtonePickerShowsThePickedTitleAndIgnoresACancel() {
		String before = label(R.id.callRingSoundButton);
		main.findViewById(R.id.callRingSoundButton).performClick();
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		// A cancel carries no intent, and the label must stay as it was.
		shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertEquals(before, label(R.id.callRingSoundButton));

		main.findViewById(R.id.callRingSoundButton).performClick();
		picker = shadowOf(main).getNextStartedActivityForResult().intent;
		Uri tone = Uri.parse("content://media/internal/audio/media/42");
		// Registered so the picked tone counts as playable before the result arrives.
		playable(tone, 3000);
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		// With no media provider to ask, Ringtone.getTitle gives the uri's last segment.
		assertEquals("Ringtone: 42", label(R.id.callRingSoundButton));
	}

	@Test
	public void vibrationButtonTogglesLabelAndSetting() {
		View button = main.findViewById(R.id.callVibrationButton);
		// Vibration starts on, and each click flips both the label and the setting.
		button.performClick();
		assertEquals(str(R.string.button_callvibration_off), label(R.id.callVibrationButton));
		button.performClick();
		assertEquals(str(R.string.button_callvibration_on), label(R.id.callVibrationButton));
		button.performClick();
		// Three clicks from on leave it off; the default of true makes a missing key fail the
		// check too.
		assertFalse(stored().getBoolean("fakecall.vibration", true));
	}
}
