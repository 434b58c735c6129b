package so.dian.operator;

import static org.robolectric.Shadows.shadowOf;

import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.javalong.rr.api.RetrofitHelper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import server.StandInServer;
import so.dian.framework.config.AppConfig;

/**
 * The server stand-in for one test, on a device that has an id (every request carries it), and
 * the production environment back afterwards (startup reads the environment back). Statics outlive a
 * test's app, where a process has one: the static client keeps only this start's interceptor, and
 * the local broadcasts start without the receivers of earlier tests' screens.
 */
public class ServerRule extends ExternalResource {
    public StandInServer server;

    @Override
    protected void before() throws Throwable {
        Field field = RetrofitHelper.class.getDeclaredField("interceptors");
        field.setAccessible(true);
        List<?> interceptors = (List<?>) field.get(RetrofitHelper.getInstance());
        interceptors.subList(0, interceptors.size() - 1).clear();
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        server = Shell.startServer();
    }

    @Override
    protected void after() {
        server.stop();
        AppConfig.ENV_TYPE = 1;
    }
}
