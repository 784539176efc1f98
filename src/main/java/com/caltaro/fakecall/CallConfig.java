/*
 * Holds every setting of one fake call and converts it to and from a versioned Bundle and
 * SharedPreferences, both using the same key names and a version marker of 1. The byte constants
 * are the allowed values of the selector fields, and photoSource and voiceType decide how the
 * stored URI strings become a scaled Bitmap or a looping MediaPlayer. reset() fills the defaults,
 * while fromBundle and readFromPreferences overwrite the fields only after their version check
 * passes, so on a false return the object keeps its earlier values. The photo and voice loaders
 * return null when the media cannot be opened, and loadRingtone falls back to the default
 * ringtone.
 */
package com.caltaro.fakecall;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

public class CallConfig {

   /**
    * Selector values for the byte fields below; toBundle writes them as bytes and writeToEditor
    * widens them to int, so any new value must fit in a byte to survive the round trip.
    */
   public static final byte TRIGGER_TIME = 0, TRIGGER_DATE = 1, TRIGGER_SHAKE = 2, TRIGGER_WHISTLE = 3, TRIGGER_WEARABLE = 4;
   public static final byte PAGE_INDUSTRIAL = 0, PAGE_LIQUID = 1, PAGE_HIGHWAY_BROWN = 2, PAGE_HIGHWAY_CHROME = 3,
         PAGE_CLASSIC_ANDROID = 4, PAGE_MATERIAL = 5;
   public static final byte PHOTO_CAMERA = 0, PHOTO_GALLERY = 1, PHOTO_CONTACTS = 2, PHOTO_DEFAULT = 3;
   public static final byte TIME_5 = 0, TIME_10 = 1, TIME_20 = 2, TIME_30 = 3, TIME_45 = 4, TIME_60 = 5, TIME_CUSTOM = 6;
   public static final byte VOICE_NONE = 0, VOICE_RECORD = 1, VOICE_GALLERY = 2;
   
   public byte					callTrigger;
   public byte					callPage;
   public byte					photoSource;
   public byte					timeType;
   public byte				   voiceType;
   public int			   	   triggerTime;
   public long				   triggerDate;
   public String				callerName;
   public String				callerPhone;
   public String				photoUri;
   public String				voiceUri;
   public String				ringtoneUri;
   public boolean				vibration;
   public boolean				firstTime;
   public boolean				rated;
   public long				   ratedLastTime;   
   
   
	  public CallConfig(){
		  reset();  
   }
    
    /**
     * Called by the constructor. It clears the photo, voice and ringtone URIs, so the loaders fall
     * back to no photo, no voice and the default ringtone. These defaults differ from the ones
     * readFromPreferences uses for missing keys: callPage is PAGE_HIGHWAY_BROWN here but
     * PAGE_INDUSTRIAL there, triggerTime is 5000 here but 10000 there, and the caller name and
     * phone are text here but null there.
     */
    public void reset(){
 	   	callPage = PAGE_HIGHWAY_BROWN;
		callerName = "Caller name";
		callerPhone = "+48 500 000 0000";
		ringtoneUri = null;
		vibration = true;      
		firstTime = true;      
		rated = false;  
		ratedLastTime = -1;
		callTrigger = TRIGGER_TIME;
		timeType = TIME_10;
		triggerTime = 5000;
		triggerDate = 0;
		photoSource = PHOTO_DEFAULT;
		photoUri = null;
		voiceType = VOICE_NONE;
		voiceUri = null;
    }
    
