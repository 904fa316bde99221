/*
 * Tests the notification extension under Robolectric. Each test builds the resumed loader
 * activity, then drives AndroidNotifications two ways: through the methods the engine calls, and
 * through C2DM intents given to freshly built service instances. Results are read from the
 * NotificationManager and AlarmManager shadows, the log, and EngineNatives.received. setUp clears
 * that list, so each test sees only its own native callbacks. The last tests check NotificationDB
 * and NotificationData directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Parcel;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.zalnolix.android.voicegame.AndroidNotifications;
import com.zalnolix.android.voicegame.NotificationDB;
import com.zalnolix.android.voicegame.NotificationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineNatives.NotificationNatives.class)
public class AndroidNotificationsTest {
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Kept so a test can pause the activity and take the app out of the foreground.
     */
    private ActivityController<LoaderActivity> controller;
    private Application app;
    private NotificationManager manager;
    private AndroidNotifications notifications;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(LoaderActivity.class).setup();
        app = controller.get().getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = new AndroidNotifications();
        EngineNatives.received.clear();
    }

    /**
     * Returns null when no notification with that id is showing.
     */
    private Notification shown(int id) {
        return shadowOf(manager).getNotification(id);
    }

    private String title(int id) {
        return shadowOf(shown(id)).getContentTitle().toString();
    }

    /**
     * Each delivery builds, creates and starts a new service instance with the intent, as Android
     * would for an incoming message. So anything kept between deliveries must live outside the
     * instance.
     */
    private void deliver(Intent intent) {
        Robolectric.buildService(AndroidNotifications.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void registrationIsRequestedAndItsAnswersKept() {
        notifications.RegisterForAndroidC2DM();
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("push-sender@mail.example", request.getStringExtra("sender"));
        // Before any answer arrives, the token is the empty string, not null.
        assertEquals("", notifications.GetAndroidC2DMToken());
        deliver(new Intent(REGISTRATION).putExtra("registration_id", "token-1"));
        assertEquals("token-1", notifications.GetAndroidC2DMToken());
        // An error answer leaves the earlier token in place and only logs the error under the C2DM
        // tag.
        deliver(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertEquals("token-1", notifications.GetAndroidC2DMToken());
        assertTrue(ShadowLog.getLogsForTag("AndroidNotifications_C2DM").stream()
                .anyMatch(log -> log.msg.equals("C2DM Error: SERVICE_NOT_AVAILABLE")));
        // An unregistered answer carrying the package name clears the token back to "".
        deliver(new Intent(REGISTRATION).putExtra("unregistered", app.getPackageName()));
        assertEquals("", notifications.GetAndroidC2DMToken());
    }

    @Test
    public void localNotificationShowsJsonOrPlainText() {
        notifications.AddAndroidLocalNotification(3, "{\"t\":\"Title\",\"msg\":\"Body\",\"p\":\"Ticker\"}");
        Notification json = shown(3);
        assertEquals("Title", title(3));
        assertEquals("Body", shadowOf(json).getContentText().toString());
        // The ticker comes from p. The icon is the app's drawable named icon, which must exist
        // since 0 is rejected. The notification cancels itself when tapped and opens
        // LoaderActivity.
        assertEquals("Ticker", json.tickerText);
        assertEquals(app.getResources().getIdentifier("icon", "drawable", app.getPackageName()), json.icon);
        assertNotEquals(0, json.icon);
        assertNotEquals(0, json.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(LoaderActivity.class.getName(),
                shadowOf(json.contentIntent).getSavedIntent().getComponent().getClassName());
        // Plain text becomes the title. A null text shows nothing, so only ids 3 and 4 remain.
        notifications.AddAndroidLocalNotification(4, "Plain text");
        assertEquals("Plain text", title(4));
        notifications.AddAndroidLocalNotification(5, null);
        assertEquals(2, shadowOf(manager).size());
    }

    @Test
    public void immediateNotificationIsSkippedInTheForegroundUnlessAlwaysShown() {
        // Time 0 with alwaysShow false asks for an immediate notification, and it is dropped while
        // the activity is resumed. After pause, the same request shows it.
        notifications.AddAndroidDelayedNotification(1, "In the foreground", 0, false);
        assertNull(shown(1));
        controller.pause();
        notifications.AddAndroidDelayedNotification(1, "In the background", 0, false);
        assertEquals("In the background", title(1));
    }

    @Test
    public void delayedNotificationSetsAnAlarmThatShowsIt() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The first time is in seconds, and the alarm is set at that value times 1000. The second
        // is in milliseconds, three orders of magnitude larger, and the alarm is set at exactly
        // that value. So the method tells the two units apart.
        long inAnHourSeconds = System.currentTimeMillis() / 1000 + 3600;
        notifications.AddAndroidDelayedNotification(2, "Later", inAnHourSeconds, true);
        assertEquals(inAnHourSeconds * 1000, alarms.getNextScheduledAlarm().getTriggerAtMs());
        long soon = System.currentTimeMillis() + 200;
        notifications.AddAndroidDelayedNotification(2, "Soon", soon, true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(soon, alarm.getTriggerAtMs());
        // Nothing is shown until the alarm fires.
        assertNull(shown(2));
        // Sleeping 300 ms puts the clock past the 200 ms trigger before the PendingIntent is sent
        // by hand. Idling then runs the receiver that shows the notification.
        Thread.sleep(300);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Soon", title(2));
    }

    @Test
    public void notificationsAreRemovedOneOrAll() {
        notifications.AddAndroidLocalNotification(1, "One");
        notifications.AddAndroidLocalNotification(2, "Two");
        notifications.AddAndroidLocalNotification(3, "Three");
        // Id 4 exists only as a pending alarm, so removing it must cancel that alarm.
        notifications.AddAndroidDelayedNotification(4, "Later", System.currentTimeMillis() + 3600000, true);
        notifications.RemoveAndroidNotification(4);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNull("a removed notification is still due", shadowOf(alarms).getNextScheduledAlarm());
        notifications.RemoveAndroidNotification(1);
        assertNull(shown(1));
        // Of the three notifications shown, two remain after removing id 1.
        assertEquals(2, shadowOf(manager).size());
        notifications.RemoveAllAndroidNotifications();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void pushMessageIsShownAndHandedToTheEngine() {
        // Both pushes get the same notification id, so the second replaces the first and only one
        // remains. The p text is the title, and each push reaches the engine, the one without m
        // arriving as "${}".
        deliver(new Intent(RECEIVE).putExtra("m", "{\"cmd\":1}").putExtra("p", "Hello"));
        assertEquals("Hello", title(-506185));
        deliver(new Intent(RECEIVE).putExtra("p", "No command"));
        assertEquals("No command", title(-506185));
        assertEquals(1, shadowOf(manager).size());
        assertEquals("[C2DMNotificationReceived {\"cmd\":1}, C2DMNotificationReceived ${}]", EngineNatives.received.toString());
    }

    @Test
    public void notificationDatabaseHasItsTable() {
        // A second init with false keeps the existing instance, while init with true replaces it.
        NotificationDB.init(app, false);
        NotificationDB db = NotificationDB.getInstance();
        NotificationDB.init(app, false);
        assertSame(db, NotificationDB.getInstance());
        NotificationDB.init(app, true);
        assertNotSame(db, NotificationDB.getInstance());
        Cursor columns = NotificationDB.getInstance().getReadableDatabase().rawQuery("PRAGMA table_info(notifications)", null);
        StringBuilder names = new StringBuilder();
        while (columns.moveToNext())
            names.append(columns.getString(columns.getColumnIndex("name"))).append(' ');
        columns.close();
        assertEquals("auto_id time_millis data ", names.toString());
    }

    @Test
    public void notificationDataParsesJsonOrFallsBackToText() {
        // With only t, the message is "" and the ticker falls back to the title. Without t, the
        // whole text is the title and the ticker is null. A null text with alwaysShow true gets a
        // fixed test title.
        NotificationData titleOnly = new NotificationData(1, "{\"t\":\"T\"}", 5, false);
        assertEquals("T", titleOnly.getTitle());
        assertEquals("", titleOnly.getMessage());
        assertEquals("T", titleOnly.getTickerText());
        NotificationData noTitle = new NotificationData(1, "{\"msg\":\"m\"}", 5, false);
        assertEquals("{\"msg\":\"m\"}", noTitle.getTitle());
        assertNull(noTitle.getTickerText());
        assertEquals("Test Push Notification!", new NotificationData(1, null, 5, true).getTitle());
    }

    @Test
    public void notificationDataSurvivesAParcelOfItsVersionOnly() {
        // The written parcel is rewound to position 0 before reading. Slot, texts, time and
        // alwaysShow all survive the round trip.
        Parcel parcel = Parcel.obtain();
        new NotificationData(9, "{\"t\":\"T\",\"msg\":\"M\",\"p\":\"P\"}", 1234, false).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        NotificationData back = (NotificationData) NotificationData.CREATOR.createFromParcel(parcel);
        assertEquals(9, back.getSlot());
        assertEquals("T M P", back.getTitle() + " " + back.getMessage() + " " + back.getTickerText());
        assertEquals(1234, back.getTimeInMillis());
        assertFalse(back.isAlwaysShow());
        // A parcel whose first value is 2 is refused with a RuntimeException naming that version.
        // If the constructor returned normally, the AssertionError, which is not a
        // RuntimeException, would fail the test.
        Parcel other = Parcel.obtain();
        other.writeByte((byte) 2);
        other.setDataPosition(0);
        try {
            new NotificationData(other);
            throw new AssertionError("a parcel of another version was read");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("unknown parcel version: 2"));
        }
    }
}
