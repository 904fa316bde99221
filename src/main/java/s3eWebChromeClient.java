/*
 * Adds nothing to WebChromeClient, so every callback keeps the platform's default behavior.
 */
import android.webkit.WebChromeClient;

class s3eWebChromeClient extends WebChromeClient
{
}
