/*
 * Manages WebViews for native code, each identified by an integer handle. Creation, showing,
 * resizing, navigation, cache clearing and destruction are handed to the OS thread through
 * runOnOSThread. The handle map is shared across threads and guarded by synchronizing on it. Page
 * events flow back through AccessWebClient into the native s3eWebViewLoading, s3eWebViewLoaded and
 * s3eWebViewFailed methods, and page script reaches native code through the "s3e" JavaScript
 * interface. A modal view is built from the same calls: create, navigate and show full screen,
 * then poll until the back key, handled in onKey, releases it. Most int methods return 0 on
 * success and a positive value on failure.
 */
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ideaworks3d.marmalade.LoaderAPI;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class s3eWebView implements View.OnKeyListener, View.OnTouchListener
{

    /**
     * These are the property ids accepted by the get and set property methods; any other id makes
     * both of them return -1.
     */
    static final int S3E_WEBVIEW_ZOOMING = 12;
    static final int S3E_WEBVIEW_SCROLLING = 11;
    static final int S3E_WEBVIEW_WIDTH = 1;
    static final int S3E_WEBVIEW_HEIGHT = 2;
    static final int S3E_WEBVIEW_LEFT = 3;
    static final int S3E_WEBVIEW_TOP = 4;
    
    // Maps each handle to its WebView
    private Map<Integer, WebView> m_Handles = Collections.synchronizedMap(new HashMap<Integer, WebView>());
    /**
     * Holds the next handle to give out; it starts at 1 and only grows, so a released handle is
     * never issued again.
     */
    private int m_LastHandle = 1;
    /**
     * When non-null, this user agent is applied to the WebView before each navigation.
     */
    private String m_UAString;
    /**
     * Shared parent for all views that are not full screen; it is created and added to the
     * activity on first use and kept afterwards.
     */
    private RelativeLayout m_Container;
    /**
     * Handle of the modal view, or -1 when none is active; s3eWebViewCreateModal polls it and
     * onKey clears it.
     */
    private int m_ModalHandle = -1;
    
    
    /**
     * Builds and configures a WebView inside the OS-thread runnable and registers it under the
     * handle that s3eWebViewCreate reserved; the view joins no layout until s3eWebViewShow runs.
     */
    private void s3eWebViewCreate_real(int handle, boolean transparent)
    {
        LoaderAPI.trace("CreateWebView");
        
        final WebView wv = new WebView(LoaderAPI.getActivity());
        
        WebView.enablePlatformNotifications();

        // The config value defaults to 1, so zoom controls are on unless the config turns them
        // off.
        boolean enableZoom = LoaderAPI.s3eConfigGet("AndroidWebViewZoomControlsEnable", 1) != 0;
        wv.getSettings().setBuiltInZoomControls(enableZoom);
        
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        wv.setWebViewClient(new AccessWebClient());
        
        // Geolocation, DOM storage and SQL databases stay off unless AndroidWebViewAPIEnable is
        // set to a non-zero value.
        boolean onAPI = LoaderAPI.s3eConfigGet("AndroidWebViewAPIEnable", 0) != 0;
        if (onAPI) {
            wv.getSettings().setGeolocationEnabled(true);
            wv.getSettings().setDomStorageEnabled(true);
            wv.getSettings().setDatabaseEnabled(true);

            String databasePath = LoaderAPI.getActivity().getApplicationContext().getDir("database",Context.MODE_PRIVATE).getPath();
            wv.getSettings().setDatabasePath(databasePath);
            // The default quota is 2 * 1024 * 1024 = 2097152 bytes, and every over-quota request
            // is answered with this fixed value.
            final int dbQuota = LoaderAPI.s3eConfigGet("WebViewSQLDatabaseQuota",2 * 1024 * 1024);
            wv.setWebChromeClient(new s3eWebChromeClient(){
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin,
                                                               GeolocationPermissions.Callback callback) {
                    // Every origin is granted geolocation, and the final false means the grant is
                    // not retained.
                    callback.invoke(origin, true, false);
                }

                @Override
                public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
                    quotaUpdater.updateQuota(dbQuota);
                }
            });
        }

        // Transparent background if requested, otherwise white
        if(transparent)
            wv.setBackgroundColor(Color.TRANSPARENT);
        else
            wv.setBackgroundColor(Color.WHITE);
        
        // onTouch gives the view focus on press and release.
        wv.setOnTouchListener(this);

        synchronized (this.m_Handles)
        {
            this.m_Handles.put(handle, wv);
        }
        
        // The interface object keeps this handle, so calls to s3e.exec from the page reach native
        // code tagged with the right view.
        WMJavaScriptInterface exec = new WMJavaScriptInterface(handle);
        
        // One InputHack serves all views; each creation replaces it and reads the config flag
        // again.
        this.m_InputHack = new InputHack();
        wv.addJavascriptInterface(exec, "s3e");

    }

    private int s3eWebViewCreate(boolean transparent) 
    {
        // The handle is reserved on the calling thread before the view exists, so the number
        // returned is fixed even though construction happens inside the OS-thread runnable.
        final int handle = this.m_LastHandle;
        this.m_LastHandle ++;
        
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
        { public void run() { s3eWebViewCreate_real(handle, transparent); } });
        
        LoaderAPI.trace("WebView creation complete");
        return handle;
    }

    /**
     * Works only on a view that is attached and visible; isShown is false before s3eWebViewShow
     * and after a hide, and both cases return 1.
     */
    public int s3eWebViewResize_real(int handle, int left, int top, int width, int height) {
        WebView wv = this.findWebView(handle);
        
        if (wv == null)
            return 1;
        
        if (!wv.isShown())
            return 1;
        
        // Changes margins and size on the view's existing layout params and sets them again, so
        // the parent lays the view out anew.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) wv.getLayoutParams();
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        layoutParams.width = width;
        layoutParams.height = height;
        wv.setLayoutParams(layoutParams);
        return 0;
    }

    public int s3eWebViewResize(final int handle, final int x, final int y, final int w, final int h) {
        // A one-element array lets the anonymous Runnable store a result that this method then
        // returns, because captured locals must be final.
        final int[] returnValue = new int[1];
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable() {
            public void run() {
                returnValue[0] = s3eWebViewResize_real(handle, x, y, w, h);
            }
        });
        return returnValue[0];
    }

    public int s3eWebViewShow_real(int handle, int x, int y, int w, int h) {
        WebView wv = this.findWebView(handle);
        
        if (wv == null)
            return 1;
        
        // Showing a view that is already visible fails with 1 rather than adding it to a second
        // parent.
        if (wv.isShown())
            return 1;
        
        // Fullscreen view
        if (w == 0 || h == 0) {
            // A width or height of 0 attaches the view straight to the activity and fills it,
            // bypassing m_Container; for example, show(h, 10, 10, 0, 300) ignores x, y and h.
            LoaderAPI.getActivity().addContentView(wv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return 0;
        }
        
        if (this.m_Container == null) {
            this.m_Container = new RelativeLayout(LoaderAPI.getActivity());
            LoaderAPI.getActivity().addContentView(this.m_Container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        
        // Placement inside the full-screen RelativeLayout: x and y become left and top margins, so
        // show(h, 20, 40, 300, 200) puts a 300 by 200 view with its top-left corner at (20, 40).
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w,h);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        
        this.m_Container.addView(wv, layoutParams);
        return 0;
    }

    /**
     * s3eWebViewShow
     * 
     * Function to make the given webview with handle handle be visible in the x,y, w,h screen area given
     * NB: if width or height is 0 then the webview will be fullscreen
     * 
     * Returns 0 on success >0 on failure
     *
     */
    public int s3eWebViewShow (final int handle, final int x, final int y, final int w, final int h)
    {
        final int[] returnValue = new int[1];
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
        { public void run() { returnValue[0] = s3eWebViewShow_real(handle, x, y, w, h); } });
        return returnValue[0];
    }

    public int s3eWebViewHide (final int handle) 
    {
        // The return value reflects only the handle check made here; detaching the view from its
        // parent, whether m_Container or the activity, runs on the OS thread.
        final WebView wv = this.findWebView(handle);
        
        if (wv == null)
            return 1;
        
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
        { public void run() {
            LoaderAPI.trace("removing WebView");
            ViewGroup parent = (ViewGroup) wv.getParent();
            if (parent != null)
                parent.removeView(wv);
        }});
        return 0;
    }
    
    /**
     * s3eWebViewSendJavaScript
     * 
     * Function to send given javascript to be applied to the web view's page
     * 
     * Returns 0 on success >0 on failure
     *  
     */
    public int s3eWebViewSendJavaScript (int handle, final String js) 
    {
        LoaderAPI.trace("s3eWebViewSendJavaScript: " + js);

        final WebView wv = this.findWebView(handle);
        
        if (wv == null)
            return 1;
        
        // The InputHack is created together with every view, so it exists whenever a valid handle
        // reaches this point.
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
        { public void run() {
            // Input method is suspended while the script is injected
            s3eWebView.this.m_InputHack.DisableInputHandler();
            // A javascript: URL runs the script in the current page instead of navigating away
            // from it.
            wv.loadUrl("javascript:" + js);
            s3eWebView.this.m_InputHack.EnableInputHandler();
        }});
        return 0;
    }
    
    public int s3eWebViewGetHandleProperty(int handle, int prop) 
    {
        WebView wv = this.findWebView(handle);
        
        int value = -1;
        if (wv == null)
            return value;
        // An unknown property id falls through the switch and leaves value at -1, the same result
        // as an unknown handle.
        switch (prop)
        {
            case S3E_WEBVIEW_WIDTH:
                value = wv.getWidth();
                break;
            case S3E_WEBVIEW_HEIGHT:
                value = wv.getHeight();
                break;
            case S3E_WEBVIEW_LEFT:
                value = wv.getLeft();
                break;
            case S3E_WEBVIEW_TOP:
                value = wv.getTop();
                break;
            case S3E_WEBVIEW_SCROLLING:
                // Scrolling state is not queried
                value = -1;
                break;
            case S3E_WEBVIEW_ZOOMING:
                // Reports 1 or 0 from the built-in zoom controls setting, not from any current
                // zoom level.
                boolean zoomEnabled = wv.getSettings().getBuiltInZoomControls();
                value = zoomEnabled ? 1 : 0;
                break;
        
        }
        return value;
    }
    
    public int s3eWebViewSetHandleProperty(int handle, int prop, int value) 
    {
        WebView wv = this.findWebView(handle);
        
        int retVal = -1;
        if (wv == null)
            return retVal;
        switch(prop) {
            case S3E_WEBVIEW_SCROLLING:
                retVal = -1;
                break;
            case S3E_WEBVIEW_ZOOMING:
                if (value == 0)
                    wv.getSettings().setBuiltInZoomControls(false);
                else
                    wv.getSettings().setBuiltInZoomControls(true);
                // Success returns the property id itself, 12, rather than 0; unsupported
                // properties, scrolling included, return -1.
                retVal = S3E_WEBVIEW_ZOOMING;
                break;
        }
        
        return retVal;
    }
    
    public int s3eWebViewClearCache(final int handle)
    {
        final int[] returnValue = new int[1];
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
        { public void run() {
            WebView wv = s3eWebView.this.findWebView(handle);
            
            if (wv == null)
                returnValue[0] = 1;
            else {
                // Passing true also deletes cached files on disk, not just the in-memory cache.
                wv.clearCache(true);
                returnValue[0] = 0;
            }
            
        }});
        
        return returnValue[0];
    }
    
    public int s3eWebViewRelease(int handle) 
    {
        int retVal = 1;
        final WebView wv = this.findWebView(handle);
        
        if (wv == null)
            return retVal;
        
        // Detaches the view first, and destroy is queued after it on the same OS thread.
        s3eWebViewHide(handle);
        
        synchronized (this.m_Handles)
        {
            // The key stays in the map with a null value, so findWebView treats the handle as
            // invalid from now on and findHandle can no longer match this view.
            this.m_Handles.put(handle, null);
            retVal = 0;
        }
        
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
        { public void run() { wv.destroy(); } });
        
        
        return retVal;
    }
    
    public int s3eWebViewCreateModal(String url) 
    {
        // Only one modal view can exist at a time; a second call returns 2 while the first is
        // still active.
        if (this.m_ModalHandle != -1) //already modal
            return 2;
        
        // The modal view has a transparent background and fills the screen, because it is shown
        // with zero width and height.
        this.m_ModalHandle = this.s3eWebViewCreate(true);
        
        this.s3eWebViewNavigate(this.m_ModalHandle, url);
        this.s3eWebViewShow(this.m_ModalHandle, 0, 0, 0, 0);
        
        // Returns 1 if no view is registered under the modal handle at this point, before any key
        // listener is pushed.
        if (this.findWebView(this.m_ModalHandle) == null)
            return 1;
        
        LoaderAPI.pushKeyListener(this);
        
        // Blocks the calling thread, yielding to the loader between checks, until onKey sees the
        // back key and clears m_ModalHandle; only then is the key listener popped.
        while (this.m_ModalHandle != -1) {
            LoaderAPI.s3eDeviceYield(20);
        }
        
        LoaderAPI.popKeyListener();
        return 0;
    }
    
    /**
     * Passes WebView page events to the native callbacks, mapping each view back to its handle
     * with findHandle; events from views that have no handle, such as released ones, are dropped.
     */
    private class AccessWebClient extends WebViewClient { 
        @Override
        public void onPageFinished(WebView view, String url) {
            LoaderAPI.trace("onPageFinished: "+ url);
            int handle = findHandle(view);
            if(handle != -1)
                s3eWebViewLoaded(handle, url);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LoaderAPI.trace("onPageLoad: "+ url);
            boolean consume = false;
            if(url.startsWith("market://")) {
                LoaderAPI.trace("Android market request: " + url);
                Context context = view.getContext();
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
                consume = true;
            } else {
                int handle = findHandle(view);
                if(handle == -1)
                    return false;
                consume = s3eWebViewLoading(handle, url);
                if(url.startsWith("app://"))
                    consume = true;
            }
            return consume;
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LoaderAPI.trace("onReceivedError: "+ failingUrl);
            int handle = findHandle(view);
            // Native code receives the failing URL as its reason string; errorCode and description
            // are passed only to this method.
            if(handle != -1)
                s3eWebViewFailed(handle, failingUrl);
        }
    }
    
    public int s3eWebViewNavigate(int handle, String url) 
    {
        
        final WebView wv = this.findWebView(handle);
        
        if (wv == null)
            return 1;
        
        String filepath = null;
        if(url.startsWith("rom://")) {
            filepath = "file:///android_asset/" + url.substring(6);
        } else if(url.startsWith("ram://")) {
            filepath = "file:///data/data/" + LoaderAPI.getActivity().getPackageName() + "/files/" + url.substring(6);
        } else {
            filepath = url;
        }
        LoaderAPI.trace("Navigating to: " + filepath);
        
        // The user agent is set on the calling thread, before the load is queued on the OS thread.
        if (this.m_UAString != null) {
            LoaderAPI.trace("UserAgent:" + this.m_UAString);
            wv.getSettings().setUserAgentString(this.m_UAString);
        }
        
        final String finalPath = filepath;
        LoaderAPI.getActivity().LoaderThread().runOnOSThread(new Runnable()
        { public void run() {
            wv.loadUrl(finalPath);
            LoaderAPI.trace("Navigated to: " + finalPath);
            
        }});

        return 0;
    }
    
    public boolean s3eWebViewIsVisible(int handle) 
    {
        WebView wv = this.findWebView(handle);
        // Returns false for an unknown or released handle; otherwise it returns whether the view
        // and all its ancestors are visible and attached.
        return wv == null ? false : wv.isShown();
    }
    
    /**
     * These methods are implemented in native code; the result of s3eWebViewLoading tells
     * shouldOverrideUrlLoading whether to cancel a load.
     */
    private native boolean s3eWebViewLoading(int handle, String url);
    private native boolean s3eWebViewLoaded(int handle, String url);
    private native void s3eWebViewFailed(int handle, String reason);
    private native void s3eWebViewExec(int handle, String s);
    
    /**
     * Exposed to page script under the name s3e; exec forwards a string to native code under the
     * handle the view was created with.
     */
    public class WMJavaScriptInterface {  
        private int m_Handle;
        public WMJavaScriptInterface(int handle) {
            this.m_Handle = handle;
        }
        
        public void exec(String jsobj)
        {
            s3eWebViewExec(this.m_Handle, jsobj);
        }
    }
    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean used = false;
        // Back is consumed only while a modal view is active, and clearing m_ModalHandle ends the
        // wait loop in s3eWebViewCreateModal.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.m_ModalHandle != -1)
        {
            LoaderAPI.trace("Quitting modal WebView");
            int handle = this.m_ModalHandle;
            this.m_ModalHandle = -1;
            this.s3eWebViewRelease(handle);
            
            used = true;
        }
        
        return used;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                // Taking focus on press or release sends key and text input to the touched view;
                // returning false leaves the event to the WebView's own handling.
                if (!v.hasFocus()){
                    v.requestFocus();
                }     
                break;
        }
        
        return false;
    }
    
    /**
     * When enabled via AndroidWebViewKeyboardProtect, temporarily clears the static
     * InputMethodManager instance while JavaScript is injected and restores it afterwards.
     */
    private class InputHack
    {
        /**
         * Read from AndroidWebViewKeyboardProtect at construction; when it is false, both methods
         * return at once.
         */
        boolean m_Enabled;
        /**
         * The reflected static field and the instance it held, saved by DisableInputHandler so
         * that EnableInputHandler can put the instance back.
         */
        private Field m_Field;
        private InputMethodManager m_InputMethodManager;
        
        public InputHack()
        {
            this.m_Enabled = LoaderAPI.s3eConfigGet("AndroidWebViewKeyboardProtect", 0) != 0;
            this.m_Field = null;
            this.m_InputMethodManager = null;
        }
        
        public void DisableInputHandler()
        {
            if (!this.m_Enabled)
                return;
            
            // Cleared first, so that a failed lookup leaves nothing stale for EnableInputHandler
            // to restore.
            this.m_Field = null;
            this.m_InputMethodManager = null;
            try 
            {
                this.m_Field = InputMethodManager.class.getDeclaredField("mInstance");
                if (this.m_Field != null)
                    this.m_Field.setAccessible(true);
                this.m_InputMethodManager = (InputMethodManager) this.m_Field.get(null);
                // The static field stays null until EnableInputHandler restores the saved
                // instance.
                this.m_Field.set(null,null);
            } 
            catch (Exception e) 
            {
                LoaderAPI.trace("Could not disable InputMethodManager: " + e.getMessage());
            }
        }
        
        public void EnableInputHandler()
        {
            if (!this.m_Enabled)
                return;
            // Nothing is restored unless the last DisableInputHandler saved both the field and a
            // non-null instance.
            if (this.m_Field == null || this.m_InputMethodManager == null)
            {
                LoaderAPI.trace("m_Field or m_InputMethodManager was null");
                return;
            }
            try 
            {
                this.m_Field.set(null, this.m_InputMethodManager);
            } 
            catch (Exception e) 
            {
                LoaderAPI.trace("Could not restore InputMethodManager: " + e.getMessage());
            }
        }
    }
    
    /**
     * Set by every s3eWebViewCreate_real call, so it is non-null once any view has been created.
     */
    private InputHack m_InputHack;
    
    private WebView findWebView(int handle) 
    {
        WebView wv;
        synchronized (this.m_Handles)
        {
            // A key that s3eWebViewRelease left with a null value and a handle that was never
            // issued both come back as null and are traced as invalid.
            wv = this.m_Handles.get(handle);
            
            if (wv == null)
            {
                LoaderAPI.trace("Invalid handle: " + handle);                        
                return null;
            }
        }
        return wv;
    }
    /**
     * Find handle associated with WebView and return it
     * 
     * Return -1 if failed
     */

    private int findHandle(WebView wv)
    {
        // Linear search by identity; the lock is needed because iterating a synchronized map's
        // keySet is not guarded by the map itself.
        synchronized (this.m_Handles) 
        {
            for (Integer handle : this.m_Handles.keySet())
            {
                if (this.m_Handles.get(handle) == wv)
                    return handle;
            }
            return -1;
        }
    }
}
