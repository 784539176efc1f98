package com.mopub.common;

/**
 * Stand-in for the MoPub ad SDK's reward of a rewarded video (an ad service: not rebuilt).
 */
public class MoPubReward {
}
