package com.mopub.common;

/**
 * Stand-in for the MoPub ad SDK's configuration (an ad service: not rebuilt).
 */
public class SdkConfiguration {

	public static class Builder {
		/**
		 * The ad unit id and the legitimate-interest flag are dropped here; the real builder keeps
		 * them in the configuration.
		 */
		public Builder(String adUnitId) {
		}

		public Builder withLegitimateInterestAllowed(boolean allowed) {
			return this;
		}

		public SdkConfiguration build() {
			return new SdkConfiguration();
		}
	}
}
