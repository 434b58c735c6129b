package so.dian.framework.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.CallBackFunction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A WebView with the app's JS bridge. Its page side, assets/WebViewJavascriptBridge.js, is put into
 * each page when it finishes loading and gives the page window.WebViewJavascriptBridge.
 * The two sides exchange JSON messages: the page posts them to the "NativeBridge" JavaScript
 * interface (postMessage), this view hands them to the page with
 * WebViewJavascriptBridge._handleMessageFromNative(message). A call is {handlerName, data, callbackId}
 * (no handlerName: the page's default handler, see send); its answer is {responseId, responseData},
 * responseId being the call's callbackId. Native handlers get data, and answer, as text.
 */
public class BridgeWebView extends WebView {

    public interface WebViewClientListener {
        boolean shouldOverrideUrlLoading(WebView view, String url);

        void onPageFinished(WebView view, String url);
    }

    public static final String JS_INTERFACE = "NativeBridge";
    private static final String BRIDGE_JS = "WebViewJavascriptBridge.js";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long uniqueId = 0;
    private String bridgeScript;
    private WebViewClientListener webViewClientListener;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JsInterface(this), JS_INTERFACE);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (webViewClientListener != null) {
                    return webViewClientListener.shouldOverrideUrlLoading(view, url);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                evaluateJavascript(bridgeScript(), null);
                if (webViewClientListener != null) {
                    webViewClientListener.onPageFinished(view, url);
                }
            }
        });
    }

    /**
     * Links and finished pages go to listener; the bridge keeps its own part of the page loading.
     */
    public void setWebViewClientListener(WebViewClientListener listener) {
        webViewClientListener = listener;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    /**
     * Calls the page's handler registered under handlerName; callback (may be null) gets its answer.
     */
    public void callHandler(String handlerName, String data, CallBackFunction callback) {
        sendToPage(handlerName, data, callback);
    }

    /**
     * Sends data to the page's default handler (the one it gave WebViewJavascriptBridge.init).
     */
    public void send(String data, CallBackFunction callback) {
        sendToPage(null, data, callback);
    }

    /**
     * Runs a "javascript:..." URL in the page; returnCallback gets the value it returns, as JSON.
     */
    public void loadUrl(String jsUrl, final CallBackFunction returnCallback) {
        String script = jsUrl.startsWith("javascript:") ? jsUrl.substring("javascript:".length()) : jsUrl;
        evaluateJavascript(script, value -> returnCallback.onCallBack(value));
    }

    /**
     * Handles one message from the page, as its script posts it: a call of a handler registered
     * here, answered to the page when the handler calls back, or the answer to one of our calls.
     */
    public void dispatchMessage(String messageJson) {
        JSONObject message = JSON.parseObject(messageJson);
        String responseId = message.getString("responseId");
        if (responseId != null) {
            CallBackFunction callback = responseCallbacks.remove(responseId);
            if (callback != null) {
                callback.onCallBack(message.getString("responseData"));
            }
            return;
        }
        BridgeHandler handler = handlers.get(message.getString("handlerName"));
        if (handler == null) {
            return;
        }
        final String callbackId = message.getString("callbackId");
        handler.handler(message.getString("data"), data -> {
            if (callbackId != null) {
                JSONObject response = new JSONObject();
                response.put("responseId", callbackId);
                response.put("responseData", data);
                postToPage(response);
            }
        });
    }

    private void sendToPage(String handlerName, String data, CallBackFunction callback) {
        JSONObject message = new JSONObject();
        message.put("handlerName", handlerName);
        message.put("data", data);
        if (callback != null) {
            String callbackId = "native_" + (++uniqueId);
            responseCallbacks.put(callbackId, callback);
            message.put("callbackId", callbackId);
        }
        postToPage(message);
    }

    /**
     * Pages are only touched on the main thread; handlers may answer from other threads.
     */
    private void postToPage(JSONObject message) {
        final String script = "WebViewJavascriptBridge._handleMessageFromNative(" + message.toJSONString() + ");";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, null);
        } else {
            mainHandler.post(() -> evaluateJavascript(script, null));
        }
    }

    private String bridgeScript() {
        if (bridgeScript == null) {
            try (InputStream in = getContext().getAssets().open(BRIDGE_JS)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                bridgeScript = out.toString("UTF-8");
            } catch (IOException e) {
                throw new IllegalStateException("Missing asset " + BRIDGE_JS, e);
            }
        }
        return bridgeScript;
    }

    /**
     * What the page's script calls; WebView runs it on a thread of its own, so messages are handed
     * to the main thread.
     */
    public static class JsInterface {
        private final BridgeWebView webView;

        JsInterface(BridgeWebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void postMessage(final String messageJson) {
            webView.mainHandler.post(() -> webView.dispatchMessage(messageJson));
        }
    }
}
