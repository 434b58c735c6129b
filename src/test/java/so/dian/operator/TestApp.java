package so.dian.operator;

import com.facebook.soloader.SoLoader;

/** The app as the tests run it: Fresco's native loader can only be faked under Robolectric. */
public class TestApp extends OperatorApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
