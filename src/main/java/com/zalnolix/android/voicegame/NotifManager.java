/*
 * Posts, schedules and cancels local notifications, and also receives its own scheduled alarms.
 * createLocalNotification either posts at once or, for a future time, sets an AlarmManager alarm
 * whose intent targets this class and carries the NotificationData as a parcel. When the alarm
 * fires, onReceive rebuilds the data and calls createLocalNotification again; the time has now
 * passed, so it posts under the foreground rule. Every method uses the context field, so the
 * one-argument constructor or onReceive must set it first.
 */
package com.zalnolix.android.voicegame;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;

public class NotifManager extends BroadcastReceiver {
	private static final String ACTION_POP_NOTIFICATION = "POP_NOTIFICATION";
	private static final String EXTRAS_NOTIFICATION_DATA = "NOTIFICATION_DATA";
	private Context context;
	public static final String LOG_TAG = "NotifManager";
	private static final String DRAWABLE_ICON = "icon";
	
	public NotifManager(Context context) {
		initWithContext(context);
	}

	/**
	 * This constructor leaves context null; onReceive sets it before any other use.
	 */
	public NotifManager() {}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(LOG_TAG,"onReceive intent: "+intent);
		initWithContext(context);
		// if it is from our scheduled alarm, fire the notification
		if (intent.getAction().equals(ACTION_POP_NOTIFICATION)) {
			// The extra is rebuilt through NotificationData.CREATOR. Intents with any other action
			// are ignored.
			NotificationData alarmNotificationData = intent.getParcelableExtra(EXTRAS_NOTIFICATION_DATA);
			createLocalNotification(alarmNotificationData);
		}

	}

	private void initWithContext(Context context) {
		this.context=context;
	}

	private int getDrawableId(String sIcon) {
		// Returns 0 when the package has no drawable named icon.
		return context.getResources().getIdentifier(sIcon,"drawable", context.getPackageName());
	}

	private PendingIntent makeContentIntent() {
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		Intent mainIntent = packageManager.getLaunchIntentForPackage(packageName);
		// Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one PendingIntent,
		// which opens the app's launch activity.
		return PendingIntent.getActivity( context.getApplicationContext(), 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private Notification makeSimpleNotification(NotificationData notificationData){
		final int icon = getDrawableId(DRAWABLE_ICON);
		String tickerText=notificationData.getTickerText();
		long when = System.currentTimeMillis();
		// when is the build time, not the scheduled time. tickerText is null when the data was not
		// JSON.
		Notification notification = new Notification(icon, tickerText, when);
		// Here you set up the content for the expanded view. 
		Context context = this.context.getApplicationContext();
		String contentTitle = notificationData.getTitle();
		String contentText = notificationData.getMessage();
		PendingIntent contentIntent = makeContentIntent();
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		// Only the lights default is set, so no default sound or vibration is requested.
		notification.defaults = Notification.DEFAULT_LIGHTS;	

		// Dismiss the notification once it is tapped
		notification.flags |= Notification.FLAG_AUTO_CANCEL;		
		return notification;
	}

	public void createLocalNotification(NotificationData notificationData) {
		// Times at most 100 ms ahead count as due. For example, a time 50 ms ahead is posted now,
		// 5000 ms ahead is scheduled, and past or zero times are posted now.
		if (notificationData.getTimeInMillis() > System.currentTimeMillis()+100) {
			// delayed notification, so schedule it
			int slot = notificationData.getSlot();
			addDelayedNotification(notificationData,slot);
		}
		else {
			// A due notification with alwaysShow false is dropped, not deferred, while the app is
			// in the foreground.
			if (notificationData.isAlwaysShow() || !isAppInForeground()) {
				Notification notification = makeSimpleNotification(notificationData);
				int slot=notificationData.getSlot();
				sendNotification(context,slot,notification);
			}
		}
	}
	
	private void addDelayedNotification(NotificationData notificationData,int slot) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// NotificationData.shouldWakeUp returns false, so RTC is always chosen and the alarm does
		// not wake a sleeping device.
		int alarmType = notificationData.shouldWakeUp()?AlarmManager.RTC_WAKEUP:AlarmManager.RTC;
		// The "uid:" data URI with the notification's id makes each id's alarm intent distinct.
		// Otherwise request code 0 with FLAG_UPDATE_CURRENT would overwrite other ids' pending alarms.
		Intent alarmIntent = makeAlarmIntent(slot).putExtra(EXTRAS_NOTIFICATION_DATA, notificationData);
		PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Scheduling the same slot again matches the same PendingIntent, so its extras are updated
		// and the earlier alarm is replaced.
		am.set(alarmType, notificationData.getTimeInMillis(), pendingAlarmIntent);
	}
	
	private Intent makeAlarmIntent(int slot) {
		// Scheduling and cancelling both build the intent here, so component, action and data
		// match exactly and the cancel finds the alarm.
		return new Intent(context,NotifManager.class).setAction(NotifManager.ACTION_POP_NOTIFICATION).setData(Uri.parse("uid:"+slot));
	}
	
	private static void cancelNotification(Context context,int slot) {
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(slot);
	}
	
	private static void cancelAllNotifications(Context context)
	{
	    NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    nm.cancelAll();
	}
	
	public void cancelLocalNotification(int id) {
		cancelNotification(context, id);
		// A delayed notification's alarm carries its id in the data URI, so the same intent cancels it
		((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(context, 0, makeAlarmIntent(id), PendingIntent.FLAG_UPDATE_CURRENT));
	}
	public void cancelAll() { cancelAllNotifications(context); }
	
	private static void sendNotification(Context context, int slot, Notification notification) {
		if (notification!=null) {
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);        	
			// Posting a slot that is already on screen replaces that notification.
			nm.notify(slot, notification);
		}
	}
	
	private boolean isAppInForeground() {
		LoaderActivity activity = LoaderAPI.getActivity();
		// No activity, a finishing activity, or one flagged by m_ActivityPaused all count as
		// background.
		boolean inForeground=activity!=null && !activity.isFinishing() && !activity.m_ActivityPaused;
		Log.d(LOG_TAG,"isAppInForeground="+inForeground);
		return inForeground;
	}
}