    /**
     * Each field goes under its own key, plus a version byte of 1 that fromBundle requires. A key
     * added here must also be read there and in the preference methods, whose key names match
     * these.
     */
    public Bundle toBundle(){
    	Bundle bundle = new Bundle();
    	bundle.putByte("fakecall.bundleVersion", (byte)1);
		bundle.putByte("fakecall.dialog.callTrigger", callTrigger);
		bundle.putByte("fakecall.dialog.callPage", callPage);
		bundle.putByte("fakecall.dialog.photoSrc", photoSource);
		bundle.putByte("fakecall.dialog.time", timeType);
		bundle.putByte("fakecall.dialog.voice", voiceType);
		bundle.putInt("fakecall.trigger.time", triggerTime);
		bundle.putLong("fakecall.trigger.date", triggerDate);
		bundle.putString("fakecall.caller.name", callerName);
		bundle.putString("fakecall.caller.phone", callerPhone);
		bundle.putString("fakecall.caller.photoUri", photoUri);
		bundle.putString("fakecall.caller.voiceUri", voiceUri);
		bundle.putString("fakecall.ringtone", ringtoneUri);
		bundle.putBoolean("fakecall.vibration", vibration);
		bundle.putBoolean("fakecall.firstTime", firstTime);
		bundle.putBoolean("fakecall.rated", rated);	
		bundle.putLong("fakecall.rated_last_time", ratedLastTime);
		return bundle;   	
    }
    
	/**
	 * Bundle.getByte returns 0 for a missing key, so a Bundle not built by toBundle fails the
	 * check and no field changes. After the check passes, missing string keys come back as null
	 * and missing booleans as false.
	 */
	public boolean fromBundle(Bundle bundle)
   {  
		if(bundle.getByte("fakecall.bundleVersion")!=1)	//Check we have valid 'versioned' data
			return false;

		callPage = bundle.getByte("fakecall.dialog.callPage");
      callTrigger = bundle.getByte("fakecall.dialog.callTrigger");
      photoSource = bundle.getByte("fakecall.dialog.photoSrc");
      timeType = bundle.getByte("fakecall.dialog.time");
      voiceType = bundle.getByte("fakecall.dialog.voice");
      triggerTime = bundle.getInt("fakecall.trigger.time");
      triggerDate = bundle.getLong("fakecall.trigger.date");
      callerName = bundle.getString("fakecall.caller.name");
      callerPhone = bundle.getString("fakecall.caller.phone");
      photoUri = bundle.getString("fakecall.caller.photoUri");
      voiceUri = bundle.getString("fakecall.caller.voiceUri");
      ringtoneUri = bundle.getString("fakecall.ringtone");
      vibration = bundle.getBoolean("fakecall.vibration");
		firstTime = bundle.getBoolean("fakecall.firstTime"); 
		rated = bundle.getBoolean("fakecall.rated");  
		ratedLastTime = bundle.getLong("fakecall.rated_last_time");      
		return true;
   }
   
	/**
	 * photoSize is the width that sampling must not go below, or -1 for full size. The result is
	 * null when the source has no URI or every decode route fails.
	 */
	public Bitmap loadPhotoBitmap(ContentResolver cr, int photoSize)
	{		
		// The camera and gallery sources treat photoUri as a file or content URI; the contacts
		// source reads it through an asset descriptor; any other value, such as PHOTO_DEFAULT,
		// yields null.
		switch(photoSource){
			case PHOTO_CAMERA:
			case PHOTO_GALLERY:		
				if(photoUri==null)
					return null;
				// For a content URI the path usually names no real file, so decodeFile yields null
				// and the descriptor route below takes over.
				Uri photo = Uri.parse(photoUri);
				Bitmap bmp = null;
				try{
					// The first pass fills only the dimensions of o, without pixels, because
					// buildSampleOptions needs outWidth. The second pass then decodes with the
					// derived sample size.
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					String fn = photo.getPath();
					BitmapFactory.decodeFile(fn, o);
					bmp = BitmapFactory.decodeFile(fn, buildSampleOptions(o, photoSize));
				}
				catch(Exception e)
				{
					bmp = null;
				}
				if(bmp==null){
					ParcelFileDescriptor pfd = null;
					try{
						// Opening through the ContentResolver lets content URIs be read. The
						// finally block closes the descriptor whether or not decoding succeeded.
						pfd = cr.openFileDescriptor(photo, "r");
						FileDescriptor fd = pfd.getFileDescriptor();
						BitmapFactory.Options o = new BitmapFactory.Options();
					    o.inJustDecodeBounds = true;
					    BitmapFactory.decodeFileDescriptor(fd, null, o);
						bmp = BitmapFactory.decodeFileDescriptor(fd, null, buildSampleOptions(o,photoSize)); 
						pfd.close();
					}
					catch(Exception e)
					{
					}						
					finally{
						if(pfd!=null)
							try {
								pfd.close();
							} catch (IOException e) {
							}
					}
				}
				// Last fallback: a full-size decode that ignores photoSize.
				if(bmp==null){
					try{
						bmp = MediaStore.Images.Media.getBitmap(cr, photo);
					}catch(Exception e){						
						bmp=null;
					}
				}
				return bmp;
				
			// The asset stream is opened twice because the bounds pass consumes the first stream.
			// The second stream is decoded with the sample options and closed in finally even when
			// decoding throws.
			case PHOTO_CONTACTS:
				try{
					// A null photoUri skips this block and falls through to the final return null.
					if(photoUri!=null){
						Uri photoContacts = Uri.parse(photoUri);
						
	                    BitmapFactory.Options o = new BitmapFactory.Options();
					    o.inJustDecodeBounds = true;
		                InputStream stream = cr.openAssetFileDescriptor(photoContacts, "r").createInputStream();
	                    BitmapFactory.decodeStream(stream, null, o);
	                    stream.close();
	                    stream = cr.openAssetFileDescriptor(photoContacts, "r").createInputStream();
	                    try {
	                        return BitmapFactory.decodeStream(stream, null, buildSampleOptions(o,photoSize));
	                    } finally {
	                        stream.close();
	                    }
					}
				} catch(Exception e){						
				     return null;
				}
		}
		// Reached for PHOTO_DEFAULT, for any unknown source, and for a contacts source without a
		// URI.
		return null;
	}
   
