/*
 * A lazily created singleton; getInstance does no locking. On init it keeps the application
 * context and registers with ModuleManager. It maps MainActivity's route, and it opens web pages
 * through the route that WebModule maps.
 */
package so.dian.operator;

import android.content.Context;
import android.os.Bundle;

import so.dian.framework.activity.WebActivity;
import so.dian.framework.module.IMainModule;
import so.dian.framework.module.ModuleManager;
import so.dian.framework.module.Router;
import so.dian.operator.activity.MainActivity;

/**
 * The app's main module: its entry screen, and the web app (WebActivity, mapped by WebModule).
 */
public class MainModule implements IMainModule {
    private Context mContext;
    private static MainModule sInstance = null;

    private MainModule() {
    }

    public static MainModule getInstance() {
        if (sInstance == null) {
            sInstance = new MainModule();
        }
        return sInstance;
    }

    @Override
    public void init(Context context) {
        // The context is stored before register, so getContext already returns it once the module
        // is registered.
        mContext = context;
        ModuleManager.getInstance().register(this);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void addRouter() {
        Router.sharedRouter().map(MainActivity.ROUTER_PATH, MainActivity.class);
    }

    @Override
    public void openWeb(String url) {
        Bundle bundle = new Bundle();
        // The web screen's route receives the address in the bundle under the key "url".
        bundle.putString("url", url);
        // Companion.getROUTE_PATH() is how Java reads the Kotlin companion property, the same path
        // that WebModule.addRouter maps.
        Router.sharedRouter().open(WebActivity.Companion.getROUTE_PATH(), bundle);
    }
}
