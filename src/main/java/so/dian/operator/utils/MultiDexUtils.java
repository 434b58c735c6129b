/*
 * Coordinates loading secondary dex files in a separate process at startup, using a marker file.
 * waitForDexopt launches the given activity, then polls every 200 ms until the marker exists or 10
 * seconds pass. installFinish creates that marker once loading is done. quickStart tells whether
 * the current process name contains ":load". The marker's name comes from the SHA1 digest listed
 * for classes2.dex in the APK manifest, so it follows that dex's contents.
 */
package so.dian.operator.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import so.dian.common.utils.AppUtils;
import so.dian.common.utils.UrlUtils;

public class MultiDexUtils {

    private static final String TAG = "MultiDexUtil";

    /**
     * 判断是否需要等待
     */
    private static boolean needWait(Context context) {
        // A null or empty name, as when the manifest could not be read, means there is nothing to
        // wait for.
        String flag = getDexLoadFinishFileName(context);
        if (TextUtils.isEmpty(flag)) {
            return false;
        }
        File dexInstallFlag = new File(flag);
        Log.d(TAG, "needWait:" + dexInstallFlag.exists());
        return !dexInstallFlag.exists();
    }


    private static String getDexLoadFinishFileName(Context context) {
        ApplicationInfo ai = context.getApplicationInfo();
        String source = ai.sourceDir;
        String dex_install_flag = null;
        // Reads the APK's own jar manifest. Any failure, such as a missing classes2.dex entry, is
        // caught and leaves the name null.
        try (JarFile zipfile = new JarFile(source)) {
            Manifest mf = zipfile.getManifest();
            Map<String, Attributes> map = mf.getEntries();
            Log.i(TAG, "getDexLoadFinishFileName: " + map);
            Attributes attrs = map.get("classes2.dex");
            String classes2Sha1 = attrs.getValue("SHA1-Digest");
            // The digest string is Base64-encoded and then hex-encoded, so it forms a plain file
            // name under the app's files directory.
            dex_install_flag = context.getFilesDir().toString() + File.separator
                    + UrlUtils.byteArrayToHex(Base64.encode(classes2Sha1.getBytes(), Base64.DEFAULT));
            // The whole path, not just the file name, is cut to 255 characters.
            if (dex_install_flag.length() >= 255) {
                dex_install_flag = dex_install_flag.substring(0, 255);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dex_install_flag;
    }



    /**
     * 判断当前是否为 load dex 进程
     */
    public static boolean quickStart(Context context) {

        String processName = getProcessName(context);
        Log.d(TAG, "getProcessName:" + processName);
        // An empty name, returned when this process is not found, yields false.
        if (processName.contains(":load")) {
            Log.d(TAG, "Load dex process start!");
            return true;
        }
        return false;
    }

    private static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            }
        }

        // Returns empty when the process list is null or has no entry with this pid.
        return "";
    }

    public static void installFinish(Context context) {
        String dex_install_flag = getDexLoadFinishFileName(context);
        Log.d(TAG, "dex_install_flag :" + dex_install_flag);
        if (!TextUtils.isEmpty(dex_install_flag)) {
            File flagFile = new File(dex_install_flag);
            try {
                // createNewFile returns false if the file already exists, and the marker is still
                // in place in that case.
                boolean created = flagFile.createNewFile();
                Log.d(TAG, "dex_install_flag create:" + created);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "dex_install_flag exist:" + flagFile.exists());
        }
    }



    /**
     * 启动loaddex 进程
     */
    public static void waitForDexopt(Context base, String activityName) {
        Intent intent = new Intent();

        // The activity is resolved within this app's package. NEW_TASK is needed because base may
        // not be an Activity.
        ComponentName cn = new ComponentName(AppUtils.getAppPackageName(base), activityName);
        intent.setComponent(cn);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        base.startActivity(intent);

        long startWait = System.currentTimeMillis();
        long waitTime = 10000;
        //如果等待超过指定时间，返回主流程
        while (needWait(base)) {
            long nowWait = System.currentTimeMillis() - startWait;
            Log.d(TAG, "Load dex wait ms :" + nowWait);
            // After 10 seconds this returns to the caller, whether or not the dex load finished.
            if (nowWait >= waitTime) {
                return;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupt is only logged, and polling continues.
                e.printStackTrace();
            }
        }
    }
}
