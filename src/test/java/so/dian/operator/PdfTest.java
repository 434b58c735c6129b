/*
 * Checks the PDF flow: a link followed in the web page opens the PDF screen, which downloads the
 * file under a progress dialog. A good file is saved to external storage; a failed download ends
 * with a toast. open() drives the page's WebViewClient with the URL, builds the started
 * PdfActivity, keeps its controller in the static screen field so a test can destroy it
 * mid-download, and returns the dialog. Each test then waits for that dialog to close before
 * checking the outcome.
 */
package so.dian.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import server.StandInServer;
import so.dian.framework.activity.WebActivity;
import so.dian.framework.web.BridgeWebView;
import so.dian.operator.activity.PdfActivity;

@RunWith(RobolectricTestRunner.class)
public class PdfTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    /**
     * Holds the screen opened last; each open() overwrites it.
     */
    private static ActivityController<PdfActivity> screen;

    @Test
    public void pdfLinkDownloadsAndShowsTheFileAndToastsAFailedDownload() throws Exception {
        StandInServer server = rule.server;
        WebActivity web = Shell.openWeb(server.url() + "/a/channel/");

        Dialog progress = open(web, server.url() + "/files/manual.pdf");
        // The dialog closing marks the end of the download, whether it succeeded or failed.
        Shell.await(() -> progress.isShowing() ? null : true);
        File saved = new File(Environment.getExternalStorageDirectory(), "lookpdf.pdf");
        // The saved file must start with the PDF signature, read byte for byte as ISO-8859-1.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1").startsWith("%PDF"));
        // A good download raises no toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        Dialog failed = open(web, server.url() + "/files/missing.pdf");
        // A missing file ends in the failure toast.
        Shell.await(() -> failed.isShowing() ? null : true);
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());

        // Cleared so the next check can only see a toast from the broken download.
        ShadowToast.reset();
        Dialog broken = open(web, brokenDownload());
        Shell.await(() -> broken.isShowing() ? null : true);
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPdfScreenLeftWhileDownloadingDoesNothingWhenTheDownloadEnds() throws Exception {
        StandInServer server = rule.server;
        WebActivity web = Shell.openWeb(server.url() + "/a/channel/");
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        // The handler holds the request open until the test releases it, then answers nothing.
        server.on("/files/late.pdf", call -> { asked.countDown(); answer.await(); return null; });
        open(web, server.url() + "/files/late.pdf");
        // The request is waiting, so the screen is torn down mid-download.
        asked.await();
        screen.pause().stop().destroy();
        answer.countDown();
        // The next screen's download ends after the left one's (failed) answer.
        Dialog next = open(web, server.url() + "/files/manual.pdf");
        Shell.await(() -> next.isShowing() ? null : true);
        // No toast means the torn-down screen did nothing with its failed answer.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** A server whose download breaks off after the start of a PDF; returns its URL. */
    private static String brokenDownload() throws IOException {
        // Port 0 picks a free port, bound to loopback with a backlog of one connection.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = socket; Socket c = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                // The request headers are read up to the blank line that ends them.
                while (!in.readLine().isEmpty()) { }
                // The header promises 100000 bytes but only a short PDF start is sent; closing the
                // socket then cuts the body off.
                c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n%PDF-1.4 /Type /Page".getBytes("ISO-8859-1"));
            } catch (IOException ignored) {
            }
        }).start();
        // The URL path ends in .pdf like the other links, so the page treats it the same way.
        return "http://127.0.0.1:" + socket.getLocalPort() + "/files/broken.pdf";
    }

    /** Follows a link in the page; returns the PDF screen's progress dialog. */
    private static Dialog open(WebActivity web, String url) {
        BridgeWebView webView = Shell.webView(web);
        // The client answers false for the link while still starting the PDF screen.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(PdfActivity.class, intent).setup();
        // The latest dialog is the progress dialog the screen shows during setup.
        return ShadowDialog.getLatestDialog();
    }
}
