/*
 * Bridges native game code to Android cloud-to-device messaging and to local notifications.
 * Registration and token lookup go through C2DMessaging with the application context from
 * LoaderAPI. The local notification calls wrap their arguments in NotificationData and hand them
 * to a NotifManager. When a push arrives, the receiver posts it as a local notification under a
 * fixed ID, then forwards its command string to the native method.
 */
package com.zalnolix.android.voicegame;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.ideaworks3d.marmalade.LoaderAPI;

import java.io.IOException;

public class AndroidNotifications extends C2DMBaseReceiver {
	static final String SENDER_ID = "push-sender@mail.example";
	static final String TAG = "AndroidNotifications_C2DM";
	private NotifManager notifManager; 
	private static final int REMOTE_NOTIFICATION_ID = -506185;

	/** Start C2DM registration */
	public void RegisterForAndroidC2DM()
	{
		Context context = LoaderAPI.getActivity().getApplicationContext();
		C2DMessaging.register(context, SENDER_ID );
	}

	/** Get C2DM registration token */
	public String GetAndroidC2DMToken()
	{	    
		Context context = LoaderAPI.getActivity().getApplicationContext();
		String registrationId = C2DMessaging.getRegistrationId(context);
		if (registrationId.length() == 0)
		{
			Log.e(TAG, "GetAndroidC2DMToken(): <empty string>");
			registrationId = "";
		}						
		else
		{
			Log.d(TAG, "GetAndroidC2DMToken(): '" + registrationId + "'");
		}
		return registrationId;
	}
	
	public void AddAndroidLocalNotification( int id, String message )
	{
		// Time 0 lies in the past, so NotifManager posts the notification at once. shouldShow true
		// makes it appear even while the app is in the foreground.
		AddAndroidDelayedNotification( id, message, 0, true );
	}
	
	public void RemoveAndroidNotification(int id)
	{
		// This removes a notification already shown under the id and also cancels any alarm still
		// scheduled for it.
		getNotifManager().cancelLocalNotification(id);
	}
	
	public void RemoveAllAndroidNotifications()
	{
		// Only notifications already on screen are removed; alarms for delayed notifications still
		// fire later.
		getNotifManager().cancelAll();
	}
	
	public void AddAndroidDelayedNotification( int id, String message, long time, boolean shouldShow )
	{
		// A null message is ignored, so nothing is shown or scheduled.
		if (message!=null){
			NotificationData notificationData = new NotificationData(id, message, getTimeInMillis(time), shouldShow);
			getNotifManager().createLocalNotification(notificationData);
		}
	}
	
	private NotifManager getNotifManager(){
		// If onCreate has not set the manager, it is created on first use with the application
		// context of LoaderAPI.getActivity().
		if (notifManager==null){
			notifManager = new NotifManager(LoaderAPI.getActivity().getApplicationContext());
		}
		return notifManager;
	}
	
	private static long getTimeInMillis(long millis) {
		// if this value is less than 13 decimal places long, it must instead be in seconds. Convert it to millis.
		if (millis<1000000000000l) millis *= 1000;
		// For example, 1500000000 becomes 1500000000000, while 0 stays 0 and so counts as due now.
		return millis;
	}

	/** Constructor */
	public AndroidNotifications() 
	{
		super(SENDER_ID);
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		notifManager = new NotifManager(this);
	}
	
	@Override
	public void onError(Context context, String errorId) 
	{
		Log.d(TAG, "C2DM Error: " + errorId);
	}

	// Broadcast received
	@Override
	protected void onMessage(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
		String command = extras.getString("m");		
		if (command == null){
			// A push without an m extra is forwarded to native code as the literal ${} instead of
			// null.
			command = "${}";
		}
		String message = extras.getString("p");
		Log.d(TAG, "*** Got command: " + command);
		Log.d(TAG, "*** Got message: " + message);

		// Every push uses the same REMOTE_NOTIFICATION_ID, so a new push replaces the previous one
		// on screen. A push without a p extra shows nothing, because a null message is dropped.
		AddAndroidLocalNotification( REMOTE_NOTIFICATION_ID, message );

		try
		{
			Log.d(TAG, "Calling JNI Method: C2DMNotificationReceived()");
			// This runs after the notification is posted, so the notification still appears when
			// the native method is not linked and the error below is caught.
			C2DMNotificationReceived(command);
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.d(TAG, "*** JNI Error: " + e + " (This is expected if the app is not running)");
		}
	}
	
	@Override
	public void onRegistered(Context context, String registrationId) throws IOException 
	{
		Log.d(TAG, "onRegistered() registration token = " + registrationId);
		super.onRegistered( context, registrationId );
	}
	
	@Override
	public void onUnregistered(Context context) 
	{
		Log.d(TAG, "onUnregistered()");
		super.onUnregistered( context );
	}

	// Native callback for a received C2DM message
	public native void C2DMNotificationReceived(String params);
}
