/*
 * Lets the user get credits either by buying an unlimited option through the billing helper or by
 * watching a MoPub rewarded video to the end, and hands the outcome back to the calling activity
 * as a result. onCreate sets up billing and the video listener, shows a cached price if there is
 * one, and loads a video only once the consent question has an answer. Purchase, restore and
 * video-completion callbacks all end in finishWithCredits, which writes the "app.purchases" extra
 * and finishes with RESULT_OK. Any other exit keeps RESULT_CANCELED. The video button's alpha
 * follows whether a video is ready.
 */
package com.caltaro.fakecall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.caltaro.fakecall.billing.BillingListener;
import com.caltaro.fakecall.gdpr.GDPRCheckActivity;

import java.util.Set;

public class AddCredits extends Activity implements MoPubRewardedVideoListener, BillingListener {

    /**
     * Shared instance from getInstance; onClickBuy checks it for null and readiness before
     * purchasing.
     */
    com.caltaro.fakecall.billing.ConsentDialog billingHelper;
    String rewardedVideoAdUnitId;

    LinearLayout videoButton;
    TextView priceText;

    @Override
    public void onUnlimitedPurchased() {
        // Both a new purchase and a restored one take the unlimited path, so the extra is 0.
        finishWithCredits(true);
    }

    @Override
    public void onBillingError() {
    }

    @Override
    public void onBillingClosed() {
    }

    @Override
    public void onPurchaseCancelled() {
    }

    @Override
    public void onPriceLoaded(String localePrice, long microPrice) {
        // A price from billing replaces the saved one shown in onCreate.
        showPrice(localePrice, microPrice);
    }

    @Override
    public void onPurchaseRestored() {
        finishWithCredits(true);
    }

    @Override
    public void onBillingReady() {
    }

    /**
     * Unlimited maps to 0 and a completed video to 5. The extra is put on the same intent passed
     * to setResult, so the caller reads it from the result data.
     */
    private void finishWithCredits(boolean unlimited) {
        getIntent().putExtra("app.purchases", unlimited ? 0 : 5);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    public void onClickBuy(View view) {
        // If billing is not set up yet, the tap does nothing and gives no feedback.
        if (null != billingHelper && billingHelper.isReady()) {
            billingHelper.purchase("com.just4funmobile.fakecall.purchase.unlimitedcredits");
        }
    }

    public void onClickBack(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MoPub.onCreate(this);

        setContentView(R.layout.addcredits_layout);
        videoButton = (LinearLayout) findViewById(R.id.unlock_grave_button_video);
        priceText = (TextView) findViewById(R.id.unlock_grave_button_prize);

        // The listener is registered before startSetup, so any callback raised by setup is
        // delivered to this activity.
        billingHelper = com.caltaro.fakecall.billing.ConsentDialog.getInstance(this);
        billingHelper.setListener(this);
        billingHelper.startSetup();

        // Shows the cached price at once, so the button has text before billing answers.
        String price = com.caltaro.fakecall.billing.ConsentDialog.getSavedPrice(this);
        if (price != null) {
            long micro = com.caltaro.fakecall.billing.ConsentDialog.getSavedPriceMicros(this);
            showPrice(price, micro);
        }

        //init the video ad unit id
        rewardedVideoAdUnitId = getResources().getString(R.string.mopub_rewarded_video);

        //assigning the listener
        MoPubRewardedVideos.setRewardedVideoListener(this);

        //load the video ad if not exist
        if (GDPRCheckActivity.hasConsentAnswer(this) && !MoPubRewardedVideos.hasRewardedVideo(rewardedVideoAdUnitId)) {
            // A video is requested only when consent has an answer and none is cached for this
            // unit id.
            MoPubRewardedVideos.loadRewardedVideo(rewardedVideoAdUnitId);
        }

        //update the video button state (alpha)
        updateVideoButtonState();


        // Picks singular or plural wording: 1 credit uses addcredits_title, while 0 or 3 use
        // addcredits_title_plural.
        int credits = CreditsManager.getCredits(this);
        if (1 == credits)
            ((TextView) findViewById(R.id.addcredits_title)).setText(getString(R.string.addcredits_title, credits));
        else
            ((TextView) findViewById(R.id.addcredits_title)).setText(getString(R.string.addcredits_title_plural, credits));
        // Default result, so leaving by back or onClickBack returns RESULT_CANCELED with no credit
        // extra.
        setResult(RESULT_CANCELED, getIntent());
    }

    private void showPrice(String price, long microPrice) {

        // A missing locale price, or one longer than 6 characters, is replaced by the micro
        // amount, e.g. 1990000 micros gives "1.99" in the default locale's format. When micros are
        // Long.MIN_VALUE, the original value is kept, even if it is null.
        if (null == price || price.length() > 6) {
            if (microPrice != Long.MIN_VALUE) {
                price = String.format("%.2f", (microPrice) / 1000000f);
            }
        }
        priceText.setText(price);
    }

    public void updateVideoButtonState(){
        // Full alpha also applies when consent has no answer, so the button stays inviting and a
        // tap leads to the consent dialog.
        if (MoPubRewardedVideos.hasRewardedVideo(rewardedVideoAdUnitId) || !GDPRCheckActivity.hasConsentAnswer(this)) {
            videoButton.setAlpha(1f);
        } else {
            videoButton.setAlpha(0.2f);
        }
    }

    @Override
    public void onRewardedVideoLoadSuccess(String adUnitId) {
        NoOpLog.log("onRewardedVideoLoadSuccess");
        // Refreshes the button alpha once a load finishes, whether it succeeded or failed.
        updateVideoButtonState();
    }

    @Override
    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
        NoOpLog.log("onRewardedVideoLoadFailure:" + errorCode.toString());
        updateVideoButtonState();
    }

