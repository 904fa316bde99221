/*
 * Carries one notification's slot, title, message, ticker text, due time and foreground-show flag,
 * both to NotifManager and through alarm intents as a Parcelable. The text constructor accepts a
 * JSON object or plain text. The Parcel constructor and writeToParcel must handle the same fields
 * in the same order, after a leading version byte of 1.
 */
package com.zalnolix.android.voicegame;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationData implements Parcelable {
	private static final String DEFAULT_TITLE = "Test Push Notification!";
	private static final String DEFAULT_MESSAGE = "";

	private int slot;
	private String message;
	private String title;
	private String tickerText;
	private long timeInMillis;
	private boolean alwaysShow=true;

	public NotificationData(int slot,String notificationData,long time,boolean alwaysShow) {
		this.slot=slot;
		this.timeInMillis=time;
		this.alwaysShow=alwaysShow;
		// Only input starting with { is tried as JSON. Key t is required, msg defaults to empty,
		// and p defaults to the title, so {"t":"Hi"} gives title Hi, an empty message and ticker
		// Hi.
		boolean json=notificationData!=null && notificationData.startsWith("{");
		if (json) {
			try {
				JSONObject data = new JSONObject(notificationData);
				title=data.getString("t");
				message=data.optString("msg",DEFAULT_MESSAGE);
				tickerText=data.optString("p",title);
			}
			catch (JSONException e) {
				// if JSON fails to parse, just treat data as raw string instead
				Log.e("PushData","Parse failed: falling back to raw string: "+notificationData,e);
				// A missing t key also ends up here, because getString throws for it, and the
				// whole string then becomes the title.
				json=false;
			}
		}
		if (!json) {
			// Plain text becomes the title, with an empty message and a null ticker; null input
			// uses DEFAULT_TITLE.
			if (notificationData==null) notificationData=DEFAULT_TITLE;
			title=notificationData;
			message=DEFAULT_MESSAGE;
		}
	}

	public NotificationData(Parcel in) {
		byte vers = in.readByte();
		// A parcel with any other version byte is rejected rather than misread.
		if (vers != 1) {
			throw new RuntimeException("unknown parcel version: "+vers);
		}
		slot = in.readInt();
		title = in.readString();
		message = in.readString();
		tickerText = in.readString();
		timeInMillis = in.readLong();
		alwaysShow = in.readInt()==1;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getTickerText() {
		return tickerText;
	}
	
	public int getSlot() {
		return slot;
	}
	
	public long getTimeInMillis() {
		return timeInMillis;
	}

	public boolean isAlwaysShow() {
		return alwaysShow;
	}

	public boolean shouldWakeUp() {
		// This is fixed at false, so NotifManager always schedules with RTC rather than
		// RTC_WAKEUP.
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeByte((byte)1); // version
		out.writeInt(slot);
		out.writeString(title);
		out.writeString(message);
		out.writeString(tickerText);
		out.writeLong(timeInMillis);
		out.writeInt(alwaysShow?1:0);
	}
	/**
	 * NotifManager.onReceive relies on this through getParcelableExtra to rebuild the data carried
	 * by an alarm intent.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public NotificationData createFromParcel(Parcel in) {
			return new NotificationData(in);
		}
		
		public NotificationData[] newArray(int size) {
			return new NotificationData[size];
		}
	};

}
