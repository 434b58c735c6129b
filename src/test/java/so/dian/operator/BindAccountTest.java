package so.dian.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import server.StandInServer;
import so.dian.framework.activity.WebActivity;
import so.dian.framework.config.AppConfig;
import so.dian.operator.wxapi.WXEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class BindAccountTest {
    @Rule
    public final ServerRule rule = new ServerRule();

    private Thread.UncaughtExceptionHandler onCrash;

    /** The operator build: its drawer has the bind rows. An uncaught error fails the test, as it ends the app. */
    @Before
    public void operatorApp() {
        // APP_TYPE is a static field, so it is set again before each test and before any activity
        // is built.
        AppConfig.APP_TYPE = 1;
        onCrash = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> {
            throw new AssertionError("the app crashed", e);
        });
    }

    @After
    public void crashHandler() {
        // The handler saved before the test is restored, so the failing replacement does not
        // outlive this test.
        Thread.currentThread().setUncaughtExceptionHandler(onCrash);
    }

    @Test
    public void wechatBindsOnAGoodAnswerAndTheDrawerListsItOnStart() throws Exception {
        StandInServer server = rule.server;
        WebActivity web = Shell.openWeb(server.url() + "/a/channel/");
        Shell.call(web, "setUser", "{\"token\":\"tk-wx\",\"userId\":\"7\",\"phone\":\"13800000000\"}");
        row(web, "绑定微信").performClick();
        // A cancelled login sends nothing to the server: no union id lookup follows.
        wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertNull(last(server, "1.0/wechat/getUnionid"));
        row(web, "绑定微信").performClick();
        wechatAnswers(BaseResp.ErrCode.ERR_OK, "code-1");
        // A successful answer leads to two requests. The code goes to the union id lookup, then
        // the bind request carries the logged-in user's token.
        StandInServer.Call bind = Shell.await(() -> last(server, "1.0/user/bind"));
        assertEquals("code-1", last(server, "1.0/wechat/getUnionid").params.getString("code"));
        assertEquals("tk-wx", bind.token);
        // The bound row reads "userID: " plus the union id the bind request sent, and the bind row
        // is gone.
        String userId = "userID: " + bind.params.getString("wxUnionid");
        Shell.await(() -> row(web, userId));
        assertNull(row(web, "绑定微信"));

        // A second WebActivity shows the bound row at start. Logging out through its row removes
        // it and brings the bind row back.
        WebActivity again = Shell.openWeb(server.url() + "/a/channel/");
        Shell.await(() -> row(again, userId));
        row(again, "退出").performClick();
        assertNull(row(again, userId));
        assertNotNull(row(again, "绑定微信"));
    }

    @Test
    public void alipayNeedsALoginAndBindsNothingOnAFailedAuth() throws Exception {
        StandInServer server = rule.server;
        WebActivity web = Shell.openWeb(server.url() + "/a/channel/");
        row(web, "退出").performClick();
        row(web, "绑定支付宝").performClick();
        // While logged out, the Alipay row only shows a toast and requests no login URL.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertNull(last(server, "1.0/alipay/getLoginUrl"));

        Shell.call(web, "setUser", "{\"token\":\"tk-ali\",\"userId\":\"8\",\"phone\":\"13900000000\"}");
        row(web, "绑定支付宝").performClick();
        // The latest dialog right after the click is the progress dialog. Its closing marks the
        // end of the Alipay attempt, after which no bind request exists and the row stays.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("tk-ali", Shell.await(() -> last(server, "1.0/alipay/getLoginUrl")).token);
        Shell.await(() -> progress.isShowing() ? null : true);      // the SDK's answer arrived: 4000
        ShadowLooper.idleMainLooper();
        assertNull(last(server, "1.0/user/bind"));
        assertNotNull(row(web, "绑定支付宝"));
    }

    @Test
    public void failedBindOrAlipayRequestLeavesTheRowsUnbound() throws Exception {
        StandInServer server = rule.server;
        // Both endpoints get handlers that return null before the page opens. The bind request is
        // still recorded after the WeChat answer, yet both rows stay unbound.
        server.on("1.0/user/bind", call -> null);
        server.on("1.0/alipay/getLoginUrl", call -> null);
        WebActivity web = Shell.openWeb(server.url() + "/a/channel/");
        Shell.call(web, "setUser", "{\"token\":\"tk-err\",\"userId\":\"9\",\"phone\":\"13700000000\"}");
        row(web, "绑定微信").performClick();
        wechatAnswers(BaseResp.ErrCode.ERR_OK, "code-2");
        Shell.await(() -> last(server, "1.0/user/bind"));
        row(web, "绑定支付宝").performClick(); // answered after the failed bind
        Dialog progress = ShadowDialog.getLatestDialog();
        Shell.await(() -> progress.isShowing() ? null : true);
        assertNotNull(row(web, "绑定微信"));
        assertNotNull(row(web, "绑定支付宝"));
    }

    /** What WeChat sends back to the app after the login request, through the SDK's own channel. */
    private static void wechatAnswers(int errCode, String code) {
        // The response is written into the bundle the SDK sends, addressed to this app's package.
        Application app = RuntimeEnvironment.getApplication();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // The sender context reports WeChat's package name, so the message arrives as if WeChat
        // sent it.
        Context wechat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        while (shadowOf(app).getNextStartedActivity() != null) ;
        MMessageActV2.send(wechat, args);
        Intent answer = shadowOf(app).getNextStartedActivity();
        // The answer must resolve through the manifest and name WXEntryActivity. Creating that
        // activity and running the main looper lets it handle the response.
        assertNotNull(app.getPackageManager().resolveActivity(answer, 0));
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, answer).create();
        ShadowLooper.idleMainLooper();
    }

    private static StandInServer.Call last(StandInServer server, String path) {
        StandInServer.Call found = null;
        // Every call is scanned and the last match is kept, so the newest request to the path
        // wins. The result is null when no request to the path was made.
        for (StandInServer.Call call : server.calls) if (call.path.equals(path)) found = call;
        return found;
    }

    /** The drawer's row showing text, laid out as it is now; null when none shows it. */
    private static View row(WebActivity web, String text) {
        ShadowLooper.idleMainLooper();
        // RecyclerView creates row views only when laid out, so it is measured and laid out at a
        // fixed 600 by 2000 size on every lookup. Rows below that height are not found.
        RecyclerView rv = web.getFragmentManager().findFragmentById(R.id.right).getView().findViewById(R.id.rv);
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 2000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches text containing the string, ignoring case, and the first
            // row with such text is returned.
            rv.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return rv.getChildAt(i);
        }
        return null;
    }
}
