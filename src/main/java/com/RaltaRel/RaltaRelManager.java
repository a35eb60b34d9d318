/*
 * Bridges a Unity game and Android. The activity extends the Unity player activity, keeps itself
 * in a static instance, and exposes public methods for billing, local notifications, popups,
 * immersive mode, wake locks, device info and runtime permissions. Results go back through
 * UnityPlayer.UnitySendMessage to two named receivers, one for general callbacks and one for
 * permission callbacks. The billing and notification helpers are created by InitPurchase and
 * RegisterGCM and held in static fields, so the methods that use them depend on those calls
 * running first. Lifecycle callbacks forward pause, resume and low-memory events, and onDestroy
 * tears down billing and the wake lock.
 */
package com.RaltaRel;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.WindowManager;
import android.widget.Toast;

import com.RaltaRel.Billing.Core.BillingManager;
import com.RaltaRel.Features.ImmersiveMode;
import com.RaltaRel.Features.PopupManager;
import com.RaltaRel.GCM.GCMManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class RaltaRelManager extends UnityPlayerActivity
{
	/**
	 * Used as the log tag and as the wake lock's tag.
	 */
	private static final String TAG = RaltaRelManager.class.getSimpleName();

	/**
	 * Unity object names passed to UnitySendMessage: general callbacks go to this one, and
	 * permission queries and results go to the next.
	 */
	private static final String UNITY_RECEIVER = "RaltaRelManager";
	private static final String UNITY_PERMISSION_RECEIVER = "FFPermissionManager";

	/**
	 * Given to the Play Services error dialog so its outcome comes back through onActivityResult.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Distinct bit values that serve both as the request code passed to requestPermissions and as
	 * the switch keys that map a result back to STORAGE, PHONE, ACCOUNTS or CAMERA.
	 */
	private static final int APP_PERMISSION_STORAGE = 0x02;
	private static final int APP_PERMISSION_PHONE = 0x04;
	private static final int APP_PERMISSION_ACCOUNTS = 0x08;
	private static final int APP_PERMISSION_CAMERA = 0x10;

	/**
	 * Set in onCreate, so GetInstance returns null until the activity has been created.
	 */
	private static RaltaRelManager _instance = null;
	private static BillingManager _billingMgr = null;
	private static GCMManager _gcmMgr = null;
	/**
	 * Set true in onCreate and afterwards follows window focus.
	 */
	public static boolean bAppRunned = false;
	/**
	 * Recomputed in onCreate, so the permission logging it gates is on only in debuggable builds.
	 */
	boolean debugenable = true;
	/**
	 * Non-null exactly while a lock acquired by EnableWakeupMode(true) is held.
	 */
	private PowerManager.WakeLock wakeLock = null;

	@Override	
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		// A non-zero masked value means the app was built debuggable.
		debugenable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		_instance = this;

		bAppRunned = true;

		Log.d(TAG, "onCreate");
	}

	public RaltaRelManager()
	{
	}

	public static RaltaRelManager GetInstance()
	{
		return _instance;
	}

	/**
	 * Billing gets the first look at every result, and only results it does not claim reach the
	 * base activity. This relies on InitPurchase having set _billingMgr.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check if it is in-app purchase request. 
		if( !_billingMgr.handleActivityResult(requestCode, resultCode, data) ) 
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The payload is empty because the receiver only needs the event name.
		UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnPause", "");
	}

	@Override
	public void onResume()
	{
		super.onResume();		
		UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnResume", "");
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnMemoryWarning", "");
	}

	@Override
	public void onDestroy()
	{	
		super.onDestroy();

		// disable billing manager
		if(_billingMgr!=null)
		{
			_billingMgr.dispose();
		}

		// Cleared after dispose, so billing calls made later need a fresh InitPurchase.
		_billingMgr = null;

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Releases the wake lock if one is held, so a destroyed activity does not keep the screen
		// awake.
		EnableWakeupMode(false);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		ImmersiveMode.onWindowFocusChanged(hasFocus);		
		// Goes false whenever another window takes focus, such as a dialog, not only when the app
		// leaves.
		bAppRunned = hasFocus;

		Log.d(TAG, "onWindowFocusChanged" + hasFocus);
	}

	/**
	 * Returns true only when Play Services reports SUCCESS. A user-recoverable error shows the
	 * resolution dialog and still returns false, and any other error closes the activity.
	 */
	public boolean checkPlayServices()
	{
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		boolean result = false;

		if (resultCode != ConnectionResult.SUCCESS) 
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
			{
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} 
			else 
			{
				Log.i("AndroidNative", "This device is not supported.");
				finish();
			}

			result = false;
		} 
		else 
		{
			result = true;
		}

		return result;
	}
	
	/**
	 * Idempotent in both directions: true acquires at most one lock, and false releases it only if
	 * held and then clears the field.
	 */
	public void EnableWakeupMode(boolean bWakeUp)
	{
		if(bWakeUp == true)
		{
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);			
													
			if(wakeLock == null)
			{
				// ON_AFTER_RELEASE resets the user activity timer on release, so the screen stays
				// lit a little longer after EnableWakeupMode(false).
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
				wakeLock.acquire();
			}
		}
		else
		{
			if(wakeLock != null)
			{
				wakeLock.release();
				wakeLock = null;
			}			
		}
	}
	
	public void AddNotification(int time, String notiContent)
	{
		Log.d(TAG, "AddNotification:"+notiContent);

		// RegisterGCM must have run first; otherwise the request is only logged and dropped.
		if(null != _gcmMgr)
		{
			_gcmMgr.AddNotification(time, notiContent);			
		}
		else
		{
			Log.d(TAG, "_gcmMgr is null.");
		}
	}

	public void CancelNotifications()
	{
		if(null != _gcmMgr)
		{
			_gcmMgr.CancelNotificaitons();			
		}
	}

	// buy item
	public void InitPurchase(String itemLists, String base64EncodedPublicKey, boolean isDebug)
	{
		// Each call builds a new billing manager and replaces the static one.
		_billingMgr = new BillingManager(this);

		ArrayList<String> itemIDs = new ArrayList<String>();
		
		// A list such as "gem_10,gem_50" becomes two IDs. Items are not trimmed, so "a, b" yields
		// " b", and trailing empty items are dropped by split.
		String[] result = itemLists.split(",");
		for(String id:result)
		{
			itemIDs.add(id);
		}
		_billingMgr.InitPurchase(itemIDs, base64EncodedPublicKey, isDebug);
	}

	public void BuyItem(String SKU, String developerPayload)
	{
		// This method, QueryInventory and Consume all require InitPurchase to have set
		// _billingMgr.
		_billingMgr.BuyItem(SKU, developerPayload);
	}

	public void QueryInventory() 
	{
		_billingMgr.QueryInventory();
	}

	public void Consume(String SKU)	
	{
		_billingMgr.Consume(SKU);
	}


	// immersive mode
	public void EnableImmersiveMode()
	{
		ImmersiveMode.enableImmersiveMode();
	}
	
	// gcm
	public void RegisterGCM(String senderId)
	{
		// Replaces any earlier manager, so notifications then go through the latest sender ID.
		_gcmMgr = new GCMManager(this, getApplicationContext(), senderId);
		Log.d(TAG, (_gcmMgr == null)?"GCM manager is null.":"GCM manager is created.");
	}
	
	public void ShowToastNotification(String message, String time)
	{
		Context context = getApplicationContext();
		// The time string must parse as an int Toast duration, such as "0" for short or "1" for
		// long; non-numeric text throws NumberFormatException.
		Toast toast = Toast.makeText(context, message, Integer.parseInt(time));
		toast.show();		
	}

	// GetTelephoneProvider
	// requirement : <uses-permission android:name="android.permission.READ_PHONE_STATE"></uses-permission>
	public void GetTelephoneProvider()
	{
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A connected Wi-Fi network takes priority: the callback then carries "WiFi" instead of
		// the carrier name.
		if (mWifi != null && mWifi.isConnected()) 
		{
			UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnProviderCallback", "WiFi");
		}
		else
		{
			TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// This can be an empty string when no operator is registered, and that value is sent
			// as it is.
			String carrierName = manager.getNetworkOperatorName();
			UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnProviderCallback", carrierName);
		}
	}

	// Google ID
	// requirement : <uses-permission android:name="android.permission.GET_ACCOUNTS"></uses-permission>
	public void GetGoogleID()
	{
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		// Only Google-type accounts are read. The first whose name matches the e-mail pattern is
		// reported, and the loop stops there.
		Account[] accounts = AccountManager.get(getApplicationContext()).getAccountsByType("com.google");
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnGoogleIDCallback", account.name);
				return;
			}
		}
		// An empty payload tells the receiver that no matching account was found.
		UnityPlayer.UnitySendMessage(UNITY_RECEIVER, "OnGoogleIDCallback", "");
	}


	// Show Dialog
	public void ShowMessage(String strTitle, String strMsg, String strOk)
	{
		PopupManager.ShowMessage(strTitle, strMsg, strOk);
	}

	public void ShowDialog(String strTitle, String strMsg, String strYes, String strNo)
	{
		PopupManager.ShowDialog(strTitle, strMsg, strYes, strNo);
	}

	public void ShowRatePopup(String strTitle, String strMsg, String strYes, String strLater, String strNo, String strURL)
	{
		PopupManager.ShowRateDialog(strTitle, strMsg, strYes, strLater, strNo, strURL);
	}
	
	public void ExitMessage(String strMsg, int time)
	{
		// The first back press shows the toast and starts the timer; a press while FFCountTimer
		// reports a double click exits the process.
		if(FFCountTimer.isBackButtonTwiceClicked == false)
		{
			Toast toast = Toast.makeText(this, strMsg, time);	//duration
			toast.show();
			
			// The first argument scales time by 900, so time 2 gives 1800 and time 1 gives 900.
			FFCountTimer countTimer = new FFCountTimer(time*900, time);
			countTimer.start();
		}
		else // force quit
		{
			System.exit(0);
		}
	}		
	
	@TargetApi(Build.VERSION_CODES.M)
	public void GetPermissionInfo(int ReqPermissions)
	{
		// Builds a pipe-joined list of the groups not yet granted. For example, missing storage
		// and accounts gives "STORAGE|ACCOUNTS", and an empty string means every checked group is
		// granted.
		String resultstring="";
		
		// Storage counts as missing if either WRITE or READ is not granted.
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
		{
			if(resultstring != "") resultstring+="|";
			resultstring+="STORAGE";
		}
		
		if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED)
		{
			if(resultstring != "") resultstring+="|";
			resultstring+="PHONE";
		}
				
		if (checkSelfPermission(Manifest.permission.GET_ACCOUNTS)!= PackageManager.PERMISSION_GRANTED)
		{
			if(resultstring != "") resultstring+="|";
			resultstring+="ACCOUNTS";
		}
		
		UnityPlayer.UnitySendMessage(UNITY_PERMISSION_RECEIVER, "OnGetPermissionInfo", resultstring);
		if (debugenable) Log.d(TAG, "Send to Unity : " +resultstring);		
	}
	
	@TargetApi(Build.VERSION_CODES.M)
    public void ReQuestPermission(int inPermission) 
    {	    	
    	Log.d(TAG, "ReQuestPermission");
    	
    	// A value that is not one of the four constants requests nothing, and no result callback
    	// follows.
    	switch (inPermission) 
    	{
            case APP_PERMISSION_STORAGE:
            	requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, inPermission);
                break;
            case APP_PERMISSION_PHONE:
            	requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, inPermission);
                break;
            case APP_PERMISSION_ACCOUNTS:
            	requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, inPermission);
                break;
            case APP_PERMISSION_CAMERA:
            	requestPermissions(new String[]{Manifest.permission.CAMERA}, inPermission);
                break;          
        } 
    }
	    
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
					
		// These defaults stay in place for an unknown request code, so the receiver would get
		// "|false".
		String owner="";
		String result="false";
		
	    switch (requestCode) 
	    {
	        case APP_PERMISSION_STORAGE:
	        	
	        	owner="STORAGE";
	        	
                // Storage is requested as WRITE then READ, so index 0 and 1 follow that order and
                // both must be granted to report true. A cancelled request gives empty arrays.
                if(grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                {
                	if (debugenable) Log.d(TAG, "Storage Permission OK");
                	result="true";
                } 
                else 
                {
                	if (debugenable) Log.d(TAG, "Storage Permission denied");
                	result="false";
                }
                break;
            case APP_PERMISSION_PHONE:
            	owner="PHONE";
            	if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
            	{
            		if (debugenable) Log.d(TAG, "Phone Permission OK");
            		result="true";
            	}                     
                else 
                {
                    if (debugenable) Log.d(TAG, "Phone Permission denied");
                    result="false";
                }
                break;
            case APP_PERMISSION_ACCOUNTS:
            	owner="ACCOUNTS";
            	if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
            	{
            		if (debugenable) Log.d(TAG, "Account Permission OK");
            		result="true";
            	}
                else 
                {
                    if (debugenable) Log.d(TAG, "Account Permission denied");
                    result="false";
                }
                break;
            case APP_PERMISSION_CAMERA:
            	owner="CAMERA";
            	if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
            	{
            		if (debugenable) Log.d(TAG, "Camera Permission OK");
            		result="true";
            	}
                else 
                {
                    if (debugenable) Log.d(TAG, "Camera Permission denied");
                    result="false";
                }
                break;
	    }
	    
	    // Every code path reports exactly once to the permission receiver.
	    PermissionResult(owner, result);
	    
	}
	
	public void PermissionResult (String permissionowner, String result)
	{
		String resultstring="";
		// Produces, for example, "CAMERA|true" or "STORAGE|false".
		resultstring=permissionowner + "|" + result;
		
		UnityPlayer.UnitySendMessage(UNITY_PERMISSION_RECEIVER, "OnPermissionResult", resultstring);		
		if (debugenable) Log.d(TAG, "OnPermissionResult Send to Unity : " +resultstring);
	}
	
	/**
	 * Returns true only on the first call ever made for this install. That call stores "ok" under
	 * "key" in the "FK_FIRST" preferences, and later calls find it and return false.
	 */
	private boolean CheckFirstRun()
	{
		boolean firstrun = false;
		SharedPreferences prefs = getSharedPreferences("FK_FIRST", 0);
	    String txt = prefs.getString("key", null);

	    if(txt == null)
	    {
	        //key does not exist, so it's probably the first run
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putString("key", "ok");
	        // commit writes synchronously, so the marker is stored before the method returns.
	        editor.commit();
	        firstrun = true;
	    }
	    return firstrun;
	    
	}
	
	public void OpenAppConfigureWindow()
	{
	  // Opens the system app-details screen for this package, where the user can grant permissions
	  // that were denied.
	  Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,  Uri.fromParts("package", this.getPackageName(), null));
	  // NEW_TASK starts the settings screen in its own task.
	  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  startActivity(intent);
	}
	
}
