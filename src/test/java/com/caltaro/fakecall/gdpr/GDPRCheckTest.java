/*
 * Checks GDPRCheckActivity's consent step at launch: the network country decides whether a consent
 * dialog is shown, the answer is stored in shared preferences, and MainActivity is started next.
 * Tests set the country through the TelephonyManager shadow, launch with the app's launcher intent
 * and read the started activity from the shadow. Saved answers are 0 for agree, 1 for disagree and
 * 2 for not required.
 */
package com.caltaro.fakecall.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltaro.fakecall.MainActivity;
import com.caltaro.fakecall.R;
import com.mopub.common.MoPub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GDPRCheckTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private ActivityController<GDPRCheckActivity> launch() {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.caltaro.fakecall");
		// The activity is only built, not created, so each test chooses which lifecycle steps run.
		return Robolectric.buildActivity(GDPRCheckActivity.class, intent);
	}

	private void setCountry(String country) {
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(country);
	}

	private static boolean startedMain(GDPRCheckActivity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Reading the next started activity consumes it, so a second call returns false unless
		// another start followed.
		return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
	}

	/**
	 * Collects the text of every TextView in the tree depth-first, so dialog messages and buttons
	 * can be checked wherever the layout puts them.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	@Test
	public void outsideTheGdprCountriesNotRequiredIsSavedAndMainOpens() {
		// A lower-case country code is accepted; "us" lies outside the GDPR set, so the answer
		// saved is 2.
		setCountry("us");
		GDPRCheckActivity activity = launch().setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, GDPRCheckActivity.getSavedConsentAnswer(context));
		assertTrue(startedMain(activity));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void inAGdprCountryTheDialogAsksAndEachAnswerIsSaved() {
		String[] buttons = { context.getString(R.string.gdpr_dialog_button_agree),
				context.getString(R.string.gdpr_dialog_button_disagree) };
		for (int answer = 0; answer < 2; answer++) {
			// Cleared each round, so the second launch asks again instead of going straight to
			// main.
			GDPRCheckActivity.resetConsent(context);
			// Upper case here and lower case in other tests; both are treated as GDPR countries.
			setCountry("DE");
			GDPRCheckActivity activity = launch().setup().get();
			shadowOf(Looper.getMainLooper()).idle();

			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			View root = dialog.getWindow().getDecorView();
			List<String> texts = texts(root);
			assertTrue(texts.containsAll(Arrays.asList(context.getString(R.string.gdpr_consent_msg),
					context.getString(R.string.gdpr_consent_decline_msg), buttons[0], buttons[1])));
			assertFalse(startedMain(activity));

			// The button index equals the saved answer: agree saves 0 and disagree saves 1.
			clickButton(root, buttons[answer]);
			assertEquals(answer, GDPRCheckActivity.getSavedConsentAnswer(context));
			assertTrue(startedMain(activity));
			assertFalse(dialog.isShowing());
		}
	}

	/**
	 * Clicks every TextView anywhere in the tree whose text matches exactly.
	 */
	private static void clickButton(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			view.performClick();
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				clickButton(((ViewGroup) view).getChildAt(i), text);
	}

	@Test
	public void aSavedAnswerGoesStraightToMain() {
		context.getSharedPreferences("shared_gdpr_info_fakecall", Context.MODE_PRIVATE).edit()
				.putInt("shared_gdpr_info.consentAnswer", 1).commit();
		setCountry("de");
		// Only create runs: with a saved answer, the activity starts main and finishes during
		// onCreate, before any dialog.
		GDPRCheckActivity activity = launch().create().get();

		assertTrue(startedMain(activity));
		assertTrue(activity.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void onlyAgreeAndNotRequiredCountAsAConsentAnswer() {
		int[] answers = { -1, 0, 1, 2 };
		// Disagree (1) and unset (-1) both count as no usable answer.
		boolean[] expected = { false, true, false, true };
		for (int i = 0; i < answers.length; i++) {
			context.getSharedPreferences("shared_gdpr_info_fakecall", Context.MODE_PRIVATE).edit()
					.putInt("shared_gdpr_info.consentAnswer", answers[i]).commit();
			assertEquals(expected[i], GDPRCheckActivity.hasConsentAnswer(context));
		}
	}

	@Test
	public void whileWaitingTheTextRotatesAndBackDoesNothing() throws Exception {
		setCountry("fr");
		ActivityController<GDPRCheckActivity> controller = launch().setup();
		GDPRCheckActivity activity = controller.get();
		// Gives the rotation's timer real time to post a change, which idling then applies.
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idle();

		String shown = ((TextView) activity.findViewById(R.id.txt_loading_gdpr)).getText().toString();
		assertTrue(Arrays.asList(context.getResources().getStringArray(R.array.loading_txt)).contains(shown));
		activity.onBackPressed();
		// Back is swallowed while waiting, so the activity keeps running.
		assertFalse(activity.isFinishing());
		controller.stop().destroy();
	}

	@Test
	public void theTimeoutResolvesConsentOnceWhenTheSdkIsLate() throws Exception {
		java.lang.reflect.Field initialized = MoPub.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		// Clears the SDK's static initialized flag, so the activity sees the SDK as not yet ready.
		initialized.setBoolean(null, false);
		setCountry("us");
		// Pausing the looper holds back anything create posts, so the timeout task runs first.
		shadowOf(Looper.getMainLooper()).pause();
		ActivityController<GDPRCheckActivity> controller = launch().create();
		GDPRCheckActivity activity = controller.get();

		activity.new ConsentTimeoutTask().run();
		assertTrue(startedMain(activity));
		shadowOf(Looper.getMainLooper()).idle();
		// Once the held-back work runs, no second MainActivity start may follow: consent is
		// resolved only once.
		assertFalse(startedMain(activity));
		assertEquals(2, GDPRCheckActivity.getSavedConsentAnswer(context));
		controller.destroy();
	}
}
