/*
 * Turns an image URI into a filesystem path by reading the MediaStore DATA column, using one of
 * three lookups: a document ID, a CursorLoader query or a direct ContentResolver query. Each falls
 * back to uri.getPath() when it cannot query, so a caller may get back the URI's own path instead
 * of a file path.
 */
package com.caltaro.fakecall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class UriPathResolver {

	@SuppressLint("NewApi")
	public static String getDocumentFilePath(Context context, Uri uri){
		String path="";
		String wholeID;
		try{
			wholeID= DocumentsContract.getDocumentId(uri);
		}catch(Exception e){
			return uri.getPath();
		}
		String id;
		try{
			id=wholeID.split(":")[1];
		}catch(ArrayIndexOutOfBoundsException e){
			return uri.getPath();
		}
		String[] column = { MediaStore.Images.Media.DATA };     
		Cursor cursor = context.getContentResolver().
		                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, MediaStore.Images.Media._ID + "=?", new String[]{id}, null);   
		if (cursor != null) {
		    int columnIndex = cursor.getColumnIndex(column[0]);      
		    if (cursor.moveToFirst()) {
		        path = cursor.getString(columnIndex);
		    }
		    cursor.close();
		}
		NoOpLog.log("File path="+path);
		return path;
	}
	
	@SuppressLint("NewApi")
	public static String getCursorLoaderFilePath(Context context, Uri uri){
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		CursorLoader loader = new CursorLoader(context, uri, filePathColumn, null, null,
		        null);
		// This will return the cursor
		Cursor cursor = loader.loadInBackground();

		if (cursor != null) {
			try {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				return cursor.getString(column_index);
			} finally {
				cursor.close();
			}
		} else {
			return uri.getPath();
		}
	}

	public static String getResolverFilePath(Context context, Uri uri){
		String[] filePathColumn = { MediaStore.Images.Media.DATA };

		// This will return the cursor
		Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
		if (cursor == null)
			return uri.getPath();

		try {
			// getColumnIndexOrThrow throws when the provider has no DATA column. That exception
			// reaches the caller after finally has closed the cursor.
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        if (cursor.moveToFirst()) {
	           return cursor.getString(column_index); 
	        }else{
	        	return uri.getPath();
	        }
		} finally {
			cursor.close();
		}
	}
}
