/*
 * Drives the web shell's update check, log upload and network test against a local server and the
 * shadow UI. publish puts a version file where AppConfig.UPDATE_URL points, so opening a web page
 * runs the check against it. The drawer tests tap an entry and wait for a second dialog to replace
 * the progress one. pingOutput builds ping text so that analyseNetwork's verdicts can be checked
 * without running ping.
 */
package so.dian.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import server.StandInServer;
import so.dian.framework.activity.WebActivity;
import so.dian.framework.config.AppConfig;
import so.dian.framework.utils.LogUtils;
import so.dian.framework.utils.PingUtils;
import so.dian.operator.Shell;

/** The update check at the web shell's start, the drawer's log upload and network test. */
@RunWith(RobolectricTestRunner.class)
public class UpdateLogNetworkTest extends ShellCase {

    /** Starts the stand-in and publishes the agent app's version file on it, as a release would. */
    void publish(String json) throws Exception {
        server = Shell.startServer();
        // The update URL must point at the server before any page opens, since opening one starts
        // the check.
        AppConfig.UPDATE_URL = server.url() + "/version/";
        // The version file is stored on the server with an HTTP PUT, and the app later fetches the
        // same path.
        new OkHttpClient().newCall(new Request.Builder().url(AppConfig.UPDATE_URL + "android_rt.json")
                .put(RequestBody.create(MediaType.get("application/json"), json)).build()).execute().close();
    }

    @Test
    public void newerVersionShowsTheUpdateDialogWhichOpensTheUrl() throws Exception {
        // 181127 is one above the build 181126 that the drawer shows in WebShellTest, so it counts
        // as newer.
        publish("{\"versionNumber\":181127,\"url\":\"http://127.0.0.1/app-1.9.1.apk\",\"message\":\"修复问题\"}");
        Shell.openWeb(server.url() + "/a/channel/");
        AlertDialog dialog = (AlertDialog) Shell.await(ShadowDialog::getLatestDialog);
        assertEquals("修复问题", message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button opens the file's url as the started intent's data.
        assertEquals("http://127.0.0.1/app-1.9.1.apk", nextStarted().getDataString());
    }

    @Test
    public void upToDateShowsNothingAndAFailedFetchSaysNoNewVersion() throws Exception {
        // An equal build number must not raise a dialog.
        publish("{\"versionNumber\":181126,\"url\":\"http://127.0.0.1/app.apk\"}");
        Shell.openWeb(server.url() + "/a/channel/");
        Shell.await(() -> server.calls.stream().filter(c -> c.path.equals("/version/android_rt.json")).findFirst().orElse(null));
        // The server seeing the request does not mean the reply was handled, so the test waits and
        // runs the looper before checking that no dialog appeared.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());

        AtomicReference<Intent> sent = new AtomicReference<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.set(intent);
            }
        }, new IntentFilter("com.meidalife.action.NEW_VERSION"));
        // A path with no file makes the fetch fail; the shell then sends the NEW_VERSION broadcast
        // with version 0.
        AppConfig.UPDATE_URL = server.url() + "/missing/";
        Shell.openWeb(server.url() + "/a/channel/");
        assertEquals(0, Shell.await(sent::get).getIntExtra("version", -1));
    }

    @Test
    public void logUploadShowsTheTrackingCodeDeletesTheLogAndTellsAFailedRead() throws Exception {
        AppConfig.APP_TYPE = 1;
        server = Shell.startServer();
        LogUtils.log("配网失败: step3");
        WebActivity web = Shell.openWeb(server.url() + "/a/channel/");
        tapDrawer(web, "日志上报");
        Dialog progress = ShadowDialog.getLatestDialog();
        // Right after the tap the progress dialog is the latest one; the wait ends when another
        // dialog takes its place, or after 20 seconds.
        Dialog done = waitFor(() -> ShadowDialog.getLatestDialog() != progress ? ShadowDialog.getLatestDialog() : null, 20);
        assertTrue(message(done).startsWith("故障记录已提交，追踪码为LOG1。"));
        assertFalse(progress.isShowing());
        // The uploaded content must contain the logged line, and the log file must be gone
        // afterwards.
        StandInServer.Call upload = server.calls.stream().filter(c -> c.path.equals("1.0/log/upload")).findFirst().get();
        assertTrue(upload.params.getString("content").contains("配网失败: step3"));
        assertFalse(new File(LogUtils.INSTANCE.getLogFilePath()).exists());

        tapDrawer(web, "日志上报");
        // With no log file left, a second tap leaves no dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        File log = new File(LogUtils.INSTANCE.getLogFilePath());
        assertTrue(log.mkdir()); // a log that can't be read: the upload tells so
        tapDrawer(web, "日志上报");
        Dialog reading = ShadowDialog.getLatestDialog();
        // A directory at the log path cannot be read as a file, so the failure toast appears and
        // the progress dialog is closed.
        assertTrue(waitFor(ShadowToast::getTextOfLatestToast, 10).startsWith("上报日志失败"));
        assertFalse(reading.isShowing());
        // Removes the directory so that later runs can write the log again.
        log.delete();
    }

    @Test
    public void networkTestPingsAndShowsTheVerdict() throws Exception {
        AppConfig.APP_TYPE = 1;
        AppConfig.PING_HOST = "127.0.0.1";
        WebActivity web = Shell.openWeb("http://127.0.0.1/a/channel/");
        tapDrawer(web, "网络测试");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Thirty seconds leaves room for a ten-packet ping to the local address.
        Dialog verdict = waitFor(() -> ShadowDialog.getLatestDialog() != progress ? ShadowDialog.getLatestDialog() : null, 30);
        assertEquals("网络良好", message(verdict));
        assertFalse(progress.isShowing());
    }

    /** ping -c 10 output: replies answered of ten, then the summary with loss and the average time. */
    static List<String> pingOutput(int replies, String avg) {
        List<String> lines = new ArrayList<>();
        lines.add("PING 10.1.1.1 (10.1.1.1) 56(84) bytes of data.");
        for (int i = 1; i <= replies; i++) lines.add("64 bytes from 10.1.1.1: icmp_seq=" + i + " ttl=64 time=" + avg + " ms");
        lines.add("");
        lines.add("--- 10.1.1.1 ping statistics ---");
        // Loss is (10 - replies) * 10 percent, so 9 replies give 10% and 5 replies give 50%.
        lines.add("10 packets transmitted, " + replies + " received, " + (10 - replies) * 10 + "% packet loss, time 9012ms");
        lines.add("rtt min/avg/max/mdev = 1.0/" + avg + "/300.0/2.0 ms");
        return lines;
    }

    @Test
    public void lossySlowAndBrokenRunsGetTheirVerdicts() {
        assertEquals("网络丢包严重", PingUtils.INSTANCE.analyseNetwork(pingOutput(9, "20.5")));
        assertEquals("网络延迟", PingUtils.INSTANCE.analyseNetwork(pingOutput(10, "180.2")));
        // Nine replies at 20.5 ms give the lossy verdict, ten at 180.2 ms give the slow one, and
        // five give the worst one.
        assertEquals("网络状况差", PingUtils.INSTANCE.analyseNetwork(pingOutput(5, "20.5")));
    }
}
