/*
 * Runs the web shell through its uses, with WebActivity opened by Shell and the WebView replaced
 * by Robolectric's shadow. Page-to-native messages go in through the NativeBridge interface's
 * postMessage. Native-to-page messages are read back from the last evaluated JavaScript with
 * toPage, and the looper must be idled in between for handlers to run. The tests cover the start,
 * the bridge round trip both ways, single handlers, user saving, navigation icons, link routing
 * and the back key, and the drawer of each app type.
 */
package so.dian.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import server.StandInServer;
import so.dian.framework.activity.BarcodeScannerActivity;
import so.dian.framework.activity.WebActivity;
import so.dian.framework.config.AppConfig;
import so.dian.framework.user.UserInfo;
import so.dian.framework.user.UserManager;
import so.dian.framework.web.BridgeWebView;
import so.dian.operator.R;
import so.dian.operator.Shell;
import so.dian.operator.activity.MainActivity;
import so.dian.operator.activity.PdfActivity;

/** The web shell by use: the start, the bridge and its handlers, the page's title bar and links, the drawer. */
@RunWith(RobolectricTestRunner.class)
public class WebShellTest extends ShellCase {
    @Test
    public void testButtonOpensTheBridgeTestPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity starts an activity of its own when set up; this call drops it so that the
        // next intent is the button's.
        nextStarted();
        main.findViewById(R.id.btn_test).performClick();
        Intent next = nextStarted();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, next).setup().get();
        assertEquals("file:///android_asset/testbridge.html", shadowOf(Shell.webView(web)).getLastLoadedUrl());
    }

    @Test
    public void pageAndNativeCallEachOthersHandlers() {
        WebActivity web = Shell.openWeb("file:///android_asset/testbridge.html");
        BridgeWebView view = Shell.webView(web);
        BridgeWebView.JsInterface page = (BridgeWebView.JsInterface) shadowOf(view).getJavascriptInterface("NativeBridge");
        // A page message names the handler, carries its data as a string, and gives a callbackId
        // that the answer must echo.
        page.postMessage("{\"handlerName\":\"getDate\",\"data\":\"{}\",\"callbackId\":\"page_1\"}");
        ShadowLooper.idleMainLooper();
        JSONObject answer = toPage(view);
        assertEquals("page_1", answer.getString("responseId"));
        // responseData is itself a JSON string, so it is parsed a second time; the handler answers
        // with success and today's date.
        JSONObject date = JSON.parseObject(answer.getString("responseData"));
        assertTrue(date.getBooleanValue("success"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), date.getString("data"));

        AtomicReference<String> fromPage = new AtomicReference<>();
        // In the other direction the shell makes up the callbackId, and the page's message with
        // that id as responseId reaches fromPage.
        view.callHandler("navTap", "{\"a\":1}", fromPage::set);
        JSONObject call = toPage(view);
        assertEquals("navTap", call.getString("handlerName"));
        assertEquals("{\"a\":1}", call.getString("data"));
        page.postMessage("{\"responseId\":\"" + call.getString("callbackId") + "\",\"responseData\":\"done\"}");
        ShadowLooper.idleMainLooper();
        assertEquals("done", fromPage.get());
    }

    @Test
    public void simpleHandlersAnswerAndAct() throws Exception {
        WebActivity web = Shell.openWeb("http://127.0.0.1/a/channel/");
        long before = System.currentTimeMillis();
        // The stamp must fall between the times read before and after the call.
        long now = JSON.parseObject(Shell.call(web, "getTimeStamp", null).get()).getLongValue("data");
        assertTrue(now >= before && now <= System.currentTimeMillis());

        Shell.call(web, "login", "{\"a\":1}");
        // login only shows a toast that ends with the data it was given.
        assertEquals("未实现, {\"a\":1}", ShadowToast.getTextOfLatestToast());

        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps line breaks out of the base64 text, which would otherwise break the JSON
        // string.
        Shell.call(web, "saveImage", "{\"image\":\"" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "\"}");
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // The image is inserted into the external MediaStore images under the display name qcode.
        ShadowContentResolver.InsertStatement saved = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getUri());
        assertEquals("qcode", saved.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));

        Shell.call(web, "close", null);
        assertTrue(web.isFinishing());
    }

    @Test
    public void setUserKeepsTheUserAndRegistersTheDevice() throws Exception {
        server = Shell.startServer();
        WebActivity web = Shell.openWeb(server.url() + "/a/channel/");
        Shell.call(web, "setUser", "{\"token\":\"tk1\",\"userId\":\"u1\",\"phone\":\"13800000000\"}");
        // A fresh UserInfo loading from storage shows the user was saved, not just held in memory.
        UserInfo afterRestart = new UserInfo();
        afterRestart.loadData(app);
        assertEquals("tk1", afterRestart.getUserToken());
        assertEquals("u1", afterRestart.getId());
        assertEquals("13800000000", afterRestart.getMobile());

        // The register call is awaited because it can arrive after call returns; it carries the
        // token, the userId and a non-empty registrationId.
        StandInServer.Call register = Shell.await(() -> server.calls.stream()
                .filter(c -> c.path.equals("1.0/message/device/register")).findFirst().orElse(null));
        assertEquals("tk1", register.token);
        assertEquals("u1", register.params.getString("userId"));
        assertFalse(register.params.getString("registrationId").isEmpty());
    }

    @Test
    public void navigationIconsCallThePageAndReset() throws Exception {
        WebActivity web = Shell.openWeb("http://127.0.0.1/a/channel/");
        // Two icons: the first has parameters and the second has none.
        Shell.call(web, "updateNavigation", "{\"items\":[{\"icon\":\"http://127.0.0.1/i.png\",\"action\":\"navTap\",\"parameters\":{\"from\":\"nav\"}},"
                + "{\"icon\":\"http://127.0.0.1/j.png\",\"action\":\"navOpen\"}]}");
        ViewGroup icons = web.findViewById(R.id.ll_custom);
        assertEquals(View.VISIBLE, icons.getVisibility());
        // The custom icons replace the more button, and resetNavigation brings the button back.
        assertEquals(View.GONE, web.findViewById(R.id.webview_more).getVisibility());
        icons.getChildAt(0).performClick();
        JSONObject call = toPage(Shell.webView(web));
        assertEquals("navTap", call.getString("handlerName"));
        // Clicking an icon calls the page handler named by its action, with its parameters as a
        // JSON string.
        assertEquals("{\"from\":\"nav\"}", call.getString("data"));
        icons.getChildAt(1).performClick(); // an icon without parameters
        assertEquals("navOpen", toPage(Shell.webView(web)).getString("handlerName"));

        Shell.call(web, "resetNavigation", null);
        assertEquals(View.GONE, icons.getVisibility());
        assertEquals(View.VISIBLE, web.findViewById(R.id.webview_more).getVisibility());
    }

    @Test
    public void titleBarBackKeyAndLinks() {
        WebActivity web = Shell.openWeb("http://127.0.0.1/a/");
        BridgeWebView view = Shell.webView(web);
        // Entries are pushed into the shadow's history so the back button has a page to return to.
        shadowOf(view).pushEntryToHistory("http://127.0.0.1/a/");
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "门店列表");
        assertEquals("门店列表", ((TextView) web.findViewById(R.id.webview_title)).getText().toString());
        web.findViewById(R.id.webview_refresh).performClick();
        // The refresh button reloads the view once.
        assertEquals(1, shadowOf(view).getReloadInvocations());

        WebViewClient client = shadowOf(view).getWebViewClient();
        // An ordinary http link is taken over: true is returned and the view loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/b"));
        assertEquals("http://127.0.0.1/b", view.getUrl());
        shadowOf(view).pushEntryToHistory("http://127.0.0.1/b");
        // tel: links open the dialer.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:10086"));
        assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        // APK and PDF links return false, yet the shell still starts an activity: a view intent
        // for the APK, and PdfActivity with the pdfUrl extra for the PDF.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/app.apk"));
        assertEquals("http://127.0.0.1/app.apk", nextStarted().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/doc.pdf"));
        Intent pdf = nextStarted();
        assertEquals(PdfActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals("http://127.0.0.1/doc.pdf", pdf.getStringExtra("pdfUrl"));

        // The back button goes back one entry, to /a/, without finishing.
        web.findViewById(R.id.webview_back).performClick();
        assertEquals("http://127.0.0.1/a/", view.getUrl());
        assertFalse(web.isFinishing());
        // With no earlier entry left, the back key finishes the screen.
        web.onBackPressed();
        assertTrue(web.isFinishing());

        WebActivity login = Shell.openWeb("https://o.partner.example/login");
        // On the login page the first back press only shows a toast and the screen stays; the
        // close button finishes it.
        login.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        login.findViewById(R.id.webview_close).performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void agentDrawerScansSwitchesAndLogsOut() {
        WebActivity web = Shell.openWeb("http://127.0.0.1/a/channel/");
        BridgeWebView view = Shell.webView(web);
        tapDrawer(web, "扫码");
        // The drawer header shows version 1.9.0 and build 181126.
        assertEquals("运营助手(1.9.0 build 181126)", ((TextView) web.findViewById(R.id.tv_version)).getText().toString());
        Intent scan = nextForResult(web);
        assertEquals(BarcodeScannerActivity.class.getName(), scan.getComponent().getClassName());
        // A scanned address under PRODUCT_URL loads in the web view.
        shadowOf(web).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", AppConfig.PRODUCT_URL + "/shop/7"));
        assertEquals(AppConfig.PRODUCT_URL + "/shop/7", view.getUrl());
        tapDrawer(web, "扫码"); // another site's address opens outside the app, without the bridge
        // An address on another host leaves the view where it was and goes out through a view
        // intent instead.
        shadowOf(web).receiveResult(nextForResult(web), Activity.RESULT_OK, new Intent().putExtra("result", "http://127.0.0.1/shop/7"));
        assertEquals(AppConfig.PRODUCT_URL + "/shop/7", view.getUrl());
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/shop/7", browser.getDataString());
        tapDrawer(web, "扫码");
        // A result that is not an address is shown as a toast.
        shadowOf(web).receiveResult(nextForResult(web), Activity.RESULT_OK, new Intent().putExtra("result", "XD123"));
        assertEquals("XD123", ShadowToast.getTextOfLatestToast());

        tapDrawer(web, "切换");
        // The switch entry runs window.WVJBToggleRole() on the page, and the value it returns
        // comes back in a toast prefixed with data.
        assertEquals("window.WVJBToggleRole()", shadowOf(view).getLastEvaluatedJavascript());
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"toggled\"");
        assertEquals("data \"toggled\"", ShadowToast.getTextOfLatestToast());

        UserManager.getInstance().getUserInfo().setUserToken("tk1");
        CookieManager.getInstance().setCookie("http://127.0.0.1", "sid=1");
        tapDrawer(web, "退出");
        // Logout calls window.WVJBLogout() on the page, empties the stored token and clears all
        // cookies.
        assertEquals("window.WVJBLogout()", shadowOf(view).getLastEvaluatedJavascript());
        assertEquals("", UserManager.getInstance().getUserInfo().getUserToken());
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void otherDrawersFollowTheAppType() {
        // Indexed by APP_TYPE - 1; type 2 has no entry and is left out of the loop.
        String[] drawers = {"OperatorDrawerFragement", null, "DepotDrawerFragement", "BoxtestDrawerFragement"};
        for (int type : new int[]{1, 3, 4}) {
            AppConfig.APP_TYPE = type;
            WebActivity web = Shell.openWeb("http://127.0.0.1/a/channel/");
            // Each type puts its own drawer fragment in R.id.right, and each of these drawers has
            // the switch entry.
            assertEquals(drawers[type - 1], web.getFragmentManager().findFragmentById(R.id.right).getClass().getSimpleName());
            tapDrawer(web, "切换");
            assertEquals("window.WVJBToggleRole()", shadowOf(Shell.webView(web)).getLastEvaluatedJavascript());
        }
    }
}
