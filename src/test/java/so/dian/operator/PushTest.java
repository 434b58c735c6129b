/*
 * Sends the broadcast that the push library emits when a notification is opened, then checks how
 * the app reacts. A message with extras is reported to the server's 1.0/message/read path with its
 * id and type. A targetUrl also opens WebActivity with that URL. A message without targetUrl, or
 * without any extras, opens nothing.
 */
package so.dian.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.jpush.android.api.JPushInterface;
import server.StandInServer;
import so.dian.framework.activity.WebActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void tappedPushIsMarkedReadAndOpensItsUrl() throws Exception {
        StandInServer server = rule.server;
        Application app = RuntimeEnvironment.getApplication();
        tap(app, "{\"messageId\":\"m1\",\"messageType\":\"2\",\"targetUrl\":\"http://127.0.0.1/a/channel/order/1\"}");
        // The read report is looked up in the server's recorded calls through Shell.await, whose
        // value here is the matched call, so its params can be checked.
        assertEquals("2", Shell.await(() -> read(server, "m1")).params.getString("messageType"));
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/a/channel/order/1", web.getStringExtra("url"));

        tap(app, "{\"messageId\":\"m2\",\"messageType\":\"1\"}");
        Shell.await(() -> read(server, "m2"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // No request is awaited here, so the main looper is idled to run pending work before
        // checking that no activity started.
        tap(app, null); // a notification without extra data
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** What the push service sends when its notification is tapped. */
    private static void tap(Application app, String extra) {
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_EXTRA, extra));
    }

    private static StandInServer.Call read(StandInServer server, String messageId) {
        for (StandInServer.Call call : server.calls) {
            // Returns the first recorded call to the read path whose messageId matches, or null
            // when none has arrived yet.
            if (call.path.equals("1.0/message/read") && messageId.equals(call.params.getString("messageId"))) return call;
        }
        return null;
    }
}
