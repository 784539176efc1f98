/*
 * Stores two app-wide values, a photo path and a last permission mode, in a private
 * shared-preferences file kept apart from the call settings. Each method opens that file itself
 * and saves with commit(), so a getter called after the matching save sees the new value. The
 * getters return null or 0 when nothing was saved.
 */
package com.caltaro.fakecall;

import android.content.Context;
import android.content.SharedPreferences;

public class CallPrefs {
	
	private static final String	PREFERENCES_SHARED			= "com.caltaro.fakecall.shared";
	private static final String PREF_PHOTO_PATH				= PREFERENCES_SHARED + ".photo_path";
	private static final String PREF_LAST_PERMISSION_MODE	= PREFERENCES_SHARED + ".lastpermissionmode";

	
	
	/**
	 * Passing null for photoPath removes the key, and getPhotoPath then reports null.
	 */
	public static void savePhotoPath(Context context, String photoPath){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_SHARED, Context.MODE_PRIVATE);		
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(PREF_PHOTO_PATH, photoPath);
		ed.commit();
	}
	
	public static String getPhotoPath(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_SHARED, Context.MODE_PRIVATE);
		return prefs.getString(PREF_PHOTO_PATH, null);
	}
	
	public static void saveLastPermissionMode(Context context, int lastPermissionMode){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_SHARED, Context.MODE_PRIVATE);		
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt(PREF_LAST_PERMISSION_MODE, lastPermissionMode);
		ed.commit();
	}
	
	public static int getLastPermissionMode(Context context){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_SHARED, Context.MODE_PRIVATE);
		return prefs.getInt(PREF_LAST_PERMISSION_MODE, 0);
	}

}
