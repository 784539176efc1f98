package com.mopub.common.privacy;

/**
 * Stand-in for the MoPub ad SDK's consent manager (an ad service: not rebuilt): whether GDPR
 * applies is unknown (null), and revoking consent does nothing.
 */
public class PersonalInfoManager {

	public Boolean gdprApplies() {
		return null;
	}

	public void revokeConsent() {
	}
}
