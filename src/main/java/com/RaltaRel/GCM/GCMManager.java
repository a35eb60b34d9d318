/*
 * Registers the device for Google Cloud Messaging and schedules local alarm notifications for a
 * Unity game. The constructor reuses a registration ID cached in shared preferences when it was
 * stored under the current app version, and otherwise registers on a background thread; a valid ID
 * reaches the FFNotificationController object through OnNotificationRegistered, a failure through
 * OnNotificationRegisterFailed. AddNotification gives each alarm the next value of the static
 * alarmCount as its request code and persists the count, so CancelNotificaitons can rebuild and
 * cancel each code from 0 up to it. AlarmBroadcastReceiver shows the notifications and shares the
 * static counters.
 */
package com.RaltaRel.GCM;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.RaltaRel.RaltaRelManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.Calendar;

public class GCMManager {
	
	public static final String MESSAGE_SERVICE_LISTNER_NAME = "FFNotificationController";
	public static final String PROPERTY_REG_ID = "registration_id";
		
	private static final String TAG = GCMManager.class.getSimpleName();
	/**
	 * Overwritten by the senderId constructor argument before registration uses it.
	 */
	private String SENDER_ID = "Your-Sender-ID";
	
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_ALRAM_COUNT = "alarmCount";

    private GoogleCloudMessaging gcm;
    private Context context;
    private RaltaRelManager _activity;
    
    
    private String regid;

    public static final String EXTRA_MESSAGE = "message";
	
	/**
	 * Raised by AlarmBroadcastReceiver each time an alarm fires and shown as the notification
	 * number.
	 */
	static int showNotiCount = 0;
	/**
	 * Next request code for AddNotification and the bound of the cancel loop; loaded from
	 * preferences in the constructor.
	 */
	static int alarmCount = 0;
	
	public GCMManager(RaltaRelManager activity,Context appContext, String senderId)
	{
		try
		{
			// context and _activity are set first because getGcmPreferences reads _activity to
			// load the stored alarm count.
			context = appContext;
			_activity = activity;
			SENDER_ID = senderId;
	        
			alarmCount = getGcmPreferences(context).getInt(PROPERTY_ALRAM_COUNT, 0);
			
			if(activity.checkPlayServices() == true)
			{
				gcm = GoogleCloudMessaging.getInstance(_activity);
		        regid = getRegistrationId(context);
		        
		        // An empty ID means none was stored or the app version changed, so a new
		        // registration starts; a valid cached ID is sent to Unity at once.
		        if (regid.length() == 0) {
		            registerInBackground();
		        }
		        else
		        {
		        	sendRegistrationIdToBackend();
		        }
			}
			else
			{
				Log.i(TAG, "No valid Google Play Services APK found.");
				
				// Unity is told that registration failed, with an empty message.
				UnityPlayer.UnitySendMessage(MESSAGE_SERVICE_LISTNER_NAME, "OnNotificationRegisterFailed", "");
			}			
		}
		catch(Exception ex)
		{
			Log.e(TAG, ex.getMessage());
		}
	}
	
	/**
	 * Runs only if and when the object is collected; AddNotification and CancelNotificaitons also
	 * store the count.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try {
			Log.d(TAG, "Save Alarm Count ");
		
	    	SharedPreferences mSharedPreferences = getGcmPreferences(context);
	    	SharedPreferences.Editor e = mSharedPreferences.edit();
			e.putInt(PROPERTY_ALRAM_COUNT, alarmCount);
			e.commit();		
		} finally {
		    super.finalize();
		}	    
	}
	
	/**
	 * 
	 * @param time			seconds
	 * @param message		Msg
	 */
	
