/*
 * Turns a picked audio uri into a string a player can open, trying the media provider's file path
 * first and the uri itself second.
 */
package com.caltaro.fakecall;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;

public class AudioUriResolver {

	/**
	 * The picked audio as a uri string that a player can open: the file behind the media
	 * provider's DATA column when it can be read, else the picked uri itself when it can be
	 * opened; null when neither works.
	 */
	public static String getAudioPath(Context context, Uri uri) {
		if (uri == null)
			return null;
		ContentResolver cr = context.getContentResolver();
		// Any failure here, such as a provider with no DATA column, is swallowed by the catch
		// below, so the second attempt still runs.
		try (Cursor cursor = cr.query(uri, new String[] { MediaStore.Audio.Media.DATA }, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				if (path != null && new File(path).canRead())
					return Uri.fromFile(new File(path)).toString();
			}
		} catch (Exception e) {
		}
		// Opening the descriptor only tests that the uri is readable; try-with-resources closes it
		// at once and the original uri string is returned.
		try (ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r")) {
			return uri.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
