package so.dian.framework.web;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The web screen's view: the bridge WebView whose pages' full-screen video
 * VideoEnabledWebChromeClient shows.
 */
public class VideoEnabledWebView extends BridgeWebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
