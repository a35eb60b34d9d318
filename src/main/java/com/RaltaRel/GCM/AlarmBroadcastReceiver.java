/*
 * Turns an alarm broadcast scheduled by GCMManager.AddNotification into a status-bar notification
 * built from its "Title" and "Msg" extras. Each broadcast raises the shared showNotiCount, which
 * is shown as the notification number, and lowers GCMManager.alarmCount while it is above zero.
 * Devices below Jelly Bean get a NotificationCompat notification, newer ones a
 * Notification.Builder one with expanded big text; both open RaltaRelManager when tapped and use
 * the same notification id.
 */
package com.RaltaRel.GCM;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.RaltaRel.RaltaRelManager;
import com.prime31.R;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = AlarmBroadcastReceiver.class.getSimpleName();
	
	/**
	 * Request code for the tap PendingIntent, shared by both notification paths.
	 */
	static int AR_REQUEST = 20000;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG,"onReceive: " + intent.getStringExtra("Msg"));
		
		// Counts received alarms; after three alarms the notification shows 3.
		GCMManager.showNotiCount++;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
	    {
			NotificationVersionOld(context, intent);        
        }
		else
		{	
			NotifcationVersionNew(context, intent);
		}
		
		// Keeps the scheduled-alarm count from going below zero when an alarm fires with no count
		// recorded.
		if(GCMManager.alarmCount > 0)
			GCMManager.alarmCount--;
	}
	
	
	private void NotificationVersionOld(Context context, Intent intent)
	{
		Log.d(TAG, "version: old");		
		
		Intent notificationIntent = new Intent(context, RaltaRelManager.class);  
  
        // The request code is fixed and FLAG_UPDATE_CURRENT is set, so every notification reuses
        // one PendingIntent that opens RaltaRelManager.
        PendingIntent pendingIntent =   PendingIntent.getActivity(context, AR_REQUEST, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
        
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext()); 
        
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setSmallIcon(R.drawable.app_icon);
        mBuilder.setContentTitle(intent.getStringExtra("Title"));
        mBuilder.setContentText(intent.getStringExtra("Msg"));
        // Math.max only matters if the counter has wrapped past Integer.MAX_VALUE to a negative
        // value; then the number shown is 0.
        mBuilder.setNumber(Math.max(GCMManager.showNotiCount,0));
        mBuilder.setAutoCancel(true);
        
        // Play uifx / Vibrate
        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);
    
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // With the fixed id 111, a new alarm replaces the previous notification instead of adding
        // another, and the number carries the running count.
        nm.notify(111, mBuilder.build());
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void NotifcationVersionNew(Context context, Intent intent)
	{
		Log.d(TAG, "version: new");
		
		Intent notificationIntent = new Intent(context, RaltaRelManager.class);  
		  
        PendingIntent pendingIntent =   PendingIntent.getActivity(context, AR_REQUEST, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
        
		Notification.Builder mBuilder = new Notification.Builder(context);
		
		mBuilder.setContentIntent(pendingIntent);
		
		// Looks up the drawable named notification in the app package by name; getIdentifier
		// returns 0 when no such resource exists.
		int iconResId = context.getResources().getIdentifier(context.getPackageName() + ":drawable/notification" , null, null);
		
		Log.d(TAG, "res ID : " + iconResId);
		
		mBuilder.setSmallIcon(iconResId);
		mBuilder.setContentTitle(intent.getStringExtra("Title"));
		mBuilder.setContentText(intent.getStringExtra("Msg"));
		mBuilder.setNumber(Math.max(GCMManager.showNotiCount,0));
		mBuilder.setAutoCancel(true);
		
		// Play uifx / Vibrate
		mBuilder.setDefaults(Notification.DEFAULT_LIGHTS|Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);
		
		
		// The style is bound to mBuilder and shows the full title and message when the
		// notification is expanded, with a fixed summary line.
		Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(mBuilder);
		bigTextStyle.setSummaryText("TFM");
		bigTextStyle.setBigContentTitle(intent.getStringExtra("Title"));
		bigTextStyle.bigText(intent.getStringExtra("Msg"));
		
    	mBuilder.setStyle(bigTextStyle);
    	
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	
		nm.notify(111, mBuilder.build());
	}
	
	/**
	 * Runnable that shows message as a short toast; context must be set before it runs, on a
	 * thread with a looper such as the UI thread.
	 */
	private class ToastUi implements Runnable {

		public Context context = null;
		public String message = "";
		
		public void run() {
			Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);	
			toast.show();
		}	
	}
	
	
}
