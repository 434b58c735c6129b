package so.dian.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Supplier;

import server.StandInServer;
import so.dian.framework.activity.WebActivity;
import so.dian.framework.web.BridgeWebView;
import so.dian.operator.R;

/** What the web shell's tests share: the server, the drawer, dialogs, waiting. */
public abstract class ShellCase {
    Application app;
    StandInServer server;

    @Before
    public void app() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Opens the drawer with the title bar's "more" button and taps the entry labelled label. */
    static void tapDrawer(WebActivity web, String label) {
        web.findViewById(R.id.webview_more).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView rv = web.findViewById(R.id.rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView title = rv.getChildAt(i).findViewById(R.id.tv_title);
            if (title != null && label.contentEquals(title.getText())) {
                rv.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + label);
    }

    static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    /** The next activity started, past the permission requests. */
    Intent nextStarted() {
        Intent next;
        do next = shadowOf(app).getNextStartedActivity(); while (next != null && PERMISSIONS.equals(next.getAction()));
        return next;
    }

    /** The next activity activity started for a result, past the permission requests. */
    static Intent nextForResult(Activity activity) {
        ShadowActivity.IntentForResult next;
        do next = shadowOf(activity).getNextStartedActivityForResult(); while (PERMISSIONS.equals(next.intent.getAction()));
        return next.intent;
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the main looper until value gives non-null (seconds at most). */
    static <T> T waitFor(Supplier<T> value, int seconds) throws InterruptedException {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            T v = value.get();
            if (v != null) return v;
        }
        throw new AssertionError("timed out");
    }

    /** The message the native side last handed to the page's bridge script. */
    static JSONObject toPage(BridgeWebView view) {
        String js = shadowOf(view).getLastEvaluatedJavascript();
        return JSON.parseObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
