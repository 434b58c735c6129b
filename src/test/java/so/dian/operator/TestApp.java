package so.dian.operator;

import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.facebook.soloader.SoLoader;

import so.dian.framework.config.AppConfig;

/**
 * The app as the tests run it, each test a fresh start of its process: Fresco's native loader can
 * only be faked under Robolectric, the settings a test changed go back to their start values, and
 * the device has the id a real one has (every request to the server carries it).
 */
public class TestApp extends OperatorApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        AppConfig.ENV_TYPE = 1;
        AppConfig.ENV_CUSTOM_IP = null;
        AppConfig.UPDATE_URL = "http://app.example/version/";
        AppConfig.PING_HOST = "www.ping-target.example";
        shadowOf(getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        super.onCreate();
    }
}
