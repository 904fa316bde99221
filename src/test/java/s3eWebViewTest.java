/*
 * Exercises the s3eWebView extension as the engine calls it, on a LoaderActivity built by
 * Robolectric. EngineNatives.WebViewNatives is registered as a shadow, and the tests expect each
 * callback to the engine to appear in EngineNatives.received as a line of name, handle and text.
 * Handles come from the private s3eWebViewCreate, called through reflection. lastShown then finds
 * the view that a show call added to the activity's content view, either directly for full screen
 * or inside an area layout. The cases cover show, resize, hide and release; URL mapping;
 * JavaScript and properties; the blocking modal view; page events; unknown handles; and the
 * optional chrome client.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ideaworks3d.marmalade.LoaderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineNatives.WebViewNatives.class)
public class s3eWebViewTest {
    private LoaderActivity activity;
    /**
     * JUnit builds a fresh test object for each test, so each test gets its own s3eWebView; the
     * modal test relies on its first handle being 1.
     */
    private final s3eWebView web = new s3eWebView();

    @Before
    public void setUp() {
        // setup runs the activity up to resumed, so LoaderActivity.onCreate stores it where
        // LoaderAPI.getActivity returns it.
        activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        // received is static, so without this the callbacks from earlier tests would still be in
        // the list.
        EngineNatives.received.clear();
    }

    @After
    public void tearDown() {
        // These properties are JVM-wide and are read through LoaderAPI.s3eConfigGet, so leaving
        // them set would give later tests the chrome client.
        System.clearProperty("AndroidWebViewAPIEnable");
        System.clearProperty("WebViewSQLDatabaseQuota");
    }

    /** As the engine calls it: the method is private. */
    private int create() throws Exception {
        Method create = s3eWebView.class.getDeclaredMethod("s3eWebViewCreate", boolean.class);
        create.setAccessible(true);
        // invoke returns the int handle boxed as an Integer, hence the cast.
        return (Integer) create.invoke(web, false);
    }

    /** The web view most recently shown, full screen or in an area. */
    private WebView lastShown() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // A newly shown view is the last child of the content view.
        Object last = content.getChildAt(content.getChildCount() - 1);
        if (last instanceof WebView)
            return (WebView) last;
        // Otherwise the last child is the area layout, and the web view is its last child.
        ViewGroup area = (ViewGroup) last;
        return (WebView) area.getChildAt(area.getChildCount() - 1);
    }

    private int createAndShow() throws Exception {
        int handle = create();
        web.s3eWebViewShow(handle, 10, 20, 300, 200);
        return handle;
    }

    @Test
    public void webViewIsShownInAnAreaResizedHiddenAndReleased() throws Exception {
        int handle = create();
        // A new view is not visible until it is shown.
        assertFalse(web.s3eWebViewIsVisible(handle));
        assertEquals(0, web.s3eWebViewShow(handle, 10, 20, 300, 200));
        assertTrue(web.s3eWebViewIsVisible(handle));
        // Showing a view that is already visible is expected to return 1.
        assertEquals(1, web.s3eWebViewShow(handle, 10, 20, 300, 200));
        RelativeLayout.LayoutParams area = (RelativeLayout.LayoutParams) lastShown().getLayoutParams();
        // The margins and size are expected to equal the x, y, width and height passed to show.
        assertEquals("10 20 300 200", area.leftMargin + " " + area.topMargin + " " + area.width + " " + area.height);
        assertEquals(0, web.s3eWebViewResize(handle, 1, 2, 30, 40));
        area = (RelativeLayout.LayoutParams) lastShown().getLayoutParams();
        assertEquals("1 2 30 40", area.leftMargin + " " + area.topMargin + " " + area.width + " " + area.height);
        assertEquals(0, web.s3eWebViewHide(handle));
        assertFalse(web.s3eWebViewIsVisible(handle));
        // Resizing a hidden view is expected to fail with 1.
        assertEquals(1, web.s3eWebViewResize(handle, 1, 2, 30, 40));
        assertEquals(0, web.s3eWebViewRelease(handle));
        // A released handle is gone, so a second release fails.
        assertEquals(1, web.s3eWebViewRelease(handle));
    }

    @Test
    public void webViewIsShownFullScreenWhenTheAreaIsEmpty() throws Exception {
        int handle = create();
        // An empty area (all zeros) is expected to put the view straight in the content view at
        // MATCH_PARENT width.
        assertEquals(0, web.s3eWebViewShow(handle, 0, 0, 0, 0));
        WebView view = lastShown();
        assertSame(activity.findViewById(android.R.id.content), view.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertTrue(web.s3eWebViewIsVisible(handle));
        // A resize of a full-screen view is still expected to set its margins and size.
        assertEquals(0, web.s3eWebViewResize(handle, 1, 2, 30, 40));
        ViewGroup.MarginLayoutParams area = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        assertEquals("1 2 30 40", area.leftMargin + " " + area.topMargin + " " + area.width + " " + area.height);
    }

    @Test
    public void navigateMapsRomAndRamUrlsToFiles() throws Exception {
        int handle = createAndShow();
        WebView view = lastShown();
        web.s3eWebViewNavigate(handle, "rom://pages/index.html");
        assertEquals("file:///android_asset/pages/index.html", shadowOf(view).getLastLoadedUrl());
        web.s3eWebViewNavigate(handle, "ram://saved.html");
        assertEquals("file:///data/data/" + activity.getPackageName() + "/files/saved.html", shadowOf(view).getLastLoadedUrl());
        web.s3eWebViewNavigate(handle, "https://example.com/");
        assertEquals("https://example.com/", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void javaScriptIsSentAndPropertiesReadAndSet() throws Exception {
        int handle = createAndShow();
        WebView view = lastShown();
        assertEquals(0, web.s3eWebViewSendJavaScript(handle, "start()"));
        // The script is expected to be loaded as a javascript: URL.
        assertEquals("javascript:start()", shadowOf(view).getLastLoadedUrl());
        // Robolectric's web view takes no frame from a layout pass: set the one the area gives it
        view.setLeft(10);
        view.setTop(20);
        view.setRight(310);
        view.setBottom(220);
        // The width is right minus left (310 - 10 = 300), and the height is bottom minus top (220
        // - 20 = 200).
        assertEquals(300, web.s3eWebViewGetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_WIDTH));
        assertEquals(200, web.s3eWebViewGetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_HEIGHT));
        assertEquals(10, web.s3eWebViewGetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_LEFT));
        assertEquals(20, web.s3eWebViewGetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_TOP));
        // Scrolling is not supported, so both get and set are expected to give -1.
        assertEquals(-1, web.s3eWebViewGetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_SCROLLING));
        assertEquals(-1, web.s3eWebViewSetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_SCROLLING, 1));
        assertEquals(1, web.s3eWebViewGetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_ZOOMING));
        // Setting zooming is expected to return the property's own id, and a later read is
        // expected to show the new value 0.
        assertEquals(s3eWebView.S3E_WEBVIEW_ZOOMING, web.s3eWebViewSetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_ZOOMING, 0));
        assertEquals(0, web.s3eWebViewGetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_ZOOMING));
        assertEquals(0, web.s3eWebViewClearCache(handle));
    }

    @Test
    public void modalWebViewBlocksUntilBackClosesIt() throws Exception {
        // A one-element array lets the lambda store the result that the test reads later.
        int[] result = {-1};
        // The modal call blocks its caller until the view closes, so it runs on its own thread
        // while this thread runs the main looper's posted work.
        Thread engine = new Thread(() -> result[0] = web.s3eWebViewCreateModal("https://example.com/modal"));
        engine.start();
        // The test waits up to 400 rounds of about 5 ms (about 2 s) for handle 1 to be shown, or
        // for the thread to end.
        for (int tries = 0; tries < 400 && engine.isAlive() && !web.s3eWebViewIsVisible(1); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("https://example.com/modal", shadowOf(lastShown()).getLastLoadedUrl());
        // The test expects a second modal request made while the first is open to return handle 2
        // at once, without closing the first.
        assertEquals(2, web.s3eWebViewCreateModal("https://example.com/second"));
        assertTrue(engine.isAlive());
        // The back key goes through LoaderActivity.dispatchKeyEvent to the top pushed key
        // listener, which is expected to close the modal.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        for (int tries = 0; tries < 400 && engine.isAlive(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            // join(5) waits for the thread to end and also leaves time for the looper to run
            // between rounds.
            engine.join(5);
        }
        assertFalse("the modal web view is still open", engine.isAlive());
        // A modal closed with back is expected to return 0.
        assertEquals(0, result[0]);
        assertFalse(web.s3eWebViewIsVisible(1));
    }

    @Test
    public void pageEventsReachTheEngine() throws Exception {
        int handle = createAndShow();
        WebView view = lastShown();
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/next"));
        client.onPageFinished(view, "https://example.com/next");
        client.onReceivedError(view, -2, "offline", "https://example.com/gone");
        assertTrue(client.shouldOverrideUrlLoading(view, "app://close"));
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example"));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example", store.getDataString());
        Object bridge = shadowOf(view).getJavascriptInterface("s3e");
        // This call stands in for page script calling exec on the "s3e" bridge.
        bridge.getClass().getMethod("exec", String.class).invoke(bridge, "{\"cmd\":1}");
        List<String> expected = new ArrayList<String>();
        expected.add("s3eWebViewLoading " + handle + " https://example.com/next");
        expected.add("s3eWebViewLoaded " + handle + " https://example.com/next");
        expected.add("s3eWebViewFailed " + handle + " https://example.com/gone");
        expected.add("s3eWebViewLoading " + handle + " app://close");
        expected.add("s3eWebViewExec " + handle + " {\"cmd\":1}");
        // The expected list holds the callbacks in the order the events fired, and nothing else.
        assertEquals(expected, EngineNatives.received);
    }

    @Test
    public void invalidHandlesAreRefused() {
        // Handle 7 was never created, so every call is expected to refuse it.
        assertEquals(1, web.s3eWebViewNavigate(7, "https://example.com/"));
        assertEquals(1, web.s3eWebViewShow(7, 0, 0, 0, 0));
        assertEquals(1, web.s3eWebViewResize(7, 0, 0, 1, 1));
        assertEquals(1, web.s3eWebViewHide(7));
        assertEquals(1, web.s3eWebViewSendJavaScript(7, "x()"));
        assertEquals(1, web.s3eWebViewClearCache(7));
        assertEquals(1, web.s3eWebViewRelease(7));
        assertFalse(web.s3eWebViewIsVisible(7));
        assertEquals(-1, web.s3eWebViewGetHandleProperty(7, s3eWebView.S3E_WEBVIEW_WIDTH));
        assertEquals(-1, web.s3eWebViewSetHandleProperty(7, s3eWebView.S3E_WEBVIEW_ZOOMING, 1));
    }

    @Test
    public void webApisGetAChromeClientOnlyWhenEnabled() throws Exception {
        createAndShow();
        // Without AndroidWebViewAPIEnable set, no chrome client is installed.
        assertNull(shadowOf(lastShown()).getWebChromeClient());
        // The properties are set before the next create, because a view already shown keeps the
        // settings it was given.
        System.setProperty("AndroidWebViewAPIEnable", "1");
        System.setProperty("WebViewSQLDatabaseQuota", "5000000");
        createAndShow();
        WebView view = lastShown();
        assertTrue(view.getSettings().getDomStorageEnabled());
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        List<Object> answers = new ArrayList<Object>();
        chrome.onGeolocationPermissionsShowPrompt("https://example.com",
                (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        chrome.onExceededDatabaseQuota("https://example.com", "db", 0, 0, 0, answers::add);
        // The geolocation prompt is expected to be granted without retaining the grant, and the
        // database quota is expected to be the value of WebViewSQLDatabaseQuota.
        assertEquals("[https://example.com true false, 5000000]", answers.toString());
    }
}
