/*
 * Checks the custom-address path of EnvSettingActivity end to end. The drawer opens it for a
 * result, the saved address switches AppConfig, the web page reopens on the new host, API calls
 * reach it, and a restart reads it back from storage. The second test covers the scheme being
 * added and an empty address clearing the choice.
 */
package so.dian.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.javalong.rr.api.RetrofitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;
import so.dian.framework.activity.EnvSettingActivity;
import so.dian.framework.activity.WebActivity;
import so.dian.framework.api.CommonApi;
import so.dian.framework.config.AppConfig;
import so.dian.framework.storage.PrefManager;
import so.dian.operator.R;
import so.dian.operator.Shell;
import so.dian.operator.activity.MainActivity;

/** The environment switch: EnvSettingActivity from the drawer, what it saves, and the start reading it back. */
@RunWith(RobolectricTestRunner.class)
public class EnvSettingTest extends ShellCase {

    /** Types address into EnvSettingActivity opened by intent, with the custom box ticked, and presses OK. */
    static EnvSettingActivity choose(Intent intent, String address) {
        EnvSettingActivity env = Robolectric.buildActivity(EnvSettingActivity.class, intent).setup().get();
        env.findViewById(R.id.cbCustom).performClick();
        ((EditText) env.findViewById(R.id.etCustom)).setText(address);
        env.findViewById(R.id.tvOk).performClick();
        return env;
    }

    @Test
    public void customAddressFromTheDrawerSwitchesTheAppAndHoldsAfterRestart() throws Exception {
        AppConfig.DEBUG = true;
        server = StandInServer.start(0);
        WebActivity web = Shell.openWeb(AppConfig.PRODUCT_URL + "/a/channel/");
        tapDrawer(web, "环境变量设置");
        Intent request = nextForResult(web);
        // Strips the scheme so that the activity has to add it back, as the next assertions
        // expect.
        String address = server.url().substring("http://".length());
        EnvSettingActivity env = choose(request, address);
        assertTrue(env.isFinishing());
        // Robolectric does not deliver results by itself, so the result code and intent are passed
        // back to the web screen by hand.
        shadowOf(web).receiveResult(request, shadowOf(env).getResultCode(), shadowOf(env).getResultIntent());

        // Type 4 goes with a custom address and type 1 with none, as the second test shows.
        assertEquals(4, AppConfig.ENV_TYPE);
        assertEquals(server.url(), AppConfig.ENV_CUSTOM_IP);
        assertTrue(web.isFinishing());
        Intent reopened = nextStarted();
        assertEquals(WebActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(server.url() + "/a/channel/", reopened.getStringExtra("url"));
        // The API call returns the server's LOG1 answer, which shows that Retrofit now uses the
        // new base address.
        assertEquals("LOG1", RetrofitHelper.getInstance().getApi(CommonApi.class).logUpload("x").blockingFirst());

        // Clearing the in-memory fields and then calling loadEnv imitates a restart, so the values
        // that follow can only come from what was saved.
        AppConfig.ENV_TYPE = 1;
        AppConfig.ENV_CUSTOM_IP = null;
        AppConfig.loadEnv(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(server.url() + "/a/channel/", nextStarted().getStringExtra("url"));
    }

    @Test
    public void emptyAddressClearsItAndAHostStartingWithHttpGetsTheScheme() {
        choose(new Intent(), "httpbin.lan:8080");
        assertEquals(4, AppConfig.ENV_TYPE);
        assertEquals("http://httpbin.lan:8080", AppConfig.ENV_CUSTOM_IP);

        choose(new Intent(), "");
        assertEquals(1, AppConfig.ENV_TYPE);
        assertNull(AppConfig.ENV_CUSTOM_IP);
        // The stored entry becomes an empty string, and loadEnv then keeps type 1.
        assertEquals("", new PrefManager(app).getString("ENV_CUSTOM_IP"));
        AppConfig.loadEnv(app);
        assertEquals(1, AppConfig.ENV_TYPE);
    }
}
