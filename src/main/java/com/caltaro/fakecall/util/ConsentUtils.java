/*
 * Tells whether consent was ever answered by comparing GDPRCheckActivity's saved answer with the
 * never-asked value.
 */
package com.caltaro.fakecall.util;

import android.content.Context;

import com.caltaro.fakecall.gdpr.GDPRCheckActivity;

public class ConsentUtils {

    /**
     * True once any consent answer is stored (agreed, disagreed or not required); -1 means never
     * asked.
     */
    public static boolean isConsentSaved(Context context) {
        return GDPRCheckActivity.getSavedConsentAnswer(context) != -1;
    }
}
