/*
 * Checks the launch path: MainActivity starts WebActivity, and WebActivity loads the URL carried
 * in that intent.
 */
package so.dian.operator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import so.dian.framework.activity.WebActivity;
import so.dian.framework.config.AppConfig;
import so.dian.operator.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherOpensWebActivityAtTheEnvironmentsUrl() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        // The expected address is the production URL followed directly by the build's web project.
        String url = AppConfig.PRODUCT_URL + BuildConfig.WEB_PROJECT;
        assertEquals(url, next.getStringExtra("url"));

        // Building WebActivity from the captured intent, as the system would, shows the extra is
        // what the web view actually loads.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, next).setup().get();
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
