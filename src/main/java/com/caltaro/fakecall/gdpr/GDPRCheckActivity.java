/*
 * Decides on first launch whether a consent prompt is needed, then hands over to MainActivity.
 * onCreate returns early when consent is already saved; otherwise it guesses GDPR applicability
 * from the phone's country, stores that flag and starts the ad SDK. The SDK initialization
 * callback or a 5000 ms timer then resolves consent, and consentResolved lets only the first of
 * them act. Answers live in the "shared_gdpr_info_fakecall" preferences as -1 (unset), 0 (agree),
 * 1 (disagree) or 2 (not required), which the static helpers read or reset from other screens.
 */
package com.caltaro.fakecall.gdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.caltaro.fakecall.MainActivity;
import com.caltaro.fakecall.R;
import com.caltaro.fakecall.util.ConsentUtils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GDPRCheckActivity extends Activity implements ConsentListener{

    /**
     * Starts from the phone-country guess made in onCreate and is replaced only when the SDK
     * reports a non-null answer in resolveConsent.
     */
    boolean gdprApplies = false;
    /**
     * Read and set only while holding this activity's monitor: resolveConsent is synchronized and
     * the timeout task locks GDPRCheckActivity.this. So the SDK callback and the timeout cannot
     * both proceed.
     */
    boolean consentResolved = false;
    /**
     * Static so that the static showConsentDialog can store the dialog; onDestroy dismisses and
     * clears it.
     */
    private static ConsentDialog consentDialog = null;
    TextView loadingText;

    String[] loadingTexts;
    Timer rotationTimer;
    Timer timeoutTimer;

    class LoadingTextRotator extends TimerTask {
        /**
         * Starts at -1 so the first tick shows entry 0; with three texts the display runs 0, 1, 2,
         * 0, and so on.
         */
        private int textIndex = -1;
        @Override
        public void run() {
            // Timer ticks run on a background thread, so both the index update and setText happen
            // on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textIndex++;
                    if (textIndex > loadingTexts.length -1) {
                        textIndex = 0;
                    }
                    loadingText.setText(loadingTexts[textIndex]);
                }
            });
        }
    }

    class ConsentTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Locks the same monitor as the synchronized resolveConsent, so whichever sets
            // consentResolved first wins and the other returns.
            synchronized (GDPRCheckActivity.this) {
                if (consentResolved) {
                    return;
                }
                consentResolved = true;
            }
            // Reached only before resolveConsent has run, so gdprApplies still holds the
            // location-based guess here; this runs on the timer thread, which is why the dialog
            // path goes through showConsentDialogSafely.
            if (gdprApplies) {
                handleGdprConsent();
            }
            else {
                acceptNonGdprConsent();
            }
        }
    }


    /**
     * Runs once the ad SDK has initialized; does nothing if the 5000 ms timeout already fired, so
     * consent is never resolved twice. It sets consentResolved itself, so a timeout that fires
     * meanwhile does nothing.
     */
    private synchronized void resolveConsent() {
        if (!consentResolved) {
            consentResolved = true;
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            final PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
            // A null from the SDK means it has no answer, so the location guess and its saved flag
            // are kept.
            if (personalInfoManager.gdprApplies() != null) {
                gdprApplies = personalInfoManager.gdprApplies().booleanValue();
                saveGdprCountryFlag(GDPRCheckActivity.this, gdprApplies);
            }
            if (gdprApplies) {
                handleGdprConsent();
            }
            else {
                acceptNonGdprConsent();
            }
        }
    }

    private void handleGdprConsent() {
        // get answer from user saved before
        int savedAnswer = getSavedConsentAnswer(GDPRCheckActivity.this);
        // if not asked yet (or saved as not required), show consent dialog
        if (savedAnswer == -1 || savedAnswer == 2) {
            showConsentDialogSafely(GDPRCheckActivity.this, GDPRCheckActivity.this);
        }
        else { // if already answered
            launchMainActivity();
        }
    }

    /**
     * Stores 2 ("not required") so later launches skip the splash through ConsentUtils.isConsentSaved.
     */
    private void acceptNonGdprConsent() {
        saveConsentAnswer(GDPRCheckActivity.this, 2);
        launchMainActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gdprcheck);

        // A stored answer skips the loading screen: finish() removes this activity and return
        // keeps the SDK setup and timeout from starting.
        if (ConsentUtils.isConsentSaved(this)) {
            launchMainActivity();
            finish();
            return;
        }

        loadingTexts = getResources().getStringArray(R.array.loading_txt);
        loadingText = findViewById(R.id.txt_loading_gdpr);

        // The flag is saved before SDK setup so wasGdprCountry has a value even if only the
        // timeout ever resolves consent.
        gdprApplies = isGdprCountryByLocation();
        saveGdprCountryFlag(this, gdprApplies);

        initMoPubSdk();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = null;
        // The static dialog would keep this activity alive.
        if (consentDialog != null) {
            consentDialog.dismiss();
            consentDialog = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        rotationTimer = new Timer();
        // The first rotation comes 500 ms after the screen becomes visible, then every 500 ms. A
        // new Timer is made on each start because onStop cancels the old one, and a cancelled
        // Timer accepts no new tasks.
        rotationTimer.schedule(new LoadingTextRotator(), 500, 500);
    }

    @Override
    protected void onStop() {
        if (rotationTimer != null) {
            rotationTimer.cancel();
        }
        super.onStop();
    }


    /**
     * Back is swallowed so the user cannot leave before consent is resolved and MainActivity is
     * launched.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    /**
     * Lowercase two-letter country codes, matching the lowercased output of getCountryCode; an
     * exact string match is required.
     */
    private static final String[] gdprCountryCodes = {"at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu",
            "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "gb"};

    private static void showConsentDialog(final Activity activity, final ConsentListener listener) {
        consentDialog = new ConsentDialog(activity);
        // Agree reports 0 and disagree reports 1 to the listener, which stores the value as the
        // consent answer.
        consentDialog.setPositiveButton(activity.getString(R.string.gdpr_dialog_button_agree), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConsentAnswer(0);
            }
        });
        consentDialog.setNegativeButton(activity.getString(R.string.gdpr_dialog_button_disagree), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onConsentAnswer(1);
            }
        });
        consentDialog.setMessage(activity.getString(R.string.gdpr_consent_msg), activity.getString(R.string.gdpr_consent_decline_msg));
        // Showing is skipped for a finishing activity, but the dialog is still kept in
        // consentDialog for onDestroy to dismiss.
        if (!activity.isFinishing()) {
            consentDialog.show();
        }
    }

    private void initMoPubSdk() {
        // When the SDK is already initialized, consent is resolved at once with no timeout;
        // otherwise the callback and the timer below race through consentResolved.
        if (!MoPub.isSdkInitialized()) {
            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(getString(R.string.mopub_rewarded_video))
                    .withLegitimateInterestAllowed(false)
                    .build();

            MoPub.initializeSdk(this, sdkConfiguration, new SdkInitializationListener(){
                @Override
                public void onInitializationFinished() {
                    resolveConsent();
                }
            });
            // add timeout for consent
            timeoutTimer = new Timer();
            // One-shot task 5000 ms after SDK setup starts; resolveConsent cancels this timer when
            // it gets there first.
            timeoutTimer.schedule(new ConsentTimeoutTask(), 5000);
        }
        else {
            resolveConsent();
        }
    }

    // Fast country resolution from the telephony information
    private boolean isGdprCountryByLocation() {
        String country = getCountryCode(this);
        if (country != null) {
            // Example: a country of "fr" matches and returns true, while "us" or a null code
            // returns false.
            for (int i=0; i<gdprCountryCodes.length; i++) {
                if (country.compareTo(gdprCountryCodes[i]) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void resetConsent(final Context context) {
        // Writing -1 restores the unset default, so hasConsentAnswer then returns false and
        // handleGdprConsent treats the user as not yet asked.
        String sharedpreferencesName = "shared_gdpr_info_fakecall";
        SharedPreferences settings = context.getSharedPreferences(sharedpreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putInt("shared_gdpr_info.consentAnswer", -1);
        prefsEditor.commit();
    }

    // Implementation of ConsentListener
    @Override
    public void onConsentAnswer(int answer) {
        // The answer is stored before MainActivity is launched, so getSavedConsentAnswer returns
        // it on later checks.
        saveConsentAnswer(this, answer);

        final PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
        if (personalInfoManager != null) {
            personalInfoManager.revokeConsent();
        }
        launchMainActivity();
    }

    private void launchMainActivity() {
        Intent mainActivityIntent = new Intent(GDPRCheckActivity.this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task and removes this activity
        // from it, without a transition animation.
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(mainActivityIntent);
    }


    private void saveGdprCountryFlag(final Context context, final boolean isGdpr) {
        String sharedpreferencesName = "shared_gdpr_info_fakecall";
        SharedPreferences settings = context.getSharedPreferences(sharedpreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putBoolean("shared_gdpr_info.isgdprcountry", isGdpr);
        // commit writes synchronously, so the flag is on disk before the method returns.
        prefsEditor.commit();
    }

    public static void showConsentDialogSafely(final Activity activity, final ConsentListener listener) {
        // Comparing loopers tells whether the caller is on the main thread, where the dialog must
        // be created and shown.
        boolean isUiThread = (Looper.myLooper() == Looper.getMainLooper());
        if (isUiThread) {
            showConsentDialog(activity, listener);
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showConsentDialog(activity, listener);
                }
            });
        }
    }

    public static boolean hasConsentAnswer(final Context context) {
        int answer = getSavedConsentAnswer(context);
        // Only agree (0) and not required (2) count; disagree (1) and unset (-1) return false.
        if (answer == 0 || answer == 2) {
            return true;
        }
        return false;
    }

    public static String getCountryCode(final Context context) {
            String country = null;
            try
            {
                final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String simCountry = tm.getSimCountryIso();
                int phoneType = tm.getPhoneType();

                // Non-CDMA phones use the registered network's country, while CDMA phones use the
                // SIM's country. Values that are not exactly two characters are ignored, and any
                // exception leaves the result null. Example: a network country of "DE" becomes
                // "de".
                if (phoneType != TelephonyManager.PHONE_TYPE_CDMA)
                {
                    String networkCountry = tm.getNetworkCountryIso();
                    if (networkCountry != null && networkCountry.length() == 2)
                    { // network country
                        country = networkCountry.toLowerCase(Locale.US);
                    }
                }
                else
                {
                    if (simCountry != null && simCountry.length() == 2)
                    { // sim country
                        country = simCountry.toLowerCase(Locale.US);
                    }
                }
            }
            catch (Exception e)
            { }

            return country;
    }

    public static int getSavedConsentAnswer(final Context context) {
        String sharedpreferencesName = "shared_gdpr_info_fakecall";
        SharedPreferences settings = context.getSharedPreferences(sharedpreferencesName, Context.MODE_PRIVATE);
        // Returns -1 when nothing has been stored yet.
        return settings.getInt("shared_gdpr_info.consentAnswer", -1);
    }

    public static boolean wasGdprCountry(final Context context) {
        String sharedpreferencesName = "shared_gdpr_info_fakecall";
        SharedPreferences settings = context.getSharedPreferences(sharedpreferencesName, Context.MODE_PRIVATE);
        // Returns false when the flag was never written.
        return settings.getBoolean("shared_gdpr_info.isgdprcountry", false);
    }


    private void saveConsentAnswer(final Context context, final int answer) {
        String sharedpreferencesName = "shared_gdpr_info_fakecall";
        SharedPreferences settings = context.getSharedPreferences(sharedpreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putInt("shared_gdpr_info.consentAnswer", answer);
        // Also records when the answer was given, in epoch milliseconds, under its own key.
        prefsEditor.putLong("shared_gdpr_info.consentAnswer_time", System.currentTimeMillis());
        prefsEditor.commit();
    }

}
