/*
 * The start: plays the engine's part under Robolectric. It builds the loader activity, creates the
 * extensions as the engine does (their private members by reflection, as JNI reaches them), calls
 * them and prints what comes back. Where Android, the push service or the QA tool would deliver an
 * intent, it delivers that intent. Run with: mvn -q test -Dtest=HostExample
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.mivatro.identity.Identity;
import com.mivatro.identity.IdentityType;
import com.vallalix.android.common.RpcConstants;
import com.zalnolix.android.voicegame.AndroidNotifications;
import com.zalnolix.android.voicegame.NotificationDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineNatives.WebViewNatives.class, EngineNatives.NotificationNatives.class})
public class HostExample {
    // Prints one result as "name = value". The value goes through string concatenation, so a null
    // prints as "null".
    private static void print(String what, Object value) {
        System.out.println(what + " = " + value);
    }

    // Runs every task queued on the paused main looper, so broadcasts, posted Runnables and sent
    // PendingIntents are handled before the next result is printed.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        System.setProperty("AndroidWebViewAPIEnable", "1");
        // setup() takes the activity through create, start and resume, so the calls below find it
        // in the foreground.
        LoaderActivity activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        Application app = activity.getApplication();
        String packageName = app.getPackageName();
        // The device: Android installed the app signed and gave it an Android ID (Robolectric has neither)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName).signatures =
                new Signature[] {new Signature("3082010a0282010100c0ffee")};
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1c0ffee0ddba11");

        System.out.println("== AndroidUtils");
        AndroidUtils utils = new AndroidUtils();
        print("AndroidUtilsElapsedRealTime", utils.AndroidUtilsElapsedRealTime());
        utils.AndroidUtilsDumpReferenceTables();
        // With the single signature installed above, the count is 1 and the loop runs once. Each
        // buffer is sized by AndroidCertificateGetLength, so AndroidCertificateGetBytes fills it
        // exactly and returns the number of bytes copied.
        int certificates = utils.AndroidCertificateGetCount();
        print("AndroidCertificateGetCount", certificates);
        for (int i = 0; i < certificates; i++) {
            byte[] buffer = new byte[utils.AndroidCertificateGetLength(i)];
            print("AndroidCertificateGetBytes(" + i + ")", utils.AndroidCertificateGetBytes(i, buffer) + " bytes");
        }
        print("AndroidUtilsIsAppInstalled(" + packageName + ")", utils.AndroidUtilsIsAppInstalled(packageName));
        print("AndroidUtilsIsAppInstalled(com.example.absent)", utils.AndroidUtilsIsAppInstalled("com.example.absent"));
        utils.AndroidUtilsOpenInstalledApp(packageName);
        print("AndroidUtilsOpenInstalledApp started", shadowOf(app).getNextStartedActivity());
        utils.AndroidUtilsOpenFullscreenAd("https://ads.example/full");
        Dialog ad = ShadowDialog.getLatestDialog();
        // Both views are looked up by resource name in the app's package. A name in "type/entry"
        // form needs no separate type argument.
        WebView adPage = ad.findViewById(app.getResources().getIdentifier("id/webview", null, packageName));
        print("AndroidUtilsOpenFullscreenAd showing", ad.isShowing() + ", page " + shadowOf(adPage).getLastLoadedUrl());
        // Clicking the close button dismisses the dialog, so the next line prints false.
        ad.findViewById(app.getResources().getIdentifier("id/close_ad", null, packageName)).performClick();
        print("after close_ad, showing", ad.isShowing());

        System.out.println("== Identity");
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=example"));
        // Idling delivers the referrer broadcast to its receiver before Identity is created and
        // asked for the stored referrer.
        idle();
        Identity identity = new Identity();
        // Every public static int constant of IdentityType goes into a TreeSet, so each identifier
        // is read once and in ascending order. getInt(null) works only because the fields are
        // static.
        TreeSet<Integer> identifiers = new TreeSet<Integer>();
        for (Field field : IdentityType.class.getFields())
            identifiers.add(field.getInt(null));
        for (int identifier : identifiers)
            print("IdentityGetString(" + identifier + ")", identity.IdentityGetString(identifier));
        print("IdentityGetInt(135)", identity.IdentityGetInt(135));
        print("IdentityGetInt(302)", identity.IdentityGetInt(302));

        System.out.println("== s3eWebView");
        s3eWebView web = new s3eWebView();
        Method create = s3eWebView.class.getDeclaredMethod("s3eWebViewCreate", boolean.class);
        create.setAccessible(true);
        // The returned handle is passed to every later s3eWebView call on this view.
        int handle = (Integer) create.invoke(web, false);
        print("s3eWebViewCreate", handle);
        print("s3eWebViewShow(10, 20, 300, 200)", web.s3eWebViewShow(handle, 10, 20, 300, 200));
        print("s3eWebViewNavigate(rom://index.html)", web.s3eWebViewNavigate(handle, "rom://index.html"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The web view is taken as the first child of the last view in the activity's content
        // frame. This holds only while the container added by s3eWebViewShow is the most recent
        // child.
        WebView view = (WebView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
        ShadowWebView page = shadowOf(view);
        print("loaded URL", page.getLastLoadedUrl());
        print("s3eWebViewIsVisible", web.s3eWebViewIsVisible(handle));
        print("s3eWebViewResize(0, 0, 320, 240)", web.s3eWebViewResize(handle, 0, 0, 320, 240));
        print("s3eWebViewGetHandleProperty(width)", web.s3eWebViewGetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_WIDTH));
        print("s3eWebViewSetHandleProperty(zooming, 0)", web.s3eWebViewSetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_ZOOMING, 0));
        // The last loaded URL is printed beside the result, so the output shows whether sending
        // the script loaded anything on the page.
        print("s3eWebViewSendJavaScript", web.s3eWebViewSendJavaScript(handle, "s3e.exec('ready')") + ", page " + page.getLastLoadedUrl());
        print("s3eWebViewClearCache", web.s3eWebViewClearCache(handle));
        // What the web view itself reports while it browses
        page.getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/next");
        // The client callbacks are called directly with the view, as WebView itself would call
        // them. Any native report they make is printed by EngineNatives.WebViewNatives.
        page.getWebViewClient().onPageFinished(view, "https://example.com/next");
        page.getWebViewClient().onReceivedError(view, -2, "offline", "https://example.com/gone");
        // A true result from shouldOverrideUrlLoading means the client handled the URL and the
        // view will not load it.
        print("app:// consumed", page.getWebViewClient().shouldOverrideUrlLoading(view, "app://close"));
        page.getWebViewClient().shouldOverrideUrlLoading(view, "market://details?id=com.example");
        print("market:// started", shadowOf(app).getNextStartedActivity());
        // The bridge registered under the JavaScript name "s3e" is called by reflection, the way
        // page script calling s3e.exec would reach it.
        Object bridge = page.getJavascriptInterface("s3e");
        bridge.getClass().getMethod("exec", String.class).invoke(bridge, "{\"cmd\":\"score\"}");
        // The three zeros are the current quota, the estimated size and the total quota. The
        // lambda serves as the QuotaUpdater, so whatever quota the client grants gets printed.
        page.getWebChromeClient().onExceededDatabaseQuota("https://example.com", "db", 0, 0, 0,
                quota -> print("database quota raised to", quota));
        // The lambda is the GeolocationPermissions.Callback, so the printed value is whether the
        // client allows that origin.
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                (origin, allow, retain) -> print("geolocation for " + origin, allow));
        web.s3eWebViewHide(handle);
        print("after s3eWebViewHide, visible", web.s3eWebViewIsVisible(handle));
        print("s3eWebViewRelease", web.s3eWebViewRelease(handle));
        // The one-element array lets the lambda hand its result back. s3eWebViewCreateModal runs
        // on its own thread because this example expects it to block until the modal view closes,
        // while this thread keeps the main looper running.
        int[] modal = new int[1];
        Thread engine = new Thread(() -> modal[0] = web.s3eWebViewCreateModal("https://example.com/modal"));
        engine.start();
        // Polls at most 200 times with 10 ms sleeps, about two seconds in all. It stops early once
        // the thread ends, or once handle 2 reports visible; this example expects the modal view
        // to get handle 2.
        for (int tries = 0; tries < 200 && engine.isAlive() && !web.s3eWebViewIsVisible(2); tries++) {
            idle();
            Thread.sleep(10);
        }
        print("modal web view visible", web.s3eWebViewIsVisible(2));
        // The back key sent to the activity is expected to close the modal view, which lets
        // s3eWebViewCreateModal return.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Each pass runs queued main-thread work and then waits up to 10 ms for the engine thread,
        // again bounded to about two seconds.
        for (int tries = 0; tries < 200 && engine.isAlive(); tries++) {
            idle();
            engine.join(10);
        }
        print("s3eWebViewCreateModal after back", modal[0]);

        System.out.println("== AndroidNotifications");
        AndroidNotifications notifications = new AndroidNotifications();
        notifications.RegisterForAndroidC2DM();
        // Registration goes out as a started service, and getNextStartedService takes that intent
        // from Robolectric's queue.
        Intent request = shadowOf(app).getNextStartedService();
        print("RegisterForAndroidC2DM sent", request.getAction() + " sender " + request.getStringExtra("sender"));
        // The token is quoted so an empty one is visible before any registration answer arrives.
        print("GetAndroidC2DMToken", "'" + notifications.GetAndroidC2DMToken() + "'");
        // The answer goes to a newly built service instance, yet the token is read through the
        // other instance created above. So the token is held outside any one instance.
        Robolectric.buildService(AndroidNotifications.class, new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "example-token")).create().startCommand(0, 1);
        print("GetAndroidC2DMToken after REGISTRATION", notifications.GetAndroidC2DMToken());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The JSON's t and msg fields become the notification's title and text, and the icon's
        // resource entry name is printed.
        notifications.AddAndroidLocalNotification(7, "{\"t\":\"Hello\",\"msg\":\"From the example\"}");
        Notification shown = shadowOf(manager).getNotification(7);
        print("AddAndroidLocalNotification(7)", shadowOf(shown).getContentTitle() + " / " + shadowOf(shown).getContentText()
                + ", icon " + app.getResources().getResourceEntryName(shown.icon));
        long inOneSecond = System.currentTimeMillis() + 1000;
        // The time is in milliseconds here, and the alarm's trigger time is compared with it
        // exactly.
        notifications.AddAndroidDelayedNotification(8, "See you soon", inOneSecond, true);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        print("AddAndroidDelayedNotification(8) alarm set for its time", alarm.getTriggerAtMs() == inOneSecond);
        // Robolectric alarms never fire by themselves. So the example waits past the trigger time,
        // sends the alarm's PendingIntent by hand, and idles to deliver it.
        Thread.sleep(1100);
        alarm.operation.send();
        idle();
        print("a second later the alarm went off", shadowOf(shadowOf(manager).getNotification(8)).getContentTitle());
        notifications.RemoveAndroidNotification(7);
        // Notifications 7 and 8 were both shown, so one remains after removing 7.
        // RemoveAllAndroidNotifications then brings the count to 0.
        print("after RemoveAndroidNotification(7)", shadowOf(manager).size());
        notifications.RemoveAllAndroidNotifications();
        print("after RemoveAllAndroidNotifications", shadowOf(manager).size());
        // A RECEIVE intent carries an m payload and a p text. The p text becomes the title, and
        // the payload is printed by NotificationNatives as it reaches the engine.
        Robolectric.buildService(AndroidNotifications.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("m", "{\"cmd\":\"open\"}").putExtra("p", "You have a message")).create().startCommand(0, 2);
        // Index 0 is the push notification, because every earlier notification was removed.
        print("push message shown", shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle());
        NotificationDB.init(app, false);
        // Looks the table up in sqlite_master, so "none" prints if init created no notifications
        // table.
        Cursor tables = NotificationDB.getInstance().getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'notifications'", null);
        print("NotificationDB tables", tables.moveToFirst() ? tables.getString(0) : "none");
        tables.close();

        System.out.println("== RpcServer");
        // The QA tool, installed with the app's own signature, asks for work
        PackageInfo qaTool = new PackageInfo();
        // The added package carries the app's own signatures, read back with GET_SIGNATURES from
        // the PackageInfo set up at the start, so a signature comparison between the two matches.
        qaTool.packageName = "com.vallalix.android.qatool";
        qaTool.signatures = app.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
        shadowOf(app.getPackageManager()).installPackage(qaTool);
        // report.txt in the files directory is what files.list should show and what files.do
        // copies, deletes and moves.
        File report = new File(app.getFilesDir(), "report.txt");
        Files.write(report.toPath(), "results".getBytes());
        rpc(app, "files.list", "{\"path\":\"{internal}\",\"recursive\":true}");
        // Read in order, the operations copy report.txt to copy.txt, delete report.txt, then move
        // copy.txt to moved.txt. That leaves moved.txt holding "results".
        rpc(app, "files.do", "{\"operations\":[{\"op\":\"copy\",\"file\":\"{internal}/files/report.txt\",\"dst\":\"{internal}/files/copy.txt\"},"
                + "{\"op\":\"delete\",\"file\":\"{internal}/files/report.txt\"},{\"op\":\"move\",\"file\":\"{internal}/files/copy.txt\",\"dst\":\"{internal}/files/moved.txt\"}]}");
        rpc(app, "kill", "{}");
        // ShadowProcess records kill requests, so this prints whether the kill method asked to
        // kill the current process.
        print("process killed", ShadowProcess.wasKilled(Process.myPid()));
    }

    // Sends one JSON-method request as the other package would, asking for replies to that
    // package's class, and prints every broadcast that appears after it.
    private static void rpc(Application app, String method, String json) {
        // The broadcast count before sending marks where the new ones start. The request itself
        // lands at index before, so replies begin at before + 1; e.g. with 4 earlier broadcasts,
        // the request is index 4 and replies are index 5 onward.
        int before = shadowOf(app).getBroadcastIntents().size();
        app.sendBroadcast(new Intent(RpcConstants.ACTION_JSON_METHOD)
                .putExtra(RpcConstants.EXTRA_REQUEST_METHOD, method)
                .putExtra(RpcConstants.EXTRA_REQUEST_JSON, json)
                .putExtra(RpcConstants.EXTRA_REPLY_PACKAGE_NAME, "com.vallalix.android.qatool")
                .putExtra(RpcConstants.EXTRA_REPLY_CLASS_NAME, "com.vallalix.android.qatool.Replies")
                .putExtra(RpcConstants.EXTRA_REQ_ID, method));
        // Idling lets the receiver handle the request and send its replies before they are listed.
        idle();
        for (Intent reply : shadowOf(app).getBroadcastIntents().subList(before + 1, shadowOf(app).getBroadcastIntents().size()))
            print(method + " -> " + reply.getAction(), reply.getStringExtra(RpcConstants.EXTRA_RESPONSE_JSON));
    }
}