	public void AddNotification(int time, String message)
	{
		Log.d(TAG, "AddNotification:"+time+"secons");		
		Calendar c = Calendar.getInstance();
		// time is in seconds from now; 3600 schedules the alarm one hour ahead.
		c.add(Calendar.SECOND, time);
		
		// The intent and alarm use UnityPlayer.currentActivity, while the count is stored through
		// _activity's preferences.
		Activity activity = UnityPlayer.currentActivity;
		Intent intent = new Intent(activity, AlarmBroadcastReceiver.class);
		
		// Title is the app label; the receiver reads the Title and Msg extras.
		intent.putExtra("Title", GCMManager.getAppName(activity));
		intent.putExtra("Msg", message);
		
		// Post-increment: the first alarm uses request code 0 and leaves the count at 1. Distinct
		// codes keep each PendingIntent separate; with one shared code the same PendingIntent
		// would be reused and each set call would replace the earlier alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(  
		           activity, alarmCount++, intent, PendingIntent.FLAG_UPDATE_CURRENT);  
		
		 AlarmManager am = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		 // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
		 am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),  
		           pendingIntent);
		 // Persisted at once so CancelNotificaitons still knows the used request codes after a
		 // restart.
		 getGcmPreferences(context).edit().putInt(PROPERTY_ALRAM_COUNT, alarmCount).commit();
	}
	
	
	public void CancelNotificaitons()
	{
		try
		{
			// Rebuilds an intent for the same receiver with codes 0 to alarmCount - 1;
			// PendingIntent matching ignores extras, so these match the scheduled ones. With
			// alarmCount 3 it cancels codes 0, 1 and 2.
			for(int i = 0 ; i< alarmCount ; i++)
			{				
				Intent intent = new Intent(context, AlarmBroadcastReceiver.class); 
				PendingIntent pendingIntent = PendingIntent.getBroadcast(  
			           context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT);  
				
				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);  
				// am.cancel removes the alarm and pendingIntent.cancel invalidates the
				// PendingIntent itself.
				am.cancel(pendingIntent);  
				pendingIntent.cancel(); 
			}
			
			// The next AddNotification starts again at request code 0.
			alarmCount = 0;
			getGcmPreferences(context).edit().putInt(PROPERTY_ALRAM_COUNT, alarmCount).commit();
		}
		catch(Exception ex)
		{
			
		}
	}
		
    /**
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void storeRegistrationId(Context context, String regId)
    {
        final SharedPreferences prefs = getGcmPreferences(context);
        // The version is stored with the ID so getRegistrationId can reject an ID saved by another
        // build.
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }
    


    /**
     * Returns the cached ID, or an empty string when none is stored or it was stored under another
     * versionCode.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // A missing version reads as Integer.MIN_VALUE, so it counts as changed.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
	
    private void registerInBackground() {
        // gcm.register is a blocking network call, so it runs in doInBackground; the three null
        // parameters passed to execute are ignored there.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try
                {
                	// Falls back to the stored context when gcm has not been created.
                	if(gcm == null)
                		gcm = GoogleCloudMessaging.getInstance(context);
                    
                	regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;
                    
                    // Unity gets the new ID before it is stored; a failure in register skips both
                    // steps.
                    sendRegistrationIdToBackend();

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);
                }
                catch (IOException ex)
                {
                    // Only IOException is caught here; Unity is told registration failed and
                    // nothing is stored, so the next construction registers again.
                    msg = "Error :" + ex.getMessage();
                    UnityPlayer.UnitySendMessage(MESSAGE_SERVICE_LISTNER_NAME, "OnNotificationRegisterFailed", "");
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            	// Runs on the UI thread after the background work and only logs the outcome.
            	Log.i(TAG, "onPostExecute " + msg);
            }
        }.execute(null, null, null);
    }
	
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * @return Application's label from the {@code PackageManager}.
     */
    public static String getAppName(Context context) {
        try {
        	
        	PackageManager packageManager = context.getPackageManager();
        	
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
          
            // loadLabel gives the app's display label, used as the notification title.
            return packageInfo.applicationInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    

    /**
     * The context argument is unused, so _activity must be set before any call; the file is named
     * after the class, GCMManager.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        // The registration ID and alarm count are kept in the activity's shared preferences.
        return _activity.getSharedPreferences(
                GCMManager.class.getSimpleName(), Context.MODE_PRIVATE);
    }
    
    
    private void sendRegistrationIdToBackend() {
    	// Sends the current regid unchanged as the message.
    	UnityPlayer.UnitySendMessage(MESSAGE_SERVICE_LISTNER_NAME, "OnNotificationRegistered", regid);
    }
}
