/*
 * Stand-in for the third-party im.delight.android.webview.AdvancedWebView, which no registry
 * reachable here serves. Android's own WebView does all the work; this holds only the
 * constructor that layout inflation calls.
 */
package im.delight.android.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Adds only this constructor to WebView, unlike the library's AdvancedWebView, which also adds
 * listener and file-upload helpers.
 */
public class AdvancedWebView extends WebView
{
    public AdvancedWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
