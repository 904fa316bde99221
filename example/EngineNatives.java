/*
 * Stand-in for the engine's native side: Robolectric shadows of the extensions' native methods.
 * Each prints what arrives, keeps it in `received`, and returns as the engine would (false for a
 * page that is loading, so the page loads).
 */
import com.zalnolix.android.voicegame.AndroidNotifications;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EngineNatives {
    /**
     * It is static and synchronized because every shadow instance writes to it, and calls can come
     * from threads other than the test's own, such as the engine thread in HostExample. It keeps
     * growing until a test clears it.
     */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Each call becomes one string of its name and its arguments joined by spaces, so a test can
     * compare the whole sequence as text, e.g. "C2DMNotificationReceived {\"cmd\":1}".
     */
    private static void arrive(String call) {
        System.out.println("engine <- " + call);
        received.add(call);
    }

    /**
     * The shadow is bound by class name, not by class literal. isInAndroidSdk = false tells
     * Robolectric that the shadowed class is app code rather than a framework class.
     */
    @Implements(className = "s3eWebView", isInAndroidSdk = false)
    public static class WebViewNatives {
        @Implementation
        protected boolean s3eWebViewLoading(int handle, String url) {
            arrive("s3eWebViewLoading " + handle + " " + url);
            return false;
        }

        @Implementation
        protected boolean s3eWebViewLoaded(int handle, String url) {
            arrive("s3eWebViewLoaded " + handle + " " + url);
            return false;
        }

        @Implementation
        protected void s3eWebViewFailed(int handle, String reason) {
            arrive("s3eWebViewFailed " + handle + " " + reason);
        }

        @Implementation
        protected void s3eWebViewExec(int handle, String s) {
            arrive("s3eWebViewExec " + handle + " " + s);
        }
    }

    /**
     * It extends ShadowService because AndroidNotifications is a Service. Robolectric's service
     * shadow goes on handling the inherited Service methods, and only the native callback below is
     * replaced.
     */
    @Implements(value = AndroidNotifications.class, isInAndroidSdk = false)
    public static class NotificationNatives extends ShadowService {
        @Implementation
        protected void C2DMNotificationReceived(String params) {
            arrive("C2DMNotificationReceived " + params);
        }
    }
}