   /**
    * Builds fresh options rather than reusing o, because o still has inJustDecodeBounds set, which
    * would make the real decode return no bitmap.
    */
   private BitmapFactory.Options buildSampleOptions(BitmapFactory.Options o, int photoSize)
   {
       BitmapFactory.Options o2 = new BitmapFactory.Options();
       // -1 means decode at full size. Otherwise the largest power of two keeps width/scale at
       // least photoSize: width 1000 with photoSize 200 stops at scale 2, giving inSampleSize 4,
       // which is 250 pixels wide.
       if(photoSize!=-1){	//We are going to resize the image, rather than returning full file 
	       int scale = 0;
	       while ((o.outWidth >> (scale + 1)) >= photoSize)
	           scale++;
	       o2.inSampleSize = (0x1 << scale);	//Calculate valid scaling factor for Decode()
       }
       // inMutable is looked up by reflection rather than referenced directly. If the lookup
       // fails, the exception is ignored and the decoded bitmap is just immutable.
       if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
       {
	       try{
				o2.getClass().getField("inMutable").setBoolean(o2, true);    	   
	       } catch(Exception e){}
       }
       return o2;
   }
   
	/**
	 * Returns a looping player at full volume for voiceUri, or null when there is no URI or both
	 * loading routes fail. The player is not released here, so whoever receives it owns it.
	 */
	public MediaPlayer loadAlarmPlayer(Context context, ContentResolver cr)
	{
		if(voiceUri==null)
			return null;
		Uri voice = Uri.parse(voiceUri);
    	MediaPlayer alarm = null;
    	try{
	    	// MediaPlayer.create returns null on failure and can also throw; both cases leave
	    	// alarm null for the fallback.
	    	alarm = MediaPlayer.create(context, voice);	    	
	    } catch(Exception e)
        {
	    	alarm = null;
        }
    	finally
    	{
    		// This fallback sits in finally, so it runs after create both succeeds and fails. It
    		// does nothing when alarm is already set.
    		ParcelFileDescriptor pfd=null;
    		try
    		{
	            if(alarm==null)
	            {	                
	            	pfd = cr.openFileDescriptor(voice, "r");
	                FileDescriptor fd = pfd.getFileDescriptor();
	                // setDataSource followed by prepare makes the player ready synchronously. If
	                // either call throws, the half-built player is released below and null is
	                // returned.
	                alarm = new MediaPlayer();		//Fall back to reading the content through a file descriptor
	                alarm.setDataSource(fd);
	                alarm.prepare();
	                pfd.close();
	            }                      
            } catch(Exception e){
 	                if(alarm!=null){
						alarm.release();
		            	alarm=null;
		            }
            } finally {	        
            	if(pfd!=null)
            		try {
						pfd.close();
					} catch (IOException e) {
					}
            }
    	}
            
    	// Looping repeats the voice until the player is stopped; a volume of 1,1 is full level on
    	// both the left and right channels.
    	if(alarm!=null){
	    	alarm.setLooping(true);
		    alarm.setVolume(1,1);
		}
    	return alarm;
	}
	
