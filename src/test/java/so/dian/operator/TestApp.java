package so.dian.operator;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.facebook.soloader.SoLoader;

import java.lang.reflect.Field;

import so.dian.framework.config.AppConfig;

/**
 * The app as the tests run it, each test a fresh start of its process: Fresco's native loader can
 * only be faked under Robolectric, the settings a test changed go back to their start values, the
 * local broadcasts start without the receivers of earlier tests' screens, and the device has the id
 * a real one has (every request to the server carries it).
 */
public class TestApp extends OperatorApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        try {
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        AppConfig.ENV_TYPE = 1;
        AppConfig.ENV_CUSTOM_IP = null;
        AppConfig.UPDATE_URL = "http://app.example/version/";
        AppConfig.PING_HOST = "www.ping-target.example";
        shadowOf(getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        super.onCreate();
    }
}
