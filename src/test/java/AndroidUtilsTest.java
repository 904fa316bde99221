/*
 * Tests AndroidUtils against a resumed loader activity built fresh for each test. It covers
 * elapsed time under Robolectric's controlled clock, signature certificates set on the package
 * shadow, the full-screen ad dialog and its move from another thread onto the main looper, and
 * finding and launching installed packages. Views are found by resource name through id.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.ideaworks3d.marmalade.LoaderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {
    private LoaderActivity activity;
    private final AndroidUtils utils = new AndroidUtils();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
    }

    /**
     * Resolves a "type/entry" name such as "id/webview" in the app's package, returning 0 when no
     * such resource exists.
     */
    private int id(String name) {
        return activity.getResources().getIdentifier(name, null, activity.getPackageName());
    }

    @Test
    public void elapsedRealTimeFollowsTheClockAndTablesDump() {
        long before = SystemClock.elapsedRealtime();
        // idleFor moves the shadow clock forward exactly 5 s, so elapsed real time reads before +
        // 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(before + 5000, utils.AndroidUtilsElapsedRealTime());
        utils.AndroidUtilsDumpReferenceTables();
    }

    @Test
    public void certificatesAreCountedAndCopied() {
        byte[] first = {1, 2, 3};
        byte[] second = {4, 5, 6, 7, 8};
        // Two signatures replace the package's own. Index 1 is the five-byte one, so its length
        // and its copied count are both 5.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature(first), new Signature(second)};
        assertEquals(2, utils.AndroidCertificateGetCount());
        // Counting takes a wake lock and must release it before returning.
        assertFalse("the wake lock is still held", ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(5, utils.AndroidCertificateGetLength(1));
        byte[] buffer = new byte[5];
        assertEquals(5, utils.AndroidCertificateGetBytes(1, buffer));
        assertArrayEquals(second, buffer);
    }

    @Test
    public void fullScreenAdLoadsThePageAndCloses() {
        utils.AndroidUtilsOpenFullscreenAd("https://ads.example/a");
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        WebView page = ad.findViewById(id("id/webview"));
        assertEquals("https://ads.example/a", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        ad.findViewById(id("id/close_ad")).performClick();
        assertFalse(ad.isShowing());
    }

    @Test
    public void fullScreenAdFromTheEngineThreadShowsOnTheMainThread() throws Exception {
        // Called off the main thread, the dialog is only posted. After the thread ends, none
        // exists yet; idling the main looper then shows it.
        Thread engine = new Thread(() -> utils.AndroidUtilsOpenFullscreenAd("https://ads.example/b"));
        engine.start();
        engine.join();
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void installedAppsAreFoundAndOpened() {
        assertEquals(1, utils.AndroidUtilsIsAppInstalled(activity.getPackageName()));
        assertEquals(0, utils.AndroidUtilsIsAppInstalled("com.example.absent"));
        utils.AndroidUtilsOpenInstalledApp(activity.getPackageName());
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(LoaderActivity.class.getName(), started.getComponent().getClassName());
        // An unknown package starts nothing, leaving the started-activity queue empty.
        utils.AndroidUtilsOpenInstalledApp("com.example.absent");
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }
}
