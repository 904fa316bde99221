/*
 * Shows a URL in a full-screen dialog that holds a WebView and a close button, both taken from a
 * layout found by resource name at runtime. showOnMain builds and shows the dialog on the main
 * thread, and posts to that thread when called from any other. show then sets the layout,
 * configures the WebView, starts loading the URL and wires the close button to dismiss, before it
 * displays the dialog. Subclasses can swap the layout or the view lookups by overriding the
 * protected setContentView and find methods.
 */
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

public class FullScreenAd extends Dialog
{
    protected final String fullScreenAdUrl;
    protected WebView webView;

    static public void showOnMain(final Context context, final String fullScreenAdUrl) {
        // Dialogs must be created on the UI thread, so a call from any other thread is posted to
        // the main looper and runs later.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            new FullScreenAd(context, fullScreenAdUrl).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run() {
                    new FullScreenAd(context,fullScreenAdUrl).show();
                }
            });
        }
    }

    public FullScreenAd(Context context, String url) {
        this(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen, url);
    }

    public FullScreenAd(Context context, int theme, String fullScreenAdUrl) {
        super(context,theme);
        this.fullScreenAdUrl = fullScreenAdUrl;
    }

    @Override
    public void show() {
        setContentView();
        webView = findWebView();
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHorizontalScrollbarOverlay(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(fullScreenAdUrl);
        // A wide viewport together with an initial scale of 1 lets the page use its declared
        // viewport width and start zoomed out.
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(1);
        // The close button only dismisses the dialog; nothing here stops or destroys the WebView.
        findCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        super.show();
    }

    protected void setContentView()
    {
        setContentView(getR("layout/pg_full_screen_ad"));
    }

    protected View findCloseButton()
    {
        return findViewById(getR("id/close_ad"));
    }

    protected WebView findWebView()
    {
        return (WebView)findViewById(getR("id/webview"));
    }

    protected int getR(String string){
        // Resolves a name such as "id/close_ad" against this package's resources; getIdentifier
        // gives 0 when no resource of that name exists.
        return this.getContext().getResources().getIdentifier(string,null,this.getContext().getPackageName());
    }
}