	/**
	 * Uri.parse throws on null, so an unset ringtone takes the catch branch along with an
	 * unparsable one. That branch clears the field and uses the system default ringtone.
	 */
	public Ringtone loadRingtone(Context context)
	{
		try
		{
			return RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri));
		} catch(Exception e)		        			
		{
	        ringtoneUri = null;
	        return RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		} 		 
	}
	
	/**
	 * Stores the same keys as toBundle, widening the byte selectors to int. commit() writes
	 * synchronously before returning.
	 */
	public void writeToEditor(SharedPreferences.Editor edit)
	{
		edit.putInt("fakecall.bundleVersion", 1);
		edit.putInt("fakecall.dialog.callTrigger", callTrigger);
		edit.putInt("fakecall.dialog.callPage", callPage);
		edit.putInt("fakecall.dialog.photoSrc", photoSource);
		edit.putInt("fakecall.dialog.time", timeType);
		edit.putInt("fakecall.dialog.voice", voiceType);
		edit.putInt("fakecall.trigger.time", triggerTime);
		edit.putLong("fakecall.trigger.date", triggerDate);
		edit.putString("fakecall.caller.name", callerName);
		edit.putString("fakecall.caller.phone", callerPhone);
		edit.putString("fakecall.caller.photoUri", photoUri);
		edit.putString("fakecall.caller.voiceUri", voiceUri);
		edit.putString("fakecall.ringtone", ringtoneUri);
		edit.putBoolean("fakecall.vibration", vibration);
		edit.putBoolean("fakecall.firstTime", firstTime);		 
		edit.putBoolean("fakecall.rated", rated);		
		edit.putLong("fakecall.rated_last_time", ratedLastTime);
		edit.commit();    			
	}
	
	/**
	 * Version 1 must be present, so preferences never written by writeToEditor return false and
	 * leave every field unchanged.
	 */
	public boolean readFromPreferences(SharedPreferences prefs)
	{	
		if(prefs.getInt("fakecall.bundleVersion", 0)!=1)
			return false;
		// Each int is cast back to a byte to undo the widening in writeToEditor. The defaults
		// below apply only to keys missing from a version-1 record.
		callPage = (byte)prefs.getInt("fakecall.dialog.callPage", PAGE_INDUSTRIAL);
		callTrigger = (byte)prefs.getInt("fakecall.dialog.callTrigger", TRIGGER_TIME);
		photoSource = (byte)prefs.getInt("fakecall.dialog.photoSrc", PHOTO_DEFAULT);
		timeType = (byte)prefs.getInt("fakecall.dialog.time", TIME_10);
		voiceType = (byte)prefs.getInt("fakecall.dialog.voice", VOICE_NONE);
		triggerTime = prefs.getInt("fakecall.trigger.time", 10000);
		triggerDate = prefs.getLong("fakecall.trigger.date", 0);
		callerName = prefs.getString("fakecall.caller.name", null);
		callerPhone = prefs.getString("fakecall.caller.phone", null);
		photoUri = prefs.getString("fakecall.caller.photoUri", null);
		voiceUri = prefs.getString("fakecall.caller.voiceUri", null);
		ringtoneUri = prefs.getString("fakecall.ringtone", null);
		vibration = prefs.getBoolean("fakecall.vibration", true);
		firstTime = prefs.getBoolean("fakecall.firstTime", true);
		rated = prefs.getBoolean("fakecall.rated", false);
		ratedLastTime = prefs.getLong("fakecall.rated_last_time", -1);
		return true;
	}
}
