package so.dian.operator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.javalong.rr.api.RetrofitHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import com.github.lzyzsd.jsbridge.BridgeHandler;

import server.StandInServer;
import so.dian.framework.activity.WebActivity;
import so.dian.framework.config.AppConfig;
import so.dian.framework.web.BridgeWebView;

/** What the tests share: the server stand-in, the web shell as a page drives it, and waiting for answers. */
public final class Shell {
    private Shell() {
    }

    /** Starts the server stand-in on a free port and points the app at it, as the custom environment does. */
    public static StandInServer startServer() throws IOException {
        StandInServer server = StandInServer.start(0);
        AppConfig.ENV_TYPE = 4;
        AppConfig.ENV_CUSTOM_IP = server.url();
        RetrofitHelper.getInstance().init(RuntimeEnvironment.getApplication(), server.url() + AppConfig.API_PROJECT, false);
        return server;
    }

    /** Opens WebActivity at url and finishes the page load, which registers the bridge's handlers. */
    public static WebActivity openWeb(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        BridgeWebView webView = webView(activity);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        return activity;
    }

    public static BridgeWebView webView(WebActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** Calls a handler as the page does; the answer is read with await(answer::get). */
    public static AtomicReference<String> call(WebActivity activity, String handler, String data) throws Exception {
        Field field = BridgeWebView.class.getDeclaredField("handlers");
        field.setAccessible(true);
        BridgeHandler bridgeHandler = ((Map<String, BridgeHandler>) field.get(webView(activity))).get(handler);
        AtomicReference<String> answer = new AtomicReference<>();
        bridgeHandler.handler(data, answer::set);
        return answer;
    }

    /** Runs the main looper until value gives non-null (10 s at most). */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            T v = value.get();
            if (v != null) return v;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }
}
