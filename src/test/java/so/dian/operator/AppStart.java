package so.dian.operator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;
import so.dian.framework.constant.SP;
import so.dian.framework.storage.PrefManager;
import so.dian.operator.activity.MainActivity;

/**
 * Starts the app under Robolectric as Android would: the Application from the manifest, then the
 * launcher activity, then each activity it starts, printing what each shows. Run it with the
 * README's start command. The server stand-in is up first and saved as the custom environment, so
 * the page and the app's API calls go to it.
 */
public class AppStart {
    public static void main(String[] args) {
        // The Android environment exists only inside the Run test that JUnitCore drives. Failures
        // are printed as stack traces, and the exit code is 1 unless every test passed.
        Result result = new JUnitCore().run(Run.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Brings up the server stand-in and saves it as EnvSettingActivity saves 自定义, before the app reads it back. */
    public static class StandInApp extends TestApp {
        @Override
        public void onCreate() {
            try {
                StandInServer server = StandInServer.start(0);
                System.out.println("server stand-in: " + server.url());
                PrefManager pref = new PrefManager(this);
                pref.setInt(SP.INSTANCE.getENV_TYPE(), 4);
                pref.setString(SP.INSTANCE.getENV_CUSTOM_IP(), server.url());
            } catch (IOException e) {
                // A server that cannot start aborts the application's creation, and with it the
                // whole run.
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(application = StandInApp.class)
    public static class Run {
        @Test
        public void start() {
            // Walks up from the configured StandInApp to the class whose direct superclass is
            // Application, and prints that name instead of the test subclass.
            Class<?> app = RuntimeEnvironment.getApplication().getClass();
            while (app.getSuperclass() != Application.class) app = app.getSuperclass();
            System.out.println("application: " + app.getName());
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Each pass runs pending main-looper work, prints the current screen, then builds the
            // activity named by the next started intent. The loop ends early when nothing was
            // started.
            for (int i = 0; activity != null && i < 5; i++) {
                ShadowLooper.idleMainLooper();
                show(activity);
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // Intents without a component do not name an activity class, so they are printed
                // and skipped until one that does turns up.
                while (next != null && next.getComponent() == null) {
                    System.out.println("started outside the app: " + next);
                    next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
                activity = next == null ? null : Robolectric.buildActivity(classOf(next), next).setup().get();
            }
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Activity> classOf(Intent intent) {
            try {
                return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void show(Activity activity) {
            System.out.println("activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
            System.out.println("  title: " + activity.getTitle());
            View web = activity.findViewById(R.id.webView);
            if (web instanceof WebView) System.out.println("  url loaded: " + shadowOf((WebView) web).getLastLoadedUrl());
            View drawer = activity.findViewById(R.id.right);
            if (drawer != null) System.out.println("  drawer: " + texts(drawer, new ArrayList<>()));
        }

        private static List<String> texts(View view, List<String> into) {
            // Collects the non-empty text of every TextView in the tree, depth first in child
            // order, into the single list passed down.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) into.add(((TextView) view).getText().toString());
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
            }
            return into;
        }
    }
}
