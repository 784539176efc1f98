package com.google.android.gms.wearable;

/**
 * Stand-in for Google Play services' wearable message (a watch and Play services: not rebuilt).
 */
public interface MessageEvent {
	/**
	 * Only getPath is declared here; the real interface also gives getData, getSourceNodeId and
	 * getRequestId.
	 */
	String getPath();
}
