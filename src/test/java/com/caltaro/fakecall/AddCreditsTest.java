/*
 * Drives AddCredits under Robolectric. Before each start it seeds shared preferences (credits,
 * saved price, consent answer) and BillingClient's static owned list, then checks the result code,
 * the app.purchases extra, views and dialogs. start and click idle the main looper so that posted
 * work has run before any assertion. The @After hook clears the owned list by reflection because
 * it would otherwise carry over into the next test.
 */
package com.caltaro.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.caltaro.fakecall.gdpr.GDPRCheckActivity;
import com.mopub.common.MoPubReward;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * AddCredits as an intent starts it: the credit title, the price, buying through the billing
 * helper and the rewarded video.
 */
@RunWith(RobolectricTestRunner.class)
public class AddCreditsTest {

	/**
	 * The same SKU the billing helper checks for a restore, so passing it to setOwned makes setup
	 * report onPurchaseRestored.
	 */
	private static final String UNLIMITED = "com.just4funmobile.fakecall.purchase.unlimitedcredits";

	private final Application app = RuntimeEnvironment.getApplication();

	/** The billing stand-in keeps what it owns in a static list, which outlives a test. */
	@After
	public void forgetOwned() throws Exception {
		Field owned = BillingClient.class.getDeclaredField("owned");
		owned.setAccessible(true);
		((List<?>) owned.get(null)).clear();
	}

	private AddCredits start() {
		// setup runs create through resume; the idle that follows lets anything posted during
		// startup run before the test looks.
		AddCredits screen = Robolectric.buildActivity(AddCredits.class, new Intent(app, AddCredits.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertResult(Activity screen, int code, int purchases) {
		assertTrue(screen.isFinishing());
		assertEquals(code, shadowOf(screen).getResultCode());
		// A missing extra reads as -1, so the check fails unless a count was actually put in the
		// result.
		assertEquals(purchases, shadowOf(screen).getResultIntent().getIntExtra("app.purchases", -1));
	}

	private void saveConsentAnswer(int answer) {
		// Writes the answer where GDPRCheckActivity reads it; the tests use 0, 1 and 2, and each
		// gives the video button a different state below.
		app.getSharedPreferences("shared_gdpr_info_fakecall", Context.MODE_PRIVATE).edit()
				.putInt("shared_gdpr_info.consentAnswer", answer).commit();
	}

	@Test
	public void ownedPurchaseIsRestoredAsUnlimitedCredits() {
		// Owned before start, so setup restores it and the screen finishes at once with RESULT_OK
		// and 0 purchases.
		BillingClient.setOwned(UNLIMITED);
		assertResult(start(), Activity.RESULT_OK, 0);
	}

	@Test
	public void unpaidPurchaseGivesNothingUntilTheStoreReportsItOwned() {
		AddCredits screen = start();
		// A buy while the store owns nothing must leave the screen open.
		click(screen, R.id.unlock_grave_button_buy);
		assertFalse(screen.isFinishing());

		// Once the SKU is owned, the same click must finish the screen with RESULT_OK.
		BillingClient.setOwned(UNLIMITED);
		click(screen, R.id.unlock_grave_button_buy);
		assertResult(screen, Activity.RESULT_OK, 0);
	}

	@Test
	public void backLeavesCancelled() {
		AddCredits screen = start();
		ArrayList<View> back = new ArrayList<View>();
		// Found by its visible text, so the test relies on the addcredits_back string and takes
		// the first view that matches it.
		screen.getWindow().getDecorView().findViewsWithText(back, screen.getString(R.string.addcredits_back),
				View.FIND_VIEWS_WITH_TEXT);
		back.get(0).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}

	@Test
	public void titleIsSingularForOneCreditOnly() {
		// Exactly 1 gives the singular; 0 must give the plural.
		app.getSharedPreferences("FakeCall_shared", Context.MODE_PRIVATE).edit().putInt("fakecall.credits", 1).commit();
		assertEquals("You have 1 credit", ((TextView) start().findViewById(R.id.addcredits_title)).getText().toString());

		// Each start reads the count afresh, so changing the preference between starts is enough.
		app.getSharedPreferences("FakeCall_shared", Context.MODE_PRIVATE).edit().putInt("fakecall.credits", 0).commit();
		assertEquals("You have 0 credits", ((TextView) start().findViewById(R.id.addcredits_title)).getText().toString());
	}

	@Test
	public void longSavedPriceIsShownFromItsMicros() {
		savePrice("$1.99", 1990000);
		assertEquals("$1.99", ((TextView) start().findViewById(R.id.unlock_grave_button_prize)).getText().toString());

		savePrice("PLN 19,99", 19990000);
		// The longer saved string is replaced by its micros over 1,000,000: 19990000 gives 19.99,
		// while "$1.99" is shown as saved.
		assertEquals("19.99", ((TextView) start().findViewById(R.id.unlock_grave_button_prize)).getText().toString());
	}

	private void savePrice(String price, long micros) {
		app.getSharedPreferences("FakeCall_billing", Context.MODE_PRIVATE).edit().putString("price", price)
				.putLong("price_micros", micros).commit();
	}

	@Test
	public void completedRewardedVideoGivesFiveCredits() {
		saveConsentAnswer(0);
		AddCredits screen = start();
		// Calls the ad SDK's callback directly, with the rewarded-video ad unit id from resources;
		// a completed video must finish the screen with RESULT_OK and 5 purchases.
		screen.onRewardedVideoCompleted(Collections.singleton(screen.getString(R.string.mopub_rewarded_video)),
				new MoPubReward());
		assertResult(screen, Activity.RESULT_OK, 5);
	}

	@Test
	public void videoWithoutConsentAnswerOffersToChangeConsentAndRestartsTheApp() {
		saveConsentAnswer(1);
		AddCredits screen = start();
		// With answer 1 the video button stays fully opaque, but a tap asks to change consent
		// instead of playing an ad.
		assertEquals(1f, screen.findViewById(R.id.unlock_grave_button_video).getAlpha(), 0f);
		click(screen, R.id.unlock_grave_button_video);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.addcredits_videoad_changeconsent), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Accepting resets the stored answer to -1, finishes this screen and starts
		// GDPRCheckActivity so consent is asked again.
		assertEquals(-1, GDPRCheckActivity.getSavedConsentAnswer(app));
		assertTrue(screen.isFinishing());
		assertEquals(GDPRCheckActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void videoWithConsentButNoAdIsDimmedAndSaysSo() {
		saveConsentAnswer(2);
		AddCredits screen = start();
		// With answer 2 and no ad loaded, the button is dimmed to 0.2 and a tap only shows the
		// no-ad message, keeping the screen open.
		assertEquals(0.2f, screen.findViewById(R.id.unlock_grave_button_video).getAlpha(), 0f);
		click(screen, R.id.unlock_grave_button_video);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.addcredits_videoad_noad_msg), shadowOf(dialog).getMessage());
		assertFalse(screen.isFinishing());
	}
}
