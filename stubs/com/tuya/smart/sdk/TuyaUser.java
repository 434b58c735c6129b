// Stand-in for the Tuya SDK's TuyaUser: the Tuya cloud's accounts, kept in memory. Registering
// keeps uid and password; logging in with them makes the user the current one. Answers come on
// the main looper, as the cloud's would. Test hook: refuseLogins (every login answers an error).
package com.tuya.smart.sdk;

import android.os.Handler;
import android.os.Looper;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.api.IRegisterCallback;
import com.tuya.smart.android.user.bean.User;
import java.util.HashMap;
import java.util.Map;

public class TuyaUser {
    public static boolean refuseLogins;
    private static final TuyaUser INSTANCE = new TuyaUser();
    private final Map<String, String> passwords = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private User user;

    public static TuyaUser getUserInstance() {
        return INSTANCE;
    }

    /** The logged-in user, or null. */
    User getUser() {
        return user;
    }

    /** Registering an account again with its own password answers it; another password is refused. */
    public void registerAccountWithUid(String countryCode, String uid, String passwd, IRegisterCallback callback) {
        String key = countryCode + "-" + uid;
        String known = passwords.get(key);
        if (known == null) passwords.put(key, passwd);
        main.post(() -> {
            if (known == null || known.equals(passwd)) callback.onSuccess(new User(uid));
            else callback.onError("USER_NAME_IS_EXIST", "account " + uid + " exists");
        });
    }

    public void loginWithUid(String countryCode, String uid, String passwd, ILoginCallback callback) {
        String known = passwords.get(countryCode + "-" + uid);
        User logged = !refuseLogins && known != null && known.equals(passwd) ? new User(uid) : null;
        if (logged != null) user = logged;
        main.post(() -> {
            if (logged != null) callback.onSuccess(logged);
            else callback.onError("USER_PASSWD_WRONG", "wrong uid or password");
        });
    }
}
