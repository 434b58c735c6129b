// Stand-in for the JPush SDK's JPushInterface (a push service): the intent names the push
// receiver matches, and the ids the app reports to its server, kept in memory. init gives this
// install a registration id; the device id (udid) is made once per process.
package cn.jpush.android.api;

import android.content.Context;

import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static String registrationId = "";
    private static String udid;

    /** Nothing is logged by this stand-in. */
    public static void setDebugMode(boolean debug) {
    }

    public static synchronized void init(Context context) {
        if (registrationId.isEmpty()) registrationId = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
    }

    /** Empty until init has run. */
    public static synchronized String getRegistrationID(Context context) {
        return registrationId;
    }

    public static synchronized String getUdid(Context context) {
        if (udid == null) udid = UUID.randomUUID().toString();
        return udid;
    }
}