    @Override
    public void onRewardedVideoStarted(String adUnitId) {
        NoOpLog.log("onRewardedVideoStarted");
    }

    @Override
    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
        NoOpLog.log("onRewardedVideoPlaybackError");
        updateVideoButtonState();
    }

    @Override
    public void onRewardedVideoClicked(String adUnitId) {
        NoOpLog.log("onRewardedVideoClicked");
    }

    @Override
    public void onRewardedVideoClosed(String adUnitId) {
        //no credit is given here - just load the next video
        MoPubRewardedVideos.loadRewardedVideo(rewardedVideoAdUnitId);
        // The finished video is used up, so the next one is requested and the button may dim until
        // it loads.
        updateVideoButtonState();
    }

    @Override
    public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
        //user saw the video until the end!
        finishWithCredits(false);
    }

    public void onClickWatchVideo(View view) {

        // Dialog 0 offers to change ad consent and dialog 1 reports that no video is ready. Both
        // are built in onCreateDialog.
        if (!GDPRCheckActivity.hasConsentAnswer(this)) {
            //ask the user to change the ad consent
            showDialog(0);
        } else {
            if (MoPubRewardedVideos.hasRewardedVideo(rewardedVideoAdUnitId)) {
                //video is loaded - straight to the play
                MoPubRewardedVideos.showRewardedVideo(rewardedVideoAdUnitId);
            } else {
                //video is not loaded yet
                showDialog(1);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Each lifecycle step is forwarded to MoPub after the superclass call.
        MoPub.onStop(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MoPub.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MoPub.onResume(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog);

        switch (id) {
            case 0:
                builder.setPositiveButton(R.string.addcredits_videoad_changeconsent_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Clears the stored consent, finishes this screen and relaunches the app's
                        // launch activity with CLEAR_TOP, so the consent question is asked again.
                        GDPRCheckActivity.resetConsent(AddCredits.this);

                        Intent mStartActivity = getBaseContext().getPackageManager().
                                getLaunchIntentForPackage(getBaseContext().getPackageName());
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        AddCredits.this.finish();
                        startActivity(mStartActivity);
                    }
                });
                // A null listener just dismisses the dialog and leaves consent unchanged.
                builder.setNegativeButton(R.string.addcredits_videoad_changeconsent_no, null);
                builder.setMessage(getString(R.string.addcredits_videoad_changeconsent));
                return builder.create();
            case 1:
                builder.setPositiveButton(R.string.addcredits_videoad_noad_ok, null);
                builder.setMessage(R.string.addcredits_videoad_noad_msg);
                return builder.create();
        }
        // An unknown id yields no dialog.
        return null;
    }


}
